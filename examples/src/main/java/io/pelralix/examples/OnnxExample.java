package io.pelralix.examples;

import io.obronor.embedding.onnx.ImagePreprocessor;
import io.obronor.embedding.onnx.OnnxEmbeddingProvider;
import io.pelralix.core.embeddings.EmbeddingInput;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Does the server's part for the local ONNX provider: creates it from a model directory holding
 * {@code image.onnx}, {@code text.onnx}, {@code vocab.json} and {@code merges.txt}, embeds an image
 * and a text, and prints each vector's dimension and their cosine similarity.
 *
 * <p>Arguments: {@code <model directory> <dimension> <image input size> <image file> <text>}.
 */
public final class OnnxExample {

    public static void main(String[] args) throws Exception {
        Path models = Path.of(args[0]);
        // The CLIP image statistics.
        ImagePreprocessor preprocessor = new ImagePreprocessor(Integer.parseInt(args[2]),
                new float[] {0.4815f, 0.4578f, 0.4082f}, new float[] {0.2686f, 0.2613f, 0.2758f});
        ExecutorService inference = Executors.newFixedThreadPool(1);
        OnnxEmbeddingProvider provider = new OnnxEmbeddingProvider("local-clip",
                models.resolve("image.onnx").toString(), models.resolve("text.onnx").toString(),
                Integer.parseInt(args[1]), preprocessor, models.resolve("vocab.json").toString(),
                models.resolve("merges.txt").toString(), 77, inference);
        try {
            List<float[]> vectors = provider.embedInputs(List.of(
                    EmbeddingInput.image(Files.readAllBytes(Path.of(args[3])), "image/png"),
                    EmbeddingInput.text(args[4]))).vectors();
            System.out.println("image " + args[3] + ": dimension " + vectors.get(0).length);
            System.out.println("text \"" + args[4] + "\": dimension " + vectors.get(1).length);
            System.out.printf("cosine similarity: %.4f%n", EmbeddingExample.cosine(vectors.get(0), vectors.get(1)));
        } finally {
            provider.close();
            inference.shutdown();
        }
    }
}
