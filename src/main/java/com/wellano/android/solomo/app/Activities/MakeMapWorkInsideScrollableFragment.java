package com.wellano.android.solomo.app.Activities;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.SupportMapFragment;

/**
 * A map fragment for layouts that scroll (the business address screen): while a finger is on the
 * map, the scrolling parents are asked not to take the gesture, so that the map keeps its drags,
 * and the listener set with setListener hears of each touch.
 */
public class MakeMapWorkInsideScrollableFragment extends SupportMapFragment {

    /**
     * Null until setListener is called. Touches then only hold off the parents.
     */
    private OnTouchListener mListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // mapView may be null. The wrapper is returned either way, empty in that case.
        View mapView = super.onCreateView(inflater, container, savedInstanceState);
        // The map's own view goes inside a frame that sees every touch before the map does.
        TouchableWrapper wrapper = new TouchableWrapper(inflater.getContext());
        if (mapView != null) {
            wrapper.addView(mapView, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        return wrapper;
    }

    public void setListener(OnTouchListener listener) {
        mListener = listener;
    }

    /**
     * Told when the user touches the map (finger down or moving).
     */
    public interface OnTouchListener {
        void onTouch();
    }

    private class TouchableWrapper extends FrameLayout {

        public TouchableWrapper(Context context) {
            super(context);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            // getActionMasked gives the plain action even for events carrying a pointer index.
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    if (getParent() != null) {
                        // The request travels up the whole parent chain, so every scrolling
                        // ancestor stops intercepting.
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                    if (mListener != null) {
                        mListener.onTouch();
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Released on up or cancel, so the page scrolls again once the finger leaves
                    // the map.
                    if (getParent() != null) {
                        getParent().requestDisallowInterceptTouchEvent(false);
                    }
                    break;
                default:
                    break;
            }
            // Every event still goes on to the map. The wrapper only watches.
            return super.dispatchTouchEvent(event);
        }
    }
}
