/*
 * Builds an on-disk multiway point tree for one field, either from points collected by add() or
 * from a stream already in value order, and returns its FieldMeta, or null when there are no
 * points. add() keeps the points in heap or spills them to a temp file, and it tracks the
 * index-dim bounds and the documents seen. finish() splits the point set recursively with a radix
 * selector, grouping up to splitRounds rounds of binary splits under each inner node.
 * finishFromSortedStream() instead cuts the stream into leaves and groups them bottom-up. Both
 * paths write leaves to the data output as they go and nest inner children's encoded blocks inside
 * their parent's block, so only the root block reaches the index output. An instance is
 * single-use: after either finish method or close(), a further finish call throws.
 */
package io.pelralix.points;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.IntFunction;

import org.apache.lucene.store.ByteBuffersDataOutput;
import org.apache.lucene.store.DataOutput;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.IndexOutput;
import org.apache.lucene.store.TrackingDirectoryWrapper;
import org.apache.lucene.util.ArrayUtil;
import org.apache.lucene.util.BytesRef;
import org.apache.lucene.util.FixedBitSet;
import org.apache.lucene.util.IOUtils;
import org.apache.lucene.util.bkd.BKDConfig;
import org.apache.lucene.util.bkd.BKDRadixSelector;
import org.apache.lucene.util.bkd.HeapPointWriter;
import org.apache.lucene.util.bkd.OfflinePointWriter;
import org.apache.lucene.util.bkd.PointReader;
import org.apache.lucene.util.bkd.PointValue;
import org.apache.lucene.util.bkd.PointWriter;

/**
 * State is shared across calls: the bounds and docsSeen fill during add() or streaming, and
 * commonPrefixLengths and scratchLeafPrefix are overwritten by every leaf that is written.
 */
final class MultiwayTreeWriter implements Closeable {

    /**
     * Source of points for finishFromSortedStream, which requires ascending order on the dim 0
     * bytes and throws on the first point that breaks that order.
     */
    interface SortedPointStream {
        /**
         * Advances to the next point and returns false once the stream is exhausted; packedValue()
         * and docID() are read only after it returns true.
         */
        boolean next() throws IOException;

        byte[] packedValue();

        int docID();
    }

    // Params from constructor
    private final MultiwayConfig config;
    /**
     * Lucene form of the same config, used by the point writers and the radix selector.
     */
    private final BKDConfig bkdConfig;
    /**
     * Wraps the given directory so every temp file created through it can be listed, deleted when
     * a build fails, and asserted absent after finish().
     */
    private final TrackingDirectoryWrapper tempDir;
    private final String tempFileNamePrefix;
    /**
     * Upper bound on add() calls; it also sizes the heap writer exactly when the points fit the
     * heap budget.
     */
    private final long totalPointCount;
    /**
     * Number of points the heap budget holds; it decides between heap and offline storage and is
     * the radix selector's in-heap limit.
     */
    private final int maxPointsSortInHeap;
    /**
     * Handed unchanged to SplitPolicy when finish() chooses split dims.
     */
    private final double[] dimWeights;

    // initialized
    private final ArrayUtil.ByteArrayComparator comparator;

    // updated on each point added
    private final byte[] minPackedValue;
    /**
     * Only the index dims are tracked (packedIndexBytesLength bytes); in finish() these are the
     * root cell's bounds, and they are cloned into FieldMeta.
     */
    private final byte[] maxPackedValue;
    /**
     * One bit per distinct docID, so its cardinality is the field's document count; docIDs must be
     * below maxDoc.
     */
    private final FixedBitSet docsSeen;
    // scratch state reused per leaf
    private final int[] commonPrefixLengths;
    /**
     * Holds the first leaf row's full value while prefix lengths are computed, and later the
     * current run's value during low-cardinality writes.
     */
    private final byte[] scratchLeafPrefix;
    /**
     * Encodes a leaf's docIDs and is sized for the largest possible leaf.
     */
    private final MkdDocIds docIds;

    // fields that change
    private long pointCount;
    /**
     * Created lazily by the first add(); it is null before that and after either finish method
     * hands it off or destroys it.
     */
    private PointWriter pointWriter;
    /**
     * The offline writer's output, kept only so close() can close and delete the spill file when
     * finish() never ran; it stays null in the heap case.
     */
    private IndexOutput tempInput;

    // track whether finish() has been called yet
    private boolean finished;

    /**
     * Validates the arguments and sizes every per-leaf scratch array once; no point writer or temp
     * file is created here.
     */
    MultiwayTreeWriter (
            int maxDoc,
            Directory tempDir,
            String tempFileNamePrefix,
            MultiwayConfig config,
            double maxMBSortInHeap,
            long totalPointCount,
            double[] dimWeights) {
        if (maxMBSortInHeap < 0.0) {
            throw new IllegalArgumentException("maxMBSortInHeap must be >= 0.0 (got: " + maxMBSortInHeap + ")");
        }
        if (totalPointCount < 0) {
            throw new IllegalArgumentException("totalPointCount must be >= 0 (got: " + totalPointCount + ")");
        }

        // params
        this.config = config;
        this.bkdConfig = config.toBKDConfig();
        this.tempDir = new TrackingDirectoryWrapper(tempDir);
        this.tempFileNamePrefix = tempFileNamePrefix;
        this.totalPointCount = totalPointCount;
        this.dimWeights = dimWeights;

        // initialize
        this.comparator = ArrayUtil.getUnsignedComparator(config.bytesPerDim());
        this.minPackedValue = new byte[config.packedIndexBytesLength()];
        this.maxPackedValue = new byte[config.packedIndexBytesLength()];
        this.docsSeen = new FixedBitSet(maxDoc);
        this.commonPrefixLengths = new int[config.numDims()];
        this.scratchLeafPrefix = new byte[config.packedBytesLength()];
        this.docIds = new MkdDocIds(config.maxPointsInLeafNode());

        // Converts the MB budget to a point count by dividing bytes by bytesPerDoc and truncating;
        // for example, 0.01 MB is 10485.76 bytes, which with a bytesPerDoc of 16 gives 655 points.
        this.maxPointsSortInHeap = (int) (maxMBSortInHeap * 1024 * 1024 / config.bytesPerDoc());

        // the heap budget must hold at least one full leaf
        if (maxPointsSortInHeap < config.maxPointsInLeafNode()) {
            // Continuing the example, a maxPointsInLeafNode of 1024 exceeds 655, so construction
            // throws here.
            throw new IllegalArgumentException(
                    "maxMBSortInHeap=" + maxMBSortInHeap + " only allows for maxPointsSortInHeap=" + maxPointsSortInHeap + ", "
                            + "but this is less than maxPointsInLeafNode=" + config.maxPointsInLeafNode() + "; "
                            + "either increase maxMBSortInHeap or decrease maxPointsInLeafNode");
        }
    }

