/*
 * Shows a one-field dialog for naming a new list. On OK it starts the list-create request in
 * UserAccountService and then announces it on the event bus. Both happen in the OK handler, in
 * that order, and the dialog does not wait for an answer.
 */
package com.wellano.android.solomo.app.Activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.wellano.android.solomo.app.Events.EventCreateListStarted;
import com.wellano.android.solomo.app.R;
import com.wellano.android.solomo.app.UserAccountService;

import de.greenrobot.event.EventBus;

/**
 * Asks for the name of a new favourite (saved businesses) list and creates it on the server with
 * the saved "remember_token". EventCreateListStarted is posted when the request is made; the
 * service answers with EventCreateListFinished, after storing the lists in "favorites_blob_v2".
 */
public class NewSavedListDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflated with no parent because the AlertDialog supplies the container through setView.
        View v = getActivity().getLayoutInflater().inflate(R.layout.new_saved_list_dialog_fragment, null);
        final EditText listName = (EditText) v.findViewById(R.id.newListNameEditText);
        listName.setHint(R.string.list_name_hint);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.new_list_title)
                .setView(v)
                .setPositiveButton(R.string.OK_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        String name = listName.getText().toString().trim();
                        // AlertDialog dismisses itself after any button click, so a blank name
                        // closes the dialog with only the toast and no request.
                        if (name.length() == 0) {
                            Toast toast = Toast.makeText(getActivity(), getString(R.string.list_name_required), Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                            return;
                        }
                        // The token is passed exactly as found, which is null when none is stored.
                        String token = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("remember_token", null);
                        UserAccountService.startActionFaveListCreate(getActivity().getApplicationContext(), token, name);
                        EventCreateListStarted eventCreateListStarted = new EventCreateListStarted();
                        // The object type marks the new list as a list of businesses for the
                        // event's listeners.
                        eventCreateListStarted.mObjectType = "Business";
                        EventBus.getDefault().post(eventCreateListStarted);
                    }
                })
                .setNegativeButton(R.string.Cancel_button, null);
        return builder.create();
    }
}
