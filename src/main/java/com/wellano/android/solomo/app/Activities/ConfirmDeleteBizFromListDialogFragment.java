/*
 * Asks the user to confirm removing one business from a favorites list, showing its photo and a
 * message built from the list and business names. The caller sets the five values through
 * setBizInfo before showing the dialog. They are saved in onSaveInstanceState and read back in
 * onCreateDialog, so a recreated dialog still has them. OK starts the remove action in
 * UserAccountService with the stored session token and posts EventRemoveBizFromFaveListStarted,
 * and Cancel only dismisses.
 */
package com.wellano.android.solomo.app.Activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.wellano.android.solomo.app.Events.EventRemoveBizFromFaveListStarted;
import com.wellano.android.solomo.app.R;
import com.wellano.android.solomo.app.UserAccountService;

import de.greenrobot.event.EventBus;

public class ConfirmDeleteBizFromListDialogFragment extends DialogFragment {

    private String mBizName;
    private String mPhotoUrl;
    private String mBizId;
    private String mListId;
    private String mListName;

    /**
     * Must be called before the dialog is shown; the values live only in these fields until
     * onSaveInstanceState copies them.
     */
    public void setBizInfo(String photoUrl, String bizName, String bizId, String listId, String listName) {
        mBizName = bizName;
        mPhotoUrl = photoUrl;
        mBizId = bizId;
        mListId = listId;
        mListName = listName;

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read back in onCreateDialog.
        outState.putString("bizName", mBizName);
        outState.putString("photoUrl", mPhotoUrl);
        outState.putString("bizId", mBizId);
        outState.putString("listId", mListId);
        outState.putString("listName", mListName);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // A non-null bundle means the fragment was recreated; the new instance starts with null
        // fields, so the saved values fill them.
        if (savedInstanceState != null) {
            mBizName = savedInstanceState.getString("bizName");
            mPhotoUrl = savedInstanceState.getString("photoUrl");
            mBizId = savedInstanceState.getString("bizId");
            mListId = savedInstanceState.getString("listId");
            mListName = savedInstanceState.getString("listName");
        }

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());


        View v = getActivity().getLayoutInflater().inflate(R.layout.confirm_remove_business_from_list_dialog_fragment, null);
        Button OKButton = (Button)v.findViewById(R.id.removeBizFromListOKButton);
        Button CancelButton = (Button)v.findViewById(R.id.removeBizFromListCancelButton);
        TextView confirmationTextView = (TextView)v.findViewById(R.id.removeBizConfirmationTextView);

        // get the string format from resources
        String favorites_format = getString(R.string.RemoveBizFromListConfirmationTextFormat);
        // The format receives the list name first and the business name second.
        String output = String.format(favorites_format, mListName, mBizName);

        confirmationTextView.setText(output);
        builder.setView(v);

        ImageView imageView = (ImageView) v.findViewById(R.id.bizImageView);

        ImageLoader.getInstance().displayImage(mPhotoUrl, imageView);

        // Create the AlertDialog object and return it
        final Dialog dialog = builder.create();

        // OK removes the business from the list
        OKButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The token is read at click time; if none is stored, null is passed on to the
                // service.
                SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getActivity());
                String token = SP.getString("remember_token", null);


                UserAccountService.startActionFaveListRemoveBiz(getActivity().getApplicationContext(),token,mListId, mBizId);
                EventRemoveBizFromFaveListStarted eventRemoveBizFromFaveListStarted = new EventRemoveBizFromFaveListStarted();
                // Posted right after the service is asked to start, so it marks the start of the
                // removal, not its outcome.
                EventBus.getDefault().post(eventRemoveBizFromFaveListStarted);
                // The buttons are views in the custom layout, not builder buttons, so the dialog
                // does not close on its own and each listener dismisses it.
                dialog.dismiss();
            }
        });

        CancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });


        return dialog;
    }
}
