/*
 * Turns a list of text inputs into embedding vectors by calling an HTTP embeddings endpoint in
 * batches. Both public embedInputs overloads settle an endpoint, model, dimension and key, then
 * hand off to embedWith. embedWith rejects image inputs, slices the texts into batches of
 * MAX_BATCH, and runs buildRequest, send and parseResponse in that order for each batch. Vectors
 * are appended batch by batch, so the result keeps input order, and token counts are summed across
 * batches. A bound instance carries fixed settings from its constructor, while the perCall
 * instance carries none and reads everything from each EmbeddingRequest; the HttpClient is the
 * only state shared between calls.
 */
package io.pelralix.embedding;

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

/**
 * Computes embeddings over the OpenAI embeddings HTTP API
 * ({@code POST /v1/embeddings}) with a JSON body:
 *
 * <pre>
 * {@code
 * {"model": "...", "input": ["chunk 1", "chunk 2"], "dimensions": 1536}
 * }
 * </pre>
 *
 * <p>The response {@code data} array carries one {@code embedding} number array per
 * {@code input}; {@code usage.total_tokens} is surfaced via
 * {@link EmbeddingResult#totalTokens()}. Requests are sent in batches of at most
 * {@link #MAX_BATCH} inputs, so {@link #embedInputs} splits larger inputs transparently.
 *
 * <p>{@code dimensions} is only sent when a positive dimension is known; otherwise the
 * field is omitted and the model picks. A per-call provider reads the API endpoint and
 * bearer token from the request's {@code provider_config} ({@code endpoint} /
 * {@code api_key}). Rate limiting (429), 5xx responses and transport failures surface as
 * retryable {@link EmbeddingException}s.
 */
@SuppressForbidden(
    reason = "uses the JDK built-in java.net.http.HttpClient as the zero-dependency HTTP transport")
public final class OpenAiEmbeddingProvider implements EmbeddingProvider, AutoCloseable {

    /** Provider tag. */
    public static final String NAME = "openai";

    /** Default OpenAI embeddings endpoint (api.openai.com). */
    public static final String DEFAULT_ENDPOINT = "https://api.openai.com/v1/embeddings";

    /** Maximum number of inputs sent in a single request. */
    static final int MAX_BATCH = 100;

    /** Bound API endpoint; {@code null} when the provider is created per call. */
    private final String endpoint;
    /** Bound model id; blank when the provider is created per call. */
    private final String model;
    /** Bound index dimension; 0 when the provider is created per call. */
    private final int dimension;
    /** Resolved API key; {@code null} when the provider is created per call. */
    private final String apiKey;
    /**
     * Built once per instance with a 30 second connect timeout and reused by every send call; each
     * request adds its own 60 second overall timeout.
     */
    private final HttpClient httpClient;

