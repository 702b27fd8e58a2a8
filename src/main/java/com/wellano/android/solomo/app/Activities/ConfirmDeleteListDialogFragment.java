/*
 * Confirmation dialog for deleting a favourite list. The id and name given to setListInfo are
 * saved in the instance state and restored in onCreateDialog, so a recreated dialog keeps them. OK
 * reads the session token from preferences, asks UserAccountService to delete the list, and posts
 * EventDestroyListStarted marked with the object type Business.
 */
package com.wellano.android.solomo.app.Activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.wellano.android.solomo.app.Events.EventDestroyListStarted;
import com.wellano.android.solomo.app.R;
import com.wellano.android.solomo.app.UserAccountService;

import de.greenrobot.event.EventBus;

/**
 * Confirms deleting one of the user's favourite lists; setListInfo must be called before showing
 * it. OK starts the delete and posts EventDestroyListStarted; the service answers with
 * EventDestroyListFinished.
 */
public class ConfirmDeleteListDialogFragment extends DialogFragment {

    private String mListId;
    private String mListName;

    public void setListInfo(String listId, String listName) {
        mListId = listId;
        mListName = listName;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("listId", mListId);
        outState.putString("listName", mListName);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Restored values replace the fields, since a recreated fragment was built without a call
        // to setListInfo.
        if (savedInstanceState != null) {
            mListId = savedInstanceState.getString("listId");
            mListName = savedInstanceState.getString("listName");
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.DeleteListConfirmationTextFormat, mListName))
                .setPositiveButton(R.string.OK_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Without an id nothing is deleted and no event is posted, though the
                        // dialog still closes as usual for its button.
                        if (mListId == null) {
                            return;
                        }
                        // The token is null when no session is stored, and it is passed on as it
                        // is.
                        String token = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("remember_token", null);
                        UserAccountService.startActionFaveListDelete(getActivity().getApplicationContext(), token, mListId);
                        EventDestroyListStarted eventDestroyListStarted = new EventDestroyListStarted();
                        eventDestroyListStarted.mObjectType = "Business";
                        // Posted right after the service is started, without waiting for its
                        // answer.
                        EventBus.getDefault().post(eventDestroyListStarted);
                    }
                })
                .setNegativeButton(R.string.Cancel_button, null);
        return builder.create();
    }
}
