/*
 * Hosts NewLoginFragment and passes the email chosen in ForgotPasswordDialog back to it, through a
 * weak reference set in createFragment, to request a password.
 */
package com.wellano.android.solomo.app.Activities;

import android.support.v4.app.Fragment;

import java.lang.ref.WeakReference;

public class NewLoginActivity extends SingleFragmentActivity implements ForgotPasswordDialog.OnMailSelected {

    WeakReference<NewLoginFragment> mWeakReference;

    @Override
    protected Fragment createFragment() {
        NewLoginFragment fragment = new NewLoginFragment();
        mWeakReference = new WeakReference<>(fragment);
        return fragment;
    }

    @Override
    public void onMail(String email) {
        // The email is dropped if the fragment was never created or has been collected.
        if(mWeakReference != null && mWeakReference.get() != null)
            mWeakReference.get().requestPassword(email);
    }
    public void callDialog(){
        ForgotPasswordDialog forgotPasswordDialog = new ForgotPasswordDialog();
        forgotPasswordDialog.show(getSupportFragmentManager(), "forgtassword");
    }
}
