// Stand-in for the server's type of the same name; the server is not part of this build.
package io.pelralix.core.completion;

/** A completion could not be made. */
public class CompletionException extends RuntimeException {

    public CompletionException(String message) {
        super(message);
    }

    public CompletionException(String message, Throwable cause) {
        super(message, cause);
    }
}
