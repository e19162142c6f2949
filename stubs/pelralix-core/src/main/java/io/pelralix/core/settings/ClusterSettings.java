// Stand-in for the server's type of the same name; the server is not part of this build.
package io.pelralix.core.settings;

/** The dynamic cluster settings; passed to plug-ins, not called. */
public class ClusterSettings {
}
