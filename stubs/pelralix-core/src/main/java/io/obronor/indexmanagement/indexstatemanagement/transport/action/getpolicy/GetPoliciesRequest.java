// Stand-in for the server's type of the same name; the server is not part of this build.
package io.obronor.indexmanagement.indexstatemanagement.transport.action.getpolicy;

import io.obronor.indexmanagement.common.model.rest.SearchParams;

/** Lists policies. */
public class GetPoliciesRequest {

    private final SearchParams searchParams;

    public GetPoliciesRequest(SearchParams searchParams) {
        this.searchParams = searchParams;
    }

    public SearchParams getSearchParams() {
        return searchParams;
    }
}
