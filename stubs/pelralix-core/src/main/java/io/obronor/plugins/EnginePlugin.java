// Stand-in for the server's type of the same name; the server is not part of this build.
package io.obronor.plugins;

import io.pelralix.core.index.IndexSettings;
import java.util.Optional;
import org.opensearch.index.codec.CodecServiceFactory;
import org.opensearch.index.engine.EngineFactory;

/** A plug-in that supplies an index's engine or codec service. */
public interface EnginePlugin {

    default Optional<EngineFactory> getEngineFactory(IndexSettings indexSettings) {
        return Optional.empty();
    }

    default Optional<CodecServiceFactory> getCustomCodecServiceFactory(IndexSettings indexSettings) {
        return Optional.empty();
    }
}
