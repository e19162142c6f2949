// Stand-in for the server's type of the same name; the server is not part of this build.
package io.pelralix.core.index.engine;

import org.apache.lucene.index.IndexableField;

/** The write operations an engine takes. */
public final class EngineOperation {

    private EngineOperation() {
    }

    /** Indexes one document. */
    public record Index(String id, Iterable<? extends IndexableField> fields) {
    }

    /** Deletes one document. */
    public record Delete(String id) {
    }
}
