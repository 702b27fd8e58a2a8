/*
 * Shows one product's name, price, description, image and business name, taking the data either
 * from a JSON payload set before onCreate or from a details request whose answer arrives as
 * EventProductDetailsRetrieved on EventBus. setFields is the one place that fills the views. It
 * runs from onCreateView when a payload is already known, and from the event handler when the
 * fetched data arrives; before the views exist it does nothing. The fetched product is also kept
 * as the payload, so a view built later still shows it. Tapping the business name opens
 * BusinessDetailActivity once a business id is known. The review button needs a stored user id and
 * otherwise asks the host to show its login dialog.
 */
package com.wellano.android.solomo.app.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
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
import com.wellano.android.solomo.app.BusinessIntentService;
import com.wellano.android.solomo.app.Events.EventProductDetailsRetrieved;
import com.wellano.android.solomo.app.R;

import de.greenrobot.event.EventBus;

import org.json.JSONObject;

/**
 * Detail screen for one product. It renders a JSON payload given up front, or fetches the product
 * by id, and lets a signed-in user review it.
 */
public class ProductDetailFragment extends BaseFragment {

    /**
     * Set by the caller or taken from the payload's "id" in setFields. Fetched products are
     * matched against it, and the review screen receives it; while it is null, no review can start
     * and every details event is ignored.
     */
    private String mProductId;
    /**
     * Holds the given payload, or the first fetched product if none was given, so that
     * onCreateView can render it again whenever the view is rebuilt.
     */
    private JSONObject mProductSlug;
    /**
     * Filled in setFields from "title", falling back to "name", and handed to ReviewActivity as
     * the product name.
     */
    private String mProductName;
    /**
     * Set only when a product carries "business_id". While it is null, tapping the business name
     * does nothing.
     */
    private String mBusinessId;

    private ImageView mImageView;
    private TextView mNameTextView;
    private TextView mPriceTextView;
    private TextView mDescriptionTextView;
    private TextView mBusinessTextView;

    /**
     * Must be set before onCreate. Malformed JSON leaves no payload, and the product is then
     * fetched by id.
     */
    public void setProductSlug(String rawJSON) {
        try {
            // The catch takes any Exception, so every parse failure ends in a null payload rather
            // than a crash.
            mProductSlug = new JSONObject(rawJSON);
        } catch (Exception exc) {
            exc.printStackTrace();
            mProductSlug = null;
        }
    }

    /**
     * Must be set before onCreate; the details request runs only when no payload was given.
     */
    public void setProductId(String productId) {
        mProductId = productId;
    }

