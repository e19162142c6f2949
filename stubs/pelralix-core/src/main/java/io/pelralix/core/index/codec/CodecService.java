// Stand-in for the server's type of the same name; the server is not part of this build.
package io.pelralix.core.index.codec;

import io.pelralix.core.index.IndexSettings;
import io.pelralix.core.mapper.MapperService;
import org.apache.logging.log4j.Logger;
import org.apache.lucene.codecs.Codec;

/** The codecs an index may write with, by name. */
public class CodecService {

    public CodecService(MapperService mapperService, IndexSettings indexSettings, Logger logger) {
    }

    /** The named codec; {@code default} is Lucene's default codec. */
    public Codec codec(String name) {
        if ("default".equals(name)) {
            return Codec.getDefault();
        }
        throw new IllegalArgumentException("failed to find codec [" + name + "]");
    }
}
