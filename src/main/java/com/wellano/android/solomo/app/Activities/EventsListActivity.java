/*
 * Hosts EventsListFragment. When launched with extras it passes the JSON string under
 * EXTRA_EVENTOS to the fragment and uses the discover title; otherwise the fragment gets no
 * arguments and runs its own search.
 */
package com.wellano.android.solomo.app.Activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.wellano.android.solomo.app.R;

public class EventsListActivity extends SingleFragmentActivity{

    public static final String EXTRA_EVENTOS = "eventos_list";
    private String jsonEvents;

    @Override
    protected Fragment createFragment() {
        Bundle bundle = new Bundle();
        EventsListFragment fragment = new EventsListFragment();
        // Extras without this key leave jsonEvents null, so the fragment runs its own search even
        // though the discover title is set.
        if (this.jsonEvents != null){
            bundle.putSerializable(EXTRA_EVENTOS, this.jsonEvents);
            fragment.setArguments(bundle);
        }
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The field and the title are set before super.onCreate, so jsonEvents is already in place
        // if createFragment runs during that call.
        if (this.getIntent().getExtras() != null){
            this.jsonEvents = this.getIntent().getExtras().getString(EXTRA_EVENTOS);
            setTitle(getString(R.string.discover_experience_title));
        } else {
            setTitle(getString(R.string.businessEvents));
        }
        super.onCreate(savedInstanceState);
    }
}
