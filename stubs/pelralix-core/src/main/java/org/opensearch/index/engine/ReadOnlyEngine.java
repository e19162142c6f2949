// Stand-in for the server's type of the same name; the server is not part of this build.
package org.opensearch.index.engine;

import io.pelralix.core.index.engine.Engine;
import io.pelralix.core.index.engine.EngineConfig;
import io.pelralix.core.index.engine.EngineCreationFailureException;
import io.pelralix.core.index.engine.EngineOperation;
import io.pelralix.core.index.engine.EngineResult;
import java.io.IOException;
import java.util.function.Function;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.search.IndexSearcher;
import org.opensearch.index.seqno.SeqNoStats;
import org.opensearch.index.translog.TranslogStats;

/** An engine over the store's last commit that takes no writes. */
public class ReadOnlyEngine extends Engine {

    private final DirectoryReader reader;

    /**
     * This stub ignores seqNoStats, translogStats, obtainLock and requireCompleteHistory, unlike
     * OpenSearch, whose engine locks the index writer when obtainLock is true and, when
     * requireCompleteHistory is true, checks the maximum sequence number against the global
     * checkpoint.
     */
    public ReadOnlyEngine(EngineConfig config, SeqNoStats seqNoStats, TranslogStats translogStats, boolean obtainLock,
                          Function<DirectoryReader, DirectoryReader> readerWrapperFunction, boolean requireCompleteHistory) {
        super(config);
        try {
            this.reader = readerWrapperFunction.apply(DirectoryReader.open(config.getStore().directory()));
        } catch (IOException e) {
            throw new EngineCreationFailureException(config.getShardId(), "failed to open the reader", e);
        }
    }

    @Override
    public EngineResult.IndexResult index(EngineOperation.Index index) {
        throw new UnsupportedOperationException("indexing is not supported on a read-only engine");
    }

    @Override
    public EngineResult.DeleteResult delete(EngineOperation.Delete delete) {
        throw new UnsupportedOperationException("deletes are not supported on a read-only engine");
    }

    @Override
    public IndexSearcher acquireSearcher(String source) {
        return new IndexSearcher(reader);
    }

    @Override
    public void close() throws IOException {
        reader.close();
    }
}
