module io.pelralix.vectorize {
	// Transitive, so modules reading this one also read io.pelralix.common.
	requires transitive io.pelralix.common;
	requires io.pelralix.core;
	requires org.apache.lucene.core;
	exports io.pelralix.vectorize;
	exports io.pelralix.vectorize.vectors;
	exports io.pelralix.vectorize.quantize;
}
