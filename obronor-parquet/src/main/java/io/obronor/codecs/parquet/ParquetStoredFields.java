/*
 * Serves a Parquet segment's stored fields straight from the Parquet file and writes none. The
 * writer accepts and discards every field, so the seed document leaves nothing on disk. The reader
 * takes the file from the constructor's path, or from the segment's path attribute when that path
 * is null, and the id column from the id-column attribute. For each requested document it fetches
 * the row whose index equals the document id, under a lock on the shared ParquetUtil. It then
 * gives the visitor an encoded _id and a JSON _source built from the row's primitive columns.
 */
package io.obronor.codecs.parquet;

import io.pelralix.core.mapper.Uid;
import io.pelralix.core.xcontent.MediaTypeRegistry;
import io.pelralix.core.xcontent.XContentBuilder;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.apache.lucene.codecs.StoredFieldsFormat;
import org.apache.lucene.codecs.StoredFieldsReader;
import org.apache.lucene.codecs.StoredFieldsWriter;
import org.apache.lucene.index.DocValuesSkipIndexType;
import org.apache.lucene.index.DocValuesType;
import org.apache.lucene.index.FieldInfo;
import org.apache.lucene.index.FieldInfos;
import org.apache.lucene.index.IndexOptions;
import org.apache.lucene.index.SegmentInfo;
import org.apache.lucene.index.StoredFieldVisitor;
import org.apache.lucene.index.VectorEncoding;
import org.apache.lucene.index.VectorSimilarityFunction;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.IOContext;
import org.apache.lucene.util.BytesRef;
import org.apache.parquet.example.data.Group;
import org.apache.parquet.schema.LogicalTypeAnnotation;
import org.apache.parquet.schema.PrimitiveType;
import org.apache.parquet.schema.Type;

/**
 * Stored fields of a Parquet segment. Nothing is written: the seed document is dropped. Each row is
 * read back as {@code _id} (the id column's value, or the row number, through {@link Uid#encodeId},
 * the same bytes as the {@code _id} terms) and {@code _source} (the row as JSON).
 */
public class ParquetStoredFields extends StoredFieldsFormat {

    /**
     * The file to read when set directly. It is null for the no-argument instance, which makes
     * fieldsReader fall back to the segment attribute.
     */
    private final String path;

    public ParquetStoredFields() {
        this(null);
    }

    public ParquetStoredFields(String path) {
        this.path = path;
    }

    @Override
    public StoredFieldsReader fieldsReader(Directory directory, SegmentInfo si, FieldInfos fn, IOContext context)
            throws IOException {
        // An explicit path takes precedence over the attribute, so a format built with a path
        // reads that file whatever the segment recorded. The id column always comes from the
        // attribute, and a null attribute means ids are row numbers.
        String file = path != null ? path : si.getAttribute(ParquetSegmentInfoFormat.PATH_ATTRIBUTE);
        return new Reader(new ParquetUtil(file), si.getAttribute(ParquetSegmentInfoFormat.ID_COLUMN_ATTRIBUTE), fn);
    }

    @Override
    public StoredFieldsWriter fieldsWriter(Directory directory, SegmentInfo si, IOContext context) {
        // Every method does nothing, so writing a segment through this format produces no
        // stored-fields output and ramBytesUsed reports 0.
        return new StoredFieldsWriter() {
            @Override
            public void startDocument() {
            }

            @Override
            public void writeField(FieldInfo info, int value) {
            }

            @Override
            public void writeField(FieldInfo info, long value) {
            }

            @Override
            public void writeField(FieldInfo info, float value) {
            }

            @Override
            public void writeField(FieldInfo info, double value) {
            }

            @Override
            public void writeField(FieldInfo info, BytesRef value) {
            }

            @Override
            public void writeField(FieldInfo info, String value) {
            }

            @Override
            public void finish(int numDocs) {
            }

            @Override
            public void close() {
            }

            @Override
            public long ramBytesUsed() {
                return 0;
            }
        };
    }

    /** Reads rows of the Parquet file; clones share the file, which is locked while read. */
    private static final class Reader extends StoredFieldsReader {
        private final ParquetUtil parquet;
        private final String idColumn;
        /**
         * These are the infos passed to needsField and binaryField for _id and _source. They are
         * made up when the segment's FieldInfos lack them, so the visitor always receives a
         * non-null FieldInfo.
         */
        private final FieldInfo idField;
        private final FieldInfo sourceField;

        Reader(ParquetUtil parquet, String idColumn, FieldInfos fieldInfos) {
            this.parquet = parquet;
            this.idColumn = idColumn;
            this.idField = fieldInfo(fieldInfos, "_id");
            this.sourceField = fieldInfo(fieldInfos, "_source");
        }

