/*
 * Exercises each embedding and completion provider against one local model server that is started
 * once for the whole class. The checks cover vector counts, dimensions and input order, with
 * related texts required to score closer than unrelated ones. Error paths are tested too: status
 * codes in messages, whether a failure is retryable, and the delay a rate limit asks for. Messages
 * must also keep keys, passwords and query tokens out. All tests share the static server, so any
 * failures queued on it with failNext must not reach a later test. The last test calls the
 * redaction, snippet and fingerprint helpers directly.
 */
package io.pelralix.embedding;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.pelralix.core.completion.CompletionException;
import io.pelralix.core.completion.CompletionProvider;
import io.pelralix.core.embeddings.EmbeddingException;
import io.pelralix.core.embeddings.EmbeddingInput;
import io.pelralix.core.embeddings.EmbeddingProvider;
import io.pelralix.core.embeddings.EmbeddingRequest;
import io.pelralix.core.embeddings.EmbeddingResult;
import io.pelralix.modelserver.ModelServer;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ProvidersTest {

    /**
     * The key the server is started with; providers built with "wrong" in its place must be
     * refused.
     */
    private static final String KEY = "test-key";
    /**
     * The dimension the server is started with; tests that ask for 8, 12, 24, 128, 256 or 384
     * expect vectors of the size they request instead.
     */
    private static final int DIM = 16;
    /**
     * The first two texts share most words and the third shares none, so assertTextVectors can
     * require cosine(0, 1) to be greater than cosine(0, 2).
     */
    private static final List<EmbeddingInput> TEXTS = List.of(EmbeddingInput.text("the quick brown fox"),
            EmbeddingInput.text("the quick brown foxes"), EmbeddingInput.text("completely unrelated words"));
    /**
     * Arbitrary bytes labelled image/png; the tests only check how many vectors come back and how
     * long they are, never that the bytes decode.
     */
    private static final byte[] IMAGE = "not really a png, but bytes all the same".getBytes();

    /**
     * Shared by every test method; it is set in start and closed in stop.
     */
    private static ModelServer server;

    @BeforeAll
    static void start() throws Exception {
        server = ModelServer.start(KEY, DIM);
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    /**
     * Products are taken in float and summed in double; a shorter b throws, and a zero vector
     * gives NaN, which makes any comparison false. Example: (1, 0) against (1, 1) gives dot 1, na
     * 1, nb 2, so the result is 1/√2 ≈ 0.707.
     */
    private static double cosine(float[] a, float[] b) {
        double dot = 0;
        double na = 0;
        double nb = 0;
        for (int i = 0; i < a.length; i++) {
            dot += a[i] * b[i];
            na += a[i] * a[i];
            nb += b[i] * b[i];
        }
        return dot / Math.sqrt(na * nb);
    }

    /** One vector per input of the given dimension, in input order: related texts come out closer. */
    private static void assertTextVectors(EmbeddingResult result, int dimension) {
        // One vector for each of the three TEXTS entries, in input order.
        assertEquals(3, result.vectors().size());
        for (float[] v : result.vectors()) {
            assertEquals(dimension, v.length);
        }
        assertTrue(cosine(result.vectors().get(0), result.vectors().get(1)) > cosine(result.vectors().get(0), result.vectors().get(2)));
    }

    @Test
    void openAiEmbeddings() {
        // Bound provider: the endpoint, model, dimension 8 and key are all fixed when it is built.
        try (OpenAiEmbeddingProvider provider = new OpenAiEmbeddingProvider(server.baseUrl() + "/v1/embeddings",
                "text-embedding-3-small", 8, KEY)) {
            assertTextVectors(provider.embedInputs(TEXTS), 8);
            // The per-call provider takes its endpoint and key from the request's option map, and
            // the dimension 12 from the request itself.
            assertTextVectors(OpenAiEmbeddingProvider.perCall().embedInputs(TEXTS, new EmbeddingRequest("m", 12, "text",
                    Map.of("endpoint", server.baseUrl() + "/v1/embeddings", "api_key", KEY))), 12);
        }
    }

    @Test
    void azureOpenAiEmbeddings() {
        try (AzureEmbeddingProvider provider = new AzureEmbeddingProvider(server.baseUrl(), "embed", DIM, null, KEY)) {
            assertTextVectors(provider.embedInputs(TEXTS), DIM);
            // This provider embeds text only, so an image input must fail with an
            // EmbeddingException.
            assertThrows(EmbeddingException.class, () -> provider.embedInputs(List.of(EmbeddingInput.image(IMAGE, "image/png"))));
        }
    }

    @Test
    void azureVisionTextAndImageEmbeddings() {
        // Unlike the Azure OpenAI provider above, this one must accept both text and image inputs.
        try (AzureVisionEmbeddingProvider provider = new AzureVisionEmbeddingProvider(server.baseUrl(), DIM, null, null, KEY)) {
            assertTextVectors(provider.embedInputs(TEXTS), DIM);
            EmbeddingResult image = provider.embedInputs(List.of(EmbeddingInput.image(IMAGE, "image/png")));
            assertEquals(DIM, image.vectors().get(0).length);
        }
    }

    private static BedrockEmbeddingProvider bedrock(String modelId, int dimension) {
        // The last three arguments carry the credentials; wrongKeyIsRefusedWithoutLeakingSecrets
        // swaps KEY for "wrong" here to get a refusal.
        return new BedrockEmbeddingProvider("us-east-1", modelId, dimension, server.baseUrl(), KEY, "secret", null);
    }

    @Test
    void bedrockTitanCohereAndMultimodalEmbeddings() {
        // The model id picks the model family. The image model must report supportsImages and
        // embed both an image alone and a caption paired with an image.
        try (BedrockEmbeddingProvider titan = bedrock("amazon.titan-embed-text-v2:0", 256);
                BedrockEmbeddingProvider cohere = bedrock("cohere.embed-english-v3", DIM);
                BedrockEmbeddingProvider image = bedrock("amazon.titan-embed-image-v1", 384)) {
            assertTextVectors(titan.embedInputs(TEXTS), 256);
            assertTextVectors(cohere.embedInputs(TEXTS), DIM);
            assertTrue(image.supportsImages());
            // The second input carries text and an image together and must still yield exactly one
            // vector.
            EmbeddingResult result = image.embedInputs(List.of(EmbeddingInput.image(IMAGE, "image/png"),
                    new EmbeddingInput("a caption", IMAGE, "image/png")));
            assertEquals(2, result.vectors().size());
            assertEquals(384, result.vectors().get(1).length);
        }
    }

    @Test
    void bedrockCompletion() {
        CompletionProvider provider = new BedrockCompletionProvider("us-east-1", "anthropic.claude-3-haiku", 64, 0.2,
                server.baseUrl(), KEY, "secret", null);
        // The expected reply puts the system prompt in parentheses ahead of the echoed user text.
        assertEquals("(Be brief.) You asked: What is Lucene?", provider.complete("Be brief.", "What is Lucene?"));
        provider.close();
    }

    @Test
    void vertexTextAndMultimodalEmbeddings() {
        try (VertexEmbeddingProvider text = new VertexEmbeddingProvider("p", "europe-west3", "text-embedding-005", 24,
                    server.baseUrl(), KEY);
                VertexEmbeddingProvider multimodal = new VertexEmbeddingProvider("p", "europe-west3",
                    "multimodalembedding@001", 128, server.baseUrl(), KEY)) {
            assertTextVectors(text.embedInputs(TEXTS), 24);
            EmbeddingResult result = multimodal.embedInputs(List.of(EmbeddingInput.image(IMAGE, "image/png"),
                    EmbeddingInput.text("a caption")));
            // Both the image input and the text input must come back at the requested 128
            // dimensions.
            assertEquals(List.of(128, 128), result.vectors().stream().map(v -> v.length).toList());
        }
        // A per-call Vertex provider reports no image support, unlike the multimodal bound one
        // above.
        assertFalse(VertexEmbeddingProvider.perCall().supportsImages());
    }

    @Test
    void vertexCompletion() {
        CompletionProvider provider = new VertexCompletionProvider("p", "us-east5", "claude-sonnet", 64, null,
                server.baseUrl(), KEY);
        // With a null system prompt, the expected reply has no parenthesised prefix.
        assertEquals("You asked: hi", provider.complete(null, "hi"));
    }

    @Test
    void httpEmbeddingsBoundAndPerCallWithImage() {
        try (HttpEmbeddingProvider bound = new HttpEmbeddingProvider(server.baseUrl() + "/embed", "m", DIM, KEY, null)) {
            assertTextVectors(bound.embedInputs(TEXTS), DIM);
        }
        EmbeddingProvider perCall = HttpEmbeddingProvider.perCall();
        // A max_batch_size of 2 puts the three texts into batches of at most two, yet the vectors
        // must still line up with the inputs for the cosine check.
        EmbeddingRequest request = new EmbeddingRequest("m", DIM, "text",
                Map.of("endpoint", server.baseUrl() + "/embed", "auth_header", "Bearer " + KEY, "max_batch_size", "2"));
        assertTextVectors(perCall.embedInputs(TEXTS, request), DIM);
        EmbeddingResult mixed = perCall.embedInputs(List.of(EmbeddingInput.text("a caption"),
                EmbeddingInput.image(IMAGE, "image/png")), request);
        assertEquals(2, mixed.vectors().size());
        // A cosine above 0.999 between the two rows would mean the image row had been embedded as
        // the caption text.
        assertFalse(cosine(mixed.vectors().get(0), mixed.vectors().get(1)) > 0.999, "the image is embedded, not the text");
        // An input with neither text nor image must fail as a non-retryable error whose message
        // gives both the 400 status and the reason.
        EmbeddingException empty = assertThrows(EmbeddingException.class, () -> perCall.embedInputs(List.of(
                EmbeddingInput.image(IMAGE, "image/png"), new EmbeddingInput(null, null, null)), request));
        assertFalse(empty.isRetryable());
        assertTrue(empty.getMessage().contains("400") && empty.getMessage().contains("neither text nor image"), empty.getMessage());
    }

    @Test
    void httpCompletion() {
        CompletionProvider provider = new HttpCompletionProvider(server.baseUrl() + "/v1/chat/completions", "m", 64, null, KEY);
        assertEquals("(sys) You asked: hello", provider.complete("sys", "hello"));
        provider.close();
    }

    @Test
    void wrongKeyIsRefusedWithoutLeakingSecrets() {
        // The endpoint carries a token in its query string and the key is wrong; the message must
        // give the 401 status while leaving out the key.
        try (OpenAiEmbeddingProvider provider = new OpenAiEmbeddingProvider(
                server.baseUrl() + "/v1/embeddings?token=hidden", "m", 8, "wrong")) {
            EmbeddingException e = assertThrows(EmbeddingException.class, () -> provider.embedInputs(TEXTS));
            assertTrue(e.getMessage().contains("401") && !e.getMessage().contains("wrong"), e.getMessage());
            assertFalse(e.isRetryable());
        }
        EmbeddingException perCall = assertThrows(EmbeddingException.class, () -> HttpEmbeddingProvider.perCall()
                .embedInputs(TEXTS, new EmbeddingRequest("m", DIM, "text", Map.of(
                        "endpoint", "http://user:pass@" + server.baseUrl().substring(7) + "/embed?key=hidden"))));
        assertTrue(perCall.getMessage().contains(server.baseUrl().substring(7) + "/embed"), perCall.getMessage());
        assertFalse(perCall.getMessage().contains("pass") || perCall.getMessage().contains("hidden"), perCall.getMessage());
        assertThrows(CompletionException.class, () -> new HttpCompletionProvider(server.baseUrl() + "/v1/chat/completions",
                "m", 64, null, "wrong").complete(null, "hi"));
        // The Bedrock path must refuse a wrong access key as well.
        try (BedrockEmbeddingProvider provider = new BedrockEmbeddingProvider("us-east-1", "amazon.titan-embed-text-v2:0",
                256, server.baseUrl(), "wrong", "secret", null)) {
            assertThrows(EmbeddingException.class, () -> provider.embedInputs(TEXTS));
        }
    }

    @Test
    void rateLimitIsRetryableWithItsDelay() {
        try (AzureEmbeddingProvider provider = new AzureEmbeddingProvider(server.baseUrl(), "embed", DIM, null, KEY)) {
            // One queued 429 with a Retry-After of "7" must surface as a retryable error with a
            // delay of 7000 ms.
            server.failNext(429, "7", 1);
            EmbeddingException e = assertThrows(EmbeddingException.class, () -> provider.embedInputs(TEXTS));
            assertTrue(e.isRetryable());
            assertEquals(7000, e.retryAfterMillis());
        }
        try (BedrockEmbeddingProvider provider = bedrock("amazon.titan-embed-text-v2:0", 256)) {
            // Ten 503s are queued, so retries inside the provider cannot reach a success.
            server.failNext(503, null, 10);
            EmbeddingException e = assertThrows(EmbeddingException.class, () -> provider.embedInputs(TEXTS));
            // Called with 0 so that 503s left over from the ten do not reach later tests on the
            // shared server.
            server.failNext(503, null, 0);
            assertTrue(e.isRetryable(), "a throttled or unavailable service is worth retrying");
        }
    }

    @Test
    void countAndDimensionMismatchesAreRefused() {
        // The provider expects DIM + 1 while the server returns DIM, so the dimension check must
        // reject the result.
        try (HttpEmbeddingProvider wrongDimension = new HttpEmbeddingProvider(server.baseUrl() + "/embed", "m", DIM + 1, KEY, null)) {
            assertThrows(EmbeddingException.class, () -> wrongDimension.embedInputs(TEXTS));
        }
        try (AzureVisionEmbeddingProvider wrongDimension = new AzureVisionEmbeddingProvider(server.baseUrl(), 3, null, null, KEY)) {
            assertThrows(EmbeddingException.class, () -> wrongDimension.embedInputs(TEXTS));
        }
        // The slice $.embeddings[0:1] keeps one vector for three inputs, which must be reported as
        // a count mismatch.
        EmbeddingException count = assertThrows(EmbeddingException.class, () -> HttpEmbeddingProvider.perCall().embedInputs(TEXTS,
                new EmbeddingRequest("m", DIM, "text", Map.of("endpoint", server.baseUrl() + "/embed",
                        "auth_header", "Bearer " + KEY, "response_embedding_path", "$.embeddings[0:1]"))));
        assertTrue(count.getMessage().contains("count mismatch"), count.getMessage());
    }

    @Test
    void helpersRedactAndFingerprint() {
        // User info, query and fragment are dropped; scheme, host, port and path are kept.
        assertEquals("https://host:8443/v1/e", RedactedUrl.of("https://user:pw@host:8443/v1/e?api-key=s#f"));
        assertEquals(null, RedactedUrl.of((String) null));
        // The space in the host makes the URI constructor throw, which yields the placeholder.
        assertEquals("<unparseable url>", RedactedUrl.of("http://bad host/^"));
        assertEquals("a b c", ResponseSnippet.of(" a\n  b\tc "));
        // 1000 characters are cut to 300, plus "..." for 303.
        assertEquals(ResponseSnippet.MAX_LENGTH + 3, ResponseSnippet.of("x".repeat(1000)).length());
        String key = CredentialFingerprint.keyComponent("sk-secret", "key", "entra");
        assertTrue(key.startsWith("key:") && !key.contains("sk-secret"));
        // A blank secret returns the absent marker with no digest.
        assertEquals("entra", CredentialFingerprint.keyComponent(" ", "key", "entra"));
        // Pairs that differ only in the secret key must fingerprint differently.
        assertFalse(CredentialFingerprint.of("a", "b", null).equals(CredentialFingerprint.of("a", "c", null)));
        // An empty secret key counts as not given, so the result is "default".
        assertEquals("default", CredentialFingerprint.of("a", "", null));
    }
}
