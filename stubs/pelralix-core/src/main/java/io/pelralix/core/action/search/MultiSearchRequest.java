// Stand-in for the server's type of the same name; the server is not part of this build.
package io.pelralix.core.action.search;

import io.pelralix.core.search.SearchRequest;
import java.util.ArrayList;
import java.util.List;

/** Several searches in one request. */
public class MultiSearchRequest {

    private final List<SearchRequest> requests = new ArrayList<>();

    public MultiSearchRequest add(SearchRequest request) {
        requests.add(request);
        return this;
    }

    public List<SearchRequest> requests() {
        return requests;
    }
}
