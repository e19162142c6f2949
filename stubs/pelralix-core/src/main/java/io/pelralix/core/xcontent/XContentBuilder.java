// Stand-in for the server's type of the same name; the server is not part of this build.
package io.pelralix.core.xcontent;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/** Writes JSON through Jackson; {@link #toString()} gives the JSON written so far. */
public final class XContentBuilder implements Closeable {

    static final ObjectMapper MAPPER = new ObjectMapper();

    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private final JsonGenerator generator;

    XContentBuilder() {
        try {
            generator = MAPPER.getFactory().createGenerator(bytes);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public XContentBuilder startObject() throws IOException {
        generator.writeStartObject();
        return this;
    }

    public XContentBuilder startObject(String name) throws IOException {
        return field(name).startObject();
    }

    public XContentBuilder endObject() throws IOException {
        generator.writeEndObject();
        return this;
    }

    public XContentBuilder startArray() throws IOException {
        generator.writeStartArray();
        return this;
    }

    public XContentBuilder startArray(String name) throws IOException {
        return field(name).startArray();
    }

    public XContentBuilder endArray() throws IOException {
        generator.writeEndArray();
        return this;
    }

    public XContentBuilder field(String name) throws IOException {
        generator.writeFieldName(name);
        return this;
    }

    public XContentBuilder field(String name, String value) throws IOException {
        return field(name).value(value);
    }

    public XContentBuilder field(String name, boolean value) throws IOException {
        generator.writeBooleanField(name, value);
        return this;
    }

    /** A map, list, string, number, boolean, {@link ToXContent} or null. */
    public XContentBuilder field(String name, Object value) throws IOException {
        return field(name).value(value);
    }

    public XContentBuilder value(String value) throws IOException {
        generator.writeString(value);
        return this;
    }

    public XContentBuilder value(Object value) throws IOException {
        if (value instanceof ToXContent content) {
            content.toXContent(this, ToXContent.EMPTY_PARAMS);
        } else {
            generator.writeObject(value);
        }
        return this;
    }

    public XContentBuilder map(Map<String, ?> map) throws IOException {
        generator.writeObject(map);
        return this;
    }

    @Override
    public String toString() {
        try {
            generator.flush();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bytes.toString(StandardCharsets.UTF_8);
    }

    @Override
    public void close() throws IOException {
        generator.close();
    }
}
