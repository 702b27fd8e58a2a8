/*
 * A dialog with Save, Redeem and Cancel buttons that forwards the choice to the
 * DealOptionsInterface given through setCallback. Each button first dismisses the dialog and then
 * calls the callback when one is set.
 */
package com.wellano.android.solomo.app.Activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.wellano.android.solomo.app.R;

public class DealOptionsDialogFragment extends DialogFragment {
    /**
     * Class that shows options for deal: Redeem and Save
     */

    // use interface to call back to parent
    DealOptionsInterface mCallback;
    /**
     * Must be set before the dialog is shown. The callback is not kept in saved state, so a
     * recreated dialog has none and its buttons only dismiss.
     */
    public void setCallback(DealOptionsInterface callback) {
        mCallback = callback;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.deal_options_dialog_fragment, null);
        Button RedeemButton = (Button)view.findViewById(R.id.dealOptionsRedeemButton);
        Button CancelButton = (Button)view.findViewById(R.id.dealOptionsCancelButton);
        Button SaveButton = (Button)view.findViewById(R.id.dealOptionsSaveButton);
        builder.setView(view);

        // The dialog is created before the listeners are attached, so each listener can capture it
        // and dismiss it.
        final Dialog dialog = builder.create();

        SaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                if (mCallback != null) mCallback.onSave();
            }
        });

        RedeemButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                if (mCallback != null) mCallback.onRedeem();
            }
        });

        CancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                if (mCallback != null) mCallback.onCancel();
            }
        });

        return dialog;
    }
}
