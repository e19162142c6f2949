// Stand-in for the server's type of the same name; the server is not part of this build.
package io.obronor.indexmanagement.indexstatemanagement.transport.action.addpolicy;

/** Applies a policy to indices. */
public class AddPolicyRequest {

    private String policyID;

    public AddPolicyRequest(String policyID) {
        this.policyID = policyID;
    }

    public String getPolicyID() {
        return policyID;
    }

    public void setPolicyID(String policyID) {
        this.policyID = policyID;
    }
}
