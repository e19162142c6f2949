// Stand-in for the server's type of the same name; the server is not part of this build.
package io.obronor.indexmanagement.indexstatemanagement.transport.action.indexpolicy;

import io.obronor.indexmanagement.indexstatemanagement.model.Policy;

/** Creates or updates a policy. */
public class IndexPolicyRequest {

    private String policyID;

    private final Policy policy;

    public IndexPolicyRequest(String policyID, Policy policy) {
        this.policyID = policyID;
        this.policy = policy;
    }

    public Policy getPolicy() {
        return policy;
    }

    public String getPolicyID() {
        return policyID;
    }

    public void setPolicyID(String policyID) {
        this.policyID = policyID;
    }
}
