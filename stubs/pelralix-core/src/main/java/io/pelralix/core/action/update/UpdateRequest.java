// Stand-in for the server's type of the same name; the server is not part of this build.
package io.pelralix.core.action.update;

import io.pelralix.core.action.DocWriteRequest;

/** Updates one document. */
public class UpdateRequest implements DocWriteRequest<UpdateRequest> {

    private String index;

    public UpdateRequest(String index) {
        this.index = index;
    }

    public String index() {
        return index;
    }

    public UpdateRequest index(String index) {
        this.index = index;
        return this;
    }
}
