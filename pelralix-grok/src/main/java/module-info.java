/**
 * Needs the joni and jcodings libraries and exports the io.pelralix.grok package.
 */
module io.pelralix.grok{
	requires org.jruby.joni;
	requires org.jruby.jcodings;
	exports io.pelralix.grok;
}
