/*
 * Lets the user write or edit a star rating and text for a business or a product and submit it
 * through BusinessIntentService. The host sets the target first: setBusinessId or setProductId
 * chooses which request submitReview will start. The same setters load any stored reviews of that
 * target from the local review table, and onCreateView uses them to pre-fill the current user's
 * earlier rating and text. Submission comes from the menu action or the keyboard's send key and
 * posts an EventReviewSubmission to the EventBus. progressStarted shows the toolbar spinner and
 * disables the submit item while a request runs.
 */
package com.wellano.android.solomo.app.Activities;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mikepenz.iconics.IconicsDrawable;
import com.wellano.android.solomo.app.BusinessIntentService;
import com.wellano.android.solomo.app.Database.SolomoReviewTableAdapter;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.wellano.android.solomo.app.Models.ModelRating;
import com.wellano.android.solomo.app.R;
import com.wellano.android.solomo.app.SfxHelper;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

public class ReviewFragment extends BaseFragment {
    private static final String TAG = "ReviewFragment";

    private EditText mEditText;
    private ProgressBar mProgress;

    private String mBusinessId;
    private String mBusinessName;

    private String mProductId;
    private String mProductName;

    /**
     * Whole stars only, because the rating bar listener truncates, so 3.5 becomes 3; zero means no
     * rating was chosen and blocks submission.
     */
    private int mRating;

    /**
     * Stays null unless a setter found at least one stored review for the target, and a null value
     * skips the pre-fill in onCreateView.
     */
    private ArrayList<ModelRating> mReviews;

    /**
     * Set by whichever of setBusinessId or setProductId ran last, and decides which request
     * submitReview starts.
     */
    private boolean isBiz = true;

    // whether the submit action is enabled in the options menu
    private boolean enabled = true;

    /**
     * Being an inner class, each instance holds a reference to this fragment; it is posted with
     * mStartedFlag true once a review request has been started.
     */
    public class EventReviewSubmission {
        public boolean mStartedFlag;
    }

    public void setBusinessId(String id) {
        isBiz = true;
        mBusinessId = id;

        // see if the user has already reviewed this business or product, as an edit operation may
        // be requested
        SolomoReviewTableAdapter srta = new SolomoReviewTableAdapter(getActivity());
        // Looks up reviews by target id and the type "Business", so only rows stored with that
        // type are found for editing.
        SolomoReviewTableAdapter.ReviewCursor rc = srta.queryReviewByReviewable(mBusinessId, "Business");

        if (rc != null) {
            if (rc.getCount() > 0) {
                mReviews = new ArrayList<ModelRating>();
                rc.moveToFirst(); // should be only one...

                int count = rc.getCount();
                // Reads every row the cursor holds, not just the first; the cursor is closed
                // whether or not it had rows.
                for (int idx = 0; idx < count; idx++) {
                    mReviews.add(rc.getRating());
                    rc.moveToNext();
                }
            }
            rc.close();
        }
    }

    public void setBusinessName(String name) {
        // Read only in onCreateView, so it must be set before the view is created to appear as the
        // title.
        mBusinessName = name;
    }

    public void setProductId(String id) {
        isBiz = false;
        mProductId = id;

        // see if the user has already reviewed this business or product, as an edit operation may
        // be requested
        SolomoReviewTableAdapter srta = new SolomoReviewTableAdapter(getActivity());
        // Same lookup as setBusinessId but with the type "Product"; a call that finds no rows
        // doesn't clear mReviews left by an earlier call.
        SolomoReviewTableAdapter.ReviewCursor rc =
                srta.queryReviewByReviewable(mProductId, "Product");
        if (rc != null) {
            if (rc.getCount() > 0) {
                mReviews = new ArrayList<ModelRating>();
                rc.moveToFirst(); // should be only one...

                int count = rc.getCount();
                for (int idx = 0; idx < count; idx++) {
                    mReviews.add(rc.getRating());
                    rc.moveToNext();
                }
            }
            rc.close();
        }
    }

    public void setProductName(String name) {
        mProductName = name;
    }

