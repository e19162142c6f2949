/*
 * Plugs the parquet-backed postings into Lucene under the name Parquet. Writing uses the parquet
 * path given to the constructor, while reading gets the path back from the segment's postings
 * file.
 */
package io.obronor.codecs.parquet;

import java.io.IOException;

import org.apache.lucene.codecs.FieldsConsumer;
import org.apache.lucene.codecs.FieldsProducer;
import org.apache.lucene.codecs.PostingsFormat;
import org.apache.lucene.index.IndexFileNames;
import org.apache.lucene.index.SegmentReadState;
import org.apache.lucene.index.SegmentWriteState;

public class ParquetPostingsFormat extends PostingsFormat {
    private String parquetFilePath;
    static final String POSTINGS_EXTENSION = "pst";

    /** @param parquetFilePath path to the parquet file being read and indexed */
    public ParquetPostingsFormat(String parquetFilePath) {
        // This name is what Lucene records for the format in each segment.
        super("Parquet");
        this.parquetFilePath = parquetFilePath;
    }

    @Override
    public FieldsConsumer fieldsConsumer(SegmentWriteState segmentWriteState) throws IOException {
        return new ParquetFieldsWriter(parquetFilePath, segmentWriteState);
    }

    @Override
    public FieldsProducer fieldsProducer(SegmentReadState segmentReadState) throws IOException {
        return new ParquetFieldsReader(segmentReadState);
    }

    /**
     * Builds the segment's .pst file name; the reader passes the segment suffix as codecName.
     */
    static String getPostingsFileName(String segment, String codecName) {
        return IndexFileNames.segmentFileName(segment, codecName, POSTINGS_EXTENSION);
    }
}
