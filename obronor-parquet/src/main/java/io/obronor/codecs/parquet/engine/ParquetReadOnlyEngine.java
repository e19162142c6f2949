package io.obronor.codecs.parquet.engine;

import io.pelralix.core.index.engine.EngineConfig;
import io.pelralix.core.index.engine.EngineOperation;
import io.pelralix.core.index.engine.EngineResult;

import java.util.function.Function;

import org.opensearch.index.engine.ReadOnlyEngine;

/**
 * Read-only engine for parquet-backed indices. The data lives in the
 * Parquet file; there is no Lucene-level write path. Any attempt to index or
 * delete through this engine throws an {@link IllegalArgumentException}.
 */
public class ParquetReadOnlyEngine extends ReadOnlyEngine {

    public ParquetReadOnlyEngine(EngineConfig config) {
        // Parquet is the source of truth.
        super(config, null, null, true, Function.identity(), true);
    }

    @Override
    public EngineResult.IndexResult index(EngineOperation.Index index) {
        throw new IllegalArgumentException(readOnlyMessage());
    }

    @Override
    public EngineResult.DeleteResult delete(EngineOperation.Delete delete) {
        throw new IllegalArgumentException(readOnlyMessage());
    }

    private String readOnlyMessage() {
        return "index [" + config().getIndexSettings().getIndex().getName()
            + "] is a read-only parquet-backed index; the parquet file is the source of truth";
    }
}