    /**
     * Accepts points in any order; once pointCount reaches totalPointCount the call throws before
     * anything is stored.
     */
    void add(byte[] packedValue, int docID) throws IOException {
        if (packedValue.length != config.packedBytesLength()) {
            throw new IllegalArgumentException(
                    "packedValue should be length=" + config.packedBytesLength() + " (got: " + packedValue.length + ")");
        }

        if (pointCount >= totalPointCount) {
            throw new IllegalStateException(
                    "totalPointCount=" + totalPointCount + " was passed when we were created, but we just hit "
                            + (pointCount + 1) + " values");
        }

        // The first point both creates the writer and seeds min and max, so later points only need
        // to widen them.
        if (pointCount == 0) {
            initPointWriter();
            System.arraycopy(packedValue, 0, minPackedValue, 0, config.packedIndexBytesLength());
            System.arraycopy(packedValue, 0, maxPackedValue, 0, config.packedIndexBytesLength());
        } else {
            // Only index dims are compared; a value below the current min cannot also lie above
            // the max, hence the else-if.
            for (int dim = 0; dim < config.numIndexDims(); dim++) {
                int offset = dim * config.bytesPerDim();
                if (comparator.compare(packedValue, offset, minPackedValue, offset) < 0) {
                    System.arraycopy(packedValue, offset, minPackedValue, offset, config.bytesPerDim());
                } else if (comparator.compare(packedValue, offset, maxPackedValue, offset) > 0) {
                    System.arraycopy(packedValue, offset, maxPackedValue, offset, config.bytesPerDim());
                }
            }
        }

        // The whole packed value, data dims included, is stored, while the bounds above cover only
        // the index dims.
        pointWriter.append(packedValue, docID);
        pointCount++;
        docsSeen.set(docID);
    }

    private void initPointWriter() throws IOException {
        assert pointWriter == null : "point writer is already initialized";
        // Spills to a temp file whenever the declared total exceeds the heap budget, even if fewer
        // points are added later; otherwise the heap writer is sized to exactly totalPointCount.
        if (totalPointCount > maxPointsSortInHeap) {
            OfflinePointWriter offline = new OfflinePointWriter(bkdConfig, tempDir, tempFileNamePrefix, "spill", 0);
            pointWriter = offline;
            // Remembered so close() can remove the spill file if the build is abandoned.
            tempInput = offline.out;
        } else {
            pointWriter = new HeapPointWriter(bkdConfig, Math.toIntExact(totalPointCount));
        }
    }

    // Builds the tree from a stream that is already in value order: points are packed greedily into leaves of
    // maxPointsInLeafNode, the bounds are tracked while streaming, and the inner nodes are assembled bottom-up
    // afterwards.
    FieldMeta finishFromSortedStream(IndexOutput indexOut, IndexOutput dataOut, SortedPointStream stream)
            throws IOException {
        // Shares the finished flag with finish(), so only one of the two build paths can run per
        // instance.
        if (finished) {
            throw new IllegalStateException("already finished");
        }
        finished = true;
        // Points from add() are dropped and their writer destroyed; the leaves here come only from
        // the stream.
        if (pointWriter != null) {
            // any points added through add() are not used here; we use our own leaf buffer
            pointWriter.close();
            pointWriter.destroy();
            pointWriter = null;
            tempInput = null;
        }

        final int maxInLeaf = config.maxPointsInLeafNode();
        final int packedBytesLength = config.packedBytesLength();
        // On this path only its heapRadixSort is used, to reorder a leaf whose chosen sort dim is
        // not dim 0.
        final BKDRadixSelector selector = new BKDRadixSelector(bkdConfig, maxPointsSortInHeap, tempDir, tempFileNamePrefix);
        final int[] spareDocIds = new int[maxInLeaf];

        // Leaves collect in stream order, which is the order in which assembleBottomUp groups
        // them.
        List<Built> leaves = new ArrayList<>();
        // Each buffer holds exactly one leaf's worth of points.
        HeapPointWriter buffer = new HeapPointWriter(bkdConfig, maxInLeaf);
        int buffered = 0;
        long count = 0;
        // The comparator covers bytesPerDim bytes. The order check below therefore compares only
        // the dim 0 bytes at offset 0.
        byte[] previous = new byte[config.packedIndexBytesLength()];
        boolean havePrevious = false;
        boolean success = false;
        try {
            while (stream.next()) {
                byte[] packed = stream.packedValue();
                int docID = stream.docID();
                // an out-of-order point would silently produce a wrong tree, so check the order on every point
                if (havePrevious && comparator.compare(previous, 0, packed, 0) > 0) {
                    throw new IllegalStateException("points arrived out of order at count=" + count
                            + "; the sorted merge path requires value order");
                }
                // Only packedIndexBytesLength bytes are kept, since the order check reads no
                // further.
                System.arraycopy(packed, 0, previous, 0, previous.length);
                havePrevious = true;
                // The first point seeds min and max. Later points widen them per index dim, because
                // only dim 0 arrives in order.
                if (count == 0) {
                    System.arraycopy(packed, 0, minPackedValue, 0, config.packedIndexBytesLength());
                    System.arraycopy(packed, 0, maxPackedValue, 0, config.packedIndexBytesLength());
                } else {
                    for (int dim = 0; dim < config.numIndexDims(); dim++) {
                        int offset = dim * config.bytesPerDim();
                        if (comparator.compare(packed, offset, minPackedValue, offset) < 0) {
                            System.arraycopy(packed, offset, minPackedValue, offset, config.bytesPerDim());
                        } else if (comparator.compare(packed, offset, maxPackedValue, offset) > 0) {
                            System.arraycopy(packed, offset, maxPackedValue, offset, config.bytesPerDim());
                        }
                    }
                }
                docsSeen.set(docID);
                buffer.append(packed, docID);
                buffered++;
                count++;
                // A full buffer becomes a leaf at once; passing true lets writeLeaf skip sorting
                // when it picks dim 0 as the sort dim.
                if (buffered == maxInLeaf) {
                    leaves.add(
                            writeLeaf(
                                    new BKDRadixSelector.PathSlice(buffer, 0, buffered), selector, dataOut, spareDocIds, true));
                    // writeLeaf may have reordered the old buffer in place, and that buffer was
                    // sized for a single leaf, so the next leaf starts in a new one.
                    buffer = new HeapPointWriter(bkdConfig, maxInLeaf);
                    buffered = 0;
                }
            }
            // The last leaf may be partial; for example, 1100 points at 512 per leaf give leaves
            // of 512, 512 and 76.
            if (buffered > 0) {
                leaves.add(
                        writeLeaf(
                                new BKDRadixSelector.PathSlice(buffer, 0, buffered), selector, dataOut, spareDocIds, true));
            }
            success = true;
        } finally {
            if (success == false) {
                // Removes the temp files created through tempDir; bytes already written to dataOut
                // are left there.
                IOUtils.deleteFilesIgnoringExceptions(tempDir, tempDir.getCreatedFiles());
            }
        }

        // An empty stream writes no leaves and returns null, as finish() does for a field with no
        // points.
        if (count == 0) {
            return null;
        }
        pointCount = count;

        // leaves is non-empty here, because count above zero means at least one leaf was written.
        Built root = assembleBottomUp(leaves);
        long rootFP;
        int indexLength;
        // A single-leaf tree has no index block: rootFP then points into dataOut and indexLength
        // is 0.
        if (root.leaf) {
            rootFP = root.leafFP;
            indexLength = 0;
        } else {
            // The root block already contains every inner descendant inline, so one write puts the
            // whole index into indexOut.
            rootFP = indexOut.getFilePointer();
            indexOut.writeBytes(root.block, 0, root.block.length);
            indexLength = root.block.length;
        }
        // Bounds are cloned so FieldMeta does not share this writer's arrays.
        return new FieldMeta(
                config,
                minPackedValue.clone(),
                maxPackedValue.clone(),
                pointCount,
                docsSeen.cardinality(),
                root.leaf,
                rootFP,
                indexLength);
    }

