// Part of the Google Maps stand-in (not a real Maps class): the Web Mercator projection that the
// stand-in map uses to place markers and to fit bounds. Sizes are in dp, 256 dp per tile as in
// Google Maps.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

final class WebMercator {
    static final float MIN_ZOOM = 2f;
    static final float MAX_ZOOM = 21f;
    private static final double TILE_DP = 256.0;

    private WebMercator() {
    }

    /** World x in [0, 1), west to east. */
    static double x(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    /** World y in [0, 1], north to south. */
    static double y(double latitude) {
        double lat = Math.max(-85.05112878, Math.min(85.05112878, latitude));
        double sin = Math.sin(Math.toRadians(lat));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static double longitude(double x) {
        return x * 360.0 - 180.0;
    }

    static double latitude(double y) {
        double n = Math.PI - 2.0 * Math.PI * y;
        return Math.toDegrees(Math.atan(Math.sinh(n)));
    }

    static double worldSizeDp(float zoom) {
        return TILE_DP * Math.pow(2.0, zoom);
    }

    /** The largest zoom at which a span of the given world fractions fits the given dp size. */
    static float zoomToFit(double worldFractionX, double worldFractionY, double widthDp, double heightDp) {
        double zoomX = worldFractionX > 0 ? log2(widthDp / TILE_DP / worldFractionX) : MAX_ZOOM;
        double zoomY = worldFractionY > 0 ? log2(heightDp / TILE_DP / worldFractionY) : MAX_ZOOM;
        return clampZoom((float) Math.min(zoomX, zoomY));
    }

    static float clampZoom(float zoom) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }

    static LatLng latLng(double x, double y) {
        return new LatLng(latitude(y), longitude(x));
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2.0);
    }
}
