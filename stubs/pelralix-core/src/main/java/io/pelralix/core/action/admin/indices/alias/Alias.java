// Stand-in for the server's type of the same name; the server is not part of this build.
package io.pelralix.core.action.admin.indices.alias;

/** An alias declared with a new index. */
public class Alias {

    private String filter;
    private String indexRouting;
    private String searchRouting;
    private Boolean writeIndex;
    private Boolean isHidden;

    private final String name;

    public Alias(String name) {
        this.name = name;
    }

    public String name() {
        return name;
    }

    public String filter() {
        return filter;
    }

    public Alias filter(String filter) {
        this.filter = filter;
        return this;
    }

    public String indexRouting() {
        return indexRouting;
    }

    public Alias indexRouting(String indexRouting) {
        this.indexRouting = indexRouting;
        return this;
    }

    public String searchRouting() {
        return searchRouting;
    }

    public Alias searchRouting(String searchRouting) {
        this.searchRouting = searchRouting;
        return this;
    }

    public Boolean writeIndex() {
        return writeIndex;
    }

    public Alias writeIndex(Boolean writeIndex) {
        this.writeIndex = writeIndex;
        return this;
    }

    public Boolean isHidden() {
        return isHidden;
    }

    public Alias isHidden(Boolean isHidden) {
        this.isHidden = isHidden;
        return this;
    }
}
