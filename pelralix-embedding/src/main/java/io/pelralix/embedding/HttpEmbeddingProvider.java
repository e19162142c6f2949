package io.pelralix.embedding;

import com.jayway.jsonpath.JsonPath;

import io.pelralix.common.SuppressForbidden;
import io.pelralix.core.embeddings.EmbeddingException;
import io.pelralix.core.embeddings.EmbeddingInput;
import io.pelralix.core.embeddings.EmbeddingProvider;
import io.pelralix.core.embeddings.EmbeddingRequest;
import io.pelralix.core.embeddings.EmbeddingResult;
import io.pelralix.core.xcontent.DeprecationHandler;
import io.pelralix.core.xcontent.MediaTypeRegistry;
import io.pelralix.core.xcontent.NamedXContentRegistry;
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
 * OpenAI-compatible embedding provider over a raw HTTP {@link HttpClient} POST.
 *
 * <p>Two request shapes are supported, dispatched per call:
 * <ul>
 *   <li><b>Text-only</b> (every embedding input is text):</li>
 * </ul>
 * <pre>
 * {"input":["a","b"],"model":"..."}
 *   -&gt; {"data":[{"embedding":[...]},{"embedding":[...]}],"usage":{...}}
 * </pre>
 * <ul>
 *   <li><b>Inline-bytes / multimodal</b> (a per-call input {@linkplain EmbeddingInput#hasImage() carries an image}):</li>
 * </ul>
 * <pre>
 * {"inputs":[{"text":"…","image":"&lt;base64&gt;","image_mime_type":"image/…"}],"model":"…"}
 *   -&gt; {"embeddings":[&lt;vec&gt;, …]}   (or {"data":[{"embedding":…}]} — both read through {@code response_embedding_path})
 * </pre>
 *
 * <p><b>Per-index constructor</b> ({@link #HttpEmbeddingProvider(String, String, int, String, String)}) takes the
 * endpoint, model, dimension, optional bearer key and response key up front — it stays text-only (one configured
 * model, one dimension) and serves the un-typed {@link #embedInputs(List)}.
 *
 * <p><b>Per-call instance</b> ({@link #perCall()}) reads everything from {@link EmbeddingRequest#providerConfig}
 * at each call ({@link #embedInputs(List, EmbeddingRequest)}):
 * <ul>
 *   <li>{@code [endpoint]}                 — full URL to POST to (required).</li>
 *   <li>{@code [response_embedding_path]}  — JSONPath into the response for the embeddings array;
 *       absent or blank defaults to {@link #DEFAULT_PER_CALL_RESPONSE_PATH}.</li>
 *   <li>{@code [auth_header]}              — optional full {@code Authorization} header value sent verbatim
 *       (e.g. {@code Bearer <key>}); it never appears in error messages.</li>
 *   <li>{@code [max_batch_size]}           — per-call batch size; default {@link #DEFAULT_MAX_BATCH}.
 *       A non-numeric value throws {@link EmbeddingException}.</li>
 * </ul>
 */
@SuppressForbidden(reason = "uses the JDK built-in java.net.http.HttpClient as the zero-dependency HTTP transport")
public final class HttpEmbeddingProvider implements EmbeddingProvider, AutoCloseable {

    /** Provider key dispatching to this provider. */
    public static final String NAME = "http";

    /** Response JSON key that carries the embeddings array (OpenAI shape). */
    public static final String DEFAULT_RESPONSE_PATH = "data";

    /** Default {@code [response_embedding_path]} for the per-call path. */
    public static final String DEFAULT_PER_CALL_RESPONSE_PATH = "$.embeddings";

    /** Default batch size, also reported by {@link #maxBatchSize()}. */
    static final int DEFAULT_MAX_BATCH = 50;

    /** {@code null} ⇒ this instance was built by the per-call {@link #perCall()} factory (reads request config per call). */
    private final String endpoint;
    private final String model;
    private final int dimension;
    private final String apiKey;
    private final String responsePath;
    private final HttpClient httpClient;

    /**
     * @param endpoint        the full URL to POST to
     * @param model           the model id reported by {@link #modelId()} (may be empty)
     * @param dimension       the fixed output vector dimension, must be {@code > 0}
     * @param apiKey          bearer API key, or {@code null}/blank for no auth header
     * @param responsePath    JSON response key for the embeddings array ({@code null} ⇒ {@link #DEFAULT_RESPONSE_PATH})
     */
    public HttpEmbeddingProvider(String endpoint, String model, int dimension, String apiKey, String responsePath) {
        if (endpoint == null || endpoint.isBlank()) {
            throw new IllegalArgumentException("endpoint must be non-blank");
        }
        if (dimension <= 0) {
            throw new IllegalArgumentException("dimension must be positive");
        }
        this.endpoint = endpoint;
        this.model = model == null ? "" : model;
        this.dimension = dimension;
        this.apiKey = apiKey;
        this.responsePath = (responsePath == null || responsePath.isBlank()) ? DEFAULT_RESPONSE_PATH : responsePath;
        this.httpClient = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(30)).build();
    }

    /** Per-call instance: {@link #endpoint} is {@code null} — every value is read from {@link EmbeddingRequest#providerConfig} per call. */
    private HttpEmbeddingProvider() {
        this.endpoint = null;
        this.model = "";
        this.dimension = 0;
        this.apiKey = null;
        this.responsePath = DEFAULT_RESPONSE_PATH;
        this.httpClient = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(30)).build();
    }

    /** Unconfigured per-call provider — config arrives per call via the {@link EmbeddingRequest}. */
    public static HttpEmbeddingProvider perCall() {
        return new HttpEmbeddingProvider();
    }

    @Override
    public EmbeddingResult embedInputs(List<EmbeddingInput> inputs) throws EmbeddingException {
        if (endpoint == null) {
            throw new EmbeddingException(
                "HTTP provider was constructed for per-call use; call embedInputs(inputs, EmbeddingRequest) "
                + "with an [endpoint] in provider_config");
        }
        // The un-typed path remains text-only: inline images require the typed EmbeddingRequest.
        List<String> texts = new ArrayList<>(inputs.size());
        for (EmbeddingInput in : inputs) {
            if (in.hasImage()) {
                throw new EmbeddingException("HTTP/OpenAI embeddings are text-only; use a multimodal provider (vertex/azure_vision/bedrock titan-image) for images");
            }
            texts.add(in.getText());
        }
        String requestBody = buildRequest(texts);
        String responseBody = send(requestBody);
        EmbeddingResult result = parseResponse(responseBody);
        if (result.vectors().size() != texts.size()) {
            throw new EmbeddingException(
                "embedding count mismatch from " + RedactedUrl.of(endpoint) + ": expected " + texts.size()
                    + ", got " + result.vectors().size());
        }
        for (float[] v : result.vectors()) {
            if (v.length != dimension) {
                throw new EmbeddingException(
                    "embedding dimension mismatch from " + RedactedUrl.of(endpoint)
                        + ": expected " + dimension + ", got " + v.length);
            }
        }
        return result;
    }

    /**
     * Per-call path: reads {@code [endpoint]} / {@code [response_embedding_path]} / {@code [auth_header]} /
     * {@code [max_batch_size]} from {@link EmbeddingRequest#providerConfig}, splits the inputs into
     * {@code [max_batch_size]}-sized calls, builds each body via {@link #buildInputsRequest} when any input carries
     * an image or {@link #buildTextsRequest} otherwise, and extracts the embeddings via {@link #parseByPath}.
     */
    @Override
    public EmbeddingResult embedInputs(List<EmbeddingInput> inputs, EmbeddingRequest request) throws EmbeddingException {
        String url = request.providerConfig("endpoint");
        if (url == null || url.isBlank()) {
            throw new EmbeddingException("HTTP provider requires [endpoint] in provider_config");
        }
        String reqModel = request.modelId();
        String path = request.providerConfig("response_embedding_path");
        if (path == null || path.isBlank()) {
            path = DEFAULT_PER_CALL_RESPONSE_PATH;
        }
        // [auth_header] is the full Authorization header value (e.g. "Bearer <key>") sent verbatim; error messages
        // carry only the redacted URL, never this value.
        String authHeader = request.providerConfig("auth_header");
        int maxBatch = resolveMaxBatch(request.providerConfig("max_batch_size"));
        boolean hasImage = false;
        for (EmbeddingInput in : inputs) {
            if (in.hasImage()) { hasImage = true; break; }
        }
        List<float[]> vectors = new ArrayList<>(inputs.size());
        for (int start = 0; start < inputs.size(); start += maxBatch) {
            int end = Math.min(start + maxBatch, inputs.size());
            List<EmbeddingInput> batch = inputs.subList(start, end);
            String body = hasImage ? buildInputsRequest(batch, reqModel) : buildTextsRequest(batch, reqModel);
            String responseBody = sendPerCall(url, authHeader, body);
            vectors.addAll(parseByPath(responseBody, path, batch.size(), url));
        }
        return EmbeddingResult.of(vectors);
    }

    /**
     * Resolve {@code [max_batch_size]} from the per-call {@code provider_config}: no override / blank or a
     * non-positive value ⇒ {@link #DEFAULT_MAX_BATCH}; a non-numeric value throws {@link EmbeddingException}.
     */
    private static int resolveMaxBatch(String configured) throws EmbeddingException {
        if (configured == null || configured.isBlank()) {
            return DEFAULT_MAX_BATCH;
        }
        try {
            int parsed = Integer.parseInt(configured.trim());
            return parsed > 0 ? parsed : DEFAULT_MAX_BATCH; // non-positive falls back to the default
        } catch (NumberFormatException e) {
            throw new EmbeddingException("invalid [max_batch_size] in provider_config: " + configured, e);
        }
    }

    /**
     * Text-only request body for the per-call flow: {@code {"texts":[<input_text>...],"model":<model>}}. The
     * {@code model} key is omitted when blank.
     */
    private static String buildTextsRequest(List<EmbeddingInput> inputs, String reqModel) throws EmbeddingException {
        try (var b = MediaTypeRegistry.JSON.contentBuilder()) {
            b.startObject();
            b.startArray("texts");
            for (EmbeddingInput in : inputs) {
                b.value(in.getText());
            }
            b.endArray();
            if (reqModel != null && !reqModel.isEmpty()) {
                b.field("model", reqModel);
            }
            b.endObject();
            return b.toString();
        } catch (IOException e) {
            throw new EmbeddingException("failed to build HTTP embedding request", e);
        }
    }

    /**
     * Inline-bytes request body: an {@code inputs} array carrying each input's text and base64 image. Each input's
     * text + image fields are emitted only when present; the {@code model} key is omitted when blank.
     */
    private static String buildInputsRequest(List<EmbeddingInput> inputs, String reqModel) throws EmbeddingException {
        try (var b = MediaTypeRegistry.JSON.contentBuilder()) {
            b.startObject();
            b.startArray("inputs");
            for (EmbeddingInput in : inputs) {
                b.startObject();
                if (in.hasText()) {
                    b.field("text", in.getText());
                }
                if (in.hasImage()) {
                    b.field("image", in.imageBase64());
                    b.field("image_mime_type", in.getImageMimeType());
                }
                b.endObject();
            }
            b.endArray();
            if (reqModel != null && !reqModel.isEmpty()) {
                b.field("model", reqModel);
            }
            b.endObject();
            return b.toString();
        } catch (IOException e) {
            throw new EmbeddingException("failed to build HTTP embedding request", e);
        }
    }

    /** POST {@code body} to {@code url}, sending the optional {@code Authorization} header verbatim. Never logs the key. */
    private String sendPerCall(String url, String authHeader, String body) throws EmbeddingException {
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(url))
            .timeout(Duration.ofSeconds(60))
            .header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8));
        if (authHeader != null && !authHeader.isEmpty()) {
            builder.header("Authorization", authHeader);
        }
        HttpRequest httpRequest = builder.build();
        try {
            HttpResponse<String> response = httpClient.send(httpRequest, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            if (response.statusCode() != 200) {
                // Bound + redact the logged values: the response body can echo the request or leak credentials.
                int status = response.statusCode();
                boolean retryable = status == 429 || status >= 500;   // rate-limit / server error ⇒ retryable
                throw new EmbeddingException("HTTP embedding endpoint " + RedactedUrl.of(url) + " returned status " + status
                    + ": " + ResponseSnippet.of(response.body()), retryable, RetryAfter.millis(response));
            }
            return response.body();
        } catch (IOException e) {
            throw new EmbeddingException("failed to call HTTP embedding endpoint " + RedactedUrl.of(url), e, true);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new EmbeddingException("failed to call HTTP embedding endpoint " + RedactedUrl.of(url), e, true);  // interrupted ⇒ retryable
        }
    }

    /**
     * Extract the embeddings array from {@code responseBody} at the JSONPath {@code path}. Each element is itself an
     * embedding vector or an object carrying an {@code "embedding"} key (mirrors {@link #parseResponse}'s tolerance).
     * Size-checked against {@code expected} (the inputs in this batch).
     */
    private List<float[]> parseByPath(String responseBody, String path, int expected, String url) throws EmbeddingException {
        Object node;
        try {
            node = JsonPath.read(responseBody, path);
        } catch (RuntimeException e) {
            // Malformed JSON or a path that did not resolve — both a response-shape problem.
            throw new EmbeddingException("no embeddings array at path [" + path + "] in HTTP embedding response", e);
        }
        if (!(node instanceof List<?> rows)) {
            throw new EmbeddingException("no embeddings array at path [" + path + "] in HTTP embedding response");
        }
        if (rows.size() != expected) {
            throw new EmbeddingException("embedding count mismatch: expected " + expected + ", got " + rows.size());
        }
        List<float[]> vectors = new ArrayList<>(rows.size());
        for (Object row : rows) {
            Object vectorNode = row instanceof Map<?, ?> m ? m.get("embedding") : row;
            vectors.add(toVector(vectorNode, url));
        }
        return vectors;
    }

    /** The batching ceiling ({@link #DEFAULT_MAX_BATCH} = {@code 50}). */
    @Override
    public int maxBatchSize() {
        return DEFAULT_MAX_BATCH;
    }

    @Override
    public void validate(EmbeddingRequest request) throws EmbeddingException {
        // The endpoint is the only required config; an absent/blank value is a per-call config error.
        String url = request.providerConfig("endpoint");
        if (url == null || url.isBlank()) {
            throw new EmbeddingException("HTTP provider requires [endpoint] in provider_config");
        }
    }

    private String buildRequest(List<String> texts) throws EmbeddingException {
        try (var b = MediaTypeRegistry.JSON.contentBuilder()) {
            b.startObject();
            b.startArray("input");
            for (String t : texts) {
                b.value(t);
            }
            b.endArray();
            if (!model.isEmpty()) {
                b.field("model", model);
            }
            b.endObject();
            return b.toString();
        } catch (IOException e) {
            throw new EmbeddingException("failed to build embedding request", e);
        }
    }

    private String send(String requestBody) throws EmbeddingException {
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(endpoint))
            .timeout(Duration.ofSeconds(60))
            .header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(requestBody, StandardCharsets.UTF_8));
        if (apiKey != null && !apiKey.isEmpty()) {
            builder.header("Authorization", "Bearer " + apiKey);
        }
        HttpRequest request = builder.build();

        try {
            HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            if (response.statusCode() != 200) {
                int status = response.statusCode();
                throw new EmbeddingException("embedding endpoint " + RedactedUrl.of(endpoint)
                        + " returned status " + status + ": "
                        + ResponseSnippet.of(response.body()), status == 429 || status >= 500, RetryAfter.millis(response));
            }
            return response.body();
        } catch (IOException e) {
            throw new EmbeddingException("failed to call embedding endpoint " + RedactedUrl.of(endpoint), e, true);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new EmbeddingException("failed to call embedding endpoint " + RedactedUrl.of(endpoint), e, true);  // interrupted ⇒ retryable
        }
    }

    private EmbeddingResult parseResponse(String responseBody) throws EmbeddingException {
        Map<String, Object> map;
        byte[] bytes = responseBody.getBytes(StandardCharsets.UTF_8);
        try (XContentParser parser = MediaTypeRegistry.JSON.xContent()
                .createParser(NamedXContentRegistry.EMPTY, DeprecationHandler.IGNORE_DEPRECATIONS, bytes, 0, bytes.length)) {
            map = parser.map();
        } catch (IOException e) {
            throw new EmbeddingException("failed to parse embedding response from " + RedactedUrl.of(endpoint), e);
        }

        Object node = map.get(responsePath);
        // Fallback when the configured key is absent: the default "data" path tries "embeddings", any other path tries "data".
        if (node == null) {
            node = DEFAULT_RESPONSE_PATH.equals(responsePath) ? map.get("embeddings") : map.get("data");
        }
        if (!(node instanceof List<?> rows)) {
            throw new EmbeddingException("no embeddings in response from " + RedactedUrl.of(endpoint) + ": expected array at '" + responsePath + "' or 'embeddings'");
        }

        List<float[]> vectors = new ArrayList<>(rows.size());
        for (Object row : rows) {
            // row is {"embedding": [...]} (OpenAI) or a bare [...] (some shapes) — accept either
            Object vectorNode = row instanceof Map<?, ?> m ? m.get("embedding") : row;
            vectors.add(toVector(vectorNode, endpoint));
        }
        return new EmbeddingResult(vectors, usageTokens(map));
    }

    private static long usageTokens(Map<String, Object> map) {
        // charged token count from the OpenAI-shape usage block (0 when absent)
        if (map.get("usage") instanceof Map<?, ?> usage) {
            Object total = usage.get("total_tokens");
            if (total instanceof Number n) {
                return n.longValue();
            }
            Object prompt = usage.get("prompt_tokens");
            return prompt instanceof Number n ? n.longValue() : 0L;
        }
        return 0L;
    }

    private static float[] toVector(Object node, String url) throws EmbeddingException {
        if (!(node instanceof List<?> nums)) {
            throw new EmbeddingException("embedding element from " + RedactedUrl.of(url) + " is not a numeric array");
        }
        float[] v = new float[nums.size()];
        for (int i = 0; i < nums.size(); i++) {
            Object o = nums.get(i);
            if (!(o instanceof Number n)) {
                throw new EmbeddingException("embedding element from " + RedactedUrl.of(url) + " contains a non-numeric value");
            }
            v[i] = n.floatValue();
        }
        return v;
    }

    @Override
    public void close() {
        // nothing to release
    }

    @Override
    public int dimension() {
        return dimension;
    }

    @Override
    public String modelId() {
        // The configured model; empty for the per-call instance.
        return model;
    }

    @Override
    public String name() {
        return NAME;
    }
}
