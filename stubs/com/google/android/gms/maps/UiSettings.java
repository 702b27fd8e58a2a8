// Stand-in for com.google.android.gms.maps.UiSettings (Google Maps is not served here): the stand-in
// map has no toolbar; the setting is only kept.
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean mMapToolbarEnabled = true;

    UiSettings() {
    }

    public void setMapToolbarEnabled(boolean enabled) {
        mMapToolbarEnabled = enabled;
    }
}
