// Stand-in for the server's type of the same name; the server is not part of this build.
package io.pelralix.core.xcontent;

/** What a parser does on a deprecated field; the stand-in's parsers ignore them. */
public final class DeprecationHandler {

    public static final DeprecationHandler IGNORE_DEPRECATIONS = new DeprecationHandler();

    private DeprecationHandler() {
    }
}
