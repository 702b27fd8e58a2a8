// Stand-in for FirebaseUI's com.firebase.ui.auth.AuthUI (not served here): its sign-in intent opens
// the stand-in's own phone sign-in screen, com.firebase.ui.auth.PhoneSignInActivity (the manifest
// declares it), where the person types a phone number. Only the "phone" provider is offered.
package com.firebase.ui.auth;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.StyleRes;

import java.util.ArrayList;
import java.util.List;

public class AuthUI {
    private static final AuthUI sInstance = new AuthUI();

    private AuthUI() {
    }

    /**
     * The real getInstance() is tied to the default FirebaseApp, while this one is a single fixed
     * object that works without any FirebaseApp.
     */
    public static AuthUI getInstance() {
        return sInstance;
    }

    public SignInIntentBuilder createSignInIntentBuilder() {
        return new SignInIntentBuilder();
    }

    public static class IdpConfig {
        private final String mProviderId;

        private IdpConfig(String providerId) {
            mProviderId = providerId;
        }

        public static class Builder {
            private final String mProviderId;

            public Builder(@NonNull String providerId) {
                mProviderId = providerId;
            }

            public IdpConfig build() {
                return new IdpConfig(mProviderId);
            }
        }
    }

    public class SignInIntentBuilder {
        private final List<IdpConfig> mProviders = new ArrayList<>();
        private int mTheme;

        public SignInIntentBuilder setAvailableProviders(@NonNull List<IdpConfig> providers) {
            for (IdpConfig config : providers) {
                // Any provider id other than "phone" is refused here, whereas the real builder
                // also takes the other FirebaseUI providers, such as email and Google.
                if (!PhoneSignInActivity.PROVIDER_PHONE.equals(config.mProviderId)) {
                    throw new IllegalArgumentException("Unsupported provider here: " + config.mProviderId);
                }
            }
            mProviders.clear();
            mProviders.addAll(providers);
            return this;
        }

        public SignInIntentBuilder setTheme(@StyleRes int theme) {
            mTheme = theme;
            return this;
        }

        public Intent build() {
            if (mProviders.isEmpty()) {
                throw new IllegalStateException("No sign-in provider was set");
            }
            Intent intent = new Intent();
            intent.setClassName(applicationPackageName(), PhoneSignInActivity.class.getName());
            intent.putExtra(PhoneSignInActivity.EXTRA_THEME, mTheme);
            return intent;
        }
    }

    /** The real AuthUI reaches the app through FirebaseApp; this one asks the process. */
    private static String applicationPackageName() {
        try {
            Object app = Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            return ((Context) app).getPackageName();
        } catch (Exception e) {
            throw new IllegalStateException("No running application", e);
        }
    }
}
