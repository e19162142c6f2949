// Stand-in for the server's type of the same name; the server is not part of this build.
package io.pelralix.core.action;

/** A request that targets indices. */
public interface IndicesRequest {

    String[] indices();

    /** A request whose indices can be replaced. */
    interface Replaceable extends IndicesRequest {
        IndicesRequest indices(String... indices);
    }
}
