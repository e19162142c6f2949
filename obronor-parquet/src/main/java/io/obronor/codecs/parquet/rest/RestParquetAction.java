package io.obronor.codecs.parquet.rest;

import io.obronor.codecs.parquet.ParquetCodec;
import io.obronor.codecs.parquet.ParquetCodecPlugin;
import io.obronor.codecs.parquet.ParquetNumericTypes;
import io.obronor.codecs.parquet.ParquetUtil;
import io.pelralix.core.action.ActionListenerHelper;
import io.pelralix.core.action.admin.indices.create.CreateIndexAction;
import io.pelralix.core.action.admin.indices.create.CreateIndexRequest;
import io.pelralix.core.action.admin.indices.create.CreateIndexResponse;
import io.pelralix.core.action.support.ActiveShardCount;
import io.pelralix.core.client.node.NodeClient;
import io.pelralix.core.index.engine.EngineConfig;
import io.pelralix.core.rest.RestChannel;
import io.pelralix.core.rest.RestHandler;
import io.pelralix.core.rest.RestRequest;
import io.pelralix.core.rest.RestStatus;
import io.pelralix.core.settings.Settings;
import io.pelralix.core.xcontent.XContentBuilder;
import io.pelralix.core.xcontent.XContentHelper;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Supplier;

import org.apache.parquet.column.ColumnDescriptor;
import org.apache.parquet.schema.LogicalTypeAnnotation;
import org.apache.parquet.schema.PrimitiveType;
import org.opensearch.rest.BaseRestHandler;
import org.opensearch.rest.BytesRestResponse;

/**
 * REST handler that mounts a Parquet file as a read-only index.
 * The path field accepts a local path (bare or as a {@code file:} URI) or
 * any other URI containing {@code ://}, which is treated as remote.
 *
 * <pre>
 * PUT /_plugins/parquet/{index}
 * {
 *     "path": "/abs/path/to/file.parquet"              (local mount)
 *     "path": "s3a://bucket/path/to/file.parquet"      (remote mount)
 *     "id_column": "column_name"                       (optional)
 * }
 * </pre>
 *
 * <p>The caller supplies only {@code path} and optionally {@code id_column};
 * the mapping is inferred from the file itself.
 *
 * <p>Local paths are rejected unless they resolve under the node's config
 * directory or an entry in {@code parquet.allowed_paths}; remote paths are
 * not checked by this handler.
 */
public class RestParquetAction extends BaseRestHandler {

    static final String INVALID_PATH = "Invalid path";
    /** Metadata field added silently so the Lucene engine has an openable segment. */
    static final String SEED_FIELD_NAME = "parquet_seed";

    /**
     * Parquet column names that would collide with reserved fields
     * ({@code _id}, {@code _seq_no}, ...) or the seed field
     * ({@code parquet_seed}). A parquet file containing a column with one of
     * these names cannot be mounted as-is; the caller must rename the column.
     */
    static final Set<String> RESERVED_COLUMN_NAMES = Set.of(
        SEED_FIELD_NAME, "_id", "_source", "_version", "_seq_no", "_primary_term"
    );

    /** Compression codecs accepted at mount time. */
    static final Set<String> SUPPORTED_CODECS = Set.of("UNCOMPRESSED", "SNAPPY");

    private final Supplier<Path> configDir;
    private final List<Path> allowedPaths;

    public RestParquetAction(Supplier<Path> configDir, List<Path> allowedPaths) {
        this.configDir = configDir;
        this.allowedPaths = allowedPaths;
    }

    /*
     * Scheme detection for the mount path. Local forms are: bare absolute or relative
     * paths (no "://") and explicit {@code file:} URIs, matched case-insensitively.
     * Everything else (s3a://, gs://, hdfs://, ...) is remote.
     */
    static boolean isLocalPath(String rawPath) {
        return !rawPath.contains("://") || rawPath.regionMatches(true, 0, "file:", 0, 5);
    }

    @Override
    public String getName() {
        return "parquet_mount_action";
    }

    @Override
    public List<RestHandler.Route> routes() {
        return Collections.singletonList(
            new RestHandler.Route(RestRequest.Method.PUT, "/_plugins/parquet/{index}")
        );
    }

