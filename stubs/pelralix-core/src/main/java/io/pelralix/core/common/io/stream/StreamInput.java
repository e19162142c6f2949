// Stand-in for the server's type of the same name; the server is not part of this build.
package io.pelralix.core.common.io.stream;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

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

    public String readString() throws IOException {
        return new String(in.readNBytes(readVInt()), StandardCharsets.UTF_8);
    }

    public List<String> readStringList() throws IOException {
        int size = readVInt();
        List<String> values = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            values.add(readString());
        }
        return values;
    }

    public <K, V> Map<K, V> readMap(Writeable.Reader<K> keyReader, Writeable.Reader<V> valueReader) throws IOException {
        int size = readVInt();
        Map<K, V> map = new LinkedHashMap<>();
        for (int i = 0; i < size; i++) {
            map.put(keyReader.read(this), valueReader.read(this));
        }
        return map;
    }

    /** Reads what {@link StreamOutput#writeGenericValue} wrote. */
    public Object readGenericValue() throws IOException {
        byte type = in.readByte();
        return switch (type) {
            case 0 -> null;
            case 1 -> readString();
            case 2 -> in.readInt();
            case 3 -> in.readLong();
            case 4 -> in.readDouble();
            case 5 -> in.readBoolean();
            case 6 -> {
                int size = readVInt();
                List<Object> list = new ArrayList<>(size);
                for (int i = 0; i < size; i++) {
                    list.add(readGenericValue());
                }
                yield list;
            }
            case 7 -> {
                int size = readVInt();
                Map<String, Object> map = new LinkedHashMap<>();
                for (int i = 0; i < size; i++) {
                    map.put(readString(), readGenericValue());
                }
                yield map;
            }
            default -> throw new IOException("unknown generic value type [" + type + "]");
        };
    }
}
