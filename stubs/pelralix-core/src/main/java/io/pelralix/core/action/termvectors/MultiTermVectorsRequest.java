// Stand-in for the server's type of the same name; the server is not part of this build.
package io.pelralix.core.action.termvectors;

import java.util.ArrayList;
import java.util.List;

/** Several term-vector requests in one. */
public class MultiTermVectorsRequest {

    private final List<TermVectorsRequest> requests = new ArrayList<>();

    public MultiTermVectorsRequest add(TermVectorsRequest request) {
        requests.add(request);
        return this;
    }

    public List<TermVectorsRequest> getRequests() {
        return requests;
    }
}
