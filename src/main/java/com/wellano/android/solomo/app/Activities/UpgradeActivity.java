package com.wellano.android.solomo.app.Activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.wellano.android.solomo.app.Events.EventGetBetaUpgradeUrlFinished;
import com.wellano.android.solomo.app.Events.EventVersionCheckFinished;
import com.wellano.android.solomo.app.R;
import com.wellano.android.solomo.app.SolomoApi.SolomoSessionInfo;
import com.wellano.android.solomo.app.UserAccountService;

/**
 * Opened when the server says this version must not be used (version check with appaction
 * "logout"): tells the user to upgrade and opens the upgrade link (beta_android_upgrade_url,
 * stored as "beta_upgrade_url") in the browser.
 */
public class UpgradeActivity extends SingleFragmentActivity {

    private TextView mMessageText;
    private Button mUpgradeButton;
    private String mUpgradeUrl;

    public void onEventMainThread(EventGetBetaUpgradeUrlFinished event) {
        // A null link leaves the button as it is: enabled only if a stored link was found.
        if (event.mURL != null) {
            mUpgradeUrl = event.mURL;
            mUpgradeButton.setEnabled(true);
        }
    }

    public void onEventMainThread(EventVersionCheckFinished event) {
        // Without a reason from the server, the default message stays.
        if (event.mDisplayText != null) {
            mMessageText.setText(event.mDisplayText);
        }
    }

    @Override
    protected Fragment createFragment() {
        // Null because the screen's layout is set directly with setContentView.
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.upgrade_activity);

        mMessageText = (TextView) findViewById(R.id.upgradeMessage);
        mMessageText.setText(R.string.upgrade_message);

        // The stored link lets the button work before the server answers.
        mUpgradeUrl = PreferenceManager.getDefaultSharedPreferences(this)
                .getString(SolomoSessionInfo.PREFERENCE_KEY_UPGRADE_URL, null);

        mUpgradeButton = (Button) findViewById(R.id.upgradeNowButton);
        mUpgradeButton.setText(R.string.upgrade_button);
        // Disabled until a link is known.
        mUpgradeButton.setEnabled(mUpgradeUrl != null);
        mUpgradeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openUpgradeUrl();
            }
        });

        // Asks again for the link, with this version, so that the server also sends its reason
        // (EventVersionCheckFinished.mDisplayText).
        UserAccountService.startActionGetUpgradeUrl(getApplicationContext(), true);
    }

    private void openUpgradeUrl() {
        if (mUpgradeUrl == null) {
            return;
        }
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mUpgradeUrl)));
        } catch (ActivityNotFoundException e) {
            // No app on the device can open the link.
            Toast.makeText(this, R.string.error_no_web, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The session was cleared before this screen opened: back leaves the app instead of returning
     * to a screen that needs it.
     */
    @Override
    public void onBackPressed() {
        // finishAffinity also closes the activities below this one in the task.
        finishAffinity();
    }
}
