// Stand-in for the server's type of the same name; the server is not part of this build.
package io.pelralix.core.common.io.stream;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/** Reads the values a {@link StreamOutput} wrote. */
public class StreamInput {

    private final DataInputStream in;

    public StreamInput(InputStream in) {
        this.in = new DataInputStream(in);
    }

    public boolean readBoolean() throws IOException {
        return in.readBoolean();
    }

    public int readVInt() throws IOException {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            byte b = in.readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                return value;
            }
        }
    }

    public float readFloat() throws IOException {
        return in.readFloat();
    }
}
