package io.obronor.codecs.parquet;

import java.io.IOException;
import org.apache.lucene.codecs.SegmentInfoFormat;
import org.apache.lucene.codecs.lucene99.Lucene99SegmentInfoFormat;
import org.apache.lucene.index.IndexFileNames;
import org.apache.lucene.index.SegmentInfo;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.IOContext;

/**
 * Segment info of a Parquet segment, in Lucene's format. It records the Parquet file and its id
 * column as the attributes {@code parquet_file_path} and {@code parquet_id_column}, and the file's
 * row count as the document count, since document ids are row numbers. Reading needs neither: the
 * no-argument instance that Lucene's codec lookup creates reads the attributes back.
 */
public class ParquetSegmentInfoFormat extends SegmentInfoFormat {

    static final String PATH_ATTRIBUTE = "parquet_file_path";
    static final String ID_COLUMN_ATTRIBUTE = "parquet_id_column";

    private final SegmentInfoFormat delegate = new Lucene99SegmentInfoFormat();
    private final String path;
    private final String idColumn;

    public ParquetSegmentInfoFormat() {
        this(null, null);
    }

    public ParquetSegmentInfoFormat(String path) {
        this(path, null);
    }

    public ParquetSegmentInfoFormat(String path, String idColumn) {
        this.path = path;
        this.idColumn = idColumn;
    }

    @Override
    public SegmentInfo read(Directory directory, String segmentName, byte[] segmentID, IOContext context) throws IOException {
        return delegate.read(directory, segmentName, segmentID, context);
    }

    @Override
    public void write(Directory dir, SegmentInfo info, IOContext ioContext) throws IOException {
        if (path == null) {
            delegate.write(dir, info, ioContext);
            return;
        }
        info.putAttribute(PATH_ATTRIBUTE, path);
        if (idColumn != null) {
            info.putAttribute(ID_COLUMN_ATTRIBUTE, idColumn);
        }
        int rows;
        try (ParquetUtil parquet = new ParquetUtil(path)) {
            rows = parquet.getRowCount();
        }
        SegmentInfo rowsInfo = new SegmentInfo(info.dir, info.getVersion(), info.getMinVersion(), info.name, rows,
            info.getUseCompoundFile(), info.getHasBlocks(), info.getCodec(), info.getDiagnostics(), info.getId(),
            info.getAttributes(), info.getIndexSort());
        rowsInfo.setFiles(info.files());
        delegate.write(dir, rowsInfo, ioContext);
        // The segment's own file list must name the file just written, or it is not kept.
        info.addFile(IndexFileNames.segmentFileName(info.name, "", "si"));
    }
}
