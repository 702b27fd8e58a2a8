/*
 * Shows a photo's detail in a PhotoDetailFragment and tracks four kinds of network work with
 * flags. The progress spinner stays visible while any flag is set. Event handlers set a flag when
 * their work starts and clear it when it ends. The spinner is hidden only once
 * isBusyWithNetworkOperation reports nothing pending. Like and flag events are matched to this
 * screen by object type, and likes also by the photo id stored in default SharedPreferences under
 * PHOTO_DETAIL_ID_KEY. onCreate reads the "callingActivity" extra, passes caller flags to the
 * fragment and starts the details request. onResume passes the discover flag again.
 */
package com.wellano.android.solomo.app.Activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.widget.Toast;

import com.wellano.android.solomo.app.ActivityFeedIntentService;
import com.wellano.android.solomo.app.Events.EventCommentOnPhotoStarted;
import com.wellano.android.solomo.app.Events.EventCommentPermissionFinished;
import com.wellano.android.solomo.app.Events.EventFlagObjectFinished;
import com.wellano.android.solomo.app.Events.EventFlagObjectStarted;
import com.wellano.android.solomo.app.Events.EventLikeObjectFinished;
import com.wellano.android.solomo.app.Events.EventLikeObjectStarted;
import com.wellano.android.solomo.app.Events.EventPhotoDetailsRequestFinished;
import com.wellano.android.solomo.app.R;
import com.wellano.android.solomo.app.SolomoApi.SolomoApiFlagEntityRequest;

import java.lang.ref.WeakReference;

public class PhotoDetailActivity extends SingleFragmentActivity {

    /**
     * PHOTO_DETAIL_ID_KEY is also used as the SharedPreferences key from which the current photo
     * id is read.
     */
    public static final String PHOTO_DETAIL_URL_KEY = "PhotoDetailActivity.url",
            PHOTO_DETAIL_TIMESTAMP_KEY = "PhotoDetailActivity.timestamp",
            PHOTO_DETAIL_ID_KEY = "PhotoDetailActivity.photo_id",
            PHOTO_DETAIL_SENDER_PROFILE_KEY = "PhotoDetailActivity.sender_profile",
            PHOTO_DETAIL_SENDER_NAME_KEY = "PhotoDetailActivity.sender_name",
            PHOTO_DETAIL_CALLING_ACTIVITY = "callingActivity";

    private WeakReference<PhotoDetailFragment> mWeakReference;

    private boolean mCalledFromDiscoverViewFlag;
    private boolean mCalledFromChatViewFlag;
    private boolean mGettingDetailsFlag, mCommentingRequestedFlag, mLikingFlag, mFlaggingFlag;

    /**
     * Every finished handler checks this before hiding the spinner, so one task ending doesn't
     * hide it while another runs.
     */
    private boolean isBusyWithNetworkOperation() {
        return (mGettingDetailsFlag || mCommentingRequestedFlag || mLikingFlag || mFlaggingFlag);
    }

    /**
     * Flag events for other object types are ignored, so flagging something else doesn't touch
     * this screen's state.
     */
    public void onEventMainThread(EventFlagObjectStarted eventFlagObjectStarted) {
        // Object type 1 is a photo
        if (eventFlagObjectStarted.mObjectType == SolomoApiFlagEntityRequest.FLAG_OBJECT_TYPE_PHOTO) {
            mFlaggingFlag = true;
            setProgressBarIndeterminateVisibility(true);
        }
    }

