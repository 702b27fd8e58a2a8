/*
 * Builds a four-row discovery screen. The rows are suggestion shortcuts, a horizontal strip of
 * events, curated lists, and a ranked set of nearby businesses. onCreate registers with EventBus
 * and starts background requests for one business's details, for curated lists and for a business
 * search. The results come back as bus events on the main thread. Each one fills one of the shared
 * lists mEvents, mCuratedLists or mBusinessList and then asks the adapter to rebind the row tied
 * to that list. The adapter shows a loading row for any row whose list is still empty, and card
 * clicks read the tag set at bind time to open detail, list, share or calendar screens.
 */
package com.wellano.android.solomo.app.Activities;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.mikepenz.iconics.IconicsDrawable;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.wellano.android.solomo.app.BusinessIntentService;
import com.wellano.android.solomo.app.ChatServerIntentService;
import com.wellano.android.solomo.app.Database.SolomoBusinessTableAdapter;
import com.wellano.android.solomo.app.Events.EventBusinessSearchFinished;
import com.wellano.android.solomo.app.Events.EventBusinessSearchStarted;
import com.wellano.android.solomo.app.Events.EventEventsSearchFinished;
import com.wellano.android.solomo.app.Events.EventGetBusinessDetailsFinished;
import com.wellano.android.solomo.app.Events.EventGetCuratedListsFinished;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.wellano.android.solomo.app.Models.ModelBusiness;
import com.wellano.android.solomo.app.Models.ModelJSON;
import com.wellano.android.solomo.app.R;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The onEventMainThread handlers below follow the EventBus naming convention and run on the main
 * thread. They fire only between register in onCreate and unregister in onDestroy. Each handler
 * changes one list and then rebinds the adapter position that reads it.
 */
public class DescubreFragment extends Fragment {

    /**
     * Events shown in row 1 come from one of two sources. The business's own event array gives
     * entries that are the event objects themselves. An event search gives entries that wrap the
     * event under an "event" key. hasExperiences tells the binders and saveEvent which shape is
     * present.
     */
    private ArrayList<JSONObject> mEvents;
    /**
     * Curated list objects for row 2, each read for "name" and a "businesses" array.
     * onListSelected indexes this list by the position stored in a card's tag.
     */
    private ArrayList<JSONObject> mCuratedLists;

    /**
     * Search results for row 3, kept sorted by total content with the largest first. The whole
     * list is parcelled in onSaveInstanceState.
     */
    private ArrayList<ModelBusiness> mBusinessList;
    // Recycler View
    private RecyclerView recyclerView;
    /**
     * Created once in onCreate but attached to the RecyclerView only in onCreateView, so the bus
     * handlers can notify it before any view exists.
     */
    private EventListAdapter adapter;
    /**
     * Business loaded from the local table by setBusiness; its events string is parsed into
     * mEvents.
     */
    private ModelBusiness mBusiness;
    /**
     * Set to true only when the fetched business has a non-empty events array. From then on,
     * binding and saveEvent read mEvents entries directly instead of through their nested "event"
     * object.
     */
    private boolean hasExperiences = false;

    /**
     * Header progress view; it stays null until onCreateView inflates it.
     */
    private LinearLayout mProgressLayout;

    /**
     * Records that onCreate asked to hide the progress layout before the view existed.
     * onCreateView applies the request once and then clears the flag.
     */
    private boolean mNeedToShowProgressLayoutFlag;

    public DescubreFragment() {
    }

