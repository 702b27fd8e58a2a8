/*
 * Reads the photo path, source and upload type from the fragment arguments once in onCreate, then
 * shows a preview that the rotate button turns in 90-degree steps. Only the chosen number of
 * quarter turns is kept; the file itself is not changed here. Upload reads the signed-in user, the
 * token and the last position from the default preferences and starts the service. It sends the
 * turn count along with the display rotation, then closes the screen at once without waiting for
 * the upload to finish.
 */
package com.wellano.android.solomo.app.Activities;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.wellano.android.solomo.app.PhotoRequestService;
import com.wellano.android.solomo.app.R;
import com.wellano.android.solomo.app.SolomoApi.SolomoApiConstant;

import java.util.UUID;

/**
 * The screen of PhotoEditActivity: shows a local photo (argument PhotoEditActivity.EXTRA_PATH),
 * lets the user turn it by quarter turns and then uploads it through PhotoRequestService with the
 * source (EXTRA_SOURCE, SolomoApiConstant.PHOTO_FRESH_CAMERA_VALUE or PHOTO_FROM_LIBRARY_VALUE)
 * and the upload type (EXTRA_TYPE, one of SolomoApiConstant.PHOTO_TYPE_*, plain when absent).
 * Uploading finishes the activity with RESULT_OK; Up and Back leave it with RESULT_CANCELED.
 */
public class PhotoEditFragment extends BaseFragment {

    private String mPhotoPath;
    private int mSource;
    private String mType;
    // quarter turns chosen by the user, 0 to 3, sent with the upload
    private int mUserRotation;
    private ImageView mImageView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        Bundle args = getArguments();
        if (args != null) {
            mPhotoPath = args.getString(PhotoEditActivity.EXTRA_PATH);
            mSource = args.getInt(PhotoEditActivity.EXTRA_SOURCE, SolomoApiConstant.PHOTO_FRESH_CAMERA_VALUE);
            mType = args.getString(PhotoEditActivity.EXTRA_TYPE);
        }
        // A missing type falls back to plain, just as a missing source already fell back to the
        // camera value above.
        if (mType == null) {
            mType = SolomoApiConstant.PHOTO_TYPE_PLAIN;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.photo_edit_fragment, container, false);

        Toolbar toolbar = (Toolbar) v.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mImageView = (ImageView) v.findViewById(R.id.photoEditImageView);
        if (mPhotoPath != null) {
            // The path is turned into a file URI for the image loader. Without a path the preview
            // stays empty and the upload button below is disabled.
            ImageLoader.getInstance().displayImage("file:///" + mPhotoPath, mImageView);
        }
        // Re-applies the chosen turns when the view is rebuilt while the fragment keeps its field.
        mImageView.setRotation(mUserRotation * 90.0f);

        Button rotate = (Button) v.findViewById(R.id.photoEditRotateButton);
        rotate.setText(R.string.photo_edit_rotate);
        rotate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cycles 0, 1, 2, 3 and back to 0. From 3, one more press gives (3 + 1) % 4 = 0,
                // the original orientation.
                mUserRotation = (mUserRotation + 1) % 4;
                mImageView.setRotation(mUserRotation * 90.0f);
            }
        });

        Button upload = (Button) v.findViewById(R.id.photoEditUploadButton);
        upload.setText(R.string.photo_edit_upload);
        upload.setEnabled(mPhotoPath != null);
        upload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                upload();
            }
        });
        return v;
    }

    private void upload() {
        Activity activity = getActivity();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        String userId = prefs.getString("id", null);
        // Without a stored user id nothing is uploaded, and the host shows its login dialog
        // instead. The host must be a SingleFragmentActivity.
        if (userId == null) {
            ((SingleFragmentActivity) activity).showLoginDialog();
            return;
        }
        String token = prefs.getString("remember_token", null);
        String latitude = prefs.getString("solomo.app.current_latitude", null);
        String longitude = prefs.getString("solomo.app.current_longitude", null);
        // The screen's current rotation is sent alongside the user's turns.
        int displayRotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        // A fresh random UUID is generated for each upload. The latitude and longitude are null
        // when no position was stored.
        PhotoRequestService.startActionPhotoUpload(activity.getApplicationContext(),
                UUID.randomUUID().toString(), userId, token, mPhotoPath, latitude, longitude,
                displayRotation, 0, null, mType, mSource, mUserRotation);
        // RESULT_OK only means the upload was started.
        activity.setResult(Activity.RESULT_OK);
        activity.finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Returning true stops the default Up handling after the cancel result is set.
            getActivity().setResult(Activity.RESULT_CANCELED);
            getActivity().finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