    // Assemble child summaries up to a single root, grouping each level into consecutive runs of `fanout`;
    // a trailing group of one is carried up unchanged.
    private Built assembleBottomUp(List<Built> leaves) throws IOException {
        // Example with fanout 4 and 9 leaves: the first level yields two inner nodes of 4 leaves
        // each plus leaf 8 carried up, and the next level groups those 3 entries into the root.
        List<Built> level = leaves;
        while (level.size() > 1) {
            List<Built> parents = new ArrayList<>((level.size() + config.fanout() - 1) / config.fanout());
            for (int i = 0; i < level.size(); ) {
                final int end = Math.min(i + config.fanout(), level.size());
                // A lone trailing child is passed up unchanged, so this path never builds an inner
                // node with a single child.
                if (end - i == 1) {
                    parents.add(level.get(i));
                    i = end;
                    continue;
                }
                List<Built> group = level.subList(i, end);
                // The node's bounds are the union of its children's actual bounds, widened per
                // index dim.
                byte[] nodeMin = group.get(0).min.clone();
                byte[] nodeMax = group.get(0).max.clone();
                long total = 0;
                for (Built child : group) {
                    for (int dim = 0; dim < config.numIndexDims(); dim++) {
                        int offset = dim * config.bytesPerDim();
                        if (comparator.compare(child.min, offset, nodeMin, offset) < 0) {
                            System.arraycopy(child.min, offset, nodeMin, offset, config.bytesPerDim());
                        }
                        if (comparator.compare(child.max, offset, nodeMax, offset) > 0) {
                            System.arraycopy(child.max, offset, nodeMax, offset, config.bytesPerDim());
                        }
                    }
                    total += child.pointCount;
                }
                // Inner nodes have no leaf file pointer, hence -1; their encoded block carries the
                // children.
                parents.add(new Built(false, -1, packInnerNode(group, nodeMin, nodeMax), nodeMin, nodeMax, total));
                i = end;
            }
            level = parents;
        }
        return level.get(0);
    }

    /**
     * Writes the index + leaf data and returns the per-field footer metadata.
     */
    FieldMeta finish(IndexOutput indexOut, IndexOutput dataOut) throws IOException {
        if (finished) {
            throw new IllegalStateException("already finished");
        }
        // An empty field finishes without touching either output or creating a selector.
        if (pointCount == 0) {
            finished = true;
            return null; // a field with no points gets no footer
        }

        finished = true;
        // The writer is closed for appending and then wrapped as one slice that covers every
        // point.
        pointWriter.close();
        BKDRadixSelector.PathSlice points = new BKDRadixSelector.PathSlice(pointWriter, 0, pointCount);
        // From here close() no longer touches the spill file, because the slice now refers to the
        // writer.
        tempInput = null;
        pointWriter = null;

        // The leaf count is pointCount divided by maxPointsInLeafNode, rounded up; for example,
        // 1000 points at 512 per leaf give 2 leaves, and toIntExact throws if the count overflows
        // an int.
        final int numLeaves = Math.toIntExact(
                (pointCount + config.maxPointsInLeafNode() - 1) / config.maxPointsInLeafNode());
        final BKDRadixSelector selector = new BKDRadixSelector(bkdConfig, maxPointsSortInHeap, tempDir, tempFileNamePrefix);
        // The policy is built once from the root bounds and dimWeights and is consulted on every
        // split.
        final SplitPolicy policy = new SplitPolicy(config, minPackedValue, maxPackedValue, dimWeights);

        Built root;
        boolean success = false;
        try {
            // One counter per index dim for how many splits on the current path used that dim;
            // bisect increments a counter before recursing and decrements it afterwards.
            final int[] parentSplits = new int[config.numIndexDims()];
            root = build(
                    points,
                    numLeaves,
                    minPackedValue.clone(),
                    maxPackedValue.clone(),
                    parentSplits,
                    selector,
                    policy,
                    dataOut,
                    new int[config.maxPointsInLeafNode()]);
            // Every increment was undone, so all counters are back at zero.
            assert Arrays.equals(parentSplits, new int[config.numIndexDims()]);
            assert tempDir.getCreatedFiles().isEmpty() : "leaked temp files: " + tempDir.getCreatedFiles();
            success = true;
        } finally {
            if (success == false) {
                // On failure, the temp files from spilling or selecting are removed; leaf bytes
                // already in dataOut stay.
                IOUtils.deleteFilesIgnoringExceptions(tempDir, tempDir.getCreatedFiles());
            }
        }

        long rootFP;
        int indexLength;
        if (root.leaf) {
            rootFP = root.leafFP;
            indexLength = 0;
        } else {
            rootFP = indexOut.getFilePointer();
            indexOut.writeBytes(root.block, 0, root.block.length);
            indexLength = root.block.length;
        }

        return new FieldMeta(
                config,
                minPackedValue.clone(),
                maxPackedValue.clone(),
                pointCount,
                docsSeen.cardinality(),
                root.leaf,
                rootFP,
                indexLength);
    }

