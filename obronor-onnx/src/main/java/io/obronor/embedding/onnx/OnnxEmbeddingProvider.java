package io.obronor.embedding.onnx;

import io.pelralix.core.autoscale.HeavyWorkTracker;
import io.pelralix.core.embeddings.EmbeddingException;
import io.pelralix.core.embeddings.EmbeddingInput;
import io.pelralix.core.embeddings.EmbeddingProvider;
import io.pelralix.core.embeddings.EmbeddingResult;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

/**
 * A provider that embeds with a local ONNX model rather than calling out.
 *
 * <h2>Why the same class serves images and text</h2>
 *
 * <p>An embedding is a point in a vector space, and similarity between two points is only
 * meaningful if both were placed in that space by the same model. An image tower from one
 * checkpoint and a text tower from another still produce vectors that compare and sort, but
 * the scores mean nothing and no error is raised.
 *
 * <p>So the image tower and the text tower are two settings on one provider, and the provider
 * refuses towers that sit in different directories.
 *
 * <h2>The contract</h2>
 *
 * <p>{@link #embedInputs(List)} is synchronous; each input is embedded in turn and the result
 * vectors are normalised to unit length.
 */
public class OnnxEmbeddingProvider implements EmbeddingProvider {

    private final String name;
    private final String imageModelPath;
    private final String textModelPath;
    private final int dimension;
    private final ImagePreprocessor preprocessor;

    private final String vocabPath;
    private final String mergesPath;
    private final int contextLength;

    /**
     * Where inference runs. {@link #run} submits onto it and waits; work the pool refuses becomes
     * an "at capacity" error. When absent, inference runs inline on the calling thread.
     */
    private final ExecutorService inference;

    /** Loaded on first use, so a node that never sees a query never maps the weights. */
    private volatile OnnxTowers towers;

    public OnnxEmbeddingProvider(String name,
                                 String imageModelPath,
                                 String textModelPath,
                                 int dimension,
                                 ImagePreprocessor preprocessor,
                                 String vocabPath,
                                 String mergesPath,
                                 int contextLength,
                                 ExecutorService inference) {
        this.name = name;
        this.imageModelPath = imageModelPath;
        this.textModelPath = textModelPath;
        this.dimension = dimension;
        this.preprocessor = preprocessor;
        this.vocabPath = vocabPath;
        this.mergesPath = mergesPath;
        this.contextLength = contextLength;
        this.inference = inference;
    }

    @Override
    public String name() {
        return name;
    }

    @Override
    public int dimension() {
        return dimension;
    }

    @Override
    public String modelId() {
        // At least one tower path must be set; when both are, the image model's file name is used.
        return imageModelPath != null
                ? Path.of(imageModelPath).getFileName().toString()
                : Path.of(textModelPath).getFileName().toString();
    }

    @Override
    public boolean supportsImages() {
        return imageModelPath != null;
    }

    @Override
    public EmbeddingResult embedInputs(List<EmbeddingInput> inputs) throws EmbeddingException {
        // Every input is checked before the model is loaded or anything is embedded, so a batch
        // asking for a tower that is not configured fails whole rather than after partial work.
        for (EmbeddingInput input : inputs) {
            if (input.hasImage() && !supportsImages()) {
                throw new EmbeddingException(
                        "[" + name + "] has no image tower configured; set embedding.onnx.image_model_path, or use a provider that embeds images");
            }
            if (!input.hasImage() && textModelPath == null) {
                throw new EmbeddingException(
                        "[" + name + "] has no text tower configured; set embedding.onnx.text_model_path, or use a provider that embeds text");
            }
        }

        List<float[]> vectors = new ArrayList<>(inputs.size());
        // Loaded once per batch and held in an effectively final local so the lambdas below can
        // capture it.
        OnnxTowers loaded = load();

        for (EmbeddingInput input : inputs) {
            if (input.hasImage()) {
                // Image decoding and preprocessing stay on the calling thread; only the forward
                // pass goes to the inference pool.
                float[] tensor = preprocess(input.getImageBytes());
                // Vectors come back in input order because each input waits for its own pass
                // before the next is submitted.
                vectors.add(normalise(run(() -> loaded.embedImage(tensor))));
            } else {
                String text = input.getText();
                vectors.add(normalise(run(() -> loaded.embedText(text))));
            }
        }
        return new EmbeddingResult(vectors, 0L);
    }

    /**
     * Run one forward pass on the inference pool, holding a heavy-work tracker handle for its
     * duration. Refused work becomes an {@code "...is at capacity"} error rather than a hang.
     */
    private float[] run(Inference call) throws EmbeddingException {
        return dispatch(inference, name, call);
    }

    @FunctionalInterface
    interface Inference {

        float[] get() throws EmbeddingException;
    }