    /**
     * Replaces mCuratedLists with arrayCuratedLists, or with the copy saved in preferences under
     * curated_lists_blob_v2 when the argument is null. Returns true only if some array was found
     * and the adapter exists; in that case adapter position 1 is notified and the progress layout
     * is hidden. Bad entries are skipped one by one, so an array of five items with one non-object
     * yields four lists. With no argument and nothing saved, the list stays empty and the result
     * is false.
     */
    private boolean loadData(JSONArray arrayCuratedLists) {
        // The list is cleared before anything is parsed, so a failed parse of the saved string
        // leaves it empty rather than holding earlier entries.
        mCuratedLists.clear();
        boolean flagAdded = false;

        String stringSavedCuratedLists =
                PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(
                        "curated_lists_blob_v2", null);

        try {
            // The saved copy is only a fallback; an array passed in always wins, even when a saved
            // one exists.
            if (stringSavedCuratedLists != null && arrayCuratedLists == null) {
                arrayCuratedLists = new JSONArray(stringSavedCuratedLists);
            }

            if (arrayCuratedLists != null) {
                int length = arrayCuratedLists.length();

                for (int idx = 0; idx < length; idx++) {
                    // The per-item try keeps one bad entry from discarding the rest of the array.
                    try {
                        mCuratedLists.add(arrayCuratedLists.getJSONObject(idx));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                // Without an adapter there is nothing to refresh. The entries already copied stay
                // in mCuratedLists, but the call reports false.
                if (adapter == null) {
                    return false;
                }

                adapter.notifyItemChanged(1);
                flagAdded = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Hides the header progress view once data is in place. This step is skipped before
        // onCreateView, while the field is still null.
        if (flagAdded && mProgressLayout != null) {
            mProgressLayout.setVisibility(View.GONE);
        }

        return flagAdded;
    }

    /**
     * Handles the details fetch started in onCreate. setBusiness reloads the business from the
     * local table. If its events string parses to an empty array, an event search around the saved
     * coordinates starts instead, and its results arrive in the EventEventsSearchFinished handler.
     * Otherwise the business's events fill mEvents and hasExperiences switches row 1 to the
     * direct-object shape.
     */
    public void onEventMainThread(EventGetBusinessDetailsFinished event) {
        // The id is compared by string equality with the same literal passed to
        // startActionGetBusinessDetails in onCreate, so details for any other business are
        // ignored, as are failed fetches.
        if (event.mFlagOK && event.mBusinessId.equals("235802")) {
            setBusiness(event.mBusinessId);
            if (mBusiness != null) {
                // Cleared only after a business record exists, so a failed lookup keeps whatever
                // events were already held.
                mEvents.clear();
                String eventString = mBusiness.getEvents();
                try {
                    JSONArray arrayEvents = new JSONArray(eventString);
                    if (arrayEvents.length() == 0) {

                        // Coordinates come from preferences. String concatenation turns a missing
                        // one into the word null, so with neither saved the location argument
                        // becomes "null,null".
                        String latitude =
                                PreferenceManager.getDefaultSharedPreferences(getActivity())
                                        .getString("solomo.app.current_latitude", null);
                        String longitude =
                                PreferenceManager.getDefaultSharedPreferences(getActivity())
                                        .getString("solomo.app.current_longitude", null);

                        // Starts the fallback search with an empty first argument and a "lat,lng"
                        // string built from the two preferences.
                        BusinessIntentService.startActionEventSearchV2(
                                getActivity().getApplicationContext(), "",
                                latitude + "," + longitude);

                    } else {
                        hasExperiences = true;
                        // Inserting each item at index 0 reverses the array: events [A, B, C] end
                        // up in mEvents as C, B, A.
                        for (int i = 0; i < arrayEvents.length(); i++) {
                            mEvents.add(0, arrayEvents.getJSONObject(i));

                        }
                        // Only row 1 is rebound; it reads mEvents and hasExperiences at bind time.
                        adapter.notifyItemChanged(1);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();

                }

            }
        }

    }


    /**
     * Receives the fallback event search results. Entries are prepended without clearing, so they
     * land ahead of anything already in mEvents, in reverse delivery order: results [X, Y] over an
     * existing [A] give Y, X, A. hasExperiences is not touched, so these entries are read through
     * their nested "event" object.
     */
    public void onEventMainThread(EventEventsSearchFinished event) {
        if (event.mFlagOk) {

            // Guards against a null list before the entries are added.
            if (mEvents == null) {
                mEvents = new ArrayList<JSONObject>();
            }

            for (int i = 0; i < event.arrayEvents.size(); i++) {
                JSONObject obj = event.arrayEvents.get(i);
                mEvents.add(0, obj);
            }
            // Rebinding row 1 switches it from the loading view to the events view once mEvents is
            // non-empty.
            adapter.notifyItemChanged(1);

        }
    }

    /**
     * On success the fetched lists replace mCuratedLists through loadData, which ignores the saved
     * copy whenever an array is given. Adapter position 2, the curated-lists row, is then rebound.
     * A failed fetch leaves the current lists untouched.
     */
    public void onEventMainThread(EventGetCuratedListsFinished eventGetCuratedListsFinished) {
        if (eventGetCuratedListsFinished.mFlagOK) {
            loadData(eventGetCuratedListsFinished.mLists);
            adapter.notifyItemChanged(2);
        }
    }

    /**
     * Takes the business search results, sorts them by total content in descending order and
     * copies them into mBusinessList, then rebinds row 3. The list is cleared before the copy, so
     * a failure inside the try leaves it empty, and row 3 shows the loading view on its next bind.
     */
    public void onEventMainThread(EventBusinessSearchFinished eventBusinessSearchFinished) {
        if (eventBusinessSearchFinished.mFlagOK) {

            mBusinessList.clear();
            try {

                ArrayList<ModelBusiness> auxList = eventBusinessSearchFinished.mBusinesses;


                // Collections.sort works in place, so the list held by the event is reordered too.
                Collections.sort(auxList, new Comparator<ModelBusiness>() {
                    @Override
                    public int compare(ModelBusiness a, ModelBusiness b) {
                        // Subtracting a's total from b's puts larger totals first: totals 3, 10
                        // and 7 sort to 10, 7, 3.
                        return b.getTotalContent() - a.getTotalContent();
                    }
                });

                for (int i = 0; i < auxList.size(); i++) {
                    mBusinessList.add(auxList.get(i));
                }
                adapter.notifyItemChanged(3);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Saves the id as biz_last_viewed, then loads that business row from the local table. When a
     * row is found, it is stored in mBusiness and ChatServerIntentService is asked to process the
     * business's properties. A missing row leaves mBusiness as it was. The id is converted with
     * Integer.parseInt for the query, so a non-numeric id throws NumberFormatException out of this
     * method.
     */
    private void setBusiness(String mBusinessId) {
        if (mBusinessId != null) {
            // commit() writes synchronously, so the preference is stored before the database query
            // runs.
            PreferenceManager.getDefaultSharedPreferences(getActivity())
                    .edit()
                    .putString("biz_last_viewed", mBusinessId)
                    .commit();

            SolomoBusinessTableAdapter sbta =
                    new SolomoBusinessTableAdapter(getActivity().getApplicationContext());

            SolomoBusinessTableAdapter.BusinessCursor businessCursor =
                    sbta.queryBusiness(Integer.parseInt(mBusinessId));

            if (businessCursor != null) {
                if (businessCursor.getCount() > 0) {
                    // Only the first matching row is read.
                    businessCursor.moveToFirst();

                    mBusiness = businessCursor.getModelBusiness();

                    ChatServerIntentService.startActionProcessBusinessPropertiesAsActivities(
                            getActivity().getApplicationContext(), mBusiness.getMiId(), 0);

                }

                // The cursor is closed whether or not it had rows.
                businessCursor.close();
            }
        }
    }

    /**
     * Opens the events list screen with no extras.
     */
    private void showAllEvents() {
        Intent i = new Intent(getActivity(), EventsListActivity.class);
        startActivity(i);
    }

    /**
     * Passes the current events to the list screen as the text of ArrayList.toString over the JSON
     * objects, for example [{...}, {...}].
     */
    private void showAllExperiencias() {
        Intent i = new Intent(getActivity(), EventsListActivity.class);
        i.putExtra("eventos_list", mEvents.toString());
        startActivity(i);
    }

    /**
     * Event cards carry the event id as their tag, set in onBindViewHolder. A card that was never
     * bound has no tag, so clicking it does nothing.
     */
    private void onEventSelected(View v) {
        if (v.getTag() != null) {
            Intent i = new Intent(getActivity(), EventDetailActivity.class);
            i.putExtra("EventDetailActivity.eventId", v.getTag().toString());
            startActivityForResult(i, 0);
        }
    }

    /**
     * Builds a calendar insert intent from the event at the index stored in the save button's tag.
     * The entry shape follows hasExperiences, the same as in binding. "start" and the optional
     * "end_date" must match the pattern in full, down to three-digit milliseconds. A value without
     * the fraction fails to parse, and the catch drops the whole action.
     */
    private void saveEvent(View v) {
        JSONObject eventJSON;
        Object tag = v.getTag();
        SimpleDateFormat dateFormat;

        try {
            if (tag != null) {


                // No time zone is set and the pattern has no zone field, so times are read in the
                // device's default zone.
                dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
                if (hasExperiences) {
                    // The tag is the row position i boxed as an Integer; toString and parseInt
                    // turn it back into the index into mEvents.
                    eventJSON = mEvents.get(Integer.parseInt(v.getTag().toString()));
                } else {
                    JSONObject auxObj = mEvents.get(Integer.parseInt(v.getTag().toString()));
                    eventJSON = auxObj.getJSONObject("event");
                }

                Date beginTime = dateFormat.parse(eventJSON.getString("start"));

                Intent intent =
                        new Intent(Intent.ACTION_INSERT)
                                .setData(CalendarContract.Events.CONTENT_URI)
                                .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, beginTime.getTime());
                // The end time is optional; without it, only the begin time is sent.
                if (eventJSON.has("end_date")) {

                    intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, dateFormat.parse(eventJSON.getString("end_date")).getTime());
                }
                intent.putExtra(CalendarContract.Events.HAS_ALARM, true)
                        .putExtra(CalendarContract.Events.TITLE, eventJSON.getString("name"))
                        .putExtra(CalendarContract.Events.DESCRIPTION, eventJSON.getString("short_description"));
                // The location is sent as the text "lat, lng". lng is read only when lat exists,
                // so an event with lat but no lng throws, and nothing is started.
                if (eventJSON.has("lat")) {
                    intent.putExtra(CalendarContract.Events.EVENT_LOCATION, eventJSON.getString("lat") + ", " + eventJSON.getString("lng"));
                }
                startActivity(intent);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Shares a plain-text message built from the event id held in the share button's tag, using an
     * ACTION_SEND intent of type text/plain.
     */
    private void shareEvent(View v) {

        if (v.getTag() != null) {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, "https://app.example/events/" + v.getTag().toString() + " Vive #MiExperiencia con este gran evento");
            sendIntent.setType("text/plain");
            startActivity(sendIntent);
        }
    }

    /**
     * Opens the full curated lists screen; both the second suggestion and the curated row's more
     * button call it.
     */
    private void showAllCuratedLists() {
        Intent i = new Intent(getActivity(), CuratedListsActivity.class);
        startActivity(i);
    }

    /**
     * List cards carry their position as an Integer tag, set during binding; the cast throws
     * ClassCastException for any other tag type. The list object is passed on as its JSON text
     * under CuratedListDetailsFragment.EXTRA_LIST.
     */
    private void onListSelected(View v) {
        if (v.getTag() != null) {
            String list = mCuratedLists.get(((Integer) v.getTag()).intValue()).toString();
            Intent i = new Intent(getActivity(), CuratedListDetailsActivity.class);
            i.putExtra(CuratedListDetailsFragment.EXTRA_LIST, list);
            startActivityForResult(i, 0);
        }
    }

    /**
     * Business cards are tagged with getMiId() during binding; the tag's string form is sent under
     * the BUSINESS_ID extra key.
     */
    private void onBizSelected(View v) {
        if (v.getTag() != null) {
            Log.i("BIZ", v.getTag().toString());
            Intent bizIntent = new Intent(getActivity(), BusinessDetailActivity.class);
            bizIntent.putExtra("com.wellano.android.solomo." + "BUSINESS_ID", v.getTag().toString());
            startActivityForResult(bizIntent, 0);
        }
    }

    /**
     * Inflates the shared recycler layout and hides the parts this screen does not use. When the
     * host is PrimaryActivity, the fragment's toolbar is hidden. Any other host must be an
     * AppCompatActivity, because the cast below makes the toolbar its action bar with an up arrow.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.business_recycler_fragment, container, false);
        Toolbar toolbar = (Toolbar) v.findViewById(R.id.toolbar);

        if (getActivity() instanceof PrimaryActivity) {
            toolbar.setVisibility(View.GONE);
        } else {
            ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // The add button from the shared layout is never shown on this screen.
        FloatingActionButton fab = (FloatingActionButton) v.findViewById(R.id.addButton);
        fab.setVisibility(View.GONE);

        mProgressLayout = (LinearLayout) v.findViewById(R.id.LayoutHeaderProgress);

        // onCreate runs before this method and cannot reach the view yet, so the flag carries its
        // request over; it is applied once and then cleared.
        if (mNeedToShowProgressLayoutFlag) {
            mProgressLayout.setVisibility(View.GONE);
            mNeedToShowProgressLayoutFlag = false;
        }


        // A vertical LinearLayoutManager stacks the four fixed rows.
        recyclerView = (RecyclerView) v.findViewById(R.id.list);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // The adapter was built in onCreate. Attaching it here makes the rows bind against
        // whatever the lists hold at this moment.
        if (adapter != null) {
            recyclerView.setAdapter(adapter);
        }

        return v;
    }


    /**
     * Prepares the lists, registers for bus events and starts three background requests: details
     * for one business, curated lists near the saved coordinates, and a business search. Their
     * results arrive through the onEventMainThread handlers. Saved curated lists are loaded right
     * away through loadData(null) while fresh ones are fetched.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The null checks keep any lists already on the instance instead of replacing them.
        if (mCuratedLists == null) {
            mCuratedLists = new ArrayList<JSONObject>();
        }

        if (mEvents == null) {
            mEvents = new ArrayList<JSONObject>();
        }
        if (mBusinessList == null) {
            mBusinessList = new ArrayList<ModelBusiness>();
        }

        // Registered before any request starts, so the fragment is already listening when results
        // are posted.
        EventBus.getDefault().register(this);

        // Created before loadData runs, because loadData returns false when there is no adapter.
        adapter = new EventListAdapter();
        boolean flagLoaded = loadData(null);

        String latitude = PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getString("solomo.app.current_latitude", null);
        String longitude = PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getString("solomo.app.current_longitude", null);
        // The search.distance preference defaults to 5 when unset and is passed to the search as
        // radiusType.
        int radiusType = PreferenceManager.getDefaultSharedPreferences(getActivity()).
                getInt("search.distance", 5);
        // The event object is used only to carry the starter code 0 into the search call; it is
        // never posted.
        EventBusinessSearchStarted eventBusinessSearchStarted =
                new EventBusinessSearchStarted();
        eventBusinessSearchStarted.mStarterCode = 0;

        String sessionToken = PreferenceManager.getDefaultSharedPreferences(getActivity()).
                getString("remember_token", null);
        // A fixed token string is sent when no remember_token is stored.
        if (sessionToken == null) {
            sessionToken = "YOUR_SESSION_TOKEN";
        }
        BusinessIntentService.startActionGetBusinessDetails(getActivity().getApplicationContext(), "235802", sessionToken);
        BusinessIntentService.startActionGetCuratedLists(getActivity().getApplicationContext(), latitude, longitude);
        // The search call receives the category array {"Restaurantes"}, the saved coordinates and
        // radius, starter code 0, and this class's name, along with fixed literals.
        BusinessIntentService.startActionBusinessSearchRequest(getActivity(), new String[]{"Restaurantes"}, latitude, longitude, radiusType, eventBusinessSearchStarted.mStarterCode, true, "relevance", 25, getClass().toString());
        // When nothing was loaded, the progress layout is hidden now if it exists; otherwise the
        // flag hands the request to onCreateView.
        if (!flagLoaded) {
            if (mProgressLayout != null) {
                mProgressLayout.setVisibility(View.GONE);
            } else {
                mNeedToShowProgressLayoutFlag = true;
            }
        }
    }

    /**
     * JSONObject is not Parcelable, so each event and list is wrapped in ModelJSON before going
     * into the bundle. mBusinessList is stored as it is, which putParcelableArrayList only accepts
     * because ModelBusiness is Parcelable.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        ArrayList<ModelJSON> auxEvents = new ArrayList<ModelJSON>();
        ArrayList<ModelJSON> auxLists = new ArrayList<ModelJSON>();

        for (JSONObject obj : mEvents) {
            auxEvents.add(new ModelJSON(obj));
        }
        for (JSONObject obj : mCuratedLists) {
            auxLists.add(new ModelJSON(obj));
        }
        outState.putParcelableArrayList("mEvents", auxEvents);
        outState.putParcelableArrayList("mCuratedLists", auxLists);
        outState.putParcelableArrayList("mBusinessList", mBusinessList);
    }

    /**
     * Restores the lists saved in onSaveInstanceState, replacing whatever onCreate put in them,
     * such as curated lists read from preferences. Events and curated lists are restored only when
     * their key is present; otherwise they keep their current contents.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (savedInstanceState != null) {
            ArrayList<ModelJSON> auxEvents = savedInstanceState.getParcelableArrayList("mEvents");
            ArrayList<ModelJSON> auxLists = savedInstanceState.getParcelableArrayList("mCuratedLists");

            if (auxEvents != null) {
                if (mEvents != null) {
                    mEvents.clear();
                } else {
                    mEvents = new ArrayList<JSONObject>();
                }
                // ModelJSON.get() unwraps each saved item back into a JSONObject, in saved order.
                for (ModelJSON obj : auxEvents) {
                    mEvents.add(obj.get());
                }
            }
            if (auxLists != null) {
                if (mCuratedLists != null) {
                    mCuratedLists.clear();
                } else {
                    mCuratedLists = new ArrayList<JSONObject>();
                }
                for (ModelJSON obj : auxLists) {
                    mCuratedLists.add(obj.get());
                }
            }

            // The field is set to the restored list object itself rather than having its items
            // copied into the existing list.
            mBusinessList = savedInstanceState.getParcelableArrayList("mBusinessList");
        }
    }

    /**
     * Unregisters from the bus to match the register call in onCreate, so the handlers stop
     * receiving results once the fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Fixed four-row adapter: row 0 holds suggestions, row 1 events, row 2 curated lists and row 3
     * businesses. A row whose backing list is empty uses the loading type. Each data row fills a
     * fixed set of cards from its layout instead of recycling one view per item.
     */
    public class EventListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * View types returned by getItemViewType; onCreateViewHolder maps each one to its layout
         * and holder class.
         */
        private static final int TYPE_SUGGESTIONS = 1;
        private static final int TYPE_EVENTS = 2;
        private static final int TYPE_LISTS = 3;
        private static final int TYPE_BIZ = 4;
        private static final int TYPE_LOADING = 5;

        /**
         * Shows the nophoto drawable while an image loads. The events and curated-list rows pass
         * these options; the business row does not.
         */
        private DisplayImageOptions opc = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.nophoto)
                .build();

        /**
         * Inflates one layout and holder class per row type.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder;

            switch (viewType) {
                case TYPE_SUGGESTIONS: {
                    holder = new ViewHolderSuggestions(LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.list_item_suggestions_discover, parent, false));
                    break;
                }

                case TYPE_EVENTS: {
                    holder = new ViewHolderEvents(LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.list_item_events_horizontal_list, parent, false));
                    break;
                }

                case TYPE_LISTS: {
                    holder = new ViewHolderList(LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.list_item_discover_curated_lists, parent, false));
                    break;
                }

                case TYPE_BIZ: {
                    holder = new ViewHolderBiz(LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.list_item_discover_business_list, parent, false));
                    break;
                }

                case TYPE_LOADING: {
                    holder = new ViewHolderLoading(LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.list_item_loading, parent, false));
                    break;
                }

                default: {
                    holder = new ViewHolderList(LayoutInflater
                            .from(parent.getContext())
                            .inflate(
                                    R.layout.list_item_faux_embedded_horizontal_scroll,
                                    parent,
                                    false));
                }
            }

            return holder;
        }

        /**
         * Binds by view type rather than by position, so a data row still showing the loading type
         * binds nothing.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder mHolder ,
                                     int position) {

            switch(getItemViewType(position)) {
                case TYPE_SUGGESTIONS: {
                    ViewHolderSuggestions viewHolderSuggestions = (ViewHolderSuggestions) mHolder;

                    // setCompoundDrawables draws each drawable with its own bounds, and a
                    // drawable's bounds start empty. Each icon therefore gets explicit bounds
                    // equal to the icon_size dimension in pixels.
                    int sizeInPixels = getResources().getDimensionPixelSize(R.dimen.icon_size);
                    Drawable iconEvent = new IconicsDrawable(getActivity())
                            .icon(GoogleMaterial.Icon.gmd_calendar)
                            .color(Color.WHITE)
                            .sizeDp(20);
                    iconEvent.setBounds(0, 0, sizeInPixels, sizeInPixels);

                    Drawable iconDeal = new IconicsDrawable(getActivity())
                            .icon(GoogleMaterial.Icon.gmd_local_activity)
                            .color(Color.WHITE)
                            .sizeDp(20);
                    iconDeal.setBounds(0, 0, sizeInPixels, sizeInPixels);
                    Drawable iconProduct = new IconicsDrawable(getActivity())
                            .icon(GoogleMaterial.Icon.gmd_navigation)
                            .color(Color.WHITE)
                            .sizeDp(20);
                    iconProduct.setBounds(0, 0, sizeInPixels, sizeInPixels);

                    // Icon order differs from view order: the first suggestion gets the activity
                    // icon, the second the navigation icon and the third the calendar icon.
                    viewHolderSuggestions.mEvent0.setCompoundDrawables(null, iconDeal, null, null);
                    viewHolderSuggestions.mEvent1.setCompoundDrawables(null, iconProduct, null, null);
                    viewHolderSuggestions.mEvent2.setCompoundDrawables(null, iconEvent, null, null);
                    break;
                }

                case TYPE_EVENTS:
                    ViewHolderEvents viewHolderEvent = (ViewHolderEvents) mHolder;
                    // The row has at most eight event cards. With fewer events, only the first
                    // mEvents.size() cards are filled and the more button is made invisible,
                    // keeping its space. For example, 3 events give EVENT_SIZE 3, so cards 3 to 7
                    // become GONE and the button is hidden.
                    int EVENT_SIZE = 8;
                    if (mEvents.size() < EVENT_SIZE) {
                        EVENT_SIZE = mEvents.size();
                        viewHolderEvent.mMoreButton.setVisibility(View.INVISIBLE);
                    } else {
                        viewHolderEvent.mMoreButton.setVisibility(View.VISIBLE);
                    }
                    // The title changes only when the events came from the business itself;
                    // otherwise the layout's own title stays.
                    if (hasExperiences) {
                        viewHolderEvent.mTitle.setText(getString(R.string.discover_experience_title_two));
                    }
                    // Walks all eight cards so the ones at or beyond EVENT_SIZE can be hidden, but
                    // fills only the indices below it.
                    for (int i = 0; i < 8; i++) {
                        CardView eventLayout;

                        TextView bizNameTextView;
                        ImageView bizImageView;
                        ImageView btnSave;
                        ImageView btnShare;
                        // Maps i to its card and the views inside it; each card has its own
                        // numbered view ids, and i == 0 goes to the default branch.
                        switch (i) {
                            case (1): {
                                eventLayout = viewHolderEvent.mEvent1;
                                bizNameTextView = (TextView) eventLayout.findViewById(R.id.eventNameTextView1);
                                bizImageView = (ImageView) eventLayout.findViewById(R.id.eventImageView1);
                                btnSave = (ImageView) eventLayout.findViewById(R.id.btn_save1);
                                btnShare = (ImageView) eventLayout.findViewById(R.id.btn_share1);
                                if (i >= EVENT_SIZE) {
                                    eventLayout.setVisibility(View.GONE);
                                }
                                break;
                            }
                            case (2): {
                                eventLayout = viewHolderEvent.mEvent2;
                                bizNameTextView = (TextView) eventLayout.findViewById(R.id.eventNameTextView2);
                                bizImageView = (ImageView) eventLayout.findViewById(R.id.eventImageView2);
                                btnSave = (ImageView) eventLayout.findViewById(R.id.btn_save2);
                                btnShare = (ImageView) eventLayout.findViewById(R.id.btn_share2);
                                if (i >= EVENT_SIZE) {
                                    eventLayout.setVisibility(View.GONE);
                                }
                                break;
                            }

                            case (3): {
                                eventLayout = viewHolderEvent.mEvent3;
                                bizNameTextView = (TextView) eventLayout.findViewById(R.id.eventNameTextView3);
                                bizImageView = (ImageView) eventLayout.findViewById(R.id.eventImageView3);
                                btnSave = (ImageView) eventLayout.findViewById(R.id.btn_save3);
                                btnShare = (ImageView) eventLayout.findViewById(R.id.btn_share3);
                                if (i >= EVENT_SIZE) {
                                    eventLayout.setVisibility(View.GONE);
                                }
                                break;
                            }
                            case (4): {
                                eventLayout = viewHolderEvent.mEvent4;
                                bizNameTextView = (TextView) eventLayout.findViewById(R.id.eventNameTextView4);
                                bizImageView = (ImageView) eventLayout.findViewById(R.id.eventImageView4);
                                btnSave = (ImageView) eventLayout.findViewById(R.id.btn_save4);
                                btnShare = (ImageView) eventLayout.findViewById(R.id.btn_share4);
                                if (i >= EVENT_SIZE) {
                                    eventLayout.setVisibility(View.GONE);
                                }
                                break;
                            }
                            case (5): {
                                eventLayout = viewHolderEvent.mEvent5;
                                bizNameTextView = (TextView) eventLayout.findViewById(R.id.eventNameTextView5);
                                bizImageView = (ImageView) eventLayout.findViewById(R.id.eventImageView5);
                                btnSave = (ImageView) eventLayout.findViewById(R.id.btn_save5);
                                btnShare = (ImageView) eventLayout.findViewById(R.id.btn_share5);
                                if (i >= EVENT_SIZE) {
                                    eventLayout.setVisibility(View.GONE);
                                }
                                break;
                            }
                            case (6): {
                                eventLayout = viewHolderEvent.mEvent6;
                                bizNameTextView = (TextView) eventLayout.findViewById(R.id.eventNameTextView6);
                                bizImageView = (ImageView) eventLayout.findViewById(R.id.eventImageView6);
                                btnSave = (ImageView) eventLayout.findViewById(R.id.btn_save6);
                                btnShare = (ImageView) eventLayout.findViewById(R.id.btn_share6);
                                if (i >= EVENT_SIZE) {
                                    eventLayout.setVisibility(View.GONE);
                                }
                                break;
                            }
                            case (7): {
                                eventLayout = viewHolderEvent.mEvent7;
                                bizNameTextView = (TextView) eventLayout.findViewById(R.id.eventNameTextView7);
                                bizImageView = (ImageView) eventLayout.findViewById(R.id.eventImageView7);
                                btnSave = (ImageView) eventLayout.findViewById(R.id.btn_save7);
                                btnShare = (ImageView) eventLayout.findViewById(R.id.btn_share7);
                                if (i >= EVENT_SIZE) {
                                    eventLayout.setVisibility(View.GONE);
                                }
                                break;
                            }

                            // Covers i == 0, the first card.
                            default: {
                                eventLayout = viewHolderEvent.mEvent0;
                                bizNameTextView = (TextView) eventLayout.findViewById(R.id.eventNameTextView0);
                                bizImageView = (ImageView) eventLayout.findViewById(R.id.eventImageView0);
                                btnSave = (ImageView) eventLayout.findViewById(R.id.btn_save0);
                                btnShare = (ImageView) eventLayout.findViewById(R.id.btn_share0);
                                if (i >= EVENT_SIZE) {
                                    eventLayout.setVisibility(View.GONE);
                                }
                                break;

                            }
                        }
                        // Each entry's shape follows hasExperiences: either a direct event object,
                        // or a wrapper whose "event" key holds the event. A missing key throws,
                        // and the catch skips just this card.
                        if (i < EVENT_SIZE) {
                            try {
                                JSONObject eventJSON;
                                if (hasExperiences) {
                                    eventJSON = mEvents.get(i);
                                } else {
                                    JSONObject auxJson = mEvents.get(i);
                                    eventJSON = auxJson.getJSONObject("event");
                                }
                                // Both action buttons are hidden at bind, although their tags and
                                // listeners are still set below.
                                btnSave.setVisibility(View.GONE);
                                btnShare.setVisibility(View.GONE);
                                // The card's tag is the event id that onEventSelected sends.
                                eventLayout.setTag(eventJSON.get("id"));

                                // The save button gets the position i because saveEvent looks the
                                // event up in mEvents; the share button gets the id, which goes
                                // into the shared text.
                                btnSave.setTag(i);
                                btnShare.setTag(eventJSON.get("id"));

                                btnSave.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        saveEvent(v);
                                    }
                                });
                                btnShare.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        shareEvent(v);
                                    }
                                });
                                bizNameTextView.setText(eventJSON.getString("name"));
                                Log.i(DescubreFragment.class.getSimpleName(), "Experiencia " + eventJSON.getString("name"));
                                // Universal Image Loader fetches the "photo" URL into the card,
                                // showing the nophoto placeholder while it loads.
                                ImageLoader.getInstance().displayImage(eventJSON.getString("photo"), bizImageView, opc);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    break;

                case TYPE_LISTS:
                    ViewHolderList viewHolderList = (ViewHolderList) mHolder;
                    // Fills up to three list cards. With fewer lists the loop stops early, and the
                    // remaining cards are not touched here.
                    int LIST_SIZE = 3;
                    if (mCuratedLists.size() < LIST_SIZE) {
                        LIST_SIZE = mCuratedLists.size();
                    }
                    for (int i = 0; i < LIST_SIZE; i++) {
                        CardView listLayout;

                        TextView listNameTextView;
                        ImageView bizImageView0;
                        ImageView bizImageView1;
                        ImageView bizImageView2;
                        ImageView bizImageView3;
                        // Card 0 uses image ids 0–3, card 1 uses 4–7 and card 2 uses 8–11, so each
                        // card reads its own four image views.
                        switch (i) {
                            case(1):{
                                listLayout = viewHolderList.mList1;
                                listNameTextView = (TextView) listLayout.findViewById(R.id.faveListName1);
                                bizImageView0 = (ImageView) listLayout.findViewById(R.id.businessImageView4);
                                bizImageView1 = (ImageView) listLayout.findViewById(R.id.businessImageView5);
                                bizImageView2 = (ImageView) listLayout.findViewById(R.id.businessImageView6);
                                bizImageView3= (ImageView) listLayout.findViewById(R.id.businessImageView7);

                                break;
                            }
                            case(2):{
                                listLayout = viewHolderList.mList2;
                                listNameTextView = (TextView) listLayout.findViewById(R.id.faveListName2);
                                bizImageView0 = (ImageView) listLayout.findViewById(R.id.businessImageView8);
                                bizImageView1 = (ImageView) listLayout.findViewById(R.id.businessImageView9);
                                bizImageView2 = (ImageView) listLayout.findViewById(R.id.businessImageView10);
                                bizImageView3 = (ImageView) listLayout.findViewById(R.id.businessImageView11);

                                break;
                            }
                            default:{
                                listLayout = viewHolderList.mList0;
                                listNameTextView = (TextView) listLayout.findViewById(R.id.faveListName0);
                                bizImageView0 = (ImageView) listLayout.findViewById(R.id.businessImageView0);
                                bizImageView1 = (ImageView) listLayout.findViewById(R.id.businessImageView1);
                                bizImageView2 = (ImageView) listLayout.findViewById(R.id.businessImageView2);
                                bizImageView3 = (ImageView) listLayout.findViewById(R.id.businessImageView3);
                                break;
                            }

                        }
                        try {
                            // The tag is the list index, which onListSelected reads back as an
                            // Integer.
                            listLayout.setTag(i);
                            JSONObject jsonItemList = mCuratedLists.get(i);
                            JSONArray businessArray = jsonItemList.getJSONArray("businesses");
                            String name = jsonItemList.getString("name");
                            listNameTextView.setText(name);
                            // Each list shows four business photos taken from
                            // "biz_v2"."featured_photo". If a list has fewer than four businesses,
                            // the first missing index throws and the catch logs it. Only the
                            // images before that index get loaded, and the name has already been
                            // set.
                            for (int j = 0; j < 4; j++) {
                                JSONObject jsonHash = businessArray.getJSONObject(j);
                                JSONObject jsonBiz = jsonHash.getJSONObject("biz_v2");

                                switch (j){
                                    case (0):
                                        ImageLoader.getInstance().displayImage(jsonBiz.getString("featured_photo"), bizImageView0, opc);
                                        break;
                                    case (1):
                                        ImageLoader.getInstance().displayImage(jsonBiz.getString("featured_photo"), bizImageView1, opc);
                                        break;
                                    case (2):
                                        ImageLoader.getInstance().displayImage(jsonBiz.getString("featured_photo"), bizImageView2, opc);
                                        break;
                                    case (3):
                                        ImageLoader.getInstance().displayImage(jsonBiz.getString("featured_photo"), bizImageView3, opc);
                                        break;

                                }

                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                    break;
                case TYPE_BIZ:
                    ViewHolderBiz viewHolderBiz = (ViewHolderBiz) mHolder;
                    // Fills up to five business cards from the front of mBusinessList, so they
                    // appear in its descending total-content order.
                    int BIZ_SIZE = 5;
                    if (mBusinessList.size() < BIZ_SIZE) {
                        BIZ_SIZE = mBusinessList.size();
                    }
                    for (int i = 0; i < BIZ_SIZE; i++) {
                        CardView bizLayout;

                        TextView bizNameTextView;
                        ImageView bizImageView;
                        TextView bizAddressTextView;
                        RatingBar bizRatingBar;
                        switch (i) {
                            case(1):{
                                bizLayout = viewHolderBiz.mBusiness1;
                                bizNameTextView = (TextView) bizLayout.findViewById(R.id.BusinessNameTextView1);
                                bizImageView = (ImageView) bizLayout.findViewById(R.id.businessImageView1);
                                bizAddressTextView = (TextView) bizLayout.findViewById(R.id.BusinessAddressTextView1);
                                bizRatingBar = (RatingBar) bizLayout.findViewById(R.id.BusinessRatingBar1);
                                break;
                            }
                            case(2):{
                                bizLayout = viewHolderBiz.mBusiness2;
                                bizNameTextView = (TextView) bizLayout.findViewById(R.id.BusinessNameTextView2);
                                bizImageView = (ImageView) bizLayout.findViewById(R.id.businessImageView2);
                                bizAddressTextView = (TextView) bizLayout.findViewById(R.id.BusinessAddressTextView2);
                                bizRatingBar = (RatingBar) bizLayout.findViewById(R.id.BusinessRatingBar2);
                                break;
                            }
                            case(3):{
                                bizLayout = viewHolderBiz.mBusiness3;
                                bizNameTextView = (TextView) bizLayout.findViewById(R.id.BusinessNameTextView3);
                                bizImageView = (ImageView) bizLayout.findViewById(R.id.businessImageView3);
                                bizAddressTextView = (TextView) bizLayout.findViewById(R.id.BusinessAddressTextView3);
                                bizRatingBar = (RatingBar) bizLayout.findViewById(R.id.BusinessRatingBar3);
                                break;
                            }
                            case(4):{
                                bizLayout = viewHolderBiz.mBusiness4;
                                bizNameTextView = (TextView) bizLayout.findViewById(R.id.BusinessNameTextView4);
                                bizImageView = (ImageView) bizLayout.findViewById(R.id.businessImageView4);
                                bizAddressTextView = (TextView) bizLayout.findViewById(R.id.BusinessAddressTextView4);
                                bizRatingBar = (RatingBar) bizLayout.findViewById(R.id.BusinessRatingBar4);
                                break;
                            }
                            default:{
                                bizLayout = viewHolderBiz.mBusiness0;
                                bizNameTextView = (TextView) bizLayout.findViewById(R.id.BusinessNameTextView0);
                                bizImageView = (ImageView) bizLayout.findViewById(R.id.businessImageView0);
                                bizAddressTextView = (TextView) bizLayout.findViewById(R.id.BusinessAddressTextView0);
                                bizRatingBar = (RatingBar) bizLayout.findViewById(R.id.BusinessRatingBar0);
                                break;
                            }

                        }
                        // Read outside the try; i always stays below mBusinessList.size() because
                        // BIZ_SIZE was capped above.
                        ModelBusiness business = mBusinessList.get(i);
                        try {

                            bizLayout.setTag(business.getMiId());
                            bizNameTextView.setText(business.getName());
                            bizAddressTextView.setText(business.getAddress1());
                            // The featured photo is preferred and the large photo is the fallback.
                            // With neither, the image view is left as it is.
                            if (business.getFeaturedPhoto() != null && business.getFeaturedPhoto().length() > 0) {
                                ImageLoader.getInstance().displayImage(business.getFeaturedPhoto(), bizImageView);
                            } else if (business.getLargePhoto() != null && business.getLargePhoto().length() > 0) {
                                ImageLoader.getInstance().displayImage(business.getLargePhoto(), bizImageView);
                            }
                            // The rating arrives as text, and null or empty means 0 stars; for
                            // example, "4.5" sets 4.5. A non-numeric value throws after the name,
                            // address and photo are set, so only the rating is skipped.
                            String ratingAverage = business.getRatingAverage();
                            float floatAverage = 0;
                            if (ratingAverage != null && ratingAverage.length() > 0) {
                                floatAverage = Float.parseFloat(business.getRatingAverage());
                            }
                            bizRatingBar.setRating(floatAverage);


                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
            }
        }

        /**
         * The position decides the row. Positions 1 to 3 fall back to TYPE_LOADING while their
         * list is empty, so notifyItemChanged on that position swaps the loading view for the data
         * view once items arrive. For example, with two events in mEvents, position 1 gives
         * TYPE_EVENTS.
         */
        @Override
        public int getItemViewType(int position) {
            int viewType;

            switch(position) {
                case 1:
                    viewType = mEvents.isEmpty() ? TYPE_LOADING : TYPE_EVENTS;
                    break;

                case 2:
                    viewType = mCuratedLists.isEmpty() ? TYPE_LOADING : TYPE_LISTS;
                    break;

                case 3:
                    viewType = mBusinessList.isEmpty() ? TYPE_LOADING : TYPE_BIZ;
                    break;

                case 0:
                    viewType = TYPE_SUGGESTIONS;
                    break;

                default:
                    viewType = TYPE_LOADING;
            }

            return viewType;
        }

        /**
         * The row count is fixed at four regardless of data; the loading type covers rows whose
         * list is empty.
         */
        @Override
        public int getItemCount() {
            return 4;
        }

        /**
         * Holds the plain loading layout, which needs no binding.
         */
        public class ViewHolderLoading extends RecyclerView.ViewHolder {

            public ViewHolderLoading(View view) {
                super(view);
            }

        }//End ViewHolderLoading
        /**
         * All five business cards use this holder as their click listener; each click goes to
         * onBizSelected with the card's tag.
         */
        public class ViewHolderBiz extends RecyclerView.ViewHolder implements View.OnClickListener {
            private CardView mBusiness0;
            private CardView mBusiness1;
            private CardView mBusiness2;
            private CardView mBusiness3;
            private CardView mBusiness4;

            public ViewHolderBiz(View view) {
                super(view);
                mBusiness0 = (CardView) view.findViewById(R.id.nearBusiness0);
                mBusiness1 = (CardView) view.findViewById(R.id.nearBusiness1);
                mBusiness2 = (CardView) view.findViewById(R.id.nearBusiness2);
                mBusiness3 = (CardView) view.findViewById(R.id.nearBusiness3);
                mBusiness4 = (CardView) view.findViewById(R.id.nearBusiness4);
                mBusiness0.setOnClickListener(this);
                mBusiness1.setOnClickListener(this);
                mBusiness2.setOnClickListener(this);
                mBusiness3.setOnClickListener(this);
                mBusiness4.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                onBizSelected(v);
            }
        }//END ViewHolderBiz

        /**
         * Holds the three curated-list cards and the more button. The more button opens all lists,
         * and any card opens the list its tag indexes.
         */
        public class ViewHolderList extends RecyclerView.ViewHolder implements View.OnClickListener {
            private CardView mList0;
            private CardView mList1;
            private CardView mList2;
            private Button mMoreButton;

            public ViewHolderList(View view) {
                super(view);
                mMoreButton = (Button) view.findViewById(R.id.faveListMore);
                mList0 = (CardView) view.findViewById(R.id.curatedList0);
                mList1 = (CardView) view.findViewById(R.id.curatedList1);
                mList2 = (CardView) view.findViewById(R.id.curatedList2);
                mMoreButton.setOnClickListener(this);
                mList0.setOnClickListener(this);
                mList1.setOnClickListener(this);
                mList2.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                // Identity comparison picks out the more button; any other clicked view is one of
                // the cards.
                if(v == mMoreButton) {
                    showAllCuratedLists();
                } else {
                    onListSelected(v);
                }
            }
        }
        /**
         * Holds the three suggestion shortcuts. The first opens the events list carrying the
         * current events, the second opens all curated lists, and the third opens the events list
         * without extras.
         */
        public class ViewHolderSuggestions extends RecyclerView.ViewHolder implements View.OnClickListener {

            private TextView mEvent0;
            private TextView mEvent1;
            private TextView mEvent2;

            public ViewHolderSuggestions(View view) {
                super(view);
                mEvent0 = (TextView) view.findViewById(R.id.suggestion01);
                mEvent1 = (TextView) view.findViewById(R.id.suggestion02);
                mEvent2 = (TextView) view.findViewById(R.id.suggestion03);
                mEvent0.setOnClickListener(this);
                mEvent1.setOnClickListener(this);
                mEvent2.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                // Views are matched by identity, so only these three registered views can trigger
                // an action.
                if(v == mEvent0) {
                    showAllExperiencias();
                } else if (v == mEvent1) {
                    showAllCuratedLists();
                } else if (v == mEvent2) {
                    showAllEvents();
                }
            }
        }//End ViewHolderSuggestions
        /**
         * Holds eight event cards and a more button. The more button opens the full events list
         * carrying mEvents, and a card opens the details of the event whose id it holds as its
         * tag.
         */
        public class ViewHolderEvents extends RecyclerView.ViewHolder implements View.OnClickListener {
            private CardView mEvent0;
            private CardView mEvent1;
            private CardView mEvent2;
            private CardView mEvent3;
            private CardView mEvent4;
            private CardView mEvent5;
            private CardView mEvent6;
            private CardView mEvent7;
            private Button mMoreButton;
            private TextView mTitle;

            public ViewHolderEvents(View view) {
                super(view);
                mTitle = (TextView) view.findViewById(R.id.eventTitle);
                mMoreButton = (Button) view.findViewById(R.id.faveListMore);
                mEvent0 = (CardView) view.findViewById(R.id.faveBusiness0);
                mEvent1 = (CardView) view.findViewById(R.id.faveBusiness1);
                mEvent2 = (CardView) view.findViewById(R.id.faveBusiness2);
                mEvent3 = (CardView) view.findViewById(R.id.faveBusiness3);
                mEvent4 = (CardView) view.findViewById(R.id.faveBusiness4);
                mEvent5 = (CardView) view.findViewById(R.id.faveBusiness5);
                mEvent6 = (CardView) view.findViewById(R.id.faveBusiness6);
                mEvent7 = (CardView) view.findViewById(R.id.faveBusiness7);
                mMoreButton.setOnClickListener(this);
                mEvent0.setOnClickListener(this);
                mEvent1.setOnClickListener(this);
                mEvent2.setOnClickListener(this);
                mEvent3.setOnClickListener(this);
                mEvent4.setOnClickListener(this);
                mEvent5.setOnClickListener(this);
                mEvent6.setOnClickListener(this);
                mEvent7.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                if(v == mMoreButton) {
                    showAllExperiencias();
                } else {
                    onEventSelected(v);
                }
            }
        } //End ViewHolderEvents
    } //end adapter
}
