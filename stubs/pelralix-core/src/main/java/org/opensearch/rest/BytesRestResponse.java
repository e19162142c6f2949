// Stand-in for the server's type of the same name; the server is not part of this build.
package org.opensearch.rest;

import io.pelralix.core.rest.RestChannel;
import io.pelralix.core.rest.RestResponse;
import io.pelralix.core.rest.RestStatus;
import io.pelralix.core.xcontent.XContentBuilder;
import java.io.IOException;

/** A response with a JSON or text body. */
public class BytesRestResponse extends RestResponse {

    public BytesRestResponse(RestStatus status, XContentBuilder builder) {
        super(status, "application/json; charset=UTF-8", builder.toString());
    }

    public BytesRestResponse(RestStatus status, String contentType, String content) {
        super(status, contentType, content);
    }

    /** An error response: 400 for an {@link IllegalArgumentException}, 500 otherwise. */
    public BytesRestResponse(RestChannel channel, Exception e) throws IOException {
        this(e instanceof IllegalArgumentException ? RestStatus.BAD_REQUEST : RestStatus.INTERNAL_SERVER_ERROR,
                error(channel, e));
    }

    private static XContentBuilder error(RestChannel channel, Exception e) throws IOException {
        RestStatus status = e instanceof IllegalArgumentException ? RestStatus.BAD_REQUEST : RestStatus.INTERNAL_SERVER_ERROR;
        XContentBuilder builder = channel.newBuilder();
        builder.startObject();
        builder.startObject("error");
        builder.field("type", e.getClass().getSimpleName());
        builder.field("reason", e.getMessage());
        builder.endObject();
        builder.field("status", status.getStatus());
        builder.endObject();
        return builder;
    }
}
