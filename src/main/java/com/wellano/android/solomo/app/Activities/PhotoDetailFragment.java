/*
 * Shows one photo's details screen. The image, submitter and date are read from default shared
 * preferences under the PhotoDetailActivity.* keys when the view is built, while the like count
 * and the linked business panel are filled later from EventBus events. onCreate registers the
 * fragment with EventBus and onDestroy unregisters it; in between, the onEventMainThread handlers
 * update views bound in onCreateView. The like button and the flag menu item each post a started
 * event on the bus and then start a background service for the request. The called-from-chat flag
 * must be known before onCreateView, because that is where the business panel is hidden.
 */
package com.wellano.android.solomo.app.Activities;

import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.wellano.android.solomo.app.BusinessIntentService;
import com.wellano.android.solomo.app.ButtonAwesome;
import com.wellano.android.solomo.app.Events.EventFlagObjectStarted;
import com.wellano.android.solomo.app.Events.EventLikeObjectFinished;
import com.wellano.android.solomo.app.Events.EventLikeObjectStarted;
import com.wellano.android.solomo.app.Events.EventPhotoDetailsRequestFinished;
import com.wellano.android.solomo.app.R;
import com.wellano.android.solomo.app.SolomoApi.SolomoApiFlagEntityRequest;
import com.wellano.android.solomo.app.UserAccountService;

import de.greenrobot.event.EventBus;

import java.text.MessageFormat;

public class PhotoDetailFragment extends BaseFragment {

    /**
     * Argument key read in onCreate. newInstance sets no arguments, so the flag stays false unless
     * setFlagCalledFromChat is used.
     */
    private static final String ARG_CALLED_FROM_CHAT = "flag";
    private boolean mCalledFromChatFlag;
    private LinearLayout bizthumbnail;
    /**
     * Returns a fragment with no arguments; the photo to show is taken from shared preferences,
     * not from the fragment.
     */
    public static PhotoDetailFragment newInstance() {
        PhotoDetailFragment fragment = new PhotoDetailFragment();
        // no arguments for this one

        return fragment;
    }

    private final String JSON_IMAGE_KEY = "verylargeImageURL";

    private ImageView mImageView;

    private TextView mAddBy;
    private TextView mLikeCount;
    private TextView mCommentCount;

    private TextView mSubmitterName;
    private TextView mDateTextView;
    private LinearLayout mLinearLayout;
    private SharedDateFormatter mShareDateFormatter;
    private ProgressBar progressBar;
    private TextView mBusinessAddressTextView;
    private ImageView mBusinessImageView;
    private TextView mBusinessNameTextView;
    private RatingBar mBusinessRatingBar;

    private TextView mBusinessRatingCountTextView;

    /**
     * Id of the business tied to the photo, filled from the details event; it stays null until
     * then.
     */
    private String mBusinessId;
    private final String JSON_SOURCE_NAME_KEY = "source_name";
    private final String JSON_SOURCE_PROFILE_KEY = "source_profile";
    private final String JSON_TIMESTAMP_KEY = "timestamp";

    private ButtonAwesome likeButton;

    /**
     * Shows or hides the five business views together, using GONE rather than INVISIBLE so hidden
     * views take no space. The views must already be bound by onCreateView.
     */
    private void setBusinessVisibility(boolean flagVisible)
    {
        int visibilityVal;
        if (flagVisible == true)
        {
            visibilityVal = View.VISIBLE;
        }
        else
        {
            visibilityVal = View.GONE;
        }
        mBusinessNameTextView.setVisibility(visibilityVal);

        mBusinessRatingCountTextView.setVisibility(visibilityVal);

        mBusinessAddressTextView.setVisibility(visibilityVal);
        mBusinessImageView.setVisibility(visibilityVal);

        mBusinessRatingBar.setVisibility(visibilityVal);

    }

