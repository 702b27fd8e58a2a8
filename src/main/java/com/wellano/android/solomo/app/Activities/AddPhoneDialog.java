/*
 * Shows a dialog that cannot be cancelled, asks for a phone number, and hands a valid number to
 * the hosting activity through OnPhoneAdded. The positive button's handler is installed in onShow,
 * so a failed check leaves the dialog open. The callback is set in onAttach only when the host is
 * SubmitCardActivity, and it is cleared in onDetach.
 */
package com.wellano.android.solomo.app.Activities;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.wellano.android.solomo.app.R;

public class AddPhoneDialog extends DialogFragment {

    private EditText editPhone;
    private OnPhoneAdded mCallback;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_phone, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MiDialog);

        builder.setView(view);
        editPhone = (EditText) view.findViewById(R.id.txtPhone);
        builder.setTitle("Ingresa tu número de teléfono");
        // The listener here is null and the real handler is set in onShow, because a listener
        // passed to the builder would dismiss the dialog even for an invalid number.
        builder.setPositiveButton(R.string.button_continue, null);

        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface) {

                Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                button.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {

                        String phone = editPhone.getText().toString();

                        if (validatePhone(phone)) {
                            // Without a host callback, a valid number does nothing and the dialog
                            // stays open.
                            if (mCallback != null) {
                                mCallback.onPhone(phone);
                                dialog.dismiss();
                            }
                        }
                    }
                });
            }
        });

        // Back presses and outside taps cannot close it; it closes only after a valid number
        // reaches the callback.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);

        if (activity instanceof SubmitCardActivity) {
            this.mCallback = (SubmitCardActivity)activity;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        this.mCallback = null; // avoid leaking the activity
    }

    /**
     * Empty text returns false with no message, fewer than 10 characters shows a toast and returns
     * false, and anything else is true. For example, 12345 is rejected and 5512345678 passes.
     */
    private boolean validatePhone(String phoneText) {
        boolean valid = false;

        if (!phoneText.isEmpty()) {
            if (phoneText.length() < 10) {
                Toast.makeText(getActivity(), getString(R.string.error_inputting_profile_phone),
                        Toast.LENGTH_LONG).show();
            } else {
                valid =  true;
            }
        }

        return valid;
    }

    public interface OnPhoneAdded {

        void onPhone(String phone);

    }
}
