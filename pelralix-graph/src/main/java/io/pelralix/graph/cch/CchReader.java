package io.pelralix.graph.cch;

import java.io.Closeable;
import java.io.IOException;

import org.apache.lucene.codecs.CodecUtil;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.IOContext;
import org.apache.lucene.store.IndexInput;
import org.apache.lucene.util.IOUtils;

/**
 * Opens a built index for querying: three files, with their headers checked
 * on open.
 */
public final class CchReader implements Closeable {

    /**
     * All three inputs stay open for the reader's lifetime, because every array is a slice over
     * one of them.
     */
    private final IndexInput topology;
    private final IndexInput hierarchyIn;
    private final IndexInput metricIn;
    private final CchMetric metric;
    private final ContractionHierarchy hierarchy;

    private CchReader(
            IndexInput topology,
            IndexInput hierarchyIn,
            IndexInput metricIn,
            CchMetric metric,
            ContractionHierarchy hierarchy) {
        this.topology = topology;
        this.hierarchyIn = hierarchyIn;
        this.metricIn = metricIn;
        this.metric = metric;
        this.hierarchy = hierarchy;
    }

    /** The structural hierarchy, with or without a metric. */
    public ContractionHierarchy hierarchy() {
        return hierarchy;
    }

    /**
     * Opens a built index's topology and hierarchy files without its metric.
     *
     * @param directory the directory the files were written into
     * @param name the name they were written under
     * @return an opened structure-only reader
     * @throws IOException if a file cannot be opened
     * @see #hierarchy() for the structure this gives access to
     */
    public static CchReader openStructure(Directory directory, String name) throws IOException {
        return open(directory, name, false);
    }

    /**
     * Opens an index from its files, structure and metric together.
     *
     * @param directory the directory the files were written into
     * @param name the name they were written under
     * @return an opened reader over all three files
     * @throws IOException if a file cannot be opened
     */
    public static CchReader open(Directory directory, String name) throws IOException {
        return open(directory, name, true);
    }

