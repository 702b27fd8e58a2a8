/*
 * Collects optional Instagram and Snapchat user names in an alert dialog that cannot be cancelled,
 * and passes them to the host activity. Save passes the trimmed names to onNetworks, or calls
 * onCancelled when both are blank; Skip calls onCancelled. The listener is looked up from the
 * current activity at each click, not stored, so a recreated activity still gets the result. When
 * the activity does not implement the interface, the buttons only close the dialog.
 */
package com.wellano.android.solomo.app.Activities;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.wellano.android.solomo.app.R;

/**
 * Asked of a new user after phone sign-in: the Instagram and Snapchat user names. Shown with the
 * activity's (framework) fragment manager; the host activity implements OnNetworksSelected and
 * sends them (users/{uid}/add_social_networks_user) or skips to the home screen.
 */
public class SocialNetworksDialog extends DialogFragment {

    /**
     * Each press of a button leads to at most one call. onNetworks may get one empty name when the
     * user filled in only the other field.
     */
    public interface OnNetworksSelected {
        void onNetworks(String instagram, String snapchat);

        void onCancelled();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflated without a parent, because the AlertDialog attaches the view through setView.
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.social_networks_dialog, null, false);
        final EditText instagramText = (EditText) v.findViewById(R.id.socialInstagram);
        instagramText.setHint(R.string.social_networks_instagram_hint);
        final EditText snapchatText = (EditText) v.findViewById(R.id.socialSnapchat);
        snapchatText.setHint(R.string.social_networks_snapchat_hint);

        // The choice is required: back or a tap outside would leave the new user on the sign-in
        // screen.
        setCancelable(false);

        return new AlertDialog.Builder(getActivity(), R.style.MiDialog)
                .setTitle(R.string.social_networks_title)
                .setMessage(R.string.social_networks_message)
                .setView(v)
                .setPositiveButton(R.string.social_networks_save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String instagram = instagramText.getText().toString().trim();
                        String snapchat = snapchatText.getText().toString().trim();
                        OnNetworksSelected listener = getListener();
                        if (listener == null) {
                            return;
                        }
                        // Two blank fields are handled like Skip.
                        if (instagram.isEmpty() && snapchat.isEmpty()) {
                            listener.onCancelled();
                        } else {
                            listener.onNetworks(instagram, snapchat);
                        }
                    }
                })
                .setNegativeButton(R.string.social_networks_skip, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        OnNetworksSelected listener = getListener();
                        if (listener != null) {
                            listener.onCancelled();
                        }
                    }
                })
                .create();
    }

    /**
     * Returns the host only when it implements the interface. It gives null while the fragment is
     * detached or when another activity hosts it, and then the buttons do nothing but close the
     * dialog.
     */
    private OnNetworksSelected getListener() {
        Activity activity = getActivity();
        return activity instanceof OnNetworksSelected ? (OnNetworksSelected) activity : null;
    }
}