    @Override
    public RestChannelConsumer prepareRequest(RestRequest request, NodeClient client) throws IOException {
        String index = request.param("index");
        if (!request.hasContent()) {
            throw new IllegalArgumentException(
                "request body is required: {\"path\": \"<path-to-parquet-file>\"}"
            );
        }
        Map<String, Object> body = XContentHelper.convertToMap(request.requiredContent(), false, request.getMediaType()).v2();
        Object pathValue = body.remove("path");
        if (!(pathValue instanceof String rawPath) || rawPath.isEmpty()) {
            throw new IllegalArgumentException("missing required field [path]");
        }
        /*
         * The only option besides the path is the document-id column; everything
         * else is inferred from the parquet file itself.
         */
        Object idColumnValue = body.remove("id_column");
        if (idColumnValue != null && !(idColumnValue instanceof String)) {
            throw new IllegalArgumentException("[id_column] must be a string");
        }
        String idColumn = idColumnValue == null ? "" : (String) idColumnValue;
        if (!body.isEmpty()) {
            throw new IllegalArgumentException(
                "unknown fields " + body.keySet() + "; the parquet mount request accepts only [path, id_column]"
            );
        }

        /*
         * The create request carries the caller's timeouts; settings and mapping
         * are filled in once the file has been probed.
         */
        CreateIndexRequest createIndexRequest = new CreateIndexRequest(index);
        createIndexRequest.timeout(request.paramAsTime("timeout", createIndexRequest.timeout()));
        createIndexRequest.clusterManagerNodeTimeout(
            request.paramAsTime("cluster_manager_timeout", createIndexRequest.clusterManagerNodeTimeout())
        );
        createIndexRequest.waitForActiveShards(ActiveShardCount.ONE);

        // File access runs on the generic thread pool, not the handler thread.
        return channel -> client.threadPool()
            .generic()
            .execute(
                () -> {
                    try {
                        mount(channel, client, index, rawPath, idColumn, createIndexRequest);
                    } catch (Exception e) {
                        sendError(channel, e);
                    } catch (LinkageError e) {
                        // Dependencies missing at runtime surface as a clean
                        // error rather than a half-loaded-class stack.
                        sendError(channel, new IllegalStateException(e.toString(), e));
                    }
                }
            );
    }

