/*
 * Hosts a BusinessDetailFragment for one business, whose id comes from an intent extra, the last
 * path segment of the intent's data URI, or the id last saved in preferences. Three flags, for a
 * running detail fetch, chat join and photo upload, are set and cleared by EventBus events handled
 * on the main thread. A fresh detail fetch through BusinessIntentService starts after a review of
 * this business or a finished upload, but only when none of those flags is set. Finished chat
 * initiations or group joins open PrototypeChatActivity, and a granted phone-call permission is
 * handed back to the fragment through a weak reference.
 */
package com.wellano.android.solomo.app.Activities;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.widget.Toast;

import com.wellano.android.solomo.app.BusinessIntentService;
import com.wellano.android.solomo.app.Events.EventChatProviderJoinGroupDidFinish;
import com.wellano.android.solomo.app.Events.EventChatProviderJoinGroupRequest;
import com.wellano.android.solomo.app.Events.EventGetBusinessDetailsFinished;
import com.wellano.android.solomo.app.Events.EventGetBusinessDetailsStarted;
import com.wellano.android.solomo.app.Events.EventMultiChatInitiateFinished;
import com.wellano.android.solomo.app.Events.EventMultiChatInitiateStarted;
import com.wellano.android.solomo.app.Events.EventPhotoUploadError;
import com.wellano.android.solomo.app.Events.EventPhotoUploadFinished;
import com.wellano.android.solomo.app.Events.EventPhotoUploadProgress;
import com.wellano.android.solomo.app.Events.EventReviewDone;
import com.wellano.android.solomo.app.R;
import com.wellano.android.solomo.app.SolomoApi.SolomoApiConstant;

import java.io.File;
import java.lang.ref.WeakReference;

