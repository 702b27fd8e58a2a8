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

/**
 * This class pops up a dialog asking whether to use the concierge now
 */
public class ConciergeDecisionDialogFragment extends DialogFragment {

    ConciergeDecisionListener mListener;

    /**
     * A host that does not implement the listener is only logged; both buttons then do nothing.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (ConciergeDecisionListener) activity;
        } catch (ClassCastException e) {
            Log.i("TAG", " must implement listener");
        }
    }



    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)  {
        // Use the Builder class for convenient dialog construction

        super.onCreate(savedInstanceState);
        // Each button forwards to the listener only when one was attached, so the dialog still
        // closes without a callback.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.use_concierge_now_question)
            .setPositiveButton(R.string.OK_button, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    if (mListener != null) {
                        mListener.onDialogYesClick();
                }
                }
            })
           .setNegativeButton(R.string.Cancel_button, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    if (mListener != null) {
                        mListener.onDialogNoClick();
                    }
                }
            });
        // Create the AlertDialog object and return it
        return builder.create();



    }

    /* Interface that defines event callback methods which can then be used by the hosting activities */
    /* These events are the onDialogYesClick() and onDialogNoClick() methods */
    public interface ConciergeDecisionListener {
        public void onDialogYesClick();
        public void onDialogNoClick();

    }
}
