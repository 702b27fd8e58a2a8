// Stand-in for FirebaseUI's com.firebase.ui.auth.IdpResponse (not served here): the result of the
// stand-in's phone sign-in screen, carried in the result intent's extras.
package com.firebase.ui.auth;

import android.content.Intent;
import android.support.annotation.Nullable;

public class IdpResponse {
    static final String EXTRA_PROVIDER = "com.firebase.ui.auth.extra_idp_provider";
    static final String EXTRA_PHONE_NUMBER = "com.firebase.ui.auth.extra_idp_phone_number";
    static final String EXTRA_IDP_TOKEN = "com.firebase.ui.auth.extra_idp_token";

    private final String mProviderType;
    private final String mPhoneNumber;
    private final String mIdpToken;

    IdpResponse(String providerType, String phoneNumber, String idpToken) {
        mProviderType = providerType;
        mPhoneNumber = phoneNumber;
        mIdpToken = idpToken;
    }

    /** Null when there is no result (e.g. the person pressed Back). */
    @Nullable
    public static IdpResponse fromResultIntent(@Nullable Intent resultIntent) {
        // This reads the three string extras that toIntent writes, whereas the real class carries
        // one parcelled response, so a result intent from the real FirebaseUI gives null here.
        if (resultIntent == null || !resultIntent.hasExtra(EXTRA_PROVIDER)) {
            return null;
        }
        return new IdpResponse(resultIntent.getStringExtra(EXTRA_PROVIDER),
                resultIntent.getStringExtra(EXTRA_PHONE_NUMBER),
                resultIntent.getStringExtra(EXTRA_IDP_TOKEN));
    }

    @Nullable
    public String getPhoneNumber() {
        return mPhoneNumber;
    }

    @Nullable
    public String getIdpToken() {
        return mIdpToken;
    }

    Intent toIntent() {
        Intent data = new Intent();
        data.putExtra(EXTRA_PROVIDER, mProviderType);
        data.putExtra(EXTRA_PHONE_NUMBER, mPhoneNumber);
        data.putExtra(EXTRA_IDP_TOKEN, mIdpToken);
        return data;
    }
}
