/*
 * Serves a segment's postings straight from a parquet file. The constructor reads the parquet path
 * from the segment's postings file, opens the parquet data and lists as fields the columns found
 * in the segment's field infos, plus _id when that field exists. Each field's term dictionary is
 * built on first access by scanning values into sorted terms with ascending row-number postings,
 * then cached. Enumeration runs over those arrays with binary search, and because one parquet
 * handle is shared by every field, column scans lock on it.
 */
package io.obronor.codecs.parquet;

import io.pelralix.common.util.io.IOUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import org.apache.lucene.codecs.FieldsProducer;
import org.apache.lucene.index.SegmentReadState;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.store.BufferedChecksumIndexInput;
import org.apache.lucene.store.IndexInput;
import org.apache.lucene.util.BytesRefBuilder;
import org.apache.lucene.util.StringHelper;

class ParquetFieldsReader extends FieldsProducer {
    private static final String ID = "_id";

    /**
     * Postings file of this segment; it stays open until close().
     */
    private final IndexInput in;
    /**
     * Set by readParquetPath from a line carrying the PARQUET prefix; it stays null if no such
     * line comes before END.
     */
    private String parquetFilePath;
    private final ParquetUtil parquet;
    /**
     * Also the number of id terms when no id column is configured.
     */
    private final int rowCount;
    /**
     * Null when the segment has no id-column attribute; buildIdTerms then falls back to row
     * numbers.
     */
    private final String idColumn;

    private final java.util.List<String> fields;
    private final java.util.Map<String, LazyTerms> termsByField;

    public ParquetFieldsReader(SegmentReadState state) throws IOException {
        in = state.directory.openInput(ParquetPostingsFormat.getPostingsFileName(state.segmentInfo.name, state.segmentSuffix), state.context);
        boolean success = false;
        try {
            // A clone keeps its own file position, so scanning the text lines leaves in where it
            // was.
            readParquetPath(in.clone());
            parquet = new ParquetUtil(parquetFilePath);
            rowCount = parquet.getRowCount();
            idColumn = state.segmentInfo.getAttribute(ParquetSegmentInfoFormat.ID_COLUMN_ATTRIBUTE);

            // The TreeSet gives sorted, duplicate-free names, and columns the segment's field
            // infos don't know are dropped.
            java.util.TreeSet<String> names = new java.util.TreeSet<>();
            for (String column : parquet.getColumnNames()) {
                org.apache.lucene.index.FieldInfo fi = state.fieldInfos.fieldInfo(column);
                if (fi != null) {
                    names.add(column);
                }
            }
            // _id is listed whenever the segment declares it, even with no column of that name,
            // because its terms come from row numbers or the id column.
            if (state.fieldInfos.fieldInfo(ID) != null) {
                names.add(ID);
            }
            fields = java.util.List.copyOf(names);
            // One lazy entry per field; no column is scanned here.
            termsByField = new java.util.HashMap<>();
            for (String field : fields) {
                termsByField.put(field, new LazyTerms(field));
            }
            success = true;
        } finally {
            if (success == false) {
                // parquet may still be null here if opening the parquet file failed, which is why
                // close() checks it.
                IOUtils.closeWhileHandlingException(this);
            }
        }
    }

    /**
     * Reads newline-separated records until the END marker and then checks the checksum footer. If
     * several lines carry the PARQUET prefix, the last one wins.
     */
    private void readParquetPath(IndexInput in) throws IOException {
        BufferedChecksumIndexInput input = new BufferedChecksumIndexInput(in);
        BytesRefBuilder scratch = new BytesRefBuilder();
        while (true) {
            TextUtil.readLine(input, scratch);
            if (scratch.get().equals(ParquetFieldsWriter.END)) {
                TextUtil.checkFooter(input);
                return;
            } else if (StringHelper.startsWith(scratch.get(), ParquetFieldsWriter.PARQUET)) {
                parquetFilePath = new String(scratch.bytes(), ParquetFieldsWriter.PARQUET.length, scratch.length() - ParquetFieldsWriter.PARQUET.length, StandardCharsets.UTF_8);
            }
        }
    }

