package com.wellano.android.solomo.app;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Spacing for a vertical RecyclerView list: a gap of the given height below every row but the
 * last, and optionally the same inset on the left and right of each row. The first rows, when
 * asked (a list's header), get no spacing at all.
 */
public class VerticalSpaceItemDecoration extends RecyclerView.ItemDecoration {

    private final int mVerticalSpaceHeight;
    private final int mSideSpace;
    private final int mSkippedRows;

    /**
     * Only the gap between rows, in pixels.
     */
    public VerticalSpaceItemDecoration(int verticalSpaceHeight) {
        this(null, verticalSpaceHeight, 0, 0);
    }

    /**
     * Gap between rows and left/right inset, both in pixels.
     */
    public VerticalSpaceItemDecoration(Context context, int verticalSpaceHeight, int sideSpace) {
        this(context, verticalSpaceHeight, sideSpace, 0);
    }

    /**
     * As above, leaving the first skippedRows adapter positions (headers) without any spacing.
     */
    public VerticalSpaceItemDecoration(Context context, int verticalSpaceHeight, int sideSpace, int skippedRows) {
        // With skippedRows 2, positions 0 and 1 get no insets and position 2 is the first spaced
        // row. With 0, no row is skipped.
        mVerticalSpaceHeight = verticalSpaceHeight;
        mSideSpace = sideSpace;
        mSkippedRows = skippedRows;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // A row being removed has no position; it keeps no spacing.
        if (position == RecyclerView.NO_POSITION || position < mSkippedRows) {
            outRect.set(0, 0, 0, 0);
            return;
        }
        outRect.left = mSideSpace;
        outRect.right = mSideSpace;
        // Top stays 0, so the gap between two rows comes only from the upper row's bottom and is
        // not doubled.
        outRect.top = 0;
        RecyclerView.Adapter adapter = parent.getAdapter();
        // Without an adapter, no row counts as last, so every row keeps its bottom gap. With 5
        // items, position 4 is last and gets bottom 0.
        boolean lastRow = adapter != null && position == adapter.getItemCount() - 1;
        outRect.bottom = lastRow ? 0 : mVerticalSpaceHeight;
    }
}
