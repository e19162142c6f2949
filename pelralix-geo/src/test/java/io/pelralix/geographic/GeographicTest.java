/*
 * Tests the geographic module through its public entry points: the CRS provider registry, a
 * forward and back reprojection between EPSG:4326 and EPSG:3857 with each registered provider, the
 * great-circle helpers in GeospatialUtils, and the path and ring simplifiers. Each test builds its
 * own inputs, and the points helper turns flat x, y pairs into the List<double[]> form the
 * simplifiers take.
 */
package io.pelralix.geographic;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.pelralix.geographic.referencing.CRSProviderInterface;
import io.pelralix.geographic.referencing.CRSProviderRegistry;
import io.pelralix.geographic.referencing.GeometryProcessorFieldType;
import io.pelralix.geographic.simplify.PathSimplifier;
import io.pelralix.geographic.simplify.TopologyPreservingSimplifier;
import io.pelralix.geometry.utils.GeospatialUtils;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import org.junit.jupiter.api.Test;

class GeographicTest {

    @Test
    void registryFindsProvidersByNameInAnyCase() {
        // Set.copyOf ignores order, so the registry must report exactly these two lower-case names
        // in any order.
        assertEquals(Set.of("sis", "proj4j"), Set.copyOf(CRSProviderRegistry.registeredNames()));
        // assertSame requires the very same instance whatever the letter case, not a new provider
        // per lookup.
        assertSame(CRSProviderRegistry.fromName("sis"), CRSProviderRegistry.fromName("SiS"));
        assertSame(CRSProviderRegistry.SIS, CRSProviderRegistry.getDefaultCRSProvider());
        IllegalArgumentException refused =
                assertThrows(IllegalArgumentException.class, () -> CRSProviderRegistry.fromName("gdal"));
        // The message for an unknown name must list both registered names; the message itself is
        // shown if this fails.
        assertTrue(refused.getMessage().contains("sis") && refused.getMessage().contains("proj4j"), refused.getMessage());
    }

    @Test
    void bothProvidersReprojectParisToWebMercator() throws Exception {
        for (String name : List.of("sis", "proj4j")) {
            CRSProviderInterface<?, ?> provider = CRSProviderRegistry.fromName(name);
            double[] to = new double[2];
            // Both providers get longitude first, [2.35, 48.85], so both handlers must take
            // easting-first input.
            provider.createCRSHandler("EPSG:4326", "EPSG:3857", GeometryProcessorFieldType.GEO_POINT)
                    .reproject(new double[] {2.35, 48.85}, to, 0);
            // x is the radius times longitude in radians: 6,378,137 × 2.35 × π / 180 ≈ 261,600.8
            // m.
            assertArrayEquals(new double[] {261600.8, 6249447.8}, to, 0.5, name);
            // A null target means EPSG:4326.
            double[] back = new double[2];
            provider.createCRSHandler("EPSG:3857", null, GeometryProcessorFieldType.GEO_SHAPE)
                    .reproject(to, back, 0);
            // The back-projection must land within 1e-6 degrees of the starting point.
            assertArrayEquals(new double[] {2.35, 48.85}, back, 1e-6, name);
        }
    }

    @Test
    void greatCircleMeasurements() {
        // Latitude and longitude in degrees. Leaving 60°N towards another point on 60°N, the great
        // circle starts at about 49°, not due east.
        assertEquals(49.11, GeospatialUtils.initialBearing(60, 0, 60, 90), 0.01);
        // Along the equator from 170 to -170 the short way crosses the antimeridian, so the
        // bearing is due east.
        assertEquals(90, GeospatialUtils.initialBearing(0, 170, 0, -170), 1e-9);
        assertEquals(0, GeospatialUtils.initialBearing(0, 0, 10, 0), 1e-9);
        // A point on the great circle through A (60,0) and B (60,90) lies on it.
        double bearing = Math.toRadians(GeospatialUtils.initialBearing(60, 0, 60, 90));
        // The bearing passed here is in radians, while initialBearing returns degrees; 1,000,000
        // is metres along the track from A.
        double[] onTrack = GeospatialUtils.pointAlongGreatCircle(60, 0, 1_000_000, bearing);
        assertEquals(0, GeospatialUtils.crossTrackDistance(onTrack[0], onTrack[1], 60, 0, 60, 90), 50);
        assertEquals(1_000_000, GeospatialUtils.alongTrackDistance(60, 0, onTrack[0], onTrack[1], 60, 90), 500);
        // The equator seen from 10 degrees north: about 1,112 km.
        assertEquals(1_111_950, GeospatialUtils.crossTrackDistance(10, 5, 0, 0, 0, 20), 2_000);
        assertEquals(-170, GeospatialUtils.normalizeLongitude(190), 1e-9);
        assertEquals(170, GeospatialUtils.normalizeLongitude(-190), 1e-9);
        // 180 maps to -180, so results lie in [-180, 180).
        assertEquals(-180, GeospatialUtils.normalizeLongitude(180), 1e-9);
    }

