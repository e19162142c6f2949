package io.pelralix.geographic.referencing;

/**
 * defines an interface to implementation-specific classes used to wrap reprojection libraries. Different wrappers
 * for different reprojection libraries can be plugged in, allowing the library to be transparent to the consuming
 * code.
 * @param <CRS> the CoordinateReferenceSystem class.  Different providers will have different class, so this is
 *             a generic type.
 * @param <Transform> the Transformation class.  Different providers will have different classes, so this is a generic
 *                   type.
 */
public interface CRSProviderInterface<CRS, Transform>{

    /**
     * Destination CRS used when createCRSHandler receives a null toCRS. The SIS provider resolves
     * it with CRS.forCode and the proj4j provider with createFromName, so it must be a code both
     * accept. Both shown handlers read and write only indices 0 and 1 of the reproject arrays, so
     * those arrays need at least two elements. Any further ordinates are left untouched, and
     * neither handler reads the tolerance. Each handler reuses internal coordinate buffers, so a
     * single handler must not be used by several threads at once.
     */
    String DEFAULT_TARGET_CRS_EPSG_CODE = "EPSG:4326";

    /**
     * return the implementation name.
     * @return the implementation name.
     */
    String getName();

    /**
     * Return a transform from the specified source to the specified destination CRS
     * @param fromCRS the source CRS
     * @param toCRS the destination CRS
     * @param extraArgs additional implementation-specific arguments used for selecting the transform.  For instance
     *                  SIS may use a GeographicBoundingBox, while proj4j does not.
     * @return the requested transform
     */
    Transform getTransform(final CRS fromCRS, final CRS toCRS, final Object... extraArgs) throws Exception;

    /**
     * Returns a CoordinateReferenceSystem for the specified string.  The formats are implementation-specific and are
     * not entirely consistent.
     *
     * @param crsString the string containing the description of the Coordinate Reference System
     * @return the requested CRS
     */
    CRS getCRS(final String crsString) throws Exception;

    /**
     * Creates a CRSHandler that can be used to transform GeometryProcessors from the specified fromCRS into
     * the toCRS.  The FieldType enumeration is passed along so that implementations can take the type of the
     * processed shapes into account.
     * @param fromCRS the description of the from Spatial Reference System
     * @param toCRS the description of the to Spatial Reference System.  If null, the implementation's default is used.
     * @param shapeFieldType the shape field type being processed
     */
    CRSHandler<CRS> createCRSHandler(final String fromCRS, final String toCRS,
                                                     final GeometryProcessorFieldType shapeFieldType) throws Exception;

    /**
     * Interface which can be used to perform the actual transformation process between coordinate reference systems.
     */
    interface CRSHandler<CRS>{
        /**
         * reprojects a geometry from the source coordinate reference system to the destination coordinate reference
         * system.
         * @param from the source geometry to reproject
         * @param to the reprojected geometry
         * @param tolerance a linear tolerance; how it is used varies by implementation.
         */
        void reproject(final double[]from, final double[]to, final double tolerance) throws Exception;

        /**
         * returns the source coordinate reference system
         * @return the source coordinate reference system
         */
        CRS getFromCRS();

        /**
         * returns the destination coordinate reference system
         * @return the destination coordinate reference system
         */
        CRS getToCRS();
    }

}
