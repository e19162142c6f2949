// Stand-in for the server's type of the same name; the server is not part of this build.
package io.obronor.indexmanagement.indexstatemanagement.model;

import java.util.List;

/** The index patterns a policy applies to. */
public class ISMTemplate {

    private List<String> indexPatterns;

    public ISMTemplate(List<String> indexPatterns) {
        this.indexPatterns = indexPatterns;
    }

    public List<String> getIndexPatterns() {
        return indexPatterns;
    }

    public void setIndexPatterns(List<String> indexPatterns) {
        this.indexPatterns = indexPatterns;
    }
}
