// Stand-in for com.readystatesoftware.viewbadger.BadgeView (android-viewbadger is not served
// here): a small working replacement. Like the original, the constructor puts the target view into
// a FrameLayout (in the target's place in its parent, with its layout params) together with the
// badge, a small red rounded TextView that starts hidden; show()/hide(..) toggle it.
package com.readystatesoftware.viewbadger;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.TextView;

public class BadgeView extends TextView {
    public static final int POSITION_TOP_RIGHT = 2;

    private int mBadgePosition = POSITION_TOP_RIGHT;

    public BadgeView(Context context, View target) {
        super(context);
        float density = getResources().getDisplayMetrics().density;
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.parseColor("#CCFF0000"));
        background.setCornerRadius(8 * density);
        setBackground(background);
        setTextColor(Color.WHITE);
        setTypeface(Typeface.DEFAULT_BOLD);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        int horizontal = Math.round(5 * density);
        setPadding(horizontal, 0, horizontal, 0);
        setGravity(Gravity.CENTER);
        setVisibility(View.GONE);
        applyTo(target);
    }

    private void applyTo(View target) {
        ViewParent parent = target.getParent();
        // A target without a ViewGroup parent just gets no badge here; the real one fails.
        if (!(parent instanceof ViewGroup)) {
            return;
        }
        ViewGroup group = (ViewGroup) parent;
        ViewGroup.LayoutParams params = target.getLayoutParams();
        int index = group.indexOfChild(target);
        group.removeView(target);
        FrameLayout container = new FrameLayout(getContext());
        group.addView(container, index, params);
        container.addView(target);
        container.addView(this, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, gravityFor(mBadgePosition)));
        group.invalidate();
    }

    public void setBadgePosition(int layoutPosition) {
        mBadgePosition = layoutPosition;
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params instanceof FrameLayout.LayoutParams) {
            ((FrameLayout.LayoutParams) params).gravity = gravityFor(layoutPosition);
            setLayoutParams(params);
        }
    }

    public void show() {
        setVisibility(View.VISIBLE);
    }

    /**
     * The flag is ignored; the real badge fades out when it is true.
     */
    public void hide(boolean animate) {
        setVisibility(View.GONE);
    }

    /** POSITION_TOP_RIGHT is the only position the app uses. */
    private static int gravityFor(int position) {
        return Gravity.TOP | Gravity.RIGHT;
    }
}
