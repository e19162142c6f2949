/*
 * Sends one system/user chat exchange to an HTTP endpoint and returns the reply text. The
 * constructor validates and stores the endpoint, model, token budget, temperature and key, and
 * creates one JDK HTTP client that every complete call reuses until close shuts it down. complete
 * builds the JSON with requestBody and POSTs it. It turns transport failures and non-2xx statuses
 * into CompletionException, and otherwise passes the body to extractText, which reads
 * choices[0].message.content or choices[0].text.
 */
package io.pelralix.embedding;

import io.pelralix.common.SuppressForbidden;
import io.pelralix.core.completion.CompletionException;
import io.pelralix.core.completion.CompletionProvider;
import io.pelralix.core.xcontent.DeprecationHandler;
import io.pelralix.core.xcontent.MediaTypeRegistry;
import io.pelralix.core.xcontent.NamedXContentRegistry;
import io.pelralix.core.xcontent.XContentBuilder;
import io.pelralix.core.xcontent.XContentParser;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;

/**
 * Dependency-free completion provider that POSTs an OpenAI-compatible
 * chat-completions request to the configured endpoint.
 *
 * <p>Built on the JDK's {@link java.net.http.HttpClient}. The request body is
 * serialized and the response parsed with the core XContent API. The endpoint
 * is used as-is and is expected to already point at a chat-completions URL.
 *
 * <p>The optional API key is sent as an {@code Authorization: Bearer} header
 * only when present.
 */
@SuppressForbidden(reason = "uses the JDK built-in java.net.http.HttpClient as the zero-dependency HTTP transport")
public final class HttpCompletionProvider implements CompletionProvider {

    public static final String NAME = "http";

    private final URI endpoint;
    private final String modelId;
    private final int maxTokens;
    private final Double temperature;
    private final String apiKey;
    private final java.net.http.HttpClient httpClient;

