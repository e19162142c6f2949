// Stand-in for the server's type of the same name; the server is not part of this build.
package io.pelralix.core.action.admin.cluster.snapshots.restore;

/** Restores a snapshot. */
public class RestoreSnapshotRequest {

    private String[] indices;
    private String snapshot;
    private String renameReplacement;
    private boolean includeGlobalState;

    public RestoreSnapshotRequest(String repository, String snapshot) {
        this.snapshot = snapshot;
    }

    public String[] indices() {
        return indices;
    }

    public RestoreSnapshotRequest indices(String... indices) {
        this.indices = indices;
        return this;
    }

    public String snapshot() {
        return snapshot;
    }

    public RestoreSnapshotRequest snapshot(String snapshot) {
        this.snapshot = snapshot;
        return this;
    }

    public String renameReplacement() {
        return renameReplacement;
    }

    public RestoreSnapshotRequest renameReplacement(String renameReplacement) {
        this.renameReplacement = renameReplacement;
        return this;
    }

    public boolean includeGlobalState() {
        return includeGlobalState;
    }

    public RestoreSnapshotRequest includeGlobalState(boolean includeGlobalState) {
        this.includeGlobalState = includeGlobalState;
        return this;
    }
}
