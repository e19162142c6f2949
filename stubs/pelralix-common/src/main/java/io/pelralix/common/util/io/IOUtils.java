// Stand-in for the server's type of the same name; the server is not part of this build.
package io.pelralix.common.util.io;

import java.io.Closeable;
import java.io.IOException;

/** Closing helpers. */
public final class IOUtils {

    private IOUtils() {
    }

    /** Closes each non-null object, ignoring what any of them throws. */
    public static void closeWhileHandlingException(Closeable... objects) {
        for (Closeable object : objects) {
            try {
                if (object != null) {
                    object.close();
                }
            } catch (IOException | RuntimeException e) {
                // Ignored: the caller is already handling another failure.
            }
        }
    }
}