        /** The field's info, or one made up for a field the segment does not index. */
        private static FieldInfo fieldInfo(FieldInfos fieldInfos, String name) {
            FieldInfo info = fieldInfos.fieldInfo(name);
            // A made-up info is numbered fieldInfos.size() and has no index options, doc values,
            // points or vectors. For example, with 5 known fields a missing _source is numbered 5.
            return info != null ? info : new FieldInfo(name, fieldInfos.size(), false, true, false, IndexOptions.NONE,
                DocValuesType.NONE, DocValuesSkipIndexType.NONE, -1, Map.of(), 0, 0, 0, 0, VectorEncoding.FLOAT32,
                VectorSimilarityFunction.EUCLIDEAN, false, false);
        }

        @Override
        public void document(int docID, StoredFieldVisitor visitor) throws IOException {
            Group row;
            // Only the row fetch is synchronized on the ParquetUtil that clones share. Building
            // _id and _source from the fetched Group happens outside the lock.
            synchronized (parquet) {
                // Document ids are row indexes. An id with no row throws IllegalArgumentException
                // instead of yielding an empty document.
                row = parquet.getRowAtIndex(docID).orElseThrow(() -> new IllegalArgumentException("no row " + docID));
            }
            if (visitor.needsField(idField) == StoredFieldVisitor.Status.YES) {
                // Without an id column, the id is the document number as decimal text, so docID 2
                // gives "2". With an id column, it is the first value (index 0) of that column
                // rendered as text.
                String id = idColumn == null ? Integer.toString(docID) : row.getValueToString(row.getType().getFieldIndex(idColumn), 0);
                // deepCopyOf yields an array that starts at offset 0 and is exactly the encoded
                // length, so passing .bytes alone hands over precisely the id's bytes.
                visitor.binaryField(idField, BytesRef.deepCopyOf(Uid.encodeId(id)).bytes);
            }
            if (visitor.needsField(sourceField) == StoredFieldVisitor.Status.YES) {
                visitor.binaryField(sourceField, source(row).getBytes(StandardCharsets.UTF_8));
            }
        }

        /**
         * The row's primitive columns as a JSON object; a column with no value is left out, and a
         * repeated column gives an array of its values.
         */
        private static String source(Group row) throws IOException {
            // LinkedHashMap keeps the schema's column order, so the JSON keys follow the file's
            // column order.
            Map<String, Object> values = new LinkedHashMap<>();
            for (Type field : row.getType().getFields()) {
                String name = field.getName();
                // Group columns get a count of 0, so they are skipped like primitive columns with
                // no value in this row. For example, a book row without a price leaves price out
                // of the JSON.
                int count = field.isPrimitive() ? row.getFieldRepetitionCount(name) : 0;
                if (count == 0) {
                    continue;
                }
                PrimitiveType type = field.asPrimitiveType();
                // A repeated column becomes a list even when it holds one value. Any other column
                // contributes its single value at index 0.
                if (field.isRepetition(Type.Repetition.REPEATED)) {
                    List<Object> list = new ArrayList<>(count);
                    for (int index = 0; index < count; index++) {
                        list.add(value(row, name, type, index));
                    }
                    values.put(name, list);
                } else {
                    values.put(name, value(row, name, type, 0));
                }
            }
            try (XContentBuilder builder = MediaTypeRegistry.JSON.contentBuilder()) {
                builder.map(values);
                return builder.toString();
            }
        }

        private static Object value(Group row, String name, PrimitiveType type, int index) {
            // The logical-type conversion from ParquetNumericTypes is tried first. The physical
            // type is mapped directly only when that conversion returns null.
            Object logical = ParquetNumericTypes.sourceValue(row, name, type, index);
            return logical != null ? logical : switch (type.getPrimitiveTypeName()) {
                case INT32 -> row.getInteger(name, index);
                case INT64 -> row.getLong(name, index);
                case FLOAT -> row.getFloat(name, index);
                case DOUBLE -> row.getDouble(name, index);
                case BOOLEAN -> row.getBoolean(name, index);
                // BINARY annotated as STRING is decoded as text. Other binary values and the
                // remaining physical types fall back to Group's string form of the value.
                case BINARY -> type.getLogicalTypeAnnotation() == LogicalTypeAnnotation.stringType()
                    ? row.getString(name, index) : row.getValueToString(row.getType().getFieldIndex(name), index);
                default -> row.getValueToString(row.getType().getFieldIndex(name), index);
            };
        }

        @Override
        public StoredFieldsReader clone() {
            // Returns this same instance, so every clone uses the one ParquetUtil and the lock
            // taken in document.
            return this;
        }

        @Override
        public void checkIntegrity() {
        }

        @Override
        public void close() throws IOException {
            parquet.close();
        }
    }
}
