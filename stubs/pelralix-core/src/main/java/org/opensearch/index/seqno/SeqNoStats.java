// Stand-in for the server's type of the same name; the server is not part of this build.
package org.opensearch.index.seqno;

/** Sequence-number statistics of a shard. */
public class SeqNoStats {
}
