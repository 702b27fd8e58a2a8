/*
 * Inflates a sign-in prompt with three buttons. Each plays the click sound and starts an activity
 * for a result: NewLoginActivity for email, LoginActivity in its LOGIN mode for phone, and
 * CreateAccountActivity for a new account.
 */
package com.wellano.android.solomo.app.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.wellano.android.solomo.app.R;
import com.wellano.android.solomo.app.SfxHelper;

/**
 * Shown instead of a tab that needs an account (concierge, profile, chats) while signed out: offers
 * sign-in by email or by phone and creating an account.
 */
public class RequireSignInFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.require_sign_in_fragment, container, false);

        TextView messageText = (TextView) v.findViewById(R.id.requireSignInText);
        messageText.setText(R.string.require_sign_in_message);

        Button emailButton = (Button) v.findViewById(R.id.requireSignInWithEmail);
        emailButton.setText(R.string.require_sign_in_email);
        emailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SfxHelper.playButtonClick();
                // Started from the fragment with request code 0, so the result is routed to this
                // fragment's onActivityResult.
                startActivityForResult(new Intent(getActivity(), NewLoginActivity.class), 0);
            }
        });

        Button phoneButton = (Button) v.findViewById(R.id.requireSignInWithPhone);
        phoneButton.setText(R.string.require_sign_in_phone);
        phoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SfxHelper.playButtonClick();
                Intent i = new Intent(getActivity(), LoginActivity.class);
                // The TAG_LOGIN extra set to LOGIN picks the login mode of LoginActivity; email
                // sign-in uses a different activity altogether.
                i.putExtra(LoginActivity.TAG_LOGIN, LoginActivity.LOGIN);
                startActivityForResult(i, 0);
            }
        });

        Button signUpButton = (Button) v.findViewById(R.id.requireSignUp);
        signUpButton.setText(R.string.require_sign_up);
        signUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SfxHelper.playButtonClick();
                startActivityForResult(new Intent(getActivity(), CreateAccountActivity.class), 0);
            }
        });

        return v;
    }
}
