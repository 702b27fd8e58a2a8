/*
 * Callback pair: create receives a ProfileView, and onComplete signals completion.
 */
package com.wellano.android.solomo.app;

public interface CallbackEditProfile {
    void create(ProfileView profileView);
    void onComplete();
}
