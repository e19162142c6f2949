/*
 * Serves Lucene doc values for a Parquet segment from the Parquet file itself and a small metadata
 * file. The constructor reads the seed values the writer stored as name/long pairs ending in an
 * empty name, then opens the Parquet file. getNumeric and getBinary load a whole column into
 * arrays on first request, cache it, and step through a bit set of the rows that hold a value.
 * getSkipper turns row-group footer statistics into one skipping interval per group, counting rows
 * itself where the footer gives no null count. Every use of the shared ParquetUtil holds that
 * object's lock.
 */
package io.obronor.codecs.parquet;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.ObjIntConsumer;
import org.apache.lucene.codecs.CodecUtil;
import org.apache.lucene.codecs.DocValuesProducer;
import org.apache.lucene.index.BinaryDocValues;
import org.apache.lucene.index.DocValuesSkipIndexType;
import org.apache.lucene.index.DocValuesSkipper;
import org.apache.lucene.index.FieldInfo;
import org.apache.lucene.index.IndexFileNames;
import org.apache.lucene.index.NumericDocValues;
import org.apache.lucene.index.SegmentReadState;
import org.apache.lucene.index.SortedDocValues;
import org.apache.lucene.index.SortedNumericDocValues;
import org.apache.lucene.index.SortedSetDocValues;
import org.apache.lucene.search.DocIdSetIterator;
import org.apache.lucene.store.ChecksumIndexInput;
import org.apache.lucene.util.BytesRef;
import org.apache.lucene.util.FixedBitSet;
import org.apache.parquet.example.data.Group;
import org.apache.parquet.schema.PrimitiveType;

/**
 * Doc values of a Parquet segment, where document ids are row numbers: numeric values of the
 * numeric columns (through {@link ParquetNumericTypes#docValueLong}), the seed's {@code _version},
 * {@code _seq_no} and {@code _primary_term} for every row, binary values of the binary columns, and
 * a skipper per numeric column whose intervals are the row groups, from the footer statistics.
 * Each column is read once, on first use.
 */
class ParquetDocValuesReader extends DocValuesProducer {

    private final ParquetUtil parquet;
    private final int maxDoc;
    /** The seed document's value of each numeric metadata field. */
    private final Map<String, Long> seedValues = new HashMap<>();
    /**
     * Columns already loaded, by field name; they are filled lazily under this object's lock and
     * reused by every later call.
     */
    private final Map<String, Column<long[]>> numerics = new HashMap<>();
    private final Map<String, Column<BytesRef[]>> binaries = new HashMap<>();

    /** A column's values by row, and the rows that have one. */
    private record Column<V>(V values, FixedBitSet present) {
    }

    ParquetDocValuesReader(String path, SegmentReadState state) throws IOException {
        // Rows and documents match one to one, so maxDoc sizes every column array and bit set.
        this.maxDoc = state.segmentInfo.maxDoc();
        String metaName = IndexFileNames.segmentFileName(state.segmentInfo.name, state.segmentSuffix,
            ParquetDocValuesFormat.META_EXTENSION);
        // The metadata is read and its checksum verified before the Parquet file is opened, so a
        // bad metadata file throws while there is nothing to close yet.
        try (ChecksumIndexInput meta = state.directory.openChecksumInput(metaName)) {
            // Only version 0 is accepted, and the segment id and suffix must match those written.
            CodecUtil.checkIndexHeader(meta, ParquetDocValuesFormat.META_CODEC, 0, 0, state.segmentInfo.getId(),
                state.segmentSuffix);
            // Reads pairs until the empty name that ParquetDocValuesWriter.close writes as the
            // terminator.
            for (String name = meta.readString(); !name.isEmpty(); name = meta.readString()) {
                seedValues.put(name, meta.readLong());
            }
            CodecUtil.checkFooter(meta);
        }
        this.parquet = new ParquetUtil(path);
    }

    @Override
    public NumericDocValues getNumeric(FieldInfo field) throws IOException {
        Column<long[]> column = numeric(field.name);
        return new NumericDocValues() {
            // Each returned instance has its own cursor over the shared cached column, starting
            // before the first row at -1.
            private final Iterator rows = new Iterator(column.present(), maxDoc);

            @Override
            public long longValue() {
                // Meaningful only while the cursor is on a row with a value; an absent row still
                // holds 0 in the array.
                return column.values()[rows.doc];
            }

            @Override
            public boolean advanceExact(int target) {
                return rows.advanceExact(target);
            }

            @Override
            public int docID() {
                return rows.doc;
            }

            @Override
            public int nextDoc() {
                // From -1 this asks for row 0, so the first call lands on the first row that has a
                // value.
                return rows.advance(rows.doc + 1);
            }

            @Override
            public int advance(int target) {
                return rows.advance(target);
            }

            @Override
            public long cost() {
                // The cost is the number of rows with a value.
                return column.present().cardinality();
            }
        };
    }

