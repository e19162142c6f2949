// Stand-in for the server's type of the same name; the server is not part of this build.
package io.pelralix.core.action.support.single.shard;

/** A request served by one shard of one index. */
public abstract class SingleShardRequest<Request extends SingleShardRequest<Request>> {

    private String index;

    public String index() {
        return index;
    }

    @SuppressWarnings("unchecked")
    public Request index(String index) {
        this.index = index;
        return (Request) this;
    }
}
