// Stand-in for the server's type of the same name; the server is not part of this build.
package io.pelralix.core.index.engine;

import io.pelralix.core.index.IndexSettings;
import io.pelralix.core.index.shard.ShardId;
import io.pelralix.core.index.store.Store;
import io.pelralix.core.settings.Setting;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.codecs.Codec;

/** What an engine is built from: its shard, settings, store, codec and analyzer. */
public class EngineConfig {

    /** The codec an index writes with. */
    public static final Setting<String> INDEX_CODEC_SETTING =
        Setting.simpleString("index.codec", "default", Setting.Property.IndexScope);

    private final ShardId shardId;
    private final IndexSettings indexSettings;
    private final Store store;
    private final Codec codec;
    private final Analyzer analyzer;

    public EngineConfig(ShardId shardId, IndexSettings indexSettings, Store store, Codec codec, Analyzer analyzer) {
        this.shardId = shardId;
        this.indexSettings = indexSettings;
        this.store = store;
        this.codec = codec;
        this.analyzer = analyzer;
    }

    public ShardId getShardId() {
        return shardId;
    }

    public IndexSettings getIndexSettings() {
        return indexSettings;
    }

    public Store getStore() {
        return store;
    }

    public Codec getCodec() {
        return codec;
    }

    public Analyzer getAnalyzer() {
        return analyzer;
    }
}
