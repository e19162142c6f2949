// Stand-in for the server's type of the same name; the server is not part of this build.
package io.pelralix.core.embeddings;

/** An embedding could not be made; {@link #isRetryable()} says whether trying again may help. */
public class EmbeddingException extends RuntimeException {

    private final boolean retryable;
    private final long retryAfterMillis;

    public EmbeddingException(String message) {
        this(message, null, false);
    }

    public EmbeddingException(String message, Throwable cause) {
        this(message, cause, false);
    }

    public EmbeddingException(String message, boolean retryable) {
        this(message, retryable, -1);
    }

    public EmbeddingException(String message, Throwable cause, boolean retryable) {
        super(message, cause);
        this.retryable = retryable;
        this.retryAfterMillis = -1;
    }

    /** A refusal by the service, with the delay it asked for, or -1 for none. */
    public EmbeddingException(String message, boolean retryable, long retryAfterMillis) {
        super(message);
        this.retryable = retryable;
        this.retryAfterMillis = retryAfterMillis;
    }

    public boolean isRetryable() {
        return retryable;
    }

    /** The delay the service asked for before a retry, or -1 for none. */
    public long retryAfterMillis() {
        return retryAfterMillis;
    }
}
