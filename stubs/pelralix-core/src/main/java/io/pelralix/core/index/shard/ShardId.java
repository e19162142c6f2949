// Stand-in for the server's type of the same name; the server is not part of this build.
package io.pelralix.core.index.shard;

import io.pelralix.core.index.Index;

/** One shard of an index. */
public record ShardId(Index index, int id) {

    @Override
    public String toString() {
        return "[" + index.getName() + "][" + id + "]";
    }
}
