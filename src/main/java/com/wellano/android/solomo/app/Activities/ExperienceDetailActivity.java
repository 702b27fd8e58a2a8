/*
 * Hosts ExperienceDetailFragment and tells it which experience to load, using either a deep-link
 * Uri or the EXPERIENCE_ID extra. It follows photo uploads through EventBus: progress shows a
 * blocking dialog, and a finished or failed upload dismisses it. For "ex" uploads whose business
 * id matches mBusinessId, it also clears mPhotoUploadingFlag and then either reloads the fragment
 * or shows an error toast. Details from EventExperienceDetailsFinished are kept so onGroup can
 * start AvailabilityActivity with the experience and a group size.
 */
package com.wellano.android.solomo.app.Activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.wellano.android.solomo.app.Events.EventExperienceDetailsFinished;
import com.wellano.android.solomo.app.Events.EventPhotoUploadError;
import com.wellano.android.solomo.app.Events.EventPhotoUploadFinished;
import com.wellano.android.solomo.app.Events.EventPhotoUploadProgress;
import com.wellano.android.solomo.app.Models.ModelExperience;
import com.wellano.android.solomo.app.R;

import java.lang.ref.WeakReference;

public class ExperienceDetailActivity extends SingleFragmentActivity implements
        AvailabilityDialog.OnGroupRequested {
    public static final String EXPERIENCE_ID = "ExperienceDetailActivity.experienceId";

    private ModelExperience mExperience;
    private ProgressDialog loading;

    /**
     * Set in createFragment and checked with get() before each use, so a collected fragment is
     * skipped.
     */
    WeakReference<ExperienceDetailFragment> mWeakReference;

    public void onEventMainThread(EventExperienceDetailsFinished event) {
        if (event.mFlagOk) {
            mExperience = event.mExperience;
        }
    }

    /**
     * The dialog appears on any progress event, whatever its type, but the uploading flag is set
     * only for an "ex" upload whose business id matches.
     */
    public void onEventMainThread(EventPhotoUploadProgress eventProgress) {

        if (!loading.isShowing()) loading.show();

        if (eventProgress.mUploadParameters.mType.equals("ex")) {

            // A null id on either side never matches, so uploads for other experiences leave the
            // flag alone.
            if (mBusinessId != null && eventProgress.mUploadParameters.mBusinessId != null && mBusinessId.equals(eventProgress.mUploadParameters.mBusinessId)) {
                mPhotoUploadingFlag = true;


            }
        }
    }

    public void onEventMainThread(EventPhotoUploadFinished eventFinished) {
        if (loading.isShowing()) loading.dismiss();

        if (eventFinished.mParameters.mType.equals("ex")) {
            if (mBusinessId != null && eventFinished.mParameters.mBusinessId != null && mBusinessId.equals(eventFinished.mParameters.mBusinessId)) {
                mPhotoUploadingFlag = false;

                if (eventFinished.mFlagOK) {
                    if (mWeakReference != null) {
                        if (mWeakReference.get() != null) {
                            // Reloading makes the fragment fetch the experience again so the new
                            // photo appears.
                            mWeakReference.get().reloadExperience();
                        }
                    }

                    AlertDialog dialog = new AlertDialog.Builder(this, R.style.MiDialog)
                            .setMessage("Se ha subio tu foto")
                            .setPositiveButton("Ok", null)
                            .create();
                    dialog.show();


                }
            }
        }
    }

    public void onEventMainThread(EventPhotoUploadError eventPhotoUploadError) {
        if (loading.isShowing()) loading.dismiss();

        // This matches on photo type "ex", as the other handlers do.
        if (mBusinessId != null && eventPhotoUploadError.mBusinessId != null && mBusinessId.equals(eventPhotoUploadError.mBusinessId) && eventPhotoUploadError.mPhotoType.equals("ex")) {
            mPhotoUploadingFlag = false;
            Toast.makeText(this, getString(R.string.unrecoverable_error_during_photo_upload), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected Fragment createFragment() {

        ExperienceDetailFragment fragment = new ExperienceDetailFragment();
        mWeakReference = new WeakReference<>(fragment);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        intent.getAction();
        Uri data = intent.getData();

        String experienceId = intent.getStringExtra(EXPERIENCE_ID);

        // Built here, and every upload handler uses it, so those handlers depend on onCreate
        // having run first.
        loading = new ProgressDialog(this);
        loading.setCanceledOnTouchOutside(false);
        loading.setCancelable(false);
        loading.setMessage("Cargando imágen");

        String idStr;
        // Without a fragment from createFragment the activity finishes, though the lines after the
        // if chain still run.
        if (mWeakReference == null){
            finish();
        } else if (mWeakReference.get() != null){
            if (data != null) {
                // For an https Uri, the last path segment is taken as a slug; for any other scheme
                // it is taken as the experience id. A path ending in beach-tour calls
                // setSlug("beach-tour").
                if (data.getScheme().equals("https")) {
                    idStr = data.getLastPathSegment();
                    mWeakReference.get().setSlug(idStr);
                } else {
                    idStr = data.getLastPathSegment();
                    mWeakReference.get().setExperienceId(idStr);
                }
            } else if (experienceId != null) {
                mWeakReference.get().setExperienceId(experienceId);
            }
        }
        // Taken only from the extra, so for a deep-link launch it stays null and upload events
        // never match this activity.
        mBusinessId = experienceId;
        mUploadType = 7;
    }

    @Override
    public void onGroup(String group) {
        // The group string must be numeric, or Integer.valueOf throws; "4" gives 4 guests. Until
        // experience details have arrived, the request does nothing.
        int groupNumber = Integer.valueOf(group);
        if (mExperience != null) {
            Intent i = new Intent(this, AvailabilityActivity.class);
            i.putExtra("AvailabilityActivity.experience", mExperience);
            i.putExtra("AvailabilityActivity.guests", groupNumber);
            startActivity(i);
        }
    }
}