    private static CchReader open(Directory directory, String name, boolean withMetric) throws IOException {
        IndexInput topologyIn = null;
        IndexInput hierarchyIn = null;
        IndexInput metricIn = null;
        // This flag stays false until a reader is returned, so any throw before that point closes
        // what was opened.
        boolean success = false;
        try {
            // topology
            topologyIn = directory.openInput(name + ".cct", IOContext.DEFAULT);
            // Only version 0 is accepted. Reading the header and counts advances the pointer, so
            // pos starts at the first array.
            CodecUtil.checkHeader(topologyIn, CchFormat.TOPOLOGY_CODEC_NAME, CchFormat.VERSION_START, CchFormat.VERSION_CURRENT);
            int nodes = topologyIn.readVInt();
            int adjacency = topologyIn.readVInt();
            long pos = topologyIn.getFilePointer();
            // Sizes are multiplied in long: for example, 300 million nodes × 8 bytes is 2.4
            // billion, which overflows an int.
            CchArrays.Longs nodeIds = CchArrays.mappedLongs(topologyIn.randomAccessSlice(pos, (long) nodes * Long.BYTES), nodes);
            pos += (long) nodes * Long.BYTES;
            // nodes + 1 offsets give the last node's range an end.
            CchArrays.Ints offsets = CchArrays.mapped(topologyIn.randomAccessSlice(pos, (long) (nodes + 1) * Integer.BYTES), nodes + 1);
            pos += (long) (nodes + 1) * Integer.BYTES;
            // Slices are taken in the order the file was laid out; changing the order or a size
            // shifts every later array.
            CchArrays.Ints neighbours = CchArrays.mapped(topologyIn.randomAccessSlice(pos, (long) adjacency * Integer.BYTES), adjacency);
            CchGraph graph = new CchGraph(nodeIds, offsets, neighbours);

            // hierarchy
            hierarchyIn = directory.openInput(name + ".cch", IOContext.DEFAULT);
            CodecUtil.checkHeader(hierarchyIn, CchFormat.HIERARCHY_CODEC_NAME, CchFormat.VERSION_START, CchFormat.VERSION_CURRENT);
            int hierarchyNodes = hierarchyIn.readVInt();
            int edges = hierarchyIn.readVInt();
            // A hierarchy from a different topology is refused here, before any rank is read
            // against it.
            if (hierarchyNodes != nodes) {
                throw new IOException("the hierarchy covers " + hierarchyNodes + " nodes but the topology has " + nodes);
            }
            pos = hierarchyIn.getFilePointer();
            CchArrays.Ints rank = CchArrays.mapped(hierarchyIn.randomAccessSlice(pos, (long) nodes * Integer.BYTES), nodes);
            pos += (long) nodes * Integer.BYTES;
            CchArrays.Ints order = CchArrays.mapped(hierarchyIn.randomAccessSlice(pos, (long) nodes * Integer.BYTES), nodes);
            pos += (long) nodes * Integer.BYTES;
            CchArrays.Ints parent = CchArrays.mapped(hierarchyIn.randomAccessSlice(pos, (long) nodes * Integer.BYTES), nodes);
            pos += (long) nodes * Integer.BYTES;
            CchArrays.Ints upOffsets = CchArrays.mapped(hierarchyIn.randomAccessSlice(pos, (long) (nodes + 1) * Integer.BYTES), nodes + 1);
            pos += (long) (nodes + 1) * Integer.BYTES;
            CchArrays.Ints upTargets = CchArrays.mapped(hierarchyIn.randomAccessSlice(pos, (long) edges * Integer.BYTES), edges);
            ContractionHierarchy hierarchy = new ContractionHierarchy(graph, rank, order, parent, upOffsets, upTargets);
            // A structure-only reader keeps metricIn and metric null.
            if (!withMetric) {
                CchReader structureOnly = new CchReader(topologyIn, hierarchyIn, null, null, hierarchy);
                success = true;
                return structureOnly;
            }

            // metric
            metricIn = directory.openInput(name + ".ccm", IOContext.DEFAULT);
            CodecUtil.checkHeader(metricIn, CchFormat.METRIC_CODEC_NAME, CchFormat.VERSION_START, CchFormat.VERSION_CURRENT);
            int weighted = metricIn.readVInt();
            // Any nonzero byte means the middle arrays follow the costs.
            boolean middles = metricIn.readByte() != 0;
            if (weighted != edges) {
                throw new IOException("the metric weights " + weighted + " edges but the hierarchy has " + edges);
            }
            pos = metricIn.getFilePointer();
            // Costs are stored as four bytes per edge and widened on read, matching customize.
            CchArrays.Longs forward = CchArrays.widened(metricIn.randomAccessSlice(pos, (long) edges * Integer.BYTES), edges);
            pos += (long) edges * Integer.BYTES;
            CchArrays.Longs backward = CchArrays.widened(metricIn.randomAccessSlice(pos, (long) edges * Integer.BYTES), edges);
            pos += (long) edges * Integer.BYTES;
            CchArrays.Ints forwardMiddle = CchArrays.empty();
            CchArrays.Ints backwardMiddle = CchArrays.empty();
            // Without the flag, the middles stay empty, so hasMiddles() is false.
            if (middles) {
                forwardMiddle = CchArrays.mapped(metricIn.randomAccessSlice(pos, (long) edges * Integer.BYTES), edges);
                pos += (long) edges * Integer.BYTES;
                backwardMiddle = CchArrays.mapped(metricIn.randomAccessSlice(pos, (long) edges * Integer.BYTES), edges);
            }
            CchReader reader = new CchReader(
                    topologyIn,
                    hierarchyIn,
                    metricIn,
                    new CchMetric(hierarchy, forward, backward, forwardMiddle, backwardMiddle),
                    hierarchy);
            success = true;
            return reader;
        } finally {
            if (!success) {
                // Close failures are suppressed so the original exception propagates; inputs not
                // yet opened are null and are skipped.
                IOUtils.closeWhileHandlingException(topologyIn, hierarchyIn, metricIn);
            }
        }
    }

    /**
     * This is null on a reader opened with openStructure.
     */
    public CchMetric metric() {
        return metric;
    }

    /** Opens a router over this reader's metric. */
    public CchRouter router() {
        // On a structure-only reader this passes a null metric.
        return new CchRouter(metric);
    }

    /**
     * Verifies the checksum of every open file.
     *
     * @throws java.io.IOException if a file fails its checksum
     */
    public void checkIntegrity() throws IOException {
        // Each call reads every file whole, so its cost grows with the index size.
        CodecUtil.checksumEntireFile(topology);
        CodecUtil.checksumEntireFile(hierarchyIn);
        if (metricIn != null) {
            CodecUtil.checksumEntireFile(metricIn);
        }
    }

    @Override
    public void close() throws IOException {
        // metricIn is null for structure-only readers; IOUtils.close skips nulls and still closes
        // the others if one fails.
        IOUtils.close(topology, hierarchyIn, metricIn);
    }
}
