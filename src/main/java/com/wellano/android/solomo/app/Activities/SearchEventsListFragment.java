/*
 * Provides the event search screen: a query box, a location box with autocomplete, and a list of
 * matching events under a header row. Typing a query starts an event search through
 * BusinessIntentService, and the results come back as EventBus events handled in the
 * onEventMainThread methods. A typed location is resolved from an in-memory city cache or through
 * GeocodingIntentService, and the chosen name and coordinates are stored in default
 * SharedPreferences, where onSearch reads them. The lifecycle order matters: onCreate builds the
 * backing list and suggestions, onCreateView wires the views that most methods need, and onResume
 * restores the last query and results. Tapping a result either opens its details or, in share
 * mode, posts it to a chat and closes the activity.
 */
package com.wellano.android.solomo.app.Activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.makeramen.roundedimageview.RoundedImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.wellano.android.solomo.app.BusinessIntentService;
import com.wellano.android.solomo.app.Database.SolomoCategoryTableAdapter;
import com.wellano.android.solomo.app.Database.SolomoSearchLocationTableAdapter;
import com.wellano.android.solomo.app.Events.EventBusinessSearchStarted;
import com.wellano.android.solomo.app.Events.EventEventSearchFinished;
import com.wellano.android.solomo.app.Events.EventGeocodingFinished;
import com.wellano.android.solomo.app.Events.EventSearchOptionsUpdated;
import com.wellano.android.solomo.app.Events.EventShareInChatSelected;
import com.wellano.android.solomo.app.GeocodingIntentService;
import com.wellano.android.solomo.app.Models.ModelCategory;
import com.wellano.android.solomo.app.R;
import com.wellano.android.solomo.app.SfxHelper;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("InflateParams")
public class SearchEventsListFragment extends BaseListFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener {
    private static final String TAG = "EventListFragment";
    /**
     * JSON keys read from each event object, both to draw a row and to build the share or detail
     * request when a row is tapped.
     */
    private static String EVENT_JSON_NAME_KEY = "name";
    private static String EVENT_JSON_SHORT_DESCRIPTION = "short_description";
    private static String EVENT_JSON_START_DATE_KEY = "start";
    private static String EVENT_JSON_PHOTO_URL = "photo";
    private static String EVENT_JSON_ID = "id";
    private static String EVENT_JSON_UUID = "uuid";
    /**
     * Backing list for the list adapter; it is cleared and refilled in place, so the adapter
     * always sees the current contents once notified.
     */
    private ArrayList<JSONObject> mEventList;
    private TextView mSortOrderTextView;
    private TextView mDistanceTextView;
    private RelativeLayout mFilterOptions;
    private LinearLayout mProgressLayout;
    private AutoCompleteTextView mSearchQuery;
    private AutoCompleteTextView mLocationQuery;
    private ArrayList<String> mArrayForLocationAutoCompleteTextView;
    private ArrayList<String> mArrayForSearchAutoCompleteTextView;
    /**
     * Parsed city cache from preferences, with each entry expected to hold "city", "lat" and
     * "lng"; it stays null if parsing fails.
     */
    private JSONArray mInMemoryAutoCompleteSuggestions;
    private boolean mLocationFocusFlag;
    /**
     * Wall-clock time of the last search started after a geocode result, used to throttle those
     * automatic searches; starting at 0 lets the first one through.
     */
    private long mSystemTicksLastAutoSearch;
    private boolean mGeoCodeRequestInProgressFlag;
    /**
     * Name of the most recently chosen location: the typed text on a cache hit, the lowercased
     * text when geocoding starts, and the resolved name once geocoding succeeds.
     */
    private String mLastLocationSelection;
    /**
     * Once set by setShareMode it is never cleared here, so every later row tap takes the share
     * path if the channel info is also set.
     */
    private boolean mSharingModeFlag;
    private String mShareChannelId;
    private String mShareChannelName;


    public SearchEventsListFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // EventBus calls the public onEventMainThread methods below on the main thread for as long
        // as this fragment stays registered; the matching unregister is in onDestroy.
        EventBus.getDefault().register(this);

        mEventList = new ArrayList<JSONObject>();
        // The adapter wraps mEventList directly, so code that changes the list only has to call
        // notifyDataSetChanged to refresh the rows.
        ArrayAdapter<JSONObject> adapter = new SomeJSONArrayAdapter(getActivity(), mEventList);
        setListAdapter(adapter);

