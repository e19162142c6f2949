package io.obronor.codecs.parquet;

import java.io.IOException;
import org.apache.lucene.codecs.CodecUtil;
import org.apache.lucene.codecs.DocValuesConsumer;
import org.apache.lucene.codecs.DocValuesProducer;
import org.apache.lucene.index.FieldInfo;
import org.apache.lucene.index.IndexFileNames;
import org.apache.lucene.index.NumericDocValues;
import org.apache.lucene.index.SegmentWriteState;
import org.apache.lucene.store.IndexOutput;

/**
 * Doc values of a Parquet segment. The Parquet columns' values are read from the file, so only the
 * seed document's numeric values ({@code _version}, {@code _seq_no}, {@code _primary_term}) are
 * written, to the metadata file: every row reads them back. Nothing needs a data file.
 */
class ParquetDocValuesWriter extends DocValuesConsumer {

    private final IndexOutput meta;

    ParquetDocValuesWriter(String filepath, SegmentWriteState state, String dataCodec, String dataExtension,
                           String metaCodec, String metaExtension) throws IOException {
        String metaName = IndexFileNames.segmentFileName(state.segmentInfo.name, state.segmentSuffix, metaExtension);
        meta = state.directory.createOutput(metaName, state.context);
        CodecUtil.writeIndexHeader(meta, metaCodec, 0, state.segmentInfo.getId(), state.segmentSuffix);
    }

    @Override
    public void addNumericField(FieldInfo field, DocValuesProducer valuesProducer) throws IOException {
        NumericDocValues values = valuesProducer.getNumeric(field);
        if (values.nextDoc() != NumericDocValues.NO_MORE_DOCS) {
            meta.writeString(field.name);
            meta.writeLong(values.longValue());
        }
    }

    @Override
    public void addBinaryField(FieldInfo field, DocValuesProducer valuesProducer) {
    }

    @Override
    public void addSortedField(FieldInfo field, DocValuesProducer valuesProducer) {
    }

    @Override
    public void addSortedNumericField(FieldInfo field, DocValuesProducer valuesProducer) {
    }

    @Override
    public void addSortedSetField(FieldInfo field, DocValuesProducer valuesProducer) {
    }

    @Override
    public void close() throws IOException {
        try {
            // An empty name ends the list.
            meta.writeString("");
            CodecUtil.writeFooter(meta);
        } finally {
            meta.close();
        }
    }
}