    public void onEventMainThread(EventFlagObjectFinished eventFlagObjectFinished) {
        if (eventFlagObjectFinished.mObjectType == SolomoApiFlagEntityRequest.FLAG_OBJECT_TYPE_PHOTO) {
            mFlaggingFlag = false;
            if (!isBusyWithNetworkOperation()) setProgressBarIndeterminateVisibility(false);

            // On success the activity finishes first and the toast still shows, because a Toast
            // does not depend on the activity staying open.
            if (eventFlagObjectFinished.mFlagOK) {
                finish();
                Toast toast = Toast.makeText(this, R.string.flag_toast, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            } else {
                if (eventFlagObjectFinished.mMessage != null) {
                    Toast toast = Toast.makeText(this, eventFlagObjectFinished.mMessage, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            }
        }
    }

    /**
     * A like counts only when it targets the photo whose id is stored in preferences; likes of
     * other photos leave mLikingFlag alone.
     */
    public void onEventMainThread(EventLikeObjectStarted event) {
        if (event.mObjectType.equals("Photo")) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            String photoId = preferences.getString(PHOTO_DETAIL_ID_KEY, null);
            if (photoId != null && event.mObjectId != null && photoId.equals(event.mObjectId)) {
                mLikingFlag = true;
                setProgressBarIndeterminateVisibility(true);
            }
        }
    }

    public void onEventMainThread(EventLikeObjectFinished event) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String photoId = preferences.getString(PHOTO_DETAIL_ID_KEY, null);
        // The stored id is checked for null first, so equals is never called on null.
        if (photoId != null && photoId.equals(event.mObjectId) && event.mObjectType.equals("Photo")) {
            mLikingFlag = false;
            if (!isBusyWithNetworkOperation()) setProgressBarIndeterminateVisibility(false);
        }
    }

    /**
     * Unlike the like and flag handlers, this one sets its flag for any photo-comment start, with
     * no id check.
     */
    public void onEventMainThread(EventCommentOnPhotoStarted eventCommentOnPhotoStarted) {
        mCommentingRequestedFlag = true;
        setProgressBarIndeterminateVisibility(true);
    }

    public void onEventMainThread(EventPhotoDetailsRequestFinished eventPhotoDetailsRequestFinished) {
        mGettingDetailsFlag = false;
        if (!isBusyWithNetworkOperation()) setProgressBarIndeterminateVisibility(false);
    }

    @Override
    protected Fragment createFragment() {
        PhotoDetailFragment fragment = PhotoDetailFragment.newInstance();
        mWeakReference = new WeakReference<PhotoDetailFragment>(fragment);

        /** Viendo si se registra si se entra aqui */
        Log.i("Foto","create fragment");

        return fragment;
    }

    /**
     * Passes the discover-caller flag to the fragment if it still exists; the weak reference may
     * already be cleared.
     */
    private void tellFragmentWhosDaddy() {
        if (mWeakReference != null && mWeakReference.get() != null) {
            mWeakReference.get().setCalledFromDiscoverView(mCalledFromDiscoverViewFlag);
        }
    }

    /**
     * The chat is opened only if permission was granted; the channel name extra is added only when
     * one is set.
     */
    public void onEventMainThread(EventCommentPermissionFinished event) {
        mCommentingRequestedFlag = false;
        if (!isBusyWithNetworkOperation()) setProgressBarIndeterminateVisibility(false);
        if (event.mFlagOK) {
            Intent i = new Intent(this, PrototypeChatActivity.class);
            i.putExtra("PrototypeChatActivity.channel", event.mMiChannelId);

            if (event.mUserDefinedChannelName != null) {
                i.putExtra("PrototypeChatActivity.channel_name", event.mUserDefinedChannelName);
            }

            startActivityForResult(i, 0);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        super.onCreate(savedInstanceState);

        // The caller is matched by Class.toString(), which gives strings like "class
        // com.wellano.android.solomo.app.Activities.DiscoverListFragment". The sender must put
        // that exact form in the extra.
        if (intent.hasExtra("callingActivity")) {
            String caller = intent.getStringExtra("callingActivity");

            if (caller.equals(DiscoverListFragment.class.toString())) {
                mCalledFromDiscoverViewFlag = true;
            }

            if (caller.equals(PrototypeChatFragment.class.toString())) {

                /** Viendo si se registra si se entra aqui */
                Log.i("Foto","True en detail");

                mCalledFromChatViewFlag = true;
                // mWeakReference is set only in createFragment, so this line depends on that
                // method having already run. Otherwise the reference is null and this line fails.
                PhotoDetailFragment fragment = mWeakReference.get();

                fragment.setFlagCalledFromChat(mCalledFromChatViewFlag);
            }

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            String photoId = preferences.getString(PHOTO_DETAIL_ID_KEY, null);
            // Details are requested only when the intent has a "callingActivity" extra and a photo
            // id is stored. mGettingDetailsFlag then stays set until
            // EventPhotoDetailsRequestFinished arrives.
            if (photoId != null) {
                ActivityFeedIntentService.startActionGetPhotoDetails(getApplicationContext(), photoId);
                setProgressBarIndeterminateVisibility(true);
                mGettingDetailsFlag = true;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        tellFragmentWhosDaddy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.plain_actionbar_with_progressbar, menu);
        // Returning true makes the inflated menu show.
        return true;
    }
}
