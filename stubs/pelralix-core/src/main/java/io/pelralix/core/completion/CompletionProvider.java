// Stand-in for the server's type of the same name; the server is not part of this build.
package io.pelralix.core.completion;

/** Answers a prompt for the server. */
public interface CompletionProvider {

    String modelId();

    /** The sampling temperature, or null for the model's default. */
    Double temperature();

    String complete(String systemPrompt, String userPrompt) throws CompletionException;

    default void close() {
    }
}
