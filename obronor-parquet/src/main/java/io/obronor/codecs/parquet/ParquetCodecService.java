/*
 * Picks a Lucene codec for an index by name. The Parquet mode's codec name yields a new
 * ParquetCodec built from the index settings, the mapper service and the logger; any other name
 * falls back to the base service.
 */
package io.obronor.codecs.parquet;

import io.pelralix.core.index.IndexSettings;
import io.pelralix.core.index.codec.CodecService;
import io.pelralix.core.mapper.MapperService;
import org.apache.logging.log4j.Logger;
import org.apache.lucene.codecs.Codec;

/** The codec service of a Parquet index: {@code parquet} is the Parquet codec, other names go to the base. */
public class ParquetCodecService extends CodecService {

    private final MapperService mapperService;
    private final IndexSettings indexSettings;
    private final Logger logger;

    /**
     * Keeps its own references to the three arguments, because codec() passes them on to each
     * ParquetCodec it builds.
     */
    public ParquetCodecService(MapperService mapperService, IndexSettings indexSettings, Logger logger) {
        super(mapperService, indexSettings, logger);
        this.mapperService = mapperService;
        this.indexSettings = indexSettings;
        this.logger = logger;
    }

    @Override
    public Codec codec(String name) {
        if (ParquetCodec.Mode.PARQUET.getCodec().equals(name)) {
            return new ParquetCodec(ParquetCodec.Mode.PARQUET, indexSettings, mapperService, logger);
        }
        return super.codec(name);
    }
}
