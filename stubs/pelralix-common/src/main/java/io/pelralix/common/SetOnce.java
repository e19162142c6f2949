// Stand-in for the server's type of the same name; the server is not part of this build.
package io.pelralix.common;

import java.util.concurrent.atomic.AtomicReference;

/** A value that can be set once only. */
public final class SetOnce<T> {

    private final AtomicReference<T> value = new AtomicReference<>();

    /** Sets the value; a second call throws {@link IllegalStateException}. */
    public void set(T newValue) {
        if (!value.compareAndSet(null, newValue)) {
            throw new IllegalStateException("the value is already set");
        }
    }

    public T get() {
        return value.get();
    }
}
