// Stand-in for the server's type of the same name; the server is not part of this build.
package org.opensearch.rest;

import io.pelralix.core.client.node.NodeClient;
import io.pelralix.core.rest.RestChannel;
import io.pelralix.core.rest.RestHandler;
import io.pelralix.core.rest.RestRequest;
import java.io.IOException;

/** A REST handler that prepares a request, then runs it against the channel. */
public abstract class BaseRestHandler implements RestHandler {

    /** Runs a prepared request. */
    @FunctionalInterface
    public interface RestChannelConsumer {
        void accept(RestChannel channel) throws Exception;
    }

    public abstract String getName();

    protected abstract RestChannelConsumer prepareRequest(RestRequest request, NodeClient client) throws IOException;

    /** Prepares and runs the request; a request refused while it is prepared gets a 400. */
    @Override
    public final void handleRequest(RestRequest request, RestChannel channel, NodeClient client) throws Exception {
        RestChannelConsumer action;
        try {
            action = prepareRequest(request, client);
        } catch (IllegalArgumentException e) {
            channel.sendResponse(new BytesRestResponse(channel, e));
            return;
        }
        action.accept(channel);
    }
}
