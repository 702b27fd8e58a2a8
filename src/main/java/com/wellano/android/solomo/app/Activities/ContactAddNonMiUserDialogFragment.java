/*
 * Dialog form for adding a contact who is not an app user. newInstance stores whether the
 * not-found message should be shown, and setContactInfo prefills the three fields before the
 * dialog is shown. The OK button gets its own click handler once the dialog is shown, so the
 * dialog stays open while the input fails the check. Only a valid entry starts the service call
 * and dismisses the dialog.
 */
package com.wellano.android.solomo.app.Activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.wellano.android.solomo.app.ContactHelperIntentService;
import com.wellano.android.solomo.app.R;

/**
 * Adds a contact who is not an app user, from a name, an email and a phone
 * (ContactHelperIntentService, ab_contact_add); the service answers with
 * EventContactAddNonMiUserFinished. When opened because a contact search found nobody
 * (newInstance(true)), it says so, quoting the searched text. setContactInfo fills the fields.
 */
public class ContactAddNonMiUserDialogFragment extends DialogFragment {

    private static final String ARG_FROM_SEARCH = "from_search";

    /**
     * Prefill values only. They are not put in the instance state, so a recreated dialog starts
     * with empty fields and no not-found message.
     */
    private String mName;
    private String mEmail;
    private String mPhone;

    public static ContactAddNonMiUserDialogFragment newInstance(boolean fromSearch) {
        ContactAddNonMiUserDialogFragment fragment = new ContactAddNonMiUserDialogFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_FROM_SEARCH, fromSearch);
        fragment.setArguments(args);
        return fragment;
    }

    public void setContactInfo(String name, String email, String phone) {
        mName = name;
        mEmail = email;
        mPhone = phone;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Missing arguments, as when the fragment is made with its constructor, count as not
        // coming from a search.
        boolean fromSearch = getArguments() != null && getArguments().getBoolean(ARG_FROM_SEARCH, false);

        View v = getActivity().getLayoutInflater().inflate(R.layout.contact_add_non_mi_user_dialog_fragment, null);
        TextView message = (TextView) v.findViewById(R.id.addContactAboutTextView);
        final EditText name = (EditText) v.findViewById(R.id.addContactField1NameEditText);
        final EditText email = (EditText) v.findViewById(R.id.addContactField2EmailEditText);
        final EditText phone = (EditText) v.findViewById(R.id.addContactField3PhoneEditText);
        name.setHint(R.string.add_contact_name_hint);
        email.setHint(R.string.add_contact_email_hint);
        phone.setHint(R.string.add_contact_phone_hint);
        name.setText(mName);
        email.setText(mEmail);
        phone.setText(mPhone);

        // The searched text arrives in mName; when it is absent, or the dialog did not come from a
        // search, the message view is removed from the layout.
        if (fromSearch && mName != null && mName.length() > 0) {
            message.setText(getString(R.string.add_contact_not_found_format, mName));
        } else {
            message.setVisibility(View.GONE);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.add_contact_title)
                .setView(v)
                .setPositiveButton(R.string.OK_button, null)
                .setNegativeButton(R.string.Cancel_button, null);
        // The builder gets no OK listener, because a builder listener would close the dialog on
        // every press, invalid input included.
        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                // The button is replaced only after the dialog is shown, because getButton gives
                // the button only once the dialog is showing; hence the OnShowListener.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        String nameText = name.getText().toString().trim();
                        String emailText = email.getText().toString().trim();
                        String phoneText = phone.getText().toString().trim();
                        // A name and one way to reach the contact are needed.
                        if (nameText.length() == 0 || (emailText.length() == 0 && phoneText.length() == 0)) {
                            // Refused input, for example an email with no name, gets a centred
                            // toast and the dialog stays open; a name with only a phone passes.
                            Toast toast = Toast.makeText(getActivity(), getString(R.string.add_contact_fields_required), Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                            return;
                        }
                        // Trimmed texts are sent, and a field left blank goes as an empty string.
                        ContactHelperIntentService.startActionAddContact(getActivity().getApplicationContext(),
                                nameText, emailText, phoneText);
                        dialog.dismiss();
                    }
                });
            }
        });
        return dialog;
    }
}
