/*
 * Lists a user's reservation history, one card per ModelReservationHistory, with an extra trailing
 * row. While more data is expected that row is a loading spinner, and when there is nothing to
 * show it is an empty-state message. The adapter holds the caller's list itself, so the caller
 * adds items to that list and then calls setDeals to announce them, and calls setLoading to switch
 * the trailing row. getItemCount and getItemViewType choose row kinds from the loading flag, the
 * list size and each reservation's status. All three card layouts share ViewHolderReservation,
 * whose taps report the row position to OnItemClickListener.
 */
package com.wellano.android.solomo.app.Adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.wellano.android.solomo.app.Activities.SharedDateFormatter;
import com.wellano.android.solomo.app.Models.ModelReservationHistory;
import com.wellano.android.solomo.app.R;

import java.util.ArrayList;

public class ReservationsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


    private final Context mContext;
    /**
     * Held by reference together with the caller. Every position below its size is a reservation
     * row.
     */
    private ArrayList<ModelReservationHistory> activities;

    /**
     * Status 5 maps to the review layout and status 4 to the cancelled layout. Any other status
     * uses the plain reservation layout.
     */
    private static final int CELL_LOADING =  0;
    private static final int CELL_RESERVATION = 1;
    private static final int CELL_EMPTY = 2;
    private static final int CELL_RESERVATION_REVIEW = 3;
    private static final int CELL_RESERVATION_CANCELLED = 4;



    private OnItemClickListener mListener;
    private boolean loading;
    private Typeface titleFont;
    private SharedDateFormatter mShareDateFormatter;

    public ReservationsAdapter(Context context, ArrayList<ModelReservationHistory> activities, OnItemClickListener mListener){

        mContext = context;
        this.activities = activities;
        this.mListener = mListener;

        // A list that is empty at construction starts in loading mode, so the spinner shows
        // instead of the empty message.
        loading = activities.isEmpty();

        titleFont = Typeface.createFromAsset(mContext.getAssets(), "lobster.otf");

        mShareDateFormatter = new SharedDateFormatter(mContext);

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder holder;

        // The review, cancelled and default cases all build ViewHolderReservation, so each of
        // those layouts must define every id that holder looks up.
        switch (viewType){

            case CELL_LOADING:

                View v1 = LayoutInflater.from(parent.getContext())
                                        .inflate(R.layout.list_item_loading, parent, false);
                 holder = new ViewHolderLoading(v1);

            break;
            case CELL_RESERVATION:

                View v2 = LayoutInflater.from(parent.getContext())
                                        .inflate(R.layout.item_reservation, parent, false);
                 holder = new ViewHolderReservation(v2);

            break;
            case CELL_EMPTY:

                View v3 = LayoutInflater.from(parent.getContext())
                                        .inflate(R.layout.item_empty, parent, false);
                 holder = new ViewHolderEmpty(v3);

            break;
            case CELL_RESERVATION_REVIEW:

                View v5 = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_reservation_review, parent, false);

                holder = new ViewHolderReservation(v5);

                break;
            case CELL_RESERVATION_CANCELLED:

                View v6 = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_reservation_canceled, parent, false);

                holder = new ViewHolderReservation(v6);

                break;

            default:

                View v4 = LayoutInflater.from(parent.getContext())
                                        .inflate(R.layout.item_reservation, parent, false);

                 holder = new ViewHolderReservation(v4);

            break;

        }


        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder mHolder, int position) {


        // Any position inside the list is a reservation card and is bound the same way whatever
        // its status. The trailing row at activities.size() falls through to the empty check, and
        // the loading holder needs no binding.
        if(activities.size() > 0 && position < activities.size()){

            ViewHolderReservation viewHolderReservation = (ViewHolderReservation) mHolder;

            ModelReservationHistory modelReservation = activities.get(position);

            // The typeface is set on every bind because holders are recycled between positions.
            viewHolderReservation.mName.setTypeface(titleFont);
            viewHolderReservation.mMonth.setText(mShareDateFormatter.formatDateMonth(modelReservation.getmDate()));
            viewHolderReservation.mDay.setText(mShareDateFormatter.formatDateDay(modelReservation.getmDate()));
            viewHolderReservation.mName.setText(modelReservation.getmName());
            viewHolderReservation.mDate.setText(mShareDateFormatter.formatDateHours(modelReservation.getmDate()));
            viewHolderReservation.mGuests.setText(modelReservation.getmGuests() + " personas");
            // Universal Image Loader loads the cover into the ImageView asynchronously. Its
            // singleton must be initialised before this runs.
            ImageLoader.getInstance().displayImage(modelReservation.getmCover(), viewHolderReservation.mImage);
        }else if(mHolder instanceof ViewHolderEmpty){

            ViewHolderEmpty viewHolderEmpty = (ViewHolderEmpty)mHolder;
            viewHolderEmpty.mText.setText("No has hecho ninguna reservación");
            viewHolderEmpty.mImage.setImageResource(R.drawable.reservacion_empty);

        }

    }

    @Override
    public int getItemViewType(int position) {

        // Checks run in order: the trailing row while loading, then the trailing row when not
        // loading, then the reservation's status. With 3 items and loading true, positions 0 to 2
        // use their status and position 3 is the spinner. With 0 items and loading false, position
        // 0 equals size 0 and becomes the empty row. Trailing positions never reach
        // activities.get.
        return ((loading && position == activities.size()) ? CELL_LOADING : ( ((!loading && position == activities.size()) ? CELL_EMPTY : (activities.get(position).getStatus() == 5 ? CELL_RESERVATION_REVIEW: (activities.get(position).getStatus() == 4 ? CELL_RESERVATION_CANCELLED:CELL_RESERVATION)  ))));

    }

    @Override
    public int getItemCount() {

        // Loading adds one spinner row after the items. When not loading, an empty list still
        // reports one row for the empty message, and a non-empty list reports exactly its size.
        return ( loading ? activities.size() + 1 : (activities.size() == 0 ? 1 : activities.size()));

    }


    public interface OnItemClickListener {

        void onListItemClick(int clickedItemIndex);
    }


    public class ViewHolderLoading extends RecyclerView.ViewHolder{

        public ViewHolderLoading(View itemView) {
            super(itemView);

        }



    }

    public class ViewHolderEmpty extends RecyclerView.ViewHolder{


        private TextView mText;
        private ImageView mImage;

        public ViewHolderEmpty(View itemView) {
            super(itemView);


            mText = (TextView)itemView.findViewById(R.id.text_empty);
            mImage = (ImageView)itemView.findViewById(R.id.image_empty);


        }

    }

    public class ViewHolderReservation extends RecyclerView.ViewHolder implements  View.OnClickListener{


        private TextView mMonth, mDay, mName, mDate, mGuests;
        private ImageView mImage;

        public ViewHolderReservation(View itemView) {
            super(itemView);


            mMonth = (TextView)itemView.findViewById(R.id.text_month);
            mDay = (TextView)itemView.findViewById(R.id.text_day);
            mName = (TextView)itemView.findViewById(R.id.text_name);
            mDate = (TextView)itemView.findViewById(R.id.text_date);
            mGuests = (TextView)itemView.findViewById(R.id.text_guests);
            mImage = (ImageView)itemView.findViewById(R.id.reservation_image);


            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if(mListener != null){
                mListener.onListItemClick(getLayoutPosition());
            }
        }
    }

    public void setLoading(boolean loading){

        this.loading = loading;
        // A full refresh, because toggling the flag changes both the row count and the type of the
        // last row.
        notifyDataSetChanged();


    }

    /**
     * The given list is only counted. Items must already be in the shared activities list before
     * this is called, and each is reported at its own index.
     */
    public void setDeals(ArrayList<ModelReservationHistory> activities){


        for (int i = 0; i < activities.size(); i++) {
            // Example: after 5 items are appended to a shared list that now holds 12, this reports
            // insertions at positions 7 through 11.
            notifyItemInserted(this.activities.size() - activities.size() + i);
        }


    }



}
