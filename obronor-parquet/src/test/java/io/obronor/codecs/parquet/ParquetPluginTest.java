/*
 * Exercises the Parquet codec plug-in end to end on Parquet files written into a temporary config
 * directory. writeBooks builds a four-row book file. put drives the plug-in's REST handler through
 * a node client whose create-index action only records the request. createIndex and mount build
 * the index settings, codec, store and engine the way the server would. The tests cover the REST
 * mount's reply and its validation, the read-only engine and its one-time seeding, term, range and
 * stored-field lookups through the codec, files without statistics or with repeated columns, and
 * ids that are row numbers.
 */
package io.obronor.codecs.parquet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.pelralix.core.action.admin.indices.create.CreateIndexAction;
import io.pelralix.core.action.admin.indices.create.CreateIndexRequest;
import io.pelralix.core.action.admin.indices.create.CreateIndexResponse;
import io.pelralix.core.client.node.NodeClient;
import io.pelralix.core.env.Environment;
import io.pelralix.core.index.Index;
import io.pelralix.core.index.IndexSettings;
import io.pelralix.core.index.engine.Engine;
import io.pelralix.core.index.engine.EngineConfig;
import io.pelralix.core.index.engine.EngineOperation;
import io.pelralix.core.index.shard.ShardId;
import io.pelralix.core.index.store.Store;
import io.pelralix.core.mapper.Uid;
import io.pelralix.core.rest.RestChannel;
import io.pelralix.core.rest.RestHandler;
import io.pelralix.core.rest.RestRequest;
import io.pelralix.core.rest.RestResponse;
import io.pelralix.core.rest.RestStatus;
import io.pelralix.core.settings.Settings;
import io.pelralix.core.threadpool.ThreadPool;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.codecs.Codec;
import org.apache.lucene.document.NumericDocValuesField;
import org.apache.lucene.index.SegmentInfos;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.FieldExistsQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.NumericUtils;
import org.apache.parquet.example.data.Group;
import org.apache.parquet.example.data.simple.SimpleGroupFactory;
import org.apache.parquet.hadoop.ParquetWriter;
import org.apache.parquet.hadoop.example.ExampleParquetWriter;
import org.apache.parquet.hadoop.metadata.CompressionCodecName;
import org.apache.parquet.io.LocalOutputFile;
import org.apache.parquet.schema.MessageType;
import org.apache.parquet.schema.MessageTypeParser;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ParquetPluginTest {

    /**
     * isbn and title are required strings, price is optional so a row may lack it, and year is
     * int32. The REST test expects these columns to map to keyword, keyword, double and integer.
     */
    static final MessageType BOOKS = MessageTypeParser.parseMessageType("""
            message book {
              required binary isbn (STRING);
              required binary title (STRING);
              optional double price;
              required int32 year;
            }""");

    /**
     * Row order fixes the document ids: doc 0 is 978-1 and doc 2 is 978-3. Two rows share the
     * title Dune, and 978-2 has no price. Years 1965 and 1922 are the two inside 1900–1970, and
     * prices 14.0 and 12.25 are the two inside 10.0–20.0.
     */
    static final Object[][] ROWS = {
        {"978-1", "Dune", 9.5, 1965},
        {"978-2", "Emma", null, 1815},
        {"978-3", "Ulysses", 14.0, 1922},
        {"978-4", "Dune", 12.25, 1984},
    };

    /** Writes the books with parquet-hadoop's example writer, a row group every two rows. */
    static Path writeBooks(Path file, MessageType schema, CompressionCodecName compression) throws IOException {
        SimpleGroupFactory groups = new SimpleGroupFactory(schema);
        try (ParquetWriter<Group> writer = ExampleParquetWriter.builder(new LocalOutputFile(file))
                .withType(schema).withCompressionCodec(compression).withRowGroupRowCountLimit(2).build()) {
            for (Object[] row : ROWS) {
                // The first column is appended by its schema name rather than by "isbn", so the
                // same loop also writes the schema where isbn is renamed to _id.
                Group g = groups.newGroup().append(schema.getFieldName(0), (String) row[0]).append("title", (String) row[1]);
                // A null price is left unset, which writes a row with no value in the optional
                // column.
                if (row[2] != null) {
                    g.append("price", (Double) row[2]);
                }
                writer.write(g.append("year", (Integer) row[3]));
            }
        }
        return file;
    }

    @TempDir
    Path config;

    private final ThreadPool threadPool = new ThreadPool();
    /**
     * Holds the create-index request the recording client last received, so tests can inspect the
     * settings the handler built.
     */
    private final AtomicReference<CreateIndexRequest> created = new AtomicReference<>();

    /** Loads the plug-in as the server does and returns its REST handler and node client. */
    private RestHandler handler(ParquetCodecPlugin plugin, NodeClient client) {
        // createComponents runs before the handler is fetched and receives an environment rooted
        // at the temporary config directory. Relative paths in request bodies are resolved against
        // that directory, as the stored path check below shows.
        plugin.createComponents(client, null, threadPool, null, null, null, new Environment(Settings.EMPTY, config),
                null, null, null, null);
        // The create-index action records the request and acknowledges it at once, so no cluster
        // is involved.
        client.registerHandler(CreateIndexAction.INSTANCE, (CreateIndexRequest request,
                io.pelralix.core.action.ActionListener<CreateIndexResponse> listener) -> {
            created.set(request);
            listener.onResponse(new CreateIndexResponse(true, request.index()));
        });
        // The first REST handler the plug-in returns is the mount endpoint used by every put.
        return plugin.getRestHandlers(Settings.EMPTY, null, null, null, null, null, null).get(0);
    }

    private RestResponse put(String body) throws Exception {
        ParquetCodecPlugin plugin = new ParquetCodecPlugin();
        NodeClient client = new NodeClient(threadPool);
        RestChannel channel = new RestChannel();
        // Sends a PUT with index=books and the JSON body. The response arrives on the channel
        // asynchronously and is awaited for up to 30 seconds.
        handler(plugin, client).handleRequest(new RestRequest(RestRequest.Method.PUT, Map.of("index", "books"),
                body.getBytes(StandardCharsets.UTF_8)), channel, client);
        return channel.response().get(30, TimeUnit.SECONDS);
    }

    @Test
    void restMountProbesTheFileAndCreatesTheIndex() throws Exception {
        writeBooks(config.resolve("books.parquet"), BOOKS, CompressionCodecName.SNAPPY);
        RestResponse response = put("{\"path\":\"books.parquet\",\"id_column\":\"isbn\"}");
        assertEquals(RestStatus.OK, response.status(), response.content());
        // The reply carries the row count and a type per column, with the keys in name order
        // (isbn, price, title, year) rather than schema order, and an empty skipped_columns list.
        assertEquals("{\"acknowledged\":true,\"index\":\"books\",\"row_count\":4,\"fields\":{\"isbn\":\"keyword\","
                + "\"price\":\"double\",\"title\":\"keyword\",\"year\":\"integer\"},\"skipped_columns\":[]}", response.content());
        Settings settings = created.get().settings();
        assertEquals("parquet", settings.get("index.codec"));
        // The setting holds the file's real absolute path, not the relative path from the body.
        assertEquals(config.resolve("books.parquet").toRealPath().toString(), settings.get("index.parquet.path"));
        assertEquals("isbn", settings.get("index.parquet.id_column"));
    }

    @Test
    void restMountRefusesBadRequests() throws Exception {
        writeBooks(config.resolve("books.parquet"), BOOKS, CompressionCodecName.UNCOMPRESSED);
        writeBooks(config.resolve("gzip.parquet"), BOOKS, CompressionCodecName.GZIP);
        // Renaming isbn to _id produces a column whose name is the reserved _id field.
        writeBooks(config.resolve("reserved.parquet"), MessageTypeParser.parseMessageType(
                BOOKS.toString().replace(" isbn", " _id")), CompressionCodecName.UNCOMPRESSED);
        Path outside = Files.createTempDirectory("outside").resolve("books.parquet");
        writeBooks(outside, BOOKS, CompressionCodecName.UNCOMPRESSED);
        // The bodies are, in order: no path, an extra shards option, a path outside the config
        // directory, a GZIP-compressed file, and a column named _id. Each must be answered with
        // 400.
        for (String body : List.of("{\"id_column\":\"isbn\"}", "{\"path\":\"books.parquet\",\"shards\":2}",
                "{\"path\":\"" + outside + "\"}", "{\"path\":\"gzip.parquet\"}", "{\"path\":\"reserved.parquet\"}")) {
            RestResponse response = put(body);
            assertEquals(RestStatus.BAD_REQUEST, response.status(), body + " -> " + response.content());
        }
        // The outside directory is not under @TempDir, so it is removed by hand.
        Files.delete(outside);
        Files.delete(outside.getParent());
    }

    /** Does the server's part of creating the index: its settings, codec service, store and engine. */
    static Engine createIndex(ParquetCodecPlugin plugin, CreateIndexRequest request, Directory directory, boolean fresh)
            throws IOException {
        IndexSettings indexSettings = new IndexSettings(new Index(request.index()), request.settings());
        // The codec comes from the plug-in's own codec service, selected by the index.codec
        // setting. The plug-in offers that service only for parquet indices, hence orElseThrow.
        Codec codec = plugin.getCustomCodecServiceFactory(indexSettings).orElseThrow()
                .createCodecService(new org.opensearch.index.codec.CodecServiceConfig(indexSettings, null, null))
                .codec(EngineConfig.INDEX_CODEC_SETTING.get(request.settings()));
        Store store = new Store(directory);
        // fresh creates an empty store for a new shard. When reopening an existing directory this
        // step is skipped, so the earlier commit stays.
        if (fresh) {
            store.createEmpty();
        }
        return plugin.getEngineFactory(indexSettings).orElseThrow().newReadWriteEngine(
                new EngineConfig(new ShardId(indexSettings.getIndex(), 0), indexSettings, store, codec, new StandardAnalyzer()));
    }

    private Engine mount(String idColumn, Directory directory, boolean fresh) throws IOException {
        Path file = config.resolve("books.parquet");
        // The default books file is written only if the test has not already placed its own file
        // at this path, as filesWithoutStatisticsAndRepeatedColumns does.
        if (!Files.exists(file)) {
            writeBooks(file, BOOKS, CompressionCodecName.UNCOMPRESSED);
        }
        Settings.Builder settings = Settings.builder().put("index.codec", "parquet").put("index.parquet.path", file.toString());
        if (idColumn != null) {
            settings.put("index.parquet.id_column", idColumn);
        }
        return createIndex(new ParquetCodecPlugin(), new CreateIndexRequest("books").settings(settings.build()), directory, fresh);
    }

    @Test
    void codecServiceAndReadOnlyEngineForParquetIndicesOnly() throws IOException {
        ParquetCodecPlugin plugin = new ParquetCodecPlugin();
        IndexSettings other = new IndexSettings(new Index("logs"), Settings.EMPTY);
        // An index without the parquet codec gets neither a codec service nor an engine factory
        // from the plug-in.
        assertTrue(plugin.getCustomCodecServiceFactory(other).isEmpty());
        assertTrue(plugin.getEngineFactory(other).isEmpty());

        try (Directory directory = FSDirectory.open(config.resolve("shard"))) {
            try (Engine engine = mount("isbn", directory, true)) {
                assertInstanceOf(ParquetCodec.class, engine.config().getCodec());
                // Both index and delete throw IllegalArgumentException, so the Parquet file stays
                // the only source of documents.
                assertThrows(IllegalArgumentException.class, () -> engine.index(new EngineOperation.Index("1", List.of())));
                assertThrows(IllegalArgumentException.class, () -> engine.delete(new EngineOperation.Delete("1")));
            }
            // This is the commit generation after the first mount. Reopening must not commit
            // again, which the check after the reopen confirms.
            long generation = SegmentInfos.readLatestCommit(directory).getGeneration();
            try (Engine reopened = mount("isbn", directory, false)) {
                // The reopened index has one document per row, taken from the segment seeded on
                // the first mount.
                assertEquals(ROWS.length, reopened.acquireSearcher("test").getIndexReader().maxDoc());
            }
            assertEquals(generation, SegmentInfos.readLatestCommit(directory).getGeneration(), "seeded once only");
        }
    }

    @Test
    void searchesTheMountedFileThroughTheCodec() throws IOException {
        try (Directory directory = FSDirectory.open(config.resolve("shard"));
                Engine engine = mount("isbn", directory, true)) {
            IndexSearcher searcher = engine.acquireSearcher("test");
            // title is a keyword, so the whole value Dune matches exactly rows 978-1 and 978-4.
            TopDocs dune = searcher.search(new TermQuery(new Term("title", "Dune")), 10);
            assertEquals(2, dune.totalHits.value());
            assertEquals(1, searcher.count(new TermQuery(new Term("_id", Uid.encodeId("978-3")))));
            ScoreDoc hit = searcher.search(new TermQuery(new Term("_id", Uid.encodeId("978-3"))), 1).scoreDocs[0];
            var stored = searcher.storedFields().document(hit.doc);
            // _source follows the schema's column order, and the double price is rendered as 14.0.
            assertEquals("{\"isbn\":\"978-3\",\"title\":\"Ulysses\",\"price\":14.0,\"year\":1922}",
                    stored.getBinaryValue("_source").utf8ToString());
            assertEquals("978-3", stored.getBinaryValue("_id").utf8ToString());
            // This is an inclusive range over year doc values that matches 1965 and 1922.
            assertEquals(2, searcher.count(NumericDocValuesField.newSlowRangeQuery("year", 1900, 1970)));
            // Doubles are compared in their sortable-long form, so 10.0–20.0 matches prices 12.25
            // and 14.0 and skips the row without a price.
            assertEquals(2, searcher.count(NumericDocValuesField.newSlowRangeQuery("price",
                    NumericUtils.doubleToSortableLong(10.0), NumericUtils.doubleToSortableLong(20.0))));
        }
    }

    @Test
    void filesWithoutStatisticsAndRepeatedColumns() throws Exception {
        // alt and n are optional and tags is repeated. Statistics are disabled below, so the
        // row-group min/max check cannot read them from the file.
        MessageType schema = MessageTypeParser.parseMessageType("""
                message row {
                  optional binary alt (STRING);
                  optional int64 n;
                  repeated binary tags (STRING);
                }""");
        SimpleGroupFactory groups = new SimpleGroupFactory(schema);
        try (ParquetWriter<Group> writer = ExampleParquetWriter.builder(new LocalOutputFile(config.resolve("books.parquet")))
                .withType(schema).withStatisticsEnabled(false).build()) {
            // Row 0 fills every column with three tags, row 1 is empty, and row 2 has alt and n
            // but no tags.
            writer.write(groups.newGroup().append("alt", "x").append("n", 1L).append("tags", "a").append("tags", "b").append("tags", "c"));
            writer.write(groups.newGroup());
            writer.write(groups.newGroup().append("alt", "z").append("n", 3L));
        }
        try (ParquetUtil parquet = new ParquetUtil(config.resolve("books.parquet").toString())) {
            // The distinct alt values skip the empty middle row, and that row's alt lookup yields
            // an empty Optional.
            assertEquals(Set.of("x", "z"), parquet.getAllValuesForKey("alt"));
            assertEquals(Optional.empty(), parquet.getValueAtRowIndex(1, "alt"));
            // The single row group holds n values 1 and 3, and the check returns true for the
            // range 2 to 4 even without statistics.
            assertTrue(parquet.withinRowGroupMinMaxValue(0, "n", 2, 4));
        }
        RestResponse response = put("{\"path\":\"books.parquet\",\"id_column\":\"alt\"}");
        assertEquals(RestStatus.BAD_REQUEST, response.status());
        // alt cannot serve as the id column because row 1 has no alt value. The error message
        // gives that count.
        assertTrue(response.content().contains("[id_column] [alt] has 1 null value(s)"), response.content());

        try (Directory directory = FSDirectory.open(config.resolve("shard"));
                Engine engine = mount(null, directory, true)) {
            IndexSearcher searcher = engine.acquireSearcher("test");
            // Only rows 0 and 2 have n, so the exists query and the full long range both count 2.
            assertEquals(2, searcher.count(new FieldExistsQuery("n")));
            assertEquals(2, searcher.count(NumericDocValuesField.newSlowRangeQuery("n", Long.MIN_VALUE, Long.MAX_VALUE)));
            // In row 0's JSON, tags becomes an array of three strings and n an integer. Row 1,
            // having no values, is not involved.
            assertEquals("{\"alt\":\"x\",\"n\":1,\"tags\":[\"a\",\"b\",\"c\"]}",
                    searcher.storedFields().document(0).getBinaryValue("_source").utf8ToString());
        }
    }

    @Test
    void idsAreRowNumbersWithoutAnIdColumn() throws IOException {
        try (Directory directory = FSDirectory.open(config.resolve("shard"));
                Engine engine = mount("", directory, true)) {
            IndexSearcher searcher = engine.acquireSearcher("test");
            // The _id term "2" finds document 2, the third row, and the stored _id reads back as
            // "2".
            ScoreDoc hit = searcher.search(new TermQuery(new Term("_id", Uid.encodeId("2"))), 1).scoreDocs[0];
            assertEquals(2, hit.doc);
            assertEquals("2", searcher.storedFields().document(hit.doc).getBinaryValue("_id").utf8ToString());
        }
    }
}
