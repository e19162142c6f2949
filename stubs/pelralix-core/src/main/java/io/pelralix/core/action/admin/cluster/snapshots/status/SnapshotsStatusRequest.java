// Stand-in for the server's type of the same name; the server is not part of this build.
package io.pelralix.core.action.admin.cluster.snapshots.status;

/** The status of snapshots. */
public class SnapshotsStatusRequest {

    private String[] snapshots;

    public SnapshotsStatusRequest(String repository, String... snapshots) {
        this.snapshots = snapshots;
    }

    public String[] snapshots() {
        return snapshots;
    }

    public SnapshotsStatusRequest snapshots(String... snapshots) {
        this.snapshots = snapshots;
        return this;
    }
}
