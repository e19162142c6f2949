// Replaces the cloud model services (OpenAI, Azure OpenAI, Azure AI Vision, Bedrock, Vertex AI and
// generic HTTP embedding and chat endpoints) on loopback, for the tests and the example. It is not
// any of those services: every answer is computed from the request.
package io.pelralix.modelserver;

import com.fasterxml.jackson.core.JacksonException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A loopback HTTP server that answers the request shapes of the cloud embedding and completion
 * services. An embedding is computed from hashed character trigrams of the text (or byte trigrams
 * of an image), normalised, so that related texts come out closer than unrelated ones; its
 * dimension is the one the request asks for, else the server's default. A completion restates the
 * prompt. A request without the server's key (as a bearer token, an {@code api-key} or
 * {@code Ocp-Apim-Subscription-Key} header, or the access key of an AWS signature) is answered 401.
 */
public final class ModelServer implements AutoCloseable {

    private static final ObjectMapper JSON = new ObjectMapper();

    private final HttpServer server;
    private final String key;
    private final int defaultDimension;
    /** A status and Retry-After value to answer the next requests with, and how many are left. */
    private final AtomicReference<String[]> nextFailure = new AtomicReference<>();
    private final AtomicInteger failuresLeft = new AtomicInteger();

    private ModelServer(String key, int defaultDimension) throws IOException {
        this.key = key;
        this.defaultDimension = defaultDimension;
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts a server on a free loopback port. */
    public static ModelServer start(String key, int defaultDimension) throws IOException {
        return new ModelServer(key, defaultDimension);
    }

    /** The server's base URL, such as {@code http://127.0.0.1:40123}. */
    public String baseUrl() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    }

