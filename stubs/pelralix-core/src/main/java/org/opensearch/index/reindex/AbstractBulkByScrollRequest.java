// Stand-in for the server's type of the same name; the server is not part of this build.
package org.opensearch.index.reindex;

import io.pelralix.core.search.SearchRequest;

/** A request that scrolls over a search and acts on every hit. */
public abstract class AbstractBulkByScrollRequest<Self extends AbstractBulkByScrollRequest<Self>> {

    private final SearchRequest searchRequest;

    protected AbstractBulkByScrollRequest(SearchRequest searchRequest) {
        this.searchRequest = searchRequest;
    }

    public SearchRequest getSearchRequest() {
        return searchRequest;
    }
}
