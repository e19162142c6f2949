// Stand-in for the server's type of the same name; the server is not part of this build.
package io.pelralix.core.action;

/** The rest of the filters and then the action itself. */
public interface ActionFilterChain<Request, Response> {

    void proceed(String action, Request request, ActionListener<Response> listener);
}
