package io.obronor.embedding.onnx;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import javax.imageio.ImageIO;

/**
 * Turns an encoded image into the pixel tensor an image tower takes: decoded, converted to RGB, its
 * shorter side resized to the model's input size, the centre square cropped, scaled to [0, 1] and
 * normalised per channel, in channel-first order.
 */
public class ImagePreprocessor {

    private final int size;
    private final float[] mean;
    private final float[] std;

    /**
     * @param size the side of the square the model takes
     * @param mean the mean of each of the red, green and blue channels
     * @param std  the standard deviation of each channel
     */
    public ImagePreprocessor(int size, float[] mean, float[] std) {
        this.size = size;
        this.mean = mean;
        this.std = std;
    }

    /** The {@code 3 * size * size} values, all red first, then green, then blue. */
    public float[] preprocess(byte[] image) throws IOException {
        BufferedImage decoded = ImageIO.read(new ByteArrayInputStream(image));
        if (decoded == null) {
            throw new IOException("not an image in a format this node can decode");
        }
        double scale = (double) size / Math.min(decoded.getWidth(), decoded.getHeight());
        int width = Math.max(size, (int) Math.round(decoded.getWidth() * scale));
        int height = Math.max(size, (int) Math.round(decoded.getHeight() * scale));
        BufferedImage resized = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = resized.createGraphics();
        try {
            graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            graphics.drawImage(decoded, 0, 0, width, height, null);
        } finally {
            graphics.dispose();
        }
        int left = (width - size) / 2;
        int top = (height - size) / 2;
        int plane = size * size;
        float[] pixels = new float[3 * plane];
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                int rgb = resized.getRGB(left + x, top + y);
                for (int channel = 0; channel < 3; channel++) {
                    float value = ((rgb >> (16 - 8 * channel)) & 0xff) / 255f;
                    pixels[channel * plane + y * size + x] = (value - mean[channel]) / std[channel];
                }
            }
        }
        return pixels;
    }
}
