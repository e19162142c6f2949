// Stand-in for the server's type of the same name; the server is not part of this build.
package io.pelralix.core.action;

/** A request that writes one document of one index. */
public interface DocWriteRequest<T> {

    String index();
}
