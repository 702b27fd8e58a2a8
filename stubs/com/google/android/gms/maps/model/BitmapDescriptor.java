// Stand-in for com.google.android.gms.maps.model.BitmapDescriptor (Google Maps is not served here):
// a marker image; here only the hue of a default marker, which the stand-in map draws.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    private final float mHue;

    BitmapDescriptor(float hue) {
        mHue = hue;
    }

    /** Not in the real API: the hue the stand-in map draws the marker with. */
    public float getHue() {
        return mHue;
    }
}
