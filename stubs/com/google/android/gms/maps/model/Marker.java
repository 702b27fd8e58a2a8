// Stand-in for com.google.android.gms.maps.model.Marker (Google Maps is not served here): a marker
// that GoogleMap.addMarker placed, holding the options it was made from.
package com.google.android.gms.maps.model;

public final class Marker {
    private final MarkerOptions mOptions;

    /** Made by GoogleMap.addMarker. */
    public Marker(MarkerOptions options) {
        if (options.getPosition() == null) {
            throw new IllegalArgumentException("latlng cannot be null - a position is required.");
        }
        mOptions = options;
    }

    public LatLng getPosition() {
        return mOptions.getPosition();
    }

    public String getTitle() {
        return mOptions.getTitle();
    }

    public String getSnippet() {
        return mOptions.getSnippet();
    }

    /** Not in the real API: the icon the stand-in map draws (null: the default red marker). */
    public BitmapDescriptor getIcon() {
        return mOptions.getIcon();
    }
}
