// Stand-in for the server's type of the same name; the server is not part of this build.
package io.pelralix.core.xcontent;

import java.io.IOException;

/** An object that writes itself to an {@link XContentBuilder}. */
public interface ToXContent {

    /** Options for writing; the stand-in has none. */
    interface Params {
    }

    Params EMPTY_PARAMS = new Params() {
    };

    XContentBuilder toXContent(XContentBuilder builder, Params params) throws IOException;
}
