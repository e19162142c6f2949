// Stand-in for the server's type of the same name; the server is not part of this build.
package io.pelralix.core.index.engine;

import java.io.Closeable;
import java.io.IOException;
import org.apache.lucene.search.IndexSearcher;

/** Serves a shard: its writes and its searcher. */
public abstract class Engine implements Closeable {

    private final EngineConfig config;

    protected Engine(EngineConfig config) {
        this.config = config;
    }

    public EngineConfig config() {
        return config;
    }

    public abstract EngineResult.IndexResult index(EngineOperation.Index index) throws IOException;

    public abstract EngineResult.DeleteResult delete(EngineOperation.Delete delete) throws IOException;

    /** A searcher over the shard's current reader. */
    public abstract IndexSearcher acquireSearcher(String source);
}
