/*
 * Shows one business's detail screen by hosting a NewBusinessDetailFragment and reacting to
 * event-bus results for detail fetches, chat joins and photo uploads. The business id is resolved
 * in onCreate and passed to the fragment through its arguments. Three flags track in-flight work:
 * joining chat, uploading photos and fetching details. isNetworkOperationPending combines them, so
 * a detail refresh after a review or a finished upload starts only when nothing else is running.
 * Chat results open PrototypeChatActivity, and the phone-permission result is passed back to the
 * fragment through a weak reference.
 */
package com.wellano.android.solomo.app.Activities;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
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

public class NewBusinessDetailActivity extends SingleFragmentActivity
		implements ConciergeDecisionDialogFragment.ConciergeDecisionListener {

	/**
	 * Set by chat-start and join-request events and cleared by their matching finish events.
	 */
	private boolean mJoiningChatFlag = false;
	private boolean mGettingBusinessDetailsFlag = false;
	/**
	 * Preference key holding the last business id shown, used when the activity is reopened
	 * without an id.
	 */
	public static final String KEY_PREFERENCE_BUSINESS_DETAIL_ID = "BusinessDetailV2Activity.BUSINESS_ID";
	public static final int REQUEST_PERMISSION_PHONE_CALL = 200;
	/**
	 * Set in createFragment and read in onRequestPermissionsResult to reach the fragment that
	 * asked for the call permission.
	 */
	WeakReference<NewBusinessDetailFragment> mWeakReference;

	private boolean isNetworkOperationPending() {
		if ((mJoiningChatFlag) || (mPhotoUploadingFlag) || (mGettingBusinessDetailsFlag)) {
			return true;
		} else {
			return false;
		}
	}

	public void askAboutConcierge(){
		ConciergeDecisionDialogFragment df = new ConciergeDecisionDialogFragment();
		df.show(getSupportFragmentManager(), "concierge-choice");
	}

	/**
	 * The flag check means repeated triggers start at most one request until the finished event
	 * clears it. The session token is read from the "remember_token" preference and may be null.
	 */
	private void fetchBusinessDetails () {
		if (!mGettingBusinessDetailsFlag) {
			mGettingBusinessDetailsFlag = true;
			Context context;
			context = getApplicationContext();
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
			String sessionToken = preferences.getString("remember_token", null);
			BusinessIntentService.startActionGetBusinessDetails(context, mBusinessId, sessionToken);
		}
	}


	/**
	 * Refreshes details only after a successful review whose subject is this business with type
	 * "Business", and only when no other network work is pending.
	 */
	public void onEventMainThread(EventReviewDone eventReviewDone) {
		if (eventReviewDone.flagOK) {
			if (eventReviewDone.mReviewSubjectId.equals(mBusinessId)
					&& eventReviewDone.mReviewSubjectType.equals("Business")) {
				if (!isNetworkOperationPending()) {
					fetchBusinessDetails();
				}
			}
		}

	}


	public void onEventMainThread (EventGetBusinessDetailsFinished eventGetBusinessDetailsFinished) {
		// Cleared for any business id, so a finish for another business also ends this activity's
		// fetch state.
		mGettingBusinessDetailsFlag = false;
		if (eventGetBusinessDetailsFinished.mBusinessId.equals(mBusinessId)) {
			if (!isNetworkOperationPending()) {
			}
		}
	}


	public void onEventMainThread (EventGetBusinessDetailsStarted eventDetailsStarted) {
		if (eventDetailsStarted.mBusinessId.equals(mBusinessId)) {
			mGettingBusinessDetailsFlag = true;
		}
	}


	public void onEventMainThread(EventMultiChatInitiateStarted ignored) {
		mJoiningChatFlag = true;
	}


	public void onEventMainThread (EventMultiChatInitiateFinished eventMultiChatInitiateFinished) {
		// Results for this business and results for the concierge business id are both handled
		// here.
		if (mBusinessId != null) {
			if ((eventMultiChatInitiateFinished.mBusinessId.equals(mBusinessId))
					|| (eventMultiChatInitiateFinished.mBusinessId.equals(SolomoApiConstant.CONCIERGE_BUSINESS_ID))
					){
				mJoiningChatFlag = false;
				if (!isNetworkOperationPending()) {
				}
				// Chat opens only on success with both channel id and channel name present.
				// Otherwise the flag is still cleared and nothing else happens.
				if (eventMultiChatInitiateFinished.mFlagOK
						&& (eventMultiChatInitiateFinished.mChannelName != null)
						&& (eventMultiChatInitiateFinished.mChannelId != null) ) {
					Intent i = new Intent(this, PrototypeChatActivity.class);
					i.putExtra("PrototypeChatActivity.channel", eventMultiChatInitiateFinished.mChannelId);
					i.putExtra("PrototypeChatActivity.channel_name", eventMultiChatInitiateFinished.mChannelName);
					startActivityForResult(i, 0);
				}
			}
		}
	}


	public void onEventMainThread (EventChatProviderJoinGroupRequest ignored) {
		mJoiningChatFlag = true;
	}


	public void onEventMainThread (EventChatProviderJoinGroupDidFinish eventChatProviderJoinGroupDidFinish) {
		// Cleared on every join result, whatever its business. On success the channel name is
		// added only when present; on failure a long toast reports the error.
		mJoiningChatFlag = false;
		if (eventChatProviderJoinGroupDidFinish.mFlagOK) {
			Intent i = new Intent(this, PrototypeChatActivity.class);
			i.putExtra("PrototypeChatActivity.channel", eventChatProviderJoinGroupDidFinish.mChannelId);
			if (eventChatProviderJoinGroupDidFinish.mChannelName != null) {
				i.putExtra("PrototypeChatActivity.channel_name", eventChatProviderJoinGroupDidFinish.mChannelName);
			}
			startActivityForResult(i, 0);
		} else {
			Toast.makeText(this,
					getString(R.string.error_joining_group),
					Toast.LENGTH_LONG).show();
		}
		if (!isNetworkOperationPending()) {
		}
	}


	public void onEventMainThread (EventPhotoUploadProgress eventProgress) {
		// Only business uploads (type "b") whose business id matches this screen mark an upload as
		// running.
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


	/**
	 * On a matching finish, details are refetched so new photos show up. A successful upload then
	 * opens a dialog for adding text to the photo, using its link and id.
	 */
	public void onEventMainThread (EventPhotoUploadFinished eventFinished) {
		if (eventFinished.mParameters.mType.equals("b")) {
			if (mBusinessId != null) {
				if (eventFinished.mParameters.mBusinessId != null) {
					if (mBusinessId.equals(eventFinished.mParameters.mBusinessId)) {
						mPhotoUploadingFlag = false;
						if (!isNetworkOperationPending()) {
							fetchBusinessDetails();
						}
						if (eventFinished.mFlagOK) {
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
	 * An error for this business's "b" upload ends the upload state and shows a long toast. No
	 * refetch follows.
	 */
	public void onEventMainThread (EventPhotoUploadError eventPhotoUploadError) {
		if (mBusinessId != null) {
			if (eventPhotoUploadError.mBusinessId != null) {
				if ((mBusinessId.equals(eventPhotoUploadError.mBusinessId)) &&
						(eventPhotoUploadError.mPhotoType.equals("b"))) {
					mPhotoUploadingFlag = false;
					Toast.makeText(this,
							getString(R.string.unrecoverable_error_during_photo_upload),
							Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	@Override
	protected Fragment createFragment() {
		// The id is passed as a Serializable argument, and the fragment reads it back with
		// getSerializable.
		Bundle args = new Bundle();
		args.putSerializable(NewBusinessDetailFragment.EXTRA_BUSINESS_ID, mBusinessId);
		NewBusinessDetailFragment fragment = new NewBusinessDetailFragment();
		fragment.setArguments(args);
		mWeakReference = new WeakReference<>(fragment);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The id comes from one of three sources, tried in order: an explicit extra, which is also
		// saved to preferences; for an intent with an action, the last path segment of its data
		// URI (a path ending "/biz/42" gives "42"); otherwise the id saved by an earlier visit.
		// mBusinessId is set before super.onCreate runs, and createFragment reads it.
		mBusinessId = getIntent().getStringExtra(NewBusinessDetailFragment.EXTRA_BUSINESS_ID);
		if (mBusinessId != null) {
			PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
					.edit()
					.putString(KEY_PREFERENCE_BUSINESS_DETAIL_ID, mBusinessId)
					.commit();
		} else if ((getIntent().getAction()) != null) {
			Uri data = getIntent().getData();
			mBusinessId = (new File(data.getPath())).getName();
		} else {
			mBusinessId = PreferenceManager.getDefaultSharedPreferences(this)
					.getString(KEY_PREFERENCE_BUSINESS_DETAIL_ID, null);
		}
		super.onCreate(savedInstanceState);
		mUploadType = 2;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			// When granted, the call goes back to the fragment. When denied on API 23+ and the
			// system still allows a rationale, a dialog explains why, and its OK button asks
			// again. If no rationale may be shown, nothing more happens.
			case REQUEST_PERMISSION_PHONE_CALL:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					NewBusinessDetailFragment f = mWeakReference.get();
					f.makeCall();
				} else {
					if (Build.VERSION.SDK_INT >= 23) {
						if (shouldShowRequestPermissionRationale(Manifest.permission.CALL_PHONE)) {
							showMessageOKCancel(getResources().getString(R.string.permission_denied_phonecall),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											if (Build.VERSION.SDK_INT >= 23) {
												requestPermissions(new String[]{Manifest.permission.CALL_PHONE},
														REQUEST_PERMISSION_PHONE_CALL);
											}
										}
									});
						}
					}
				}
				break;
		}
	}

	@Override
	public void onDialogYesClick() {
		FragmentUtility fu = new FragmentUtility();
		fu.requestConcierge(this);
	}

	/**
	 * A no answer does nothing beyond the dialog closing.
	 */
	@Override
	public void onDialogNoClick() {
	}

	/**
	 * Cancel uses a null listener, so it only dismisses the dialog.
	 */
	private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
		new AlertDialog.Builder(NewBusinessDetailActivity.this)
				.setMessage(message)
				.setPositiveButton("OK", okListener)
				.setNegativeButton("Cancelar", null)
				.create()
				.show();
	}


}
