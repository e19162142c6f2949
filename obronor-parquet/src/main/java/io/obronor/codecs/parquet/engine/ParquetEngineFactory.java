package io.obronor.codecs.parquet.engine;

import io.obronor.codecs.parquet.ParquetCodec;
import io.pelralix.core.index.IndexSettings;
import io.pelralix.core.index.engine.Engine;
import io.pelralix.core.index.engine.EngineConfig;
import io.pelralix.core.index.engine.EngineCreationFailureException;
import io.pelralix.core.index.store.Store;

import java.io.IOException;
import java.util.Map;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.NumericDocValuesField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.SegmentInfos;
import org.apache.lucene.store.Directory;
import org.opensearch.index.engine.EngineFactory;

/**
 * Engine factory for indices that serve their data from a backing Parquet
 * file through the {@link io.obronor.codecs.parquet.ParquetCodec}.
 *
 * <p>The factory bootstraps a single-document seed segment at open time so that
 * {@link org.opensearch.index.engine.ReadOnlyEngine} has something to open.
 */
public class ParquetEngineFactory implements EngineFactory {

    private static final String SEED_FIELD = "parquet_seed";

    public ParquetEngineFactory(IndexSettings indexSettings) {
        // no parquet-specific state held here; the codec receives the index
        // settings via EngineConfig.
    }

    /*
     * Parquet is the source of truth, so the returned engine is read-only.
     */
    @Override
    public Engine newReadWriteEngine(EngineConfig config) {
        try {
            bootstrapSeedSegmentIfEmpty(config);
        } catch (IOException e) {
            throw new EngineCreationFailureException(
                config.getShardId(), "failed to bootstrap parquet seed segment", e
            );
        }
        return new ParquetReadOnlyEngine(config);
    }

    /**
     * If the shard's last commit does not yet contain a segment, write a single
     * seed document and commit it, keeping the existing commit user data. This
     * gives Lucene's reader machinery something openable.
     *
     * Idempotent: if the segments file already records at least one segment
     * (e.g. after a node restart), do nothing.
     */
    private void bootstrapSeedSegmentIfEmpty(EngineConfig config) throws IOException {
            Store store = config.getStore();
            store.incRef();

            try {
                Directory directory = store.directory();
                SegmentInfos existing = store.readLastCommittedSegmentsInfo();

                if (existing.size() > 0) {
                    return;
                }
                Map<String, String> userData = existing.getUserData();

                IndexWriterConfig iwc = new IndexWriterConfig(config.getAnalyzer())
                    .setOpenMode(IndexWriterConfig.OpenMode.APPEND)
                    .setCommitOnClose(false)
                    .setUseCompoundFile(false)
                    .setCodec(new ParquetCodec(ParquetCodec.Mode.PARQUET, config.getIndexSettings(),null, null));

                try (IndexWriter writer = new IndexWriter(directory, iwc)) {
                    Document seed = new Document();
                    seed.add(new StringField(SEED_FIELD, "1", Field.Store.NO));
                    seed.add(new StringField("_id", "0", Field.Store.NO));
                    seed.add(new NumericDocValuesField("_version", 1L));
                    seed.add(new NumericDocValuesField("_seq_no", 0L));
                    seed.add(new NumericDocValuesField("_primary_term", 1L));
                    writer.addDocument(seed);
                    writer.setLiveCommitData(userData.entrySet());
                    writer.commit();
                }
            } finally {
                store.decRef();
            }
    }
}
