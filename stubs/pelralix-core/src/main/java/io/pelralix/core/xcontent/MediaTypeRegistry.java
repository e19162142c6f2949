// Stand-in for the server's type of the same name; the server is not part of this build.
package io.pelralix.core.xcontent;

/** The known content types. */
public final class MediaTypeRegistry {

    public static final MediaType JSON = new MediaType();

    private MediaTypeRegistry() {
    }
}
