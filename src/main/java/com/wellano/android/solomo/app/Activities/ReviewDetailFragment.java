/*
 * Displays the details of one review: its star score, text, date, like count, reviewer and, when
 * opened from the DiscoverView, the reviewed business. The fragment registers with the default
 * EventBus in onCreate and unregisters in onDestroy. While registered, it fills its views from the
 * details event and refreshes the like count from like-finished events. onCreateView binds the
 * views, starts with the business block gone and the like count hidden, and wires the business
 * views and the like button. The hosting activity calls setCalledFromDiscoverView, which shows the
 * business block and decides whether the details handler fills it.
 */
package com.wellano.android.solomo.app.Activities;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.wellano.android.solomo.app.BusinessIntentService;
import com.wellano.android.solomo.app.ButtonAwesome;
import com.wellano.android.solomo.app.Events.EventLikeObjectFinished;
import com.wellano.android.solomo.app.Events.EventLikeObjectStarted;
import com.wellano.android.solomo.app.Events.EventReviewDetailsRetrieved;
import com.wellano.android.solomo.app.R;
import com.wellano.android.solomo.app.SfxHelper;

import de.greenrobot.event.EventBus;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ReviewDetailFragment extends BaseFragment {

    private TextView mSubBusinessName, // this may or may not be shown, depending on whether we came in from the DiscoverView
    mReviewText, mReviewerName, mTimeDateStamp,
            mSubBusinessRatingCount, mLikeCount, mSubBusinessAddress;

    private RoundedImageView mReviewImage, mSubBusinessImageView;
    private RatingBar mRatingBar, mSubBusinessRatingBar;

    // flags whether this was opened from the DiscoverView, which controls the
    // (potential) inclusion of the business
    private boolean mCalledFromDiscoverView;

    /**
     * Both stay null until a successful details event sets them, and the like button and business
     * views do nothing while they are null; mBusinessId is set only when the business block is
     * filled.
     */
    private String mBusinessId, mRatingId;

    public ReviewDetailFragment() {
    }

    public void onEventMainThread(EventLikeObjectFinished eventLikeObjectFinished) {
        // Only a successful finish for a Rating with this review's id updates the shown count; a
        // failed like leaves the old count in place.
        if (eventLikeObjectFinished.mObjectType.equals("Rating")) {
            if (mRatingId != null && mRatingId.equals(eventLikeObjectFinished.mObjectId)) {
                if (eventLikeObjectFinished.mFlagOK) {
                    mLikeCount.setText(eventLikeObjectFinished.mLikeCount);
                }
            }
        }
    }

    public void onEventMainThread(EventReviewDetailsRetrieved eventReviewDetailsRetrieved) {
        if (eventReviewDetailsRetrieved.mFlagOK) {
            try {
                String rating = "";

                // Every read uses getString, so a missing key throws and is caught below; views
                // already set before the failing key keep their new values.
                rating = eventReviewDetailsRetrieved.mRating.getString("score");

                mRatingId = eventReviewDetailsRetrieved.mRating.getString("id");

                // A step of 0.5 lets half stars show: a score string of "3.5" becomes 3.5f and
                // fills three and a half stars.
                mRatingBar.setStepSize(0.5f);
                mRatingBar.setRating(Float.valueOf(rating));

                mReviewText.setText(eventReviewDetailsRetrieved.mRating.getString("review_text"));

                String reviewDate = eventReviewDetailsRetrieved.mRating.getString("created_at");
                // The trailing Z is dropped because the pattern below has no zone field; without a
                // zone, the text is read in the device's default time zone.
                reviewDate = reviewDate.replace("Z", "");

                SimpleDateFormat gmtFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
                Date d = gmtFormat.parse(reviewDate);

                DateFormat readableFormat = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());

                // convert to a readable date in the default locale
                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault());

                // HH gives 24-hour time, so an afternoon stamp at three shows as 15:00 after the
                // day/month/year part.
                mTimeDateStamp.setText(String.valueOf(sdf.format(d)));

                // The like count becomes visible only here, after a successful fetch, because
                // onCreateView hides it.
                mLikeCount.setVisibility(View.VISIBLE);
                mLikeCount.setText(eventReviewDetailsRetrieved.mRating.getString("likes"));

                // if user returned (they may have been deleted since the rating was given)
                if (eventReviewDetailsRetrieved.mUser != null) {
                    ImageLoader imageLoader = ImageLoader.getInstance();

                    // load (asynchronously) the remote image for the rating-giver
                    String ratingUserImageUrl = eventReviewDetailsRetrieved.mUser.getString("img_url");
                    imageLoader.displayImage(ratingUserImageUrl, mReviewImage);

                    mReviewerName.setText(eventReviewDetailsRetrieved.mUser.getString("name"));
                }

                // Business fields are filled only when the details include the reviewed object and
                // the activity has already set the flag. If this event arrives before
                // setCalledFromDiscoverView, the block stays empty and mBusinessId stays null.
                if (eventReviewDetailsRetrieved.mScoreable != null && mCalledFromDiscoverView) {
                    // get the details of the business
                    mBusinessId = eventReviewDetailsRetrieved.mScoreable.getString("id");

                    String ratingBusinessImageUrl = "";
                    // featured_photo is preferred and scoreable_photo is used only when it is
                    // absent; with neither, no image is loaded.
                    if (eventReviewDetailsRetrieved.mScoreable.has("featured_photo")) {
                        ratingBusinessImageUrl = eventReviewDetailsRetrieved.mScoreable.getString("featured_photo");
                    } else if (eventReviewDetailsRetrieved.mScoreable.has("scoreable_photo")) {
                        ratingBusinessImageUrl = eventReviewDetailsRetrieved.mScoreable.getString("scoreable_photo");
                    }
                    // load (asynchronously) the remote image for the business
                    if (ratingBusinessImageUrl.length() > 0) {
                        ImageLoader.getInstance().displayImage(ratingBusinessImageUrl, mSubBusinessImageView);
                    }

                    mSubBusinessAddress.setText(eventReviewDetailsRetrieved.mScoreable.getString("address1"));
                    mSubBusinessName.setText(eventReviewDetailsRetrieved.mScoreable.getString("name"));

                    mSubBusinessRatingCount.setText(eventReviewDetailsRetrieved.mScoreable.getString("rating_count"));
                    mSubBusinessRatingBar.setStepSize(0.5f);
                    // Same half-star step as the review's own bar, applied to the business's
                    // average rating string.
                    mSubBusinessRatingBar.setRating(Float.valueOf(eventReviewDetailsRetrieved.mScoreable.getString("rating_average")));
                }
            } catch (Exception e) {
                // A failure only prints the stack trace and shows no message to the user.
                e.printStackTrace();
            }
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this); // register for notification when fetching of reviews (async) has finished
        setHasOptionsMenu(true);
    }

    public void onDestroy() {
        super.onDestroy();
        // Paired with the register in onCreate, so events stop reaching the fragment once it is
        // destroyed.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parentContainer, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.review_detail_fragment, parentContainer, false);

        // The fragment's own toolbar becomes the activity's action bar, which requires the host to
        // be an AppCompatActivity.
        Toolbar toolbar = (Toolbar) v.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mRatingBar = (RatingBar) v.findViewById(R.id.starRatingBar);

        mReviewText = (TextView) v.findViewById(R.id.reviewTextTextView);
        mReviewImage = (RoundedImageView) v.findViewById(R.id.review_image);
        mReviewerName = (TextView) v.findViewById(R.id.reviewerNameTextView);

        mTimeDateStamp = (TextView) v.findViewById(R.id.reviewTimeDateStampTextView);

        mSubBusinessImageView = (RoundedImageView) v.findViewById(R.id.list_item_business_image);
        mSubBusinessName = (TextView) v.findViewById(R.id.list_item_business_name);
        mSubBusinessRatingBar = (RatingBar) v.findViewById(R.id.ratingBarReview);
        mSubBusinessRatingCount = (TextView) v.findViewById(R.id.list_item_business_reviewcount);
        mSubBusinessAddress = (TextView) v.findViewById(R.id.list_item_business_address1);

        View.OnClickListener businessListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks are ignored while mBusinessId is still null, either because details
                // haven't arrived yet or because the business block was never filled.
                if (mBusinessId != null) {
                    setupBusinessDrillDown(mBusinessId);
                }
            }
        };

        // All five business views share one listener, so any of them opens the same business.
        mSubBusinessImageView.setOnClickListener(businessListener);
        mSubBusinessName.setOnClickListener(businessListener);
        mSubBusinessRatingBar.setOnClickListener(businessListener);
        mSubBusinessRatingCount.setOnClickListener(businessListener);
        mSubBusinessAddress.setOnClickListener(businessListener);

        ButtonAwesome buttonLike = (ButtonAwesome) v.findViewById(R.id.action_like);
        buttonLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does nothing until the details have supplied the rating id.
                if (mRatingId != null) {
                    SfxHelper.playButtonClick();

                    String sessionToken = PreferenceManager.getDefaultSharedPreferences(
                            getActivity().getApplicationContext()).getString("remember_token", null);

                    String userId = PreferenceManager.getDefaultSharedPreferences(
                            getActivity()).getString("id", null);

                    // Without a stored user id, the login dialog is shown instead of liking; this
                    // cast requires the host to be a SingleFragmentActivity.
                    if (userId == null) {
                        ((SingleFragmentActivity) getActivity()).showLoginDialog();
                    } else {
                        String chatUserId = PreferenceManager.getDefaultSharedPreferences(
                                getActivity()).getString("chat_user_id", null);

                        String chatUserType = PreferenceManager.getDefaultSharedPreferences(
                                getActivity()).getString("chat_user_type", null);

                        // like/unlike this rating
                        BusinessIntentService.startActionLike(getActivity().getApplicationContext(), sessionToken, userId,
                                chatUserId, chatUserType, mRatingId, "Rating");

                        // notify we like/unliking this rating
                        EventLikeObjectStarted eventLikeObjectStarted = new EventLikeObjectStarted();
                        eventLikeObjectStarted.mObjectId = mRatingId;
                        eventLikeObjectStarted.mObjectType = "Rating";
                        // The activity's handler for this event matches the same type and id and
                        // shows its spinner while the like request runs.
                        EventBus.getDefault().post(eventLikeObjectStarted);
                    }
                }
            }
        });

        mLikeCount = (TextView) v.findViewById(R.id.like_count);
        // Made invisible rather than gone, so it keeps its space until the details handler shows
        // it.
        mLikeCount.setVisibility(View.INVISIBLE);

        // The business block starts hidden until setCalledFromDiscoverView decides whether to show
        // it.
        setBusinessVisibility(false);

        safeShowUpAsHome();

        return v;
    }

    private void setBusinessVisibility(boolean flagVisible) {
        // GONE rather than INVISIBLE, so hidden business views take no space in the layout.
        int newVisibility = View.GONE;
        if (flagVisible) {
            newVisibility = View.VISIBLE;
        }

        mSubBusinessImageView.setVisibility(newVisibility);
        mSubBusinessName.setVisibility(newVisibility);
        mSubBusinessRatingBar.setVisibility(newVisibility);
        mSubBusinessAddress.setVisibility(newVisibility);
        mSubBusinessRatingCount.setVisibility(newVisibility);
    }

    /**
     * Needs the views from onCreateView because it changes their visibility; the flag it stores is
     * read by the next details event.
     */
    public void setCalledFromDiscoverView(boolean flagCalledFromDiscoverView) {
        mCalledFromDiscoverView = flagCalledFromDiscoverView;

        // if it was called from the discover view, make the business visible
        setBusinessVisibility(flagCalledFromDiscoverView);
    }
}