    @Override
    public void close() throws IOException {
        // Marks the writer finished, so a later finish call throws instead of using released
        // state.
        finished = true;
        if (tempInput != null) {
            try {
                tempInput.close();
            } finally {
                // Runs in the finally block, so the spill file is deleted even if closing its
                // output throws.
                tempDir.deleteFile(tempInput.getName());
                tempInput = null;
            }
        }
    }

    /**
     * Build result for one subtree: either a single leaf (points live in the shared leaf file at leafFP) or an inner
     * node whose encoded block is inlined into the parent's block.
     */
    private static final class Built {
        /**
         * True for a leaf, which has leafFP and a null block; false for an inner node, which has a
         * block and a leafFP of -1.
         */
        final boolean leaf;
        final long leafFP;
        final byte[] block;
        /**
         * Index-dim bounds only (packedIndexBytesLength bytes), giving the actual extent of the
         * points under the subtree.
         */
        final byte[] min;
        final byte[] max;
        /**
         * Number of points under this subtree, written as this child's count in the parent's
         * block.
         */
        final long pointCount;

        Built(boolean leaf, long leafFP, byte[] block, byte[] min, byte[] max, long pointCount) {
            this.leaf = leaf;
            this.leafFP = leafFP;
            this.block = block;
            this.min = min;
            this.max = max;
            this.pointCount = pointCount;
        }
    }

    /**
     * Cell-centric recursion: {@link #build} writes a single leaf, or subdivides its cell into numLeaves leaf cells
     * under one inner node, using {@link #bisect} for up to splitRounds rounds of binary splits.
     */
    private Built build(
            BKDRadixSelector.PathSlice points,
            int numLeaves,
            byte[] cellMin,
            byte[] cellMax,
            int[] parentSplits,
            BKDRadixSelector selector,
            SplitPolicy policy,
            IndexOutput dataOut,
            int[] spareDocIds) throws IOException {
        // A cell of one leaf is written straight to dataOut; numLeaves counts leaves, not points.
        if (numLeaves == 1) {
            return writeLeaf(points, selector, dataOut, spareDocIds);
        }
        List<Built> children = new ArrayList<>(config.fanout());
        // bisect appends this node's children in left-to-right order, at most 2^splitRounds of
        // them; a side that still holds several leaves after the last round becomes a nested inner
        // child.
        bisect(
                points,
                numLeaves,
                cellMin,
                cellMax,
                parentSplits,
                config.splitRounds(),
                selector,
                policy,
                dataOut,
                spareDocIds,
                children);
        assert children.size() >= 2 && children.size() <= config.fanout() : "childCount=" + children.size();

        // The node's bounds are the union of the children's actual point bounds, which can be
        // tighter than cellMin and cellMax.
        byte[] nodeMin = children.get(0).min.clone();
        byte[] nodeMax = children.get(0).max.clone();
        long total = children.get(0).pointCount;
        for (int i = 1; i < children.size(); i++) {
            Built child = children.get(i);
            total += child.pointCount;
            for (int dim = 0; dim < config.numIndexDims(); dim++) {
                int offset = dim * config.bytesPerDim();
                if (comparator.compare(child.min, offset, nodeMin, offset) < 0) {
                    System.arraycopy(child.min, offset, nodeMin, offset, config.bytesPerDim());
                }
                if (comparator.compare(child.max, offset, nodeMax, offset) > 0) {
                    System.arraycopy(child.max, offset, nodeMax, offset, config.bytesPerDim());
                }
            }
        }

        byte[] block = packInnerNode(children, nodeMin, nodeMax);
        return new Built(false, -1, block, nodeMin, nodeMax, total);
    }

