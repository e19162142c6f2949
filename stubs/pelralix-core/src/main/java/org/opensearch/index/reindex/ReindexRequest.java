// Stand-in for the server's type of the same name; the server is not part of this build.
package org.opensearch.index.reindex;

import io.pelralix.core.action.index.IndexRequest;
import io.pelralix.core.search.SearchRequest;

/** Copies the hits of a search into a destination index. */
public class ReindexRequest extends AbstractBulkByScrollRequest<ReindexRequest> {

    private final IndexRequest destination;

    public ReindexRequest(SearchRequest source, IndexRequest destination) {
        super(source);
        this.destination = destination;
    }

    public IndexRequest getDestination() {
        return destination;
    }
}
