// Stand-in for the server's type of the same name; the server is not part of this build.
package io.pelralix.core.action.termvectors;

import io.pelralix.core.action.support.single.shard.SingleShardRequest;

/** The term vectors of one document. */
public class TermVectorsRequest extends SingleShardRequest<TermVectorsRequest> {

    public TermVectorsRequest(String index) {
        index(index);
    }
}
