/*
 * Shows one review by hosting a ReviewDetailFragment, starting the fetch of its details on create
 * and driving the toolbar progress spinner from bus events. Three busy flags, for liking,
 * commenting and fetching details, are set by onCreate or the matching start events and cleared by
 * the finish events. The spinner is hidden only once all three are false, so overlapping requests
 * keep it visible. A granted comment permission opens the chat screen. On resume, the activity
 * passes whether it was opened from the DiscoverView down to the fragment through a weak
 * reference.
 */
package com.wellano.android.solomo.app.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.Menu;
import android.widget.Toast;

import com.wellano.android.solomo.app.BusinessIntentService;
import com.wellano.android.solomo.app.Events.EventCommentOnRatingStarted;
import com.wellano.android.solomo.app.Events.EventCommentPermissionFinished;
import com.wellano.android.solomo.app.Events.EventLikeObjectFinished;
import com.wellano.android.solomo.app.Events.EventLikeObjectStarted;
import com.wellano.android.solomo.app.Events.EventReviewDetailsRetrieved;
import com.wellano.android.solomo.app.R;

import java.lang.ref.WeakReference;

public class ReviewDetailActivity extends SingleFragmentActivity {

    /**
     * Intent extra key holding the id of the review to show; the same id is what the like events
     * are matched against.
     */
    public static final String REVIEW_ID = "ReviewDetailActivity.REVIEW_ID";
    /**
     * Only the presence of this extra is checked, never its value.
     */
    public static final String REVIEW_DETAIL_CALLING_ACTIVITY = "callingActivity";

    /**
     * Set when the base class asks for the fragment; onResume forwards the flag only while the
     * fragment is still reachable through it.
     */
    private WeakReference<ReviewDetailFragment> mWeakReference;

    // variable to indicate if liking/unliking is in progress
    private boolean mLikingFlag;

    // variable to indicate if we are selecting a channel to comment on the rating
    private boolean mCommentStartedFlag;

    // variable to indicate if fetching of review details is in progress
    private boolean mGettingDetailsFlag;

    // flags whether this was opened from the DiscoverView, which controls the
    // (potential) inclusion of the business
    private boolean mCalledFromDiscoverViewFlag;

    private String mReviewId;

    @Override
    protected Fragment createFragment() {
        ReviewDetailFragment fragment = new ReviewDetailFragment();
        mWeakReference = new WeakReference<ReviewDetailFragment>(fragment);
        return fragment;
    }

    // is there anything preventing the progress bar from disappearing?
    private boolean isBusyWithNetworkActivity() {
        // Example: if a like finishes while details are still loading, mGettingDetailsFlag keeps
        // this true and the spinner stays up.
        return (mLikingFlag || mCommentStartedFlag || mGettingDetailsFlag);
    }

    public void onEventMainThread(EventLikeObjectFinished eventLikeObjectFinished) {
        // Only finish events for a Rating whose id equals this review's id clear the liking flag;
        // likes on other objects are ignored.
        if (eventLikeObjectFinished.mObjectType.equals("Rating")) {
            if (mReviewId != null && mReviewId.equals(eventLikeObjectFinished.mObjectId)) {
                mLikingFlag = false;
                if (!isBusyWithNetworkActivity()) {
                    setProgressBarIndeterminateVisibility(false);
                }
            }
        }
    }

    public void onEventMainThread(EventLikeObjectStarted eventLikeObjectStarted) {
        if (eventLikeObjectStarted.mObjectType.equals("Rating")) {
            if (mReviewId != null && mReviewId.equals(eventLikeObjectStarted.mObjectId)) {
                setProgressBarIndeterminateVisibility(true);
                mLikingFlag = true;
            }
        }
    }

    public void onEventMainThread(EventReviewDetailsRetrieved eventReviewDetailsRetrieved) {
        // Cleared whatever the outcome, so a failed fetch still lets the spinner go away; the
        // failure is then reported with a centered long toast instead.
        mGettingDetailsFlag = false;

        if (!isBusyWithNetworkActivity()) {
            setProgressBarIndeterminateVisibility(false);
        }

        if (!eventReviewDetailsRetrieved.mFlagOK) {
            Toast toast = Toast.makeText(this, getString(R.string.network_error), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    public void onEventMainThread(EventCommentOnRatingStarted eventCommentOnRatingStarted) {
        mCommentStartedFlag = true;
        setProgressBarIndeterminateVisibility(true);
    }

    public void onEventMainThread(EventCommentPermissionFinished eventCommentPermissionFinished) {
        // Cleared whether or not permission was granted; only a granted result opens the chat
        // screen.
        mCommentStartedFlag = false;
        if (!isBusyWithNetworkActivity()) {
            setProgressBarIndeterminateVisibility(false);
        }

        if (eventCommentPermissionFinished.mFlagOK) {
            // we have been granted permission to chat to this channel so drill down into
            // PrototypeChatActivity
            Intent chatIntent = new Intent(this, PrototypeChatActivity.class);
            // The channel id is always passed; the channel name extra is added only when the event
            // carries one.
            chatIntent.putExtra("PrototypeChatActivity.channel", eventCommentPermissionFinished.mMiChannelId);
            if (eventCommentPermissionFinished.mUserDefinedChannelName != null) {
                chatIntent.putExtra("PrototypeChatActivity.channel_name", eventCommentPermissionFinished.mUserDefinedChannelName);
            }
            startActivityForResult(chatIntent, 0);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        // Read before super.onCreate, so the id is already set when the base class's onCreate
        // runs.
        mReviewId = intent.getStringExtra(REVIEW_ID);

        super.onCreate(savedInstanceState);

        // The session token and user id are null if they were never stored, and are passed to the
        // service as they are.
        String sessionToken = PreferenceManager.getDefaultSharedPreferences(
                getApplicationContext().getApplicationContext()).getString("remember_token", null);

        String userId = PreferenceManager.getDefaultSharedPreferences(
                getApplicationContext().getApplicationContext()).getString("id", null);

        // get all details related to this Rating
        BusinessIntentService.startActionGetReviewDetails(getApplicationContext(), userId, sessionToken,
                mReviewId);
        setProgressBarIndeterminateVisibility(true);
        mGettingDetailsFlag = true;

        // the caller marks the intent when opened from the DiscoverView
        mCalledFromDiscoverViewFlag = intent.hasExtra(REVIEW_DETAIL_CALLING_ACTIVITY);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.plain_actionbar_with_progressbar, menu);
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume runs after onCreate, so the flag read here has been set; if the fragment has
        // been collected, nothing is forwarded.
        if (mWeakReference != null && mWeakReference.get() != null) {
            mWeakReference.get().setCalledFromDiscoverView(mCalledFromDiscoverViewFlag);
        }
    }

}
