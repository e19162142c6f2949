// Stand-in for the server's type of the same name; the server is not part of this build.
package io.pelralix.core.embeddings;

import java.util.List;

/** One vector per input, in input order, and the tokens the service billed. */
public final class EmbeddingResult {

    private final List<float[]> vectors;
    private final long totalTokens;

    public EmbeddingResult(List<float[]> vectors, long totalTokens) {
        this.vectors = vectors;
        this.totalTokens = totalTokens;
    }

    public static EmbeddingResult of(List<float[]> vectors) {
        return new EmbeddingResult(vectors, 0);
    }

    public List<float[]> vectors() {
        return vectors;
    }

    public long totalTokens() {
        return totalTokens;
    }
}
