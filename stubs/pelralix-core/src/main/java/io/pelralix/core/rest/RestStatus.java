// Stand-in for the server's type of the same name; the server is not part of this build.
package io.pelralix.core.rest;

/** HTTP statuses. */
public enum RestStatus {
    OK(200),
    BAD_REQUEST(400),
    INTERNAL_SERVER_ERROR(500);

    private final int status;

    RestStatus(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
