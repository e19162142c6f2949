// Stand-in for the server's type of the same name; the server is not part of this build.
package io.pelralix.core.action;

/** Receives the response to an action, or its failure. */
public interface ActionListener<Response> {

    void onResponse(Response response);

    void onFailure(Exception e);
}
