// Stand-in for the server's type of the same name; the server is not part of this build.
package io.pelralix.core.xcontent;

import io.pelralix.common.collect.Tuple;
import java.io.IOException;
import java.util.Map;

/** Reads content into maps. */
public final class XContentHelper {

    private XContentHelper() {
    }

    /** The content's type and the content as a mutable map. */
    public static Tuple<MediaType, Map<String, Object>> convertToMap(byte[] bytes, boolean ordered, MediaType mediaType)
            throws IOException {
        try (XContentParser parser = mediaType.xContent().createParser(NamedXContentRegistry.EMPTY,
                DeprecationHandler.IGNORE_DEPRECATIONS, bytes, 0, bytes.length)) {
            return new Tuple<>(mediaType, parser.map());
        }
    }
}