    @Test
    void pathSimplifierKeepsPointsBeyondTolerance() {
        List<double[]> path = points(0, 0, 1, 0.1, 2, -0.1, 3, 5, 4, 6, 5, 7);
        List<double[]> simplified = PathSimplifier.simplify(path, 0.5);
        // double[] equality is identity, so the result must hold the input's own arrays. Of the
        // six points, only (1, 0.1) and (4, 6) are dropped.
        assertEquals(List.of(path.get(0), path.get(2), path.get(3), path.get(5)), simplified);
        // A zero tolerance returns the input list itself.
        assertSame(path, PathSimplifier.simplify(path, 0));
    }

    @Test
    void topologyPreservingSimplifierKeepsNotchesThatHoldHolesAndDropsCollapsedHoles() {
        List<double[]> shell = points(0, 0, 10, 0, 10, 10, 6, 10, 5, 10.5, 4, 10, 0, 10, 0, 0);
        List<List<double[]>> alone = TopologyPreservingSimplifier.simplify(List.of(shell), 1);
        // The bump up to (5, 10.5) is 0.5 high, so at tolerance 1 only the four corners and the
        // closing point remain.
        assertEquals(5, alone.get(0).size(), "the bump is cut when nothing lies in it");

        // This small hole lies above y = 10, inside the bump, so cutting the bump would leave it
        // outside the shell.
        List<double[]> holeInBump = points(4.8, 10.1, 5, 10.3, 5.2, 10.1, 4.8, 10.1);
        List<List<double[]>> kept = TopologyPreservingSimplifier.simplify(List.of(shell, holeInBump), 1);
        assertEquals(2, kept.size());
        assertTrue(kept.get(0).stream().anyMatch(p -> p[0] == 5 && p[1] == 10.5), "the bump holding a hole stays");

        List<double[]> flatHole = points(2, 2, 3, 2, 4, 2, 3, 2, 2, 2);
        // All points of this hole lie on y = 2, so it has no area and only the shell comes back.
        assertEquals(1, TopologyPreservingSimplifier.simplify(List.of(shell, flatHole), 1).size());

        // The cut would leave the shell 0.1 from the hole, which lies in the next grid column.
        List<double[]> lobed = points(33.3, 10, 100, 10, 100, 90, 33.3, 90, 0, 50, 33.3, 10);
        List<double[]> nearHole = points(33.4, 40, 33.4, 60, 40, 60, 40, 40, 33.4, 40);
        List<double[]> simplified = TopologyPreservingSimplifier.simplify(List.of(lobed, nearHole), 40, 1).get(0);
        // The lobe tip (0, 50) lies 33.3 from the chord x = 33.3 that would replace it.
        assertTrue(simplified.stream().anyMatch(p -> p[0] == 0 && p[1] == 50), "the lobe within the clearance stays");
    }

    @Test
    void removeDegeneraciesDropsSpikesAtTheEndOfTheRing() {
        List<double[]> ring = points(0, 0, 1, 0, 1, 1, 1, 0, 0, 0, -1, -1, 0, 0);
        // Removing the spike to (1, 1) and the closing spike to (-1, -1) leaves too little for a
        // ring, so the result is empty.
        assertEquals(List.of(), TopologyPreservingSimplifier.removeDegeneracies(ring));
        List<double[]> square = TopologyPreservingSimplifier.removeDegeneracies(
                points(0, 0, 1, 0, 1, 0, 1, 1, 0, 1, 0, 0));
        // The repeated (1, 0) is dropped, which leaves four corners plus the closing point.
        assertEquals(5, square.size());
    }

    /**
     * Reads the arguments as x, y pairs; an odd count throws ArrayIndexOutOfBoundsException on the
     * last pair.
     */
    private static List<double[]> points(double... xy) {
        List<double[]> out = new ArrayList<>();
        for (int i = 0; i < xy.length; i += 2) {
            out.add(new double[] {xy[i], xy[i + 1]});
        }
        return out;
    }
}