    private void bisect(
            BKDRadixSelector.PathSlice points,
            int numLeaves,
            byte[] cellMin,
            byte[] cellMax,
            int[] parentSplits,
            int roundsLeft,
            BKDRadixSelector selector,
            SplitPolicy policy,
            IndexOutput dataOut,
            int[] spareDocIds,
            List<Built> out) throws IOException {
        // Splitting stops once this node's rounds are used up or only one leaf remains; the slice
        // then goes to build, which may start a new inner node below this one.
        if (roundsLeft == 0 || numLeaves == 1) {
            out.add(build(points, numLeaves, cellMin, cellMax, parentSplits, selector, policy, dataOut, spareDocIds));
            return;
        }

        // choose the split dim from the cell bounds and the splits made so far on this path
        final int splitDim = policy.chooseSplitDim(cellMin, cellMax, parentSplits);

        // Example with splitRounds 2 and 7 leaves: round one splits them 4 left and 3 right, and
        // round two splits those into 2 and 2, and 2 and 1. The node then gets four children:
        // three inner nodes of two leaves each and one leaf.
        final int numLeftLeafNodes = numLeftLeafNodes(numLeaves);
        // The left side receives whole leaves, so only the rightmost leaf of a subtree can be
        // partial; with 512 per leaf and 4 leaves on the left, 2048 points go left.
        final long leftCount = (long) numLeftLeafNodes * config.maxPointsInLeafNode();
        final int splitOffset = splitDim * config.bytesPerDim();
        // Bytes that the cell's bounds share on the split dim are shared by every point in the
        // cell, so the selector can skip them.
        final int commonPrefixLen =
                MkdUtil.commonPrefixLength(
                        cellMin, splitOffset, cellMax, splitOffset, config.bytesPerDim());

        // partition so the first leftCount points are <= splitValue, the rest >=
        final BKDRadixSelector.PathSlice[] slices = new BKDRadixSelector.PathSlice[2];
        // splitValue is the bytesPerDim bytes of splitDim alone, and slices receives the left and
        // right partitions.
        final byte[] splitValue = selector.select(
                points,
                slices,
                points.start(),
                points.start() + points.count(),
                points.start() + leftCount,
                splitDim,
                commonPrefixLen);

        // Both halves inherit the cell on every other dim; only splitDim is narrowed, with the
        // split value becoming the left max and the right min.
        final byte[] leftMax = cellMax.clone();
        System.arraycopy(splitValue, 0, leftMax, splitOffset, config.bytesPerDim());
        final byte[] rightMin = cellMin.clone();
        System.arraycopy(splitValue, 0, rightMin, splitOffset, config.bytesPerDim());

        // The count is raised only for the two recursive calls, so each subtree sees the splits
        // made on its own path.
        parentSplits[splitDim]++;
        bisect(
                slices[0],
                numLeftLeafNodes,
                cellMin,
                leftMax,
                parentSplits,
                roundsLeft - 1,
                selector,
                policy,
                dataOut,
                spareDocIds,
                out);
        bisect(
                slices[1],
                numLeaves - numLeftLeafNodes,
                rightMin,
                cellMax,
                parentSplits,
                roundsLeft - 1,
                selector,
                policy,
                dataOut,
                spareDocIds,
                out);
        parentSplits[splitDim]--;
    }

    /**
     * Balance-preserving split of a leaf count: the left side gets at least half and at most two thirds.
     */
    private static int numLeftLeafNodes(int numLeaves) {
        assert numLeaves > 1 : "numLeftLeafNodes() called with " + numLeaves;
        // Worked examples: for 5 leaves the highest set bit gives a full level of 4, half of which
        // is 2, and the one leaf below that level fits, so the split is 3 left and 2 right.
        // Likewise 6 gives 4 and 2, 7 gives 4 and 3, 3 gives 2 and 1, and 2 gives 1 and 1.
        final int lastFullLevel = 31 - Integer.numberOfLeadingZeros(numLeaves);
        final int leavesFullLevel = 1 << lastFullLevel;
        int left = leavesFullLevel / 2; // half of the last full level
        final int unbalanced = numLeaves - leavesFullLevel;
        left += Math.min(unbalanced, left); // plus as many of the leaves below the full level as fit on the left
        assert left >= numLeaves - left && left <= 2L * (numLeaves - left);
        return left;
    }

    /**
     * Encodes an inner node: child count, leaf-child bitmask, per-dim suffix lengths of the node's cell, the byte
     * widths of counts and refs, the per-child min and max bound suffixes, the fixed-width per-child point counts and
     * refs, then the inner children's encoded blocks copied inline in child order. Inner-child refs are cumulative
     * offsets into those inline blocks; leaf-child refs are the leaf-file pointers.
     */
    private byte[] packInnerNode(List<Built> children, byte[] cellMin, byte[] cellMax) throws IOException {
        // The leaf bitmask is built in a long, with child i setting bit i, and the child count is
        // written as a single byte.
        final int n = children.size();
        ByteBuffersDataOutput out = new ByteBuffersDataOutput();
        // header: childCount
        out.writeByte((byte) n);
        // leaf-child bitmask: bit i set iff child i is a leaf, low bit = child 0, written little-endian
        long leafChildBits = 0L;
        for (int i = 0; i < n; i++) {
            if (children.get(i).leaf) {
                leafChildBits |= (1L << i);
            }
        }
        // One bitmask byte per eight children, rounded up; for example, 5 children take 1 byte and
        // 9 take 2.
        final int bitmaskBytes = (n + 7) >>> 3;
        for (int k = 0; k < bitmaskBytes; k++) {
            out.writeByte((byte) (leafChildBits >>> (8 * k)));
        }
        // common prefix suffix lengths of the children's combined cell (written plain)
        final int[] suffixLen = new int[config.numIndexDims()];
        // A dim's suffix length is bytesPerDim minus the prefix that the node's min and max share;
        // every child bound lies between them and shares that prefix, so only suffixes are
        // written.
        for (int dim = 0; dim < config.numIndexDims(); dim++) {
            int offset = dim * config.bytesPerDim();
            int prefix =
                    MkdUtil.commonPrefixLength(cellMin, offset, cellMax, offset, config.bytesPerDim());
            suffixLen[dim] = config.bytesPerDim() - prefix;
            out.writeByte((byte) suffixLen[dim]);
        }
        // fixed-width {count, ref} per child
        long maxCount = 0;
        for (int i = 0; i < n; i++) {
            maxCount = Math.max(maxCount, children.get(i).pointCount);
        }
        // Leaf children point into the leaf file, while inner children point at their block's
        // offset inside the inline region at the end of this block. For example, a leaf at 1000,
        // an inner child of 40 bytes and an inner child of 25 bytes give refs 1000, 0 and 40.
        final long[] refs = new long[n];
        long innerOffset = 0L;
        long maxRef = 0L;
        for (int i = 0; i < n; i++) {
            final Built child = children.get(i);
            if (child.leaf) {
                refs[i] = child.leafFP;
            } else {
                refs[i] = innerOffset;
                innerOffset += child.block.length;
            }
            maxRef = Math.max(maxRef, refs[i]);
        }
        // Counts and refs each use the smallest width that fits their largest value, shared by all
        // children; in the example above the refs need 2 bytes, since 1000 exceeds 255.
        final int countBytes = bytesNeeded(maxCount);
        final int refBytes = bytesNeeded(maxRef);
        out.writeByte((byte) countBytes);
        out.writeByte((byte) refBytes);
        // Lower bounds come first, then upper bounds, each grouped by dim with one suffix per
        // child.
        writeBounds(out, children, suffixLen, true);
        writeBounds(out, children, suffixLen, false);
        for (int i = 0; i < n; i++) {
            writeFixed(out, children.get(i).pointCount, countBytes);
        }
        for (int i = 0; i < n; i++) {
            writeFixed(out, refs[i], refBytes);
        }
        // inline inner children in child order
        for (int i = 0; i < n; i++) {
            // Only inner children are copied, in the same order their offsets were assigned above,
            // so each ref matches where its block lands.
            final Built child = children.get(i);
            if (child.leaf == false) {
                out.writeBytes(child.block, 0, child.block.length);
            }
        }
        // Copied out so the block can be inlined into a parent or written as the root.
        return out.toArrayCopy();
    }

