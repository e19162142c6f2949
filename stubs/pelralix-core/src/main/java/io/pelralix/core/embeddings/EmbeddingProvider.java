// Stand-in for the server's type of the same name; the server is not part of this build.
package io.pelralix.core.embeddings;

import java.util.List;

/** Turns texts and images into vectors for the server. */
public interface EmbeddingProvider {

    String name();

    int dimension();

    String modelId();

    EmbeddingResult embedInputs(List<EmbeddingInput> inputs) throws EmbeddingException;

    default boolean supportsImages() {
        return false;
    }

    /** Embeds under a per-call request; a provider bound at construction ignores it. */
    default EmbeddingResult embedInputs(List<EmbeddingInput> inputs, EmbeddingRequest request) throws EmbeddingException {
        return embedInputs(inputs);
    }

    /** The most inputs one call takes. */
    default int maxBatchSize() {
        return Integer.MAX_VALUE;
    }

    /** Refuses a request this provider cannot serve. */
    default void validate(EmbeddingRequest request) throws EmbeddingException {
    }

    default void close() {
    }
}
