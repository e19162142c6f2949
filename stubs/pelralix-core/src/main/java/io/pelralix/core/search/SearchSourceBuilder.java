// Stand-in for the server's type of the same name; the server is not part of this build.
package io.pelralix.core.search;

/** The body of a search. */
public class SearchSourceBuilder {

    private PointInTimeBuilder pointInTimeBuilder;


    public PointInTimeBuilder pointInTimeBuilder() {
        return pointInTimeBuilder;
    }

    public SearchSourceBuilder pointInTimeBuilder(PointInTimeBuilder pointInTimeBuilder) {
        this.pointInTimeBuilder = pointInTimeBuilder;
        return this;
    }
}
