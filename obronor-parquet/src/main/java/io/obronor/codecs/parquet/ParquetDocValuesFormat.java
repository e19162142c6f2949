/*
 * Lucene doc values format registered as "Parquet". Writes go through ParquetDocValuesWriter and
 * reads through ParquetDocValuesReader. The file path comes from the constructor or, if that is
 * null, from the segment's PATH_ATTRIBUTE. The constants give the codec names, file extensions and
 * type codes that the writer and reader share.
 */
package io.obronor.codecs.parquet;

import java.io.IOException;

import org.apache.lucene.codecs.DocValuesConsumer;
import org.apache.lucene.codecs.DocValuesFormat;
import org.apache.lucene.codecs.DocValuesProducer;
import org.apache.lucene.index.SegmentReadState;
import org.apache.lucene.index.SegmentWriteState;

public class ParquetDocValuesFormat extends DocValuesFormat {

    static final String DATA_CODEC = "ParquetDocValuesData";
    static final String DATA_EXTENSION = "dvd";
    static final String META_CODEC = "ParquetDocValuesMetadata";
    static final String META_EXTENSION = "dvm";
    /**
     * One byte code for each of the five Lucene doc values kinds, numbered 0 to 4.
     */
    static final byte NUMERIC = 0;
    static final byte BINARY = 1;
    static final byte SORTED = 2;
    static final byte SORTED_SET = 3;
    static final byte SORTED_NUMERIC = 4;

    private final String filepath;

    /** Default constructor for SPI */
    public ParquetDocValuesFormat() {
        // Used by service loading; filepath stays null, so fieldsProducer falls back to the
        // segment attribute.
        super("Parquet");
        this.filepath = null;
    }

    /** Constructor with file path */
    public ParquetDocValuesFormat(String parquetFilePath) {
        super("Parquet");
        this.filepath = parquetFilePath;
    }

    @Override
    public DocValuesConsumer fieldsConsumer(SegmentWriteState state) throws IOException {
        // The filepath is passed unchanged, even when it is null.
        return new ParquetDocValuesWriter(
            filepath,
            state,
            DATA_CODEC,
            DATA_EXTENSION,
            META_CODEC,
            META_EXTENSION
        );
    }

    @Override
    public DocValuesProducer fieldsProducer(SegmentReadState state) throws IOException {
        // Use the filepath if available, otherwise get from segment info
        String path = this.filepath != null ? this.filepath :
            state.segmentInfo.getAttribute(ParquetSegmentInfoFormat.PATH_ATTRIBUTE);
        return new ParquetDocValuesReader(path, state);
    }
}
