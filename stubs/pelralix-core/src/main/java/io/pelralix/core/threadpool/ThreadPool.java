// Stand-in for the server's type of the same name; the server is not part of this build.
package io.pelralix.core.threadpool;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The node's thread pools and the calling thread's context. */
public class ThreadPool {

    private final ThreadContext threadContext = new ThreadContext();
    private final ExecutorService generic = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "generic");
        thread.setDaemon(true);
        return thread;
    });

    public ThreadContext getThreadContext() {
        return threadContext;
    }

    /** The pool for work that may block, such as file access. */
    public ExecutorService generic() {
        return generic;
    }

    /** Ends the pools, as the node does when it stops. */
    public void shutdown() {
        generic.shutdown();
    }
}