    /**
     * Bound constructor: every value is checked here, so embedInputs(List) can rely on a non-blank
     * model, a positive dimension and a key. A null or blank endpoint falls back to
     * DEFAULT_ENDPOINT rather than failing.
     */
    public OpenAiEmbeddingProvider(String endpoint, String model, int dimension, String apiKey) {
        if (model == null || model.isBlank()) {
            throw new IllegalArgumentException("model must be non-blank");
        }
        if (dimension <= 0) {
            throw new IllegalArgumentException("dimension must be positive");
        }
        if (apiKey == null || apiKey.isBlank()) {
            throw new IllegalArgumentException("apiKey must be non-blank");
        }
        this.endpoint = (endpoint == null || endpoint.isBlank()) ? DEFAULT_ENDPOINT : endpoint;
        this.model = model;
        this.dimension = dimension;
        this.apiKey = apiKey;
        this.httpClient = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(30))
            .build();
    }

    /**
     * Builds an unbound provider for per-call use: no endpoint, model, dimension or key.
     * Callers go through {@link #perCall()}.
     */
    private OpenAiEmbeddingProvider() {
        // Leaving apiKey null is what makes embedInputs(List) refuse this instance, and the empty
        // model forces resolveModel to take the id from the request.
        this.endpoint = null;
        this.model = "";
        this.dimension = 0;
        this.apiKey = null;
        this.httpClient = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(30))
            .build();
    }

    /**
     * Zero-config per-call provider. The OpenAI API endpoint and key are
     * resolved from {@link EmbeddingRequest#providerConfig} on each call; the
     * bound {@link #model} is empty because each call carries its own
     * {@link EmbeddingRequest#modelId} and {@link EmbeddingRequest#dimensions}.
     */
    public static OpenAiEmbeddingProvider perCall() {
        return new OpenAiEmbeddingProvider();
    }

    @Override
    public EmbeddingResult embedInputs(List<EmbeddingInput> inputs) throws EmbeddingException {
        // A null key marks the per-call instance; the bound constructor never leaves it null.
        if (apiKey == null) {
            throw new EmbeddingException("OpenAI provider was constructed for per-call use; "
                + "call embedInputs(inputs, EmbeddingRequest) with an [api_key] in provider_config");
        }
        // Bound settings are used as they are and checkDimension is true, so a model returning,
        // say, 3072 floats when the dimension is 1536 fails the call.
        return embedWith(inputs, endpoint, model, dimension, apiKey, true);
    }

    @Override
    public EmbeddingResult embedInputs(List<EmbeddingInput> inputs, EmbeddingRequest request)
            throws EmbeddingException {
        // On this path the key always comes from the request, even on a bound instance; the bound
        // apiKey is not consulted.
        String key = request.providerConfig("api_key");
        if (key == null || key.isBlank()) {
            throw new EmbeddingException("OpenAI provider requires [api_key] in provider_config");
        }
        String url = request.providerConfig("endpoint");
        if (url == null || url.isBlank()) {
            url = DEFAULT_ENDPOINT;
        }
        String reqModel = resolveModel(request);
        // A positive request dimension wins; otherwise the bound dimension is used, which is 0 on
        // the per-call instance, so buildRequest then omits the dimensions field.
        int dims = request.dimensions() > 0 ? request.dimensions() : dimension;
        // checkDimension is false, so vectors of any length are returned unchanged on this path.
        return embedWith(inputs, url, reqModel, dims, key, false);
    }

    /**
     * Shared batching + per-request body builder + dim validation. {@code checkDimension}
     * requires every returned vector to match the bound dimension —
     * {@code false} for per-call requests where the dim comes from the request.
     */
    private EmbeddingResult embedWith(List<EmbeddingInput> inputs, String url, String reqModel,
                                      int dims, String key, boolean checkDimension)
            throws EmbeddingException {
        // All inputs are checked before any request is sent, so a single image input anywhere
        // fails the whole call with no HTTP traffic.
        List<String> texts = new ArrayList<>(inputs.size());
        for (EmbeddingInput in : inputs) {
            if (in.hasImage()) {
                throw new EmbeddingException("OpenAI embeddings are text-only; use a multimodal provider"
                    + " (vertex/azure_vision/bedrock titan-image) for images");
            }
            texts.add(in.getText());
        }
        List<float[]> vectors = new ArrayList<>(texts.size());
        long totalTokens = 0;
        // Worked example: 250 texts give the batches [0,100), [100,200) and [200,250), which means
        // three requests of 100, 100 and 50 inputs. An empty input list skips the loop entirely
        // and yields an empty result with 0 tokens. A failure in any batch throws and discards the
        // vectors gathered from earlier batches.
        for (int start = 0; start < texts.size(); start += MAX_BATCH) {
            int end = Math.min(start + MAX_BATCH, texts.size());
            List<String> chunk = texts.subList(start, end);
            String body = buildRequest(chunk, reqModel, dims);
            String responseBody = send(url, key, body);
            // The chunk size is passed so that parseResponse can reject a reply whose data array
            // has a different length.
            EmbeddingResult chunkResult = parseResponse(responseBody, chunk.size());
            totalTokens += chunkResult.totalTokens();
            for (float[] v : chunkResult.vectors()) {
                // The dims > 0 guard stops a zero dimension from rejecting every vector.
                if (checkDimension && dims > 0 && v.length != dims) {
                    throw new EmbeddingException("embedding dimension mismatch from OpenAI model "
                        + reqModel + ": expected " + dims + ", got " + v.length);
                }
                vectors.add(v);
            }
        }
        return new EmbeddingResult(vectors, totalTokens);
    }

    /** Builds the JSON request body for one batch of inputs. */
    private static String buildRequest(List<String> texts, String reqModel, int dims)
            throws EmbeddingException {
        // The builder is closed by try-with-resources after toString has produced the body; an
        // IOException from building is rewrapped as an EmbeddingException.
        try (XContentBuilder b = MediaTypeRegistry.JSON.contentBuilder()) {
            b.startObject();
            if (reqModel != null && !reqModel.isEmpty()) {
                b.field("model", reqModel);
            }
            b.startArray("input");
            for (String t : texts) {
                b.value(t);
            }
            b.endArray();
            if (dims > 0) {
                b.field("dimensions", dims);
            }
            b.endObject();
            return b.toString();
        } catch (IOException e) {
            throw new EmbeddingException("failed to build OpenAI embedding request", e);
        }
    }

    /** POSTs one batch and returns the raw response body. */
    private String send(String url, String key, String body) throws EmbeddingException {
        // A malformed endpoint makes URI.create throw IllegalArgumentException before any I/O, and
        // the catch blocks below do not handle it.
        HttpRequest request = HttpRequest.newBuilder(URI.create(url))
            .timeout(Duration.ofSeconds(60))
            .header("Content-Type", "application/json")
            .header("Authorization", "Bearer " + key)
            .POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8))
            .build();

        try {
            HttpResponse<String> response = httpClient.send(request,
                HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            int status = response.statusCode();
            // Any status other than exactly 200 is treated as a failure, including other 2xx
            // codes.
            if (status != 200) {
                // 429 (rate limited) and 5xx are transient and flagged retryable; the
                // server's Retry-After hint is passed along for the retry layer.
                boolean retryable = status == 429 || status >= 500;
                // RetryAfter.millis yields -1 when the header is absent or unreadable, and the
                // exception receives that value as it is. Example: a 503 with Retry-After: 5 gives
                // retryable true and 5000 ms, while a 400 gives retryable false.
                throw new EmbeddingException("OpenAI API returned status " + status + ": "
                    + ResponseSnippet.of(response.body()), retryable,
                    RetryAfter.millis(response));
            }
            return response.body();
        } catch (IOException e) {
            // Transport failures such as refused connections or timeouts are marked retryable
            // through the trailing true argument.
            throw new EmbeddingException("failed to call OpenAI embedding API at " + url, e,
                true);
        } catch (InterruptedException e) {
            // The interrupt flag is restored so that code further up the stack still sees the
            // interruption; the call is still reported as retryable.
            Thread.currentThread().interrupt();
            throw new EmbeddingException("failed to call OpenAI embedding API at " + url, e,
                true);
        }
    }

    /** Parses the vectors out of {@code data[].embedding} plus the token usage. */
    private EmbeddingResult parseResponse(String responseBody, int expected) throws EmbeddingException {
        // The parser reads the whole body into nested maps and lists, and the checks below walk
        // that structure by key.
        byte[] bytes = responseBody.getBytes(StandardCharsets.UTF_8);
        Map<String, Object> map;
        try (XContentParser parser = MediaTypeRegistry.JSON.xContent().createParser(
                NamedXContentRegistry.EMPTY,
                DeprecationHandler.IGNORE_DEPRECATIONS,
                bytes, 0, bytes.length)) {
            map = parser.map();
        } catch (IOException e) {
            throw new EmbeddingException("failed to parse OpenAI response", e);
        }
        Object data = map.get("data");
        if (!(data instanceof List<?> rows)) {
            throw new EmbeddingException("no data array in OpenAI response");
        }
        // The row count must equal the batch size. With 100 inputs sent, a 99-row reply throws
        // here rather than shifting every later vector onto the wrong input.
        if (rows.size() != expected) {
            throw new EmbeddingException("embedding count mismatch from OpenAI: expected "
                + expected + ", got " + rows.size());
        }
        List<float[]> vectors = new ArrayList<>(rows.size());
        // Rows are taken in the order the data array lists them; no index field is read.
        for (Object row : rows) {
            if (!(row instanceof Map<?, ?> entry)) {
                throw new EmbeddingException("OpenAI embedding entry is not an object");
            }
            vectors.add(toVector(entry.get("embedding")));
        }
        // Token usage is optional, so a reply without a usage object adds 0 to the running total
        // in embedWith.
        return new EmbeddingResult(vectors, usageTokens(map));
    }

    /**
     * Total tokens consumed, from {@code usage.total_tokens}, falling back to
     * {@code usage.prompt_tokens} (0 when neither is present).
     */
    @SuppressWarnings("unchecked")
    private static long usageTokens(Map<String, Object> map) {
        // Example: usage {prompt_tokens: 8} with no total_tokens returns 8. A non-numeric
        // total_tokens is skipped in the same way as a missing one.
        Object usage = map.get("usage");
        if (!(usage instanceof Map<?, ?> u)) {
            return 0;
        }
        Object total = u.get("total_tokens");
        if (total instanceof Number n) {
            return n.longValue();
        }
        Object prompt = u.get("prompt_tokens");
        return prompt instanceof Number n2 ? n2.longValue() : 0;
    }

    @SuppressWarnings("unchecked")
    private float[] toVector(Object node) throws EmbeddingException {
        // A missing embedding key arrives here as null and is rejected with the same message as a
        // non-array value.
        if (!(node instanceof List<?> nums)) {
            throw new EmbeddingException("OpenAI embedding element is not a numeric array");
        }
        float[] v = new float[nums.size()];
        for (int i = 0; i < nums.size(); i++) {
            if (!(nums.get(i) instanceof Number n)) {
                throw new EmbeddingException("OpenAI embedding element contains a non-numeric value");
            }
            // Each Number is narrowed with floatValue, so any precision beyond a float is dropped.
            v[i] = n.floatValue();
        }
        return v;
    }

    @Override
    public String name() {
        return NAME;
    }

    @Override
    public int dimension() {
        // Returns 0 on the per-call instance, which has no fixed dimension to report.
        return dimension;
    }

    @Override
    public String modelId() {
        // Empty on the per-call instance.
        return model;
    }

    @Override
    public int maxBatchSize() {
        return MAX_BATCH;
    }

    /**
     * Rejects a bad request up front — a missing {@code api_key}, an unresolvable
     * model, or a content type other than text.
     */
    @Override
    public void validate(EmbeddingRequest request) throws EmbeddingException {
        // Uses the same key rule as embedInputs(List, EmbeddingRequest), so a request that passes
        // here is not rejected there for its key.
        String key = request.providerConfig("api_key");
        if (key == null || key.isBlank()) {
            throw new EmbeddingException("OpenAI provider requires [api_key] in provider_config");
        }
        // Called only for the exception it may throw; the resolved id is discarded.
        resolveModel(request);
        String contentType = request.contentType();
        // A null content type is accepted and treated as text.
        if (contentType != null && !"text".equals(contentType)) {
            throw new EmbeddingException("OpenAI provider only supports content_type [text], got ["
                + contentType + "]");
        }
    }

    /** Per-call model: {@code modelId} when set, else the provider's bound model. */
    private String resolveModel(EmbeddingRequest request) throws EmbeddingException {
        // A non-blank request modelId overrides the bound model, and a blank one falls back to it.
        // On the per-call instance the bound model is empty, so a request without a model id
        // reaches the throw below.
        String resolved = (request.modelId() != null && !request.modelId().isBlank())
            ? request.modelId() : model;
        if (resolved == null || resolved.isBlank()) {
            throw new EmbeddingException(
                "OpenAI provider requires a model id: set the request model or bind the provider"
                    + " to a model");
        }
        return resolved;
    }

    @Override
    public void close() {
    }
}
