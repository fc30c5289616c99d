/*
 * Parses "lng,lat" strings and uses them to tell whether a position was reported and how many
 * metres apart two positions are.
 */
package com.game;

public class GPSUtil {
    /**
     * Returns null for null, non-numeric or single-value input, because every runtime exception
     * from split or parseDouble is caught.
     */
    private static double[] parse(String pos) {
        try {
            String[] lngLat = pos.split(",");
            return new double[] { Double.parseDouble(lngLat[0]), Double.parseDouble(lngLat[1]) };
        } catch (RuntimeException e) {
            return null;
        }
    }

    public static boolean isOpenGPS(String pos) {
        double[] p = parse(pos);
        // A position of exactly 0,0 counts as GPS being off.
        return p != null && (p[0] != 0 || p[1] != 0);
    }

    // metres between two "lng,lat" positions (haversine)
    public static double distance(String pos1, String pos2) {
        // Precondition: both strings must parse, because a and b are dereferenced without a null
        // check.
        double[] a = parse(pos1), b = parse(pos2);
        double dLat = Math.toRadians(b[1] - a[1]), dLng = Math.toRadians(b[0] - a[0]);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(a[1])) * Math.cos(Math.toRadians(b[1])) * Math.pow(Math.sin(dLng / 2), 2);
        // 6371000 is the mean Earth radius in metres.
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }
}
