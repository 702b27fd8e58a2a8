// Stand-in for com.google.android.gms.maps.OnMapReadyCallback (Google Maps is not served here).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
