/*
 * Lists events in a RecyclerView through ActivityDiscoverAdapter. onCreate either parses a JSON
 * array from the arguments into mEvents or, when there are no arguments, registers on EventBus and
 * starts a location-based event search through BusinessIntentService. Search results arrive in
 * onEventMainThread, which appends each result's "event" object and refreshes the list.
 * onCreateView builds the list and hides the progress header when events are already present.
 * Tapping an item opens EventDetailActivity for that event's id, and the search menu item opens
 * SearchEventsListActivity.
 */
package com.wellano.android.solomo.app.Activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.mikepenz.iconics.IconicsDrawable;
import com.wellano.android.solomo.app.BusinessIntentService;
import com.wellano.android.solomo.app.Events.EventEventsSearchFinished;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.wellano.android.solomo.app.Models.ModelActivity;
import com.wellano.android.solomo.app.R;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventsListFragment extends BaseFragment implements ActivityDiscoverAdapter.OnItemClickListener {
    private ActivityDiscoverAdapter adapter;
    private RecyclerView recyclerView;
    /**
     * Must hold the same string as EventsListActivity.EXTRA_EVENTOS, because the fragment reads
     * the argument its activity stores under that key.
     */
    public static final String EXTRA_EVENTOS = "eventos_list";
    /**
     * The same list is handed to every adapter built here and is filled by onCreate or the search
     * handler, so positions in onListItemClick index into it.
     */
    private ArrayList<ModelActivity> mEvents;
    /**
     * Checked once in onCreateView to show the progress header, then cleared.
     */
    private boolean mNeedToShowProgressLayoutFlag;
    private LinearLayout mProgressLayout;

    /**
     * Runs only for successful searches; a failed search leaves the list and the progress header
     * as they were. A result without an "event" object is skipped after its stack trace is
     * printed, and the rest are still added.
     */
    public void onEventMainThread(EventEventsSearchFinished event) {
        if (event.mFlagOk) {
            for (JSONObject obj : event.arrayEvents) {
                try {
                    mEvents.add(new ModelActivity(obj.getJSONObject("event"), ModelActivity.ACTIVITY_TYPE_EVENT));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            mProgressLayout.setVisibility(View.GONE);

            // The adapter is null when results arrive before onCreateView has run; the list is
            // then kept for onCreateView to display.
            if (adapter == null) {
                adapter = new ActivityDiscoverAdapter(getActivity(), mEvents, this);
                if (recyclerView != null) {
                    recyclerView.setAdapter(adapter);
                }
            } else {
                adapter.setLoading(false);
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.business_lists_fragment, container, false);
        Toolbar toolbar = (Toolbar) v.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        android.support.design.widget.FloatingActionButton fab = (android.support.design.widget.FloatingActionButton) v.findViewById(R.id.addButton);
        fab.setVisibility(View.GONE);
        mProgressLayout = (LinearLayout) v.findViewById(R.id.LayoutHeaderProgress);
        if (mNeedToShowProgressLayoutFlag) {
            mProgressLayout.setVisibility(View.VISIBLE);
            mNeedToShowProgressLayoutFlag = false;
        }

        // Converts 8dp of item spacing to pixels; at a density of 2.0 this gives 16px.
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
        recyclerView = (RecyclerView) v.findViewById(R.id.list);
        recyclerView.addItemDecoration(new com.wellano.android.solomo.app.VerticalSpaceItemDecoration(px));
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new ActivityDiscoverAdapter(getActivity(), mEvents, this);
        recyclerView.setAdapter(adapter);

        // A list already filled from the arguments or an earlier search hides the progress header
        // and is shown with loading turned off.
        if (mEvents.size() >0 ) {
            mProgressLayout.setVisibility(View.GONE);
            if (adapter == null) {
                adapter = new ActivityDiscoverAdapter(getActivity(), mEvents, this);
                if (recyclerView != null) {
                    recyclerView.setAdapter(adapter);
                }
            } else {
                adapter.setLoading(false);
                adapter.notifyDataSetChanged();
            }
        }
        return v;
    }

    @Override
    public void onListItemClick(int position) {
        // The position comes from the adapter, which was given this same list.
        ModelActivity event = mEvents.get(position);
        final Intent i = new Intent(getActivity(), EventDetailActivity.class);
        i.putExtra("EventDetailActivity.eventId", event.getId());
        startActivityForResult(i, 0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Clearing keeps an existing list object but drops its old items, so a repeated onCreate
        // does not duplicate events.
        if (mEvents != null) {
            mEvents.clear();
        }else {
            mEvents = new ArrayList<>();
        }

        if (getArguments() != null) {
            // EventsListActivity stores a String under this key, hence the cast. A parse error
            // stops the loop but keeps the events added before it.
            String jsonArray = (String) getArguments().getSerializable(EXTRA_EVENTOS);
            try {
                JSONArray array = new JSONArray(jsonArray);
                for (int i = 0; i < array.length(); i++){
                    JSONObject obj = array.getJSONObject(i);
                    mEvents.add(new ModelActivity(obj, ModelActivity.ACTIVITY_TYPE_EVENT));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }else {
            EventBus.getDefault().register(this);
            String latitude = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("solomo.app.current_latitude", null);
            String longitude = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("solomo.app.current_longitude", null);
            // The query is empty and the location is sent as "lat,long"; a coordinate missing from
            // preferences makes that part the text "null" through string concatenation.
            BusinessIntentService.startActionEventSearchV2(getActivity().getApplicationContext(), "", latitude + "," + longitude);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_search, menu);

        MenuItem item = menu.findItem(R.id.action_search);
        // Replaces the menu's search icon with a white 20dp Material search glyph.
        item.setIcon(new IconicsDrawable(getActivity())
                .icon(GoogleMaterial.Icon.gmd_search)
                .color(Color.WHITE)
                .sizeDp(20));
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ok = false;
        switch (item.getItemId()) {
            case android.R.id.home: {
                getActivity().finish();
                ok = true;
                break;
            }
            case R.id.action_search: {
                // Search opens a separate activity instead of filtering this list.
                final Intent i = new Intent(getActivity(), SearchEventsListActivity.class);
                startActivity(i);
                ok = true;
                break;
            }
            default:
                ok = super.onOptionsItemSelected(item);
                break;
        }
        return ok;
    }

}
