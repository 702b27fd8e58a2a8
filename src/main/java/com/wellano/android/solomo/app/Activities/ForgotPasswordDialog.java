/*
 * Builds an alert dialog with one email field, filled in beforehand with the last email saved
 * under SolomoSessionInfo.KEY_EMAIL_PREVIOUS when there is one. Send passes the trimmed address to
 * the host activity through OnMailSelected.
 */
package com.wellano.android.solomo.app.Activities;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.wellano.android.solomo.app.R;
import com.wellano.android.solomo.app.SolomoApi.SolomoSessionInfo;

/**
 * Asks for the email of the account whose password was forgotten and hands it to the host
 * activity, which must implement OnMailSelected.
 */
public class ForgotPasswordDialog extends DialogFragment {

    /**
     * onMail only ever receives a trimmed, non-empty address.
     */
    public interface OnMailSelected {
        void onMail(String email);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflated with a null parent because the AlertDialog takes the view through setView.
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.forgot_password_dialog, null, false);
        final EditText emailText = (EditText) v.findViewById(R.id.forgotPasswordEmail);
        emailText.setHint(R.string.new_login_email_hint);
        // The email variation brings up a keyboard suited to addresses.
        emailText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        String previousEmail = PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getString(SolomoSessionInfo.KEY_EMAIL_PREVIOUS, null);
        if (previousEmail != null) {
            emailText.setText(previousEmail);
        }

        return new AlertDialog.Builder(getActivity(), R.style.MiDialog)
                .setTitle(R.string.forgot_password_title)
                .setMessage(R.string.forgot_password_message)
                .setView(v)
                .setPositiveButton(R.string.forgot_password_send, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String email = emailText.getText().toString().trim();
                        if (!email.isEmpty() && getActivity() instanceof OnMailSelected) {
                            ((OnMailSelected) getActivity()).onMail(email);
                        }
                    }
                })
                .setNegativeButton(R.string.Cancel_button, null)
                .create();
    }
}
