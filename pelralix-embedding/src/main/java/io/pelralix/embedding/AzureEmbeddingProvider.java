package io.pelralix.embedding;

import com.azure.core.credential.AccessToken;
import com.azure.core.credential.TokenCredential;
import com.azure.core.credential.TokenRequestContext;
import com.azure.core.http.jdk.httpclient.JdkHttpClientProvider;
import com.azure.identity.DefaultAzureCredentialBuilder;

import io.pelralix.common.SuppressForbidden;
import io.pelralix.core.embeddings.EmbeddingException;
import io.pelralix.core.embeddings.EmbeddingInput;
import io.pelralix.core.embeddings.EmbeddingProvider;
import io.pelralix.core.embeddings.EmbeddingRequest;
import io.pelralix.core.embeddings.EmbeddingResult;
import io.pelralix.core.xcontent.DeprecationHandler;
import io.pelralix.core.xcontent.MediaTypeRegistry;
import io.pelralix.core.xcontent.NamedXContentRegistry;
import io.pelralix.core.xcontent.XContentBuilder;
import io.pelralix.core.xcontent.XContentParser;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Dense text embeddings through the Azure OpenAI Embeddings REST API for an
 * operator-provisioned deployment:
 * {@code {endpoint}/openai/deployments/{deployment}/embeddings?api-version={api-version}}.
 *
 * <p>Authentication is operator-selectable: an {@code api_key} in the provider
 * config sends an {@code api-key} header, otherwise an Entra credential built by the
 * {@link DefaultAzureCredentialBuilder} fetches a bearer token per request, sent as
 * {@code Authorization: Bearer ...}.
 *
 * <p>The request body is an {@code input} array. Text only — image inputs are rejected.
 *
 * <p>The name-only instance from {@link #perCall()} serves only the per-call routed path
 * ({@link #delegateFor(EmbeddingRequest)}).
 */
@SuppressForbidden(reason = "uses the JDK built-in java.net.http.HttpClient as the zero-dependency HTTP transport")
public final class AzureEmbeddingProvider implements EmbeddingProvider, AutoCloseable {

    public static final String NAME = "azure";

    /** Default Azure OpenAI data-plane {@code api-version}, overridable via {@code api_version}. */
    public static final String DEFAULT_API_VERSION = "2024-02-01";

    /**
     * The Cognitive Services OAuth scope the Entra credential requests a token for,
     * sent as {@code Authorization: Bearer ...} when no {@code api_key} is configured.
     */
    static final String COGNITIVE_SERVICES_SCOPE = "https://cognitiveservices.azure.com/.default";

    /** Maximum inputs per request; larger batches are chunked. */
    static final int MAX_INPUTS_PER_CALL = 16;

    static final String ENDPOINT = "endpoint";
    static final String DEPLOYMENT = "deployment";
    static final String API_VERSION = "api_version";
    static final String API_KEY = "api_key";

    private final String endpoint;
    private final String deployment;
    private final int dimension;
    private final String apiVersion;

    /** Whether this delegate authenticates with the {@link #apiKey} or the Entra {@link #tokenSupplier}. */
    private final boolean useApiKey;
    private final String apiKey;
    private final Supplier<String> tokenSupplier;

    private final HttpClient httpClient;

    /** Per-call routing delegates keyed by every embed-relevant request field ({@link #cacheKey}). */
    private final BoundedClientCache<AzureEmbeddingProvider> perCallDelegates = new BoundedClientCache<>();

    /**
     * Direct fixed-config construction (used by per-call delegates). When {@code apiKey}
     * is absent, the Entra credential is built here so a misconfiguration fails fast.
     */
    public AzureEmbeddingProvider(String endpoint, String deployment, int dimension,
                                  String apiVersion, String apiKey) {
        if (endpoint == null || endpoint.isBlank()) {
            throw new IllegalArgumentException("endpoint must be non-blank");
        }
        if (deployment == null || deployment.isBlank()) {
            throw new IllegalArgumentException("deployment must be non-blank");
        }
        if (dimension <= 0) {
            throw new IllegalArgumentException("dimension must be positive");
        }
        // Without an api key the Entra bearer token is sent, so the endpoint must use HTTPS.
        if (apiKey == null || apiKey.isBlank()) {
            NodeIdentityEndpoints.requireHttps(endpoint);
        }
        this.endpoint = stripTrailingSlash(endpoint);
        this.deployment = deployment;
        this.dimension = dimension;
        this.apiVersion = apiVersion != null && !apiVersion.isBlank() ? apiVersion : DEFAULT_API_VERSION;
        this.useApiKey = apiKey != null && !apiKey.isBlank();
        this.apiKey = apiKey;
        this.tokenSupplier = useApiKey ? null : entraTokenSupplier();
        this.httpClient = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(30)).build();
    }

    /** Name-only instance for the registry; serves only the per-call routed path. */
    private AzureEmbeddingProvider() {
        this.endpoint = null;
        this.deployment = null;
        this.dimension = 0;
        this.apiVersion = null;
        this.useApiKey = false;
        this.apiKey = null;
        this.tokenSupplier = null;
        this.httpClient = null;
    }

    /** Registry instance: constructed without config; every call must carry a routing block. */
    public static AzureEmbeddingProvider perCall() {
        return new AzureEmbeddingProvider();
    }

    /**
     * Builds the Azure {@code DefaultAzureCredential} once, backed by an explicitly
     * created {@link JdkHttpClientProvider} client, and returns a supplier that fetches a
     * Cognitive Services bearer token per call. Both steps run with the thread context
     * classloader swapped to this plugin's classloader.
     */
    private static Supplier<String> entraTokenSupplier() {
        final TokenCredential credential;
        try {
            credential = withContextClassLoader(() -> new DefaultAzureCredentialBuilder()
                    .httpClient(new JdkHttpClientProvider().createInstance())
                    .build());
        } catch (Exception e) {
            throw new EmbeddingException("failed to build Azure DefaultAzureCredential", e);
        }
        final TokenRequestContext context = new TokenRequestContext().addScopes(COGNITIVE_SERVICES_SCOPE);
        return () -> {
            try {
                return withContextClassLoader(() -> {
                    final AccessToken token = credential.getTokenSync(context);
                    return token.getToken();
                });
            } catch (Exception e) {
                throw new IllegalStateException("failed to acquire Azure Entra access token", e);
            }
        };
    }

    /**
     * Runs {@code action} with the thread context classloader swapped to this
     * plugin's classloader, restoring the caller's loader in a finally block.
     */
    private static <T> T withContextClassLoader(PrivilegedCallable<T> action) throws Exception {
        final Thread thread = Thread.currentThread();
        final ClassLoader original = thread.getContextClassLoader();
        try {
            thread.setContextClassLoader(AzureEmbeddingProvider.class.getClassLoader());
            return action.call();
        } finally {
            thread.setContextClassLoader(original);
        }
    }

    @Override
    public EmbeddingResult embedInputs(List<EmbeddingInput> inputs) throws EmbeddingException {
        if (endpoint == null) {
            throw new EmbeddingException("Azure provider was constructed for per-call use; call embedInputs(inputs, "
                    + "EmbeddingRequest) with an [endpoint] in provider_config");
        }
        final List<String> texts = new ArrayList<>(inputs.size());
        for (EmbeddingInput in : inputs) {
            if (in.hasImage()) {
                throw new EmbeddingException("Azure OpenAI embeddings are text-only; use a multimodal provider "
                        + "(vertex/azure_vision/bedrock titan-image) for images");
            }
            texts.add(in.getText());
        }
        final List<float[]> vectors = new ArrayList<>(texts.size());
        long totalTokens = 0L;
        // Inputs are sent in chunks of at most MAX_INPUTS_PER_CALL and concatenated in order;
        // token usage is summed across the chunks.
        for (int start = 0; start < texts.size(); start += MAX_INPUTS_PER_CALL) {
            final int end = Math.min(start + MAX_INPUTS_PER_CALL, texts.size());
            final List<String> chunk = texts.subList(start, end);
            final String requestBody = buildRequest(chunk);
            final String responseBody = send(requestBody);
            final EmbeddingResult chunkResult = parseResponse(responseBody, chunk.size());
            totalTokens += chunkResult.totalTokens();
            for (float[] v : chunkResult.vectors()) {
                if (v.length != dimension) {
                    throw new EmbeddingException("embedding dimension mismatch from Azure deployment " + deployment
                            + ": expected " + dimension + ", got " + v.length);
                }
                vectors.add(v);
            }
        }
        return new EmbeddingResult(vectors, totalTokens);
    }

    @Override
    public EmbeddingResult embedInputs(List<EmbeddingInput> inputs, EmbeddingRequest request)
            throws EmbeddingException {
        return delegateFor(request).embedInputs(inputs);
    }

    AzureEmbeddingProvider delegateFor(EmbeddingRequest request) throws EmbeddingException {
        final String resolvedEndpoint = request.providerConfig(ENDPOINT);
        if (resolvedEndpoint == null || resolvedEndpoint.isBlank()) {
            throw new EmbeddingException("Azure provider requires [endpoint] in provider_config");
        }
        final String resolvedDeployment = resolveDeployment(request);
        if (resolvedDeployment == null || resolvedDeployment.isBlank()) {
            throw new EmbeddingException("Azure provider requires a model or [deployment] in provider_config");
        }
        return perCallDelegates.getOrBuild(cacheKey(request), () -> new AzureEmbeddingProvider(
                resolvedEndpoint.trim(), resolvedDeployment, request.dimensions(),
                request.providerConfig(API_VERSION), request.providerConfig(API_KEY)));
    }

    /**
     * The Azure deployment is the request's {@code model_id}; an explicit {@code deployment}
     * in {@code provider_config} overrides it.
     */
    private static String resolveDeployment(EmbeddingRequest request) {
        final String deployment = request.providerConfig(DEPLOYMENT);
        if (deployment != null && !deployment.isBlank()) {
            return deployment.trim();
        }
        return request.modelId();
    }

    /**
     * Cache key spanning every embed-relevant field: endpoint, deployment, dimension,
     * api version and credential. The credential contributes only through
     * {@link CredentialFingerprint#keyComponent}, with the Entra path distinguished
     * from a keyed one by its marker.
     */
    static String cacheKey(EmbeddingRequest request) {
        return String.join("|",
                orEmpty(request.providerConfig(ENDPOINT)),
                orEmpty(resolveDeployment(request)),
                Integer.toString(request.dimensions()),
                orEmpty(request.providerConfig(API_VERSION)),
                CredentialFingerprint.keyComponent(request.providerConfig(API_KEY), "key", "entra"));
    }

    @Override
    public int maxBatchSize() {
        return MAX_INPUTS_PER_CALL;
    }

    @Override
    public void validate(EmbeddingRequest request) throws EmbeddingException {
        final String resolvedEndpoint = request.providerConfig(ENDPOINT);
        if (resolvedEndpoint == null || resolvedEndpoint.isBlank()) {
            throw new EmbeddingException("Azure provider requires [endpoint] in provider_config");
        }
        final String resolvedDeployment = resolveDeployment(request);
        if (resolvedDeployment == null || resolvedDeployment.isBlank()) {
            throw new EmbeddingException("Azure provider requires a model or [deployment] in provider_config");
        }
        if (request.dimensions() <= 0) {
            throw new EmbeddingException("Azure provider requires a positive dimension");
        }
        final String contentType = request.contentType();
        if (contentType != null && !"text".equals(contentType)) {
            throw new EmbeddingException("Azure OpenAI embeddings are text-only; content_type [" + contentType
                    + "] is not supported (use azure_vision for images)");
        }
    }

    @Override
    public void close() {
        perCallDelegates.close();
    }

    /** Number of cached per-call delegates. */
    int cachedDelegateCount() {
        return perCallDelegates.size();
    }

    private static String orEmpty(String value) {
        return value == null ? "" : value;
    }

    /** {@code { "input": [text, ...] }} — Azure's embedding request shape. */
    private String buildRequest(List<String> texts) throws EmbeddingException {
        try (XContentBuilder b = MediaTypeRegistry.JSON.contentBuilder()) {
            b.startObject();
            b.startArray("input");
            for (String t : texts) {
                b.value(t);
            }
            b.endArray();
            b.endObject();
            return b.toString();
        } catch (IOException e) {
            throw new EmbeddingException("failed to build Azure request for deployment " + deployment, e);
        }
    }

    /**
     * Posts {@code requestBody} to the deployment's embeddings URL, authenticated with the
     * {@code api-key} header or an Entra bearer token, and returns the response body.
     */
    private String send(String requestBody) throws EmbeddingException {
        final String url = endpoint + "/openai/deployments/" + deployment + "/embeddings"
                + "?api-version=" + apiVersion;
        final HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(60))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(requestBody, StandardCharsets.UTF_8));
        if (useApiKey) {
            builder.header("api-key", apiKey);
        } else {
            final String token;
            try {
                token = tokenSupplier.get();
            } catch (RuntimeException e) {
                throw new EmbeddingException(
                        "failed to obtain Azure Entra access token for deployment " + deployment, e);
            }
            builder.header("Authorization", "Bearer " + token);
        }
        final HttpRequest request = builder.build();
        try {
            final HttpResponse<String> response = httpClient.send(request,
                    HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            final int status = response.statusCode();
            if (status < 200 || status >= 300) {
                // 429 (rate limit) and any 5xx are retryable; other statuses are terminal.
                // The retry delay hint is read from the response via RetryAfter.
                final boolean retryable = status == 429 || status >= 500;
                throw new EmbeddingException("Azure endpoint for deployment " + deployment
                        + " returned status " + status + ": " + snippet(response.body()),
                        retryable, RetryAfter.millis(response));
            }
            return response.body();
        } catch (IOException e) {
            throw new EmbeddingException("failed to call Azure endpoint for deployment " + deployment, e, true);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new EmbeddingException("failed to call Azure endpoint for deployment " + deployment, e, true);
        }
    }

    /**
     * {@code {"data": [{"embedding": [...], "index": N}, ...], "usage": {...}}} — vectors are
     * reassembled by {@code index} over the {@code expected} batch size, with the usage token count.
     */
    private EmbeddingResult parseResponse(String responseBody, int expected) throws EmbeddingException {
        final Map<String, Object> map;
        final byte[] bytes = responseBody.getBytes(StandardCharsets.UTF_8);
        try (XContentParser parser = MediaTypeRegistry.JSON.xContent().createParser(NamedXContentRegistry.EMPTY,
                DeprecationHandler.IGNORE_DEPRECATIONS, bytes, 0, bytes.length)) {
            map = parser.map();
        } catch (IOException e) {
            throw new EmbeddingException("failed to parse Azure response for deployment " + deployment, e);
        }
        final Object data = map.get("data");
        if (!(data instanceof List<?> rows)) {
            throw new EmbeddingException("no data array in Azure response for deployment " + deployment);
        }
        if (rows.size() != expected) {
            throw new EmbeddingException("embedding count mismatch from Azure deployment " + deployment
                    + ": expected " + expected + ", got " + rows.size());
        }
        final float[][] ordered = new float[expected][];
        for (Object row : rows) {
            if (!(row instanceof Map<?, ?> entry)) {
                throw new EmbeddingException(
                        "Azure embedding entry for deployment " + deployment + " is not an object");
            }
            final int index = indexOf(entry.get("index"), expected);
            if (ordered[index] != null) {
                throw new EmbeddingException(
                        "duplicate embedding index " + index + " from Azure deployment " + deployment);
            }
            ordered[index] = toVector(entry.get("embedding"));
        }
        final List<float[]> vectors = new ArrayList<>(expected);
        for (int i = 0; i < expected; i++) {
            if (ordered[i] == null) {
                throw new EmbeddingException("missing embedding index " + i + " from Azure deployment " + deployment);
            }
            vectors.add(ordered[i]);
        }
        return new EmbeddingResult(vectors, usageTokens(map));
    }

    /** Azure's {@code usage.total_tokens} when reported, else {@code usage.prompt_tokens}, else {@code 0}. */
    private static long usageTokens(Map<String, Object> map) {
        if (map.get("usage") instanceof Map<?, ?> usage) {
            final Object total = usage.get("total_tokens");
            if (total instanceof Number n) {
                return n.longValue();
            }
            final Object prompt = usage.get("prompt_tokens");
            if (prompt instanceof Number n) {
                return n.longValue();
            }
        }
        return 0L;
    }

    private int indexOf(Object node, int expected) throws EmbeddingException {
        if (!(node instanceof Number n)) {
            throw new EmbeddingException(
                    "Azure embedding entry for deployment " + deployment + " has no numeric index");
        }
        final int index = n.intValue();
        if (index < 0 || index >= expected) {
            throw new EmbeddingException(
                    "Azure embedding index " + index + " out of range for deployment " + deployment);
        }
        return index;
    }

    private float[] toVector(Object node) throws EmbeddingException {
        if (!(node instanceof List<?> nums)) {
            throw new EmbeddingException(
                    "Azure embedding for deployment " + deployment + " did not contain a numeric embedding array");
        }
        final float[] v = new float[nums.size()];
        for (int i = 0; i < nums.size(); i++) {
            if (!(nums.get(i) instanceof Number n)) {
                throw new EmbeddingException(
                        "Azure embedding for deployment " + deployment + " contains a non-numeric value");
            }
            v[i] = n.floatValue();
        }
        return v;
    }

    private static String stripTrailingSlash(String url) {
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    private static String snippet(String body) {
        return ResponseSnippet.of(body);
    }

    @Override
    public int dimension() {
        return dimension;
    }

    @Override
    public String modelId() {
        return deployment;
    }

    @Override
    public String name() {
        return NAME;
    }

    /** A {@code Callable}-like action for {@link #withContextClassLoader} that may throw any exception. */
    @FunctionalInterface
    private interface PrivilegedCallable<T> {
        T call() throws Exception;
    }
}
