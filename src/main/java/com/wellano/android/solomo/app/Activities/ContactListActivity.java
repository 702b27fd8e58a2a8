package com.wellano.android.solomo.app.Activities;

import android.support.v4.app.Fragment;

/**
 * Hosts the contact list: address book sync (pull to refresh), the contacts and their details.
 */
public class ContactListActivity extends SingleFragmentActivity {

    @Override
    protected Fragment createFragment() {
        return new ContactListFragment();
    }
}
