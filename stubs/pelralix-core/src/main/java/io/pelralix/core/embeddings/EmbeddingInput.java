// Stand-in for the server's type of the same name; the server is not part of this build.
package io.pelralix.core.embeddings;

import java.util.Base64;

/** One input to embed: a text, an image with its MIME type, or both. */
public final class EmbeddingInput {

    private final String text;
    private final byte[] imageBytes;
    private final String imageMimeType;

    public EmbeddingInput(String text, byte[] imageBytes, String imageMimeType) {
        this.text = text;
        this.imageBytes = imageBytes;
        this.imageMimeType = imageMimeType;
    }

    public static EmbeddingInput text(String text) {
        return new EmbeddingInput(text, null, null);
    }

    public static EmbeddingInput image(byte[] bytes, String mimeType) {
        return new EmbeddingInput(null, bytes, mimeType);
    }

    public boolean hasText() {
        return text != null;
    }

    public String getText() {
        return text;
    }

    public boolean hasImage() {
        return imageBytes != null;
    }

    public byte[] getImageBytes() {
        return imageBytes;
    }

    public String getImageMimeType() {
        return imageMimeType;
    }

    /** The image bytes in standard Base64. */
    public String imageBase64() {
        return Base64.getEncoder().encodeToString(imageBytes);
    }
}
