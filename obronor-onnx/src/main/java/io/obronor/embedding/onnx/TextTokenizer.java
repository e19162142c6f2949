package io.obronor.embedding.onnx;

import io.pelralix.core.embeddings.EmbeddingException;

/** Turns a text into the token ids a text tower takes. */
public interface TextTokenizer {

    /** The token ids of a text and the attention mask over them, both of the context length. */
    Encoding encode(String text) throws EmbeddingException;

    /** Token ids, padded, and a mask that is 1 over the real tokens and 0 over the padding. */
    record Encoding(long[] ids, long[] attentionMask) {
    }
}
