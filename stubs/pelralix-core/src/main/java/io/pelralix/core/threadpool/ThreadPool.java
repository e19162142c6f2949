// Stand-in for the server's type of the same name; the server is not part of this build.
package io.pelralix.core.threadpool;

/** The node's thread pools and the calling thread's context. */
public class ThreadPool {

    private final ThreadContext threadContext = new ThreadContext();

    public ThreadContext getThreadContext() {
        return threadContext;
    }
}
