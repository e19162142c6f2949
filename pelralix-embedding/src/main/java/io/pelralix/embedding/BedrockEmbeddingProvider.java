/*
 * Turns embedding inputs into float vectors by calling the Bedrock runtime InvokeModel API once
 * per input. It can use settings fixed at construction or settings read from each request's
 * provider config. Both embed paths get a runtime client through getOrCreateClient, which keys a
 * shared bounded cache by region, endpoint override and credential fingerprint. They then hand off
 * to embedWith, which loops over the inputs and calls invokeOne for each. invokeOne builds a JSON
 * body chosen by model id prefix, sends it, and parses the matching response shape into one vector
 * plus a token count; cached clients live until close.
 */
package io.pelralix.embedding;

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
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.core.SdkBytes;
import software.amazon.awssdk.core.client.config.ClientOverrideConfiguration;
import software.amazon.awssdk.core.exception.SdkServiceException;
import software.amazon.awssdk.http.apache.ApacheHttpClient;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.bedrockruntime.BedrockRuntimeClient;
import software.amazon.awssdk.services.bedrockruntime.BedrockRuntimeClientBuilder;
import software.amazon.awssdk.services.bedrockruntime.model.InvokeModelRequest;
import software.amazon.awssdk.services.bedrockruntime.model.InvokeModelResponse;

/**
 * AWS Bedrock {@link EmbeddingProvider} built on the AWS SDK for Java v2.
 *
 * <p>Two construction modes. The config-bound form
 * {@link #BedrockEmbeddingProvider(String, String, int, String, String, String, String)}
 * binds region/modelId/dimension/credentials at construction and builds its
 * client eagerly. The {@link #perCall()} form does no AWS work at construction
 * and resolves the region, model, dimension, credentials and optional
 * {@code endpoint_override} per call from
 * {@link EmbeddingRequest#providerConfig(String)}.
 *
 * <p>{@link #NAME} is {@code "bedrock"}.
 *
 * <p>Runtime clients are cached per (region, endpoint override, credential
 * fingerprint) in a bounded cache and closed via {@link #close()}.
 *
 * <p>Supported model families (selected by {@code modelId} prefix):
 * <ul>
 * <li><b>Titan text</b> — {@code amazon.titan-embed-text*} (and any other
 * unrecognized model id). Request
 * {@code {"inputText":"…","dimensions":<dim>,"normalize":true}}; response
 * {@code {"embedding":[…]}}.</li>
 * <li><b>Cohere</b> — {@code cohere.embed*}. Request
 * {@code {"texts":["…"],"input_type":"search_document","truncate":"END"}};
 * response {@code {"embeddings":[[…]]}}.</li>
 * <li><b>Titan Multimodal</b> — {@code amazon.titan-embed-image*}. Request
 * carries optional {@code inputText} and/or base64 {@code inputImage};
 * response {@code {"embedding":[…]}}. Image inputs are rejected for the
 * other, text-only families. {@code embeddingConfig.outputEmbeddingLength}
 * is sent only when the dimension is one of 256, 384 or 1024.</li>
 * </ul>
 */
public final class BedrockEmbeddingProvider implements EmbeddingProvider, AutoCloseable {

    public static final String NAME = "bedrock";

    /** {@code modelId} prefix selecting the Titan text request/response shape. */
    static final String TITAN_TEXT_PREFIX = "amazon.titan-embed-text";
    /** {@code modelId} prefix selecting the Cohere request/response shape. */
    static final String COHERE_PREFIX = "cohere.embed";
    /** {@code modelId} prefix selecting the Titan Multimodal request/response shape. */
    static final String TITAN_IMAGE_PREFIX = "amazon.titan-embed-image";
    // Connection pooling and timeouts for the SDK's Apache HTTP client.
    private static final Duration CONNECTION_TTL = Duration.ofSeconds(60);
    private static final Duration CONNECTION_MAX_IDLE = Duration.ofSeconds(30);
    private static final Duration CONNECTION_TIMEOUT = Duration.ofSeconds(10);
    private static final Duration SOCKET_TIMEOUT = Duration.ofSeconds(60);
    /**
     * Covers the whole invokeModel call including any SDK retries, while the attempt timeout
     * bounds each single try; 120 s leaves room for two full 60 s attempts.
     */
    private static final Duration API_CALL_TIMEOUT = Duration.ofSeconds(120);
    private static final Duration API_CALL_ATTEMPT_TIMEOUT = Duration.ofSeconds(60);
    /**
     * Pool limit per cached client, and each client owns its own pool, so with the cache's default
     * bound of 64 clients the process can hold many more sockets than this number.
     */
    private static final int POOL_MAX_CONNECTIONS = 64;

