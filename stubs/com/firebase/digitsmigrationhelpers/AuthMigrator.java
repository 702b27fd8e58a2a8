// Stand-in for com.firebase.digitsmigrationhelpers.AuthMigrator (not served here): moves a Digits
// session into Firebase Auth. Digits no longer exists, so there is never a session to move and
// migrate() succeeds at once without changing the signed-in user, as the real one does when it
// finds no Digits session.
package com.firebase.digitsmigrationhelpers;

import android.support.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class AuthMigrator {
    private static final AuthMigrator sInstance = new AuthMigrator();

    private AuthMigrator() {
    }

    public static AuthMigrator getInstance() {
        return sInstance;
    }

    @NonNull
    public Task<Void> migrate(boolean cleanupDigitsSession) {
        return Tasks.forResult(null);
    }
}
