/*
 * Shows a list of strings as checkable rows, with at most one row checked at a time. The selected
 * position lives in the adapter. A tap stores the tapped row's position and asks for the old and
 * new rows to be redrawn, and onBindViewHolder checks only the row whose position matches it.
 * Callers read the result through getSelection.
 */
package com.wellano.android.solomo.app.Adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import com.wellano.android.solomo.app.R;

import java.util.ArrayList;

public class SingleSelectionCheckedAdapter extends RecyclerView.Adapter<SingleSelectionCheckedAdapter.ItemViewHolder> {

    private ArrayList<String> mDataSet;
    /**
     * Position of the checked row, where -1 means no row is checked. The one-argument constructor
     * starts at 0, so the first row begins checked.
     */
    private int selection;

    public SingleSelectionCheckedAdapter(ArrayList<String> dataSet) {
        this.selection = 0;
        mDataSet = dataSet;
    }

    public SingleSelectionCheckedAdapter(ArrayList<String> dataSet,int selection) {
        this.selection = selection;
        mDataSet = dataSet;
    }

    public class ItemViewHolder extends RecyclerView.ViewHolder {

        private final CheckedTextView mTextViewTitle;

        public ItemViewHolder(View v) {
            super(v);
            // Define click listener for the ViewHolder's View.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // When a row is already selected, both the old and new rows are redrawn so the
                    // old one unchecks. Tapping the checked row again notifies the same position
                    // twice and it stays checked. With -1 there is no old row to refresh.
                    if (selection != -1) {

                        int aux = selection;

                        selection = getLayoutPosition();

                        notifyItemChanged(aux);
                        notifyItemChanged(selection);
                    } else {

                        selection = getLayoutPosition();

                        notifyItemChanged(selection);


                    }
                }
            });

            // The root of the inflated layout must itself be a CheckedTextView, because the whole
            // item view is cast to it.
            mTextViewTitle = (CheckedTextView) v;
        }

        public CheckedTextView getTextViewTitle() {

            return mTextViewTitle;
        }
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Create a new view.
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.item_checked_element, viewGroup, false);

        return new ItemViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ItemViewHolder viewHolder, final int position) {

        String category = mDataSet.get(position);
        viewHolder.getTextViewTitle().setText(category);

        // Every bind sets the check state explicitly, so a recycled view never carries over a
        // check from another position.
        if(selection == position){
            viewHolder.getTextViewTitle().setChecked(true);

        }else{
            viewHolder.getTextViewTitle().setChecked(false);
        }

    }

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }

    public int getSelection(){

        return selection;
    }

}
