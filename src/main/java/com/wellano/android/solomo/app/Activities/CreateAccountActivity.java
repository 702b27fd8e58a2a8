/*
 * Hosts CreateAccountFragment and reacts to account-creation events: the started event turns on
 * the progress indicator, and the finished event turns it off and, on success only, opens
 * IntroActivity.
 */
package com.wellano.android.solomo.app.Activities;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.wellano.android.solomo.app.Events.EventUserAccountCreateFinished;
import com.wellano.android.solomo.app.Events.EventUserAccountCreateStarted;

public class CreateAccountActivity extends SingleFragmentActivity {
    public void onEventMainThread(EventUserAccountCreateFinished event) {
        // Stop the progress indicator
        setProgressBarIndeterminateVisibility(false);
        if (event.mFlagOK) {
            // Launch IntroActivity
            Intent i = new Intent(this, IntroActivity.class);
            // With CLEAR_TOP, if IntroActivity is already in the task, the activities above it are
            // removed instead of stacking a new copy.
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivityForResult(i, 0);
        }
    }

    public void onEventMainThread(EventUserAccountCreateStarted event) {
        // Start the progress indicator
        setProgressBarIndeterminateVisibility(true);
    }
    @Override
    protected Fragment createFragment() {
        return new CreateAccountFragment();
    }
}
