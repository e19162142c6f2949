// Stand-in for the server's type of the same name; the server is not part of this build.
package io.pelralix.core.rest;

import io.pelralix.core.xcontent.MediaTypeRegistry;
import io.pelralix.core.xcontent.XContentBuilder;
import java.util.concurrent.CompletableFuture;

/** Where a handler sends its response; the stand-in keeps it for the caller. */
public class RestChannel {

    private final CompletableFuture<RestResponse> response = new CompletableFuture<>();

    public XContentBuilder newBuilder() {
        return MediaTypeRegistry.JSON.contentBuilder();
    }

    public void sendResponse(RestResponse restResponse) {
        response.complete(restResponse);
    }

    /** The response, once sent. */
    public CompletableFuture<RestResponse> response() {
        return response;
    }
}
