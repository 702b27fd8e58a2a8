package com.wellano.android.solomo.app;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ViewPager that, unless given an exact height, is as tall as its tallest page (a plain
 * ViewPager with wrap_content takes all the room it is offered).
 */
public class CustomHeightViewPager extends ViewPager {

    public CustomHeightViewPager(Context context) {
        super(context);
    }

    public CustomHeightViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only a non-exact height is replaced. A height the parent fixed with EXACTLY goes to
        // ViewPager unchanged.
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            int height = 0;
            // Only pages that are currently children count, so the height can change as the pager
            // creates or drops pages. With no pages it is just the padding.
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                // UNSPECIFIED lets each page report its full natural height at the pager's width.
                child.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                height = Math.max(height, child.getMeasuredHeight());
            }
            height += getPaddingTop() + getPaddingBottom();
            // EXACTLY stops ViewPager from filling all the space it is offered.
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
