// Stand-in for the server's type of the same name; the server is not part of this build.
package io.pelralix.core.search;

import io.pelralix.core.action.IndicesRequest;

/** A search over indices. */
public class SearchRequest implements IndicesRequest.Replaceable {

    private String[] indices;
    private SearchSourceBuilder source;

    public SearchRequest(String... indices) {
        this.indices = indices;
    }

    public String[] indices() {
        return indices;
    }

    public SearchRequest indices(String... indices) {
        this.indices = indices;
        return this;
    }

    public SearchSourceBuilder source() {
        return source;
    }

    public SearchRequest source(SearchSourceBuilder source) {
        this.source = source;
        return this;
    }
}
