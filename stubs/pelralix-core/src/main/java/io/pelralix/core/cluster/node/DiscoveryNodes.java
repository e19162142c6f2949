// Stand-in for the server's type of the same name; the server is not part of this build.
package io.pelralix.core.cluster.node;

/** The nodes of the cluster; passed to plug-ins, not called. */
public class DiscoveryNodes {
}
