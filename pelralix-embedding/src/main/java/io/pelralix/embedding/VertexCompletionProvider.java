/*
 * Sends one system prompt and one user prompt to a Claude model on Vertex AI and returns the
 * generated text. The constructor validates its inputs, fixes the base URL from the location or an
 * override, filters the temperature through SamplingParameters, and picks a token source: a static
 * token, or an Application Default Credentials supplier resolved once. complete then fetches a
 * token, builds the body with requestBody, posts it to url(), and parses the reply with
 * extractText. The HttpClient and the token supplier are the state shared across calls.
 */
package io.pelralix.embedding;

import com.google.auth.oauth2.GoogleCredentials;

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
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Generates completions with a Vertex AI-hosted partner model (Claude) via the Vertex
 * {@code rawPredict} endpoint, authorized with a static access token or Google
 * Application Default Credentials. The body uses the Anthropic Messages shape and the
 * response's flat {@code content} array is concatenated into the completion text.
 *
 * <pre>
 * POST https://{location}-aiplatform.googleapis.com/v1/projects/{project}/locations/{location}
 *      /publishers/anthropic/models/{model}:rawPredict
 * Authorization: Bearer {access-token}
 * x-goog-user-project: {project}
 * {"anthropic_version":"vertex-2023-10-16","max_tokens":4096,"system":"...","messages":[...]}
 * </pre>
 *
 * <p>The {@code anthropic_version: vertex-2023-10-16} field is carried in the body,
 * not as a header.
 *
 * <p>The access token is either the static token passed to the constructor or, when
 * none is given, resolved from ADC; the global endpoint is used when no region is set.
 */
@SuppressForbidden(
    reason = "uses the JDK built-in java.net.http.HttpClient as the zero-dependency HTTP transport")
public final class VertexCompletionProvider implements CompletionProvider {

    /** Provider tag. */
    public static final String NAME = "vertex";

    /** The global endpoint used when no region is configured. */
    public static final String GLOBAL = "global";

    /** The {@code anthropic_version} value sent in the request body. */
    public static final String ANTHROPIC_VERSION = "vertex-2023-10-16";

    /**
     * OAuth scope requested for the ADC credentials, which lets the token reach Google Cloud APIs.
     */
    private static final String CLOUD_PLATFORM_SCOPE =
        "https://www.googleapis.com/auth/cloud-platform";

    private final String project;
    private final String location;
    private final String modelId;
    private final int maxTokens;
    private final Double temperature;
    private final String baseUrl;
    /**
     * Called once per complete call. For ADC it may refresh the token; for a static token it
     * returns the same string every time.
     */
    private final Supplier<String> tokenSupplier;
    private final HttpClient httpClient;

