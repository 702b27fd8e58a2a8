// Stand-in for com.google.android.gms.maps.GoogleMap (Google Maps is not served here): a plain map
// that keeps the markers and the camera the code gives it; its MapView draws them. No tiles.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    private final MapView mMapView;
    private final List<Marker> mMarkers = new ArrayList<>();
    private final UiSettings mUiSettings = new UiSettings();
    private CameraPosition mCameraPosition =
            new CameraPosition(new LatLng(0, 0), WebMercator.MIN_ZOOM, 0f, 0f);
    private int mMapType = MAP_TYPE_NORMAL;
    private boolean mMyLocationEnabled;
    private InfoWindowAdapter mInfoWindowAdapter;
    private OnInfoWindowClickListener mOnInfoWindowClickListener;
    private OnMapClickListener mOnMapClickListener;

    GoogleMap(MapView mapView) {
        mMapView = mapView;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        mMarkers.add(marker);
        mMapView.invalidate();
        return marker;
    }

    /** Removes every marker (and the open info window). */
    public void clear() {
        mMarkers.clear();
        mMapView.hideInfoWindow();
        mMapView.invalidate();
    }

    public void moveCamera(CameraUpdate update) {
        mCameraPosition = update.applyTo(mCameraPosition, mMapView.getWidth(), mMapView.getHeight(),
                mMapView.getResources().getDisplayMetrics().density);
        mMapView.onCameraMoved();
    }

    /** Moves at once: the stand-in does not animate. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public CameraPosition getCameraPosition() {
        return mCameraPosition;
    }

    /**
     * The type is stored only and nothing here reads it, so every type draws the same plain
     * background, unlike the real map, which switches its tiles.
     */
    public void setMapType(int type) {
        mMapType = type;
    }

    /** Kept only: the stand-in draws no my-location dot. */
    public void setMyLocationEnabled(boolean enabled) {
        mMyLocationEnabled = enabled;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        mInfoWindowAdapter = adapter;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        mOnInfoWindowClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mOnMapClickListener = listener;
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    List<Marker> markers() {
        return Collections.unmodifiableList(mMarkers);
    }

    void setCameraPosition(CameraPosition position) {
        mCameraPosition = position;
        mMapView.onCameraMoved();
    }

    InfoWindowAdapter infoWindowAdapter() {
        return mInfoWindowAdapter;
    }

    OnInfoWindowClickListener onInfoWindowClickListener() {
        return mOnInfoWindowClickListener;
    }

    OnMapClickListener onMapClickListener() {
        return mOnMapClickListener;
    }
}