    @Override
    public BinaryDocValues getBinary(FieldInfo field) throws IOException {
        Column<BytesRef[]> column = binary(field.name);
        return new BinaryDocValues() {
            private final Iterator rows = new Iterator(column.present(), maxDoc);

            @Override
            public BytesRef binaryValue() {
                // Absent rows hold null in the array, so this is meaningful only on a row that has
                // a value.
                return column.values()[rows.doc];
            }

            @Override
            public boolean advanceExact(int target) {
                return rows.advanceExact(target);
            }

            @Override
            public int docID() {
                return rows.doc;
            }

            @Override
            public int nextDoc() {
                return rows.advance(rows.doc + 1);
            }

            @Override
            public int advance(int target) {
                return rows.advance(target);
            }

            @Override
            public long cost() {
                return column.present().cardinality();
            }
        };
    }

    /** Steps through the rows that have a value. */
    private static final class Iterator {
        private final FixedBitSet present;
        private final int maxDoc;
        int doc = -1;

        Iterator(FixedBitSet present, int maxDoc) {
            this.present = present;
            this.maxDoc = maxDoc;
        }

        int advance(int target) {
            // FixedBitSet.nextSetBit needs an index below its length, so a target at or past
            // maxDoc ends the iteration directly. Otherwise the result is the next present row at
            // or after the target, or NO_MORE_DOCS. With present rows {1, 3} of 5: advance(0)
            // gives 1, advance(2) gives 3, and advance(4) gives NO_MORE_DOCS.
            doc = target >= maxDoc ? DocIdSetIterator.NO_MORE_DOCS : present.nextSetBit(target);
            return doc;
        }

        boolean advanceExact(int target) {
            // Moves to the target whether or not it has a value, and reports whether it does.
            doc = target;
            return present.get(target);
        }
    }

    /**
     * Synchronized, so two threads asking for the same column load it only once.
     */
    private synchronized Column<long[]> numeric(String name) throws IOException {
        Column<long[]> column = numerics.get(name);
        if (column == null) {
            long[] values = new long[maxDoc];
            FixedBitSet present;
            Long seed = seedValues.get(name);
            // A seed metadata field has one value for the whole segment: every row gets it and is
            // marked present, and the file isn't read.
            if (seed != null) {
                Arrays.fill(values, seed);
                present = new FixedBitSet(maxDoc);
                present.set(0, maxDoc);
            } else {
                PrimitiveType type;
                // Lock order: numeric and binary hold this object's lock before taking the parquet
                // lock.
                synchronized (parquet) {
                    type = parquet.getPrimitiveTypeByKey(name);
                }
                present = readRows(name, (g, row) -> values[row] = ParquetNumericTypes.docValueLong(g, name, type));
            }
            column = new Column<>(values, present);
            numerics.put(name, column);
        }
        return column;
    }

    private synchronized Column<BytesRef[]> binary(String name) {
        Column<BytesRef[]> column = binaries.get(name);
        if (column == null) {
            BytesRef[] values = new BytesRef[maxDoc];
            // Takes the first value of the row's field and copies its bytes into a new BytesRef.
            FixedBitSet present = readRows(name, (g, row) -> values[row] = new BytesRef(g.getBinary(name, 0).getBytes()));
            column = new Column<>(values, present);
            binaries.put(name, column);
        }
        return column;
    }

    /** Hands every row that has a value in the column to {@code store}, and returns those rows. */
    private FixedBitSet readRows(String name, ObjIntConsumer<Group> store) {
        FixedBitSet present = new FixedBitSet(maxDoc);
        synchronized (parquet) {
            // One row lookup per row of the segment, paid once per column thanks to the caches.
            for (int row = 0; row < maxDoc; row++) {
                // Every row below maxDoc must exist in the file; a missing row throws
                // NoSuchElementException.
                Group g = parquet.getRowAtIndex(row).orElseThrow();
                // A row without the field (repetition count 0) stays unset in the bit set and
                // keeps the array's default value.
                if (g.getFieldRepetitionCount(name) > 0) {
                    store.accept(g, row);
                    present.set(row);
                }
            }
        }
        return present;
    }