    static float[] dispatch(ExecutorService inference, String name, Inference call) throws EmbeddingException {
        // With no pool the pass runs inline, but it still holds a heavy-work handle so the tracker
        // counts it.
        if (inference == null) {
            try (HeavyWorkTracker.Handle ignored = HeavyWorkTracker.get().begin()) {
                assert ignored != null;
                return call.get();
            }
        }

        Future<float[]> pending;
        try {
            pending = inference.submit(() -> {
                try (HeavyWorkTracker.Handle ignored = HeavyWorkTracker.get().begin()) {
                    assert ignored != null;
                    return call.get();
                }
            });
        } catch (RejectedExecutionException full) {
            throw new EmbeddingException(
                    "[" + name
                            + "] is at capacity: the [local_inference] pool and its queue are full. Retry, "
                            + "or raise thread_pool.local_inference.size / .queue_size if this node has the cores to spare.",
                    true);
        }

        try {
            return pending.get();
        } catch (InterruptedException interrupted) {
            // Restores the interrupt flag that catching InterruptedException cleared, so callers
            // further up can still see it.
            Thread.currentThread().interrupt();
            throw new EmbeddingException("[" + name + "] was interrupted waiting for inference", interrupted);
        } catch (ExecutionException failed) {
            Throwable cause = failed.getCause();
            // An EmbeddingException from the pass is rethrown as is, keeping its own message and
            // flags instead of wrapping it a second time.
            if (cause instanceof EmbeddingException embedding) {
                throw embedding;
            }
            throw new EmbeddingException("[" + name + "] inference failed: " + cause.getMessage(), cause);
        }
    }

    private float[] preprocess(byte[] image) throws EmbeddingException {
        try {
            return preprocessor.preprocess(image);
        } catch (IOException e) {
            throw new EmbeddingException("[" + name + "] could not read the image: " + e.getMessage(), e);
        }
    }

    private OnnxTowers load() throws EmbeddingException {
        // Double-checked locking: the volatile field is read once into a local, and the lock is
        // taken only while the towers are still unloaded.
        OnnxTowers loaded = towers;
        if (loaded != null) {
            return loaded;
        }
        // Holding the lock means concurrent first queries open the towers once, not once each.
        synchronized (this) {
            if (towers == null) {
                // If any check or the open throws, towers stays null, so the next call retries the
                // whole load.
                assertReadable(imageModelPath, "embedding.onnx.image_model_path");
                assertReadable(textModelPath, "embedding.onnx.text_model_path");
                assertSameCheckpoint();
                towers = OnnxTowers.open(imageModelPath, textModelPath, dimension, tokenizer());
            }
            return towers;
        }
    }

    /**
     * Build the text tokenizer from its configured vocabulary, failing loudly when it is incomplete.
     * Returns null when no text tower is configured.
     */
    private TextTokenizer tokenizer() throws EmbeddingException {
        if (textModelPath == null) {
            return null;
        }
        // A blank path counts as unset, the same as null.
        if (vocabPath == null || vocabPath.isBlank() || mergesPath == null || mergesPath.isBlank()) {
            throw new EmbeddingException(
                    "a text tower is configured but [embedding.onnx.vocab_path] and [embedding.onnx.merges_path] are not. "
                            + "A text tower needs its own checkpoint's vocabulary and merges; without them the ids would stand "
                            + "for different subwords than the weights were trained on, and the embeddings would be meaningless "
                            + "without failing.");
        }
        return ClipBpeTokenizer.open(vocabPath, mergesPath, contextLength);
    }

    private void assertReadable(String path, String setting) throws EmbeddingException {
        // Null means that tower is not configured, so there is nothing to check.
        if (path == null) {
            return;
        }
        Path model = Path.of(path);
        // A configured path that cannot be read is a configuration error, not something to discover
        // halfway through the first query.
        if (!Files.isReadable(model)) {
            throw new EmbeddingException("[" + setting + "] points at [" + path + "], which this node cannot read");
        }
    }

    /**
     * Refuse an image tower and a text tower that sit in different directories, which usually
     * means they come from different checkpoints.
     */
    private void assertSameCheckpoint() throws EmbeddingException {
        if (imageModelPath == null || textModelPath == null) {
            return;
        }
        // Made absolute and normalised first so that a relative path and an absolute one to the
        // same file resolve to the same directory; /m/clip/image.onnx and /m/clip/text.onnx pass,
        // while /m/a/image.onnx and /m/b/text.onnx are refused.
        Path imageDir = Path.of(imageModelPath).toAbsolutePath().normalize().getParent();
        Path textDir = Path.of(textModelPath).toAbsolutePath().normalize().getParent();
        // An absolute path has no parent only when it is a root, and then nothing is compared.
        if (imageDir == null || imageDir.equals(textDir)) {
            return;
        }
        throw new EmbeddingException(
                "the image tower [" + imageModelPath + "] and text tower [" + textModelPath + "] are in different "
                        + "directories, which usually means different checkpoints. Two towers that were not trained "
                        + "together embed into unrelated spaces, and every cross-modal similarity is then meaningless "
                        + "without anything failing. Put both exports from one checkpoint in one directory.");
    }

    /**
     * Scales the vector to unit length in place, so that cosine and inner product score
     * identically; a zero vector is returned unchanged.
     */
    private static float[] normalise(float[] vector) {
        // Squares are summed in double to keep precision over long vectors; for [3, 4] the norm is
        // 5 and the result is [0.6, 0.8].
        double norm = 0;
        for (float value : vector) {
            norm += (double) value * value;
        }
        norm = Math.sqrt(norm);
        // Skipping a zero norm avoids dividing by zero, which would fill the vector with NaN.
        if (norm > 0) {
            for (int at = 0; at < vector.length; at++) {
                vector[at] = (float) (vector[at] / norm);
            }
        }
        return vector;
    }

    @Override
    public void close() {
        // Towers that were never loaded have nothing to release.
        OnnxTowers loaded = towers;
        if (loaded != null) {
            loaded.close();
        }
    }
}