    @Override
    public void close() throws IOException {
        // The finally block still closes the parquet handle when closing the postings file throws.
        try {
            in.close();
        } finally {
            if (parquet != null) {
                parquet.close();
            }
        }
    }

    @Override
    public void checkIntegrity() throws IOException {
    }

    @Override
    public Iterator<String> iterator() {
        return fields.iterator();
    }

    @Override
    public Terms terms(String field) throws IOException {
        // Returns null for a field outside the list.
        return termsByField.get(field);
    }

    @Override
    public int size() {
        return fields.size();
    }

    int rowCount() {
        return rowCount;
    }

    /**
     * Materialized, sorted term dictionary for one field: term -> sorted posting list (parquet row
     * indices).
     */
    private static final class TermData {
        final org.apache.lucene.util.BytesRef[] terms; // sorted unique
        final int[][] postings; // per term, ascending parquet row ids
        final int docCount; // # docs with the field
        /**
         * Total postings over all terms; it is also reported as the total term frequency.
         */
        final long sumDocFreq;

        TermData(org.apache.lucene.util.BytesRef[] terms, int[][] postings, int docCount, long sumDocFreq) {
            this.terms = terms;
            this.postings = postings;
            this.docCount = docCount;
            this.sumDocFreq = sumDocFreq;
        }
    }

    /** Builds a field's term dictionary on first use. */
    private final class LazyTerms extends Terms {
        private final String field;
        /**
         * Volatile, so a thread that sees a non-null value sees a fully built dictionary.
         */
        private volatile TermData data;

        LazyTerms(String field) {
            this.field = field;
        }

        /**
         * Double-checked locking: the unlocked read skips the monitor once the dictionary is
         * built, and the second read under the lock keeps two threads from both building it. A
         * build that throws leaves data null, so the next call tries again.
         */
        private TermData data() throws IOException {
            TermData d = data;
            if (d == null) {
                synchronized (this) {
                    d = data;
                    if (d == null) {
                        data = d = ID.equals(field) ? buildIdTerms() : buildColumnTerms(field);
                    }
                }
            }
            return d;
        }

        @Override
        public TermsEnum iterator() throws IOException {
            return new ArrayTermsEnum(data());
        }

        @Override
        public long size() throws IOException {
            return data().terms.length;
        }

        @Override
        public long getSumTotalTermFreq() throws IOException {
            // No frequencies are stored, so each posting counts once and the total term frequency
            // equals the doc-frequency sum.
            return data().sumDocFreq;
        }

        @Override
        public long getSumDocFreq() throws IOException {
            return data().sumDocFreq;
        }

        @Override
        public int getDocCount() throws IOException {
            return data().docCount;
        }

        @Override
        public boolean hasFreqs() {
            // Postings hold doc ids only; IntArrayPostingsEnum reports a frequency of 1 for every
            // doc.
            return false;
        }

        @Override
        public boolean hasOffsets() {
            return false;
        }

        @Override
        public boolean hasPositions() {
            return false;
        }

        @Override
        public boolean hasPayloads() {
            return false;
        }
    }

    private TermData buildIdTerms() throws IOException {
        // Use the configured id column when the segment has one.
        if (idColumn != null) {
            return buildIdTermsFromColumn();
        }
        // No id column: each row's id is its row number; sort rows by the encoded id bytes.
        org.apache.lucene.util.BytesRef[] encoded = new org.apache.lucene.util.BytesRef[rowCount];
        for (int row = 0; row < rowCount; row++) {
            // deepCopyOf gives every term its own bytes.
            encoded[row] = org.apache.lucene.util.BytesRef.deepCopyOf(io.pelralix.core.mapper.Uid.encodeId(Integer.toString(row)));
        }
        Integer[] order = new Integer[rowCount];
        for (int i = 0; i < rowCount; i++) {
            order[i] = i;
        }
        // Terms must be in ascending byte order, which need not match numeric row order, so row
        // indices are sorted by their encoded bytes.
        java.util.Arrays.sort(order, (a, b) -> encoded[a].compareTo(encoded[b]));
        org.apache.lucene.util.BytesRef[] terms = new org.apache.lucene.util.BytesRef[rowCount];
        int[][] postings = new int[rowCount][];
        for (int ord = 0; ord < rowCount; ord++) {
            terms[ord] = encoded[order[ord]];
            // Row numbers are unique, so each term has exactly one posting; that is why docCount
            // and sumDocFreq both equal rowCount.
            postings[ord] = new int[] { order[ord] };
        }
        return new TermData(terms, postings, rowCount, rowCount);
    }

