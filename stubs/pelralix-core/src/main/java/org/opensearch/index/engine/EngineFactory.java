// Stand-in for the server's type of the same name; the server is not part of this build.
package org.opensearch.index.engine;

import io.pelralix.core.index.engine.Engine;
import io.pelralix.core.index.engine.EngineConfig;

/** Creates the engine of a shard. */
public interface EngineFactory {

    Engine newReadWriteEngine(EngineConfig config);
}
