/*
 * Saves a customized hierarchy to a Lucene Directory as .cct topology, .cch hierarchy and .ccm
 * metric files, each opened with a CodecUtil header and closed with a checksummed footer. write
 * runs writeStructure, which writes topology and then hierarchy, and then writeMetric. If write or
 * writeStructure throws, every file that CchFormat.fileNames(name) lists is deleted before the
 * exception propagates. Weights are stored as four-byte ints, so narrow either marks a weight
 * unreachable or rejects any finite value too big to fit.
 */
package io.pelralix.graph.cch;

import java.io.IOException;

import org.apache.lucene.codecs.CodecUtil;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.IOContext;
import org.apache.lucene.store.IndexOutput;
import org.apache.lucene.util.IOUtils;

/**
 * Writes a {@link ContractionHierarchy} and its {@link CchMetric} as three checksummed files.
 *
 * <p>See {@link CchFormat} for the file names. When writing fails, the files written so far are deleted.</p>
 */
public final class CchWriter {

    private CchWriter() {
    }

    public static void write(Directory directory, String name, CchMetric metric, boolean withMiddles) throws IOException {
        // The flag turns true only after both steps return, so the finally block deletes files
        // only on an exception. It does not catch the exception, which still reaches the caller.
        boolean success = false;
        try {
            writeStructure(directory, name, metric.hierarchy());
            writeMetric(directory, name, metric, withMiddles);
            success = true;
        } finally {
            if (!success) IOUtils.deleteFilesIgnoringExceptions(directory, CchFormat.fileNames(name));
        }
    }

    /** Persists the hierarchy's shape on its own: the topology and its orders, with none of the weights. */
    public static void writeStructure(Directory directory, String name, ContractionHierarchy hierarchy) throws IOException {
        boolean success = false;
        try {
            writeTopology(directory, name, hierarchy.graph());
            writeHierarchy(directory, name, hierarchy);
            success = true;
        } finally {
            if (!success) IOUtils.deleteFilesIgnoringExceptions(directory, CchFormat.fileNames(name));
        }
    }

    /** Persists a customized metric alone, for a reader that gets the shape it belongs to elsewhere. */
    public static void writeMetricOnly(Directory directory, String name, CchMetric metric, boolean withMiddles) throws IOException {
        // Unlike write and writeStructure, this does no cleanup, so any .ccm file it has created
        // stays in place if writing throws.
        writeMetric(directory, name, metric, withMiddles);
    }

    private static void writeTopology(Directory directory, String name, CchGraph graph) throws IOException {
        try (IndexOutput out = directory.createOutput(name + ".cct", IOContext.DEFAULT)) {
            CodecUtil.writeHeader(out, CchFormat.TOPOLOGY_CODEC_NAME, CchFormat.VERSION_CURRENT);
            int nodes = graph.nodeCount();
            // The end offset of the last node equals the total edge count, which sizes the
            // neighbour array.
            int edges = graph.end(nodes - 1);
            out.writeVInt(nodes);
            out.writeVInt(edges);
            for (int ordinal = 0; ordinal < nodes; ordinal++) out.writeLong(graph.nodeId(ordinal));
            // Writes nodes + 1 offsets, with the edge total in the last slot, so a reader finds
            // node i's edges between offset[i] and offset[i + 1]. For example, begins of 0, 2 and
            // 3 with 5 edges are written as 0, 2, 3, 5.
            for (int ordinal = 0; ordinal <= nodes; ordinal++) out.writeInt(ordinal == nodes ? edges : graph.begin(ordinal));
            for (int edge = 0; edge < edges; edge++) out.writeInt(graph.neighbour(edge));
            CodecUtil.writeFooter(out);
        }
    }

    private static void writeHierarchy(Directory directory, String name, ContractionHierarchy hierarchy) throws IOException {
        try (IndexOutput out = directory.createOutput(name + ".cch", IOContext.DEFAULT)) {
            CodecUtil.writeHeader(out, CchFormat.HIERARCHY_CODEC_NAME, CchFormat.VERSION_CURRENT);
            int nodes = hierarchy.nodeCount();
            int edges = hierarchy.edgeCount();
            out.writeVInt(nodes);
            out.writeVInt(edges);
            // The first array maps ordinal to rank, and the next two are indexed by rank. parentOf
            // yields -1 at a root, and that -1 is written unchanged.
            for (int ordinal = 0; ordinal < nodes; ordinal++) out.writeInt(hierarchy.rankOf(ordinal));
            for (int rank = 0; rank < nodes; rank++) out.writeInt(hierarchy.nodeAtRank(rank));
            for (int rank = 0; rank < nodes; rank++) out.writeInt(hierarchy.parentOf(rank));
            // Upward edges use the same offset layout with a trailing sentinel, where the edge
            // total closes the last rank's range.
            for (int rank = 0; rank <= nodes; rank++) out.writeInt(rank == nodes ? edges : hierarchy.upBegin(rank));
            for (int edge = 0; edge < edges; edge++) out.writeInt(hierarchy.upTarget(edge));
            CodecUtil.writeFooter(out);
        }
    }

    private static void writeMetric(Directory directory, String name, CchMetric metric, boolean paths) throws IOException {
        try (IndexOutput out = directory.createOutput(name + ".ccm", IOContext.DEFAULT)) {
            CodecUtil.writeHeader(out, CchFormat.METRIC_CODEC_NAME, CchFormat.VERSION_CURRENT);
            ContractionHierarchy hierarchy = metric.hierarchy();
            int edges = hierarchy.edgeCount();
            // The middles are kept only if the caller asks for them and the metric has them. The
            // flag byte of 1 or 0 tells a reader whether two more int arrays follow the weights.
            boolean withMiddles = paths && metric.hasMiddles();
            out.writeVInt(edges);
            out.writeByte((byte) (withMiddles ? 1 : 0));
            // Every forward weight comes in edge order, then every backward weight, so each array
            // has exactly edges entries.
            for (int edge = 0; edge < edges; edge++) out.writeInt(narrow(metric.forward(edge), edge, "forward"));
            for (int edge = 0; edge < edges; edge++) out.writeInt(narrow(metric.backward(edge), edge, "backward"));
            if (withMiddles) {
                for (int edge = 0; edge < edges; edge++) out.writeInt(metric.forwardMiddle(edge));
                for (int edge = 0; edge < edges; edge++) out.writeInt(metric.backwardMiddle(edge));
            }
            CodecUtil.writeFooter(out);
        }
    }

    /**
     * Narrows a weight to four bytes. An infinite weight is written as {@link CchMetric#UNREACHABLE_NARROW}; a finite one must stay
     * below that marker.
     */
    private static int narrow(long dist, int edge, String direction) {
        // An unreachable weight, at or above CchMetric.UNREACHABLE, becomes the narrow marker. A
        // finite weight of 1500 comes back as the int 1500.
        if (dist >= CchMetric.UNREACHABLE) return CchMetric.UNREACHABLE_NARROW;
        // A finite weight that reaches the narrow marker would be read back as unreachable, so it
        // fails instead, and the message names the edge and direction.
        if (dist >= CchMetric.UNREACHABLE_NARROW) {
            throw new IllegalArgumentException(
                "the " + direction + " weight on edge " + edge + " is " + dist + ", which does not fit in four"
                    + " bytes; costs must stay below " + CchMetric.UNREACHABLE_NARROW
            );
        }
        return (int) dist;
    }
}