public class BusinessDetailActivity extends SingleFragmentActivity
        implements ConciergeDecisionDialogFragment.ConciergeDecisionListener {
    /**
     * Preference key under which the current business id is remembered;
     * BusinessDetailEnhanceActivity reads the same key as its fallback.
     */
    public static final String KEY_PREFERENCE_BUSINESS_DETAIL_ID = "BusinessDetailV2Activity.BUSINESS_ID";
    /**
     * Request code for CALL_PHONE permission requests; onRequestPermissionsResult acts only on
     * this code.
     */
    public static final int REQUEST_PERMISSION_PHONE_CALL = 200;
    private boolean mGettingBusinessDetailsFlag;
    private boolean mJoiningChatFlag;
    /**
     * Set in createFragment and read when the phone permission is granted; get() returns null once
     * the fragment has been collected.
     */
    WeakReference<BusinessDetailFragment> mWeakReference;

    /**
     * True while any detail fetch, chat join or photo upload is outstanding; used to hold back
     * detail fetches during other network work.
     */
    private boolean isNetworkOperationPending() {
        return (mJoiningChatFlag || mPhotoUploadingFlag || mGettingBusinessDetailsFlag);
    }

    /**
     * Shows the concierge yes/no dialog; the answer comes back through onDialogYesClick or
     * onDialogNoClick.
     */
    public void askAboutConcierge() {
        ConciergeDecisionDialogFragment df = new ConciergeDecisionDialogFragment();
        df.show(getSupportFragmentManager(), "concierge-choice");
    }

    @Override
    public void onDialogYesClick() {
        // Yes hands the concierge request to FragmentUtility with this activity; no does nothing.
        FragmentUtility fu = new FragmentUtility();
        fu.requestConcierge(this);
    }

    @Override
    public void onDialogNoClick() {}

    /***
     * Download the business details. mGettingBusinessDetailsFlag is the semaphore prevents multiple
     * concurrent downloads.
     */
    private void fetchBusinessDetails() {
        if (!mGettingBusinessDetailsFlag) {
            mGettingBusinessDetailsFlag = true;
            // Service will fetch details.
            String sessionToken = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("remember_token", null);
            // The session token may be null when none was saved. Only
            // EventGetBusinessDetailsFinished clears the flag again.
            BusinessIntentService.startActionGetBusinessDetails(getApplicationContext(), mBusinessId, sessionToken);
        }
    }

    /**
     * A review during an upload or chat join does not trigger a fetch, because the pending check
     * runs after the subject check.
     */
    public void onEventMainThread(EventReviewDone eventReviewDone) {
        // There are different types of reviews. If the user just reviewed this business
        // download the state of the business again.
        if (eventReviewDone.flagOK &&
                eventReviewDone.mReviewSubjectId.equals(mBusinessId) &&
                eventReviewDone.mReviewSubjectType.equals("Business")) {
            if (!isNetworkOperationPending()) {
                fetchBusinessDetails();
            }
        }

    }
    public void onEventMainThread(EventGetBusinessDetailsFinished eventGetBusinessDetailsFinished) {
        // Cleared before the id check, so a finished fetch for any business clears it.
        mGettingBusinessDetailsFlag = false;
        if (eventGetBusinessDetailsFinished.mBusinessId.equals(mBusinessId)) {
            if (!isNetworkOperationPending()) {
            }
        }
    }
    /**
     * A fetch started elsewhere for the same business sets the flag too, which blocks a duplicate
     * fetch here.
     */
    public void onEventMainThread(EventGetBusinessDetailsStarted event) {
        if (event.mBusinessId.equals(mBusinessId)) {
            mGettingBusinessDetailsFlag = true;
        }
    }
    /**
     * Any chat initiation sets the flag, whatever its business, but only a finish for this
     * business or the concierge clears it.
     */
    public void onEventMainThread(EventMultiChatInitiateStarted eventMultiChatInitiateStarted) {
        mJoiningChatFlag = true;
    }
    public void onEventMainThread(EventMultiChatInitiateFinished eventMultiChatInitiateFinished) {
        if (mBusinessId != null) {
            // Finishes for the concierge business id are accepted as well as those for this
            // business.
            if (eventMultiChatInitiateFinished.mBusinessId.equals(mBusinessId)
                    || eventMultiChatInitiateFinished.mBusinessId.equals(SolomoApiConstant.CONCIERGE_BUSINESS_ID)) {
                mJoiningChatFlag = false;
                if (!isNetworkOperationPending()) {
                }
                if (eventMultiChatInitiateFinished.mFlagOK) {
                    // The chat opens only when initiation succeeded and returned both a channel id
                    // and a name.
                    if (eventMultiChatInitiateFinished.mChannelName != null
                            && eventMultiChatInitiateFinished.mChannelId != null) {
                        // bring up the chat activity:
                        Intent i = new Intent(this, PrototypeChatActivity.class);
                        i.putExtra("PrototypeChatActivity.channel", eventMultiChatInitiateFinished.mChannelId);
                        i.putExtra("PrototypeChatActivity.channel_name", eventMultiChatInitiateFinished.mChannelName);
                        startActivityForResult(i, 0);
                    }
                }
            }
        }
    }
    /*
    This event will be sent by the fragment.
     */
    public void onEventMainThread(EventChatProviderJoinGroupRequest eventFromFragment) {
        mJoiningChatFlag = true;
    }
    public void onEventMainThread(EventChatProviderJoinGroupDidFinish eventChatProviderJoinGroupDidFinish) {
        // Group join finishes carry no business check, so any finish clears the flag. On success
        // the chat opens, with the channel name only when one was returned; on failure an error
        // toast shows.
        mJoiningChatFlag = false;
        if (eventChatProviderJoinGroupDidFinish.mFlagOK) {
            Intent i = new Intent(this, PrototypeChatActivity.class);
            i.putExtra("PrototypeChatActivity.channel", eventChatProviderJoinGroupDidFinish.mChannelId);
            if (eventChatProviderJoinGroupDidFinish.mChannelName != null)
                i.putExtra("PrototypeChatActivity.channel_name", eventChatProviderJoinGroupDidFinish.mChannelName);
            startActivityForResult(i, 0);
        } else {
            String errorString = getString(R.string.error_joining_group);
            Toast.makeText(this, errorString,Toast.LENGTH_LONG).show();
        }
        if (!isNetworkOperationPending()) {
        }
    }
    public void onEventMainThread(EventPhotoUploadProgress eventProgress) {
        // Only business photo uploads, type "b", for this business mark an upload as pending;
        // progress events for other subjects are ignored.
        if (eventProgress.mUploadParameters.mType.equals("b")) {
            if (mBusinessId != null) {
                if (eventProgress.mUploadParameters.mBusinessId != null) {
                    if (mBusinessId.equals(eventProgress.mUploadParameters.mBusinessId)) {
                        mPhotoUploadingFlag = true;
                    }
                }
            }
        }
    }
    public void onEventMainThread(EventPhotoUploadFinished eventFinished) {
        if (eventFinished.mParameters.mType.equals("b")) {
            if (mBusinessId != null) {
                if (eventFinished.mParameters.mBusinessId != null) {
                    if (mBusinessId.equals(eventFinished.mParameters.mBusinessId)) {
                        // Clearing the flag first lets the refetch run when this upload was the
                        // last pending work.
                        mPhotoUploadingFlag = false;
                        if (!isNetworkOperationPending()) {
                            // Reload the business data to see the new photo.
                            fetchBusinessDetails();
                        }

                        // On a successful upload, let the user add text to the photo:
                        if (eventFinished.mFlagOK) {
                            // Shown through the framework fragment manager, unlike the concierge
                            // dialog, which uses the support one.
                            PhotoAddTextDialogFragment df = new PhotoAddTextDialogFragment();
                            df.setPhotoInfo(eventFinished.mPhotoLink, eventFinished.mPhotoId);
                            df.show(getFragmentManager(), "phototext");
                        }
                    }
                }
            }
        }
    }
    /**
     * A failed upload clears the flag but, unlike a finished one, does not refetch details.
     */
    public void onEventMainThread(EventPhotoUploadError eventPhotoUploadError) {
        // If this instance was uploading a photo for this business, show the error
        // and reset mPhotoUploadingFlag:
        if (mBusinessId != null) {
            if (eventPhotoUploadError.mBusinessId != null) {
                if (mBusinessId.equals(eventPhotoUploadError.mBusinessId)) {
                    if (eventPhotoUploadError.mPhotoType.equals("b")) {
                        mPhotoUploadingFlag = false;
                        String message = getString(R.string.unrecoverable_error_during_photo_upload);
                        Toast.makeText(this,message,Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    @Override
    protected Fragment createFragment() {
        // The id may be null here if neither the intent nor the preferences supplied one.
        Bundle args = new Bundle();
        args.putSerializable("com.wellano.android.solomo.BUSINESS_ID", mBusinessId);
        BusinessDetailFragment fragment = new BusinessDetailFragment();
        fragment.setArguments(args);
        mWeakReference = new WeakReference<>(fragment);
        return fragment;
    }

    /**
     * The id is resolved before super.onCreate so that mBusinessId is already set for
     * createFragment. Only an id from the extra is saved, synchronously through commit, so a later
     * launch without an id can reuse it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        mBusinessId = getIntent().getStringExtra("com.wellano.android.solomo.BUSINESS_ID");
        if (mBusinessId != null) {
            PreferenceManager
                    .getDefaultSharedPreferences(
                            getApplicationContext())
                    .edit()
                    .putString(
                            KEY_PREFERENCE_BUSINESS_DETAIL_ID,
                            mBusinessId).commit();
        } else if (getIntent().getData() != null) { // Business id is the last path segment of the data URI:
            // For example, a data URI with path /business/abc gives the id abc, which is not saved
            // to preferences.
            Uri data = getIntent().getData();
            File file = new File(data.getPath());
            mBusinessId = file.getName();
        } else {
            mBusinessId = PreferenceManager
                    .getDefaultSharedPreferences(this)
                    .getString(KEY_PREFERENCE_BUSINESS_DETAIL_ID,
                            null);
        }
        super.onCreate(savedInstanceState);
        // We are uploading photos related to a business:
        mUploadType = 2;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.plain_actionbar_with_progressbar, menu);
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the phone-call request code is handled; any other code does nothing.
        switch (requestCode) {
            case REQUEST_PERMISSION_PHONE_CALL:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The call is placed only if the fragment is still reachable; otherwise the
                    // grant is not acted on.
                    BusinessDetailFragment eventFragment = mWeakReference.get();
                    if (eventFragment != null)
                        eventFragment.makeCall();
                } else {
                    // On a denial from API 23 up, the rationale dialog appears only when the
                    // system says one should be shown, so after a permanent denial nothing
                    // happens. Pressing OK asks for the permission again with the same request
                    // code.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                        if (shouldShowRequestPermissionRationale(Manifest.permission.CALL_PHONE)) {
                            showMessageOKCancel(getResources().getString(R.string.permission_denied_phonecall),
                                    new DialogInterface.OnClickListener() {
                                        @TargetApi(Build.VERSION_CODES.M)
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                                requestPermissions(new String[]{Manifest.permission.CALL_PHONE},
                                                        REQUEST_PERMISSION_PHONE_CALL);
                                            }
                                        }
                                    });
                        }
                }
                break;
        }
    }

    /**
     * Dialog with fixed OK and Cancel labels; Cancel only dismisses it.
     */
    private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(BusinessDetailActivity.this)
                .setMessage(message)
                .setPositiveButton("OK", okListener)
                .setNegativeButton("Cancel", null)
                .create()
                .show();
    }
}
