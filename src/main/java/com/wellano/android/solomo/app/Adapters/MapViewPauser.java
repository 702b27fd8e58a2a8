package com.wellano.android.solomo.app.Adapters;

import android.view.View;

import com.google.android.gms.maps.MapView;

/**
 * Pauses a list row's MapView while the row is off the window and resumes it when the row comes
 * back. The map is expected to be resumed already when this listener is added.
 */
class MapViewPauser implements View.OnAttachStateChangeListener {
    private final MapView mMap;
    /**
     * Starts true because the listener is added to a map that is already resumed.
     */
    private boolean mMapResumed = true;

    MapViewPauser(MapView map) {
        mMap = map;
    }

    @Override
    public void onViewAttachedToWindow(View v) {
        // The flag keeps onResume and onPause paired when a row is attached or detached more than
        // once.
        if (!mMapResumed) {
            mMap.onResume();
            mMapResumed = true;
        }
    }

    @Override
    public void onViewDetachedFromWindow(View v) {
        if (mMapResumed) {
            mMap.onPause();
            mMapResumed = false;
        }
    }
}