    /**
     * @param project           the GCP project billed for the call; must be non-blank
     * @param location          the region (e.g. {@code us-east5}); blank/{@code global} uses the global endpoint
     * @param modelId           the Vertex model id; must be non-blank
     * @param maxTokens         positive max tokens to generate
     * @param temperature       optional sampling temperature in [0, 1], or {@code null} for the provider default
     * @param endpointOverride  optional API base override; {@code null} for the default
     * @param staticAccessToken bearer token used directly, else the ADC supplier resolves one
     */
    public VertexCompletionProvider(String project, String location, String modelId, int maxTokens,
                                    Double temperature, String endpointOverride, String staticAccessToken) {
        if (project == null || project.isBlank()) {
            throw new IllegalArgumentException("project must be non-blank");
        }
        if (modelId == null || modelId.isBlank()) {
            throw new IllegalArgumentException("modelId must be non-blank");
        }
        if (maxTokens <= 0) {
            throw new IllegalArgumentException("maxTokens must be positive");
        }
        if (temperature != null && (temperature < 0.0 || temperature > 1.0)) {
            throw new IllegalArgumentException("temperature must be in [0, 1]");
        }
        // keyless decides both the token source below and whether an override must use https.
        boolean keyless = staticAccessToken == null || staticAccessToken.isBlank();
        boolean override = endpointOverride != null && !endpointOverride.isBlank();
        if (keyless && override) {
            // A plaintext endpoint would send the ADC bearer token over cleartext; require https.
            NodeIdentityEndpoints.requireHttps(endpointOverride);
        }
        this.project = project;
        // The stored location feeds both defaultBaseUrl and the path in url(), so a blank location
        // becomes global in both places.
        this.location = (location == null || location.isBlank()) ? GLOBAL : location;
        this.modelId = modelId;
        this.maxTokens = maxTokens;
        // Claude models that reject `temperature` get null so the field is omitted.
        this.temperature = SamplingParameters.temperatureFor(modelId, temperature);
        // With an override, a trailing slash is stripped so that url() does not produce a double
        // slash before /v1.
        this.baseUrl = override
            ? stripTrailingSlash(endpointOverride.trim()) : defaultBaseUrl(this.location);
        // The ADC path resolves credentials right here, so a constructor call without a static
        // token fails with CompletionException when no Application Default Credentials are
        // available.
        this.tokenSupplier = keyless ? adcTokenSupplier() : () -> staticAccessToken;
        this.httpClient = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(30))
            .build();
    }

    /** The Vertex API base for {@code location}: global has no region prefix. */
    static String defaultBaseUrl(String location) {
        // Example: us-east5 yields a host prefixed with us-east5-, and global yields the
        // unprefixed host.
        return GLOBAL.equals(location)
            ? "https://aiplatform.googleapis.com"
            : "https://" + location + "-aiplatform.googleapis.com";
    }

    /** The rawPredict URL for the configured project, location and model. */
    String url() {
        // Example: for project p, location global and model m, the path ends
        // /v1/projects/p/locations/global/publishers/anthropic/models/m:rawPredict.
        return baseUrl + "/v1/projects/" + project + "/locations/" + location
            + "/publishers/anthropic/models/" + modelId + ":rawPredict";
    }

    @Override
    public String modelId() {
        return modelId;
    }

    /** The configured sampling temperature, or {@code null} for the provider default. */
    public Double temperature() {
        return temperature;
    }

    @Override
    public String complete(String systemPrompt, String userPrompt) throws CompletionException {
        String token;
        try {
            // Token failures surface as RuntimeException, including the IllegalStateException
            // thrown by the ADC supplier, and are rewrapped here with the model id.
            token = tokenSupplier.get();
        } catch (RuntimeException e) {
            throw new CompletionException("failed to obtain a Vertex AI access token for model "
                + modelId, e);
        }
        // The x-goog-user-project header repeats the project used in the URL path.
        HttpRequest request = HttpRequest.newBuilder(URI.create(url()))
            .timeout(Duration.ofSeconds(120))
            .header("Content-Type", "application/json")
            .header("Authorization", "Bearer " + token)
            .header("x-goog-user-project", project)
            .POST(HttpRequest.BodyPublishers.ofString(
                requestBody(systemPrompt, userPrompt, maxTokens, temperature), StandardCharsets.UTF_8))
            .build();
        HttpResponse<String> response;
        try {
            response = httpClient.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new CompletionException("failed to call Vertex AI for model " + modelId, e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new CompletionException("interrupted calling Vertex AI for model " + modelId, e);
        }
        // Any 2xx status counts as success. Unlike the embedding provider, failures here carry no
        // retryable flag and no Retry-After value.
        if (response.statusCode() < 200 || response.statusCode() >= 300) {
            throw new CompletionException("Vertex AI returned status " + response.statusCode()
                + " for model " + modelId + ": " + ResponseSnippet.of(response.body()));
        }
        return extractText(response.body());
    }

    /** The Anthropic Messages body for Vertex, with the version carried in the body. */
    static String requestBody(String systemPrompt, String userPrompt, int maxTokens, Double temperature) {
        try (XContentBuilder b = MediaTypeRegistry.JSON.contentBuilder()) {
            b.startObject();
            b.field("anthropic_version", ANTHROPIC_VERSION);
            b.field("max_tokens", maxTokens);
            // Null means either that no temperature was configured or that SamplingParameters
            // dropped it for this model; in both cases the key is absent.
            if (temperature != null) {
                b.field("temperature", temperature.doubleValue());
            }
            // A null or blank system prompt leaves out the system key instead of sending an empty
            // one.
            if (systemPrompt != null && !systemPrompt.isBlank()) {
                b.field("system", systemPrompt);
            }
            b.startArray("messages");
            // Exactly one user message is sent, and a null user prompt becomes an empty string.
            b.startObject().field("role", "user").field("content", userPrompt == null ? "" : userPrompt).endObject();
            b.endArray();
            b.endObject();
            return b.toString();
        } catch (IOException e) {
            // CompletionException must be unchecked, since requestBody declares no throws clause.
            throw new CompletionException("failed to build the Vertex AI request", e);
        }
    }

    /** Concatenates the {@code text} blocks of Anthropic's flat {@code content} array. */
    @SuppressWarnings("unchecked")
    static String extractText(String body) {
        try (XContentParser parser = MediaTypeRegistry.JSON.xContent()
                .createParser(NamedXContentRegistry.EMPTY, DeprecationHandler.IGNORE_DEPRECATIONS, body)) {
            Map<String, Object> map = parser.map();
            Object content = map.get("content");
            if (!(content instanceof List<?> blocks)) {
                throw new CompletionException("Vertex AI response has no content: " + ResponseSnippet.of(body));
            }
            StringBuilder sb = new StringBuilder();
            for (Object block : blocks) {
                // Blocks that are not maps, are not of type text, or lack a string text value are
                // skipped, so only text content is joined, in order. Example: a text block "Hi ",
                // a block of another type, and a text block "there" give "Hi there".
                if (block instanceof Map<?, ?> m && "text".equals(m.get("type")) && m.get("text") instanceof String t) {
                    sb.append(t);
                }
            }
            // Leading and trailing whitespace is trimmed, and an empty content array returns an
            // empty string rather than failing.
            return sb.toString().trim();
        } catch (IOException | RuntimeException e) {
            // The multi-catch also catches the CompletionException thrown above, because it is a
            // RuntimeException. It is rethrown as it is, so its message is not replaced by the
            // invalid JSON one.
            if (e instanceof CompletionException ce) {
                throw ce;
            }
            throw new CompletionException("Vertex AI response is not valid JSON: " + ResponseSnippet.of(body), e);
        }
    }

    /**
     * Resolves Application Default Credentials once and hands back a supplier that
     * refreshes and returns the current bearer token.
     */
    private static Supplier<String> adcTokenSupplier() {
        GoogleCredentials credentials;
        try {
            // ADC calls run with this class's loader as the thread context class loader.
            credentials = withContextClassLoader(() ->
                GoogleCredentials.getApplicationDefault().createScoped(List.of(CLOUD_PLATFORM_SCOPE)));
        } catch (Exception e) {
            throw new CompletionException("failed to resolve Vertex AI Application Default Credentials", e);
        }
        return () -> {
            try {
                return withContextClassLoader(() -> {
                    // refreshIfExpired contacts the token server only when the cached token needs
                    // renewing; otherwise the cached token is returned.
                    credentials.refreshIfExpired();
                    return credentials.getAccessToken().getTokenValue();
                });
            } catch (Exception e) {
                // Wrapped in an unchecked exception so it can pass through Supplier.get; complete
                // catches it as a RuntimeException.
                throw new IllegalStateException("failed to refresh the Vertex AI access token", e);
            }
        };
    }

    /** An action that returns a value and may throw any exception. */
    @FunctionalInterface
    private interface Callable<T> {
        /**
         * Needed because Supplier cannot throw checked exceptions, and the credential calls
         * wrapped here throw IOException.
         */
        T call() throws Exception;
    }

    /**
     * Runs {@code action} with this class's loader as the thread context class loader,
     * restoring the original loader afterwards.
     */
    private static <T> T withContextClassLoader(Callable<T> action) throws Exception {
        Thread thread = Thread.currentThread();
        ClassLoader original = thread.getContextClassLoader();
        try {
            thread.setContextClassLoader(VertexCompletionProvider.class.getClassLoader());
            return action.call();
        } finally {
            // The finally block runs on both normal return and exception, so the caller's thread
            // never keeps this class's loader.
            thread.setContextClassLoader(original);
        }
    }

    private static String stripTrailingSlash(String url) {
        // Only a single trailing slash is removed, so an input ending in two slashes keeps one.
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    @Override
    public void close() {
        // Unlike the embedding provider's close, this one shuts the shared HttpClient down.
        httpClient.shutdownNow();
    }
}
