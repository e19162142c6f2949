/*
 * Builds a ParquetCodecService from the mapper service, index settings and logger taken from the
 * config it receives.
 */
package io.obronor.codecs.parquet;

import io.pelralix.core.index.codec.CodecService;

import org.opensearch.index.codec.CodecServiceConfig;
import org.opensearch.index.codec.CodecServiceFactory;

public class ParquetCodecServiceFactory implements CodecServiceFactory {

    @Override
    public CodecService createCodecService(CodecServiceConfig config) {
        return new ParquetCodecService(config.getMapperService(), config.getIndexSettings(), config.getLogger());
    }
}
