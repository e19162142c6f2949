/*
 * Adapts the proj4j library to CRSProviderInterface. CRS definitions are parsed from names or
 * parameter strings. createCRSHandler pairs a source and a destination CRS in a Proj4JHandler that
 * reprojects single 2D points. When no destination is given, it falls back to the static
 * DEFAULT_TO_CRS, which each constructor call sets to EPSG:4326.
 */
package io.pelralix.geographic.referencing;

import java.util.function.Supplier;

import org.locationtech.proj4j.CRSFactory;
import org.locationtech.proj4j.CoordinateReferenceSystem;
import org.locationtech.proj4j.CoordinateTransform;
import org.locationtech.proj4j.CoordinateTransformFactory;
import org.locationtech.proj4j.ProjCoordinate;

public class Proj4JProvider implements CRSProviderInterface<CoordinateReferenceSystem, CoordinateTransform> {

  private static final String NAME = "proj4j";

  private final CRSFactory crsFactory = new CRSFactory();
  private final CoordinateTransformFactory transformFactory = new CoordinateTransformFactory();
  /**
   * Shared by all instances and reassigned by every constructor call; null until the first
   * provider is built.
   */
  static CoordinateReferenceSystem DEFAULT_TO_CRS;

  public Proj4JProvider() {
    //default WGS84
    DEFAULT_TO_CRS = crsFactory.createFromName(DEFAULT_TARGET_CRS_EPSG_CODE);
  }

  @Override
  public String getName() {
    return NAME;
  }

  @Override
  public CoordinateTransform getTransform(CoordinateReferenceSystem crsFrom, CoordinateReferenceSystem crsTo, Object... otherArgs) throws Exception {
    return transformFactory.createTransform(crsFrom, crsTo);
  }

  @Override
  public CoordinateReferenceSystem getCRS(String definition) throws Exception {
    // Strings with neither '+' nor '=' are looked up as names such as "EPSG:4326". Anything else,
    // e.g. "+proj=longlat +datum=WGS84", is parsed as proj parameters under the fixed name "Anon".
    if (definition.indexOf("+") < 0 && definition.indexOf("=") < 0) {
      return crsFactory.createFromName(definition);
    } else {
      return crsFactory.createFromParameters("Anon", definition);
    }
  }

  @Override
  public CRSHandler<CoordinateReferenceSystem> createCRSHandler(String fromCRS, String toCRS, GeometryProcessorFieldType shapeFormat) throws Exception {
    CoordinateReferenceSystem toCRSRef = toCRS != null ? getCRS(toCRS) : DEFAULT_TO_CRS;
    // Compares the raw source string with the resolved destination's name, before the source is
    // parsed, and rejects a match.
    if (fromCRS.equals(toCRSRef.getName())) {
      throw new IllegalArgumentException("destination coordinate reference system ["
              + toCRSRef.getName() + "] cannot be equal to source coordinate reference system ["
              + fromCRS + "]");
    }
    CoordinateReferenceSystem fromCRSRef = getCRS(fromCRS);
    // The supplier lets the handler build further transforms on demand, one per thread.
    return new Proj4JHandler(fromCRSRef, toCRSRef, () -> transformFactory.createTransform(fromCRSRef, toCRSRef));
  }

  static class Proj4JHandler implements CRSHandler<CoordinateReferenceSystem> {
    private final ThreadLocal<CoordinateTransform> transform;
    private final CoordinateReferenceSystem fromCRS;
    private final CoordinateReferenceSystem toCRS;

    Proj4JHandler(CoordinateReferenceSystem fromCRS, CoordinateReferenceSystem toCRS,
                  Supplier<CoordinateTransform> transforms) {
      this.fromCRS = fromCRS;
      this.toCRS = toCRS;
      CoordinateTransform coordinateTransform = transforms.get();
      final Thread creator = Thread.currentThread();
      // The creator thread reuses the transform built above. Any other thread's first get() takes
      // a fresh one from the supplier, so two threads never hold the same instance.
      this.transform = ThreadLocal.withInitial(() -> Thread.currentThread() == creator ? coordinateTransform : transforms.get());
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
    public void reproject(double[] from, double[] to, double err /*no mean to express accuracy of transform used*/) throws Exception {
      // Only indices 0 and 1 are read and written, in x, y order with no axis swapping; err is
      // ignored.
      ProjCoordinate fromCoord = new ProjCoordinate(from[0], from[1]);
      ProjCoordinate toCoord = new ProjCoordinate();
      transform.get().transform(fromCoord, toCoord);
      to[0] = toCoord.x;
      to[1] = toCoord.y;
    }
  }
}
