/*
 * Supplies the compound-file format of Parquet segments by handing both reading and writing to
 * Lucene90CompoundFormat unchanged.
 */
package io.obronor.codecs.parquet;

import java.io.IOException;
import org.apache.lucene.codecs.CompoundDirectory;
import org.apache.lucene.codecs.CompoundFormat;
import org.apache.lucene.codecs.lucene90.Lucene90CompoundFormat;
import org.apache.lucene.index.SegmentInfo;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.IOContext;

/** Compound files are turned off for Parquet segments; should one be asked for, Lucene's format serves. */
class ParquetCompoundFormat extends CompoundFormat {

    /**
     * Both methods go to this one delegate, so a compound file written here is read back by
     * Lucene's own reader.
     */
    private final CompoundFormat delegate = new Lucene90CompoundFormat();

    @Override
    public CompoundDirectory getCompoundReader(Directory dir, SegmentInfo si) throws IOException {
        return delegate.getCompoundReader(dir, si);
    }

    @Override
    public void write(Directory dir, SegmentInfo si, IOContext context) throws IOException {
        delegate.write(dir, si, context);
    }
}