    /**
     * Updates the like count after a like request finishes. It acts only on a successful result
     * whose object type is Photo and whose id matches the photo id stored in preferences, so like
     * results for other objects are ignored. A null like count leaves the current text as it is.
     */
    public void onEventMainThread(EventLikeObjectFinished event) {
        if (event.mFlagOK == true) {
            String photoId = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).getString("PhotoDetailActivity.photo_id",null);
            if ((event.mObjectId!=null) && (event.mObjectType != null) && (event.mObjectType.equals("Photo")) && (event.mObjectId.equals(photoId)))
            {
                if (event.mLikeCount != null)
                {
                    mLikeCount.setVisibility(View.VISIBLE);
                    mLikeCount.setText(event.mLikeCount);
                }
            }
        }
    }
    /**
     * Fills the screen from the photo details response. A successful result reveals the like
     * button and sets the like count from the photo JSON. It then fills the business panel from
     * the imageable JSON and finally hides the progress bar. A failed result changes nothing, so
     * the progress bar stays shown and the like button stays invisible.
     */
    public void onEventMainThread(EventPhotoDetailsRequestFinished eventPhotoDetailsRequestFinished) {
        if (eventPhotoDetailsRequestFinished.mFlagOK) {
            likeButton.setVisibility(View.VISIBLE);
            if (eventPhotoDetailsRequestFinished.mJSONPhoto != null)
            {
                // Errors in the photo JSON are caught here, so the business part below still runs.
                try {
                    if (eventPhotoDetailsRequestFinished.mJSONPhoto.has("likes"))
                    {
                        mLikeCount.setVisibility(View.VISIBLE);
                        mLikeCount.setText(eventPhotoDetailsRequestFinished.mJSONPhoto.getString("likes"));
                    }
                    eventPhotoDetailsRequestFinished.mJSONPhoto.has("comment_count");
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
            if (eventPhotoDetailsRequestFinished.mJSONImageable != null) {
                try {

                    // Business views are made visible before their fields are read; if a later
                    // step throws, they stay visible with partial data.
                    setBusinessVisibility(true);
                    if (eventPhotoDetailsRequestFinished.mJSONImageable.has("id")) {
                        mBusinessId = eventPhotoDetailsRequestFinished.mJSONImageable.getString("id");
                    }
                    if (eventPhotoDetailsRequestFinished.mJSONImageable.has("name")) {
                        mBusinessNameTextView.setText(eventPhotoDetailsRequestFinished.mJSONImageable.getString("name"));
                    }
                    if (eventPhotoDetailsRequestFinished.mJSONImageable.has("address1")) {
                        mBusinessAddressTextView.setText(eventPhotoDetailsRequestFinished.mJSONImageable.getString("address1"));
                    }
                    if (eventPhotoDetailsRequestFinished.mJSONImageable.has("featured_photo")) {
                        ImageLoader.getInstance().displayImage(eventPhotoDetailsRequestFinished.mJSONImageable.getString("featured_photo"), mBusinessImageView);
                    }
                    if (eventPhotoDetailsRequestFinished.mJSONImageable.has("rating_count")) {
                        // rating_count is parsed as an int and placed as argument 0 of the
                        // ratings_count_format pattern. A non-numeric value throws, and the catch
                        // below then skips the rating average, the progress bar and showInfo.
                        String ratingCount = eventPhotoDetailsRequestFinished.mJSONImageable.getString("rating_count");

                        String ratingsFormat = getString(R.string.ratings_count_format);
                        MessageFormat messageFormat = new MessageFormat(ratingsFormat);
                        mBusinessRatingCountTextView.setText(messageFormat.format(new Object[]{Integer.parseInt(ratingCount)}));
                    }
                    if (eventPhotoDetailsRequestFinished.mJSONImageable.has("rating_average")) {
                        String stringRatingValue = eventPhotoDetailsRequestFinished.mJSONImageable.getString("rating_average");
                        // An empty rating_average is treated as "0" so Float.valueOf does not
                        // throw; for example "" gives 0 stars and "4.5" gives 4.5.
                        if (stringRatingValue.length() == 0)
                        {
                            stringRatingValue = "0";
                        }
                        float ratingValue = Float.valueOf(stringRatingValue);
                        mBusinessRatingBar.setRating(ratingValue);
                    }
                    // Reached only when every field above was read without an exception.
                    progressBar.setVisibility(View.GONE);
                    this.showInfo();

                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so onCreateOptionsMenu is called and the flag item appears.
        setHasOptionsMenu(true);
        if (getArguments() != null) {
            mCalledFromChatFlag = getArguments().getBoolean(ARG_CALLED_FROM_CHAT);
        }
        mShareDateFormatter = new SharedDateFormatter(getActivity().getApplicationContext());
        // Paired with unregister in onDestroy; until then, the onEventMainThread methods receive
        // events posted on the default bus on the main thread.
        EventBus.getDefault().register(this);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Sets the chat flag directly; it takes effect only if called before onCreateView, which is
     * where the business panel is hidden.
     */
    public void setFlagCalledFromChat(boolean flagCalledFromChat)
    {
        mCalledFromChatFlag = flagCalledFromChat;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.photo_detail_fragment, container, false);
        Toolbar toolbar = (Toolbar) v.findViewById(R.id.toolbar);
        // The fragment's own toolbar becomes the host's action bar with the up arrow, which
        // onOptionsItemSelected handles as android.R.id.home; the host must be an
        // AppCompatActivity.
        assert toolbar != null;
        ((AppCompatActivity)getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        progressBar = (ProgressBar) v.findViewById(R.id.pb_default);
        RelativeLayout businessInfo = (RelativeLayout) v.findViewById(R.id.bizlinkView);
        // Coming from chat hides the whole business panel, so its click handler cannot be reached.
        if (mCalledFromChatFlag)
        {
            businessInfo.setVisibility(View.GONE);
            Log.i("Foto", "true");
        }
        else{
            Log.i("Foto", "false");
        }
        mAddBy = (TextView)v.findViewById(R.id.textView2);
        mLinearLayout = (LinearLayout) v.findViewById(R.id.linearLayout);
        bizthumbnail = (LinearLayout)v.findViewById(R.id.bizthumbnail);
        mImageView = (ImageView)v.findViewById(R.id.photoImageView);
        mSubmitterName = (TextView)v.findViewById(R.id.photoSubmitterTextView);
        mDateTextView = (TextView) v.findViewById(R.id.photoDateTextView);
        // Photo URL, sender name and timestamp come from default shared preferences under
        // PhotoDetailActivity.* keys; a missing key gives null.
        String photoUrl = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).getString("PhotoDetailActivity.url",null);
        ImageLoader.getInstance().displayImage(photoUrl, mImageView);
        String senderName = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).getString("PhotoDetailActivity.sender_name",null);
        mSubmitterName.setText(senderName);
        PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).getString("PhotoDetailActivity.sender_profile",null);
        String timeStamp = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).getString("PhotoDetailActivity.timestamp",null);
        mDateTextView.setText(mShareDateFormatter.wrangleServerTime(timeStamp));
        mLikeCount = (TextView) v.findViewById(R.id.like_count);
        // Like count and like button start INVISIBLE, so they keep their layout space until the
        // details event reveals them.
        mLikeCount.setVisibility(View.INVISIBLE);
        mCommentCount = (TextView) v.findViewById(R.id.comment_count);
        mCommentCount.setVisibility(View.GONE);

        likeButton = (ButtonAwesome) v.findViewById(R.id.action_like);
        likeButton.setVisibility(View.INVISIBLE);
        likeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A like needs a stored user id; without one, the host, which must be a
                // SingleFragmentActivity, shows its login dialog. Otherwise a started event is
                // posted first, then the like service is started for the stored photo id with type
                // Photo.
                String userId = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).getString("id", null);
                String chatUserId = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("chat_user_id",null);
                String chatUserType = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("chat_user_type",null);
                String object_id = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).getString("PhotoDetailActivity.photo_id", null);
                String sessionToken = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).getString("remember_token", null);
                if (userId == null)
                {
                    ((SingleFragmentActivity)getActivity()).showLoginDialog();
                }
                else {
                    EventLikeObjectStarted eventLikeStarted = new EventLikeObjectStarted();
                    eventLikeStarted.mObjectId = object_id;
                    eventLikeStarted.mObjectType = "Photo";
                    EventBus.getDefault().post(eventLikeStarted);
                    BusinessIntentService.startActionLike(getActivity().getApplicationContext(), sessionToken, userId, chatUserId, chatUserType, object_id, "Photo");
                }
            }
        });
        businessInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // mBusinessId is null until the details event supplies an id, so taps before that
                // do nothing.
                if (mBusinessId != null)
                {
                    setupBusinessDrillDown(mBusinessId);
                }
            }
        });
        mBusinessImageView = (ImageView) v.findViewById(R.id.list_item_business_image);
        mBusinessNameTextView = (TextView) v.findViewById(R.id.list_item_business_name);
        mBusinessRatingBar = (RatingBar) v.findViewById(R.id.ratingBarReview);
        mBusinessRatingCountTextView = (TextView) v.findViewById(R.id.list_item_business_reviewcount);
        mBusinessAddressTextView = (TextView) v.findViewById(R.id.list_item_business_address1);
        // Business views start hidden and are shown only once the details event brings a business.
        setBusinessVisibility(false);
        mCommentCount = (TextView) v.findViewById(R.id.comment_count);
        return v;
    }

    /**
     * Asks for confirmation before flagging. Only the positive button acts: it posts
     * EventFlagObjectStarted and then starts the flag request for the stored photo id. The
     * negative button has no listener and just closes the dialog.
     */
    private void confirmFlag()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MiDialog);
        builder.setTitle(R.string.flag_dialog_title);
        builder.setPositiveButton(R.string.flag_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String photoId = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).getString("PhotoDetailActivity.photo_id",null);
                EventFlagObjectStarted eventFlagObjectStarted = new EventFlagObjectStarted();
                eventFlagObjectStarted.mId = photoId;
                eventFlagObjectStarted.mObjectType = SolomoApiFlagEntityRequest.FLAG_OBJECT_TYPE_PHOTO;
                EventBus.getDefault().post(eventFlagObjectStarted);
                UserAccountService.startActionFlagEntity(getActivity().getApplicationContext(),photoId,SolomoApiFlagEntityRequest.FLAG_OBJECT_TYPE_PHOTO);
            }
        });
        builder.setNegativeButton(R.string.DialogInviteDecisionCancel, null);
        builder.show();
    }
    /**
     * Only a false value has an effect, hiding the business views; true leaves them as they are.
     * It touches bound views, so it applies only after onCreateView.
     */
    public void setCalledFromDiscoverView(boolean flagCalledFromDiscoverView)
    {
        if (!flagCalledFromDiscoverView)
        {
            setBusinessVisibility(false);
        }
    }
    /**
     * Makes the submitter, date, container and business views visible; called at the end of a
     * successful details update.
     */
    private void showInfo()
    {
        mAddBy.setVisibility(View.VISIBLE);
        mBusinessAddressTextView.setVisibility(View.VISIBLE);
        mBusinessNameTextView.setVisibility(View.VISIBLE);
        mBusinessRatingBar.setVisibility(View.VISIBLE);
        mBusinessRatingCountTextView.setVisibility(View.VISIBLE);
        mSubmitterName.setVisibility(View.VISIBLE);
        mDateTextView.setVisibility(View.VISIBLE);
        mLinearLayout.setVisibility(View.VISIBLE);
        bizthumbnail.setVisibility(View.VISIBLE);
    }
    @Override
    public void onCreateOptionsMenu (Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.photo_detail, menu);
    }

    /**
     * Returns true for every item, including ones not matched here, so no item is passed on to the
     * host. Home finishes the host activity rather than navigating up.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();
        switch (id){
            case R.id.action_flag:
                confirmFlag();
                break;
            case android.R.id.home:
                getActivity().finish();
                break;
        }
        return true;
    }
}
