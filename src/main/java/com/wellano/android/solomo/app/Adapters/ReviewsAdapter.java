/*
 * Lists reviews from a ModelReview list owned by the caller, showing the author name, the text,
 * the like count, a formatted creation time and a like icon whose image depends on the review's
 * status. The adapter starts in loading mode, so a spinner row follows the items until
 * setLoading(false) is called. The caller adds reviews to the shared list and then calls
 * setExperiences to announce them. Taps on a review row or on its like button both go to
 * OnItemClickListener.onLiked with the row position.
 */
package com.wellano.android.solomo.app.Adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.wellano.android.solomo.app.Activities.SharedDateFormatter;
import com.wellano.android.solomo.app.Models.ModelReview;
import com.wellano.android.solomo.app.R;

import java.util.ArrayList;

public class ReviewsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


    private Context mContext;
    private ArrayList<ModelReview> activities;

    private static final int CELL_LOADING =  0;
    private static final int CELL_REVIEW = 1;

    private OnItemClickListener mListener;
    private boolean loading;
    private SharedDateFormatter mSharedDateFormatter;

    public ReviewsAdapter(Context context, ArrayList<ModelReview> activities, OnItemClickListener mListener){

        mContext = context;
        mSharedDateFormatter = new SharedDateFormatter(context);
        this.activities = activities;
        this.mListener = mListener;

        // Unlike ReservationsAdapter, the flag starts true even for a non-empty list, so the
        // spinner row shows until the caller turns it off.
        loading = true;

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder holder;

        switch (viewType){

            case CELL_LOADING:

                View v1 = LayoutInflater.from(parent.getContext())
                                        .inflate(R.layout.list_item_loading, parent, false);
                 holder = new ViewHolderLoading(v1);

            break;
            case CELL_REVIEW:

                View v2 = LayoutInflater.from(parent.getContext())
                                        .inflate(R.layout.item_review, parent, false);
                 holder = new ViewHolderReview(v2);

            break;

            default:

                View v4 = LayoutInflater.from(parent.getContext())
                                        .inflate(R.layout.item_review, parent, false);

                 holder = new ViewHolderReview(v4);

            break;

        }


        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder mHolder, int position) {


        // Only positions inside the list are filled. The spinner row, and the single row reported
        // for an empty list when not loading, get no data here.
        if(activities.size() > 0 && position < activities.size()){

            ViewHolderReview viewHolderExp = (ViewHolderReview)mHolder;

            ModelReview modelExperience = activities.get(position);

            viewHolderExp.mName.setText(modelExperience.getUserName());

            viewHolderExp.mReview.setText(modelExperience.getmReview());
            viewHolderExp.mLikeCount.setText(String.valueOf(modelExperience.getmLikes()));
            String timeString = mSharedDateFormatter.formatDateReview(modelExperience.getmCreated());

            viewHolderExp.mTime.setText(timeString);

            // Status 1 shows the selected like icon and every other value shows the plain one.
            // Both branches set an image, so a recycled holder never keeps the previous review's
            // icon.
            if(modelExperience.getStatus() == 1){

                viewHolderExp.mLike.setImageResource(R.drawable.icon_like_selected);

            }else{

                viewHolderExp.mLike.setImageResource(R.drawable.icon_like);
            }


        }

    }

    @Override
    public int getItemViewType(int position) {

        // Only the trailing row while loading is a spinner. Every other position, including the
        // lone row of an empty list that is not loading, uses the review layout.
        return (loading && position == activities.size() )? CELL_LOADING :  CELL_REVIEW;

    }

    @Override
    public int getItemCount() {

        // Example: 4 reviews while loading gives 5 rows, and 0 reviews when not loading gives 1
        // row.
        return ( loading ? activities.size() + 1 : (activities.size() == 0 ? 1 : activities.size()));

    }


    public interface OnItemClickListener {


        void onLiked(int position);
    }


    public class ViewHolderLoading extends RecyclerView.ViewHolder{

        public ViewHolderLoading(View itemView) {
            super(itemView);

        }



    }

    public class ViewHolderReview extends RecyclerView.ViewHolder implements  View.OnClickListener{


        private TextView mName, mReview, mTime, mLikeCount;
        private ImageView mLike;

        public ViewHolderReview(View itemView) {
            super(itemView);


            mName = (TextView)itemView.findViewById(R.id.text_name);
            mReview = (TextView)itemView.findViewById(R.id.text_review);
            mTime = (TextView)itemView.findViewById(R.id.text_time);
            mLikeCount = (TextView)itemView.findViewById(R.id.text_likes);
            mLike = (ImageView)itemView.findViewById(R.id.button_like);



            // The row and the like button share this listener, so a tap on either one reports the
            // same position through onLiked.
            itemView.setOnClickListener(this);
            mLike.setOnClickListener(this);

        }

        @Override
        public void onClick(View v) {
            if(mListener != null){
                mListener.onLiked(getLayoutPosition());
            }
        }
    }

    public void setLoading(boolean loading){

        this.loading = loading;
        // A full refresh, because the flag changes the row count and the type of the last row.
        notifyDataSetChanged();


    }

    /**
     * The given list is only counted. Items must already be in the shared activities list, and
     * each is reported at its own index.
     */
    public void setExperiences(ArrayList<ModelReview> activities){


        for (int i = 0; i < activities.size(); i++) {
            // Example: when the shared list holds 10 items after 4 were added, insertions are
            // reported at positions 6 through 9.
            notifyItemInserted(this.activities.size() - activities.size() + i);
        }


    }



}
