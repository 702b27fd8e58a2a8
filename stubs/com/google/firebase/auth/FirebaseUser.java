// Stand-in for com.google.firebase.auth.FirebaseUser (firebase-auth is not served here): the user
// signed in through the stand-in's phone sign-in screen. Its email is kept per user by FirebaseAuth.
package com.google.firebase.auth;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Patterns;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseException;

public class FirebaseUser {
    private final FirebaseAuth mAuth;
    private final String mUid;
    private final String mPhoneNumber;

    FirebaseUser(FirebaseAuth auth, String uid, String phoneNumber) {
        mAuth = auth;
        mUid = uid;
        mPhoneNumber = phoneNumber;
    }

    @NonNull
    public String getUid() {
        return mUid;
    }

    @Nullable
    public String getPhoneNumber() {
        return mPhoneNumber;
    }

    /** Null until updateEmail has succeeded for this user. */
    @Nullable
    public String getEmail() {
        return mAuth.getEmail(mUid);
    }

    /** Completes at once: fails for a malformed address, else stores it for this user. */
    @NonNull
    public Task<Void> updateEmail(@NonNull String email) {
        if (email == null || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            // The real call reports this as FirebaseAuthInvalidCredentialsException, a subclass of
            // this type.
            return Tasks.forException(new FirebaseException("The email address is badly formatted."));
        }
        mAuth.setEmail(mUid, email);
        return Tasks.forResult(null);
    }
}
