/*
 * Reads the image and the texts from the arguments, starts a ModelServer with the shared key, and
 * builds each embedding provider against that server's base URL. Each provider embeds the same
 * text list, and report prints the cosine of the first text to each later one; providers that take
 * images also embed the image once. The per-call HTTP path then runs with an EmbeddingRequest that
 * carries its own endpoint and auth header, and each completion provider answers the prompt in
 * args[1]. Every provider is used and closed inside the server's try block, so all calls happen
 * while the server is still running.
 */
package io.pelralix.examples;

import io.pelralix.core.completion.CompletionProvider;
import io.pelralix.core.embeddings.EmbeddingInput;
import io.pelralix.core.embeddings.EmbeddingProvider;
import io.pelralix.core.embeddings.EmbeddingRequest;
import io.pelralix.embedding.AzureEmbeddingProvider;
import io.pelralix.embedding.AzureVisionEmbeddingProvider;
import io.pelralix.embedding.BedrockCompletionProvider;
import io.pelralix.embedding.BedrockEmbeddingProvider;
import io.pelralix.embedding.HttpCompletionProvider;
import io.pelralix.embedding.HttpEmbeddingProvider;
import io.pelralix.embedding.OpenAiEmbeddingProvider;
import io.pelralix.embedding.VertexCompletionProvider;
import io.pelralix.embedding.VertexEmbeddingProvider;
import io.pelralix.modelserver.ModelServer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Starts the loopback replacement of the cloud model services, points every provider at it with a
 * static key, embeds texts (and an image where the provider takes one), and asks every completion
 * provider a prompt.
 *
 * <p>Arguments: {@code <image file> <prompt> <text> <text> [text]}.
 */
public final class EmbeddingExample {

    /**
     * The server, every provider and the per-call auth header all use this one value, so changing
     * it keeps them in agreement.
     */
    private static final String KEY = "example-key";

    public static void main(String[] args) throws Exception {
        byte[] image = Files.readAllBytes(Path.of(args[0]));
        List<EmbeddingInput> texts = new ArrayList<>();
        // Texts start at args[2] because args[0] is the image and args[1] the prompt; with a
        // single text, report prints the dimension but no cosines.
        for (String text : Arrays.copyOfRange(args, 2, args.length)) {
            texts.add(EmbeddingInput.text(text));
        }
        // The server is closed when this block ends, after every provider below has been used and
        // closed.
        try (ModelServer server = ModelServer.start(KEY, 64)) {
            String url = server.baseUrl();
            // The options map supplies the full endpoint and a ready-made Bearer header; this
            // request is used only by the per-call provider below.
            EmbeddingRequest perCall = new EmbeddingRequest("generic-model", 64, "text",
                    Map.of("endpoint", url + "/embed", "auth_header", "Bearer " + KEY));
            List<EmbeddingProvider> providers = List.of(
                    new OpenAiEmbeddingProvider(url + "/v1/embeddings", "text-embedding-3-small", 64, KEY),
                    new AzureEmbeddingProvider(url, "embeddings", 64, null, KEY),
                    new AzureVisionEmbeddingProvider(url, 64, null, null, KEY),
                    new BedrockEmbeddingProvider("us-east-1", "amazon.titan-embed-text-v2:0", 256, url, KEY, "secret", null),
                    new BedrockEmbeddingProvider("us-east-1", "cohere.embed-english-v3", 64, url, KEY, "secret", null),
                    new BedrockEmbeddingProvider("us-east-1", "amazon.titan-embed-image-v1", 384, url, KEY, "secret", null),
                    new VertexEmbeddingProvider("project", "europe-west3", "text-embedding-005", 128, url, KEY),
                    new VertexEmbeddingProvider("project", "europe-west3", "multimodalembedding@001", 128, url, KEY),
                    new HttpEmbeddingProvider(url + "/embed", "generic-model", 64, KEY, null));
            for (EmbeddingProvider provider : providers) {
                // The printed dimension is the provider's configured value, not the length of the
                // returned vectors; the image branch prints the actual length instead.
                report(provider.name() + " " + provider.modelId(), provider.dimension(), provider.embedInputs(texts).vectors());
                if (provider.supportsImages()) {
                    // The input list holds a single element, so get(0) is the image's vector; the
                    // media type is always given as image/png, whatever the file holds.
                    float[] vector = provider.embedInputs(List.of(EmbeddingInput.image(image, "image/png"))).vectors().get(0);
                    System.out.println("    image " + args[0] + ": dimension " + vector.length);
                }
                // Each provider is closed before the next one is used.
                provider.close();
            }
            // The per-call provider takes endpoint, model and auth from the request rather than
            // from a constructor; 64 is passed to report to match the request's dimension.
            report("http (per call)", 64, HttpEmbeddingProvider.perCall().embedInputs(texts, perCall).vectors());

            for (CompletionProvider provider : List.of(
                    new BedrockCompletionProvider("us-east-1", "anthropic.claude-3-haiku", 128, null, url, KEY, "secret", null),
                    new VertexCompletionProvider("project", "us-east5", "claude-sonnet", 128, null, url, KEY),
                    new HttpCompletionProvider(url + "/v1/chat/completions", "chat-model", 128, null, KEY))) {
                // Each completion call passes the fixed instruction and the user's prompt from
                // args[1].
                System.out.println(provider.getClass().getSimpleName() + " " + provider.modelId() + ": "
                        + provider.complete("Answer briefly.", args[1]));
                provider.close();
            }
        }
    }

    /**
     * Builds one line per provider with the cosine of vector 0 to each later vector, labelled with
     * 1-based text numbers; three texts give "text 2 x.xxx text 3 y.yyy".
     */
    private static void report(String name, int dimension, List<float[]> vectors) {
        StringBuilder line = new StringBuilder(name + ": dimension " + dimension + ", cosine of text 1 to");
        for (int i = 1; i < vectors.size(); i++) {
            line.append(String.format(" text %d %.3f", i + 1, cosine(vectors.get(0), vectors.get(i))));
        }
        System.out.println(line);
    }

    /**
     * Sums the dot product and both squared norms, then divides by the square root of the norms'
     * product. Each product is computed in float and then widened to double. The loop runs over
     * a.length. A zero vector gives 0/0, which is NaN. Example: (1,0) and (1,1) give 1 / sqrt(1 *
     * 2) ≈ 0.707.
     */
    static double cosine(float[] a, float[] b) {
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
}