    /**
     * Writes one leaf: count, docIds, per-dim common prefix, then the values (all-equal marker, low-cardinality runs,
     * or run-length compression on the sort dim). Returns the leaf's index min/max bounds.
     */
    private Built writeLeaf(
            BKDRadixSelector.PathSlice points,
            BKDRadixSelector selector,
            IndexOutput dataOut,
            int[] spareDocIds) throws IOException {
        // Used by finish(), whose slices are never assumed to be presorted.
        return writeLeaf(points, selector, dataOut, spareDocIds, false);
    }

    /**
     * @param alreadySortedOnFirstDim true if the points are already sorted by dim 0 ascending, so the sort is skipped
     *     when dim 0 is chosen as the sort dim. With one index dim this also lets the min/max be the first/last rows.
     */
    private Built writeLeaf(
            BKDRadixSelector.PathSlice points,
            BKDRadixSelector selector,
            IndexOutput dataOut,
            int[] spareDocIds,
            boolean alreadySortedOnFirstDim) throws IOException {
        final HeapPointWriter heap;
        // Heap slices are sorted in place; any other writer is first copied into a new heap
        // writer, which is closed at the end.
        if (points.writer() instanceof HeapPointWriter hpw) {
            heap = hpw;
        } else {
            heap = switchToHeap(points.writer());
        }
        // from and to index into the heap writer, whose positions match those of the slice's
        // writer, because switchToHeap copies every point from position 0.
        final int from = Math.toIntExact(points.start());
        final int to = Math.toIntExact(points.start() + points.count());
        final int count = to - from;
        assert count > 0 && count <= config.maxPointsInLeafNode() : "count=" + count;

        // This also leaves the first row's value in scratchLeafPrefix; its prefix bytes are shared
        // by every row, so they stay valid after the sort below.
        computeCommonPrefixLengths(heap, from, to);

        // the sort dim is the one whose first byte after the common prefix has the fewest distinct values
        int sortedDim = 0;
        // If every dim is shared in full, no dim qualifies and dim 0 stays the sort dim; ties keep
        // the lowest dim because the comparison is strict.
        int sortedDimCardinality = Integer.MAX_VALUE;
        for (int dim = 0; dim < config.numDims(); dim++) {
            int prefix = commonPrefixLengths[dim];
            if (prefix < config.bytesPerDim()) {
                int offset = dim * config.bytesPerDim() + prefix;
                // Counts the distinct values of one byte, the first that can differ in this dim;
                // data dims compete as well as index dims.
                FixedBitSet bits = new FixedBitSet(256);
                for (int i = from; i < to; i++) {
                    BytesRef v = heap.getPackedValueSlice(i).packedValue();
                    bits.set(v.bytes[v.offset + offset] & 0xff);
                }
                int cardinality = bits.cardinality();
                if (cardinality < sortedDimCardinality) {
                    sortedDim = dim;
                    sortedDimCardinality = cardinality;
                }
            }
        }

        // sort by the chosen sort dim unless the input is already in that order
        if (alreadySortedOnFirstDim == false || sortedDim != 0) {
            // Sorting from the common prefix onward is enough, because the earlier bytes are equal
            // in every row.
            selector.heapRadixSort(heap, from, to, sortedDim, commonPrefixLengths[sortedDim]);
        }

        // Computed after sorting, on the order in which the values will be written.
        final int leafCardinality = heap.computeCardinality(from, to, commonPrefixLengths);
        // Captured before any byte of this leaf is written; parents store it as this child's ref.
        final long leafFP = dataOut.getFilePointer();

        // docIds
        for (int i = 0; i < count; i++) {
            // Doc IDs are gathered in sorted row order, so they line up with the values written
            // afterwards.
            spareDocIds[i] = heap.getPackedValueSlice(from + i).docID();
        }
        dataOut.writeVInt(count);
        docIds.writeDocIds(spareDocIds, 0, count, dataOut);

        // per-dim common prefix over the whole leaf
        for (int dim = 0; dim < config.numDims(); dim++) {
            // Prefix bytes come from scratchLeafPrefix, and they are written here, before
            // writeLeafValues reuses that array for runs.
            dataOut.writeVInt(commonPrefixLengths[dim]);
            dataOut.writeBytes(scratchLeafPrefix, dim * config.bytesPerDim(), commonPrefixLengths[dim]);
        }

        // values
        final int base = from;
        // The function takes a leaf-relative index, so position 0 is row from.
        IntFunction<BytesRef> packedValues = i -> heap.getPackedValueSlice(base + i).packedValue();
        writeLeafValues(dataOut, count, sortedDim, packedValues, leafCardinality);

        byte[] min = new byte[config.packedIndexBytesLength()];
        byte[] max = new byte[config.packedIndexBytesLength()];
        // Only with a single index dim does dim 0 order make the first and last rows the bounds;
        // with more dims the other dims are unordered and must be scanned.
        if (alreadySortedOnFirstDim && sortedDim == 0 && config.numIndexDims() == 1) {
            // sorted on the only index dim: the first row is the min and the last row is the max
            BytesRef first = heap.getPackedValueSlice(from).packedValue();
            System.arraycopy(first.bytes, first.offset, min, 0, config.packedIndexBytesLength());
            BytesRef last = heap.getPackedValueSlice(to - 1).packedValue();
            System.arraycopy(last.bytes, last.offset, max, 0, config.packedIndexBytesLength());
            assert boundsMatchScan(heap, from, to, min, max) : "sorted-leaf bounds disagreed with a full scan";
        } else {
            computeExactBounds(heap, from, to, min, max);
        }

        // Closes only the temporary heap copy made above; a caller's heap buffer is left open.
        if (heap != points.writer()) {
            heap.close();
        }
        // count is at most maxPointsInLeafNode, so a leaf's pointCount always fits an int.
        return new Built(true, leafFP, null, min, max, count);
    }

