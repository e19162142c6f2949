// Stand-in for the server's type of the same name; the server is not part of this build.
package io.obronor.indexmanagement.indexstatemanagement.model;

import java.util.List;

/** An index state management policy. */
public class Policy {

    private String id;
    private List<ISMTemplate> ismTemplate;

    public Policy(String id, List<ISMTemplate> ismTemplate) {
        this.id = id;
        this.ismTemplate = ismTemplate;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public List<ISMTemplate> getISMTemplate() {
        return ismTemplate;
    }

    public void setISMTemplate(List<ISMTemplate> ismTemplate) {
        this.ismTemplate = ismTemplate;
    }
}
