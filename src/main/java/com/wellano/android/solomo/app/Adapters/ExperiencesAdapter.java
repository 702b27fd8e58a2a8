/*
 * Lists experiences in a RecyclerView backed by a list the caller owns and appends to. Besides one
 * row per experience, it shows a loading row after the last item while loading is set, and a
 * single empty-results row when loading is off and the list is empty. The caller appends items to
 * its list and then calls setExperiences so the new rows are announced, and calls setLoading to
 * switch the trailing row on or off. Clicks on a row or its share button reach OnItemClickListener
 * with the row's layout position.
 */
package com.wellano.android.solomo.app.Adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.wellano.android.solomo.app.Models.ModelExperience;
import com.wellano.android.solomo.app.R;
import com.wellano.android.solomo.app.SquareImageView;

import java.util.ArrayList;

public class ExperiencesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final Context mContext;
    /**
     * The same list object the caller passed in, not a copy, so items the caller appends appear
     * here once notified.
     */
    private ArrayList<ModelExperience> activities;
    private boolean loading;

    private static final int CELL_LOADING = 0;
    private static final int CELL_EXPERIENCE = 1;
    private static final int CELL_EMPTY = 2;


    private Typeface titleFont;
    private OnItemClickListener mListener;

    public ExperiencesAdapter(Context context, ArrayList<ModelExperience> initExperiences, OnItemClickListener listener){
        mContext = context;
        activities = initExperiences;
        mListener = listener;
        // Starts in the loading state, so an empty list first shows only the loading row.
        loading = true;
        // Loads the title font once from assets; Typeface.createFromAsset throws if the asset is
        // missing.
        titleFont = Typeface.createFromAsset(mContext.getAssets(), "lobster.otf");
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder mHolder;
        View v;
        switch (viewType){
            case CELL_LOADING:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_loading, parent, false);
                mHolder = new ViewHolderLoading(v);
                break;
            case CELL_EXPERIENCE:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_experience_new, parent, false);
                mHolder = new ViewHolderExperience(v);
                break;
            case CELL_EMPTY:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_empty, parent, false);
                mHolder = new ViewHolderEmpty(v);
                break;
            default:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_experience_new, parent, false);
                mHolder = new ViewHolderExperience(v);
                break;
        }
        return mHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder mHolder, int position) {

        // Binds only positions backed by a list item; the trailing loading row and the empty row
        // fall outside this range.
        if(activities.size() > 0 && position < activities.size()) {
            ViewHolderExperience viewHolderExp = (ViewHolderExperience) mHolder;
            ModelExperience expItem = activities.get(position);

            viewHolderExp.mName.setTypeface(titleFont);
            viewHolderExp.mName.setText(expItem.getName());
            // The likes text is set only for a positive percentage; for example, 85 shows "85%".
            if(expItem.getLikePercentage() > 0) viewHolderExp.mLikes.setText(expItem.getLikePercentage() + "%");
            viewHolderExp.mCost.setText(expItem.getActivity());
            // Any type other than "general" shows the exclusive badge, and getType must be
            // non-null here.
            if(!expItem.getType().equals("general")) viewHolderExp.mExclusive.setVisibility(View.VISIBLE);
            else viewHolderExp.mExclusive.setVisibility(View.GONE);

            ImageLoader.getInstance().displayImage(expItem.getCover(), viewHolderExp.mExperienceImage);
        }

        if(mHolder instanceof ViewHolderEmpty) {
            ViewHolderEmpty viewHolderEmpty = (ViewHolderEmpty) mHolder;
            // The empty row stays blank while loading and shows the no-results message once
            // loading is off.
            if(loading) viewHolderEmpty.emptyText.setText("");
            else viewHolderEmpty.emptyText.setText("No se encontraron resultados");
        }
    }

    @Override
    public int getItemViewType(int position) {
        // For example, loading with 4 items gives 5 rows, and position 4 is the loading row.
        // Loading with 0 items gives 1 row, and the loading check wins over the empty check.
        if(loading && position == activities.size()) return CELL_LOADING;
            else if(position == 0 && activities.size() == 0) return CELL_EMPTY;
                else return CELL_EXPERIENCE;
    }

    @Override
    public int getItemCount() {
        // When not loading, 0 items still gives 1 row for the empty message; otherwise there is
        // one row per item.
        return (loading ? activities.size() + 1 : (activities.size() == 0 ? 1 : activities.size()));
    }

    /**
     * The passed list is not added to activities. The items must already be appended to the shared
     * list; each is reported at its own index.
     */
    public void setExperiences(final ArrayList<ModelExperience> experiences){
        // For example, if the list now holds 15 items and 5 were passed, indices 10 to 14 are
        // notified, just before the loading row.
        for(int i = 0; i < experiences.size(); i++){
            notifyItemInserted(activities.size() - experiences.size() + i);
        }
    }

    public void setLoading(boolean load){
        loading = load;
        // A full refresh, because switching loading adds or removes the trailing row and can swap
        // between the loading row and the empty row.
        notifyDataSetChanged();
    }

    public interface OnItemClickListener {
        void onListItemClick(int position);
        void onShare(int position);
    }

    public class ViewHolderEmpty extends RecyclerView.ViewHolder{

        private TextView emptyText;

        public ViewHolderEmpty(View itemView) {
            super(itemView);
            emptyText = (TextView) itemView.findViewById(R.id.text_empty);
        }
    }

    public class ViewHolderLoading extends RecyclerView.ViewHolder{

        public ViewHolderLoading(View itemView) {
            super(itemView);
        }
    }

    public class ViewHolderExperience extends RecyclerView.ViewHolder implements View.OnClickListener{

        private TextView mName;
        private TextView mLikes;
        private SquareImageView mExperienceImage;
        private TextView mCost;
        private Button mShare;
        private ImageView mExclusive;

        public ViewHolderExperience(View itemView) {
            super(itemView);
            mName = (TextView) itemView.findViewById(R.id.title_experiencia);
            mLikes = (TextView) itemView.findViewById(R.id.text_likes);
            mExperienceImage = (SquareImageView) itemView.findViewById(R.id.image_experiencia);
            mCost = (TextView) itemView.findViewById(R.id.cost_experiencia);
            mShare = (Button) itemView.findViewById(R.id.button_share);
            mExclusive = (ImageView) itemView.findViewById(R.id.image_exclusive);

            itemView.setOnClickListener(this);
            mShare.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if(mListener != null) {
                // The share button reports onShare, and a tap anywhere else on the row reports
                // onListItemClick.
                if(v == mShare) mListener.onShare(getLayoutPosition());
                else mListener.onListItemClick(getLayoutPosition());
            }
        }

    }
}
