// Stand-in for the server's type of the same name; the server is not part of this build.
package io.pelralix.core.action;

/** Sees every action request before it runs and may change it, refuse it or pass it on. */
public interface ActionFilter {

    /** Filters run in ascending order. */
    int order();

    <Request, Response> void apply(String action, Request request, ActionListener<Response> listener,
                                   ActionFilterChain<Request, Response> chain);
}
