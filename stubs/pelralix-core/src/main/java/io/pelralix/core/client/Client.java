// Stand-in for the server's type of the same name; the server is not part of this build.
package io.pelralix.core.client;

/** A client of the cluster; the stand-in plug-ins take it without calling it. */
public class Client {
}
