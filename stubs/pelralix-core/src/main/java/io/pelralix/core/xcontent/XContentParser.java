// Stand-in for the server's type of the same name; the server is not part of this build.
package io.pelralix.core.xcontent;

import com.fasterxml.jackson.core.type.TypeReference;
import java.io.Closeable;
import java.io.IOException;
import java.util.Map;

/** Reads one JSON object through Jackson. */
public final class XContentParser implements Closeable {

    private final byte[] json;

    XContentParser(byte[] json) {
        this.json = json;
    }

    /** The object as a mutable map of maps, lists, strings, numbers, booleans and nulls. */
    public Map<String, Object> map() throws IOException {
        return XContentBuilder.MAPPER.readValue(json, new TypeReference<Map<String, Object>>() {
        });
    }

    @Override
    public void close() {
    }
}
