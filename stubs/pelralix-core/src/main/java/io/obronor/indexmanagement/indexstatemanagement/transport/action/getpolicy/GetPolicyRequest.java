// Stand-in for the server's type of the same name; the server is not part of this build.
package io.obronor.indexmanagement.indexstatemanagement.transport.action.getpolicy;

/** Gets a policy. */
public class GetPolicyRequest {

    private String policyID;

    public GetPolicyRequest(String policyID) {
        this.policyID = policyID;
    }

    public String getPolicyID() {
        return policyID;
    }

    public void setPolicyID(String policyID) {
        this.policyID = policyID;
    }
}
