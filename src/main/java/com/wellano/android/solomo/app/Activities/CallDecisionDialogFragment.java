package com.wellano.android.solomo.app.Activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

import com.wellano.android.solomo.app.Events.EventUserWantsToCall;
import com.wellano.android.solomo.app.R;

import de.greenrobot.event.EventBus;

/**
 * Asks whether to call a business; setText gives the question. Callers show it with the phone
 * number as the fragment tag. Yes posts EventUserWantsToCall, upon which the business screen that
 * listens for it places the call; when no screen listens (the newer business screen does not),
 * the phone's dialer is opened with the number from the tag instead.
 */
public class CallDecisionDialogFragment extends DialogFragment {

    /**
     * Kept across recreation through onSaveInstanceState, because setText is not called again
     * then.
     */
    private String mText;

    public void setText(String text) {
        mText = text;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("text", mText);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            mText = savedInstanceState.getString("text");
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(mText)
                .setPositiveButton(R.string.OK_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // A listening screen takes precedence. The dialer is only the fallback.
                        if (EventBus.getDefault().hasSubscriberForEvent(EventUserWantsToCall.class)) {
                            EventBus.getDefault().post(new EventUserWantsToCall());
                        } else if (getTag() != null) {
                            // ACTION_DIAL opens the dialer with the number filled in and does not
                            // place the call.
                            Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + getTag()));
                            try {
                                startActivity(dialIntent);
                            } catch (ActivityNotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                })
                .setNegativeButton(R.string.Cancel_button, null);
        return builder.create();
    }
}
