/*
 * Turns embedding inputs into float vectors by posting JSON to a Vertex AI predict endpoint and
 * reading the predictions back. An instance works in one of two modes. A configured instance holds
 * the project, location, model, dimension, base URL, token supplier and HTTP client, and does the
 * calls itself. A per-call instance holds only nulls; for each request it builds a configured
 * delegate, or reuses one from a cache keyed by every connection setting. Text models are sent in
 * batched calls of up to 250 instances, multimodal models in one call per input, and every call
 * fetches a bearer token, sends the request, checks the status, and checks vector counts and
 * lengths against the requested dimension.
 */
package io.pelralix.embedding;

import com.google.auth.oauth2.GoogleCredentials;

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
 * Embedding provider for Google Cloud Vertex AI, using the JDK {@link HttpClient} and
 * the built-in JSON content builder/parser. Two Vertex API families are supported, and
 * the request payload is chosen by the model id:
 *
 * <ul>
 *   <li><b>text embedding models</b> — text-only, batched: POST
 *       {@code {"instances":[{"content":"…"}, …],"parameters":{"outputDimensionality":N}}}
 *       and read {@code predictions[i].embeddings.values}.</li>
 *   <li><b>{@code multimodalembedding} models</b> — per-input, accepting text
 *       {@code {"text":"…"}} and/or a base64 image {@code {"image":{"bytesBase64Encoded":"…"}}}:
 *       POST {@code {"instances":[{…}],"parameters":{"dimension":N}}} and read
 *       {@code predictions[0].textEmbedding} / {@code .imageEmbedding}.</li>
 * </ul>
 *
 * The endpoint defaults to the regional host {@code https://LOCATION-aiplatform.googleapis.com}
 * and may be overridden. A static bearer token is used when given (e.g. from
 * {@code gcloud auth print-access-token}); otherwise Application Default Credentials are
 * resolved at construction and refreshed on demand via {@link GoogleCredentials}.
 */
@SuppressForbidden(reason = "uses the JDK built-in java.net.http.HttpClient as the zero-dependency HTTP transport")
public final class VertexEmbeddingProvider implements EmbeddingProvider, AutoCloseable {

    /**
     * Returned by name() as this provider's identifier.
     */
    public static final String NAME = "vertex";

    /**
     * OAuth scope that the Application Default Credentials are narrowed to in adcTokenSupplier
     * before any token is fetched.
     */
    static final String CLOUD_PLATFORM_SCOPE = "https://www.googleapis.com/auth/cloud-platform";

    /**
     * Maximum number of instances sent in one embedding call; larger sets are split
     * here so callers don't have to chunk. Vertex returns one embedding per instance,
     * in order, so chunking preserves positional alignment.
     */
    static final int MAX_INSTANCES_PER_CALL = 250;

    /** Substring identifying the multimodal model family; branched on to pick the payload shape. */
    static final String MULTIMODAL_FAMILY = "multimodalembedding";

    /**
     * Required provider_config key; its trimmed value goes into the request path and into the
     * x-goog-user-project header of every call.
     */
    static final String GCP_PROJECT = "gcp_project";
    /**
     * Required provider_config key; when no endpoint is overridden it also becomes the first label
     * of the default host, which is why the constructor limits it to letters, digits and hyphens.
     */
    static final String GCP_LOCATION = "gcp_location";
    /**
     * Optional provider_config key; a blank or absent value selects the default regional host
     * built from the location.
     */
    static final String ENDPOINT = "endpoint";

    /**
     * Optional provider_config key; when present it replaces ADC with a fixed token and lifts the
     * https check on an overridden endpoint.
     */
    static final String GCP_ACCESS_TOKEN = "gcp_access_token";

    /**
     * Swaps the calling thread's context class loader to this class's loader for the duration of
     * the action, so library code that looks things up through the context loader sees what this
     * class sees. The finally block restores the caller's loader even when the action throws, so
     * the swap never outlives the call.
     */
    private static <T> T withContextClassLoader(PrivilegedCallable<T> action) throws Exception {
        final Thread thread = Thread.currentThread();
        final ClassLoader original = thread.getContextClassLoader();
        try {
            thread.setContextClassLoader(VertexEmbeddingProvider.class.getClassLoader());
            return action.call();
        } finally {
            thread.setContextClassLoader(original);
        }
    }

    /** A checked-exception-throwing action run with the class-loader swap in place. */
    @FunctionalInterface
    private interface PrivilegedCallable<T> {
        /**
         * Declared to throw Exception so that credential I/O failures reach the callers, which
         * wrap them in their own exception types.
         */
        T call() throws Exception;
    }

    /** One Vertex connection (project/model/dimension/token/endpoint + http client). */
    private final String project;
    private final String location;
    private final String modelId;
    /**
     * This is both the value sent to Vertex and the exact length that every returned vector must
     * have.
     */
    private final int dimension;
    /**
     * Scheme and host with no trailing slash; send appends the versioned predict path directly
     * after it.
     */
    private final String baseUrl;
    /**
     * Called once per HTTP call. It either returns the fixed token or refreshes ADC, and it
     * signals refresh failure with an unchecked exception that send converts.
     */
    private final Supplier<String> tokenSupplier;
    /**
     * Shared by every call this instance makes; in per-call mode it and every field above are null
     * or zero.
     */
    private final HttpClient httpClient;

    // Per-call delegate cache — reuses the token-supplier + HttpClient across requests,
    // keyed by (project, location, model, dimension, endpoint, auth) — see delegateFor/cacheKey.
    private final BoundedClientCache<VertexEmbeddingProvider> perCallDelegates = new BoundedClientCache<>();

    /**
     * @param project            GCP project id (required).
     * @param location           Vertex region (required), e.g. {@code europe-west3}.
     * @param modelId            publisher model to call, e.g. {@code text-embedding-005}
     *                           (or {@code multimodalembedding@001}) (required).
     * @param dimension          requested output dimensionality ({@code outputDimensionality} /
     *                           {@code parameters.dimension} on Vertex).
     * @param endpointOverride   optional endpoint override (a regional host or a private Vertex
     *                           endpoint); blank/null → the public {@code LOCATION-aiplatform}
     *                           host for {@code location}.
     * @param staticAccessToken  optional pre-fetched access token; when set it is used
     *                           verbatim and no ADC resolution happens. Blank/null → ADC.
     */
    public VertexEmbeddingProvider(
        String project,
        String location,
        String modelId,
        int dimension,
        String endpointOverride,
        String staticAccessToken
    ) throws EmbeddingException {
        // Bad arguments throw IllegalArgumentException here; in provider-config mode, validate is
        // what reports the same problems as EmbeddingException.
        if (project == null || project.isBlank()) {
            throw new IllegalArgumentException("project must be non-blank");
        }
        if (location == null || location.isBlank()) {
            throw new IllegalArgumentException("location must be non-blank");
        }
        // The location is spliced into the host name only when no endpoint is overridden, so the
        // label check runs only then; for example "europe-west3" passes, while "a.b" or "x/y"
        // fails.
        if ((endpointOverride == null || endpointOverride.isBlank()) && isHostLabel(location) == false) {
            throw new IllegalArgumentException("location must consist only of letters, digits and hyphens");
        }
        if (modelId == null || modelId.isBlank()) {
            throw new IllegalArgumentException("modelId must be non-blank");
        }
        if (dimension <= 0) {
            throw new IllegalArgumentException("dimension must be positive");
        }
        // Without a static token the node's own ADC token is sent to the configured
        // endpoint, so an overridden endpoint must pass the https check.
        if (staticAccessToken == null || staticAccessToken.isBlank()) {
            // A blank override falls back to the default host, which is already https, so only a
            // non-blank override needs checking.
            if (endpointOverride != null && !endpointOverride.isBlank()) {
                NodeIdentityEndpoints.requireHttps(endpointOverride);
            }
        }
        this.project = project;
        this.location = location;
        this.modelId = modelId;
        this.dimension = dimension;
        // A location of "europe-west3" with no override gives a host whose first label is
        // "europe-west3-aiplatform". An override that ends in a slash loses that slash, so the
        // path joined in send has no double slash.
        this.baseUrl = (endpointOverride == null || endpointOverride.isBlank())
            ? "https://" + location + "-aiplatform.googleapis.com"
            : stripTrailingSlash(endpointOverride);
        // ADC is resolved right here, so missing or broken credentials make the constructor fail
        // with EmbeddingException instead of the first embed call.
        this.tokenSupplier = (staticAccessToken == null || staticAccessToken.isBlank())
            ? adcTokenSupplier()
            : staticTokenSupplier(staticAccessToken);
        // This bounds only connection setup; send sets a separate 60-second timeout on each
        // request.
        this.httpClient = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(30)).build();
    }

    /**
     * Per-call-mode instance: holds nothing; every call resolves the call's own
     * delegate via {@link #delegateFor} — see that method.
     */
    private VertexEmbeddingProvider() {
        // Every field is null or zero. embedInputs(List) uses the null project to detect this mode
        // and refuse the call, and dimension() and modelId() return 0 and null.
        this.project = null;
        this.location = null;
        this.modelId = null;
        this.dimension = 0;
        this.baseUrl = null;
        this.tokenSupplier = null;
        this.httpClient = null;
    }

    /** Per-call-mode instance for the provider-only plugin contract. */
    public static VertexEmbeddingProvider perCall() {
        // The returned instance can embed only through embedInputs(inputs, request), which builds
        // configured delegates on demand.
        return new VertexEmbeddingProvider();
    }

    /** A supplier that always returns the configured static bearer token (never refreshes). */
    private static Supplier<String> staticTokenSupplier(String token) {
        return () -> token;
    }

    /**
     * Resolves Application Default Credentials now and returns a supplier that
     * refreshes the access token when it expires.
     */
    private static Supplier<String> adcTokenSupplier() throws EmbeddingException {
        final GoogleCredentials credentials;
        try {
            // Resolution happens once per supplier; the same credentials object is captured by the
            // lambda below and reused for every refresh.
            credentials = withContextClassLoader(
                () -> GoogleCredentials.getApplicationDefault().createScoped(List.of(CLOUD_PLATFORM_SCOPE))
            );
        } catch (Exception e) {
            // Any failure during lookup or scoping, including finding no credentials at all, is
            // wrapped so the constructor fails with a single exception type.
            throw new EmbeddingException("failed to resolve Vertex AI Application Default Credentials", e);
        }
        return () -> {
            try {
                return withContextClassLoader(() -> {
                    // refreshIfExpired fetches a new token only when the cached one is missing or
                    // expired, so back-to-back calls normally reuse the same token.
                    credentials.refreshIfExpired();
                    return credentials.getAccessToken().getTokenValue();
                });
            } catch (Exception e) {
                // A Supplier cannot throw checked exceptions, so the failure surfaces unchecked;
                // send catches RuntimeException and rewraps it as EmbeddingException.
                throw new IllegalStateException("failed to refresh Vertex AI access token", e);
            }
        };
    }

    /**
     * Provider-config mode — all config (project/location/model/endpoint/token) from
     * the request's {@code provider_config}; one cached delegate per {@link #cacheKey}.
     */
    @Override
    public EmbeddingResult embedInputs(List<EmbeddingInput> inputs, EmbeddingRequest request)
        throws EmbeddingException {
        // The delegate owns the HTTP client and token supplier; this instance only routes the
        // call.
        return delegateFor(request).embedInputs(inputs);
    }

    /** Resolves the configured (or cached) delegate for this request's provider_config. */
    VertexEmbeddingProvider delegateFor(EmbeddingRequest request) throws EmbeddingException {
        // required trims the value, so the delegate is built with project and location stripped of
        // surrounding whitespace.
        final String project = required(request, GCP_PROJECT);
        final String location = required(request, GCP_LOCATION);
        final String modelId = request.modelId();
        if (modelId == null || modelId.isBlank()) {
            throw new EmbeddingException("Vertex provider requires a model in the request");
        }
        // The builder lambda captures the resolved values, while the endpoint and token are passed
        // raw and the constructor treats blank as absent. A constructor failure, such as a bad
        // location label, a non-https endpoint or an ADC error, propagates from here. A
        // non-positive dimension arrives as IllegalArgumentException unless validate has already
        // rejected it.
        return perCallDelegates.getOrBuild(cacheKey(request),
            () -> new VertexEmbeddingProvider(project, location, modelId, request.dimensions(),
                request.providerConfig(ENDPOINT), request.providerConfig(GCP_ACCESS_TOKEN)));
    }

    /**
     * Canonical identity of a connection: every field used to build the
     * delegate — including the auth mode via {@link CredentialFingerprint}, so two
     * definitions asking for different projects, locations, models, dimensions,
     * endpoints or tokens never collide.
     */
    static String cacheKey(EmbeddingRequest request) {
        // Nulls become empty strings, so the key always has six parts. For example, project "p",
        // location "l", model "m", dimension 768, no endpoint and no token gives "p|l|m|768||"
        // followed by CredentialFingerprint's component for the "adc" case.
        return String.join(
            "|",
            orEmpty(request.providerConfig(GCP_PROJECT)),
            orEmpty(request.providerConfig(GCP_LOCATION)),
            request.modelId() == null ? "" : request.modelId(),
            Integer.toString(request.dimensions()),
            orEmpty(request.providerConfig(ENDPOINT)),
            CredentialFingerprint.keyComponent(request.providerConfig(GCP_ACCESS_TOKEN), "static", "adc")
        );
    }

    /** Each {@code :predict} call carries at most 250 instances. */
    @Override
    public int maxBatchSize() {
        return MAX_INSTANCES_PER_CALL;
    }

    /** config-mode validation — required gcp_project/gcp_location, a model and a positive
     * dimension; the multimodal family accepts any content_type, the text-only family
     * rejects anything but text. */
    @Override
    public void validate(EmbeddingRequest request) throws EmbeddingException {
        // The return values are discarded; these calls are made only for the exception they throw.
        required(request, GCP_PROJECT);
        required(request, GCP_LOCATION);
        final String modelId = request.modelId();
        if (modelId == null || modelId.isBlank()) {
            throw new EmbeddingException("Vertex provider requires a model in the request");
        }
        if (request.dimensions() <= 0) {
            throw new EmbeddingException("Vertex provider requires a positive dimension");
        }
        // This is the same case-sensitive substring test that isMultimodal uses, so validation and
        // dispatch agree on the family. "multimodalembedding@001" counts as multimodal, and
        // "text-embedding-005" does not.
        final boolean multimodal = modelId.contains(MULTIMODAL_FAMILY);
        final String contentType = request.contentType();
        // A null content_type, or exactly "text", is accepted for either family.
        if (multimodal == false && contentType != null && "text".equals(contentType) == false) {
            // A content_type the text family cannot fulfil is rejected here rather
            // than as a Vertex error later.
            throw new EmbeddingException(
                "Vertex model ["
                    + modelId
                    + "] is text-only; use a multimodalembedding model for content_type ["
                    + contentType
                    + "]"
            );
        }
    }

    @Override
    public void close() {
        // Only the per-call cache is closed here; this instance's own httpClient field is not
        // referenced.
        perCallDelegates.close();
    }

    /** Cached connections (test seam). */
    int cachedDelegateCount() {
        return perCallDelegates.size();
    }

    private static String required(EmbeddingRequest request, String key) throws EmbeddingException {
        final String value = request.providerConfig(key);
        // Null, empty and whitespace-only values are all rejected, with the missing key named in
        // the message.
        if (value == null || value.isBlank()) {
            throw new EmbeddingException("Vertex provider requires [" + key + "] in provider_config");
        }
        // The value is trimmed, so callers always get it without surrounding whitespace.
        return value.trim();
    }

    private static String orEmpty(String value) {
        // Without this, String.join would write a null config value into the cache key as the
        // literal text "null".
        return value == null ? "" : value;
    }

    private boolean isMultimodal() {
        // The match is a plain, case-sensitive substring test anywhere in the id.
        return modelId.contains(MULTIMODAL_FAMILY);
    }

    @Override
    public EmbeddingResult embedInputs(List<EmbeddingInput> inputs) throws EmbeddingException {
        // The project is null only in per-call mode, because the public constructor rejects a null
        // project.
        if (project == null) {
            throw new EmbeddingException(
                "Vertex provider was constructed for per-call use; call "
                    + "embedInputs(inputs, EmbeddingRequest) with [gcp_project] and "
                    + "[gcp_location] in provider_config"
            );
        }
        // Multimodal models skip text batching entirely and make one call per input.
        if (isMultimodal()) {
            return embedMultimodal(inputs);
        }
        final List<String> texts = new ArrayList<>(inputs.size());
        for (EmbeddingInput in : inputs) {
            // The loop finishes before embedText runs, so a single image input fails the whole
            // batch before any request is sent.
            if (in.hasImage()) {
                throw new EmbeddingException(
                    "Vertex model " + modelId + " is text-only; use a multimodalembedding model for images"
                );
            }
            // Texts keep input order, so vector i of the result belongs to inputs i.
            texts.add(in.getText());
        }
        return embedText(texts);
    }

    /**
     * The multimodal family embeds text and images; the text family is text-only. A per-call
     * instance has no model and answers false.
     */
    @Override
    public boolean supportsImages() {
        return modelId != null && isMultimodal();
    }

    private EmbeddingResult embedText(List<String> texts) throws EmbeddingException {
        // Chunk to stay under the per-call instance cap; results are concatenated
        // in chunk order so positional alignment with `texts` is preserved. Token
        // usage is summed across chunks (entries without statistics count as 0).
        final List<float[]> vectors = new ArrayList<>(texts.size());
        long totalTokens = 0;
        // Example: 600 texts give start values 0, 250 and 500 with ends 250, 500 and 600, which
        // means three requests of 250, 250 and 100 instances. An empty list sends nothing and
        // returns an empty result with 0 tokens.
        for (int start = 0; start < texts.size(); start += MAX_INSTANCES_PER_CALL) {
            final int end = Math.min(start + MAX_INSTANCES_PER_CALL, texts.size());
            // subList returns a view into texts, and buildRequest only reads from it.
            final List<String> chunk = texts.subList(start, end);
            final String requestBody = buildRequest(chunk);
            final String responseBody = send(requestBody);
            final EmbeddingResult chunkResult = parseResponse(responseBody);
            final List<float[]> chunkVectors = chunkResult.vectors();
            // The count is checked before the dimensions. Any failure throws, and vectors already
            // collected from earlier chunks are discarded with it.
            if (chunkVectors.size() != chunk.size()) {
                throw new EmbeddingException(
                    "embedding count mismatch from Vertex model "
                        + modelId
                        + ": expected "
                        + chunk.size()
                        + ", got "
                        + chunkVectors.size()
                );
            }
            // Tokens are added only after the count check passes, so a failing chunk contributes
            // nothing.
            totalTokens += chunkResult.totalTokens();
            for (float[] v : chunkVectors) {
                if (v.length != dimension) {
                    throw new EmbeddingException(
                        "embedding dimension mismatch from Vertex model "
                            + modelId
                            + ": expected "
                            + dimension
                            + ", got "
                            + v.length
                    );
                }
                vectors.add(v);
            }
        }
        return new EmbeddingResult(vectors, totalTokens);
    }

    /**
     * Embeds per input — one instance per call, carrying {@code {"text":…}} and/or
     * {@code {"image":{"bytesBase64Encoded":…}}}, with {@code parameters.dimension}
     * as the output dimensionality; the image embedding is read when the input has an
     * image, the text embedding otherwise.
     */
    private EmbeddingResult embedMultimodal(List<EmbeddingInput> inputs) throws EmbeddingException {
        final List<float[]> vectors = new ArrayList<>(inputs.size());
        for (EmbeddingInput input : inputs) {
            final String requestBody = buildMultimodalRequest(input);
            final String responseBody = send(requestBody);
            // hasImage picks which response field is read, so an input carrying both text and an
            // image yields only its image embedding.
            final float[] v = parseMultimodalResponse(responseBody, input.hasImage());
            if (v.length != dimension) {
                throw new EmbeddingException(
                    "embedding dimension mismatch from Vertex model "
                        + modelId
                        + ": expected "
                        + dimension
                        + ", got "
                        + v.length
                );
            }
            vectors.add(v);
        }
        // No token statistics are read on this path.
        return EmbeddingResult.of(vectors);
    }

    private String buildMultimodalRequest(EmbeddingInput input) throws EmbeddingException {
        try (XContentBuilder b = MediaTypeRegistry.JSON.contentBuilder()) {
            b.startObject();
            b.startArray("instances").startObject();
            // An input with neither text nor an image produces an empty instance object, which is
            // sent as it is.
            if (input.hasText()) {
                b.field("text", input.getText());
            }
            if (input.hasImage()) {
                b.startObject("image").field("bytesBase64Encoded", input.imageBase64()).endObject();
            }
            b.endObject().endArray();
            // The multimodal family names this parameter "dimension", whereas buildRequest uses
            // outputDimensionality for the text family.
            b.startObject("parameters").field("dimension", dimension).endObject();
            b.endObject();
            return b.toString();
        } catch (IOException e) {
            throw new EmbeddingException("failed to build Vertex multimodal request for model " + modelId, e);
        }
    }

    private float[] parseMultimodalResponse(String responseBody, boolean hasImage) throws EmbeddingException {
        // The body is re-encoded to UTF-8 bytes because the parser reads bytes; the same parse
        // steps appear in parseResponse.
        final byte[] bytes = responseBody.getBytes(StandardCharsets.UTF_8);
        final Map<String, Object> map;
        try (
            XContentParser parser = MediaTypeRegistry.JSON.xContent()
                .createParser(NamedXContentRegistry.EMPTY, DeprecationHandler.IGNORE_DEPRECATIONS, bytes, 0, bytes.length)
        ) {
            map = parser.map();
        } catch (IOException e) {
            throw new EmbeddingException("failed to parse Vertex response for model " + modelId, e);
        }
        final Object predictions = map.get("predictions");
        // Only the first prediction is read, since each request carried exactly one instance; any
        // further entries are ignored.
        if (!(predictions instanceof List<?> rows && rows.isEmpty() == false)) {
            throw new EmbeddingException("no predictions in Vertex response for model " + modelId);
        }
        if (!(rows.get(0) instanceof Map<?, ?> prediction)) {
            throw new EmbeddingException("Vertex prediction for model " + modelId + " is not an object");
        }
        final String key = hasImage ? "imageEmbedding" : "textEmbedding";
        final Object embedding = prediction.get(key);
        if (embedding == null) {
            throw new EmbeddingException("Vertex prediction for model " + modelId + " has no " + key);
        }
        // toVector rejects anything other than a list of numbers, so an embedding of any other
        // shape fails here.
        return toVector(embedding);
    }

    private String buildRequest(List<String> texts) throws EmbeddingException {
        try (XContentBuilder b = MediaTypeRegistry.JSON.contentBuilder()) {
            b.startObject();
            b.startArray("instances");
            for (String t : texts) {
                b.startObject().field("content", t).endObject();
            }
            b.endArray();
            b.startObject("parameters").field("outputDimensionality", dimension).endObject();
            b.endObject();
            return b.toString();
        } catch (IOException e) {
            throw new EmbeddingException("failed to build Vertex request for model " + modelId, e);
        }
    }

    private String send(String requestBody) throws EmbeddingException {
        final String token;
        try {
            // The token is fetched for every request, so an ADC token that expires in the middle
            // of a batch is refreshed before the next chunk.
            token = tokenSupplier.get();
        } catch (RuntimeException e) {
            throw new EmbeddingException("failed to obtain Vertex AI access token for model " + modelId, e);
        }
        // Example: project p, location l and model m give baseUrl followed by
        // /v1/projects/p/locations/l/publishers/google/models/m:predict.
        final String url = baseUrl
            + "/v1/projects/"
            + project
            + "/locations/"
            + location
            + "/publishers/google/models/"
            + modelId
            + ":predict";
        // The 60-second timeout covers waiting for the response, on top of the client's 30-second
        // connect timeout.
        final HttpRequest request = HttpRequest.newBuilder(URI.create(url))
            .timeout(Duration.ofSeconds(60))
            .header("Content-Type", "application/json")
            .header("Authorization", "Bearer " + token)
            // The embedding model lives in `project`; route quota/billing to it.
            .header("x-goog-user-project", project)
            .POST(HttpRequest.BodyPublishers.ofString(requestBody, StandardCharsets.UTF_8))
            .build();
        try {
            final HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            final int status = response.statusCode();
            // Any status outside 2xx is an error. 429 and every status of 500 or above are flagged
            // retryable, together with any delay RetryAfter reads from the response, so 503 is
            // retryable while 400 or 403 is not.
            if (status < 200 || status >= 300) {
                final boolean retryable = status == 429 || status >= 500;
                throw new EmbeddingException(
                    "Vertex endpoint for model "
                        + modelId
                        + " returned status "
                        + status
                        + ": "
                        + snippet(response.body()),
                    retryable,
                    RetryAfter.millis(response)
                );
            }
            return response.body();
        } catch (IOException e) {
            // Transport failures are always marked retryable.
            throw new EmbeddingException("failed to call Vertex endpoint for model " + modelId, e, true);
        } catch (InterruptedException e) {
            // The interrupt flag is restored so that code further up the stack can still see the
            // interruption.
            Thread.currentThread().interrupt();
            throw new EmbeddingException("failed to call Vertex endpoint for model " + modelId, e, true);
        }
    }

    /** Walks {@code {"predictions":[{"embeddings":{"values":[…]}}, …]}}. */
    private EmbeddingResult parseResponse(String responseBody) throws EmbeddingException {
        final byte[] bytes = responseBody.getBytes(StandardCharsets.UTF_8);
        final Map<String, Object> map;
        try (
            XContentParser parser = MediaTypeRegistry.JSON.xContent()
                .createParser(NamedXContentRegistry.EMPTY, DeprecationHandler.IGNORE_DEPRECATIONS, bytes, 0, bytes.length)
        ) {
            map = parser.map();
        } catch (IOException e) {
            throw new EmbeddingException("failed to parse Vertex response for model " + modelId, e);
        }

        final Object predictions = map.get("predictions");
        // A missing or non-list predictions field falls through to the throw below. An empty list
        // returns an empty result, which embedText then reports as a count mismatch for a
        // non-empty chunk.
        if (predictions instanceof List<?> rows) {
            final List<float[]> vectors = new ArrayList<>(rows.size());
            long totalTokens = 0;
            for (Object row : rows) {
                if (!(row instanceof Map<?, ?> prediction)) {
                    throw new EmbeddingException("Vertex prediction for model " + modelId + " is not an object");
                }
                final Object embeddings = prediction.get("embeddings");
                if (!(embeddings instanceof Map<?, ?> embeddingsMap)) {
                    throw new EmbeddingException("Vertex prediction for model " + modelId + " has no embeddings object");
                }
                // A missing values entry reaches toVector as null and is rejected there.
                vectors.add(toVector(embeddingsMap.get("values")));
                // statistics is optional; a missing entry adds 0.
                totalTokens += tokenCount(embeddingsMap.get("statistics"));
            }
            return new EmbeddingResult(vectors, totalTokens);
        }
        throw new EmbeddingException("no predictions in Vertex response for model " + modelId);
    }

    /** {@code embeddings.statistics.token_count}, or 0 when the response omits it. */
    private static long tokenCount(Object statistics) {
        if (statistics instanceof Map<?, ?> stats) {
            final Object count = stats.get("token_count");
            // Any numeric type is accepted, and a fractional count is truncated by longValue.
            if (count instanceof Number n) {
                return n.longValue();
            }
        }
        return 0;
    }

    private float[] toVector(Object node) throws EmbeddingException {
        if (node instanceof List<?> nums) {
            // An empty list yields a zero-length vector, which the callers' length check against
            // the positive dimension then rejects.
            final float[] v = new float[nums.size()];
            for (int i = 0; i < nums.size(); i++) {
                if (nums.get(i) instanceof Number n) {
                    // Doubles are narrowed to float, so any precision beyond float is dropped.
                    v[i] = n.floatValue();
                } else {
                    throw new EmbeddingException("Vertex embedding for model " + modelId + " contains a non-numeric value");
                }
            }
            return v;
        }
        throw new EmbeddingException("Vertex embedding for model " + modelId + " did not contain a numeric values array");
    }

    /** True when {@code value} is usable as a single DNS label (letters, digits, hyphens). */
    private static boolean isHostLabel(String value) {
        // Only ASCII letters count, so accented letters fail. An empty string would return true,
        // but the constructor's blank check runs first.
        for (int i = 0; i < value.length(); i++) {
            final char c = value.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '-') {
                continue;
            }
            return false;
        }
        return true;
    }

    private static String stripTrailingSlash(String url) {
        // Only a single trailing slash is removed; "x//" becomes "x/".
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    private static String snippet(String body) {
        // Error messages take their body text from ResponseSnippet instead of the raw response
        // body.
        return ResponseSnippet.of(body);
    }

    @Override
    public int dimension() {
        // 0 for a per-call instance.
        return dimension;
    }

    @Override
    public String modelId() {
        // null for a per-call instance.
        return modelId;
    }

    @Override
    public String name() {
        return NAME;
    }
}