    // only evaluated inside an assert
    private boolean boundsMatchScan(HeapPointWriter heap, int from, int to, byte[] min, byte[] max) {
        // Recomputes the bounds into fresh arrays, so the shortcut can be checked without touching
        // min and max.
        byte[] scanMin = new byte[config.packedIndexBytesLength()];
        byte[] scanMax = new byte[config.packedIndexBytesLength()];
        computeExactBounds(heap, from, to, scanMin, scanMax);
        return Arrays.equals(scanMin, min) && Arrays.equals(scanMax, max);
    }

    /**
     * Scans rows from to to (exclusive) over the index dims only, seeding both bounds from the
     * first row, so the range must not be empty.
     */
    private void computeExactBounds(HeapPointWriter heap, int from, int to, byte[] min, byte[] max) {
        BytesRef first = heap.getPackedValueSlice(from).packedValue();
        System.arraycopy(first.bytes, first.offset, min, 0, config.packedIndexBytesLength());
        System.arraycopy(first.bytes, first.offset, max, 0, config.packedIndexBytesLength());
        for (int i = from + 1; i < to; i++) {
            BytesRef packedValue = heap.getPackedValueSlice(i).packedValue();
            for (int dim = 0; dim < config.numIndexDims(); dim++) {
                int offset = dim * config.bytesPerDim();
                // A value below min cannot also exceed max, so one comparison is enough when it
                // lowers min.
                if (comparator.compare(packedValue.bytes, packedValue.offset + offset, min, offset)
                        < 0) {
                    System.arraycopy(
                            packedValue.bytes,
                            packedValue.offset + offset,
                            min,
                            offset,
                            config.bytesPerDim());
                } else if (comparator.compare(packedValue.bytes, packedValue.offset + offset, max, offset)
                        > 0) {
                    System.arraycopy(
                            packedValue.bytes,
                            packedValue.offset + offset,
                            max,
                            offset,
                            config.bytesPerDim());
                }
            }
        }
    }

    // Fills commonPrefixLengths with the per-dim common prefix of the leaf, and scratchLeafPrefix with the first
    // point's value.
    private void computeCommonPrefixLengths(HeapPointWriter heap, int from, int to) {
        // Every dim starts at full length and can only shrink; the first row, copied next, is the
        // reference for all later comparisons.
        Arrays.fill(commonPrefixLengths, config.bytesPerDim());
        BytesRef reusable = heap.getPackedValueSlice(from).packedValue();
        for (int dim = 0; dim < config.numDims(); dim++) {
            System.arraycopy(
                    reusable.bytes,
                    reusable.offset + dim * config.bytesPerDim(),
                    scratchLeafPrefix,
                    dim * config.bytesPerDim(),
                    config.bytesPerDim());
        }
        for (int i = from + 1; i < to; i++) {
            reusable = heap.getPackedValueSlice(i).packedValue();
            for (int dim = 0; dim < config.numDims(); dim++) {
                // A dim already at zero cannot shrink any further, so its comparison is skipped.
                if (commonPrefixLengths[dim] != 0) {
                    commonPrefixLengths[dim] =
                            Math.min(
                                    commonPrefixLengths[dim],
                                    MkdUtil.commonPrefixLength(
                                            scratchLeafPrefix,
                                            dim * config.bytesPerDim(),
                                            reusable.bytes,
                                            reusable.offset + dim * config.bytesPerDim(),
                                            config.bytesPerDim()));
                }
            }
        }
    }

    /**
     * Writes the leaf values: -1 if all values are equal, -2 followed by runs of equal values for low cardinality,
     * otherwise the sort dim followed by run-length compression on its first byte after the common prefix.
     */
    private void writeLeafValues(
            DataOutput out,
            int count,
            int sortedDim,
            IntFunction<BytesRef> packedValues,
            int leafCardinality) throws IOException {

        // total common prefix length over all dims
        int prefixLenSum = 0;
        // prefixLenSum equals packedBytesLength only when every dim matches in full across the
        // leaf.
        for (int i : commonPrefixLengths) {
            prefixLenSum += i;
        }

        // all values in this leaf are identical in every dim
        if (prefixLenSum == config.packedBytesLength()) {
            out.writeByte((byte) -1);
        } else {
            // This holds because writeLeaf picks a sort dim only if its prefix is shorter than
            // bytesPerDim, and such a dim exists once the all-equal case is excluded.
            assert commonPrefixLengths[sortedDim] < config.bytesPerDim();

            // few distinct values compared to the number of points
            if (leafCardinality
                    * (config.packedBytesLength() - prefixLenSum) <= count * (config.numDims() - 1)) {
                // Example with two dims, 512 points and 4 suffix bytes left after the prefixes:
                // the test becomes cardinality*4 <= 512, so this layout is used for up to 128
                // distinct values.
                out.writeByte((byte) -2);
                writeLowCardinalityLeafValues(out, count, packedValues);
            } else {
                // run-length compression on the sort dim
                out.writeByte((byte) sortedDim);
                // The compressed byte is the first byte after the sort dim's prefix, the same byte
                // writeLeaf counted when it chose the dim.
                final int compressedByteOffset = sortedDim * config.bytesPerDim() + commonPrefixLengths[sortedDim];
                // the compressed byte is written once per run, so skip it in the per-value suffixes
                commonPrefixLengths[sortedDim]++;
                // Rows are sorted on the sort dim, so equal compressed bytes are contiguous; each
                // run is written as that byte, its length, and its rows' remaining suffixes.
                for (int i = 0; i < count; ) {
                    // Runs are capped at 255 rows so the length fits the single byte written for
                    // it; for example, 600 rows sharing a byte become runs of 255, 255 and 90.
                    final int runLen = runLen(packedValues, i, Math.min(i + 0xff, count), compressedByteOffset);
                    final BytesRef first = packedValues.apply(i);
                    final byte prefixByte = first.bytes[first.offset + compressedByteOffset];
                    out.writeByte(prefixByte);
                    out.writeByte((byte) runLen);
                    writeLeafValuesRange(out, i, i + runLen, packedValues);
                    i += runLen;
                }
                // restore the original prefix length for the field
                commonPrefixLengths[sortedDim]--;
            }
        }
    }

