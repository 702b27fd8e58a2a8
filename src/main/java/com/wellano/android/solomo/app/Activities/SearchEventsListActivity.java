package com.wellano.android.solomo.app.Activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.wellano.android.solomo.app.R;

/**
 * Hosts SearchEventsListFragment, the text search for events that the events list opens from its
 * search action. The fragment sets up its own toolbar and search boxes.
 */
public class SearchEventsListActivity extends SingleFragmentActivity {

    /**
     * SingleFragmentActivity calls this for the fragment it hosts. The screen's toolbar and search
     * boxes all come from this fragment.
     */
    @Override
    protected Fragment createFragment() {
        return new SearchEventsListFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, so the fragment's toolbar shows it when it becomes the
        // action bar.
        setTitle(getString(R.string.businessEvents));
        super.onCreate(savedInstanceState);
    }
}
