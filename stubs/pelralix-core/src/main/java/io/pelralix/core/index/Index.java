// Stand-in for the server's type of the same name; the server is not part of this build.
package io.pelralix.core.index;

/** An index, by name. */
public record Index(String getName) {
}