    /** Answers the next {@code times} requests with {@code status} and, when not null, a Retry-After header. */
    public void failNext(int status, String retryAfter, int times) {
        nextFailure.set(new String[] {Integer.toString(status), retryAfter});
        failuresLeft.set(times);
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            try {
                respond(exchange);
            } catch (RuntimeException | JacksonException e) {
                send(exchange, 400, Map.of("error", Map.of("message", String.valueOf(e.getMessage()))));
            }
        }
    }

    private void respond(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String[] failure = failuresLeft.getAndUpdate(n -> Math.max(0, n - 1)) > 0 ? nextFailure.get() : null;
        if (failure != null) {
            if (failure[1] != null) {
                exchange.getResponseHeaders().add("Retry-After", failure[1]);
            }
            send(exchange, Integer.parseInt(failure[0]), Map.of("error", Map.of("message", "failing as told")));
            return;
        }
        if (!authorized(exchange)) {
            send(exchange, 401, Map.of("error", Map.of("message", "invalid credentials")));
            return;
        }
        String path = URLDecoder.decode(exchange.getRequestURI().getRawPath(), StandardCharsets.UTF_8);
        Object answer = answer(path, exchange.getRequestHeaders().getFirst("Content-Type"), body);
        if (answer == null) {
            send(exchange, 404, Map.of("error", Map.of("message", "no such route: " + path)));
        } else {
            send(exchange, 200, answer);
        }
    }

    private boolean authorized(HttpExchange exchange) {
        var headers = exchange.getRequestHeaders();
        String authorization = headers.getFirst("Authorization");
        // For an AWS signature, only the access key in the Credential part is matched and the
        // signature itself is never checked, whereas AWS rejects a request whose signature does
        // not match.
        return ("Bearer " + key).equals(authorization)
            || key.equals(headers.getFirst("api-key"))
            || key.equals(headers.getFirst("Ocp-Apim-Subscription-Key"))
            || (authorization != null && authorization.startsWith("AWS4-HMAC-SHA256")
                && authorization.contains("Credential=" + key + "/"));
    }

    /** The answer to a route, or null for an unknown one. */
    @SuppressWarnings("unchecked")
    private Object answer(String path, String contentType, byte[] body) throws IOException {
        if (path.endsWith("/computervision/retrieval:vectorizeImage")) {
            // The content type is ignored and the whole body is embedded as image bytes, so a JSON
            // body naming an image URL, which Azure AI Vision would fetch, is hashed as it stands.
            // The dimension is always the server default, whatever model the query names.
            return Map.of("modelVersion", "stand-in", "vector", embed(body, defaultDimension));
        }
        Map<String, Object> request = body.length == 0 ? Map.of() : JSON.readValue(body, Map.class);
        if (path.endsWith("/computervision/retrieval:vectorizeText")) {
            return Map.of("modelVersion", "stand-in", "vector", embed((String) request.get("text"), defaultDimension));
        }
        if (path.startsWith("/model/") && path.endsWith("/invoke")) {
            return bedrockInvoke(path.substring("/model/".length(), path.length() - "/invoke".length()), request);
        }
        if (path.startsWith("/model/") && path.endsWith("/converse")) {
            return bedrockConverse(request);
        }
        if (path.contains("/publishers/google/models/") && path.endsWith(":predict")) {
            return vertexPredict(request);
        }
        if (path.contains("/publishers/anthropic/models/") && path.endsWith(":rawPredict")) {
            String prompt = (String) ((Map<String, Object>) ((List<Object>) request.get("messages")).get(0)).get("content");
            return Map.of("type", "message", "role", "assistant",
                "content", List.of(Map.of("type", "text", "text", reply((String) request.get("system"), prompt))));
        }
        if (path.endsWith("/chat/completions")) {
            return chat(request);
        }
        if (path.endsWith("/embeddings") || path.endsWith("/embed")) {
            return embeddings(request);
        }
        return null;
    }

    /** OpenAI-shaped for an {@code input} body, {@code {"embeddings": [...]}} for {@code texts} or {@code inputs}. */
    @SuppressWarnings("unchecked")
    private Object embeddings(Map<String, Object> request) {
        int dimension = request.get("dimensions") instanceof Number n ? n.intValue() : defaultDimension;
        // OpenAI also accepts a single string as input. Here only a list takes this branch, and a
        // string input falls to the inputs loop below, which meets null and is answered 400.
        if (request.get("input") instanceof List<?> texts) {
            List<Object> data = new ArrayList<>();
            int tokens = 0;
            for (int i = 0; i < texts.size(); i++) {
                String text = (String) texts.get(i);
                data.add(Map.of("object", "embedding", "index", i, "embedding", embed(text, dimension)));
                tokens += tokens(text);
            }
            return Map.of("object", "list", "data", data, "usage", Map.of("prompt_tokens", tokens, "total_tokens", tokens));
        }
        List<Object> vectors = new ArrayList<>();
        if (request.get("texts") instanceof List<?> texts) {
            texts.forEach(text -> vectors.add(embed((String) text, dimension)));
        } else {
            for (Object input : (List<Object>) request.get("inputs")) {
                Map<String, Object> one = (Map<String, Object>) input;
                vectors.add(one.get("image") instanceof String image
                    ? embed(Base64.getDecoder().decode(image), dimension) : embed((String) one.get("text"), dimension));
            }
        }
        return Map.of("embeddings", vectors);
    }

    @SuppressWarnings("unchecked")
    private Object bedrockInvoke(String modelId, Map<String, Object> request) {
        if (modelId.startsWith("cohere.")) {
            List<Object> texts = (List<Object>) request.get("texts");
            List<Object> vectors = new ArrayList<>();
            texts.forEach(text -> vectors.add(embed((String) text, defaultDimension)));
            // Cohere on Bedrock bills the tokens of all texts, but input_tokens here counts only
            // the whitespace-separated words of the first text.
            return Map.of("embeddings", vectors, "texts", texts,
                "meta", Map.of("billed_units", Map.of("input_tokens", tokens((String) texts.get(0)))));
        }
        int dimension = request.get("dimensions") instanceof Number n ? n.intValue()
            : request.get("embeddingConfig") instanceof Map<?, ?> config ? ((Number) config.get("outputEmbeddingLength")).intValue()
            : defaultDimension;
        String text = (String) request.get("inputText");
        List<Float> vector = request.get("inputImage") instanceof String image
            ? embed(Base64.getDecoder().decode(image), dimension) : embed(text, dimension);
        return Map.of("embedding", vector, "inputTextTokenCount", text == null ? 0 : tokens(text));
    }

    @SuppressWarnings("unchecked")
    private Object bedrockConverse(Map<String, Object> request) {
        // Only the first message and its first content block are read, and usage counts words
        // rather than model tokens, whereas Bedrock's Converse takes the whole conversation.
        Map<String, Object> message = (Map<String, Object>) ((List<Object>) request.get("messages")).get(0);
        String prompt = (String) ((Map<String, Object>) ((List<Object>) message.get("content")).get(0)).get("text");
        String system = request.get("system") instanceof List<?> blocks && !blocks.isEmpty()
            ? (String) ((Map<String, Object>) blocks.get(0)).get("text") : null;
        String text = reply(system, prompt);
        return Map.of("output", Map.of("message", Map.of("role", "assistant", "content", List.of(Map.of("text", text)))),
            "stopReason", "end_turn", "metrics", Map.of("latencyMs", 1),
            "usage", Map.of("inputTokens", tokens(prompt), "outputTokens", tokens(text), "totalTokens", tokens(prompt) + tokens(text)));
    }

    @SuppressWarnings("unchecked")
    private Object vertexPredict(Map<String, Object> request) {
        Map<String, Object> parameters = (Map<String, Object>) request.getOrDefault("parameters", Map.of());
        Object asked = parameters.containsKey("outputDimensionality") ? parameters.get("outputDimensionality") : parameters.get("dimension");
        int dimension = asked instanceof Number n ? n.intValue() : defaultDimension;
        List<Object> predictions = new ArrayList<>();
        for (Object instance : (List<Object>) request.get("instances")) {
            Map<String, Object> one = (Map<String, Object>) instance;
            if (one.get("content") instanceof String content) {
                predictions.add(Map.of("embeddings", Map.of("values", embed(content, dimension),
                    "statistics", Map.of("token_count", tokens(content), "truncated", false))));
            } else {
                Map<String, Object> prediction = new LinkedHashMap<>();
                if (one.get("text") instanceof String text) {
                    prediction.put("textEmbedding", embed(text, dimension));
                }
                if (one.get("image") instanceof Map<?, ?> image) {
                    prediction.put("imageEmbedding", embed(Base64.getDecoder().decode((String) image.get("bytesBase64Encoded")), dimension));
                }
                predictions.add(prediction);
            }
        }
        return Map.of("predictions", predictions);
    }

    @SuppressWarnings("unchecked")
    private Object chat(Map<String, Object> request) {
        String system = null;
        String prompt = "";
        // Only the last non-system message becomes the prompt, and each content must be a plain
        // string. OpenAI's chat also takes earlier turns and lists of content parts, which here
        // end in a cast failure answered 400.
        for (Object message : (List<Object>) request.get("messages")) {
            Map<String, Object> one = (Map<String, Object>) message;
            if ("system".equals(one.get("role"))) {
                system = (String) one.get("content");
            } else {
                prompt = (String) one.get("content");
            }
        }
        return Map.of("object", "chat.completion", "model", String.valueOf(request.get("model")),
            "choices", List.of(Map.of("index", 0, "finish_reason", "stop",
                "message", Map.of("role", "assistant", "content", reply(system, prompt)))));
    }

    /** A stand-in answer built from the prompt. */
    private static String reply(String system, String prompt) {
        return (system == null || system.isBlank() ? "" : "(" + system.strip() + ") ") + "You asked: " + prompt.strip();
    }

    private static int tokens(String text) {
        return text.isBlank() ? 0 : text.strip().split("\\s+").length;
    }

    /** Hashed trigrams of the lower-cased text, padded with a space at both ends. */
    static List<Float> embed(String text, int dimension) {
        if (text == null) {
            throw new IllegalArgumentException("an input holds neither text nor image");
        }
        return embed((" " + text.toLowerCase(java.util.Locale.ROOT) + " ").getBytes(StandardCharsets.UTF_8), dimension);
    }

    /** Each trigram adds one to a bucket chosen by its FNV-1a hash, signed by another bit of it. */
    static List<Float> embed(byte[] bytes, int dimension) {
        double[] sums = new double[dimension];
        for (int i = 0; i + 3 <= Math.max(bytes.length, 3); i++) {
            int hash = 0x811c9dc5;
            for (int j = i; j < Math.min(i + 3, bytes.length); j++) {
                hash = (hash ^ (bytes[j] & 0xff)) * 0x01000193;
            }
            sums[Math.floorMod(hash, dimension)] += (hash & 0x40000000) == 0 ? 1 : -1;
        }
        double norm = 0;
        for (double sum : sums) {
            norm += sum * sum;
        }
        List<Float> vector = new ArrayList<>(dimension);
        for (double sum : sums) {
            vector.add((float) (norm == 0 ? 0 : sum / Math.sqrt(norm)));
        }
        return vector;
    }

    private static void send(HttpExchange exchange, int status, Object answer) throws IOException {
        byte[] bytes = JSON.writeValueAsBytes(answer);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