    private TermData buildIdTermsFromColumn() throws IOException {
        // The TreeMap keeps keys in BytesRef byte order and merges duplicate ids into one term
        // that holds every matching row.
        java.util.TreeMap<org.apache.lucene.util.BytesRef, java.util.List<Integer>> map = new java.util.TreeMap<>();
        // One-element array so the lambda can increment the count.
        int[] docsWithValue = new int[1];
        // The parquet handle is shared by every field's lazy build, so scans of different fields
        // run one at a time.
        synchronized (parquet) {
            parquet.forEachRowValue(idColumn, (value, row) -> {
                map.computeIfAbsent(org.apache.lucene.util.BytesRef.deepCopyOf(io.pelralix.core.mapper.Uid.encodeId(value)), k -> new java.util.ArrayList<>()).add(row);
                // Counts one per delivered value, and the total becomes docCount.
                docsWithValue[0]++;
            });
        }
        org.apache.lucene.util.BytesRef[] terms = new org.apache.lucene.util.BytesRef[map.size()];
        int[][] postings = new int[map.size()][];
        int ord = 0;
        long sumDocFreq = 0;
        for (java.util.Map.Entry<org.apache.lucene.util.BytesRef, java.util.List<Integer>> e : map.entrySet()) {
            terms[ord] = e.getKey();
            java.util.List<Integer> rows = e.getValue(); // ascending: collected in row order
            int[] docs = new int[rows.size()];
            for (int i = 0; i < docs.length; i++) {
                docs[i] = rows.get(i);
            }
            postings[ord] = docs;
            sumDocFreq += docs.length;
            ord++;
        }
        return new TermData(terms, postings, docsWithValue[0], sumDocFreq);
    }

    /**
     * Same steps as buildIdTermsFromColumn, except that values are wrapped as BytesRef without id
     * encoding.
     */
    private TermData buildColumnTerms(String field) throws IOException {
        java.util.TreeMap<org.apache.lucene.util.BytesRef, java.util.List<Integer>> map = new java.util.TreeMap<>();
        int[] docsWithValue = new int[1];
        synchronized (parquet) {
            parquet.forEachRowValue(field, (value, row) -> {
                map.computeIfAbsent(new org.apache.lucene.util.BytesRef(value), k -> new java.util.ArrayList<>()).add(row);
                docsWithValue[0]++;
            });
        }
        org.apache.lucene.util.BytesRef[] terms = new org.apache.lucene.util.BytesRef[map.size()];
        int[][] postings = new int[map.size()][];
        int ord = 0;
        long sumDocFreq = 0;
        for (java.util.Map.Entry<org.apache.lucene.util.BytesRef, java.util.List<Integer>> e : map.entrySet()) {
            terms[ord] = e.getKey();
            java.util.List<Integer> rows = e.getValue(); // ascending: collected in row order
            int[] docs = new int[rows.size()];
            for (int i = 0; i < docs.length; i++) {
                docs[i] = rows.get(i);
            }
            postings[ord] = docs;
            sumDocFreq += docs.length;
            ord++;
        }
        return new TermData(terms, postings, docsWithValue[0], sumDocFreq);
    }

    /** Enumerates a materialized, sorted term dictionary. */
    private static final class ArrayTermsEnum extends org.apache.lucene.index.BaseTermsEnum {
        private final TermData data;
        /**
         * -1 means unpositioned; once next() runs past the end, ord stays at terms.length.
         */
        private int ord = -1;

        ArrayTermsEnum(TermData data) {
            this.data = data;
        }

