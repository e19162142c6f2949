// Stand-in for the server's type of the same name; the server is not part of this build.
package io.pelralix.core.search;

/** A point-in-time reader a search runs against, named by its id. */
public class PointInTimeBuilder {

    private final String id;

    public PointInTimeBuilder(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