    // Config-bound state; null sentinel only in perCall() mode.
    private final String boundRegion;
    /**
     * Null in per-call mode, so modelId() returns null there and supportsImages() returns false.
     */
    private final String boundModelId;
    /**
     * Zero in per-call mode; it is also the fallback when a request carries no positive dimension.
     */
    private final int boundDimension;
    private final String boundEndpointOverride;
    private final String boundAccessKey;
    private final String boundSecretKey;
    private final String boundSessionToken;
    /**
     * Shared by both modes and bounded to the cache default of 64 entries; a client pushed out by
     * a newer one is closed on eviction.
     */
    private final BoundedClientCache<BedrockRuntimeClient> clients = new BoundedClientCache<>();
    /**
     * Called only on a cache miss; the public constructors always supply buildClient, and only the
     * package-private perCall(ClientFactory) supplies something else.
     */
    private final ClientFactory clientFactory;

    /**
     * Constructs a config-bound provider.
     *
     * @param region AWS region of the Bedrock runtime (required)
     * @param modelId Bedrock model identifier (required)
     * @param dimension expected vector dimension; positive
     * @param endpointOverride endpoint override, or null
     * @param accessKey AWS access key ID, or null/blank
     * @param secretKey AWS secret access key, or null/blank
     * @param sessionToken AWS session token, or null/blank
     * @throws IllegalArgumentException if region/modelId are blank or
     * dimension is not positive
     */
    public BedrockEmbeddingProvider(String region, String modelId, int dimension,
            String endpointOverride, String accessKey, String secretKey, String sessionToken) {
        // All three checks run before any field is set or any client is built, so a rejected call
        // does no AWS work.
        if (region == null || region.isBlank()) {
            throw new IllegalArgumentException("region must be non-blank");
        }
        if (modelId == null || modelId.isBlank()) {
            throw new IllegalArgumentException("modelId must be non-blank");
        }
        if (dimension <= 0) {
            throw new IllegalArgumentException("dimension must be positive");
        }
        this.boundRegion = region;
        this.boundModelId = modelId;
        this.boundDimension = dimension;
        this.boundEndpointOverride = endpointOverride;
        this.boundAccessKey = accessKey;
        this.boundSecretKey = secretKey;
        this.boundSessionToken = sessionToken;
        // Must be assigned before the eager getOrCreateClient call below, because that call builds
        // through this factory.
        this.clientFactory = BedrockEmbeddingProvider::buildClient;

        // Build and cache the bound client eagerly.
        getOrCreateClient(region, endpointOverride, accessKey, secretKey, sessionToken);
    }

    /** Unbound instance carrying only a client factory; used by {@link #perCall()}. */
    private BedrockEmbeddingProvider(ClientFactory clientFactory) {
        // Every bound field is null or zero here; embedInputs(List) relies on boundRegion being
        // null to detect this mode.
        this.boundRegion = null;
        this.boundModelId = null;
        this.boundDimension = 0;
        this.boundEndpointOverride = null;
        this.boundAccessKey = null;
        this.boundSecretKey = null;
        this.boundSessionToken = null;
        this.clientFactory = clientFactory;
    }

    /**
     * Creates a per-call provider that carries no AWS state at construction.
     * Region / model / dimension, credentials and {@code endpoint_override}
     * are resolved from each {@link EmbeddingRequest}'s {@code providerConfig}.
     * {@link #embedInputs(List)} (no request) is unsupported in this form.
     */
    public static BedrockEmbeddingProvider perCall() {
        return new BedrockEmbeddingProvider(BedrockEmbeddingProvider::buildClient);
    }

    /**
     * Package-private variant; every cache miss then goes through the given factory instead of
     * buildClient, while caching and request handling stay the same.
     */
    static BedrockEmbeddingProvider perCall(ClientFactory clientFactory) {
        return new BedrockEmbeddingProvider(clientFactory);
    }

