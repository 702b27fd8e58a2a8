/*
 * Shows the confirmation screen for a redeemed deal. setDeal parses the JSON into mDeal before the
 * view exists, and onCreateView fills the fields from it using optString defaults, so an absent
 * key leaves its field empty. The business name is read flat or from a nested business object, the
 * end date goes through SharedDateFormatter, and the first usable image URL among three keys is
 * loaded with ImageLoader. Done and the up button both finish the activity.
 */
package com.wellano.android.solomo.app.Activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.wellano.android.solomo.app.R;

import org.json.JSONObject;

/**
 * The screen shown for a redeemed deal, to be shown at the business: the deal's image, name,
 * business, description and end date, from the deal JSON handed in with setDeal.
 */
public class DealRedeemedFragment extends BaseFragment {

    private JSONObject mDeal;

    public DealRedeemedFragment() {
    }

    /**
     * Must be called before the view is created. A null or malformed string shows the bare
     * confirmation.
     */
    public void setDeal(String dealJson) {
        // Reset first, so a failed parse never keeps an earlier deal.
        mDeal = null;
        if (dealJson != null) {
            try {
                mDeal = new JSONObject(dealJson);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Enables the options menu so the home item reaches onOptionsItemSelected.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.deal_redeemed_fragment, container, false);

        Toolbar toolbar = (Toolbar) v.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ImageView dealImage = (ImageView) v.findViewById(R.id.redeemedImage);
        TextView titleText = (TextView) v.findViewById(R.id.redeemedBanner);
        TextView nameText = (TextView) v.findViewById(R.id.redeemedName);
        TextView businessText = (TextView) v.findViewById(R.id.redeemedPlace);
        TextView descriptionText = (TextView) v.findViewById(R.id.redeemedSummary);
        TextView endText = (TextView) v.findViewById(R.id.redeemedUntil);
        Button doneButton = (Button) v.findViewById(R.id.returnButton);

        titleText.setText(R.string.deal_redeemed_title);
        doneButton.setText(R.string.deal_redeemed_done);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().finish();
            }
        });

        if (mDeal != null) {
            nameText.setText(mDeal.optString("name", ""));
            descriptionText.setText(mDeal.optString("short_description", ""));

            // The business comes flat (deal details) or nested (deal lists).
            String businessName = mDeal.optString("business_name", "");
            JSONObject business = mDeal.optJSONObject("business");
            // The flat name wins when it is non-empty; for example {business_name: "", business:
            // {name: "Cafe"}} shows Cafe.
            if (businessName.length() == 0 && business != null) {
                businessName = business.optString("name", "");
            }
            businessText.setText(businessName);

            String end = mDeal.optString("end", "");
            // Without an end date the end view keeps whatever text the layout gives it.
            if (end.length() > 0) {
                SharedDateFormatter formatter = new SharedDateFormatter(getActivity());
                endText.setText(getString(R.string.deal_ends_format, formatter.formatDateDeal(end)));
            }

            // Keys are tried in this order and the first usable one is loaded; for example with
            // featured_photo empty and img_url set, img_url is shown and photo is never read.
            for (String key : new String[]{"featured_photo", "img_url", "photo"}) {
                String url = mDeal.optString(key, "");
                // optString returns the text "null" for a JSON null, so that value is treated like
                // an empty URL.
                if (url.length() > 0 && !url.equals("null")) {
                    ImageLoader.getInstance().displayImage(url, dealImage);
                    break;
                }
            }
        }
        return v;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up finishes the activity just as the Done button does.
            getActivity().finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
