/*
 * Renders one deal's JSON payload as a short fixed list. Position 0 is a header with the deal
 * name, business name and business photo, and positions 1 to 4 are titled detail rows for the
 * description, end date, fine print and, when "has_quantity" is the text "true", the remaining
 * quantity. The same JSONObject drives getItemCount, which decides whether the quantity row
 * exists, and onBindViewHolder, which picks each row's content by its position. Tapping the
 * header's business area calls onBizClick. When the loading flag is true, the list collapses to a
 * single spinner row.
 */
package com.wellano.android.solomo.app.Adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.wellano.android.solomo.app.Activities.SharedDateFormatter;
import com.wellano.android.solomo.app.R;

import org.json.JSONException;
import org.json.JSONObject;

public class DealDetailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * These keys are read by both getItemCount and onBindViewHolder, so both must use the same
     * names.
     */
    private static final String JSON_DEAL_FINE_PRINT_KEY = "fine_print";
    private static final String JSON_HAS_QUANTITY_KEY = "has_quantity";
    private static final String JSON_QUANTITY_KEY = "quantity";
    /**
     * The quantity flag is compared as text against this value, not parsed as a boolean.
     */
    private static final String JSON_VALUE_TRUE = "true";
    private static final int CELL_LOADING = 0;
    private static final int CELL_DETAIL = 1;
    private static final int CELL_BIZ = 2;

    private SharedDateFormatter sharedDateFormatter;
    private Typeface titleFont;

    // Store the context for easy access
    private final Context mContext;

    // Store returned API Data
    private JSONObject jsonPayload;

    // Store loading status
    private boolean loading;

    private OnBizClickListener mListener;

    public interface OnBizClickListener {
        void onBizClick();
    }

    public DealDetailAdapter(Context context, JSONObject payload, OnBizClickListener listener) {
        mContext = context;

        // Assign payload
        jsonPayload = payload;

        mListener = listener;

        // The formatter is built once and reused to format the end date in each bind.
        sharedDateFormatter = new SharedDateFormatter(context);
        // The header font is loaded from the app's assets once, so each header bind reuses the
        // same Typeface.
        titleFont = Typeface.createFromAsset(context.getAssets(), "lobster.otf");
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        RecyclerView.ViewHolder mHolder;
        Context context = viewGroup.getContext();

        switch (viewType) {
            case CELL_LOADING:
                mHolder = new ViewHolderLoading(LayoutInflater.from(context).inflate(R.layout.list_item_loading, viewGroup, false));
                break;
            case CELL_DETAIL:
                mHolder = new ViewHolderDetail(LayoutInflater.from(context).inflate(R.layout.item_experience_detail, viewGroup, false));
                break;
            case CELL_BIZ:
                mHolder = new ViewHolderBiz(LayoutInflater.from(context).inflate(R.layout.item_deal_header, viewGroup, false));
                break;
            default:
                mHolder = new ViewHolderDetail(LayoutInflater.from(context).inflate(R.layout.item_experience_detail, viewGroup, false));
                break;
        }
        return mHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder mHolder, int position) {
        // One try block covers every row. The first missing key stops that row's binding and is
        // only logged, so setText calls made before it stay in place; for example, a missing "end"
        // leaves the title set and the detail text unchanged.
        try {
            if (mHolder instanceof ViewHolderDetail) {

                ViewHolderDetail holderSimple = (ViewHolderDetail) mHolder;

                // Positions map as 1 to description, 2 to end date, 3 to fine print and 4 to
                // quantity. Position 0 is typed CELL_BIZ, so it comes here only through the
                // default holder case.
                switch (position) {
                    case 1:
                        holderSimple.mTitle.setText("¿De qué es la oferta?");
                        holderSimple.mDetail.setText(jsonPayload.getString("short_description"));
                        break;

                    case 2:
                        holderSimple.mTitle.setText("¿Disponibilidad?");
                        // The raw "end" string from the payload goes through formatDateDeal before
                        // the prefix is added.
                        holderSimple.mDetail.setText("Termina el " +
                                sharedDateFormatter.formatDateDeal(jsonPayload.getString("end")));
                        break;

                    case 3:
                        holderSimple.mTitle.setText("Condiciones del servicio");
                        holderSimple.mDetail.setText(jsonPayload.getString(JSON_DEAL_FINE_PRINT_KEY));
                        break;

                    case 4:
                        holderSimple.mTitle.setText("Cantidad disponible");

                        // This repeats the check getItemCount uses to include row 4. The has()
                        // test avoids a JSONException on deals without the key.
                        if (jsonPayload.has(JSON_HAS_QUANTITY_KEY) &&
                                jsonPayload.getString((JSON_HAS_QUANTITY_KEY)).equals(JSON_VALUE_TRUE)) {

                            String quantity = jsonPayload.getString(JSON_QUANTITY_KEY);

                            // The resource string is a format pattern whose placeholder receives
                            // the quantity text, for example "7".
                            String format = mContext.getString(R.string.format_deals_left);
                            String output = String.format(format, quantity);

                            holderSimple.mDetail.setText(output);
                        }
                        break;

                    case 5:
                        holderSimple.mTitle.setText("Notas");
                        holderSimple.mDetail.setText("");
                        break;
                }
            } else if (mHolder instanceof ViewHolderBiz) {
                ViewHolderBiz holderSimple = (ViewHolderBiz) mHolder;

                holderSimple.mBizName.setText(jsonPayload.getString("business_name"));
                holderSimple.mTitle.setTypeface(titleFont);
                holderSimple.mTitle.setText(jsonPayload.getString("name"));

                // The business photo is optional; a missing or empty URL skips the image load and
                // leaves the view as it is.
                String imgUrl = null;
                if (jsonPayload.has("business_photo")) {
                    imgUrl = jsonPayload.getString("business_photo");
                }

                if (imgUrl != null && imgUrl.length() > 0) {
                    ImageLoader.getInstance().displayImage(imgUrl, holderSimple.mImage);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemViewType(int position) {
        // While loading, every position is a spinner; otherwise position 0 is the header and every
        // later position is a detail row.
        return (loading) ? CELL_LOADING : (position == 0) ? CELL_BIZ : CELL_DETAIL;
    }

    public class ViewHolderLoading extends RecyclerView.ViewHolder {

        public ViewHolderLoading(View v) {
            super(v);
        }
    }

    public class ViewHolderDetail extends RecyclerView.ViewHolder {

        private TextView mTitle;
        private TextView mDetail;

        public ViewHolderDetail(View view) {
            super(view);

            mTitle = (TextView) view.findViewById(R.id.title_experiencia);
            mDetail = (TextView) view.findViewById(R.id.detail_experiencia);
        }
    }

    public class ViewHolderBiz extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView mTitle;
        private TextView mBizName;
        private ImageView mImage;
        private LinearLayout bizLayout;

        public ViewHolderBiz(View view) {
            super(view);
            mTitle = (TextView) view.findViewById(R.id.experienceNameTextView);
            mBizName = (TextView) view.findViewById(R.id.dealBizName);
            mImage = (ImageView) view.findViewById(R.id.dealBizImage);

            bizLayout = (LinearLayout) view.findViewById(R.id.layout_business);
            // Only the business sub-layout is clickable, so taps elsewhere in the header do
            // nothing.
            bizLayout.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (mListener != null) {
                mListener.onBizClick();
            }
        }
    }

    @Override
    public int getItemCount() {
        // Header plus detail rows; the quantity row is shown only when the deal has a quantity
        int count = 4;
        // Worked cases: loading gives 1; "has_quantity" equal to "true" gives 5; a missing key or
        // any other value gives 4.
        if (loading) {
            count = 1;
        } else if (jsonPayload.has(JSON_HAS_QUANTITY_KEY)) {
            try {
                if (jsonPayload.getString(JSON_HAS_QUANTITY_KEY).equals(JSON_VALUE_TRUE)) {
                    count = 5;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return count;
    }
}
