// Stand-in for the server's type of the same name; the server is not part of this build.
package io.pelralix.core.index.engine;

import io.pelralix.core.index.shard.ShardId;

/** An engine could not be created. */
public class EngineCreationFailureException extends RuntimeException {

    public EngineCreationFailureException(ShardId shardId, String message, Throwable cause) {
        super(shardId + " " + message, cause);
    }
}
