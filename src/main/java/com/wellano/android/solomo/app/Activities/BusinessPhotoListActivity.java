/*
 * Hosts a photo list fragment for one business, passing it the photos string from the launching
 * intent. It reacts to photo upload events with a progress dialog. Progress events show the
 * dialog, and finish or error events dismiss it. The upload flag changes only when an event's
 * business id matches this screen's and its type is the one each handler checks.
 */
package com.wellano.android.solomo.app.Activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.wellano.android.solomo.app.R;
import com.wellano.android.solomo.app.Events.EventPhotoUploadError;
import com.wellano.android.solomo.app.Events.EventPhotoUploadFinished;
import com.wellano.android.solomo.app.Events.EventPhotoUploadProgress;

import java.lang.ref.WeakReference;

public class BusinessPhotoListActivity extends SingleFragmentActivity {
	/**
	 * Weak so the activity does not hold the fragment alive; setPhotos is skipped when the
	 * reference is unset or cleared.
	 */
	private WeakReference<BusinessPhotoListFragment> mWeakReference;
	/**
	 * Not cancelable by touch or back, so it stays up until a finish or error event dismisses it.
	 */
	private ProgressDialog loading;
	public final static String EXTRA_PHOTOS = "BusinessPhotoListActivity.photos";
	public final static String EXTRA_BUSINESS_ID = "BusinessPhotoListActivity.id";

	/**
	 * The dialog is shown for any progress event, whatever its business, while the flag is set
	 * only for a matching type and business id.
	 */
	public void onEventMainThread(
			final EventPhotoUploadProgress eventProgress) {
		if (!loading.isShowing())
			loading.show();

		if (eventProgress.mUploadParameters.mType.equals("ex")) {
			if (mBusinessId != null
					&& eventProgress.mUploadParameters.mBusinessId != null) {
				if(mBusinessId.equals(eventProgress.mUploadParameters.mBusinessId)){
					mPhotoUploadingFlag = true;
				}
			}
		}
	}

	public void onEventMainThread(final EventPhotoUploadFinished eventFinished) {
		if (loading.isShowing())
			loading.dismiss();

		if (eventFinished.mParameters.mType.equals("ex")) {
			if (mBusinessId != null
					&& eventFinished.mParameters.mBusinessId != null) {
				if(mBusinessId.equals(eventFinished.mParameters.mBusinessId)){
					mPhotoUploadingFlag = false;

					if(eventFinished.mFlagOK){
						if(mWeakReference!=null && mWeakReference.get()!=null){
						}
						
						new AlertDialog.Builder(this, R.style.MiDialog)
						.setMessage("Se ha subio tu foto")
						.setPositiveButton("Ok", null)
						.create()
						.show();
					}
				}
			}
		}
	}

	/**
	 * This handler checks the business id before the photo type and reports the failure in a long
	 * toast.
	 */
	public void onEventMainThread(final EventPhotoUploadError eventPhotoUploadError){
		if(loading.isShowing()){
			loading.dismiss();
		}

		if(mBusinessId != null && eventPhotoUploadError.mBusinessId!=null){
			if(mBusinessId.equals(eventPhotoUploadError.mBusinessId)){
				if(eventPhotoUploadError.mPhotoType.equals("b")){
					mPhotoUploadingFlag = false;
					Toast.makeText(this, 
							getString(R.string.unrecoverable_error_during_photo_upload), Toast.LENGTH_LONG).show();
				}
				
			}
		}
	}


	@Override
	protected Fragment createFragment() {
		BusinessPhotoListFragment fragment = new BusinessPhotoListFragment();
		mWeakReference = new WeakReference<BusinessPhotoListFragment>(fragment);
		return fragment;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		Intent intent = getIntent();
		super.onCreate(savedInstanceState);

		loading = new ProgressDialog(this);
		loading.setCanceledOnTouchOutside(false);
		loading.setCancelable(false);
		loading.setMessage("Cargando imágen");

		// Both extras are needed; if either is missing, the fragment gets no photos and the
		// business id is left unchanged.
		if (intent.hasExtra(EXTRA_PHOTOS)
				&& intent.hasExtra(EXTRA_BUSINESS_ID)) {

			String photos = intent.getStringExtra(EXTRA_PHOTOS);
			mBusinessId = intent.getStringExtra(EXTRA_BUSINESS_ID);

			if (mWeakReference != null && mWeakReference.get() != null) {
				mWeakReference.get().setPhotos(photos);
			}
		}
		
		mUploadType = 2;
	}
}
