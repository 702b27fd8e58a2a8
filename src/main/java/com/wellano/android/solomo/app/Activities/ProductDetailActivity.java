/*
 * Hosts a ProductDetailFragment and passes it the product named by the launching intent. A deep
 * link with an action gives the product id from the last segment of its URI path; otherwise the
 * slug extra and the id extra are passed as given.
 */
package com.wellano.android.solomo.app.Activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import java.io.File;
import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductDetailActivity extends SingleFragmentActivity {

    public final static String PRODUCT_SLUG_KEY = "ProductDetailActivity.event_slug";
    public final static String PRODUCT_ID = "ProductDetailActivity.eventId";
    WeakReference<ProductDetailFragment> mWeakReference;

    @Override
    protected Fragment createFragment() {
        ProductDetailFragment fragment = new ProductDetailFragment();
        // onCreate reaches the fragment only through this reference.
        mWeakReference = new WeakReference<ProductDetailFragment>(fragment);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String action = intent.getAction();
        String slugProduct = intent.getStringExtra(PRODUCT_SLUG_KEY);
        String productId = intent.getStringExtra(PRODUCT_ID);
        setTitle("");
        if (slugProduct != null) {
            try {
                JSONObject objAux = new JSONObject(slugProduct);
                // A slug such as {"product":{"id":5}} becomes {"id":5}. JSON without "product"
                // stays unchanged, and text that is not JSON is kept after the exception is
                // printed.
                slugProduct =  objAux.has("product") ? objAux.getJSONObject("product").toString() : slugProduct;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (mWeakReference.get() != null) {
            // Any non-null action counts as a deep link, so the extras are ignored; a path
            // /products/abc gives the id "abc".
            if (action != null) {
                Uri data = intent.getData();
                String idStr = (new File(data.getPath())).getName();
                mWeakReference.get().setProductId(idStr);
            } else {
                if (slugProduct != null) {
                    mWeakReference.get().setProductSlug(slugProduct);
                }
                if (productId != null) {
                    mWeakReference.get().setProductId(productId);
                }
            }
        }
    }
}
