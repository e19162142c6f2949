// Stand-in for the server's type of the same name; the server is not part of this build.
package org.opensearch.index.codec;

import io.pelralix.core.index.codec.CodecService;

/** Creates an index's codec service. */
public interface CodecServiceFactory {

    CodecService createCodecService(CodecServiceConfig config);
}
