package com.wellano.android.solomo.app.Activities;

import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.wellano.android.solomo.app.ContactHelperIntentService;
import com.wellano.android.solomo.app.Events.EventContactSearchStarted;
import com.wellano.android.solomo.app.R;

import de.greenrobot.event.EventBus;

/**
 * Hosts the contact list: address book sync (pull to refresh), the search box above the list, the
 * contacts and their details.
 */
public class ContactListActivity extends SingleFragmentActivity {

    @Override
    protected Fragment createFragment() {
        return new ContactListFragment();
    }

    /**
     * The search box is in the fragment's view, which exists once the activity has started. A query
     * searches the app's users on the server (one that finds nobody is offered as a new contact);
     * an empty one resets the list.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // The fragment's view is part of the activity by now, so the activity finds the box
        // directly. Each start sets a fresh listener.
        TextView searchQuery = (TextView) findViewById(R.id.searchQueryEditText);
        searchQuery.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning false for other actions leaves them to the default handling.
                if (actionId != EditorInfo.IME_ACTION_SEARCH) {
                    return false;
                }
                String query = v.getText().toString().trim();
                ContactListFragment fragment = (ContactListFragment) getSupportFragmentManager()
                        .findFragmentById(R.id.fragmentContainer);
                // The fragment gets every query, even an empty one, which resets the list.
                fragment.setQuery(query);
                if (query.length() > 0) {
                    ContactHelperIntentService.startActionGetServerContacts(ContactListActivity.this, query);
                    EventBus.getDefault().post(new EventContactSearchStarted());
                }
                // Returning true consumes the search action.
                return true;
            }
        });
    }
}