    /**
     * @param endpoint absolute http/https chat-completions URL (required)
     * @param modelId model name to request (required)
     * @param maxTokens positive completion token budget
     * @param temperature sampling temperature in {@code [0, 2]}, or null
     * @param apiKey optional bearer token, or null/blank for none
     */
    public HttpCompletionProvider(String endpoint, String modelId, int maxTokens,
                                  Double temperature, String apiKey) {
        if (endpoint == null || endpoint.isBlank()) {
            throw new IllegalArgumentException("endpoint must be non-blank");
        }
        URI uri;
        try {
            // Surrounding whitespace is trimmed first; a malformed URL is rethrown with a fixed
            // message, dropping the original message and cause.
            uri = URI.create(endpoint.trim());
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("endpoint is not a valid URL");
        }
        if (uri.getScheme() == null
                || (!uri.getScheme().equals("http") && !uri.getScheme().equals("https"))) {
            throw new IllegalArgumentException("endpoint must be an absolute http or https URL");
        }
        if (modelId == null || modelId.isBlank()) {
            throw new IllegalArgumentException("modelId must be non-blank");
        }
        if (maxTokens <= 0) {
            throw new IllegalArgumentException("maxTokens must be positive");
        }
        // The range check applies to the argument; the stored value is what
        // SamplingParameters.temperatureFor returns for this model.
        if (temperature != null && (temperature < 0.0 || temperature > 2.0)) {
            throw new IllegalArgumentException("temperature must be in [0, 2]");
        }
        this.endpoint = uri;
        this.modelId = modelId;
        this.maxTokens = maxTokens;
        this.temperature = io.pelralix.embedding.SamplingParameters.temperatureFor(modelId, temperature);
        // A blank key becomes null, which is what complete tests before adding the Authorization
        // header.
        this.apiKey = apiKey == null || apiKey.isBlank() ? null : apiKey;
        // The 30 s limit covers connecting only; each request gets its own 120 s overall timeout
        // in complete.
        this.httpClient = java.net.http.HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(30))
                .build();
    }

    @Override
    public String modelId() {
        return modelId;
    }

    /** Temperature included in request payloads, or null if omitted. */
    public Double temperature() {
        return temperature;
    }

    @Override
    public String complete(String systemPrompt, String userPrompt) throws CompletionException {
        String body = requestBody(modelId, systemPrompt, userPrompt, maxTokens, temperature);
        java.net.http.HttpRequest.Builder request = java.net.http.HttpRequest.newBuilder(endpoint)
                .timeout(Duration.ofSeconds(120))
                .header("Content-Type", "application/json")
                .POST(java.net.http.HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8));
        if (apiKey != null) {
            request.header("Authorization", "Bearer " + apiKey);
        }
        java.net.http.HttpResponse<String> response;
        try {
            response = httpClient.send(request.build(),
                    java.net.http.HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // The endpoint goes through RedactedUrl.of before it appears in any error message.
            throw new CompletionException("failed to call completion endpoint "
                    + RedactedUrl.of(endpoint) + " for model " + modelId, e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that send cleared, so callers further up can still see
            // the interruption.
            Thread.currentThread().interrupt();
            throw new CompletionException(
                    "interrupted calling completion endpoint for model " + modelId, e);
        }
        // Only 2xx counts as success; for example a 429 or 500 throws with a snippet of the
        // response body, and nothing is retried here.
        if (response.statusCode() < 200 || response.statusCode() >= 300) {
            throw new CompletionException("completion endpoint " + RedactedUrl.of(endpoint)
                    + " returned status " + response.statusCode() + " for model " + modelId
                    + ": " + ResponseSnippet.of(response.body()));
        }
        return extractText(response.body());
    }

    /**
     * With model m, no system prompt, user prompt hi, 256 tokens and no temperature, this gives
     * {"model":"m","messages":[{"role":"user","content":"hi"}],"max_tokens":256,"stream":false}.
     */
    static String requestBody(String modelId, String systemPrompt, String userPrompt, int maxTokens, Double temperature) {
        try (XContentBuilder b = MediaTypeRegistry.JSON.contentBuilder()) {
            b.startObject();
            b.field("model", modelId);
            b.startArray("messages");
            // A blank system prompt is left out entirely rather than sent as an empty message.
            if (systemPrompt != null && !systemPrompt.isBlank()) {
                b.startObject().field("role", "system").field("content", systemPrompt).endObject();
            }
            // A null user prompt is sent as an empty string, so the messages array always holds
            // the user turn.
            b.startObject().field("role", "user").field("content",
                    userPrompt == null ? "" : userPrompt).endObject();
            b.endArray();
            b.field("max_tokens", maxTokens);
            if (temperature != null) {
                b.field("temperature", temperature.doubleValue());
            }
            b.field("stream", false);
            b.endObject();
            return b.toString();
        } catch (IOException e) {
            // This is thrown with no throws clause, so CompletionException must be unchecked.
            throw new CompletionException(
                    "failed to build completion request for model " + modelId, e);
        }
    }

    static String extractText(String body) {
        try (XContentParser parser = MediaTypeRegistry.JSON.xContent().createParser(
                NamedXContentRegistry.EMPTY, DeprecationHandler.IGNORE_DEPRECATIONS, body)) {
            Map<String, Object> map = parser.map();
            Object choices = map.get("choices");
            // Only the first choice is read; the chat message content wins, and the plain text
            // field is tried second.
            if (choices instanceof List<?> list && !list.isEmpty()
                    && list.get(0) instanceof Map<?, ?> first) {
                Object message = first.get("message");
                if (message instanceof Map<?, ?> m && m.get("content") instanceof String content) {
                    return content.trim();
                }
                // Plain completions are returned in choices[].text.
                if (first.get("text") instanceof String text) {
                    return text.trim();
                }
            }
            // Reached when choices is missing or empty, or when neither field is a string.
            throw new CompletionException(
                    "completion response has no choices[0].message.content: " + ResponseSnippet.of(body));
        } catch (IOException | RuntimeException e) {
            // The RuntimeException branch also catches this method's own CompletionException, so
            // that exception is rethrown as is and not rewrapped as invalid JSON.
            if (e instanceof CompletionException ce) {
                throw ce;
            }
            throw new CompletionException(
                    "completion response is not valid JSON: " + ResponseSnippet.of(body), e);
        }
    }

    @Override
    public void close() {
        // shutdownNow stops the shared client; any later complete call on this instance fails.
        httpClient.shutdownNow();
    }
}
