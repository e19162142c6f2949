package io.pelralix.geographic.referencing;

/**
 * The type of the shape field whose geometries a {@link CRSProviderInterface.CRSHandler} reprojects.
 */
public enum GeometryProcessorFieldType {
    /** A geographic point field. */
    GEO_POINT,
    /** A geographic shape field. */
    GEO_SHAPE
}