    @Override
    public DocValuesSkipper getSkipper(FieldInfo field) throws IOException {
        // Only fields declared with a range skip index get a skipper; for the rest the method
        // returns null.
        if (field.docValuesSkipIndexType() != DocValuesSkipIndexType.RANGE) {
            return null;
        }
        long[] rowCounts;
        long[] mins;
        long[] maxs;
        int[] docCounts;
        synchronized (parquet) {
            PrimitiveType type = parquet.getPrimitiveTypeByKey(field.name);
            rowCounts = parquet.getRowGroupRowCounts();
            mins = new long[rowCounts.length];
            maxs = new long[rowCounts.length];
            docCounts = new int[rowCounts.length];
            for (int g = 0; g < rowCounts.length; g++) {
                Number[] minMax = parquet.getRowGroupMinMax(g, field.name);
                // Without statistics a row group can't be skipped: its bounds are the widest.
                mins[g] = minMax == null ? Long.MIN_VALUE : ParquetNumericTypes.statLong(minMax[0], type);
                maxs[g] = minMax == null ? Long.MAX_VALUE : ParquetNumericTypes.statLong(minMax[1], type);
                long nulls = parquet.getRowGroupNullCount(g, field.name);
                // A negative null count is taken as unknown and marked -1 for the pass below;
                // otherwise the count is rows minus nulls, so 100 rows with 7 nulls give 93.
                docCounts[g] = (int) (nulls < 0 ? -1 : rowCounts[g] - nulls);
            }
        }
        // Without statistics the count is taken from the rows that hold a value.
        for (int g = 0, first = 0; g < rowCounts.length; first += (int) rowCounts[g++]) {
            if (docCounts[g] < 0) {
                // Loads the whole column once, through the cache, and counts its present rows in
                // [first, first + rowCount).
                docCounts[g] = numeric(field.name).present().cardinality(first, first + (int) rowCounts[g]);
            }
        }
        return new RowGroupSkipper(rowCounts, mins, maxs, docCounts);
    }

    /** One level of intervals, one interval per row group. */
    private static final class RowGroupSkipper extends DocValuesSkipper {
        /**
         * Document ranges of the groups, from cumulative row counts: counts {3, 2} give firsts {0,
         * 3} and lasts {2, 4}.
         */
        private final int[] firstDocs;
        private final int[] lastDocs;
        private final long[] mins;
        private final long[] maxs;
        private final int[] docCounts;
        /**
         * -1 before the first advance, and firstDocs.length once the skipper is past the last
         * group.
         */
        private int group = -1;

        RowGroupSkipper(long[] rowCounts, long[] mins, long[] maxs, int[] docCounts) {
            this.firstDocs = new int[rowCounts.length];
            this.lastDocs = new int[rowCounts.length];
            int start = 0;
            for (int g = 0; g < rowCounts.length; g++) {
                firstDocs[g] = start;
                start += (int) rowCounts[g];
                lastDocs[g] = start - 1;
            }
            this.mins = mins;
            this.maxs = maxs;
            this.docCounts = docCounts;
        }

        @Override
        public void advance(int target) {
            // Moves only forward, to the first group whose last row is at or after the target, and
            // from -1 always reaches at least group 0. With lasts {2, 4}, advance(4) stops at
            // group 1 and advance(5) runs past the end.
            while (group < firstDocs.length && (group < 0 || lastDocs[group] < target)) {
                group++;
            }
        }

        @Override
        public int numLevels() {
            return 1;
        }

        @Override
        public int minDocID(int level) {
            // Before any advance both bounds are -1, and past the end both are NO_MORE_DOCS.
            return group < 0 ? -1 : group >= firstDocs.length ? DocIdSetIterator.NO_MORE_DOCS : firstDocs[group];
        }

        @Override
        public int maxDocID(int level) {
            return group < 0 ? -1 : group >= firstDocs.length ? DocIdSetIterator.NO_MORE_DOCS : lastDocs[group];
        }

        @Override
        public long minValue(int level) {
            // The statistics of the group the last advance landed on.
            return mins[group];
        }

        @Override
        public long maxValue(int level) {
            return maxs[group];
        }

        @Override
        public int docCount(int level) {
            return docCounts[group];
        }

        @Override
        public long minValue() {
            // Taken over all groups; with no groups the minimum is MAX_VALUE and the maximum
            // MIN_VALUE, an empty range.
            return Arrays.stream(mins).min().orElse(Long.MAX_VALUE);
        }

        @Override
        public long maxValue() {
            return Arrays.stream(maxs).max().orElse(Long.MIN_VALUE);
        }

        @Override
        public int docCount() {
            // The sum over every group, after unknown counts were filled in from the column.
            return Arrays.stream(docCounts).sum();
        }
    }

    @Override
    public SortedDocValues getSorted(FieldInfo field) {
        // Only numeric and binary doc values are served; the sorted kinds throw.
        throw new UnsupportedOperationException("parquet segments have no sorted doc values");
    }

    @Override
    public SortedNumericDocValues getSortedNumeric(FieldInfo field) {
        throw new UnsupportedOperationException("parquet segments have no sorted numeric doc values");
    }

    @Override
    public SortedSetDocValues getSortedSet(FieldInfo field) {
        throw new UnsupportedOperationException("parquet segments have no sorted set doc values");
    }

    @Override
    public void checkIntegrity() {
    }

    @Override
    public void close() throws IOException {
        // Closes the shared Parquet file opened by the constructor.
        parquet.close();
    }
}
