// Stand-in for the server's type of the same name; the server is not part of this build.
package org.opensearch.index.codec;

import io.pelralix.core.index.IndexSettings;
import io.pelralix.core.mapper.MapperService;
import org.apache.logging.log4j.Logger;

/** What a codec service is built from. */
public class CodecServiceConfig {

    private final IndexSettings indexSettings;
    private final MapperService mapperService;
    private final Logger logger;

    public CodecServiceConfig(IndexSettings indexSettings, MapperService mapperService, Logger logger) {
        this.indexSettings = indexSettings;
        this.mapperService = mapperService;
        this.logger = logger;
    }

    public IndexSettings getIndexSettings() {
        return indexSettings;
    }

    public MapperService getMapperService() {
        return mapperService;
    }

    public Logger getLogger() {
        return logger;
    }
}
