/*
 * Parses the first point and, for each name the CRS registry lists, builds a handler for the two
 * CRS codes and reprojects that point, printing one line per provider. It then prints the initial
 * bearing and the great-circle distance from the first point to the second. Finally it reads a
 * polyline file and prints the simplified points for the given tolerance. The first point is the
 * only value the three steps share.
 */
package io.pelralix.examples;

import io.pelralix.geographic.referencing.CRSProviderInterface;
import io.pelralix.geographic.referencing.CRSProviderRegistry;
import io.pelralix.geographic.referencing.GeometryProcessorFieldType;
import io.pelralix.geographic.simplify.PathSimplifier;
import io.pelralix.geometry.utils.GeospatialUtils;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reprojects a point with every registered CRS provider, measures the great circle to a second
 * point, and simplifies a polyline read from a file ({@code x y} a line).
 *
 * <p>Arguments: {@code <from CRS> <to CRS> <lon> <lat> <second lon> <second lat> <polyline file> <tolerance>}.
 */
public final class GeoExample {

    public static void main(String[] args) throws Exception {
        double lon = Double.parseDouble(args[2]);
        double lat = Double.parseDouble(args[3]);
        for (String name : CRSProviderRegistry.registeredNames()) {
            CRSProviderInterface<?, ?> provider = CRSProviderRegistry.fromName(name);
            double[] to = new double[2];
            // The handler writes its result into the preallocated to array rather than returning
            // it.
            provider.createCRSHandler(args[0], args[1], GeometryProcessorFieldType.GEO_POINT)
                    .reproject(new double[] {lon, lat}, to, 0);
            System.out.printf("%-7s %s (%s, %s) -> %s (%.3f, %.3f)%n", name, args[0], lon, lat, args[1], to[0], to[1]);
        }
        double lon2 = Double.parseDouble(args[4]);
        double lat2 = Double.parseDouble(args[5]);
        // The latitude comes before the longitude here, while the command line gives the longitude
        // first.
        System.out.printf("initial bearing to (%s, %s): %.2f degrees%n", lon2, lat2,
                GeospatialUtils.initialBearing(lat, lon, lat2, lon2));
        // The second point is passed both as the path's end and as the point to measure, so the
        // along-track value is the distance to it; dividing by 1000 matches the km label.
        System.out.printf("distance along the great circle: %.1f km%n",
                GeospatialUtils.alongTrackDistance(lat, lon, lat2, lon2, lat2, lon2) / 1000);

        List<double[]> line = new ArrayList<>();
        for (String row : Files.readAllLines(Path.of(args[6]))) {
            // Blank rows are skipped. The split accepts commas, whitespace or both between x and
            // y, so "3, 4" gives [3.0, 4.0]; any third value is ignored.
            if (row.isBlank()) continue;
            String[] xy = row.trim().split("[,\\s]+");
            line.add(new double[] {Double.parseDouble(xy[0]), Double.parseDouble(xy[1])});
        }
        List<double[]> simplified = PathSimplifier.simplify(line, Double.parseDouble(args[7]));
        // The printed counts compare the point count before and after simplification.
        System.out.println("polyline of " + line.size() + " points simplified at " + args[7] + " to " + simplified.size() + ":");
        for (double[] point : simplified) {
            System.out.println("  " + Arrays.toString(point));
        }
    }
}
