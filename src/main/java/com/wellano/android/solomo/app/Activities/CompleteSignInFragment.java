/*
 * Collects optional Instagram and Snapchat names after phone sign-in, sends them through
 * UserAccountService, and waits for EventSocialNetworksFinished on the EventBus. submit records
 * the sent names in mSentInstagram and mSentSnapchat and disables the button. The event handler
 * uses those fields to tell its own request apart and, on success, to store the names in
 * preferences. On failure the fields are reset and the button is enabled again, so the user can
 * retry. Success, skip, empty input and a missing session all leave through openHome.
 */
package com.wellano.android.solomo.app.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.wellano.android.solomo.app.Events.EventSocialNetworksFinished;
import com.wellano.android.solomo.app.R;
import com.wellano.android.solomo.app.SfxHelper;
import com.wellano.android.solomo.app.SolomoApi.SolomoSessionInfo;
import com.wellano.android.solomo.app.UserAccountService;

import de.greenrobot.event.EventBus;

/**
 * Last step of a new account made with phone sign-in: the user's Instagram and Snapchat names are
 * sent to users/{uid}/add_social_networks_user, then the home screen opens. The step can be
 * skipped.
 */
public class CompleteSignInFragment extends BaseFragment {

    private EditText mInstagramText;
    private EditText mSnapchatText;
    private Button mSubmitButton;
    /**
     * Names of the request in flight. mSentInstagram is null while nothing is pending; submit sets
     * it to a string, possibly empty, before sending.
     */
    private String mSentInstagram;
    private String mSentSnapchat;

    public void onEventMainThread(EventSocialNetworksFinished event) {
        if (mSentInstagram == null) {
            // Not this screen's request.
            return;
        }
        // Success stores exactly the trimmed names that were sent, with an empty string for a
        // field left blank.
        if (event.mFlagOK) {
            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
                    .putString(SolomoSessionInfo.SESSION_KEY_INSTAGRAM, mSentInstagram)
                    .putString(SolomoSessionInfo.SESSION_KEY_SNAP, mSentSnapchat)
                    .apply();
            openHome();
        } else {
            // With the pending names cleared, later events are ignored until the next submit.
            mSentInstagram = null;
            mSentSnapchat = null;
            mSubmitButton.setEnabled(true);
            Toast.makeText(getActivity(), R.string.complete_sign_in_error, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered for the fragment's whole life, from onCreate to onDestroy, not only while the
        // view exists.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.complete_sign_in_fragment, container, false);

        TextView headerText = (TextView) v.findViewById(R.id.completeSignInHeader);
        headerText.setText(R.string.social_networks_message);

        mInstagramText = (EditText) v.findViewById(R.id.completeSignInInstagram);
        mInstagramText.setHint(R.string.social_networks_instagram_hint);
        mSnapchatText = (EditText) v.findViewById(R.id.completeSignInSnapchat);
        mSnapchatText.setHint(R.string.social_networks_snapchat_hint);

        mSubmitButton = (Button) v.findViewById(R.id.completeSignInSubmit);
        mSubmitButton.setText(R.string.social_networks_save);
        mSubmitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SfxHelper.playButtonClick();
                submit();
            }
        });

        Button skipButton = (Button) v.findViewById(R.id.completeSignInWithoutNetworks);
        skipButton.setText(R.string.social_networks_skip);
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openHome();
            }
        });
        return v;
    }

    private void submit() {
        String instagram = mInstagramText.getText().toString().trim();
        String snapchat = mSnapchatText.getText().toString().trim();
        // Sending nothing counts as a skip. One filled name is enough, and the other is sent as an
        // empty string.
        if (instagram.isEmpty() && snapchat.isEmpty()) {
            openHome();
            return;
        }
        // Like LoginActivity.onNetworks: the account is the last signed-in one.
        String sessionToken = PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getString(SolomoSessionInfo.SESSION_KEY_REMEMBER_TOKEN, null);
        String userId = PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getString(SolomoSessionInfo.SESSION_KEY_PERSISTENT_USER_ID, null);
        // Without a stored token and user id the request has no account to address, so the step is
        // skipped rather than reported as failed.
        if (sessionToken == null || userId == null) {
            openHome();
            return;
        }
        mSentInstagram = instagram;
        mSentSnapchat = snapchat;
        // Stays disabled until the answer arrives, which blocks a second request while one is
        // pending.
        mSubmitButton.setEnabled(false);
        UserAccountService.startActionAddUserNetworks(getActivity(), userId, sessionToken, instagram, snapchat);
    }

    private void openHome() {
        Intent i = new Intent(getActivity(), NewHomeActivity.class);
        // CLEAR_TOP removes activities above an existing home screen in the task; this activity is
        // finished right after.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityForResult(i, 0);
        getActivity().finish();
    }
}
