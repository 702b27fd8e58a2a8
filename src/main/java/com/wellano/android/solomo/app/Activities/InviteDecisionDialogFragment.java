/*
 * Shows a three-button alert for a chat invite and reports accept or decline to the host activity.
 * onAttach casts the host to InviteDialogListener, the positive and negative buttons call that
 * listener, and the neutral button only closes the dialog. InviteListActivity implements the
 * listener and forwards each call to its InviteListFragment.
 */
package com.wellano.android.solomo.app.Activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.util.Log;

import com.wellano.android.solomo.app.R;

public class InviteDecisionDialogFragment extends DialogFragment {
    /**
     * The host activity must implement these callbacks to receive the accept and decline choices.
     * There is no callback for the neutral button.
     */
    public interface InviteDialogListener {
        void onDialogPositiveClick();
        void onDialogNegativeClick();
    }

    /**
     * Set in onAttach. It stays null when the host does not implement InviteDialogListener, and
     * both button handlers check for that.
     */
    InviteDialogListener mListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Keep the host as listener so we can send events to it
            mListener = (InviteDialogListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, only log it
            Log.i("TAG", " must implement NoticeDialogListener");
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.DialogInviteDecisionTitle)
                .setPositiveButton(R.string.DialogInviteDecisionOK, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        // Without a listener a click only closes the dialog, because AlertDialog
                        // buttons dismiss it after their handler returns.
                        if ( mListener!= null) {
                            mListener.onDialogPositiveClick();
                        }

                    }
                })
                .setNegativeButton(R.string.DialogInviteDecisionDecline, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        if ( mListener!= null) {
                            mListener.onDialogNegativeClick();
                        }
                    }
                })
                .setNeutralButton(R.string.DialogInviteDecisionCancel,  new DialogInterface.OnClickListener()
                {
                    // The dismissal after the press is the only effect, so no callback reaches the
                    // host and the invite stays undecided.
                    public void onClick(DialogInterface dialog, int id)
                    {
                    }
                });


        // Create the AlertDialog object and return it
        return builder.create();
    }
}
