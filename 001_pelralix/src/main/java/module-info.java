/**
 * Exports the graph, contraction-hierarchy and points packages, passes Lucene core on to readers
 * of this module, and provides a Lucene codec.
 */
module io.pelralix.points {
    requires transitive org.apache.lucene.core;

    exports io.pelralix.graph;
    exports io.pelralix.graph.cch;
    exports io.pelralix.points;
    exports io.pelralix.points.search;

    // Registers the codec with ServiceLoader.
    provides org.apache.lucene.codecs.Codec with io.pelralix.points.PelralixPointsCodec;
}
