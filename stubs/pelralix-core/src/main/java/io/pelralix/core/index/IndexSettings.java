// Stand-in for the server's type of the same name; the server is not part of this build.
package io.pelralix.core.index;

import io.pelralix.core.settings.Setting;
import io.pelralix.core.settings.Settings;

/** The settings of one index. */
public class IndexSettings {

    private final Index index;
    private final Settings settings;

    public IndexSettings(Index index, Settings settings) {
        this.index = index;
        this.settings = settings;
    }

    public Index getIndex() {
        return index;
    }

    public Settings getSettings() {
        return settings;
    }

    public <T> T getValue(Setting<T> setting) {
        return setting.get(settings);
    }
}
