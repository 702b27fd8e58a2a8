/*
 * Shows a local photo in a dialog so the user can confirm, rotate or cancel it before upload. One
 * of the two setup methods must run before the dialog is built: setupPhotoUpload selects a plain
 * upload, and setupShareUpload selects a chat share upload and stores a cancel callback. The OK
 * button hands all stored values, plus the quarter-turn count, to PhotoRequestService. Cancel and
 * Back notify the callback only for share uploads.
 */
package com.wellano.android.solomo.app.Activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.wellano.android.solomo.app.PhotoRequestService;
import com.wellano.android.solomo.app.R;

public class PhotoPreviewUploadDialogFragment extends DialogFragment {
    String mPhotoUUID;
    String mUserId;
    String mToken;
    String mLocalFilename;
    String mLatitude;
    String mLongitude;
    int mScreenOrientationHint;
    String mChatUserId;
    String mChatUserType;
    String mInputType;
    int mLastPhotoOrientationHint;
    String mBusinessId;
    private ImageView mImageView;
    String mChannelId;
    String mLocalMsgId;
    int mFromLibraryorLiveCameraValue;
    private boolean mPlainPhotoUploadFlag;
    private PhotoPreviewUploadInterface mCallback;
    /**
     * Number of clockwise quarter turns the user applied, from 0 to 3; it is reset to 0 each time
     * the dialog is built and is sent with the upload.
     */
    private int mUserRotation;
    /**
     * Prepares a plain photo upload; the chat fields and callback stay unset, so Cancel and Back
     * call nothing.
     */
    public void setupPhotoUpload(String photoUUID, String userId, String token, String localFilename,
                                 String lat, String lon, int screenOrientationHint,
                                 int lastPhotoOrientationHint, String businessId, String input_type, int fromLibraryorLiveCameravalue) {
        mPhotoUUID = photoUUID;
        mLocalFilename = localFilename;
        mUserId = userId;
        mToken = token;
        mLatitude = lat;
        mLongitude = lon;
        mScreenOrientationHint = screenOrientationHint;
        mLastPhotoOrientationHint = lastPhotoOrientationHint;
        mInputType = input_type;
        mFromLibraryorLiveCameraValue = fromLibraryorLiveCameravalue;
        this.mBusinessId = businessId;
        mPlainPhotoUploadFlag = true;
    }
    /**
     * Prepares a chat share upload; the local message id identifies the message both to the upload
     * service and to callback.userCancelled.
     */
    public void setupShareUpload(String photoUUID, String userId, String token, String localFilename,
                                 String lat, String lon, int screenOrientationHint,
                                 int lastPhotoOrientationHint, String businessId, int fromLibraryorLiveCameravalue,
                                 String chatUserId, String chatUserType,
                                 String channel_id, String localMsgId, PhotoPreviewUploadInterface callback)
    {
        mPhotoUUID = photoUUID;

        mLocalFilename = localFilename;
        mUserId = userId;
        mToken = token;
        mLatitude = lat;
        mLongitude = lon;
        mScreenOrientationHint = screenOrientationHint;
        mLastPhotoOrientationHint = lastPhotoOrientationHint;
        mFromLibraryorLiveCameraValue = fromLibraryorLiveCameravalue;
        this.mBusinessId = businessId;
        this.mPlainPhotoUploadFlag = false;
        mChannelId = channel_id;
        mChatUserId = chatUserId;
        mChatUserType = chatUserType;
        mLocalMsgId = localMsgId;
        this.mCallback = callback;
    }
    /**
     * Zero duration with fill-after applies the turn instantly and keeps it. Only the displayed
     * view is turned; the file is not changed here.
     */
    private void rotate(float fromDegrees, float toDegrees, ImageView inputImageView)
    {
        float pivotX = 0.5f;
        float pivotY = 0.5f;
        RotateAnimation rotateAnim = new RotateAnimation(
                fromDegrees,
                toDegrees,
                Animation.RELATIVE_TO_SELF, pivotX,
                Animation.RELATIVE_TO_SELF, pivotY);

        rotateAnim.setDuration(0);
        rotateAnim.setFillAfter(true);

        inputImageView.startAnimation(rotateAnim);

    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View v = inflater.inflate(R.layout.photo_preview_upload_dialog_fragment, null);
        Button OKButton = (Button) v.findViewById(R.id.photoUploadOKButton);
        Button CancelButton = (Button) v.findViewById(R.id.photoUploadCancelButton);
        EditText titleEditText = (EditText) v.findViewById(R.id.photoTitleEditText);
        titleEditText.setVisibility(View.GONE);
        Button RotateButton = (Button) v.findViewById(R.id.rotateButton);
        mUserRotation = 0;
        RotateButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Turns a further 90 degrees from the current angle. For example, after two turns
                // it goes from 180 to 270 and the count becomes 3; the fourth turn ends at 360 and
                // the count wraps to 0.
                float baseAngle = 0.0f;
                baseAngle += mUserRotation*90.0f;
                rotate(baseAngle, baseAngle + 90.0f, mImageView);
                mUserRotation += 1;
                if (mUserRotation >= 4)
                    mUserRotation = 0;
            }
        });
        builder.setView(v);
        mImageView = (ImageView) v.findViewById(R.id.photoImageView);
        // The stored path is turned into a file URI for the image loader.
        ImageLoader.getInstance().displayImage("file:///" + mLocalFilename, mImageView);
        final Dialog dialog = builder.create();
        OKButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPlainPhotoUploadFlag) {
                   PhotoRequestService.startActionPhotoUpload(getActivity().getApplicationContext(), mPhotoUUID, mUserId, mToken, mLocalFilename, mLatitude, mLongitude, mScreenOrientationHint, mLastPhotoOrientationHint, mBusinessId, mInputType, mFromLibraryorLiveCameraValue, mUserRotation);
               }
               else {
                    // String.valueOf on a null message id yields the text "null".
                    PhotoRequestService.startActionPhotoShareUpload(getActivity().getApplicationContext(), mPhotoUUID, mUserId, mToken, mLocalFilename, mLatitude, mLongitude, mScreenOrientationHint, mLastPhotoOrientationHint, mChannelId, mChatUserId, mChatUserType, String.valueOf(mLocalMsgId), mFromLibraryorLiveCameraValue, mUserRotation);
                }
                dialog.dismiss();
            }
        });
        CancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if ((!mPlainPhotoUploadFlag) && (mCallback != null)) {
                    mCallback.userCancelled(mLocalMsgId);
                }
                dialog.dismiss();
            }
        });
        // Touching outside does not dismiss, so the only exits are OK, Cancel and Back.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                int action = event.getAction();
                // Back notifies the share callback only on key release, so one press is reported
                // once. Returning false lets the dialog's default back handling still dismiss it.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (action == KeyEvent.ACTION_UP) {
                        if ((!mPlainPhotoUploadFlag) && (mCallback != null)) {
                            mCallback.userCancelled(mLocalMsgId);
                        }
                    }
                }
                return false;
            }
        });
        return dialog;
    }

}
