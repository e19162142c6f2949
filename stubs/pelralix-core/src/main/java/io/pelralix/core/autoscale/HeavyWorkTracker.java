// Stand-in for the server's type of the same name; the server is not part of this build.
package io.pelralix.core.autoscale;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/** Counts the heavy passes (such as local model inference) under way on this node. */
public final class HeavyWorkTracker {

    private static final HeavyWorkTracker INSTANCE = new HeavyWorkTracker();

    private final AtomicInteger active = new AtomicInteger();

    private HeavyWorkTracker() {
    }

    public static HeavyWorkTracker get() {
        return INSTANCE;
    }

    /** Counts one pass until the handle is closed. */
    public Handle begin() {
        active.incrementAndGet();
        return new Handle();
    }

    /** The passes under way. */
    public int active() {
        return active.get();
    }

    /** One pass under way. */
    public final class Handle implements AutoCloseable {
        private final AtomicBoolean closed = new AtomicBoolean();

        private Handle() {
        }

        @Override
        public void close() {
            if (closed.compareAndSet(false, true)) {
                active.decrementAndGet();
            }
        }
    }
}
