// Stand-in for the server's type of the same name; the server is not part of this build.
package io.obronor.indexmanagement.indexstatemanagement.model;

/** A change of the policy that manages indices. */
public class ChangePolicy {

    private String policyID;

    public ChangePolicy(String policyID) {
        this.policyID = policyID;
    }

    public String getPolicyID() {
        return policyID;
    }

    public void setPolicyID(String policyID) {
        this.policyID = policyID;
    }
}
