// Stand-in for the server's type of the same name; the server is not part of this build.
package io.pelralix.core.rest;

/** A REST response: a status, a content type and a body. */
public class RestResponse {

    private final RestStatus status;
    private final String contentType;
    private final String content;

    public RestResponse(RestStatus status, String contentType, String content) {
        this.status = status;
        this.contentType = contentType;
        this.content = content;
    }

    public RestStatus status() {
        return status;
    }

    public String contentType() {
        return contentType;
    }

    public String content() {
        return content;
    }
}
