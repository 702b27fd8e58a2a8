package com.wellano.android.solomo.app;

import android.content.Context;
import android.util.AttributeSet;
import com.makeramen.roundedimageview.RoundedImageView;

/**
 * An ImageView as tall as it is wide. It is a RoundedImageView because rows that hold one
 * (list_item_activity_deal) are also read as RoundedImageView (SearchDealsListFragment).
 */
public class SquareImageView extends RoundedImageView {

    public SquareImageView(Context context) {
        super(context);
    }

    public SquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // super measures first, so the width respects the parent's constraints. Its height is then
        // replaced by that width: 320 wide gives 320x320.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        setMeasuredDimension(width, width);
    }
}
