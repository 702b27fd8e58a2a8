/*
 * Builds a dialog that previews an uploaded photo and collects two text fields, then passes them
 * with the photo id and session token to PhotoRequestService. The photo link and id are held only
 * in fields. They are therefore written to the saved state and read back in onCreateDialog when
 * the dialog is recreated.
 */
package com.wellano.android.solomo.app.Activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.wellano.android.solomo.app.PhotoRequestService;
import com.wellano.android.solomo.app.R;

/**
 * Offered after a business photo has been uploaded: shows the photo and lets the user give it a
 * title and a description, which PhotoRequestService sends (photos/update_text). setPhotoInfo
 * must be called before showing it. Leaving both fields empty sends nothing.
 */
public class PhotoAddTextDialogFragment extends DialogFragment {

    private String mPhotoLink;
    private String mPhotoId;

    public void setPhotoInfo(String photoLink, String photoId) {
        mPhotoLink = photoLink;
        mPhotoId = photoId;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A recreated DialogFragment starts with empty fields and setPhotoInfo is not called
        // again, so the values must travel in the bundle.
        outState.putString("photoLink", mPhotoLink);
        outState.putString("photoId", mPhotoId);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            mPhotoLink = savedInstanceState.getString("photoLink");
            mPhotoId = savedInstanceState.getString("photoId");
        }
        // Inflated without a parent, because the AlertDialog places the view through setView.
        View v = getActivity().getLayoutInflater().inflate(R.layout.photo_add_text_dialog_fragment, null);
        ImageView photo = (ImageView) v.findViewById(R.id.photoTextImageView);
        final EditText title = (EditText) v.findViewById(R.id.photoTextLine1EditText);
        final EditText description = (EditText) v.findViewById(R.id.photoTextLine2EditText);
        title.setHint(R.string.photo_title_hint);
        description.setHint(R.string.photo_description_hint);
        // Without a link the image view is left empty, but the text can still be sent.
        if (mPhotoLink != null) {
            ImageLoader.getInstance().displayImage(mPhotoLink, photo);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.photo_add_text_title)
                .setView(v)
                .setPositiveButton(R.string.OK_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        String titleText = title.getText().toString().trim();
                        String descriptionText = description.getText().toString().trim();
                        // A missing id sends nothing. A single empty field does not stop the
                        // request: a title with a blank description is sent with an empty
                        // description.
                        if (mPhotoId == null || (titleText.length() == 0 && descriptionText.length() == 0)) {
                            return;
                        }
                        // The token is read at click time and is null when none is stored.
                        String token = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("remember_token", null);
                        PhotoRequestService.startActionUpdateText(getActivity().getApplicationContext(),
                                token, mPhotoId, titleText, descriptionText);
                    }
                })
                .setNegativeButton(R.string.Cancel_button, null);
        return builder.create();
    }
}
