// Stand-in for the server's type of the same name; the server is not part of this build.
package io.pelralix.core.action.bulk;

import io.pelralix.core.action.DocWriteRequest;
import java.util.ArrayList;
import java.util.List;

/** Several document writes in one request. */
public class BulkRequest {

    private final List<DocWriteRequest<?>> requests = new ArrayList<>();

    public BulkRequest add(DocWriteRequest<?> request) {
        requests.add(request);
        return this;
    }

    public List<DocWriteRequest<?>> requests() {
        return requests;
    }
}
