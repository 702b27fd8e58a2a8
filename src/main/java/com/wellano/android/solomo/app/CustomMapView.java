package com.wellano.android.solomo.app;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.google.android.gms.maps.MapView;

/**
 * The map of the directory list's first row. It sits inside a vertical RecyclerView, so while a
 * finger is on it the list is asked not to take the gesture, and the map keeps its drags.
 */
public class CustomMapView extends MapView {

    public CustomMapView(Context context) {
        super(context);
    }

    public CustomMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Without a parent there is nothing to ask, and the event is only dispatched.
        if (getParent() != null) {
            int action = ev.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                // On DOWN the list is told not to intercept, so a vertical drag pans the map
                // instead of scrolling the list.
                getParent().requestDisallowInterceptTouchEvent(true);
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                // UP and CANCEL hand interception back, so the list scrolls again once the finger
                // leaves.
                getParent().requestDisallowInterceptTouchEvent(false);
            }
        }
        return super.dispatchTouchEvent(ev);
    }
}
