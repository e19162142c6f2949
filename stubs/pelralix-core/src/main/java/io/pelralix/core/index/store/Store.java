// Stand-in for the server's type of the same name; the server is not part of this build.
package io.pelralix.core.index.store;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.SegmentInfos;
import org.apache.lucene.store.Directory;

/** A shard's Lucene directory, reference-counted while in use. */
public class Store {

    private final Directory directory;
    private final AtomicInteger refCount = new AtomicInteger(1);

    public Store(Directory directory) {
        this.directory = directory;
    }

    public Directory directory() {
        return directory;
    }

    public void incRef() {
        if (refCount.getAndIncrement() <= 0) {
            throw new IllegalStateException("store is already closed");
        }
    }

    public void decRef() {
        refCount.decrementAndGet();
    }

    /** Commits an empty index, as a new shard starts with. */
    public void createEmpty() throws IOException {
        try (IndexWriter writer = new IndexWriter(directory, new IndexWriterConfig().setOpenMode(IndexWriterConfig.OpenMode.CREATE))) {
            writer.commit();
        }
    }

    public SegmentInfos readLastCommittedSegmentsInfo() throws IOException {
        return SegmentInfos.readLatestCommit(directory);
    }
}
