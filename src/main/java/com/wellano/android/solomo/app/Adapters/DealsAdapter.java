/*
 * Shows a list of deals from a ModelDeal list. Each row shows the name in the Lobster asset font,
 * the business name, start and end dates formatted by SharedDateFormatter, and a photo loaded
 * through ImageLoader. The adapter starts in loading mode, with a spinner row after the last deal,
 * until setLoading(false) is called. It stores the caller's list rather than a copy, so callers
 * append deals and then call setDeals to announce the inserted rows. Row taps report the tapped
 * layout position to the listener.
 */
package com.wellano.android.solomo.app.Adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.wellano.android.solomo.app.Activities.SharedDateFormatter;
import com.wellano.android.solomo.app.Models.ModelDeal;
import com.wellano.android.solomo.app.R;
import com.wellano.android.solomo.app.SquareImageView;

import java.util.ArrayList;

public class DealsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int CELL_LOADING = 0;
    private static final int CELL_DEAL = 1;
    private Typeface titleFont;

    private SharedDateFormatter mShareDateFormatter;

    private final Context mContext;

    private boolean loading;

    private ArrayList<ModelDeal> activities;

    private OnItemClickListener mListener;

    public interface OnItemClickListener {
        void onListItemClick(int position);
    }

    public DealsAdapter(Context context, ArrayList<ModelDeal> activities, OnItemClickListener listener) {
        mContext = context;

        this.activities = activities;
        this.mListener = listener;

        // Loading starts as true, so the first layout has activities.size() + 1 rows, with the
        // spinner last.
        loading = true;

        mShareDateFormatter = new SharedDateFormatter(mContext);
        titleFont = Typeface.createFromAsset(mContext.getAssets(), "lobster.otf");
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        RecyclerView.ViewHolder mHolder;
        Context context = viewGroup.getContext();

        switch (viewType) {
            case CELL_LOADING:
                mHolder = new ViewHolderLoading(LayoutInflater.from(context).inflate(R.layout.list_item_loading, viewGroup, false));
                break;
            case CELL_DEAL:
                mHolder = new ViewHolderDeal(LayoutInflater.from(context).inflate(R.layout.list_item_activity_deal, viewGroup, false));
                break;
            default:
                mHolder = new ViewHolderDeal(LayoutInflater.from(context).inflate(R.layout.list_item_activity_deal, viewGroup, false));
                break;
        }
        return mHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder mHolder, int position) {
        // The guard keeps the spinner row at position activities.size() from being cast to
        // ViewHolderDeal or used as a list index. When the list is empty and not loading, the
        // single counted row is typed CELL_DEAL but gets no data here.
        if (activities.size() > 0 && position < activities.size()) {
            ViewHolderDeal viewHolderExp = (ViewHolderDeal) mHolder;

            ModelDeal modelDeal = activities.get(position);

            // The font is reapplied on every bind, but the Typeface object is the one created in
            // the constructor.
            viewHolderExp.mName.setTypeface(titleFont);
            viewHolderExp.mName.setText(modelDeal.getName());

            // A null business name clears the text, which may come from a recycled row.
            if (modelDeal.getBizName() != null) {
                viewHolderExp.mBiz.setText(modelDeal.getBizName());
            } else {
                viewHolderExp.mBiz.setText("");
            }

            // Both dates go through the same formatter and get fixed label prefixes.
            viewHolderExp.mStart.setText("Inicia: " + mShareDateFormatter.formatDateDeal(modelDeal.getStart()));
            viewHolderExp.mEnd.setText("Finaliza: " +
                    mShareDateFormatter.formatDateDeal(modelDeal.getEnd()));
            // ImageLoader fetches the URL in the background and sets the bitmap on this view when
            // it is ready.
            ImageLoader.getInstance().displayImage(modelDeal.getPhoto(), viewHolderExp.mDealImage);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // A position can equal activities.size() only while loading, and that row is the spinner;
        // every other position is a deal.
        return (loading && position == activities.size()) ? CELL_LOADING : CELL_DEAL;
    }

    public class ViewHolderLoading extends RecyclerView.ViewHolder {

        public ViewHolderLoading(View view) {
            super(view);
        }
    }

    public class ViewHolderDeal extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView mName;
        private TextView mBiz;
        private SquareImageView mDealImage;
        private TextView mStart;
        private TextView mEnd;

        public ViewHolderDeal(View view) {
            super(view);

            mName = (TextView) view.findViewById(R.id.list_item_deal_name);
            mBiz = (TextView) view.findViewById(R.id.list_item_user_name);
            mDealImage = (SquareImageView) view.findViewById(R.id.list_item_deal_image);
            mStart = (TextView) view.findViewById(R.id.list_item_deal_start_date);
            mEnd = (TextView) view.findViewById(R.id.list_item_deal_end_date);

            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (mListener != null) {
                // The position is read at click time, and the call is skipped when no listener was
                // given.
                mListener.onListItemClick(getLayoutPosition());
            }
        }
    }

    public void setLoading(boolean isLoading) {
        loading = isLoading;
        // A full refresh is used because the flag adds or removes the trailing spinner row.
        notifyDataSetChanged();
    }

    /**
     * The new deals must already be at the end of the shared list. For example, a list of 12 after
     * 2 were appended announces insertions at 10 and 11.
     */
    public void setDeals(ArrayList<ModelDeal> newActivities) {
        for(int i = 0; i < newActivities.size(); i++) {
            notifyItemInserted(activities.size() - newActivities.size() + i);
        }
    }

    @Override
    public int getItemCount() {
        // Worked cases: loading with 10 deals gives 11; not loading with 0 deals gives 1; not
        // loading with 10 deals gives 10.
        return (loading) ? activities.size() + 1 : (activities.size() == 0) ? 1 : activities.size();
    }
}