        @Override
        public org.apache.lucene.util.BytesRef next() {
            ord++;
            if (ord >= data.terms.length) {
                // Pinned at the end, so repeated next() calls keep returning null instead of
                // moving ord further.
                ord = data.terms.length;
                return null;
            }
            return data.terms[ord];
        }

        @Override
        public org.apache.lucene.util.BytesRef term() {
            return data.terms[ord];
        }

        @Override
        public SeekStatus seekCeil(org.apache.lucene.util.BytesRef text) {
            // With terms [b, d], seeking c gives i = -2, insertion 1, so ord lands on d with
            // NOT_FOUND. Seeking e gives i = -3, insertion 2, which is past the end, so END.
            int i = java.util.Arrays.binarySearch(data.terms, text);
            if (i >= 0) {
                ord = i;
                return SeekStatus.FOUND;
            }
            int insertion = -i - 1;
            if (insertion >= data.terms.length) {
                ord = data.terms.length;
                return SeekStatus.END;
            }
            ord = insertion;
            return SeekStatus.NOT_FOUND;
        }

        @Override
        public boolean seekExact(org.apache.lucene.util.BytesRef text) {
            // On a miss ord keeps its previous value.
            int i = java.util.Arrays.binarySearch(data.terms, text);
            if (i >= 0) {
                ord = i;
                return true;
            }
            return false;
        }

        @Override
        public long ord() {
            return ord;
        }

        @Override
        public void seekExact(long ord) {
            // Ordinals are array indices, so one beyond int range throws ArithmeticException.
            this.ord = Math.toIntExact(ord);
        }

        @Override
        public int docFreq() {
            return data.postings[ord].length;
        }

        @Override
        public long totalTermFreq() {
            // Frequencies are not indexed; report docFreq.
            return data.postings[ord].length;
        }

        @Override
        public org.apache.lucene.index.PostingsEnum postings(org.apache.lucene.index.PostingsEnum reuse, int flags) {
            // A new enum on every call; reuse and flags are ignored, as only doc ids exist.
            return new IntArrayPostingsEnum(data.postings[ord]);
        }

        @Override
        public org.apache.lucene.index.ImpactsEnum impacts(int flags) {
            // SlowImpactsEnum turns the plain postings into an impacts enum.
            return new org.apache.lucene.index.SlowImpactsEnum(postings(null, flags));
        }
    }

    /** Postings over a sorted int[] (DOCS-only). */
    private static final class IntArrayPostingsEnum extends org.apache.lucene.index.PostingsEnum {
        private final int[] docs;
        /**
         * -1 before the first nextDoc or advance, and docs.length once exhausted.
         */
        private int i = -1;

        IntArrayPostingsEnum(int[] docs) {
            this.docs = docs;
        }

        @Override
        public int docID() {
            if (i < 0) {
                return -1;
            }
            return i >= docs.length ? NO_MORE_DOCS : docs[i];
        }

        @Override
        public int nextDoc() {
            // Stops at docs.length, so further calls keep returning NO_MORE_DOCS.
            if (i < docs.length) {
                i++;
            }
            return docID();
        }

        @Override
        public int advance(int target) {
            // The search starts after the current position. With docs [3, 7, 9] and i = -1,
            // advance(5) gives j = -2 and i = 1, so it returns 7. advance(10) then gives j = -4
            // and i = 3, so it returns NO_MORE_DOCS.
            int j = java.util.Arrays.binarySearch(docs, Math.max(i + 1, 0), docs.length, target);
            i = j >= 0 ? j : -j - 1;
            return docID();
        }

        @Override
        public long cost() {
            return docs.length;
        }

        @Override
        public int freq() {
            // Always 1, matching hasFreqs() returning false.
            return 1;
        }

        @Override
        public int nextPosition() {
            return -1;
        }

        @Override
        public int startOffset() {
            return -1;
        }

        @Override
        public int endOffset() {
            return -1;
        }

        @Override
        public org.apache.lucene.util.BytesRef getPayload() {
            return null;
        }
    }
}
