/*
 * Adapts Apache SIS to CRSProviderInterface. Definitions are resolved through CRS.forCode, and a
 * coordinate operation is searched between source and destination. SISHandler wraps the resulting
 * MathTransform for single 2D points. The handler records each CRS's axis order at construction,
 * so reproject takes and returns coordinates easting-first whatever order the CRS declares.
 */
package io.pelralix.geographic.referencing;

import org.apache.sis.geometry.DirectPosition2D;
import org.opengis.metadata.extent.GeographicBoundingBox;
import org.opengis.referencing.crs.CoordinateReferenceSystem;
import org.opengis.referencing.cs.AxisDirection;
import org.opengis.referencing.operation.MathTransform;
import org.opengis.util.FactoryException;

public class SISProvider implements CRSProviderInterface<CoordinateReferenceSystem, MathTransform> {

  private static final String NAME = "SIS";

  @Override
  public String getName() {
    return NAME;
  }

  @Override
  public MathTransform getTransform(CoordinateReferenceSystem crsFrom, CoordinateReferenceSystem crsTo, Object... otherArgs) throws Exception {
    GeographicBoundingBox bbox = null;
    // An optional GeographicBoundingBox as the first extra argument narrows the operation search
    // to that area. Anything else there, or nothing, searches without an area.
    if (otherArgs != null && otherArgs.length > 0 && otherArgs[0] instanceof GeographicBoundingBox) {
      bbox = (GeographicBoundingBox) otherArgs[0];
    }
    return org.apache.sis.referencing.CRS.findOperation(crsFrom, crsTo, bbox).getMathTransform();
  }

  @Override
  public CoordinateReferenceSystem getCRS(String definition) throws Exception {
    try {
      return org.apache.sis.referencing.CRS.forCode(definition);
    } catch (FactoryException e) {
      // Factory failures are rethrown unchecked, with the original as the cause.
      throw new RuntimeException(e);
    }
  }

  @Override
  public CRSHandler<CoordinateReferenceSystem> createCRSHandler(String fromCRS, String toCRS, GeometryProcessorFieldType shapeFormat) throws Exception {
    // A null destination falls back to EPSG:4326. The source code is resolved twice, once for the
    // handler and once for the transform.
    CoordinateReferenceSystem toCRSRef = toCRS != null ? getCRS(toCRS) : SISHandler.DEFAULT_TO_CRS;
    return new SISHandler(getCRS(fromCRS), toCRSRef, getTransform(getCRS(fromCRS), toCRSRef), shapeFormat);
  }

  static class SISHandler implements CRSHandler<CoordinateReferenceSystem> {

    static final CoordinateReferenceSystem DEFAULT_TO_CRS;

    static {
      // Resolved once when the class loads; a failure here makes class initialization fail, so no
      // SISHandler can then be used.
      try {
        DEFAULT_TO_CRS = org.apache.sis.referencing.CRS.forCode(DEFAULT_TARGET_CRS_EPSG_CODE);
      } catch (FactoryException e) {
        throw new RuntimeException(e);
      }
    }

    private final MathTransform transform;
    private final CoordinateReferenceSystem fromCRS;
    private final CoordinateReferenceSystem toCRS;
    private final boolean fromLatitudeFirst;
    private final boolean toLatitudeFirst;

    SISHandler(CoordinateReferenceSystem fromCRS, CoordinateReferenceSystem toCRS, MathTransform transform, GeometryProcessorFieldType shapeFormat) {
      this.transform = transform;
      this.fromCRS = fromCRS;
      this.toCRS = toCRS;
      fromLatitudeFirst = latitudeFirst(fromCRS);
      toLatitudeFirst = latitudeFirst(toCRS);
    }

    @Override
    public CoordinateReferenceSystem getFromCRS() {
      return fromCRS;
    }

    @Override
    public CoordinateReferenceSystem getToCRS() {
      return toCRS;
    }

    @Override
    public void reproject(double[] from, double[] to, double err /*no mean to express accuracy of transform used*/ ) throws Exception {
      // Callers pass easting first. For a latitude-first CRS such as EPSG:4326 in SIS, input
      // [2.35, 48.85] becomes position (48.85, 2.35) before transforming.
      DirectPosition2D fromPosition = (fromLatitudeFirst) ? new DirectPosition2D(fromCRS, from[1], from[0]) :
              new DirectPosition2D(fromCRS, from[0], from[1]);
      DirectPosition2D toPosition = new DirectPosition2D(toCRS);
      transform.transform(fromPosition, toPosition);
      // Swaps back so the output is also easting first.
      if (toLatitudeFirst) {
        to[0] = toPosition.getY();
        to[1] = toPosition.getX();
      } else {
        to[0] = toPosition.getX();
        to[1] = toPosition.getY();
      }
    }

    static boolean latitudeFirst(CoordinateReferenceSystem crs) {
      // Only the first axis is inspected: north or south means latitude, or northing, comes first.
      AxisDirection direction = crs.getCoordinateSystem().getAxis(0).getDirection();
      return AxisDirection.NORTH.equals(direction) || AxisDirection.SOUTH.equals(direction);
    }
  }
}
