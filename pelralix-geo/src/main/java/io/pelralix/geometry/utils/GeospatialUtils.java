package io.pelralix.geometry.utils;

import org.apache.lucene.util.SloppyMath;

public class GeospatialUtils{

    /**
     * Same mean radius that SloppyMath.haversinMeters uses, so dividing its result by this value
     * gives angular distance in radians.
     */
    private static final double EARTH_RADIUS_METERS = 6.3710087714E06;

    private GeospatialUtils(){

    }

    /**
     * Distance in meters from the center point to the great circle through A and B. Inputs are in
     * degrees. The result is never negative, so it does not show which side the center lies on.
     */
    public static double crossTrackDistance(double centerLat, double centerLon, double aLat, double aLon,
                                             double bLat, double bLon){
        double bearingAB = Math.toRadians(initialBearing(aLat, aLon, bLat, bLon));
        double bearingAC = Math.toRadians(initialBearing(aLat, aLon, centerLat, centerLon));
        double distanceAC = SloppyMath.haversinMeters(aLat, aLon, centerLat, centerLon) / EARTH_RADIUS_METERS;
        double crossTrack = Math.asin(Math.sin(distanceAC) * Math.sin(bearingAC - bearingAB));
        return Math.abs(crossTrack) * EARTH_RADIUS_METERS;
    }

    /**
     * Distance in meters from A to the foot of the perpendicular dropped from the center onto the
     * A-B great circle. It is never negative. Note that the center comes second here but first in
     * crossTrackDistance.
     */
    public static double alongTrackDistance(double aLat, double aLon, double centerLat, double centerLon,
                                             double bLat, double bLon){
        double distanceAC = SloppyMath.haversinMeters(aLat, aLon, centerLat, centerLon) / EARTH_RADIUS_METERS;
        double crossTrack = crossTrackDistance(centerLat, centerLon, aLat, aLon, bLat, bLon) / EARTH_RADIUS_METERS;
        double acosArgument = Math.cos(distanceAC) / Math.cos(crossTrack);
        // Rounding can push the ratio slightly past 1 when the center is near the track, and acos
        // would then return NaN.
        acosArgument = Math.max(-1, Math.min(1, acosArgument));
        return Math.acos(acosArgument) * EARTH_RADIUS_METERS;
    }

    /**
     * initialBearing must be in radians here, unlike the degrees returned by initialBearing(). The
     * result is {lat, lon} in degrees, and lon is not normalized.
     */
    public static double[] pointAlongGreatCircle(double aLat, double aLon, double alongTrackDistance, double initialBearing){
        double angularDistance  = alongTrackDistance / EARTH_RADIUS_METERS;
        double lat = Math.asin( Math.sin(Math.toRadians(aLat))*Math.cos(angularDistance) +
            Math.cos(Math.toRadians(aLat))*Math.sin(angularDistance)*Math.cos(initialBearing) );
        double lon = Math.toRadians(aLon) + Math.atan2(Math.sin(initialBearing)*Math.sin(angularDistance)*Math.
                cos(Math.toRadians(aLat)), Math.cos(angularDistance)-Math.sin(Math.toRadians(aLat))*Math.sin(lat));
        return new double[]{Math.toDegrees(lat), Math.toDegrees(lon)};
    }

    /**
     * calculates the initial bearing, which is defined as the initial compass direction relative to cardinal north
     * when movement starts traveling along a great-circle route from position A to position B
     * @param aLat the a position's latitude in decimal degrees
     * @param aLon the a position's longitude in decimal degrees
     * @param bLat the b position's latitude in decimal degrees
     * @param bLon the b position's longitude in decimal degrees
     * @return the initial bearing in decimal degrees
     */
    public static double initialBearing(double aLat, double aLon, double bLat, double bLon) {
        double lat1 = Math.toRadians(aLat);
        double lon1 = Math.toRadians(aLon);
        double lat2 = Math.toRadians(bLat);
        double lon2 = Math.toRadians(bLon);

        double deltaLon = lon2 - lon1;
        if (deltaLon < 0) {
            deltaLon += 2 * Math.PI;
        }

        double y = Math.sin(deltaLon) * Math.cos(lat2);
        double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(deltaLon);

        double initialBearingRad = Math.atan2(y, x);
        double initialBearingDeg = Math.toDegrees(initialBearingRad);
        // atan2 yields -180 to 180 degrees, and this maps it into [0, 360), e.g. -90 becomes 270.
        return (initialBearingDeg + 360) % 360;
    }

    public static double normalizeLongitude(double longitude) {
        // Maps into [-180, 180): 190 becomes 10 and then -170, -190 becomes -10, then 350, then
        // 170, and 180 becomes -180. The negative check is needed because Java's % keeps the sign
        // of the dividend.
        longitude = (longitude + 180) % 360;
        if (longitude < 0) {
            longitude += 360;
        }
        return longitude - 180;
    }
}
