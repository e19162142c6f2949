// Stand-in for the server's type of the same name; the server is not part of this build.
package io.pelralix.core.common.io.stream;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** Writes values as bytes to an output stream; {@link StreamInput} reads them back. */
public class StreamOutput {

    private final DataOutputStream out;

    public StreamOutput(OutputStream out) {
        this.out = new DataOutputStream(out);
    }

    public void writeBoolean(boolean value) throws IOException {
        out.writeBoolean(value);
    }

    public void writeVInt(int value) throws IOException {
        while ((value & ~0x7F) != 0) {
            out.writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        out.writeByte(value);
    }

    public void writeFloat(float value) throws IOException {
        out.writeFloat(value);
    }
}
