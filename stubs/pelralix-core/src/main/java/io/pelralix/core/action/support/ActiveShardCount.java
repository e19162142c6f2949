// Stand-in for the server's type of the same name; the server is not part of this build.
package io.pelralix.core.action.support;

/** How many shard copies must be active before an action returns. */
public record ActiveShardCount(int value) {

    public static final ActiveShardCount ONE = new ActiveShardCount(1);
}
