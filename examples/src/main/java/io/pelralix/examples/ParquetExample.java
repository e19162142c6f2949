/*
 * main owns the ThreadPool and shuts it down in a finally block after run, even when run fails.
 * run registers a create-index handler on a NodeClient that records the request in a
 * CompletableFuture, loads the plug-in with a temporary home, and sends the PUT through the
 * plug-in's first REST handler, with the file's parent directory as the only allowed path. If an
 * index was requested, that request's settings pick the codec from the plug-in's codec service
 * factory and drive the read-write engine over a Store in the temporary home. The engine's
 * searcher then runs one term query and prints each hit's stored _id and _source.
 */
package io.pelralix.examples;

import io.obronor.codecs.parquet.ParquetCodecPlugin;
import io.pelralix.core.action.admin.indices.create.CreateIndexAction;
import io.pelralix.core.action.admin.indices.create.CreateIndexRequest;
import io.pelralix.core.action.admin.indices.create.CreateIndexResponse;
import io.pelralix.core.action.ActionListener;
import io.pelralix.core.client.node.NodeClient;
import io.pelralix.core.env.Environment;
import io.pelralix.core.index.Index;
import io.pelralix.core.index.IndexSettings;
import io.pelralix.core.index.engine.Engine;
import io.pelralix.core.index.engine.EngineConfig;
import io.pelralix.core.index.shard.ShardId;
import io.pelralix.core.index.store.Store;
import io.pelralix.core.mapper.Uid;
import io.pelralix.core.rest.RestChannel;
import io.pelralix.core.rest.RestRequest;
import io.pelralix.core.rest.RestResponse;
import io.pelralix.core.settings.Settings;
import io.pelralix.core.threadpool.ThreadPool;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.codecs.Codec;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.store.FSDirectory;
import org.opensearch.index.codec.CodecServiceConfig;

/**
 * Does the server's part for the Parquet plug-in: loads it with the file's directory allowed, mounts
 * the file through {@code PUT /_plugins/parquet/books}, creates the index from the resulting request
 * through the plug-in's codec service and engine factories, and runs a term query.
 *
 * <p>Arguments: {@code <parquet file> <field> <value> [id column]}.
 */
public final class ParquetExample {

    public static void main(String[] args) throws Exception {
        ThreadPool threadPool = new ThreadPool();
        try {
            run(args, threadPool);
        } finally {
            threadPool.shutdown();
        }
    }

    private static void run(String[] args, ThreadPool threadPool) throws Exception {
        Path file = Path.of(args[0]).toAbsolutePath();
        NodeClient client = new NodeClient(threadPool);
        // Only the handler below completes this future, so isDone tells whether the REST handler
        // went as far as requesting an index.
        CompletableFuture<CreateIndexRequest> created = new CompletableFuture<>();
        client.registerHandler(CreateIndexAction.INSTANCE,
                (CreateIndexRequest request, ActionListener<CreateIndexResponse> listener) -> {
                    // Instead of creating an index, the handler records the request and
                    // acknowledges it under the requested name.
                    created.complete(request);
                    listener.onResponse(new CreateIndexResponse(true, request.index()));
                });

        ParquetCodecPlugin plugin = new ParquetCodecPlugin();
        // Temporary node home; the environment's config directory and the shard directory books-0
        // both sit under it.
        Path home = Files.createTempDirectory("node");
        plugin.createComponents(client, null, threadPool, null, null, null,
                new Environment(Settings.EMPTY, home.resolve("config")), null, null, null, null);
        // The allowed path is the parent of the absolute file path, so a file in directory d
        // allows exactly d.
        Settings node = Settings.builder().putList("parquet.allowed_paths", List.of(file.getParent().toString())).build();
        // With a fourth argument the body gains id_column, for example
        // {"path":"...","id_column":"isbn"}; otherwise it holds only the path.
        String body = "{\"path\":\"" + file + "\"" + (args.length > 3 ? ",\"id_column\":\"" + args[3] + "\"" : "") + "}";
        RestChannel channel = new RestChannel();
        // The path parameter index=books names the target index, and the handler answers on the
        // channel.
        plugin.getRestHandlers(node, null, null, null, null, null, null).get(0).handleRequest(
                new RestRequest(RestRequest.Method.PUT, Map.of("index", "books"), body.getBytes(StandardCharsets.UTF_8)),
                channel, client);
        // Waits at most 30 seconds; a later reply makes get throw a TimeoutException out of run.
        RestResponse response = channel.response().get(30, TimeUnit.SECONDS);
        System.out.println("PUT /_plugins/parquet/books " + body);
        System.out.println(response.status() + " " + response.content());
        // If the handler never requested an index, there is nothing to open, so only the response
        // is shown.
        if (!created.isDone()) {
            return;
        }

        CreateIndexRequest request = created.get();
        // Index settings come from the request the plug-in built, so its codec and engine choices
        // flow from that request.
        IndexSettings indexSettings = new IndexSettings(new Index(request.index()), request.settings());
        // orElseThrow requires the plug-in to supply a codec service factory for these settings;
        // the codec name comes from the request's index codec setting.
        Codec codec = plugin.getCustomCodecServiceFactory(indexSettings).orElseThrow()
                .createCodecService(new CodecServiceConfig(indexSettings, null, null))
                .codec(EngineConfig.INDEX_CODEC_SETTING.get(request.settings()));
        Store store = new Store(FSDirectory.open(home.resolve("books-0")));
        // Creates an empty index in the shard directory before the engine opens it.
        store.createEmpty();
        try (Engine engine = plugin.getEngineFactory(indexSettings).orElseThrow().newReadWriteEngine(
                new EngineConfig(new ShardId(indexSettings.getIndex(), 0), indexSettings, store, codec, new StandardAnalyzer()))) {
            IndexSearcher searcher = engine.acquireSearcher("example");
            // _id is matched in its encoded form, so the typed id goes through Uid.encodeId; any
            // other field is matched against the UTF-8 bytes of the value.
            Term term = new Term(args[1], "_id".equals(args[1]) ? Uid.encodeId(args[2]) : new org.apache.lucene.util.BytesRef(args[2]));
            // At most 10 hits are returned.
            ScoreDoc[] hits = searcher.search(new TermQuery(term), 10).scoreDocs;
            System.out.println(hits.length + " hit(s) for " + args[1] + ":" + args[2]);
            for (ScoreDoc hit : hits) {
                Document stored = searcher.storedFields().document(hit.doc);
                // Both stored fields are read as binary values and decoded as UTF-8.
                System.out.println("  _id " + stored.getBinaryValue("_id").utf8ToString()
                        + " _source " + stored.getBinaryValue("_source").utf8ToString());
            }
        }
    }
}
