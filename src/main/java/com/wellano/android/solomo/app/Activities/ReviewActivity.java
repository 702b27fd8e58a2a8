/*
 * Hosts the review form for either a business or a product. onCreate reads which one from
 * EXTRA_IS_BIZ and passes the matching id and name from the intent to the fragment. The fragment
 * posts EventReviewSubmission, which turns on progress in both the fragment and the window.
 * EventReviewDone turns it off, then either closes the screen on success or shows an error toast.
 */
package com.wellano.android.solomo.app.Activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.widget.Toast;

import com.wellano.android.solomo.app.Events.EventReviewDone;
import com.wellano.android.solomo.app.R;

import java.lang.ref.WeakReference;

public class ReviewActivity extends SingleFragmentActivity {

    /**
     * Only the business pair or the product pair is filled, depending on EXTRA_IS_BIZ.
     */
    String mBusinessId;
    String mBusinessName;
    String mProductId;
    String mProductName;

    public final static String EXTRA_IS_BIZ = "ReviewActivity.isBiz";
    public final static String EXTRA_PRODUCT_NAME = "ReviewActivity.productName";
    WeakReference<ReviewFragment> mWeakReviewFragment;

    /**
     * Runs when the fragment announces a submission; the check covers a reference that was never
     * set or has already been collected.
     */
    public void onEventMainThread (ReviewFragment.EventReviewSubmission eventReviewSubmission) {

        if (mWeakReviewFragment != null && mWeakReviewFragment.get() != null) {
            mWeakReviewFragment.get().progressStarted(true);
        }

        setProgressBarIndeterminateVisibility(true);

    }

    public void onEventMainThread (EventReviewDone eventReviewDone) {
        setProgressBarIndeterminateVisibility(false);

        if (mWeakReviewFragment != null && mWeakReviewFragment.get() != null) {
            mWeakReviewFragment.get().progressStarted(false);
        }

        // On failure the screen stays open with the form.
        if (eventReviewDone.flagOK) {
            finish();
        } else {
            Toast.makeText(this, getString(R.string.error_posting_review), Toast.LENGTH_LONG).show();
        }

    }

    @Override
    protected Fragment createFragment() {
        ReviewFragment fragment = new ReviewFragment();
        mWeakReviewFragment = new WeakReference<>(fragment);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment's setters look up the stored review with its activity: attach it first.
        getSupportFragmentManager().executePendingTransactions();

        // The extra must be present, because a missing value becomes a null Boolean and unboxing
        // it throws.
        boolean isBiz = (Boolean) getIntent().getSerializableExtra(EXTRA_IS_BIZ);

        if (isBiz) {
            mBusinessId = (String) getIntent().getSerializableExtra("com.wellano.android.solomo.BUSINESS_ID");
            mBusinessName = (String) getIntent().getSerializableExtra("com.wellano.android.solomo.BUSINESS_NAME");
            if (mWeakReviewFragment != null && mWeakReviewFragment.get() != null) {
                mWeakReviewFragment.get().setBusinessId(mBusinessId);
                mWeakReviewFragment.get().setBusinessName(mBusinessName);
            }
        } else {
            // The product id is read under the "ProductDetailActivity.eventId" key rather than a
            // constant of this class.
            mProductId = (String) getIntent().getSerializableExtra("ProductDetailActivity.eventId");
            mProductName = (String) getIntent().getSerializableExtra(EXTRA_PRODUCT_NAME);
            if (mWeakReviewFragment != null && mWeakReviewFragment.get() != null) {
                mWeakReviewFragment.get().setProductId(mProductId);
                mWeakReviewFragment.get().setProductName(mProductName);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.plain_actionbar_with_progressbar, menu);
        // Returning true makes the inflated menu, with its progress bar, visible.
        return true;
    }
}
