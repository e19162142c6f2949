// Stand-in for the server's type of the same name; the server is not part of this build.
package io.pelralix.core.xcontent;

/** A {@link ToXContent} that writes one whole object. */
public interface ToXContentObject extends ToXContent {
}
