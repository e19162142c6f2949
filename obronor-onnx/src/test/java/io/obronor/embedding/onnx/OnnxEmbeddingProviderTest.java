/*
 * Exercises the ONNX embedding provider against a tiny CLIP-like checkpoint in the test resources:
 * text and image embedding, mixed batches on a thread pool, refusal of inputs or settings it can't
 * serve, a saturated inference pool, the byte-pair tokenizer and the image preprocessor. Each
 * provider is built through provider() or both() and closed in a finally block, so it is closed
 * even when an assertion fails. Test images come from png(), which paints the left half one colour
 * and the right half white, so crops and channels can be checked by hand.
 */
package io.obronor.embedding.onnx;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.pelralix.core.embeddings.EmbeddingException;
import io.pelralix.core.embeddings.EmbeddingInput;
import io.pelralix.core.embeddings.EmbeddingResult;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OnnxEmbeddingProviderTest {

    /** The tiny CLIP-like checkpoint of the test data: towers of dimension 4 and an 8-pixel image input. */
    static final Path MODELS = Path.of("src/test/resources/tiny-clip").toAbsolutePath();
    /**
     * Side 8 matches the checkpoint's image input; mean 0.5 and std 0.25 map a channel value of 1
     * to (1 - 0.5) / 0.25 = 2 and a value of 0 to -2.
     */
    static final ImagePreprocessor PREPROCESSOR =
            new ImagePreprocessor(8, new float[] {0.5f, 0.5f, 0.5f}, new float[] {0.25f, 0.25f, 0.25f});

    @TempDir
    Path temp;

    /**
     * Every provider here has dimension 4, the shared preprocessor and the checkpoint's merges
     * file. A null image path leaves out the image tower, and a null pool still embeds text, as
     * the first test shows.
     */
    private static OnnxEmbeddingProvider provider(String image, String text, String vocab, ExecutorService pool) {
        return new OnnxEmbeddingProvider("clip", image, text, 4, PREPROCESSOR, vocab,
                MODELS.resolve("merges.txt").toString(), 16, pool);
    }

    /**
     * A provider with both towers of the checkpoint and all its files.
     */
    private static OnnxEmbeddingProvider both(ExecutorService pool) {
        return provider(MODELS.resolve("image.onnx").toString(), MODELS.resolve("text.onnx").toString(),
                MODELS.resolve("vocab.json").toString(), pool);
    }

    /**
     * Pixels with x below width / 2 take rgb and the rest are white: for width 8, columns 0 to 3
     * are coloured and 4 to 7 are white.
     */
    static byte[] png(int width, int height, int rgb) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, x < width / 2 ? rgb : 0xffffff);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /**
     * Each vector must have the towers' dimension 4 and a squared length of 1 within 1e-5, so the
     * provider's output comes out unit-normalised.
     */
    private static void assertUnit(float[] vector) {
        double norm = 0;
        for (float v : vector) {
            norm += v * v;
        }
        assertEquals(4, vector.length);
        assertEquals(1.0, norm, 1e-5);
    }

    @Test
    void embedsTextsWithTheTextTower() {
        // No pool is given, and text embedding still works.
        OnnxEmbeddingProvider provider = both(null);
        try {
            EmbeddingResult result = provider.embedInputs(List.of(EmbeddingInput.text("the cat sleeps"),
                    EmbeddingInput.text("a dog!"), EmbeddingInput.text("the cat sleeps")));
            assertEquals(3, result.vectors().size());
            result.vectors().forEach(OnnxEmbeddingProviderTest::assertUnit);
            // Equal texts must give equal vectors, and different texts different vectors.
            assertArrayEquals(result.vectors().get(0), result.vectors().get(2));
            assertFalse(java.util.Arrays.equals(result.vectors().get(0), result.vectors().get(1)));
            // The provider reports the image model's file name as its model id.
            assertEquals("image.onnx", provider.modelId());
        } finally {
            provider.close();
        }
    }

    @Test
    void embedsImagesAndMixedBatchesOnThePool() throws IOException {
        // Two threads, so work in the mixed batch can run on the pool.
        ExecutorService pool = java.util.concurrent.Executors.newFixedThreadPool(2);
        OnnxEmbeddingProvider provider = both(pool);
        try {
            assertTrue(provider.supportsImages());
            // The two images differ in colour and orientation (20x12 red against 12x20 blue), so
            // their vectors must differ.
            EmbeddingResult result = provider.embedInputs(List.of(EmbeddingInput.image(png(20, 12, 0xff0000), "image/png"),
                    EmbeddingInput.text("the dog"), EmbeddingInput.image(png(12, 20, 0x0000ff), "image/png")));
            assertEquals(3, result.vectors().size());
            result.vectors().forEach(OnnxEmbeddingProviderTest::assertUnit);
            assertFalse(java.util.Arrays.equals(result.vectors().get(0), result.vectors().get(2)));
            // Three bytes that aren't a PNG must surface as an EmbeddingException saying the image
            // couldn't be read.
            EmbeddingException unreadable = assertThrows(EmbeddingException.class,
                    () -> provider.embedInputs(List.of(EmbeddingInput.image(new byte[] {1, 2, 3}, "image/png"))));
            assertTrue(unreadable.getMessage().contains("could not read the image"));
        } finally {
            provider.close();
            pool.shutdown();
        }
    }

    @Test
    void refusesWhatTheProviderCannotServe() throws IOException {
        String text = MODELS.resolve("text.onnx").toString();
        String vocab = MODELS.resolve("vocab.json").toString();
        EmbeddingInput image = EmbeddingInput.image(png(8, 8, 0), "image/png");
        // Without an image tower, an image input is refused.
        assertThrows(EmbeddingException.class, () -> provider(null, text, vocab, null).embedInputs(List.of(image)));

        // A copy of the image model in the temp directory puts the two towers in different
        // directories, which the provider refuses at embedding time.
        Path elsewhere = Files.copy(MODELS.resolve("image.onnx"), temp.resolve("image.onnx"));
        EmbeddingException split = assertThrows(EmbeddingException.class,
                () -> provider(elsewhere.toString(), text, vocab, null).embedInputs(List.of(EmbeddingInput.text("cat"))));
        assertTrue(split.getMessage().contains("different directories"));
        // The same directory spelt with ./ and .. is accepted, so the two paths are compared after
        // they are resolved.
        OnnxEmbeddingProvider respelt = provider("./src/test/resources/../resources/tiny-clip/image.onnx", text, vocab, null);
        try {
            assertEquals(1, respelt.embedInputs(List.of(EmbeddingInput.text("cat"))).vectors().size());
        } finally {
            respelt.close();
        }

        // A blank vocabulary path is refused with a message naming vocab_path.
        EmbeddingException noVocab = assertThrows(EmbeddingException.class,
                () -> provider(null, text, " ", null).embedInputs(List.of(EmbeddingInput.text("cat"))));
        assertTrue(noVocab.getMessage().contains("vocab_path"));

        // A text model path that doesn't exist is reported as unreadable.
        EmbeddingException unreadable = assertThrows(EmbeddingException.class, () -> provider(null,
                temp.resolve("missing.onnx").toString(), vocab, null).embedInputs(List.of(EmbeddingInput.text("cat"))));
        assertTrue(unreadable.getMessage().contains("cannot read"));
    }

    @Test
    void fullInferencePoolIsRetryable() throws Exception {
        // One thread and a SynchronousQueue, which holds no waiting tasks: once the blocked task
        // below occupies the thread, any further submission is rejected.
        ThreadPoolExecutor pool = new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, new SynchronousQueue<>());
        CountDownLatch release = new CountDownLatch(1);
        pool.submit(() -> {
            release.await();
            return null;
        });
        // The provider gets the saturated pool, so its text embedding can't be scheduled and must
        // fail as retryable, with an at-capacity message.
        OnnxEmbeddingProvider provider = both(pool);
        try {
            EmbeddingException full = assertThrows(EmbeddingException.class,
                    () -> provider.embedInputs(List.of(EmbeddingInput.text("cat"))));
            assertTrue(full.getMessage().contains("is at capacity"));
            assertTrue(full.isRetryable());
        } finally {
            provider.close();
            // Releasing the blocked task lets the pool's only thread finish, so shutdown can
            // complete.
            release.countDown();
            pool.shutdown();
        }
    }

    @Test
    void tokenizerMergesWrapsCutsAndRefusesForeignVocabularies() throws IOException {
        // Context length 6: the start token, up to four word tokens and the end token.
        ClipBpeTokenizer tokenizer = ClipBpeTokenizer.open(MODELS.resolve("vocab.json").toString(),
                MODELS.resolve("merges.txt").toString(), 6);
        // <|startoftext|> cat</w> sleeps</w> <|endoftext|> and padding; "cat" and "sleeps" merge whole.
        TextTokenizer.Encoding encoding = tokenizer.encode("  The CAT\n sleeps ");
        // Spaces and the newline collapse and case folds, giving start, the, cat, sleeps and end
        // as five real positions, then one padding position of id 0.
        assertArrayEquals(new long[] {1, 1, 1, 1, 1, 0}, encoding.attentionMask());
        assertEquals(199, encoding.ids()[0]);
        assertEquals(200, encoding.ids()[4]);
        assertEquals(0, encoding.ids()[5]);
        // Six words don't fit between start and end in six positions, so the text is cut, the end
        // token keeps the last slot and no padding remains.
        TextTokenizer.Encoding cut = tokenizer.encode("x y z w v u");
        assertEquals(200, cut.ids()[5], "the end token is kept");
        assertArrayEquals(new long[] {1, 1, 1, 1, 1, 1}, cut.attentionMask());
        // A text with an accented letter is refused with an exception rather than encoded.
        assertThrows(EmbeddingException.class, () -> tokenizer.encode("café"));

        // A two-entry vocabulary is refused as soon as the tokenizer is opened, before anything is
        // encoded.
        Path foreign = Files.writeString(temp.resolve("vocab.json"), "{\"a\": 0, \"b\": 1}");
        assertThrows(EmbeddingException.class, () -> ClipBpeTokenizer.open(foreign.toString(),
                MODELS.resolve("merges.txt").toString(), 6));
    }

    @Test
    void preprocessorResizesCropsAndNormalisesChannelFirst() throws IOException {
        // Trace: scale is 2 / min(8, 4) = 0.5, so 8x4 resizes to 4x2, and left = (4 - 2) / 2 = 1
        // crops columns 1 and 2. Red channel: 1 everywhere, (1 - 0) / 1 = 1. Green: red pixel 0
        // gives (0 - 0.5) / 0.5 = -1, white gives 1. Blue: 0 / 2 = 0 and (1 - 0) / 2 = 0.5. The
        // tolerance of 0.05 absorbs bicubic blending at the colour edge.
        float[] pixels = new ImagePreprocessor(2, new float[] {0, 0.5f, 0}, new float[] {1, 0.5f, 2})
                .preprocess(png(8, 4, 0xff0000));
        // 8x4 becomes 4x2, cropped to its middle 2x2: a red column and a white one.
        assertArrayEquals(new float[] {1, 1, 1, 1, -1, 1, -1, 1, 0, 0.5f, 0, 0.5f}, pixels, 0.05f);
        // Bytes ImageIO can't decode raise an IOException from the preprocessor itself.
        assertThrows(IOException.class, () -> PREPROCESSOR.preprocess("not an image".getBytes()));
    }
}
