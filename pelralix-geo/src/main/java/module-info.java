/**
 * Declares the geographic module: it passes core and common on to its dependents, and registers
 * the SIS and proj4j providers as CRSProviderInterface services that ServiceLoader can discover.
 */
module io.pelralix.geo {
    requires transitive io.pelralix.core;
    requires transitive io.pelralix.common;
    requires org.apache.sis.referencing;
    requires proj4j;
    requires org.opengis.geoapi;
    requires org.apache.lucene.core;
    exports io.pelralix.geographic.referencing;
    exports io.pelralix.geometry.utils;
    exports io.pelralix.geographic.simplify;
    uses io.pelralix.geographic.referencing.CRSProviderInterface;
    provides io.pelralix.geographic.referencing.CRSProviderInterface with io.pelralix.geographic.referencing.SISProvider, io.pelralix.geographic.referencing.Proj4JProvider;
}
