// Stand-in for the server's type of the same name; the server is not part of this build.
package io.pelralix.core.rest;

import io.pelralix.core.client.node.NodeClient;
import java.util.List;

/** Handles the REST requests of some routes. */
public interface RestHandler {

    List<Route> routes();

    void handleRequest(RestRequest request, RestChannel channel, NodeClient client) throws Exception;

    /** A method and a path, where {@code {name}} stands for a path parameter. */
    record Route(RestRequest.Method method, String path) {
    }
}