    /**
     * Config-bound embed using only the construction-bound settings; returned
     * vectors are checked against the bound dimension.
     *
     * @throws EmbeddingException if the provider was built via
     * {@link #perCall()}
     */
    @Override
    public EmbeddingResult embedInputs(List<EmbeddingInput> inputs) throws EmbeddingException {
        // boundRegion is null only when the private constructor was used, so this test identifies
        // per-call instances.
        if (boundRegion == null) {
            throw new EmbeddingException("Bedrock provider was constructed for per-call use; "
                    + "call embedInputs(inputs, EmbeddingRequest) with a [region] in provider_config");
        }
        // Normally a cache hit, since the constructor built this client under the same key; it is
        // rebuilt if eviction closed it.
        BedrockRuntimeClient client = getOrCreateClient(
                boundRegion, boundEndpointOverride, boundAccessKey, boundSecretKey, boundSessionToken);
        // true turns on the dimension check, so a provider bound to 1024 that receives a 512-float
        // vector throws a mismatch error.
        return embedWith(client, inputs, boundModelId, boundDimension, true);
    }

    /**
     * Resolves region/model/dimension/credentials/endpoint from the request
     * and embeds.
     *
     * <p>The region must be present in {@code provider_config}; it never
     * falls back to the construction region. Model, dimension, credentials
     * and endpoint override fall back to the bound values when the request
     * leaves them blank or unset. The resolved client is cached by
     * {@code (region, endpoint_override, credential fingerprint)}.
     */
    @Override
    public EmbeddingResult embedInputs(List<EmbeddingInput> inputs, EmbeddingRequest request)
            throws EmbeddingException {
        // Read from the request with no fallback, even on a config-bound instance, so a bound
        // provider called this way still needs a region in the request.
        String region = request.providerConfig("region");
        if (region == null || region.isBlank()) {
            // Region is required for per-call use and has no fallback.
            throw new EmbeddingException(
                    "Bedrock provider requires [region] in provider_config");
        }
        // Checked before any client is resolved, so an invalid region never reaches Region.of or
        // adds a cache entry.
        if (!AwsRegion.isValid(region)) {
            throw new EmbeddingException("Bedrock provider " + AwsRegion.message());
        }

        // A blank request model falls back to boundModelId, which is null in per-call mode; a null
        // id fails both prefix checks and so takes the Titan text shape.
        String modelId = firstNonBlank(request.modelId(), boundModelId);
        // Any non-positive request dimension, such as 0, counts as unset and takes boundDimension.
        int dimension = request.dimensions() > 0 ? request.dimensions() : boundDimension;
        // Each credential part falls back on its own, so a request giving only access_key is
        // combined with the bound secret key and session token.
        String accessKey = firstNonBlank(request.providerConfig("access_key"), boundAccessKey);
        String secretKey = firstNonBlank(request.providerConfig("secret_key"), boundSecretKey);
        String sessionToken = firstNonBlank(request.providerConfig("session_token"), boundSessionToken);
        String endpointOverride = firstNonBlank(request.providerConfig("endpoint_override"), boundEndpointOverride);

        // All five resolved values feed the cache key, so changing any credential part or the
        // endpoint yields a separate cached client.
        BedrockRuntimeClient client = getOrCreateClient(region, endpointOverride, accessKey, secretKey, sessionToken);
        // false skips the dimension check on this path, so whatever length the model returns is
        // passed through.
        return embedWith(client, inputs, modelId, dimension, false);
    }

    /**
     * Shared embed loop. {@code checkDimension} enforces the expected dimension
     * on returned vectors; the per-call path skips it.
     */
    private EmbeddingResult embedWith(BedrockRuntimeClient client, List<EmbeddingInput> inputs,
            String modelId, int dimension, boolean checkDimension) throws EmbeddingException {
        // One InvokeModel call per input; vectors returned in input order.
        // Image inputs are only accepted by the Titan Multimodal family.
        List<float[]> vectors = new ArrayList<>(inputs.size());
        // Sum of the per-call token counts; a family response without a count adds 0.
        long totalTokens = 0;
        for (EmbeddingInput input : inputs) {
            // Checked per input just before its call, so an image later in the list aborts the
            // whole batch after earlier inputs were already sent and billed.
            if (input.hasImage() && !isTitanImage(modelId)) {
                throw new EmbeddingException("Bedrock model " + modelId
                        + " is text-only; use the Titan Multimodal family (amazon.titan-embed-image*) for images");
            }
            EmbeddingResult one = invokeOne(client, input, modelId, dimension);
            // parseEmbedding always wraps exactly one vector in List.of, so index 0 is the only
            // entry.
            float[] v = one.vectors().get(0);
            // The dimension > 0 guard skips the check when no expected size is known.
            if (checkDimension && dimension > 0 && v.length != dimension) {
                throw new EmbeddingException(
                        "embedding dimension mismatch from Bedrock model " + modelId
                        + ": expected " + dimension + ", got " + v.length);
            }
            vectors.add(v);
            totalTokens += one.totalTokens();
        }
        // Vectors keep input order because each one is appended as its call returns.
        return new EmbeddingResult(vectors, totalTokens);
    }

