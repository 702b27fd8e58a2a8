/*
 * Shows one reservation as a fixed list of rows. Position 0 is the reservation name in the title
 * font, positions 1 to 4 are question-and-answer rows for date, group size, total cost and
 * reference, and position 5 is a payment row that exists only when getOxxo() is non-null.
 * getItemViewType and getItemCount work out the row kinds from position alone, onCreateViewHolder
 * inflates the matching layout, and onBindViewHolder fills each row from the single
 * ModelReservationHistory given to the constructor. Taps on the title row's button and on the
 * payment row go to the OnItemClickListener.
 */
package com.wellano.android.solomo.app.Adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.wellano.android.solomo.app.Activities.SharedDateFormatter;
import com.wellano.android.solomo.app.Models.ModelReservationHistory;
import com.wellano.android.solomo.app.R;

import java.util.Locale;

public class ReservationDetailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


    /**
     * View-type codes returned by getItemViewType and switched on in onCreateViewHolder, so each
     * must be distinct.
     */
    private static final int CELL_LOADING =  0;
    private static final int CELL_SIMPLE = 1;
    private static final int CELL_DETAIL = 2;
    private static final int CELL_OXXO = 3;



    private OnItemClickListener mListener;
    private ModelReservationHistory mReservation;
    private SharedDateFormatter mShareDateFormatter;
    private Typeface titleFont;
    /**
     * When true, getItemCount reports a single row and getItemViewType gives it the loading type
     * whatever the position.
     */
    private boolean loading;


    public ReservationDetailAdapter(Context mContext, ModelReservationHistory reservation, OnItemClickListener mListener){

        mReservation = reservation;


        this.mListener = mListener;

        mShareDateFormatter = new SharedDateFormatter(mContext);

        // Loaded once here so every bind of the title row reuses the same Typeface.
        titleFont = Typeface.createFromAsset(mContext.getAssets(), "lobster.otf");


    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder holder;

        // Each layout must contain the view ids its holder looks up, because every holder casts
        // them in its constructor.
        switch (viewType){

            case CELL_LOADING:

                View v1 = LayoutInflater.from(parent.getContext())
                                        .inflate(R.layout.list_item_loading, parent, false);
                 holder = new ViewHolderLoading(v1);

            break;
            case CELL_SIMPLE:

                View v2 = LayoutInflater.from(parent.getContext())
                                        .inflate(R.layout.item_reservation_title, parent, false);
                 holder = new ViewHolderSimple(v2);

            break;
            case CELL_DETAIL:

                View v3 = LayoutInflater.from(parent.getContext())
                                        .inflate(R.layout.item_experience_detail, parent, false);
                 holder = new ViewHolderDetail(v3);

            break;
            case CELL_OXXO:

                View v4 = LayoutInflater.from(parent.getContext())
                                        .inflate(R.layout.item_oxxo, parent, false);
                holder = new ViewHolderOxxo(v4);

                break;

            default:

                View v6 = LayoutInflater.from(parent.getContext())
                                        .inflate(R.layout.item_experience_detail, parent, false);

                 holder = new ViewHolderSimple(v6);

            break;

        }


        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder mHolder, int position) {


        // Detail rows are told apart only by position: 1 is the date, 2 the group size, 3 the
        // total and 4 the reference. The payment and loading holders match neither branch, so they
        // get no data.
        if(mHolder instanceof  ViewHolderDetail){

            ViewHolderDetail holderSimple = (ViewHolderDetail)mHolder;
            switch (position){

                case 1://fecha

                    holderSimple.mTitle.setText("¿Cuándo es?");
                    // The same date value is formatted twice, once as a day and once as an hour,
                    // and the two parts are joined with " a las ".
                    holderSimple.mDetail.setText(mShareDateFormatter.formatDateDeal(mReservation.getmDate()) + " a las " + mShareDateFormatter.formatDateHours(mReservation.getmDate()));

                break;
                case 2://tamaño grupo

                    holderSimple.mTitle.setText("¿De qué tamaño es mi grupo?");
                    holderSimple.mDetail.setText("De " + mReservation.getmGuests() + " personas");

                    break;
                case 3://Total (precio)

                    holderSimple.mTitle.setText("Costo Total");
                    // The default locale sets the decimal separator. A total of 1234.5 shows as
                    // $1234.50, or as $1234,50 under a locale that uses comma decimals.
                    holderSimple.mDetail.setText(String.format(Locale.getDefault(),"$%.2f", mReservation.getTotal()));

                    break;
                case 4://Reference (Code)

                    holderSimple.mTitle.setText("Número de referencia");
                    holderSimple.mDetail.setText(mReservation.getmReference());

                    break;

            }
        }else if(mHolder instanceof  ViewHolderSimple){

            ViewHolderSimple holderSimple = (ViewHolderSimple)mHolder;
            holderSimple.mTitle.setText(mReservation.getmName());
            // The name row is the only row styled with the asset font.
            holderSimple.mTitle.setTypeface(titleFont);



        }



    }

    @Override
    public int getItemViewType(int position) {

        // With loading false, position 0 gives CELL_SIMPLE, positions 1 to 4 give CELL_DETAIL and
        // position 5 gives CELL_OXXO. Position 5 only exists when getItemCount returned 6.
        return ((loading) ? CELL_LOADING : ((position == 0) ? CELL_SIMPLE : (position == 5 ? CELL_OXXO: CELL_DETAIL)));

    }

    @Override
    public int getItemCount() {

        // Five fixed rows (the title plus four details), and a sixth payment row when getOxxo() is
        // non-null.
        return ( loading ? 1 : ( (mReservation.getOxxo() != null) ? 6 : 5  ));

    }


    /**
     * onListItemClick receives the position of the tapped title row. onOxxoClick takes no
     * arguments because there is at most one payment row.
     */
    public interface OnItemClickListener {

        void onListItemClick(int clickedItemIndex);

        void onOxxoClick();
    }


    public class ViewHolderLoading extends RecyclerView.ViewHolder{

        public ViewHolderLoading(View itemView) {
            super(itemView);

        }



    }

    /**
     * Used for position 0. Its layout must hold a Button under detail_experiencia, because the
     * constructor casts that view and attaches the click listener to it rather than to the whole
     * row.
     */
    public class ViewHolderSimple extends RecyclerView.ViewHolder implements  View.OnClickListener{


        private TextView mTitle;
        private Button mDetail;

        public ViewHolderSimple(View itemView) {
            super(itemView);


            mTitle = (TextView)itemView.findViewById(R.id.title_experiencia);
            mDetail = (Button)itemView.findViewById(R.id.detail_experiencia);


            mDetail.setOnClickListener(this);

        }


        @Override
        public void onClick(View v) {

            if(mListener != null){
                // The position is read at tap time, so it is the row's current layout position.
                mListener.onListItemClick(getLayoutPosition());
            }
        }
    }


    public class ViewHolderDetail extends RecyclerView.ViewHolder{


        private TextView mTitle;
        private TextView mDetail;

        public ViewHolderDetail(View itemView) {
            super(itemView);


            mTitle = (TextView)itemView.findViewById(R.id.title_experiencia);
            mDetail = (TextView)itemView.findViewById(R.id.detail_experiencia);
        }


    }

    /**
     * Has nothing to bind. The whole row view is clickable and only forwards the tap.
     */
    public class ViewHolderOxxo extends RecyclerView.ViewHolder implements  View.OnClickListener{


        public ViewHolderOxxo(View itemView) {
            super(itemView);

            itemView.setOnClickListener(this);
        }


        @Override
        public void onClick(View v) {

            if(mListener != null){
                mListener.onOxxoClick();
            }
        }
    }

}
