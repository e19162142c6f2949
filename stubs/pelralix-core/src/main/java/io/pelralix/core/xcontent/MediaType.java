// Stand-in for the server's type of the same name; the server is not part of this build.
package io.pelralix.core.xcontent;

/** A content type: JSON is the only one the stand-in has. */
public final class MediaType {

    private final XContent xContent = new XContent();

    MediaType() {
    }

    public XContentBuilder contentBuilder() {
        return new XContentBuilder();
    }

    public XContent xContent() {
        return xContent;
    }
}
