package com.wellano.android.solomo.app;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Equal gaps between the cells of a grid with spanCount columns: spacingPx between neighbouring
 * columns and between rows, none on the outer edges, with every cell keeping the same width.
 */
public class GridItemDecorator extends RecyclerView.ItemDecoration {

    private final int mSpacing;
    private final int mSpanCount;

    public GridItemDecorator(int spacingPx, int spanCount) {
        mSpacing = spacingPx;
        mSpanCount = spanCount;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // A view with no adapter position, such as one being removed, gets no gaps.
        if (position == RecyclerView.NO_POSITION) {
            outRect.set(0, 0, 0, 0);
            return;
        }
        // Every item is taken to span one column, so position % spanCount is its column.
        int column = position % mSpanCount;
        // Each column gives away the same total width, so the cells stay equal.
        outRect.left = column * mSpacing / mSpanCount;
        // For example, with spacing 12 and 3 columns the left/right gaps are 0/8, 4/4 and 8/0, so
        // each cell loses 8.
        outRect.right = mSpacing - (column + 1) * mSpacing / mSpanCount;
        // Every row but the first gets a top gap. Bottom stays 0, so there is none after the last
        // row.
        outRect.top = position >= mSpanCount ? mSpacing : 0;
        outRect.bottom = 0;
    }
}
