// Stand-in for the server's type of the same name; the server is not part of this build.
package io.obronor.script.mustache;

import java.util.ArrayList;
import java.util.List;

/** Several search templates in one request. */
public class MultiSearchTemplateRequest {

    private final List<SearchTemplateRequest> requests = new ArrayList<>();

    public MultiSearchTemplateRequest add(SearchTemplateRequest request) {
        requests.add(request);
        return this;
    }

    public List<SearchTemplateRequest> requests() {
        return requests;
    }
}