    /**
     * Writes each run of consecutive identical values as its length followed by the value's per-dim suffixes.
     */
    private void writeLowCardinalityLeafValues(DataOutput out, int count, IntFunction<BytesRef> packedValues)
            throws IOException {
        BytesRef first = packedValues.apply(0);
        // scratchLeafPrefix now holds the current run's value; the leaf's prefix bytes were
        // already written, so overwriting the array is allowed.
        System.arraycopy(first.bytes, first.offset, scratchLeafPrefix, 0, config.packedBytesLength());
        int cardinality = 1;
        // Only consecutive equal values merge; after sorting on one dim, equal full values may
        // still be apart, so A A B A gives runs of 2 A, 1 B and 1 A.
        for (int i = 1; i < count; i++) {
            BytesRef value = packedValues.apply(i);
            for (int dim = 0; dim < config.numDims(); dim++) {
                final int start = dim * config.bytesPerDim();
                // Dims are compared in order; the first mismatch ends the run, and a match on the
                // last dim extends it.
                if (comparator.compare(value.bytes, value.offset + start, scratchLeafPrefix, start)
                        != 0) {
                    // write the previous run
                    out.writeVInt(cardinality);
                    for (int j = 0; j < config.numDims(); j++) {
                        out.writeBytes(
                                scratchLeafPrefix,
                                j * config.bytesPerDim() + commonPrefixLengths[j],
                                config.bytesPerDim() - commonPrefixLengths[j]);
                    }
                    // and start the current run
                    System.arraycopy(value.bytes, value.offset, scratchLeafPrefix, 0, config.packedBytesLength());
                    cardinality = 1;
                    break;
                } else if (dim == config.numDims() - 1) {
                    // same value as the current run
                    cardinality += 1;
                }
            }
        }
        // The final run is still pending after the loop and is flushed here; with a count of 1
        // this writes a single run of length 1.
        out.writeVInt(cardinality);
        for (int i = 0; i < config.numDims(); i++) {
            out.writeBytes(
                    scratchLeafPrefix,
                    i * config.bytesPerDim() + commonPrefixLengths[i],
                    config.bytesPerDim() - commonPrefixLengths[i]);
        }
    }

    /**
     * Writes each row's suffix per dim after commonPrefixLengths bytes; the caller may have raised
     * the sort dim's length by one to drop the run's compressed byte.
     */
    private void writeLeafValuesRange(
            DataOutput out, int start, int end, IntFunction<BytesRef> packedValues)
            throws IOException {
        for (int i = start; i < end; i++) {
            BytesRef ref = packedValues.apply(i);
            assert ref.length == config.packedBytesLength();
            for (int dim = 0; dim < config.numDims(); dim++) {
                int prefix = commonPrefixLengths[dim];
                out.writeBytes(
                        ref.bytes,
                        ref.offset + dim * config.bytesPerDim() + prefix,
                        config.bytesPerDim() - prefix);
            }
        }
    }

    private void writeBounds(
            ByteBuffersDataOutput out, List<Built> children, int[] suffixLen, boolean lowerBound)
            throws IOException {
        for (int dim = 0; dim < config.numIndexDims(); dim++) {
            // The offset skips the node's shared prefix; for example, with bytesPerDim 4 and a
            // suffixLen of 1, only the last byte of each child's bound is written.
            int offset = dim * config.bytesPerDim() + (config.bytesPerDim() - suffixLen[dim]);
            for (Built child : children) {
                out.writeBytes(lowerBound ? child.min : child.max, offset, suffixLen[dim]);
            }
        }
    }

    /**
     * Smallest width from 1 to 8 bytes that holds maxValue as unsigned: 0 and 255 need 1 byte, 300
     * needs 2, and any negative value needs 8.
     */
    private static int bytesNeeded(long maxValue) {
        int bytes = 1;
        while (bytes < 8 && (maxValue >>> (8 * bytes)) != 0) {
            bytes++;
        }
        return bytes;
    }

    /**
     * Writes the low numBytes bytes, least significant first; higher bytes are dropped, so
     * numBytes must come from bytesNeeded of a value at least this large.
     */
    private static void writeFixed(ByteBuffersDataOutput out, long value, int numBytes) {
        for (int k = 0; k < numBytes; k++) {
            out.writeByte((byte) (value >>> (8 * k)));
        }
    }

    /**
     * Length of the run from start in which the byte at byteOffset stays equal, stopping at end,
     * which the caller caps at 255 rows past start.
     */
    private static int runLen(
            IntFunction<BytesRef> packedValues, int start, int end, int byteOffset) {
        BytesRef first = packedValues.apply(start);
        byte b = first.bytes[first.offset + byteOffset];
        for (int i = start + 1; i < end; ++i) {
            BytesRef ref = packedValues.apply(i);
            byte b2 = ref.bytes[ref.offset + byteOffset];
            // Rows are sorted on the sort dim past its prefix, so this byte never decreases within
            // a leaf.
            assert Byte.toUnsignedInt(b2) >= Byte.toUnsignedInt(b);
            if (b != b2) {
                return i - start;
            }
        }
        return end - start;
    }

    /**
     * Copies every point of the given writer into a new heap writer and destroys the source;
     * toIntExact throws if the writer holds more points than an int can count.
     */
    private HeapPointWriter switchToHeap(PointWriter writer) throws IOException {
        final int count = Math.toIntExact(writer.count());
        try (PointReader reader = writer.getReader(0, writer.count())) {
            HeapPointWriter heapWriter = new HeapPointWriter(bkdConfig, count);
            for (int i = 0; i < count; i++) {
                boolean hasNext = reader.next();
                assert hasNext;
                PointValue pointValue = reader.pointValue();
                heapWriter.append(pointValue);
            }
            writer.destroy();
            return heapWriter;
        }
    }
}