    private void hideIMM(View v) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // HIDE_NOT_ALWAYS leaves the keyboard up if the user opened it explicitly.
            imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    private void submitReview() {
        // The keyboard is hidden before the checks, so it goes away even when the rating is
        // rejected.
        if (mEditText.hasFocus()) {
            hideIMM(mEditText);
        }

        String reviewText = mEditText.getText().toString();

        // Empty text is allowed; only a missing star rating is refused, with a centered long toast
        // and no request.
        if (mRating <= 0) {
            Toast toast = Toast.makeText(getActivity(), getActivity().getString(R.string.invalid_rating_no_stars), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        } else {
            if (isBiz) {
                BusinessIntentService.startActionBusinessReviewRequest(getActivity().getApplicationContext(),
                        mBusinessId, reviewText, mRating);
                // Posted right after the request is started, not when it completes.
                EventReviewSubmission ers = new EventReviewSubmission();
                ers.mStartedFlag = true;
                EventBus.getDefault().post(ers);
            } else {
                BusinessIntentService.startActionProductReviewRequest(getActivity().getApplicationContext(),
                        mProductId, reviewText, mRating);
                EventReviewSubmission ers = new EventReviewSubmission();
                ers.mStartedFlag = true;
                EventBus.getDefault().post(ers);
            }
        }
    }

    public void progressStarted(boolean start) {
        mProgress.setVisibility(start ? View.VISIBLE : View.GONE);
        // invalidateOptionsMenu rebuilds the menu, and onCreateOptionsMenu then reads enabled. The
        // submit item is therefore disabled while progress shows and enabled again when it stops.
        enabled = !start;
        getActivity().invalidateOptionsMenu();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.review_fragment, container, false);

        Toolbar toolbar = (Toolbar) v.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mProgress = (ProgressBar) v.findViewById(R.id.toolbar_progress_bar);

        TextView tv = (TextView) v.findViewById(R.id.textViewReviewBusinessName);
        // If both names were set, the business name wins.
        if (mBusinessName != null) {
            tv.setText(mBusinessName);
        } else if (mProductName != null) {
            tv.setText(mProductName);
        }
        RatingBar ratingBar = (RatingBar) v.findViewById(R.id.ratingBarReview);
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            public void onRatingChanged(RatingBar bar, float rating, boolean fromTouch) {
                SfxHelper.playButtonClick();
                mRating = (int) rating;
            }
        });

        mEditText = (EditText) v.findViewById(R.id.editTextReview);
        mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    SfxHelper.playButtonClick();
                    submitReview();
                    handled = true;
                }
                // Other editor actions return false so the default handling still runs.
                return handled;
            }
        });

        if (mReviews != null) {
            // we are editing, populate the fields
            String userId = PreferenceManager.getDefaultSharedPreferences(
                    getActivity().getApplicationContext()).getString("id", null);
            for (int idx = 0; idx < mReviews.size(); idx++) {
                // Only a review whose stored user id equals the signed-in id fills the fields; if
                // several match, the last one's values stay, and with no signed-in id none match.
                ModelRating mr = mReviews.get(idx);
                // only the current user's review is used
                if (mr.getUserId().equals(userId)) {
                    mRating = mr.getRatingValue();
                    // Stored values are the star count, as the listener above sets it.
                    ratingBar.setRating((float) mRating);
                    mEditText.setText(mr.getReviewText());
                }
            }
        }

        safeShowUpAsHome();

        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // show an action item
        setHasOptionsMenu(true);
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // create an action item
        inflater.inflate(R.menu.menu_add_review, menu);

        MenuItem item = menu.findItem(R.id.action_add_review);
        item.setIcon(new IconicsDrawable(getActivity())
                .icon(GoogleMaterial.Icon.gmd_mail_send)
                .color(Color.WHITE)
                .sizeDp(20));
        item.setEnabled(enabled);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                // The Up button finishes the activity rather than navigating to a parent screen.
                getActivity().finish();
                handled = true;
                break;
            case R.id.action_add_review:
                submitReview();
                // falls through to the default handling
            default:
                // For the submit item, the returned value comes from the superclass, after the
                // review has already been submitted.
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }
}
