// Stand-in for com.google.android.gms.maps.SupportMapFragment (Google Maps is not served here): a
// support Fragment whose view is the stand-in MapView; getMapAsync hands out that view's GoogleMap
// once the view exists.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {
    private final List<OnMapReadyCallback> mPendingCallbacks = new ArrayList<>();
    private MapView mMapView;

    public SupportMapFragment() {
    }

    public static SupportMapFragment newInstance() {
        return new SupportMapFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMapView = new MapView(inflater.getContext());
        mMapView.onCreate(savedInstanceState);
        for (OnMapReadyCallback callback : mPendingCallbacks) {
            mMapView.getMapAsync(callback);
        }
        mPendingCallbacks.clear();
        return mMapView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mMapView != null) {
            mMapView.onResume();
        }
    }

    @Override
    public void onDestroyView() {
        // Only the reference is dropped; the real fragment also passes onPause, onDestroy and more
        // to its map.
        mMapView = null;
        super.onDestroyView();
    }

    /**
     * No main-thread check here, unlike the real method.
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        if (mMapView != null) {
            mMapView.getMapAsync(callback);
        } else {
            mPendingCallbacks.add(callback);
        }
    }
}
