// Stand-in for the server's type of the same name; the server is not part of this build.
package io.pelralix.core.common.io.stream;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.List;
import java.util.Map;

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

    public void writeString(String value) throws IOException {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        writeVInt(bytes.length);
        out.write(bytes);
    }

    public void writeStringCollection(Collection<String> values) throws IOException {
        writeVInt(values.size());
        for (String value : values) {
            writeString(value);
        }
    }

    public <K, V> void writeMap(Map<K, V> map, Writeable.Writer<K> keyWriter, Writeable.Writer<V> valueWriter)
            throws IOException {
        writeVInt(map.size());
        for (Map.Entry<K, V> entry : map.entrySet()) {
            keyWriter.write(this, entry.getKey());
            valueWriter.write(this, entry.getValue());
        }
    }

    /** Writes null, a string, integer, long, double, boolean, list or map, each behind a type byte. */
    public void writeGenericValue(Object value) throws IOException {
        switch (value) {
            case null -> out.writeByte(0);
            case String s -> {
                out.writeByte(1);
                writeString(s);
            }
            case Integer i -> {
                out.writeByte(2);
                out.writeInt(i);
            }
            case Long l -> {
                out.writeByte(3);
                out.writeLong(l);
            }
            case Double d -> {
                out.writeByte(4);
                out.writeDouble(d);
            }
            case Boolean b -> {
                out.writeByte(5);
                out.writeBoolean(b);
            }
            case List<?> list -> {
                out.writeByte(6);
                writeVInt(list.size());
                for (Object element : list) {
                    writeGenericValue(element);
                }
            }
            case Map<?, ?> map -> {
                out.writeByte(7);
                writeVInt(map.size());
                for (Map.Entry<?, ?> entry : map.entrySet()) {
                    writeString((String) entry.getKey());
                    writeGenericValue(entry.getValue());
                }
            }
            default -> throw new IllegalArgumentException("cannot write type [" + value.getClass().getName() + "]");
        }
    }
}
