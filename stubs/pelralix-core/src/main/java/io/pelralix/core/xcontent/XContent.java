// Stand-in for the server's type of the same name; the server is not part of this build.
package io.pelralix.core.xcontent;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** Makes parsers for one content type. */
public final class XContent {

    XContent() {
    }

    public XContentParser createParser(NamedXContentRegistry registry, DeprecationHandler handler,
                                       byte[] bytes, int offset, int length) {
        return new XContentParser(Arrays.copyOfRange(bytes, offset, offset + length));
    }

    public XContentParser createParser(NamedXContentRegistry registry, DeprecationHandler handler, String content) {
        return new XContentParser(content.getBytes(StandardCharsets.UTF_8));
    }
}
