// Stand-in for the server's type of the same name; the server is not part of this build.
package io.pelralix.core.action.index;

import io.pelralix.core.action.DocWriteRequest;

/** Indexes one document. */
public class IndexRequest implements DocWriteRequest<IndexRequest> {

    private String index;

    public IndexRequest(String index) {
        this.index = index;
    }

    public String index() {
        return index;
    }

    public IndexRequest index(String index) {
        this.index = index;
        return this;
    }
}
