// Stand-in for the server's type of the same name; the server is not part of this build.
package io.pelralix.core.mapper;

import org.apache.lucene.util.BytesRef;

/** Encodes document ids into the bytes of the {@code _id} field. */
public final class Uid {

    private Uid() {
    }

    /** The id as UTF-8 bytes. */
    public static BytesRef encodeId(String id) {
        return new BytesRef(id);
    }
}
