// Stand-in for the server's type of the same name; the server is not part of this build.
package io.pelralix.core.index.codec;

/** A codec known under further names. */
public interface CodecAliases {
}
