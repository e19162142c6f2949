package io.pelralix.graph.cch;

/**
 * A hook a long-running CCH build polls so that a cancelled request can stop it.
 */
public interface CchCancellation {

    /** Never cancelled. */
    CchCancellation NONE = () -> {};

    /** Throws to stop the build; returns to continue. */
    void check();
}
