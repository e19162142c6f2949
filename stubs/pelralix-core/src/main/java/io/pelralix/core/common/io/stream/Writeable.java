// Stand-in for the server's type of the same name; the server is not part of this build.
package io.pelralix.core.common.io.stream;

import java.io.IOException;

/** An object that writes itself to a stream. */
public interface Writeable {

    void writeTo(StreamOutput out) throws IOException;

    /** Reads a value from a stream. */
    @FunctionalInterface
    interface Reader<V> {
        V read(StreamInput in) throws IOException;
    }

    /** Writes a value to a stream. */
    @FunctionalInterface
    interface Writer<V> {
        void write(StreamOutput out, V value) throws IOException;
    }
}
