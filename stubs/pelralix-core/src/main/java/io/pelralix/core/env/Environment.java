// Stand-in for the server's type of the same name; the server is not part of this build.
package io.pelralix.core.env;

import io.pelralix.core.settings.Settings;
import java.nio.file.Path;

/** The node's environment: its settings and its config directory. */
public class Environment {

    private final Settings settings;
    private final Path configDir;

    public Environment(Settings settings, Path configDir) {
        this.settings = settings;
        this.configDir = configDir;
    }

    public Settings settings() {
        return settings;
    }

    public Path configDir() {
        return configDir;
    }
}
