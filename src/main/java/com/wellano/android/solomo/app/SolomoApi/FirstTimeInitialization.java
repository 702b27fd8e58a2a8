package com.wellano.android.solomo.app.SolomoApi;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import com.wellano.android.solomo.app.UserAccountService;

/**
 * Work that follows a successful sign-in, before the home screen opens: setup() makes the signed-in
 * user the active chat identity and starts the loads that the user's screens read from preferences
 * (check-in with version check, the user's own profile lists, the favourite lists); done() records
 * when it ran. Without a stored session (id and remember_token) setup() does nothing.
 */
public class FirstTimeInitialization {
    private static final String TAG = "FirstTimeInit";

    /**
     * Epoch milliseconds of the last completed initialization.
     */
    public static final String KEY_LAST_INITIALIZATION = "first_time_initialization_v1";

    private Context mContext;

    public void setup(Context context) {
        if (context == null) {
            return;
        }
        // The application context is kept so the object can outlive the calling screen without
        // holding on to it.
        mContext = context.getApplicationContext();

        String userId = PreferenceManager.getDefaultSharedPreferences(mContext)
                .getString(SolomoSessionInfo.SESSION_KEY_ID, null);
        String token = PreferenceManager.getDefaultSharedPreferences(mContext)
                .getString(SolomoSessionInfo.SESSION_KEY_REMEMBER_TOKEN, null);
        // Both the id and the token are needed. If either is missing, everything is skipped,
        // including the chat identity.
        if (userId == null || token == null) {
            Log.i(TAG, "no session stored, nothing to initialize");
            return;
        }

        SolomoSessionInfo sessionInfo = new SolomoSessionInfo();
        sessionInfo.setDefaultUserChatIdentity(mContext);

        // Check-in answers with the version check (EventVersionCheckFinished).
        UserAccountService.startActionCheckin(mContext, userId, token);
        // The user's photos, businesses and reviews (users/show) for the profile screens.
        UserAccountService.startActionGetUserDetails(mContext, userId, token, userId,
                UserAccountService.USER_RESOURCE_DEFAULT_START_OFFSET,
                UserAccountService.USER_RESOURCE_DEFAULT_PAGE_SIZE);
        // The favourite lists that the "add to list" dialogs read.
        UserAccountService.startActionFaveListGet(mContext, token);
    }

    /**
     * The time is recorded only if setup() stored a context. The context is always cleared
     * afterwards, so a second done() without setup() writes nothing.
     */
    public void done() {
        if (mContext != null) {
            PreferenceManager.getDefaultSharedPreferences(mContext).edit()
                    .putLong(KEY_LAST_INITIALIZATION, System.currentTimeMillis())
                    .apply();
        }
        mContext = null;
    }
}
