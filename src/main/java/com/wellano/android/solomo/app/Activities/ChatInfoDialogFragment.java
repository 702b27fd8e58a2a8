/*
 * Dialog that renames a chat channel. setup stores the current name and channel id, and
 * onCreateDialog shows the name in an edit field with OK and Cancel buttons taken from the
 * inflated layout. OK sends the trimmed new name, with the user's ids and token from default
 * shared preferences, to ChatServerIntentService.startActionRenameChannel. The name and channel id
 * are written in onSaveInstanceState and read back in onCreateDialog, so a recreated dialog keeps
 * them.
 */
package com.wellano.android.solomo.app.Activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.wellano.android.solomo.app.ChatServerIntentService;
import com.wellano.android.solomo.app.R;

import java.util.HashMap;

// ***** THIS DIALOG ONLY ALLOWS US TO RENAME THE CHANNEL
public class ChatInfoDialogFragment extends DialogFragment {

    private String mName;
    private String mChannelId;

    /**
     * Call this before the dialog is first shown, because on a first creation there is no saved
     * bundle to fill the fields.
     */
    public void setup(String inputName, String inputChannelId) {

        mName = inputName;
        mChannelId = inputChannelId;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // When the dialog is recreated, the fields come from the bundle written by
        // onSaveInstanceState under the same keys.
        if (savedInstanceState != null) {
            mName = savedInstanceState.getString("name");
            mChannelId = savedInstanceState.getString("channel_id");
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        LayoutInflater layoutInflater = getActivity().getLayoutInflater();
        final View v = layoutInflater.inflate(R.layout.chat_info_dialog_fragment, null);

        final Button OKButton = (Button) v.findViewById(R.id.chatChannelOKButton);
        Button CancelButton = (Button) v.findViewById(R.id.chatChannelCancelButton);

        final EditText channelName = (EditText) v.findViewById(R.id.chatChannelName);
        channelName.setText(mName);

        builder.setView(v);

        // Create the AlertDialog object and return it
        final Dialog dialog = builder.create();

        // These buttons come from the custom layout rather than from the builder, so each listener
        // must dismiss the dialog itself.
        OKButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // an empty name is ignored
                String newName = channelName.getText().toString().trim();
                // A blank or whitespace-only name sends nothing and leaves the dialog open.
                if (newName.length() != 0) {

                    HashMap<String, String> parameters = new HashMap<>();

                    // Each value is null if its preference key was never stored, and it is put
                    // into the map as is.
                    String ChatUserId = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("chat_user_id", null);
                    String ChatUserType = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("chat_user_type", null);
                    String SessionToken = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("remember_token", null);
                    String UserId = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("id", null);

                    parameters.put("chat_user_id", ChatUserId);
                    parameters.put("chat_user_type", ChatUserType);
                    parameters.put("user_id", UserId);
                    parameters.put("token", SessionToken);
                    parameters.put("channel_id", mChannelId);
                    parameters.put("group_name", newName);

                    // The dialog closes right after this hand-off without waiting for any result
                    // from the service.
                    ChatServerIntentService.startActionRenameChannel(getActivity().getApplicationContext(), parameters);

                    dialog.dismiss();
                }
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

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read in onCreateDialog.
        outState.putString("name", mName);
        outState.putString("channel_id", mChannelId);
    }
}
