// Stand-in for the server's type of the same name; the server is not part of this build.
package io.obronor.script.mustache;

import io.pelralix.core.search.SearchRequest;

/** A search whose body is rendered from a template script. */
public class SearchTemplateRequest {

    private final SearchRequest request;
    private final String script;

    public SearchTemplateRequest(SearchRequest request, String script) {
        this.request = request;
        this.script = script;
    }

    public SearchRequest getRequest() {
        return request;
    }

    public String getScript() {
        return script;
    }
}
