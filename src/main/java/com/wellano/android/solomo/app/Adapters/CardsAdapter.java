/*
 * Lists a user's saved payment cards from a ModelCard list and may add one trailing row at index
 * activities.size(), chosen by two flags. The trailing row is a spinner while loading, an
 * empty-state message when there are no cards and hasPaypal is off, or an "OXXO Pay" row when
 * hasPaypal is on. getItemCount and getItemViewType must agree on when that trailing row exists.
 * The adapter stores the caller's list rather than a copy, so callers change the list first and
 * then call setDeals or delete to announce the change, while setLoading redraws everything.
 */
package com.wellano.android.solomo.app.Adapters;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.wellano.android.solomo.app.Models.ModelCard;
import com.wellano.android.solomo.app.R;

import java.util.ArrayList;

public class CardsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int CELL_LOADING = 0;
    private static final int CELL_CARD = 1;
    private static final int CELL_EMPTY = 2;
    private static final int CELL_PAYPAL = 3;
    private static final int CELL_OXXO = 4;
    private final Context mContext;

    /**
     * While true, the row after the last card is a loading spinner.
     */
    private boolean loading;
    /**
     * When true and not loading, the trailing row is the OXXO Pay entry instead of the empty-state
     * message.
     */
    private boolean hasPaypal;

    private ArrayList<ModelCard> activities;
    private OnItemClickListener mListener;

    public interface OnItemClickListener {
        void onListItemClick(int position);
        void onEditItemClick(int position);
    }

    public CardsAdapter(Context context, ArrayList<ModelCard> activities, OnItemClickListener listener, boolean hasPaypal) {
        this.mContext = context;
        this.activities = activities;
        this.mListener = listener;
        this.hasPaypal = hasPaypal;

        // An empty list starts in the loading state, so the only row is a spinner until
        // setLoading(false) is called.
        loading = (activities.isEmpty());
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        RecyclerView.ViewHolder mHolder;
        Context context = viewGroup.getContext();

        switch (viewType) {
            case CELL_LOADING:
                mHolder = new ViewHolderLoading(LayoutInflater.from(context).inflate(R.layout.list_item_loading, viewGroup, false));
                break;
            case CELL_CARD:
                mHolder = new ViewHolderCard(LayoutInflater.from(context).inflate(R.layout.item_card, viewGroup, false));
                break;
            case CELL_PAYPAL:
                mHolder = new ViewHolderCard(LayoutInflater.from(context).inflate(R.layout.item_card, viewGroup, false));
                break;
            case CELL_OXXO:
                mHolder = new ViewHolderCard(LayoutInflater.from(context).inflate(R.layout.item_card, viewGroup, false));
                break;
            case CELL_EMPTY:
                mHolder = new ViewHolderEmpty(LayoutInflater.from(context).inflate(R.layout.item_empty, viewGroup, false));
                break;
            default:
                mHolder = new ViewHolderCard(LayoutInflater.from(context).inflate(R.layout.item_card, viewGroup, false));
                break;
        }
        return mHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder mHolder, int position) {
        // The card, PayPal and OXXO types all use ViewHolderCard, so the branch is chosen again
        // from getItemViewType rather than from the holder class.
        if (mHolder instanceof ViewHolderCard) {
            ViewHolderCard viewHolderCard = (ViewHolderCard) mHolder;

            if (getItemViewType(position) == CELL_PAYPAL) {
                viewHolderCard.mLast4.setText("Paypal");

                viewHolderCard.mBrand.setImageDrawable(new IconicsDrawable(mContext)
                        .icon(GoogleMaterial.Icon.gmd_paypal)
                        .color(Color.BLACK)
                        .sizeDp(20));
            } else if (getItemViewType(position) == CELL_OXXO) {
                viewHolderCard.mLast4.setText("OXXO Pay");

                viewHolderCard.mBrand.setImageResource(R.drawable.oxxo_pay);
            } else {

                // This indexes straight into the list. That is valid because getItemViewType
                // returns CELL_CARD only for positions below activities.size().
                ModelCard modelCard = activities.get(position);

                // Only the last four digits are shown, behind a mask; for example, "4242" is shown
                // as "**** 4242".
                viewHolderCard.mLast4.setText("**** " + modelCard.getLast4());

                int imageResource;
                // Unrecognized brand codes fall back to the VISA logo.
                switch (modelCard.getBrand()) {
                    case "VISA":
                        imageResource = R.drawable.visa;
                        break;

                    case "MC":
                        imageResource = R.drawable.mc;
                        break;

                    case "AMERICAN_EXPRESS":
                        imageResource = R.drawable.amex;
                        break;

                    default:
                        imageResource = R.drawable.visa;
                        break;
                }

                viewHolderCard.mBrand.setImageResource(imageResource);
            }
        } else if (mHolder instanceof ViewHolderEmpty) {
            // The empty-state text and image are set on every bind rather than taken from the
            // layout.
            ViewHolderEmpty viewHolderEmpty = (ViewHolderEmpty) mHolder;

            viewHolderEmpty.mText.setText("No has agregado ninguna tarjeta");
            viewHolderEmpty.mImage.setImageResource(R.drawable.tarjeta_empty);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Worked cases: loading with 2 cards gives CELL_LOADING at position 2; not loading with
        // hasPaypal and 2 cards gives CELL_OXXO at position 2; not loading, without hasPaypal and
        // with 0 cards gives CELL_EMPTY at position 0; every position below activities.size()
        // gives CELL_CARD.
        return (loading && position == activities.size()) ? CELL_LOADING :
                (!loading && position == activities.size() && !hasPaypal) ? CELL_EMPTY :
                    (hasPaypal && position == activities.size()) ? CELL_OXXO :
                        CELL_CARD;
    }

    @Override
    public int getItemCount() {
        // Worked cases: loading with 3 cards gives 4; not loading with 0 cards gives 1, whatever
        // hasPaypal is; hasPaypal with 3 cards gives 4; otherwise 3 cards give 3.
        return (loading) ? activities.size() + 1 : (activities.size() == 0) ? 1 :
                (hasPaypal) ? activities.size() + 1 : activities.size();
    }

    public void setLoading(boolean isLoading) {
        loading = isLoading;
        // A full refresh is used because toggling the flag can add, remove or change the type of
        // the trailing row.
        notifyDataSetChanged();
    }

    /**
     * The new cards must already be appended to the end of the shared list, because this only
     * notifies and does not change activities. For example, a list now holding 5 after 2 were
     * added announces insertions at 3 and 4.
     */
    public void setDeals(ArrayList<ModelCard> newActivities) {
        for(int i = 0; i < newActivities.size(); i++) {
            notifyItemInserted(activities.size() - newActivities.size() + i);
        }
    }

    /**
     * This only notifies, so the caller must already have removed the card from the shared list,
     * or the count and the rows would disagree.
     */
    public void delete(int position) {
        notifyItemRemoved(position);
    }

    public class ViewHolderLoading extends RecyclerView.ViewHolder {

        public ViewHolderLoading(View view) {
            super(view);
        }
    }

    public class ViewHolderCard extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView mLast4;
        private ImageView mBrand;

        public ViewHolderCard(View view) {
            super(view);

            mLast4 = (TextView) view.findViewById(R.id.text_last4);
            mBrand = (ImageView) view.findViewById(R.id.image_brand);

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

    public class ViewHolderEmpty extends RecyclerView.ViewHolder {

        private TextView mText;
        private ImageView mImage;

        public ViewHolderEmpty(View view) {
            super(view);

            mText = (TextView) view.findViewById(R.id.text_empty);
            mImage = (ImageView) view.findViewById(R.id.image_empty);
        }
    }
}
