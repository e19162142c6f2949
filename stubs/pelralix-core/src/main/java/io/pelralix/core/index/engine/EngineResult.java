// Stand-in for the server's type of the same name; the server is not part of this build.
package io.pelralix.core.index.engine;

/** The results of the write operations. */
public final class EngineResult {

    private EngineResult() {
    }

    /** The result of an index operation. */
    public record IndexResult(long seqNo) {
    }

    /** The result of a delete operation. */
    public record DeleteResult(long seqNo) {
    }
}
