/*
 * Gives SingleFragmentActivity a new SettingsFragment, which it shows as this screen's only
 * content.
 */
package com.wellano.android.solomo.app.Activities;

import android.support.v4.app.Fragment;

/**
 * Hosts SettingsFragment, the notification settings.
 */
public class SettingsActivity extends SingleFragmentActivity {
    @Override
    protected Fragment createFragment() {
        return new SettingsFragment();
    }
}
