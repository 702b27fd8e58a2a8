// Stand-in for com.google.android.gms.maps.CameraUpdate (Google Maps is not served here): a camera
// move that GoogleMap.moveCamera/animateCamera applies to its camera position.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    /** Used for newLatLngBounds before the map has a size (the real map throws then). */
    private static final double DEFAULT_SIZE_DP = 320.0;

    private final LatLng mTarget;
    private final float mZoom;
    private final LatLngBounds mBounds;
    private final int mPaddingPx;

    private CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int paddingPx) {
        mTarget = target;
        mZoom = zoom;
        mBounds = bounds;
        mPaddingPx = paddingPx;
    }

    static CameraUpdate toTarget(LatLng target, float zoom) {
        return new CameraUpdate(target, zoom, null, 0);
    }

    static CameraUpdate toBounds(LatLngBounds bounds, int paddingPx) {
        return new CameraUpdate(null, 0f, bounds, paddingPx);
    }

    CameraPosition applyTo(CameraPosition current, int widthPx, int heightPx, float density) {
        if (mBounds == null) {
            return new CameraPosition(mTarget, WebMercator.clampZoom(mZoom), current.tilt, current.bearing);
        }
        double widthDp = widthPx > 0 ? widthPx / density : DEFAULT_SIZE_DP;
        double heightDp = heightPx > 0 ? heightPx / density : DEFAULT_SIZE_DP;
        double paddingDp = mPaddingPx / density;
        double spanX = WebMercator.x(mBounds.northeast.longitude) - WebMercator.x(mBounds.southwest.longitude);
        double spanY = WebMercator.y(mBounds.southwest.latitude) - WebMercator.y(mBounds.northeast.latitude);
        float zoom = WebMercator.zoomToFit(spanX, spanY,
                Math.max(1.0, widthDp - 2 * paddingDp), Math.max(1.0, heightDp - 2 * paddingDp));
        double centerX = (WebMercator.x(mBounds.northeast.longitude) + WebMercator.x(mBounds.southwest.longitude)) / 2;
        double centerY = (WebMercator.y(mBounds.southwest.latitude) + WebMercator.y(mBounds.northeast.latitude)) / 2;
        return new CameraPosition(WebMercator.latLng(centerX, centerY), zoom, 0f, 0f);
    }
}
