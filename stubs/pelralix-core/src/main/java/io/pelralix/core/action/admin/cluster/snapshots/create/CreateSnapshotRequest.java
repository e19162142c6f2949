// Stand-in for the server's type of the same name; the server is not part of this build.
package io.pelralix.core.action.admin.cluster.snapshots.create;

/** Takes a snapshot. */
public class CreateSnapshotRequest {

    private String[] indices;
    private String snapshot;
    private boolean includeGlobalState;

    public CreateSnapshotRequest(String repository, String snapshot) {
        this.snapshot = snapshot;
        this.includeGlobalState = true;
    }

    public String[] indices() {
        return indices;
    }

    public CreateSnapshotRequest indices(String... indices) {
        this.indices = indices;
        return this;
    }

    public String snapshot() {
        return snapshot;
    }

    public CreateSnapshotRequest snapshot(String snapshot) {
        this.snapshot = snapshot;
        return this;
    }

    public boolean includeGlobalState() {
        return includeGlobalState;
    }

    public CreateSnapshotRequest includeGlobalState(boolean includeGlobalState) {
        this.includeGlobalState = includeGlobalState;
        return this;
    }
}