    @Override
    public boolean supportsImages() {
        // Reads only the bound model, so per-call instances report false even though a per-call
        // Titan Multimodal request does accept images in embedWith.
        return isTitanImage(boundModelId);
    }

    @Override
    public int maxBatchSize() {
        // Each InvokeModel call embeds a single input.
        return 1;
    }

    /** Validates a Bedrock request before any per-call AWS client resolution. */
    @Override
    public void validate(EmbeddingRequest request) throws EmbeddingException {
        // Repeats the region checks and messages of embedInputs(inputs, request); keep the two in
        // step so validation and embedding agree.
        String region = request.providerConfig("region");
        if (region == null || region.isBlank()) {
            throw new EmbeddingException("Bedrock provider requires [region] in provider_config");
        }
        if (!AwsRegion.isValid(region)) {
            throw new EmbeddingException("Bedrock provider " + AwsRegion.message());
        }
    }

    /**
     * Returns the cached {@link BedrockRuntimeClient} for the given resolution
     * fields, building and caching it on first use.
     */
    BedrockRuntimeClient getOrCreateClient(String region, String endpointOverride,
            String accessKey, String secretKey, String sessionToken) {
        // Two threads missing the same key may both call the factory; the cache keeps the first
        // published client, closes the other and returns the winner to both.
        return clients.getOrBuild(cacheKey(region, endpointOverride, accessKey, secretKey, sessionToken),
                () -> clientFactory.build(region, endpointOverride, accessKey, secretKey, sessionToken));
    }

    /**
     * Number of clients currently held in the cache's map.
     */
    int cachedClientCount() {
        return clients.size();
    }

    /**
     * Each call creates a new client with its own Apache connection pool; clients are reused only
     * through the cache.
     */
    private static BedrockRuntimeClient buildClient(String region, String endpointOverride,
            String accessKey, String secretKey, String sessionToken) {
        // Building runs with this class's loader as the thread context loader, so any lookups made
        // through the context loader while building see the classes visible to this class.
        return withContextClassLoader(() -> {
            BedrockRuntimeClientBuilder builder = BedrockRuntimeClient.builder()
                    .region(Region.of(region))
                    .credentialsProvider(buildCredentials(accessKey, secretKey, sessionToken))
                    .httpClientBuilder(ApacheHttpClient.builder()
                            .connectionTimeToLive(CONNECTION_TTL)
                            .connectionMaxIdleTime(CONNECTION_MAX_IDLE)
                            .tcpKeepAlive(true)
                            .maxConnections(POOL_MAX_CONNECTIONS)
                            .connectionTimeout(CONNECTION_TIMEOUT)
                            .socketTimeout(SOCKET_TIMEOUT))
                    .overrideConfiguration(ClientOverrideConfiguration.builder()
                            .apiCallTimeout(API_CALL_TIMEOUT)
                            .apiCallAttemptTimeout(API_CALL_ATTEMPT_TIMEOUT)
                            .build());
            // A null or blank override leaves the SDK's regional endpoint; a malformed value makes
            // URI.create throw IllegalArgumentException, which propagates uncaught out of
            // getOrCreateClient.
            if (endpointOverride != null && !endpointOverride.isBlank()) {
                builder.endpointOverride(URI.create(endpointOverride));
            }
            return builder.build();
        });
    }

    /**
     * For region us-east-1 and no override, the key is "us-east-1||" followed by the fingerprint;
     * a null override and an empty one give the same key.
     */
    static String cacheKey(String region, String endpointOverride, String accessKey,
            String secretKey, String sessionToken) {
        return region + "|" + (endpointOverride == null ? "" : endpointOverride)
                + "|" + CredentialFingerprint.of(accessKey, secretKey, sessionToken);
    }

    /**
     * The finally block restores the caller's loader even when the action throws, so the swap
     * never outlives the call.
     */
    private static <T> T withContextClassLoader(Supplier<T> action) {
        Thread thread = Thread.currentThread();
        ClassLoader original = thread.getContextClassLoader();
        try {
            thread.setContextClassLoader(BedrockEmbeddingProvider.class.getClassLoader());
            return action.get();
        } finally {
            thread.setContextClassLoader(original);
        }
    }

