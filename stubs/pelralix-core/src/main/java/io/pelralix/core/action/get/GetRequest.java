// Stand-in for the server's type of the same name; the server is not part of this build.
package io.pelralix.core.action.get;

import io.pelralix.core.action.support.single.shard.SingleShardRequest;

/** Gets one document. */
public class GetRequest extends SingleShardRequest<GetRequest> {

    public GetRequest(String index) {
        index(index);
    }
}
