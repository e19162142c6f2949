// Stand-in for the server's type of the same name; the server is not part of this build.
package io.pelralix.core.action.delete;

import io.pelralix.core.action.DocWriteRequest;

/** Deletes one document. */
public class DeleteRequest implements DocWriteRequest<DeleteRequest> {

    private String index;

    public DeleteRequest(String index) {
        this.index = index;
    }

    public String index() {
        return index;
    }

    public DeleteRequest index(String index) {
        this.index = index;
        return this;
    }
}
