// Stand-in for the server's type of the same name; the server is not part of this build.
package io.pelralix.common.lifecycle;

/** A service the server starts, stops and closes with the node. */
public interface LifecycleComponent {

    void start();

    void stop();

    void close();
}
