/*
 * Lets Parquet read a segment's file from a java.nio Path: the length and seekable streams come
 * straight from Parquet's own LocalInputFile, which this class wraps without adding any state.
 */
package io.obronor.codecs.parquet;

import java.io.IOException;
import java.nio.file.Path;
import org.apache.parquet.io.InputFile;
import org.apache.parquet.io.LocalInputFile;
import org.apache.parquet.io.SeekableInputStream;

/** A Parquet input file on the local file system, read without Hadoop. */
class NioInputFile implements InputFile {

    private final LocalInputFile file;

    NioInputFile(Path path) {
        this.file = new LocalInputFile(path);
    }

    @Override
    public long getLength() throws IOException {
        return file.getLength();
    }

    @Override
    public SeekableInputStream newStream() throws IOException {
        return file.newStream();
    }
}
