package io.obronor.embedding.onnx;

import ai.onnxruntime.OnnxTensor;
import ai.onnxruntime.OnnxValue;
import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtException;
import ai.onnxruntime.OrtSession;
import io.pelralix.core.embeddings.EmbeddingException;

import java.nio.FloatBuffer;
import java.nio.LongBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * The image and text towers of one checkpoint, an ONNX Runtime session each; either may be absent.
 * Sessions run concurrently, so the towers are safe to use from the inference pool.
 */
final class OnnxTowers implements AutoCloseable {

    private final OrtEnvironment environment;
    private final OrtSession image;
    private final OrtSession text;
    private final int dimension;
    private final TextTokenizer tokenizer;

    private OnnxTowers(OrtEnvironment environment, OrtSession image, OrtSession text, int dimension, TextTokenizer tokenizer) {
        this.environment = environment;
        this.image = image;
        this.text = text;
        this.dimension = dimension;
        this.tokenizer = tokenizer;
    }

    /** Opens a session for each tower whose path is given. */
    static OnnxTowers open(String imageModelPath, String textModelPath, int dimension, TextTokenizer tokenizer)
            throws EmbeddingException {
        OrtEnvironment environment = OrtEnvironment.getEnvironment();
        OrtSession image = null;
        try {
            image = imageModelPath == null ? null : environment.createSession(imageModelPath, new OrtSession.SessionOptions());
            OrtSession text = textModelPath == null ? null : environment.createSession(textModelPath, new OrtSession.SessionOptions());
            return new OnnxTowers(environment, image, text, dimension, tokenizer);
        } catch (OrtException e) {
            close(image);
            throw new EmbeddingException("could not open the ONNX model: " + e.getMessage(), e);
        }
    }

    /** Runs the image tower on a channel-first square of pixels. */
    float[] embedImage(float[] pixels) throws EmbeddingException {
        long side = Math.round(Math.sqrt(pixels.length / 3.0));
        try (OnnxTensor input = OnnxTensor.createTensor(environment, FloatBuffer.wrap(pixels), new long[] {1, 3, side, side})) {
            return run(image, Map.of(image.getInputNames().iterator().next(), input));
        } catch (OrtException e) {
            throw new EmbeddingException("the image tower failed: " + e.getMessage(), e);
        }
    }

    /**
     * Runs the text tower on the text's token ids, and on its attention mask where the model
     * declares a mask input.
     */
    float[] embedText(String value) throws EmbeddingException {
        TextTokenizer.Encoding encoding = tokenizer.encode(value);
        long[] shape = {1, encoding.ids().length};
        Map<String, OnnxTensor> inputs = new HashMap<>();
        try {
            for (String name : text.getInputNames()) {
                long[] values = name.contains("mask") ? encoding.attentionMask() : encoding.ids();
                inputs.put(name, OnnxTensor.createTensor(environment, LongBuffer.wrap(values), shape));
            }
            return run(text, inputs);
        } catch (OrtException e) {
            throw new EmbeddingException("the text tower failed: " + e.getMessage(), e);
        } finally {
            inputs.values().forEach(OnnxTensor::close);
        }
    }

    /** The session's single output, flattened, refused unless it has the configured dimension. */
    private float[] run(OrtSession session, Map<String, OnnxTensor> inputs) throws OrtException, EmbeddingException {
        try (OrtSession.Result result = session.run(inputs)) {
            OnnxValue output = result.get(0);
            Object value = output.getValue();
            float[] vector = value instanceof float[][] rows ? rows[0] : value instanceof float[] flat ? flat : null;
            if (vector == null || vector.length != dimension) {
                throw new EmbeddingException("the model's output " + output.getInfo() + " is not one vector of dimension "
                        + dimension);
            }
            return vector;
        }
    }

    @Override
    public void close() {
        close(image);
        close(text);
    }

    private static void close(OrtSession session) {
        if (session == null) {
            return;
        }
        try {
            session.close();
        } catch (OrtException e) {
            // Nothing more can be released.
        }
    }
}
