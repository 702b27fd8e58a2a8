package com.wellano.android.solomo.app;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Animates a view's layout height from one pixel value to another; the view keeps the final
 * height.
 */
public class ResizeAnimation extends Animation {

    private final View mView;
    /**
     * Both heights stay 0 until setParams is called.
     */
    private int mFromHeight;
    private int mToHeight;

    public ResizeAnimation(View view) {
        mView = view;
    }

    /**
     * Heights in pixels; call before the animation starts.
     */
    public void setParams(int fromHeight, int toHeight) {
        mFromHeight = fromHeight;
        mToHeight = toHeight;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // The height moves linearly with interpolatedTime. From 100 to 300 at 0.25 gives 150. The
        // cast truncates any fraction.
        mView.getLayoutParams().height = (int) (mFromHeight + (mToHeight - mFromHeight) * interpolatedTime);
        mView.requestLayout();
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