    /**
     * Fetched details; the product may come wrapped in a "product" object.
     */
    public void onEventMainThread(EventProductDetailsRetrieved event) {
        // Failed events and events without a payload leave the screen unchanged.
        if (event.mFlagOK && event.mPayload != null) {
            JSONObject product = event.mPayload.optJSONObject("product");
            if (product == null) {
                product = event.mPayload;
            }
            // The fallback in optString makes a product with no "id" count as a match. Example:
            // with mProductId "42", a product with id "42" or with no id is shown, a product with
            // id "7" is ignored, and with mProductId null every event is ignored.
            if (mProductId == null || !mProductId.equals(product.optString("id", mProductId))) {
                return;
            }
            // A payload given up front is kept, but the views are still filled from the fetched
            // product below.
            if (mProductSlug == null) {
                mProductSlug = product;
            }
            // If the view does not exist yet, this returns early, and onCreateView later renders
            // mProductSlug instead.
            setFields(product);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Registration comes before the request, so the answer, which arrives only after this
        // method has returned, finds a subscriber.
        EventBus.getDefault().register(this);

        // The request is started only when there is nothing to render and an id to fetch; with
        // neither a payload nor an id, the screen stays empty.
        if (mProductSlug == null && mProductId != null) {
            // The token and user id come from the default preferences and may be null; they are
            // passed to the service as they are.
            String sessionToken = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext())
                    .getString("remember_token", null);
            String userId = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext())
                    .getString("id", null);
            BusinessIntentService.startActionGetProductDetails(getActivity(), userId, sessionToken, mProductId);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate, so no event reaches the fragment after it is
        // destroyed.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.product_detail_fragment, container, false);

        // The layout's toolbar becomes the activity's action bar; its home arrow is handled in
        // onOptionsItemSelected.
        Toolbar toolbar = (Toolbar) v.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mImageView = (ImageView) v.findViewById(R.id.productImage);
        mNameTextView = (TextView) v.findViewById(R.id.productName);
        mPriceTextView = (TextView) v.findViewById(R.id.productPrice);
        mDescriptionTextView = (TextView) v.findViewById(R.id.productText);
        mBusinessTextView = (TextView) v.findViewById(R.id.productVenue);

        mBusinessTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The business id stays null until setFields has seen a "business_id".
                if (mBusinessId != null) {
                    Intent i = new Intent(getActivity(), BusinessDetailActivity.class);
                    i.putExtra("com.wellano.android.solomo.BUSINESS_ID", mBusinessId);
                    startActivityForResult(i, 0);
                }
            }
        });

        Button reviewButton = (Button) v.findViewById(R.id.reviewProductButton);
        // The label is set in code, which overrides any text the layout gives the button.
        reviewButton.setText("Calificar producto");
        reviewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reviewProduct();
            }
        });

        // A payload set before onCreate, or a product fetched before this view existed, is
        // rendered here.
        if (mProductSlug != null) {
            setFields(mProductSlug);
        }

        return v;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow closes the activity instead of navigating to a parent screen.
        if (item.getItemId() == android.R.id.home) {
            getActivity().finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Product reviews go through ReviewActivity, which reads the product id under the
     * "ProductDetailActivity.eventId" key.
     */
    private void reviewProduct() {
        // The presence of a stored "id" counts as being signed in.
        String userId = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("id", null);
        if (userId == null) {
            ((SingleFragmentActivity) getActivity()).showLoginDialog();
        } else if (mProductId != null) {
            Intent i = new Intent(getActivity(), ReviewActivity.class);
            i.putExtra(ReviewActivity.EXTRA_IS_BIZ, false);
            i.putExtra(ProductDetailActivity.PRODUCT_ID, mProductId);
            i.putExtra(ReviewActivity.EXTRA_PRODUCT_NAME, mProductName);
            startActivityForResult(i, 0);
        }
    }

    /**
     * Fills the views from a product object (title, long_description, price, an image under one
     * of several keys, and the optional business). Runs only once the views exist.
     */
    private void setFields(JSONObject product) {
        // All view fields are assigned together in onCreateView, so checking mNameTextView is
        // enough to know the views exist.
        if (mNameTextView == null || product == null) {
            return;
        }

        // On the payload-only path this is where the product id is learned, which makes the review
        // button usable.
        if (mProductId == null && product.has("id")) {
            mProductId = product.optString("id");
        }

        mProductName = product.optString("title", product.optString("name", ""));
        // The long description is used first, then the short one, then an empty string.
        String description = product.optString("long_description", product.optString("short_description", ""));
        String price = product.optString("price", "");

        String photoUrl = null;
        // The first key holding a non-empty value wins, in this order. Example: with "photo" empty
        // and "photo_url" set, photo_url is loaded.
        for (String key : new String[]{"photo", "photo_url", "img_url", "featured_photo"}) {
            if (product.optString(key, "").length() > 0) {
                photoUrl = product.optString(key);
                break;
            }
        }

        mNameTextView.setText(mProductName);
        mDescriptionTextView.setText(description);
        mPriceTextView.setText(price);
        // With no image under any key, the image view keeps whatever it showed before.
        if (photoUrl != null) {
            ImageLoader.getInstance().displayImage(photoUrl, mImageView);
        }

        // A product without "business_id" leaves an earlier business id in place.
        if (product.has("business_id")) {
            mBusinessId = product.optString("business_id");
        }
        // The business name is always overwritten, with an empty string when it is missing.
        mBusinessTextView.setText(product.optString("business_name", ""));
    }
}
