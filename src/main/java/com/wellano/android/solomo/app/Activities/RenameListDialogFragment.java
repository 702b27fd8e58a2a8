/*
 * Shows a dialog with a text field prefilled with a list's current name, and on OK asks
 * UserAccountService to rename the list using the stored remember token. The name and id from
 * setup are written to the instance state and read back when the dialog is rebuilt, so they
 * survive recreation. Blank input shows a centred toast instead of a request. The dialog closes in
 * every case, because AlertDialog buttons dismiss it.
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

import com.wellano.android.solomo.app.R;
import com.wellano.android.solomo.app.UserAccountService;

/**
 * Lets the user rename one of their favourite lists; setup must be called before showing it. The
 * service answers with EventRenameListFinished after storing the lists in "favorites_blob_v2".
 */
public class RenameListDialogFragment extends DialogFragment {

    private String mListName;
    private String mListId;

    /**
     * Nothing is checked here: a null id later skips the request, and a null name leaves the field
     * empty.
     */
    public void setup(String listName, String listId) {
        mListName = listName;
        mListId = listId;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("listName", mListName);
        outState.putString("listId", mListId);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Restored values take precedence over whatever setup supplied.
        if (savedInstanceState != null) {
            mListName = savedInstanceState.getString("listName");
            mListId = savedInstanceState.getString("listId");
        }
        View v = getActivity().getLayoutInflater().inflate(R.layout.rename_list_dialog_fragment, null);
        final EditText listName = (EditText) v.findViewById(R.id.renameListEditText);
        listName.setHint(R.string.list_name_hint);
        if (mListName != null) {
            listName.setText(mListName);
            // Puts the cursor after the prefilled name.
            listName.setSelection(mListName.length());
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.rename_list_title)
                .setView(v)
                .setPositiveButton(R.string.OK_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Trimmed before both checks, so "  Work " against the old name "Work"
                        // counts as unchanged, and spaces alone count as blank.
                        String name = listName.getText().toString().trim();
                        if (name.length() == 0) {
                            Toast toast = Toast.makeText(getActivity(), getString(R.string.list_name_required), Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                            return;
                        }
                        // An unchanged name needs no request.
                        if (mListId != null && !name.equals(mListName)) {
                            // A missing token is passed on as null; the application context is
                            // handed over so the request isn't bound to this dialog.
                            String token = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("remember_token", null);
                            UserAccountService.startActionFaveListRename(getActivity().getApplicationContext(), token, mListId, name);
                        }
                    }
                })
                .setNegativeButton(R.string.Cancel_button, null);
        return builder.create();
    }
}
