// Stand-in for com.google.android.gms.maps.CameraUpdateFactory (Google Maps is not served here).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return CameraUpdate.toTarget(latLng, zoom);
    }

    /** Fits the bounds, with the padding in pixels, to the map's size at the time it is applied. */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return CameraUpdate.toBounds(bounds, padding);
    }
}