    /** Resolves the AWS credentials provider for the given (possibly blank) explicit credentials. */
    static AwsCredentialsProvider buildCredentials(String accessKey, String secretKey, String sessionToken) {
        return BedrockCredentials.resolve(accessKey, secretKey, sessionToken);
    }

    private EmbeddingResult invokeOne(BedrockRuntimeClient client, EmbeddingInput input, String modelId, int dimension)
            throws EmbeddingException {
        // Declares JSON for both the request and the response, and sends the body as UTF-8 bytes.
        InvokeModelRequest request = InvokeModelRequest.builder()
                .modelId(modelId)
                .contentType("application/json")
                .accept("application/json")
                .body(SdkBytes.fromUtf8String(buildRequestBody(input, modelId, dimension)))
                .build();
        try {
            // invokeModel also runs under this class's context loader, matching the conditions
            // under which the client was built.
            InvokeModelResponse response =
                    withContextClassLoader(() -> client.invokeModel(request));
            return parseEmbedding(response.body().asUtf8String(), modelId);
        } catch (EmbeddingException e) {
            // Parse failures are already EmbeddingExceptions and are rethrown unchanged, so they
            // are never marked retryable.
            throw e;
        } catch (Exception e) {
            // Throttling and service-unavailable failures are marked retryable.
            throw new EmbeddingException("Bedrock InvokeModel failed for model " + modelId, e, isRetryable(e));
        }
    }

    /** Builds the per-family JSON request body. */
    String buildRequestBody(EmbeddingInput input, String modelId, int dimension) throws EmbeddingException {
        // try-with-resources closes the builder on both the success and the failure paths.
        try (XContentBuilder b = MediaTypeRegistry.JSON.contentBuilder()) {
            // Prefix checks run in this order: Titan Multimodal, then Cohere, then everything else
            // as Titan text.
            if (isTitanImage(modelId)) {
                b.startObject();
                // Text and image may be sent together; with neither one set, the object holds at
                // most embeddingConfig.
                if (input.hasText()) {
                    b.field("inputText", input.getText());
                }
                if (input.hasImage()) {
                    b.field("inputImage", input.imageBase64());
                }
                // A dimension of 1024 adds embeddingConfig.outputEmbeddingLength 1024; 512 or 0
                // leaves it out, so no output length is requested.
                if (isSupportedTitanImageDimension(dimension)) {
                    b.startObject("embeddingConfig")
                            .field("outputEmbeddingLength", dimension)
                            .endObject();
                }
                b.endObject();
            } else if (isCohere(modelId)) {
                b.startObject();
                // Cohere takes an array even for one input, so the single text becomes the only
                // element and the response has one row.
                b.startArray("texts").value(input.getText()).endArray();
                b.field("input_type", "search_document");
                b.field("truncate", "END");
                b.endObject();
            } else {
                // Titan text shape, also used for unrecognized model ids.
                b.startObject();
                b.field("inputText", input.getText());
                // The dimension is sent as is, including the zero fallback from per-call mode.
                b.field("dimensions", dimension);
                b.field("normalize", true);
                b.endObject();
            }
            return b.toString();
        } catch (IOException e) {
            throw new EmbeddingException("failed to build Bedrock request for model " + modelId, e);
        }
    }

    /** Parses the per-family JSON response into an {@link EmbeddingResult}. */
    @SuppressWarnings("unchecked")
    EmbeddingResult parseEmbedding(String responseJson, String modelId) throws EmbeddingException {
        // The string is converted back to UTF-8 bytes because the parser is created over a byte
        // range.
        byte[] bytes = responseJson.getBytes(StandardCharsets.UTF_8);
        Map<String, Object> map;
        try (XContentParser parser = MediaTypeRegistry.JSON.xContent()
                .createParser(NamedXContentRegistry.EMPTY, DeprecationHandler.IGNORE_DEPRECATIONS, bytes, 0,
                        bytes.length)) {
            map = parser.map();
        } catch (IOException e) {
            throw new EmbeddingException("failed to parse Bedrock response for model " + modelId, e);
        }
        // Cohere returns {"embeddings":[[…]]}; Titan returns {"embedding":[…]}.
        if (isCohere(modelId)) {
            Object embeddings = map.get("embeddings");
            // Fails on a missing, non-list or empty embeddings field; only the first row is read
            // because one text was sent.
            if (!(embeddings instanceof List<?> rows) || rows.isEmpty()) {
                throw new EmbeddingException("no embeddings in Cohere response for model " + modelId);
            }
            return new EmbeddingResult(List.of(toVector(rows.get(0), modelId)), cohereBilledTokens(map));
        }
        // Every non-Cohere family reads embedding; a missing field reaches toVector as null and
        // fails there.
        return new EmbeddingResult(List.of(toVector(map.get("embedding"), modelId)), titanTextTokens(map));
    }

