package com.wellano.android.solomo.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** What a person sees and touches on a screen: texts, rows of a list, the dialog on top. */
final class Screen {

    private Screen() {
    }

    /** The texts of the shown TextViews (buttons included) under root, in layout order. */
    static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    static String allText(Activity activity) {
        return String.join(" | ", texts(activity.getWindow().getDecorView()));
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                out.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    /** The shown TextView under root whose text is exactly text, or null. */
    static TextView withText(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (root instanceof TextView && text.equals(String.valueOf(((TextView) root).getText()))) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = withText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Scrolls the list to the row and returns the row's view once laid out. */
    static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        idle();
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        if (holder == null) {
            throw new AssertionError("row " + position + " of " + list.getAdapter().getItemCount() + " not shown");
        }
        return holder.itemView;
    }

    /** The texts of every row of the list, scrolling through it. */
    static List<String> rowTexts(RecyclerView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            out.add(String.join(" | ", texts(row(list, i))));
        }
        return out;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The alert shown last, or null when the dialog shown last is of another kind. */
    static AlertDialog alert() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof AlertDialog ? (AlertDialog) dialog : null;
    }

    /** The message of the alert on top, or null when none shows. */
    static String alertMessage() {
        AlertDialog dialog = alert();
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        TextView text = dialog.findViewById(android.R.id.message);
        return text == null ? null : text.getText().toString();
    }

    /**
     * The rows that a list is told its adapter has. Each change told must fit the rows told before it, and
     * at each check the rows told must be the adapter's. A full refresh stands for every change told after
     * it until the next check, as the list then lays out all its rows anew.
     */
    static final class RowsTold extends RecyclerView.AdapterDataObserver {
        private final RecyclerView.Adapter<?> mAdapter;
        private final List<String> mFaults = new ArrayList<>();
        private int mRows;
        private boolean mRefreshed;

        RowsTold(RecyclerView.Adapter<?> adapter) {
            mAdapter = adapter;
            mRows = adapter.getItemCount();
            adapter.registerAdapterDataObserver(this);
        }

        @Override
        public void onChanged() {
            mRefreshed = true;
        }

        @Override
        public void onItemRangeInserted(int start, int count) {
            if (!mRefreshed) {
                if (start > mRows) {
                    mFaults.add("inserted at " + start + " of " + mRows + " rows");
                }
                mRows += count;
            }
        }

        @Override
        public void onItemRangeRemoved(int start, int count) {
            if (!mRefreshed) {
                if (start + count > mRows) {
                    mFaults.add("removed at " + start + " of " + mRows + " rows");
                }
                mRows -= count;
            }
        }

        /** Throws when a change didn't fit or the rows told aren't the adapter's; else true. */
        boolean check() {
            if (mRefreshed) {
                mRows = mAdapter.getItemCount();
                mRefreshed = false;
            }
            if (mRows != mAdapter.getItemCount()) {
                mFaults.add("told " + mRows + " rows of " + mAdapter.getItemCount());
            }
            if (!mFaults.isEmpty()) {
                throw new AssertionError(mFaults.toString());
            }
            return true;
        }
    }
}
