// Stand-in for the server's type of the same name; the server is not part of this build.
package io.obronor.indexmanagement.indexstatemanagement.transport.action.changepolicy;

import io.obronor.indexmanagement.indexstatemanagement.model.ChangePolicy;

/** Changes the policy of indices. */
public class ChangePolicyRequest {

    private final ChangePolicy changePolicy;

    public ChangePolicyRequest(ChangePolicy changePolicy) {
        this.changePolicy = changePolicy;
    }

    public ChangePolicy getChangePolicy() {
        return changePolicy;
    }
}
