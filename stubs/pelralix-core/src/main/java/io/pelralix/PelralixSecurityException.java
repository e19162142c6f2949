// Stand-in for the server's type of the same name; the server is not part of this build.
package io.pelralix;

/** A request refused for security reasons. */
public class PelralixSecurityException extends RuntimeException {

    public PelralixSecurityException(String message) {
        super(message);
    }

    public PelralixSecurityException(String message, Throwable cause) {
        super(message, cause);
    }
}