    private void mount(
        RestChannel channel,
        NodeClient client,
        String index,
        String rawPath,
        String idColumn,
        CreateIndexRequest createIndexRequest
    ) throws IOException {
        boolean isLocal = isLocalPath(rawPath);
        String resolvedPath;
        if (isLocal) {
            Path path;
            if (rawPath.regionMatches(true, 0, "file:", 0, 5)) {
                // Explicit file: URIs are converted through URI so the scheme
                // is not taken as part of a relative path.
                path = Path.of(URI.create(rawPath));
            } else {
                path = Path.of(rawPath);
                if (!path.isAbsolute()) {
                    Path base = configDir.get().resolve(rawPath).normalize();
                    path = base;
                }
            }
            checkAllowed(path, rawPath);
            // A SecurityException from these checks is reported as an inaccessible path.
            try {
                if (!Files.exists(path)) {
                    throw new IllegalArgumentException("Invalid path [" + rawPath + "]: no such file");
                }
                if (!Files.isRegularFile(path)) {
                    throw new IllegalArgumentException("Invalid path [" + rawPath + "]: not a regular file");
                }
                if (!Files.isReadable(path)) {
                    throw new IllegalArgumentException("Invalid path [" + rawPath + "]: not readable");
                }
            } catch (SecurityException e) {
                throw new IllegalArgumentException("Invalid path [" + rawPath + "]: not accessible");
            }
            resolvedPath = path.toString();
        } else {
            // Remote paths are passed through unchanged.
            resolvedPath = rawPath;
        }

        /*
         * Probe the parquet file to extract the row count and to seed the index
         * mapping. Any read or schema error surfaces here. Error messages name
         * the path the admin typed, not the resolved absolute path.
         */
        Map<String, Object> properties = new TreeMap<>();
        List<Map<String, String>> skippedColumns = new ArrayList<>();
        long rowCount;
        List<String> columnNames;
        Set<String> codecs;
        long idColumnNullCount;
        try (ParquetUtil parquet = new ParquetUtil(resolvedPath)) {
            rowCount = parquet.getRowCount();
            columnNames = parquet.getColumnNames();
            codecs = parquet.getCodecNames();
            inferMapping(parquet, properties, skippedColumns);
            idColumnNullCount = idColumn.isEmpty() ? 0L : parquet.getNullCount(idColumn);
            if (idColumnNullCount < 0 && properties.containsKey(idColumn)) {
                // Without statistics the nulls are the rows that hold no value.
                long[] present = {0};
                parquet.forEachRowValue(idColumn, (value, row) -> present[0]++);
                idColumnNullCount = rowCount - present[0];
            }
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (LinkageError e) {
            // Reader initialization can fail on missing runtime dependencies;
            // surface it as a file problem.
            throw new IllegalArgumentException(
                "Invalid path [" + rawPath + "]: not a readable parquet file: " + e, e
            );
        } catch (Exception e) {
            throw new IllegalArgumentException(
                "Invalid path [" + rawPath + "]: not a readable parquet file: " + e.getMessage(), e
            );
        }
        checkReservedColumns(columnNames);
        checkSupportedCodecs(codecs);
        if (rowCount <= 0) {
            throw new IllegalArgumentException(
                "parquet file [" + rawPath + "] has no rows; there is nothing to mount"
            );
        }
        if (!idColumn.isEmpty() && !properties.containsKey(idColumn)) {
            throw new IllegalArgumentException(
                "[id_column] [" + idColumn + "] is not a primitive column of the parquet file; "
                    + "available columns: " + properties.keySet()
            );
        }
        if (!idColumn.isEmpty() && idColumnNullCount > 0) {
            throw new IllegalArgumentException(
                "[id_column] [" + idColumn + "] has " + idColumnNullCount + " null value(s); "
                    + "an id column must be non-null"
            );
        }

        /*
         * The resolved path is persisted in the index settings together with the
         * parquet codec and a single primary shard. Local mounts get no replicas;
         * remote mounts keep the cluster default.
         */
        Settings.Builder settings = Settings.builder()
            .put(EngineConfig.INDEX_CODEC_SETTING.getKey(), ParquetCodec.Mode.PARQUET.getCodec())
            .put(ParquetCodecPlugin.PARQUET_PATH_SETTING.getKey(), resolvedPath)
            .put("index.number_of_shards", 1);
        if (!idColumn.isEmpty()) {
            settings.put(ParquetCodecPlugin.PARQUET_ID_COLUMN_SETTING.getKey(), idColumn);
        }
        if (isLocal) {
            settings.put("index.number_of_replicas", 0);
        }
        createIndexRequest.settings(settings.build());
        createIndexRequest.mapping(Map.of("properties", properties));

        final long finalRowCount = rowCount;
        client.admin().indices().execute(CreateIndexAction.INSTANCE, createIndexRequest, ActionListenerHelper.wrap(
            (CreateIndexResponse createResponse) -> respond(channel, index, finalRowCount, properties, skippedColumns),
            failure -> sendError(channel, failure)
        ));
    }

    private void respond(
        RestChannel channel,
        String index,
        long rowCount,
        Map<String, Object> properties,
        List<Map<String, String>> skippedColumns
    ) {
        /*
         * Report the row count read from the parquet file, each mapped field with
         * its inferred type, and the columns that were skipped with the reason.
         */
        try (XContentBuilder builder = channel.newBuilder()) {
            builder.startObject();
            builder.field("acknowledged", true);
            builder.field("index", index);
            builder.field("row_count", rowCount);
            builder.startObject("fields");
            for (Map.Entry<String, Object> property : properties.entrySet()) {
                @SuppressWarnings("unchecked")
                Map<String, Object> definition = (Map<String, Object>) property.getValue();
                builder.field(property.getKey(), definition.get("type"));
            }
            builder.endObject();
            builder.startArray("skipped_columns");
            for (Map<String, String> skipped : skippedColumns) {
                builder.map(skipped);
            }
            builder.endArray();
            builder.endObject();
            channel.sendResponse(new BytesRestResponse(RestStatus.OK, builder));
        } catch (Exception e) {
            sendError(channel, e);
        }
    }

    /**
     * Reject parquet files whose columns collide with reserved field names.
     * The caller must rename the column and re-mount.
     */
    static void checkReservedColumns(List<String> columnNames) {
        for (String name : columnNames) {
            if (RESERVED_COLUMN_NAMES.contains(name)) {
                throw new IllegalArgumentException(
                    "parquet file contains a reserved column named [" + name
                        + "]; rename it before mounting"
                );
            }
        }
    }

    /**
     * Reject unsupported compression codecs at mount time.
     */
    static void checkSupportedCodecs(Set<String> codecs) {
        for (String codec : codecs) {
            if (!SUPPORTED_CODECS.contains(codec)) {
                throw new IllegalArgumentException(
                    "parquet file uses unsupported compression codec [" + codec
                        + "]; supported codecs are " + SUPPORTED_CODECS
                );
            }
        }
    }

    /**
     * Build the document mapping from the parquet file's columns. Supported
     * primitive columns become properties; nested, repeated and unsupported
     * columns are listed in skipped_columns and omitted from the mapping.
     */
    static void inferMapping(
        ParquetUtil parquet,
        Map<String, Object> properties,
        List<Map<String, String>> skippedColumns
    ) throws IOException {
        inferMapping(parquet.getColumns(), properties, skippedColumns);
    }

    static void inferMapping(
        List<ColumnDescriptor> columns,
        Map<String, Object> properties,
        List<Map<String, String>> skippedColumns
    ) {
        for (var column : columns) {
            String name = String.join(".", column.getPath());
            PrimitiveType type = column.getPrimitiveType();
            PrimitiveType.PrimitiveTypeName typeName = type.getPrimitiveTypeName();
            if (column.getPath().length > 1) {
                skippedColumns.add(Map.of("name", name, "parquet_type",
                    typeName.name(), "reason", "nested columns are not supported"));
                continue;
            }
            if (column.getMaxRepetitionLevel() > 0) {
                skippedColumns.add(Map.of("name", name, "parquet_type",
                    typeName.name(), "reason", "repeated (array) columns are not supported"));
                continue;
            }
            switch (typeName) {
                case INT32, INT64 -> {
                    /*
                     * A supported logical annotation decides the mapped type;
                     * unsupported ones are skipped; plain integers map to
                     * integer/long.
                     */
                    String logicalEsType = ParquetNumericTypes.esType(type);
                    if (logicalEsType != null) {
                        properties.put(name, Map.of("type", logicalEsType, "index", false));
                        break;
                    }
                    if (ParquetNumericTypes.isUnsupportedLogical(type)) {
                        skippedColumns.add(Map.of("name", name, "parquet_type",
                            typeName.name(), "reason", "unsupported logical type ["
                                + type.getLogicalTypeAnnotation() + "]"));
                        break;
                    }
                    properties.put(name, Map.of(
                        "type", typeName == PrimitiveType.PrimitiveTypeName.INT32 ? "integer" : "long",
                        "index", false));
                }
                case FLOAT -> properties.put(name, Map.of("type", "float", "index", false));
                case DOUBLE -> properties.put(name, Map.of("type", "double", "index", false));
                case BOOLEAN -> properties.put(name, Map.of("type", "boolean", "index", false, "doc_values", false));
                case BINARY -> {
                    if (type.getLogicalTypeAnnotation() == LogicalTypeAnnotation.stringType()) {
                        properties.put(name, Map.of("type", "keyword", "doc_values", false));
                    } else {
                        // Only string-annotated binary columns are mapped.
                        skippedColumns.add(Map.of("name", name, "parquet_type",
                            typeName.name(), "reason", "non-string binary columns are not mapped"));
                    }
                }
                default -> skippedColumns.add(Map.of("name", name, "parquet_type",
                    typeName.name(), "reason", "unsupported parquet type"));
            }
        }
    }

    private void checkAllowed(Path path, String rawPath) {
        /*
         * Both the path and the allowed roots are resolved to their real
         * (symlink-free) form so the boundary check compares canonical paths;
         * a symlink under an allowed root cannot point outside it. Paths that
         * cannot be resolved fall back to their normalized absolute form.
         */
        Path real = realPath(path);
        if (real.startsWith(realPath(configDir.get()))) {
            return;
        }
        for (Path allowed : allowedPaths) {
            if (real.startsWith(realPath(allowed))) {
                return;
            }
        }
        throw new IllegalArgumentException(
            "Invalid path [" + rawPath + "]: not under the node config directory or any parquet.allowed_paths entry"
        );
    }

    private static Path realPath(Path path) {
        try {
            return path.toRealPath();
        } catch (IOException | SecurityException e) {
            return path.toAbsolutePath().normalize();
        }
    }

    private static void sendError(RestChannel channel, Exception e) {
        try {
            channel.sendResponse(new BytesRestResponse(channel, e));
        } catch (IOException inner) {
            channel.sendResponse(
                new BytesRestResponse(RestStatus.INTERNAL_SERVER_ERROR, "text/plain; charset=UTF-8", e.getMessage() == null ? "" : e.getMessage())
            );
        }
    }

}
