// Stand-in for the server's type of the same name; the server is not part of this build.
package io.pelralix.core.mapper;

/** The mappings of one index; passed to codecs, not called. */
public class MapperService {
}