        mArrayForLocationAutoCompleteTextView = new ArrayList<String>();
        mArrayForSearchAutoCompleteTextView = new ArrayList<String>();


        // Retrieve some form of list of available cities for the auto complete.
        String autocompleteCache = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).getString("autocomplete_locations", null);
        // If the cached value is missing or is not valid JSON, the exception is caught and the
        // location suggestions stay empty. If one entry lacks "city", the loop stops there and
        // keeps only the cities added before it.
        try {
            mInMemoryAutoCompleteSuggestions = new JSONArray(autocompleteCache);
            int length = mInMemoryAutoCompleteSuggestions.length();
            for (int idx = 0 ; idx < length; idx++) {
                JSONObject jsonLocation = mInMemoryAutoCompleteSuggestions.getJSONObject(idx);
                String city = jsonLocation.getString("city");
                mArrayForLocationAutoCompleteTextView.add(city);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        Log.i("test", "test");
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        Log.i("Test", "test");
    }
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // Hides the soft keyboard using the window token of whatever view currently has focus in
        // the activity.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
    }

    private void showSearchOptions(){
        // Opens the sort and distance options dialog through the activity's framework fragment
        // manager, under the tag "search".
        SearchOptionsDialogFragment searchOptionsDialogFragment = new SearchOptionsDialogFragment();
        searchOptionsDialogFragment.show(getActivity().getFragmentManager(), "search");
    }

    /***
     * Just update the texts for the sort order and distance options
     */
    private void updateOptionsText(){
        // Reads the stored sort and distance choices, defaulting to "bestmatch" and DISTANCE_25.
        // Any distance value not listed falls back to the "auto" label, and any sort value other
        // than "bestmatch" or "distance" falls back to the ratings label; for example, a stored
        // sort of "rating" shows the ratings text.
        String sortOrder = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("search.sort", "bestmatch");
        int nDistanceOption = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("search.distance", BusinessIntentService.DISTANCE_25);
        int stringId;
        switch (nDistanceOption){
            case BusinessIntentService.DISTANCE_POINT_3: {
                stringId = R.string.radio_distance_point_3;
                break;
            }
            case BusinessIntentService.DISTANCE_1: {
                stringId = R.string.radio_distance_1;
                break;
            }
            case BusinessIntentService.DISTANCE_3: {
                stringId = R.string.radio_distance_3;
                break;
            }
            case BusinessIntentService.DISTANCE_5: {
                stringId = R.string.radio_distance_5;
                break;
            }
            case BusinessIntentService.DISTANCE_25: {
                stringId = R.string.radio_distance_25;
                break;
            }
            default: {
                stringId = R.string.radio_distance_auto;
            }
        }
        mDistanceTextView.setText(getActivity().getString( stringId ));
        switch (sortOrder){
            case "bestmatch": {
                stringId = R.string.radio_sort_best_match;
                break;
            }
            case "distance": {
                stringId = R.string.radio_sort_distance;
                break;
            }
            default: {
                stringId = R.string.radio_sort_ratings;
            }
        }
        mSortOrderTextView.setText(getActivity().getString( stringId ));
    }

    /**
     * Returns the number of results currently loaded, or 0 before onCreate has created the list.
     */
    public int getSearchCount(){
        return ( mEventList != null ) ? mEventList.size() : 0;
    }


    /**
     * We've received a message that someone changed the search options
     */
    public void onEventMainThread(EventSearchOptionsUpdated searchOptionsUpdated){
        // Refreshes the option labels first and then searches again. Because the view passed is
        // null, onSearch leaves the keyboard as it is, and an empty query only shows the
        // invalid-search toast.
        updateOptionsText();
        // Start a new search at this point
        onSearch(null);
    }


    /**
     * We've received a message that someone has been trying to geocode
     * @param event
     */
    public void onEventMainThread(EventGeocodingFinished event) {
        // The flag is cleared before the caller check, so a geocode that finishes for any caller
        // resets it.
        mGeoCodeRequestInProgressFlag = false;
        // Only results tagged with this class's toString() text are handled, which is the caller
        // passed in as the class object when the location box starts a geocode.
        if ( event.mCaller.equals(SearchEventsListFragment.class.toString()) == false ) {
            // This is a geo coding caller meant for someone else.
            return;
        }
        if (event.mFlagOK) {
            if (event.mGeocodedAddress != null ) {
                double latitude = event.mGeocodedAddress.getLatitude();
                double longitude = event.mGeocodedAddress.getLongitude();
                String locationName = null;
                // Fallback order for the display name: the locality, then the address lines joined
                // with trailing spaces, then the default custom-location string. With a maximum
                // line index of 2, lines 0 to 2 are joined, giving "line0 line1 line2 ".
                if ( ( locationName = event.mGeocodedAddress.getLocality() ) == null ) {
                    if (event.mGeocodedAddress.getMaxAddressLineIndex() >= 0 ) {
                        String output = "";
                        for (int idx = 0; idx <= event.mGeocodedAddress.getMaxAddressLineIndex(); idx++) {
                            output += event.mGeocodedAddress.getAddressLine(idx);
                            output += " ";
                        }
                        locationName = output;
                    } else {
                        locationName = getActivity().getString(R.string.default_custom_location_name);
                    }
                }
                // Stores the resolved name and coordinates as strings under the keys that onSearch
                // and SearchNotifyUserOfCurrentSearchLocation read. commit writes them
                // synchronously, so a search started right after sees the new values.
                PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
                        .putString("solomo.app.selected_position_name", locationName)
                        .putString("solomo.app.selected_latitude", String.valueOf(latitude))
                        .putString("solomo.app.selected_longitude", String.valueOf(longitude))
                        .commit();
                mLastLocationSelection = locationName;
                String format = getString(R.string.search_using_custom_location);
                String toastString = String.format(format, locationName);
                Toast toast = Toast.makeText( getActivity(), toastString, Toast.LENGTH_LONG );
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();

                // Save this new location into our in-app location database
                // If this location is already cached no need to store it again.
                if ( event.mFromMemoryFlag == false ) {
                    SolomoSearchLocationTableAdapter solomoSearchLocationTableAdapter = new SolomoSearchLocationTableAdapter(getActivity().getApplicationContext() );
                    solomoSearchLocationTableAdapter.searchLocationAdd(locationName, String.valueOf(latitude), String.valueOf(longitude));


                    // If there is a search query entered, run the search again with the new location.
                    if ( mSearchQuery != null ) {
                        String searchText = mSearchQuery.getText().toString();
                        if (searchText.length() > 0 ) {
                            // Avoid auto searching more than once every two seconds
                            long ticksNow = System.currentTimeMillis();
                            // Runs the search only if more than 2000 ms have passed since the last
                            // automatic one. For example, with the last search at 10000 and now at
                            // 11500, the gap is 1500, so this one is skipped; at 12001 it runs and
                            // the timestamp becomes 12001.
                            if (ticksNow - mSystemTicksLastAutoSearch > 2000) {
                                Log.i("EventListFragment", "search debug starting search initiate by geocode finish");
                                onSearch(null);
                                mSystemTicksLastAutoSearch = ticksNow;
                            }
                        }
                    }
                }
            }
        } else {
            // Reached when the geocode failed, whether or not it was requested by this class,
            // because the caller check above only applies on success.
            Toast.makeText( getActivity(), getString( R.string.GeocodingError ), Toast.LENGTH_SHORT).show();

        }
    }

    /**
     * We've received a message that someone has been trying to search for events
     * @param eventEventSearchFinished
     */
    public void onEventMainThread(EventEventSearchFinished eventEventSearchFinished){
        // On success the previous results are replaced with the ones returned. If reading an entry
        // throws, the list keeps the entries added so far and the adapter is not notified. The
        // progress row is hidden in every case, whether the search succeeded or failed.
        if (eventEventSearchFinished.mFlagOK) {

            // Process the search results
            mEventList.clear();

            // Add all the events from the server
            try {
                for (int idx = 0; idx < eventEventSearchFinished.mList.length(); idx++) {
                    mEventList.add( eventEventSearchFinished.mList.getJSONObject(idx));
                }


                // Notify the list adapter that it needs to refresh the contents
                SomeJSONArrayAdapter adapter = (SomeJSONArrayAdapter) getListAdapter();
                adapter.notifyDataSetChanged();
            } catch (Exception e) {
                Log.e("EventListFragment", " exception " + e);
            }

            // Zero entries, either because the server returned none or because the first entry
            // failed to parse, produce the "found nothing" toast.
            if ( mEventList.size() == 0 ) {
                Toast toast = Toast.makeText(getActivity(), getActivity().getString(R.string.search_found_nothing), Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }

        } else {
            // Show a toast to notify the user that something went "wrong" during the search
            Toast toast = Toast.makeText(getActivity(), getActivity().getString(R.string.error_during_search), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }

        mProgressLayout.setVisibility(View.GONE);
    }

    /**
     * A search has started; show the progress layout for our searches
     * @param eventBusinessSearchStarted
     */
    public void onEventMainThread(EventBusinessSearchStarted eventBusinessSearchStarted){
        // Only a starter code of 0 shows the progress row; search-started events with any other
        // code are ignored here.
        if (eventBusinessSearchStarted.mStarterCode == 0){
            mProgressLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Creates a new Event list item.
     */
    public class SomeJSONArrayAdapter extends ArrayAdapter<JSONObject> {
        /**
         * Draws each event JSON object as a row with a name, a short description, a formatted
         * start date and a rounded photo.
         */
        Activity mActivity;

        /**
         * Passes 0 as the layout resource because getView inflates its own row layout. The context
         * must be an Activity, since the cast here is used later to reach its layout inflater.
         */
        public SomeJSONArrayAdapter(Context inputContext, ArrayList<JSONObject> entities) {
            super(inputContext, 0, entities);
            mActivity = (Activity) inputContext;
        }

        /**
         * Caches the row's child views on the row's tag so recycled rows skip findViewById;
         * mPosition is updated on every bind.
         */
        class ViewHolder {
            protected TextView mNameText;
            protected RoundedImageView mImageView;
            protected TextView mDescriptionText;
            protected TextView mDate;
            protected LinearLayout layoutUser;
            protected int mPosition;
        }
        /**
         * Reuses convertView when given, otherwise inflates list_item_activity_event without a
         * parent. The user header section is hidden on every bind. Fields are filled in order:
         * name, description, start date, then photo. A missing key throws at that field, the
         * exception is printed, and the fields after it keep whatever a recycled row last showed.
         */
        @SuppressLint("SetTextI18n")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Get the data item for this position
            JSONObject entity = getItem(position);
            // A new formatter is created for each row; it turns the server start string into
            // display text, and the second argument passed is true.
            SharedDateFormatter sharedDateFormatter = new SharedDateFormatter(mActivity);
            ViewHolder holderView;
            int layoutId = R.layout.list_item_activity_event;


            // Check if an existing view is being reused, otherwise inflate the view
            if (convertView == null) {
                holderView = new ViewHolder();
                convertView = mActivity.getLayoutInflater().inflate(layoutId, null);
                holderView.layoutUser = (LinearLayout) convertView.findViewById(R.id.layout_header);
                holderView.mNameText = (TextView) convertView.findViewById(R.id.list_item_event_name);
                holderView.mImageView = (RoundedImageView) convertView.findViewById(R.id.list_item_event_image);
                holderView.mDescriptionText = (TextView) convertView.findViewById(R.id.list_item_event_description);
                holderView.mDate = (TextView) convertView.findViewById(R.id.list_item_event_start_date);
                holderView.mPosition = position;
                convertView.setTag(holderView);
            } else {
                holderView = (ViewHolder)convertView.getTag();
                holderView.mPosition = position;
            }
            holderView.layoutUser.setVisibility(View.GONE);

            try {

                String actualEventName = entity.getString(EVENT_JSON_NAME_KEY);
                holderView.mNameText.setText(actualEventName);

                String descriptionString = entity.getString(EVENT_JSON_SHORT_DESCRIPTION);
                holderView.mDescriptionText.setText(descriptionString);

                String startDateString = entity.getString(EVENT_JSON_START_DATE_KEY);
                holderView.mDate.setText(sharedDateFormatter.wrangleServerTimeOptions(startDateString, true));


                String avatarUrlString = entity.getString(EVENT_JSON_PHOTO_URL);
                // An empty photo URL clears the image instead of loading one, so a recycled row
                // does not keep another event's picture.
                if (avatarUrlString != null && avatarUrlString.length() > 0) {
                    ImageLoader.getInstance().displayImage(
                            avatarUrlString,    // Using the photo as the url to avatar
                            holderView.mImageView
                    );
                } else {
                    // Make sure we reset the old image that might have gotten reused
                    holderView.mImageView.setImageDrawable(null);
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return convertView;
        }
    }

    /**
     * Runs after onCreateView, so the header views exist here. It refreshes the option labels,
     * puts the last saved query back with the cursor at its end, shows the location toast, and
     * reloads the last saved results. This class reads both "last_event_search" keys but never
     * writes them.
     */
    @Override
    public void onResume() {
        super.onResume();

        updateOptionsText();

        // restore the search query they were searching the last time they did a search
        String lastSearch = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("last_event_search_query_v1", "");
        if ( lastSearch.length() > 0 ) {
            mSearchQuery.setText(lastSearch);
            mSearchQuery.setSelection(mSearchQuery.getText().length());
        }

        SearchNotifyUserOfCurrentSearchLocation();

        // Restore the last search results
        String jsonArrayString = PreferenceManager
                .getDefaultSharedPreferences(getActivity())
                .getString("last_event_search_v1", null);
        // Cached results are parsed into the same backing list; a parse failure mid-array keeps
        // the entries read before it, and the adapter is then not notified.
        if ( jsonArrayString != null ) {
            try {
                JSONArray jsonArray = new JSONArray( jsonArrayString );
                mEventList.clear();
                for (int idx = 0; idx < jsonArray.length(); idx++) {
                    mEventList.add(jsonArray.getJSONObject(idx));
                }

                // Notify the list adapter that it needs to refresh the contents
                SomeJSONArrayAdapter adapter = (SomeJSONArrayAdapter) getListAdapter();
                adapter.notifyDataSetChanged();
            }catch ( Exception ex ) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Tell the user whether or not their search will use a custom location or the default location
     */
    private void SearchNotifyUserOfCurrentSearchLocation(){
        // Tell the user they need to be aware that the search is using a different location.

        SingleFragmentActivity sfa  = (SingleFragmentActivity) getActivity();
        Toast toast;
        // Shows a centered long toast each time it runs. With a custom location it uses the stored
        // name or, if none is stored, the default custom-location string; otherwise it says the
        // current position is used.
        if ( sfa.isCustomLocationSet() ) {
            String format = getString(R.string.search_using_custom_location);
            String locationName = PreferenceManager.getDefaultSharedPreferences(sfa).getString("solomo.app.selected_position_name", null);
            if ( locationName == null ) {
                locationName = getString(R.string.default_custom_location_name);
            }
            toast = Toast.makeText(sfa, String.format(format, locationName), Toast.LENGTH_LONG);
        } else {
            toast = Toast.makeText(sfa, getString(R.string.search_using_current_position), Toast.LENGTH_LONG);
        }
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering here ends the EventBus deliveries that began in onCreate.
        EventBus.getDefault().unregister(this);
    }


    /**
     * Needs onCreateView to have run, since it reads both text boxes. It returns true only when
     * the query is non-empty and the network is available; in that case it starts the search and
     * shows the progress row. Otherwise it shows either the no-network toast or the invalid-search
     * toast and returns false. The keyboard is hidden only when a view is passed in.
     */
    private boolean onSearch(View someView) {
        boolean flagSearchExecuted = false;
        String searchText = mSearchQuery.getText().toString();
        mLocationQuery.getText().toString();

        if ( searchText != null && searchText.length() != 0 ) {
            SingleFragmentActivity sfa  = (SingleFragmentActivity) getActivity();
            if ( sfa.isNetworkAvailable() ){
                SfxHelper.playButtonClick();

                // Figure out which latitude and which longitude to use. This depends upon whether or not
                // the user chose a custom location or not.
                String latitude;
                String longitude;
                Context context = sfa.getApplicationContext();
                // With a custom location, the stored selected coordinates are used, and they are
                // null if none were saved. Otherwise the current position keys are used, falling
                // back to fixed default coordinate strings when no position has been stored.
                if ( sfa.isCustomLocationSet() ) {
                    latitude = PreferenceManager.getDefaultSharedPreferences(context).getString("solomo.app.selected_latitude", null);
                    longitude = PreferenceManager.getDefaultSharedPreferences(context).getString("solomo.app.selected_longitude", null);
                } else {
                    latitude = PreferenceManager.getDefaultSharedPreferences(context).getString("solomo.app.current_latitude", "19.3200988");
                    longitude = PreferenceManager.getDefaultSharedPreferences(context).getString("solomo.app.current_longitude", "-99.1521845");
                }

                BusinessIntentService.startActionEventSearch(
                        getActivity().getApplicationContext(),
                        searchText,
                        latitude, // Use latitude of whichever location the user selected
                        longitude // Use longitude of whichever location the user selected.
                );

                // Let's automatically hide the SIP/IMM keyboard whenever a user starts a search
                InputMethodManager imm = (InputMethodManager) sfa.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null && someView != null ) {
                    imm.hideSoftInputFromWindow(someView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
                mProgressLayout.setVisibility(View.VISIBLE);
                flagSearchExecuted = true;

            } else {
                // Show a toast to notify the user that there is no Internet access
                Toast toast = Toast.makeText( getActivity(), getActivity().getString(R.string.check_network), Toast.LENGTH_LONG );
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        }  else {
            // Show a toast to notify the user that the search query is invalid
            Toast toast = Toast.makeText( getActivity(), getActivity().getString(R.string.invalid_search), Toast.LENGTH_LONG );
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
        return flagSearchExecuted;
    }

    /**
     * Hides the keyboard against the search box's window, and does nothing before onCreateView has
     * assigned the search box.
     */
    public void hideIMM(){
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && mSearchQuery != null ) {
            imm.hideSoftInputFromWindow(mSearchQuery.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Inflates the fragment layout, installs its toolbar as the action bar with Up enabled, and
     * builds a separate header layout that holds the location box, the option labels and the
     * buttons. That header is added to the list at the end, which shifts every list position by
     * one. It also fills both autocomplete adapters and sets the location hint.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v =  inflater.inflate(R.layout.search_list_fragment, container, false);
        setHasOptionsMenu(true);

        // Set the toolbar
        Toolbar toolbar = (Toolbar) v.findViewById(R.id.toolbar);
        ((AppCompatActivity)getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        mProgressLayout = (LinearLayout) v.findViewById(R.id.LayoutHeaderProgress);

        LinearLayout headerLayout = (LinearLayout) inflater.inflate(R.layout.search_list_header, null, false);

        mSearchQuery =  (AutoCompleteTextView) v.findViewById(R.id.searchQueryEditText);
        mSearchQuery.setHint(R.string.event_search_hint);
        mSearchQuery.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean flagHandledAction = false;
                // Only the keyboard's search action is handled. The suggestion popup is closed
                // first so it does not cover the results, and returning true consumes the action.
                if ( actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if ( mSearchQuery.isPopupShowing() ) {
                        mSearchQuery.dismissDropDown();
                    }
                    // Initiate a search to find us some events
                    onSearch(v);
                    flagHandledAction = true;
                }
                return flagHandledAction;
            }
        });

        // The location search event box
        mLocationQuery = (AutoCompleteTextView) headerLayout.findViewById(R.id.headerSearchLocationEditText);
        mLocationQuery.setOnEditorActionListener( new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean flagHandledAction = false;

                // On the Done action, the text is trimmed and lowercased and compared against each
                // cached city, which is lowercased but not trimmed. For example, "  Springfield "
                // matches a cached "Springfield". A match stores the cached coordinates straight
                // away and returns without geocoding or searching. Without a match, any non-empty
                // text is sent to the geocoding service, whose result arrives in
                // onEventMainThread(EventGeocodingFinished).
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    String locationText = mLocationQuery.getText().toString();

                    // Let's try to see if we have any of these locations in the in-memory cache
                    String normalizedLocationString = locationText.trim().toLowerCase();
                    if ( mInMemoryAutoCompleteSuggestions != null ) {
                        int length = mInMemoryAutoCompleteSuggestions.length();
                        for (int idx = 0 ; idx < length; idx++) {
                            try {
                                JSONObject jsonLocation = mInMemoryAutoCompleteSuggestions.getJSONObject(idx);
                                String cityString = jsonLocation.getString("city").toLowerCase();
                                if (cityString.equals(normalizedLocationString) ) {

                                    // Found a match, therefore use the cached latitude/longitude.
                                    String latitude = jsonLocation.getString("lat");
                                    String longitude = jsonLocation.getString("lng");

                                    // In this case we've got the information, so no need to wait around
                                    // Let's update the shared preferences to make them the new values.
                                    PreferenceManager
                                            .getDefaultSharedPreferences(getActivity())
                                            .edit()
                                            .putString("solomo.app.selected_position_name", locationText)
                                            .putString("solomo.app.selected_latitude", latitude)
                                            .putString("solomo.app.selected_longitude", longitude)
                                            .commit();

                                    mLastLocationSelection = locationText;

                                    SingleFragmentActivity sfa = (SingleFragmentActivity) getActivity();
                                    if ( sfa.isCustomLocationSet() ) {
                                    }

                                    mSearchQuery.requestFocus();
                                    return true;
                                }
                            } catch (Exception ex ){
                                ex.printStackTrace();
                            }
                        }
                    }

                    // This is the case that a user didn't select a location from the auto-complete options
                    // or chose a place that we aren't able to find latitude/longitude for.
                    SingleFragmentActivity  sfa  = (SingleFragmentActivity) getActivity();
                    // The no-network toast does not end the handler; execution continues to the
                    // geocode step below.
                    if ( sfa.isNetworkAvailable() == false ) {
                        // Show a toast to notify the user that there is no Internet access
                        Toast toast = Toast.makeText( getActivity(), getActivity().getString(R.string.check_network), Toast.LENGTH_LONG );
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                    // Geocode the typed location
                    if ( normalizedLocationString != null && normalizedLocationString.length() > 0 ) {
                        mLastLocationSelection = normalizedLocationString;
                        GeocodingIntentService.startActionGeocode(getActivity().getApplicationContext(), normalizedLocationString, false, SearchEventsListFragment.class);
                        Log.i("EventListFragment", "search debug starting geocode from location query enter press");
                    }
                    mSearchQuery.requestFocus();
                    flagHandledAction = true;
                }
                return flagHandledAction;
            }
        });


        mLocationQuery.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
            }
        });

        // Search suggestions appear after one typed character, while the location box below waits
        // for two.
        mSearchQuery.setThreshold(1);

        // Initialize the database
        SolomoCategoryTableAdapter solomoCategoryTableAdapter = new SolomoCategoryTableAdapter(getActivity());
        SolomoCategoryTableAdapter.CategoryCursor cursor = solomoCategoryTableAdapter.queryCategories();

        // Before adding data to the search box, lets prioritize the one last search done
        String lastSearch = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("last_event_search_query_v1", "");
        // The last query is always the first suggestion, even when it is empty, and category terms
        // equal to it are skipped so it is not listed twice.
        mArrayForSearchAutoCompleteTextView.add(lastSearch);

        // Walks every category row once from the first row, adding each search term, and closes
        // the cursor even when it has no rows.
        if ( cursor != null ) {
            int count = cursor.getCount();
            if ( count > 0 ) {
                cursor.moveToFirst();
                for ( int index = 0; index < count; index++ ) {
                    ModelCategory mc = cursor.getModelCategory();
                    if ( mc != null && !mc.getSearchTerm().equals(lastSearch) ) {
                        mArrayForSearchAutoCompleteTextView.add(mc.getSearchTerm());
                    }
                    cursor.moveToNext();
                }
            }
            // Make sure we close the cursor that we don't leave the database's file descriptors open (leak)
            cursor.close();
        }

        // Setup adapter
        ArrayAdapter<String> searchAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_dropdown_item_1line, mArrayForSearchAutoCompleteTextView);
        mSearchQuery.setAdapter(searchAdapter);
        mSearchQuery.setOnItemSelectedListener(this);
        mSearchQuery.setOnItemClickListener(this);

        // Setup the location autocomplete part of this now
        mLocationQuery.setThreshold(2);
        // The location suggestions are the city names read from the preference cache in onCreate.
        ArrayAdapter<String> locationAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_dropdown_item_1line, mArrayForLocationAutoCompleteTextView);
        mLocationQuery.setAdapter(locationAdapter);
        mLocationQuery.setOnItemSelectedListener(this);
        mLocationQuery.setOnItemClickListener(this);

        // Update the location search box values
        // update the hint for the bottom box that tells the user we are using whatever the default location is
        SingleFragmentActivity sfa = (SingleFragmentActivity)getActivity();
        // With a custom location, the hint shows its stored name, and that name may be null.
        // Otherwise the hint says the current position is in use.
        if ( sfa.isCustomLocationSet() ) {
            String locationName = PreferenceManager.getDefaultSharedPreferences(sfa).getString("solomo.app.selected_position_name", null);
            mLocationQuery.setHint(locationName);
        } else {
            // Update the location hint label to indicate to user that this is the current location's position.
            mLocationQuery.setHint(sfa.getString(R.string.search_using_current_position));
        }

        // Add the header view
        mSortOrderTextView = (TextView) headerLayout.findViewById(R.id.sortTypeTextView);
        // The sort label, distance label and filter area all start hidden, so their click
        // listeners, which open the options dialog, only take effect if these views are made
        // visible.
        mSortOrderTextView.setVisibility(View.GONE);
        mDistanceTextView = (TextView) headerLayout.findViewById(R.id.distanceTextView);
        mDistanceTextView.setVisibility(View.GONE);
        mFilterOptions = (RelativeLayout) headerLayout.findViewById(R.id.filterOptions);
        mFilterOptions.setVisibility(View.GONE);
        mSortOrderTextView.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSearchOptions();
            }
        });
        mFilterOptions.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSearchOptions();
            }
        });


        // The search icon passes itself as the view, so a search started here also hides the
        // keyboard.
        ImageView searchNow = (ImageView) headerLayout.findViewById(R.id.searchButton);
        searchNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSearch(view);
            }
        });

        ImageButton showKeyboardNow = (ImageButton) headerLayout.findViewById(R.id.showKeyboardButton);
        showKeyboardNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Asks the input method to show the keyboard for whichever view in the activity
                // currently holds focus.
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(getActivity().getCurrentFocus(), 0);
            }
        });

        ListView lv = (ListView) v.findViewById(android.R.id.list);
        // Adding the header before the list adapter draws rows puts the header at list position 0;
        // onListItemClick relies on this.
        lv.addHeaderView(headerLayout);

        // Focus is given to the query box so typing starts there when the screen opens.
        mSearchQuery.requestFocus();
        return v;
    }

    /**
     * Ignores taps on the header and on positions outside the loaded results, and also ignores
     * taps once the fragment is detached. In share mode, with a channel id and name both set, it
     * posts a share event built from the event's id, photo, uuid and name and then finishes the
     * activity. Otherwise it opens EventDetailActivity with the event id under the
     * "EventDetailActivity.eventId" extra.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // The list has a header view at position 0, so shift the position by one.
        int actualPosition = position - 1;
        if ( actualPosition >= 0 ) {
            if (mEventList != null && mEventList.size() > actualPosition && getActivity() != null) {
                SfxHelper.playButtonClick();
                // Fetch the JSON equivalent of the item clicked
                JSONObject jsonEntity = mEventList.get(actualPosition);

                if ( mSharingModeFlag == true &&
                     mShareChannelId != null &&
                     mShareChannelName != null ){

                    try {
                        EventShareInChatSelected eventShareInChatSelected = new EventShareInChatSelected();
                        // A missing key throws before the post, so nothing is shared and the
                        // activity stays open.
                        eventShareInChatSelected.mShareId = jsonEntity.getString(EVENT_JSON_ID);
                        eventShareInChatSelected.mShareType = "Event";
                        eventShareInChatSelected.mShareImgUrl = jsonEntity.getString(EVENT_JSON_PHOTO_URL);
                        eventShareInChatSelected.mShareUUID = jsonEntity.getString(EVENT_JSON_UUID);
                        eventShareInChatSelected.mShareOptionalDescription = jsonEntity.getString(EVENT_JSON_NAME_KEY);

                        // post a message saying that the user has selected an event
                        EventBus.getDefault().post(eventShareInChatSelected);

                        getActivity().finish();
                    } catch (Exception ex ){
                        ex.printStackTrace();
                    }
                } else {
                    // Spawn the event details activity and pass it the event ID
                    try {
                        Intent i = new Intent(getActivity(), EventDetailActivity.class);
                        i.putExtra("EventDetailActivity.eventId", jsonEntity.getString(EVENT_JSON_ID));
                        // Started with request code 0; no result handling for it appears in this
                        // class.
                        startActivityForResult(i, 0);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * The channel id and name only decide whether a tap takes the share path; they are not copied
     * into the posted share event.
     */
    public void setShareChannelInfo(String channelId, String channelName) {
        mShareChannelId = channelId;
        mShareChannelName = channelName;
    }

    /**
     * Turns share mode on; this class has no way to turn it back off.
     */
    public void setShareMode(){
        mSharingModeFlag = true;
    }
}
