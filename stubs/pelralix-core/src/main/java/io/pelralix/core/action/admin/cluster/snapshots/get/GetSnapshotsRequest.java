// Stand-in for the server's type of the same name; the server is not part of this build.
package io.pelralix.core.action.admin.cluster.snapshots.get;

/** Lists snapshots. */
public class GetSnapshotsRequest {

    private String[] snapshots;

    public GetSnapshotsRequest(String repository, String... snapshots) {
        this.snapshots = snapshots;
    }

    public String[] snapshots() {
        return snapshots;
    }

    public GetSnapshotsRequest snapshots(String... snapshots) {
        this.snapshots = snapshots;
        return this;
    }
}
