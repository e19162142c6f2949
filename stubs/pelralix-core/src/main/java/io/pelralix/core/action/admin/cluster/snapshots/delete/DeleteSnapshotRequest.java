// Stand-in for the server's type of the same name; the server is not part of this build.
package io.pelralix.core.action.admin.cluster.snapshots.delete;

/** Deletes snapshots. */
public class DeleteSnapshotRequest {

    private String[] snapshots;

    public DeleteSnapshotRequest(String repository, String... snapshots) {
        this.snapshots = snapshots;
    }

    public String[] snapshots() {
        return snapshots;
    }

    public DeleteSnapshotRequest snapshots(String... snapshots) {
        this.snapshots = snapshots;
        return this;
    }
}
