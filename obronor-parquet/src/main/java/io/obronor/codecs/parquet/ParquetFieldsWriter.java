package io.obronor.codecs.parquet;

import java.io.IOException;
import org.apache.lucene.codecs.FieldsConsumer;
import org.apache.lucene.codecs.NormsProducer;
import org.apache.lucene.index.Fields;
import org.apache.lucene.index.SegmentWriteState;
import org.apache.lucene.store.IndexOutput;
import org.apache.lucene.util.BytesRef;
import org.apache.lucene.util.BytesRefBuilder;

/**
 * Writes the postings file of a Parquet segment: the path of the Parquet file, then an end line and
 * a checksum. The postings themselves are built from the file when it is read, so the seed
 * document's terms are not written.
 */
class ParquetFieldsWriter extends FieldsConsumer {

    static final BytesRef PARQUET = new BytesRef("parquet ");
    static final BytesRef END = new BytesRef("END");

    private final String parquetFilePath;
    private final SegmentWriteState state;

    ParquetFieldsWriter(String parquetFilePath, SegmentWriteState state) {
        this.parquetFilePath = parquetFilePath;
        this.state = state;
    }

    @Override
    public void write(Fields fields, NormsProducer norms) throws IOException {
        String fileName = ParquetPostingsFormat.getPostingsFileName(state.segmentInfo.name, state.segmentSuffix);
        BytesRefBuilder scratch = new BytesRefBuilder();
        try (IndexOutput out = state.directory.createOutput(fileName, state.context)) {
            TextUtil.write(out, PARQUET);
            TextUtil.write(out, parquetFilePath, scratch);
            TextUtil.writeNewline(out);
            TextUtil.write(out, END);
            TextUtil.writeNewline(out);
            TextUtil.writeChecksum(out, scratch);
        }
    }

    @Override
    public void close() {
    }
}
