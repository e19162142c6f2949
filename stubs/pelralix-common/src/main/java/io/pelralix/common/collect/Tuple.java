// Stand-in for the server's type of the same name; the server is not part of this build.
package io.pelralix.common.collect;

/** A pair of values. */
public record Tuple<V1, V2>(V1 v1, V2 v2) {
}
