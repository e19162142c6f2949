/**
 * Exports the graph and contraction-hierarchy packages and passes Lucene core on to readers of
 * this module.
 */
module io.pelralix.points {
    requires transitive org.apache.lucene.core;

    exports io.pelralix.graph;
    exports io.pelralix.graph.cch;
}
