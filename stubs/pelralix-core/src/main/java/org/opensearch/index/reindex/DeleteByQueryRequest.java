// Stand-in for the server's type of the same name; the server is not part of this build.
package org.opensearch.index.reindex;

import io.pelralix.core.search.SearchRequest;

/** Deletes the hits of a search. */
public class DeleteByQueryRequest extends AbstractBulkByScrollRequest<DeleteByQueryRequest> {

    public DeleteByQueryRequest(SearchRequest search) {
        super(search);
    }
}
