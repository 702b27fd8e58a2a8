/*
 * Shows a two-choice dialog, card or Oxxo, and reports the pick to its host through
 * OnPaymentSelected. onAttach sets the callback only when the host is a ReservationActivity, and
 * onDetach clears it. The button listeners call the callback and then close the dialog.
 */
package com.wellano.android.solomo.app.Activities;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.wellano.android.solomo.app.R;

public class PaymentMethodDialog extends DialogFragment {

    public interface OnPaymentSelected {

        public void onCardSelected();

        public void onOxxoSelected();

    }

    private String[] data;
    private OnPaymentSelected mCallback;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The null root is used because the AlertDialog supplies the parent when the view is set
        // on the builder.
        View view = getActivity().getLayoutInflater().inflate(R.layout.payment_method_dialog, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MiDialog);
        builder.setView(view);

        View btnTarjeta = view.findViewById(R.id.action_card);
        btnTarjeta.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no callback, a click does nothing and the dialog stays open, since dismiss
                // is only called after a callback.
                if (mCallback != null) {
                    mCallback.onCardSelected();
                    dismiss();
                }
            }
        });

        View btnOxxo = view.findViewById(R.id.action_oxxo);
        btnOxxo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mCallback != null) {
                    mCallback.onOxxoSelected();
                    dismiss();
                }
            }
        });


        builder.setTitle("Selecciona una forma de pago");
        return builder.create();
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);

        // Any other host leaves mCallback null, so neither button responds.
        if (activity instanceof ReservationActivity) {
            mCallback = (ReservationActivity) activity;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallback = null;
    }
}
