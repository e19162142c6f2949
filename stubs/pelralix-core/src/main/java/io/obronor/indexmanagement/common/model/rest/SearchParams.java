// Stand-in for the server's type of the same name; the server is not part of this build.
package io.obronor.indexmanagement.common.model.rest;

/** The paging and query of a listing. */
public class SearchParams {

    private String queryString;

    public SearchParams(String queryString) {
        this.queryString = queryString;
    }

    public String getQueryString() {
        return queryString;
    }

    public void setQueryString(String queryString) {
        this.queryString = queryString;
    }
}