    /** Titan reports the input token count top-level as {@code inputTextTokenCount}. */
    private static long titanTextTokens(Map<String, Object> map) {
        Object t = map.get("inputTextTokenCount");
        // A missing or non-numeric count becomes 0 rather than failing the embed.
        return t instanceof Number n ? n.longValue() : 0L;
    }

    /**
     * Cohere reports billed usage at {@code meta.billed_units.input_tokens}.
     * Zero when the field is absent or malformed.
     */
    @SuppressWarnings("unchecked")
    private static long cohereBilledTokens(Map<String, Object> map) {
        Object meta = map.get("meta");
        if (meta instanceof Map<?, ?> m) {
            Object units = m.get("billed_units");
            if (units instanceof Map<?, ?> u) {
                Object t = u.get("input_tokens");
                return t instanceof Number n ? n.longValue() : 0L;
            }
        }
        return 0L;
    }

    @SuppressWarnings("unchecked")
    private static float[] toVector(Object node, String modelId) throws EmbeddingException {
        // Each JSON number is narrowed to float; an empty list yields a zero-length vector, which
        // only the bound path's dimension check rejects.
        if (node instanceof List<?> nums) {
            float[] v = new float[nums.size()];
            for (int i = 0; i < nums.size(); i++) {
                if (!(nums.get(i) instanceof Number n)) {
                    throw new EmbeddingException("Bedrock embedding for model " + modelId
                            + " contains a non-numeric value");
                }
                v[i] = n.floatValue();
            }
            return v;
        }
        throw new EmbeddingException("Bedrock response for model " + modelId
                + " did not contain a numeric embedding array");
    }

    /**
     * A service exception is retryable when the SDK reads it as throttling (429 or a throttling
     * error code) or it is a 503. Otherwise matches substrings of the message; a message
     * containing ThrottlingException yields true, and a null message yields false.
     */
    private static boolean isRetryable(Exception e) {
        if (e instanceof SdkServiceException service && (service.isThrottlingException() || service.statusCode() == 503)) {
            return true;
        }
        String msg = e.getMessage();
        if (msg == null) {
            return false;
        }
        return msg.contains("ThrottlingException")
                || msg.contains("ServiceUnavailable")
                || msg.contains("TooManyRequestsException");
    }

    private static boolean isCohere(String modelId) {
        return modelId != null && modelId.startsWith(COHERE_PREFIX);
    }

    /**
     * A null model id returns false from both prefix tests, which sends it down the Titan text
     * branch.
     */
    private static boolean isTitanImage(String modelId) {
        return modelId != null && modelId.startsWith(TITAN_IMAGE_PREFIX);
    }

    static boolean isSupportedTitanImageDimension(int dimension) {
        // Only these three values add embeddingConfig; any other dimension is silently left out of
        // the Titan Multimodal body.
        return dimension == 256 || dimension == 384 || dimension == 1024;
    }

    private static String firstNonBlank(String preferred, String fallback) {
        // A whitespace-only preferred value counts as blank; the fallback is returned as is, even
        // if it is null or blank itself.
        return preferred != null && !preferred.isBlank() ? preferred : fallback;
    }

    @Override
    public int dimension() {
        // 0 for per-call instances.
        return boundDimension;
    }

    @Override
    public String modelId() {
        return boundModelId;
    }

    @Override
    public String name() {
        return NAME;
    }

    /** Closes all cached AWS clients. */
    @Override
    public void close() {
        // Closes every cached client; any later embed call builds a new client into the emptied
        // cache.
        clients.close();
    }

    @FunctionalInterface
    interface ClientFactory {
        /**
         * Receives the same five values that form the cache key, so a factory must build clients
         * that depend only on them.
         */
        BedrockRuntimeClient build(String region, String endpointOverride, String accessKey,
                String secretKey, String sessionToken);
    }
}
