// Stand-in for the server's type of the same name; the server is not part of this build.
package io.pelralix.core.xcontent;

/** Named parsers a parser may use; the stand-in's JSON parsers need none. */
public final class NamedXContentRegistry {

    public static final NamedXContentRegistry EMPTY = new NamedXContentRegistry();

    private NamedXContentRegistry() {
    }
}
