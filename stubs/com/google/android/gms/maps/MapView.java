// Stand-in for com.google.android.gms.maps.MapView (Google Maps is not served here): a plain
// renderer. After onCreate it hands out its GoogleMap through getMapAsync (on the main thread) and
// draws the map's markers, with their titles, around the camera target on a plain background (no
// tiles). Touch: a drag pans the camera; a tap on a marker centres it and opens its info window
// (from the map's InfoWindowAdapter, else title and snippet); a tap on the info window calls the
// OnInfoWindowClickListener; a tap elsewhere closes it and calls the OnMapClickListener.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MapView extends FrameLayout {
    private static final int BACKGROUND_COLOR = 0xFFE8E4DC;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> mPendingCallbacks = new ArrayList<>();
    private GoogleMap mMap;
    private boolean mCreated;

    private Paint mMarkerPaint;
    private Paint mOutlinePaint;
    private Paint mTextPaint;
    private float mDensity;

    private View mInfoWindow;
    private Marker mInfoWindowMarker;

    private float mDownX;
    private float mDownY;
    private float mLastX;
    private float mLastY;
    private boolean mDragging;

    public MapView(Context context) {
        super(context);
        init();
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        mMap = new GoogleMap(this);
        mDensity = getResources().getDisplayMetrics().density;
        setWillNotDraw(false);
        mMarkerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mOutlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mOutlinePaint.setStyle(Paint.Style.STROKE);
        mOutlinePaint.setStrokeWidth(2 * mDensity);
        mOutlinePaint.setColor(Color.WHITE);
        mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setColor(0xFF333333);
        mTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12,
                getResources().getDisplayMetrics()));
    }

    public void onCreate(Bundle savedInstanceState) {
        mCreated = true;
        deliverPendingMaps();
    }

    /**
     * This is empty here, whereas the real MapView needs its lifecycle calls forwarded to run and
     * pause its rendering; this view redraws whenever it is invalidated.
     */
    public void onResume() {
    }

    public void onPause() {
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        mPendingCallbacks.add(callback);
        if (mCreated) {
            deliverPendingMaps();
        }
    }

    private void deliverPendingMaps() {
        for (final OnMapReadyCallback callback : mPendingCallbacks) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onMapReady(mMap);
                }
            });
        }
        mPendingCallbacks.clear();
    }

    // ---- rendering -------------------------------------------------------------------------

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(BACKGROUND_COLOR);
        float radius = 7 * mDensity;
        for (Marker marker : mMap.markers()) {
            PointF point = toScreen(marker.getPosition());
            // Markers are drawn as circles tinted by the icon's hue, or hue 0 when there is no
            // icon, instead of the real map's marker images.
            float hue = marker.getIcon() != null ? marker.getIcon().getHue() : 0f;
            mMarkerPaint.setColor(Color.HSVToColor(new float[]{hue, 0.85f, 0.9f}));
            canvas.drawCircle(point.x, point.y, radius, mMarkerPaint);
            canvas.drawCircle(point.x, point.y, radius, mOutlinePaint);
            if (!TextUtils.isEmpty(marker.getTitle())) {
                canvas.drawText(marker.getTitle(), point.x + radius + 3 * mDensity,
                        point.y + mTextPaint.getTextSize() / 3, mTextPaint);
            }
        }
        CameraPosition camera = mMap.getCameraPosition();
        // The camera's latitude, longitude and zoom are printed in the lower left corner, which
        // the real map does not show.
        canvas.drawText(String.format(Locale.US, "%.4f, %.4f  z%.0f", camera.target.latitude,
                camera.target.longitude, camera.zoom), 6 * mDensity, getHeight() - 6 * mDensity, mTextPaint);
    }

    private PointF toScreen(LatLng position) {
        CameraPosition camera = mMap.getCameraPosition();
        double world = WebMercator.worldSizeDp(camera.zoom) * mDensity;
        double dx = WebMercator.x(position.longitude) - WebMercator.x(camera.target.longitude);
        // This shifts the marker to the world copy nearest the camera, so each marker is drawn
        // once, whereas the real map repeats the world sideways when it is narrower than the view
        // and shows a marker in every copy.
        dx -= Math.floor(dx + 0.5);
        double dy = WebMercator.y(position.latitude) - WebMercator.y(camera.target.latitude);
        return new PointF((float) (getWidth() / 2.0 + dx * world), (float) (getHeight() / 2.0 + dy * world));
    }

    private LatLng fromScreen(float x, float y) {
        CameraPosition camera = mMap.getCameraPosition();
        double world = WebMercator.worldSizeDp(camera.zoom) * mDensity;
        double worldX = WebMercator.x(camera.target.longitude) + (x - getWidth() / 2.0) / world;
        double worldY = WebMercator.y(camera.target.latitude) + (y - getHeight() / 2.0) / world;
        worldX -= Math.floor(worldX);
        return WebMercator.latLng(worldX, Math.max(0.0, Math.min(1.0, worldY)));
    }

    void onCameraMoved() {
        requestLayout();
        invalidate();
    }

    // ---- touch -----------------------------------------------------------------------------

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only one-finger panning and taps are handled, with no pinch or double-tap zoom and no
        // fling after a drag, which the real map has.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = mLastX = event.getX();
                mDownY = mLastY = event.getY();
                mDragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!mDragging && Math.hypot(event.getX() - mDownX, event.getY() - mDownY)
                        > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                    mDragging = true;
                }
                if (mDragging) {
                    CameraPosition camera = mMap.getCameraPosition();
                    LatLng target = fromScreen(getWidth() / 2f - (event.getX() - mLastX),
                            getHeight() / 2f - (event.getY() - mLastY));
                    mMap.setCameraPosition(new CameraPosition(target, camera.zoom, camera.tilt, camera.bearing));
                    mLastX = event.getX();
                    mLastY = event.getY();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (!mDragging) {
                    onTap(event.getX(), event.getY());
                }
                return true;
            default:
                return true;
        }
    }

    private void onTap(float x, float y) {
        Marker tapped = null;
        // A tap picks the marker whose centre is nearest and within 24 dp, and on a tie the loop's
        // later pass picks the one added first; the real map instead tests the tap against the
        // marker's icon.
        double nearest = 24 * mDensity;
        List<Marker> markers = mMap.markers();
        for (int i = markers.size() - 1; i >= 0; i--) {
            PointF point = toScreen(markers.get(i).getPosition());
            double distance = Math.hypot(point.x - x, point.y - y);
            if (distance <= nearest) {
                nearest = distance;
                tapped = markers.get(i);
            }
        }
        if (tapped != null) {
            CameraPosition camera = mMap.getCameraPosition();
            // The camera jumps straight to the tapped marker, whereas the real map animates there.
            mMap.setCameraPosition(new CameraPosition(tapped.getPosition(), camera.zoom, camera.tilt, camera.bearing));
            showInfoWindow(tapped);
        } else {
            hideInfoWindow();
            if (mMap.onMapClickListener() != null) {
                mMap.onMapClickListener().onMapClick(fromScreen(x, y));
            }
        }
    }

    // ---- info window -----------------------------------------------------------------------

    private void showInfoWindow(final Marker marker) {
        GoogleMap.InfoWindowAdapter adapter = mMap.infoWindowAdapter();
        View content = adapter != null ? adapter.getInfoWindow(marker) : null;
        boolean framed = content == null;
        if (content == null && adapter != null) {
            content = adapter.getInfoContents(marker);
        }
        if (content == null) {
            if (TextUtils.isEmpty(marker.getTitle())) {
                hideInfoWindow();
                return;
            }
            content = defaultInfoContents(marker);
        }
        hideInfoWindow();
        ViewParent oldParent = content.getParent();
        if (oldParent instanceof ViewGroup) {
            ((ViewGroup) oldParent).removeView(content);
        }
        InfoWindowFrame frame = new InfoWindowFrame(getContext());
        if (framed) {
            int pad = (int) (8 * mDensity);
            frame.setPadding(pad, pad, pad, pad);
            frame.setBackgroundColor(Color.WHITE);
        }
        frame.addView(content, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        frame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mMap.onInfoWindowClickListener() != null) {
                    mMap.onInfoWindowClickListener().onInfoWindowClick(marker);
                }
            }
        });
        mInfoWindow = frame;
        mInfoWindowMarker = marker;
        addView(frame, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private View defaultInfoContents(Marker marker) {
        LinearLayout column = new LinearLayout(getContext());
        column.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(getContext());
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setTextColor(0xFF333333);
        title.setText(marker.getTitle());
        column.addView(title);
        if (!TextUtils.isEmpty(marker.getSnippet())) {
            TextView snippet = new TextView(getContext());
            snippet.setTextColor(0xFF666666);
            snippet.setText(marker.getSnippet());
            column.addView(snippet);
        }
        return column;
    }

    void hideInfoWindow() {
        if (mInfoWindow != null) {
            removeView(mInfoWindow);
            mInfoWindow = null;
            mInfoWindowMarker = null;
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (mInfoWindow != null && mInfoWindowMarker != null) {
            PointF anchor = toScreen(mInfoWindowMarker.getPosition());
            int width = mInfoWindow.getMeasuredWidth();
            int height = mInfoWindow.getMeasuredHeight();
            int windowLeft = Math.round(anchor.x - width / 2f);
            int windowTop = Math.round(anchor.y - 10 * mDensity - height);
            mInfoWindow.layout(windowLeft, windowTop, windowLeft + width, windowTop + height);
        }
    }

    /** Takes every touch inside the info window: the whole window is one button. */
    private static class InfoWindowFrame extends FrameLayout {
        InfoWindowFrame(Context context) {
            super(context);
            setClickable(true);
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            return true;
        }
    }
}
