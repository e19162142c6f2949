// Stand-in for the server's type of the same name; the server is not part of this build.
package org.opensearch.index;

import io.pelralix.core.settings.Settings;

/** An index being created, with its settings. */
public class IndexModule {

    private final Settings settings;

    public IndexModule(Settings settings) {
        this.settings = settings;
    }

    public Settings getSettings() {
        return settings;
    }
}
