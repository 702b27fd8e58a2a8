/*
 * Shows a searchable list of deals with a search-term box, a location box and a header row, and
 * reports back through the EventBus. A search reads the query and the stored latitude and
 * longitude strings, starts BusinessIntentService, shows the progress bar, and later fills
 * mDealList from an EventDealSearchFinished event. Typed locations are matched against the cached
 * city list in preferences or sent to GeocodingIntentService, whose EventGeocodingFinished reply
 * stores the chosen position in preferences. Those preference keys are the state shared between
 * the location box, the geocode handler and onSearch. Tapping a row opens DealDetailActivity, or
 * in share mode posts an EventShareInChatSelected and closes the activity.
 */
package com.wellano.android.solomo.app.Activities;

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
import com.wellano.android.solomo.app.Events.EventDealSearchFinished;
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
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered on the default EventBus from onCreate until onDestroy, so its onEventMainThread
 * handlers are called on the main thread even while the fragment is paused.
 */
public class SearchDealsListFragment extends BaseListFragment
        implements AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener {
    private static final String TAG = "SearchListFragment";

    private ArrayList<JSONObject> mDealList;
    private LinearLayout mProgressLayout;
    private AutoCompleteTextView mSearchQuery;
    private AutoCompleteTextView mLocationQuery;
    /**
     * Not read or written by any method shown in this class.
     */
    private boolean mLocationFocusFlag;
    /**
     * Only ever cleared here, by the geocode result handler.
     */
    private boolean mGeoCodeRequestInProgressFlag;
    /**
     * Holds the text of the last location chosen: the untrimmed typed text after a cache hit, the
     * trimmed lower-case text while a geocode is pending, and the geocoded name after it finishes.
     */
    private String mLastLocationSelection;
    /**
     * Parsed from the "autocomplete_locations" preference; each entry is read as an object with
     * "city", "lat" and "lng" string keys. Stays null if that preference cannot be parsed.
     */
    private JSONArray mInMemoryAutoCompleteSuggestions;
    /**
     * City names taken from mInMemoryAutoCompleteSuggestions in the same order, backing the
     * location dropdown.
     */
    private ArrayList<String> mArrayForLocationAutoCompleteTextView;
    /**
     * Backing list for the search-term dropdown: the last query first, then the category search
     * terms.
     */
    private ArrayList<String> mArrayForSearchAutoCompleteTextView;
    private TextView mDistanceTextView;
    private TextView mSortOrderTextView;
    private RelativeLayout mFilterOptions;
    /**
     * Wall-clock milliseconds of the last search started by a geocode result, used to space such
     * searches at least two seconds apart; starts at 0, so the first one always runs.
     */
    private long mSystemTicksLastAutoSearch;

    //sharing work
    private String mShareChannelId;
    private String mShareChannelName;
    private boolean mSharingModeFlag;

    /**
     * Share mode only takes effect when both values here are non-null and setShareMode has also
     * been called; the order of the two calls does not matter.
     */
    public void setShareChannelInfo(String id, String name) {
        mShareChannelId = id;
        mShareChannelName = name;
    }

    /**
     * Switches row taps from opening a deal to posting it as a share; there is no call here that
     * turns it off again.
     */
    public void setShareMode() {
        mSharingModeFlag = true;
    }


    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        Log.i("Test", "test");
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }


    /**
     * Returns 0 before onCreate has created the list.
     */
    public int getSearchCount() {
        return (mDealList != null) ? mDealList.size() : 0;
    }


    /**
     * Keys read from each deal object, both when drawing rows and when opening or sharing a deal.
     */
    private final String JSON_DEAL_NAME_KEY = "name";
    private final String JSON_DEAL_SHORT_DESCRIPTION_KEY = "short_description";
    private final String JSON_DEAL_END_DATE = "end";
    private final String JSON_DEAL_PHOTO_URL = "featured_photo";
    private final String JSON_DEAL_ID = "id";
    private final String JSON_DEAL_UUID = "uuid";

    /**
     * Adapter for the deal list rows; it reads from the same ArrayList as mDealList, so clearing
     * and refilling that list followed by notifyDataSetChanged redraws the rows.
     */
    public class SomeJSONArrayAdapter extends ArrayAdapter<JSONObject> {
        Activity mActivity;

        public SomeJSONArrayAdapter(Context inputContext, ArrayList<JSONObject> entities) {
            super(inputContext, 0, entities);
            // The cast requires the adapter to be created with an Activity, as onCreate does,
            // because rows are inflated with the activity's inflater.
            mActivity = (Activity) inputContext;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            JSONObject entity = getItem(position);
            // A new formatter is built on every call, once per row drawn.
            SharedDateFormatter sharedDateFormatter = new SharedDateFormatter(mActivity);
            int layoutId = R.layout.list_item_activity_deal;
            ViewHolder holderView = null;

            if (convertView == null) {
                holderView = new ViewHolder();
                LayoutInflater inflater = mActivity.getLayoutInflater();
                convertView = inflater.inflate(layoutId, null);
                holderView.mNameText = (TextView) convertView.findViewById(R.id.list_item_deal_name);
                holderView.mImageView = (RoundedImageView) convertView.findViewById(R.id.list_item_deal_image);
                holderView.mEndDate = (TextView) convertView.findViewById(R.id.list_item_deal_end_date);

                holderView.mPosition = position;
                convertView.setTag(holderView);
            } else {
                holderView = (SomeJSONArrayAdapter.ViewHolder) convertView.getTag();
                holderView.mPosition = position;
            }
            // layoutUser and mDescriptionText are only touched when the holder has them set; the
            // lookups above do not set them.
            if (holderView.layoutUser != null) {
                holderView.layoutUser.setVisibility(View.GONE);
            }

            try {
                // getString throws JSONException when a key is missing, which jumps to the catch
                // and leaves the fields after that key as the recycled row had them.
                String name = entity.getString(JSON_DEAL_NAME_KEY);
                holderView.mNameText.setText(name);

                String description = entity.getString(JSON_DEAL_SHORT_DESCRIPTION_KEY);
                if (holderView.mDescriptionText != null) {
                    holderView.mDescriptionText.setText(description);
                }

                String endDate = entity.getString(JSON_DEAL_END_DATE);
                // The raw "end" value from the server is turned into display text by the shared
                // date formatter.
                holderView.mEndDate.setText(sharedDateFormatter.wrangleServerTimeOptions(endDate, true));

                //load the picture if there is one
                String profileUrl = entity.getString(JSON_DEAL_PHOTO_URL);
                // With no photo URL the drawable is cleared so that a recycled row does not keep
                // showing the previous deal's picture.
                if (profileUrl != null && profileUrl.length() > 0) {
                    ImageLoader.getInstance().displayImage(profileUrl, holderView.mImageView);
                } else {
                    holderView.mImageView.setImageDrawable(null);
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return convertView;
        }

        /**
         * Cached child views of one row, stored as the row view's tag.
         */
        class ViewHolder {
            protected LinearLayout layoutUser;
            protected TextView mNameText;
            protected RoundedImageView mImageView;
            protected TextView mDescriptionText;
            protected TextView mEndDate;
            protected int mPosition;
        }
    }


    /**
     * A change in the search options dialog refreshes the label texts and reruns the search with
     * no view, so the keyboard is left as it is.
     */
    public void onEventMainThread(EventSearchOptionsUpdated eventSearchOptionsUpdated) {
        updateOptionsText();
        onSearch(null);
    }

    //when a geocode by location name operation completes we get an event
    public void onEventMainThread(EventGeocodingFinished event) {
        // Cleared for every geocode result, including ones meant for another caller.
        mGeoCodeRequestInProgressFlag = false;
        // Only results started by this class are handled; Class.toString gives "class " followed
        // by the full class name, which is compared with the caller string carried by the event.
        if (event.mCaller.equals(SearchDealsListFragment.class.toString())) {
            if (event.mFlagOK) {
                if (event.mGeocodedAddress != null) {
                    double latitude = event.mGeocodedAddress.getLatitude();
                    double longitude = event.mGeocodedAddress.getLongitude();

                    //some locations don't have a city (locality)
                    //so we grab the address lines and use them to fill
                    //the location
                    String locationName = event.mGeocodedAddress.getLocality();
                    // When there is no locality the address lines are joined with a space after
                    // each, e.g. lines "12 Main St" and "Springfield" give "12 Main St Springfield
                    // " with a trailing space. Android returns -1 from getMaxAddressLineIndex when
                    // there are no lines, which falls to the default name.
                    if (locationName == null) {
                        if (event.mGeocodedAddress.getMaxAddressLineIndex() >= 0) {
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

                    // These three keys are what onSearch reads when a custom location is set;
                    // commit writes them synchronously, so a search started right after sees the
                    // new values.
                    PreferenceManager.getDefaultSharedPreferences(getActivity())
                            .edit()
                            .putString("solomo.app.selected_position_name", locationName)
                            .putString("solomo.app.selected_latitude", String.valueOf(latitude))
                            .putString("solomo.app.selected_longitude", String.valueOf(longitude))
                            .commit();

                    mLastLocationSelection = locationName;

                    //notify user of custom position setting
                    String format = getString(R.string.search_using_custom_location);
                    String toastString = String.format(format, locationName);
                    Toast toast = Toast.makeText(getActivity(), toastString, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();

                    //save the new search location in the database for later reuse,
                    //unless the event is flagged as coming from memory
                    if (!event.mFromMemoryFlag) {
                        SolomoSearchLocationTableAdapter solomoSearchLocationTableAdapter = new SolomoSearchLocationTableAdapter(getActivity().getApplicationContext());
                        solomoSearchLocationTableAdapter.searchLocationAdd(locationName, String.valueOf(latitude), String.valueOf(longitude));

                        //if search box has some text in it auto search too
                        if (mSearchQuery != null) {
                            String searchQuery = mSearchQuery.getText().toString();
                            if (searchQuery.length() > 0) {
                                long currentTicks = System.currentTimeMillis();
                                // Auto search runs only if more than 2000 ms have passed since the
                                // last one, e.g. last at 10000 and now 11500 gives 1500, so it is
                                // skipped, while now 12500 gives 2500, so it runs and the stamp
                                // becomes 12500.
                                if (currentTicks - mSystemTicksLastAutoSearch > 2 * 1000) {
                                    Log.i(TAG, "search debug starting search initiate by geocode finish");
                                    onSearch(null);
                                    mSystemTicksLastAutoSearch = currentTicks;
                                }
                            }
                        }
                    }
                }
            } else {
                // A failed geocode only shows a short error; the stored position is left
                // unchanged.
                Toast.makeText(getActivity(), getString(R.string.GeocodingError), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Replaces the whole list with the results in server order. The progress bar is hidden in
     * every outcome, success, empty result or failure.
     */
    public void onEventMainThread(EventDealSearchFinished eventDealSearchFinished) {
        if (eventDealSearchFinished.mFlagOK) {
            mDealList.clear();
            try {
                for (int idx = 0; idx < eventDealSearchFinished.mList.length(); idx++) {
                    mDealList.add(eventDealSearchFinished.mList.getJSONObject(idx));
                }
                // The list adapter set in onCreate is a SomeJSONArrayAdapter over mDealList, so
                // the cast holds and notifying it redraws the rows from the list just refilled.
                SomeJSONArrayAdapter adapter = (SomeJSONArrayAdapter) getListAdapter();
                adapter.notifyDataSetChanged();
            } catch (Exception je) {
                Log.e(TAG, " exception " + je);
            }

            //user feedback over unsuccessful search (no results)
            if (mDealList.size() == 0) {
                Toast toast = Toast.makeText(getActivity(), getActivity().getString(R.string.search_found_nothing), Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        } else {
            Toast toast = Toast.makeText(getActivity(), getActivity().getString(R.string.error_during_search), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
        mProgressLayout.setVisibility(View.GONE);
    }

    public void onEventMainThread(EventBusinessSearchStarted eventBusinessSearchStarted) {
        // Only starter code 0 shows this fragment's progress bar; other codes are ignored here.
        if (eventBusinessSearchStarted.mStarterCode == 0) {
            mProgressLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //we register to the event bus here
        //and unregister in onDestroy, not in pause
        EventBus.getDefault().register(this);

        //list adapter for main body of screen is set up here
        mDealList = new ArrayList<JSONObject>();
        // The adapter shares mDealList, so later changes to that list only need
        // notifyDataSetChanged.
        ArrayAdapter<JSONObject> adapter = new SomeJSONArrayAdapter(getActivity(), mDealList);
        setListAdapter(adapter);

        //location autocomplete list is set up here
        mArrayForLocationAutoCompleteTextView = new ArrayList<String>();
        mArrayForSearchAutoCompleteTextView = new ArrayList<String>();
        // If the cached string is missing or cannot be parsed, the exception is caught below and
        // the fragment starts with no cached location suggestions.
        String autocompleteCache = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).getString("autocomplete_locations", null);
        try {
            mInMemoryAutoCompleteSuggestions = new JSONArray(autocompleteCache);
            int length = mInMemoryAutoCompleteSuggestions.length();
            for (int idx = 0; idx < length; idx++) {
                JSONObject jsonLocation = mInMemoryAutoCompleteSuggestions.getJSONObject(idx);
                mArrayForLocationAutoCompleteTextView.add(jsonLocation.getString("city"));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        Log.i("test", "test");
    }

    private void showSearchOptions() {
        // Any change saved in the dialog comes back as EventSearchOptionsUpdated, which reruns the
        // search.
        SearchOptionsDialogFragment searchOptionsDialogFragment = new SearchOptionsDialogFragment();
        searchOptionsDialogFragment.show(getActivity().getFragmentManager(), "search");
    }

    /**
     * Needs the header views from onCreateView, since it writes into mDistanceTextView and
     * mSortOrderTextView.
     */
    private void updateOptionsText() {
        String sortOrder = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("search.sort", "bestmatch");

        //text for distance by auto text view
        //take this access to preferences out of here
        int stringResourceId = 0;
        // Stored radius values outside the listed constants fall through to the automatic distance
        // label; with nothing stored the 25 label is used.
        int radiusType = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("search.distance", BusinessIntentService.DISTANCE_25);
        switch (radiusType) {
            case BusinessIntentService.DISTANCE_AUTO:
                stringResourceId = R.string.radio_distance_auto;
                break;
            case BusinessIntentService.DISTANCE_POINT_3:
                stringResourceId = R.string.radio_distance_point_3;
                break;
            case BusinessIntentService.DISTANCE_1:
                stringResourceId = R.string.radio_distance_1;
                break;
            case BusinessIntentService.DISTANCE_3:
                stringResourceId = R.string.radio_distance_3;
                break;
            case BusinessIntentService.DISTANCE_5:
                stringResourceId = R.string.radio_distance_5;
                break;
            case BusinessIntentService.DISTANCE_25:
                stringResourceId = R.string.radio_distance_25;
                break;
            default:
                stringResourceId = R.string.radio_distance_auto;
                break;
        }
        mDistanceTextView.setText(getActivity().getString(stringResourceId));

        //text for sort order auto text view
        //take this access to preferences out of here
        switch (sortOrder) {
            case "bestmatch":
                stringResourceId = R.string.radio_sort_best_match;
                break;
            case "distance":
                stringResourceId = R.string.radio_sort_distance;
                break;
            default:
                stringResourceId = R.string.radio_sort_ratings;
                break;
        }
        mSortOrderTextView.setText(getActivity().getString(stringResourceId));
    }

    /**
     * Tells the user by toast whether searches will use the custom location saved in preferences
     * or the current position.
     */
    private void SearchNotifyUserOfCurrentSearchLocation() {
        SingleFragmentActivity sfa = (SingleFragmentActivity) getActivity();

        Toast toast;
        if (sfa.isCustomLocationSet()) {

            String format = getString(R.string.search_using_custom_location);
            String locationName = PreferenceManager.getDefaultSharedPreferences(sfa).getString("solomo.app.selected_position_name", null);
            if (locationName == null) {
                // Falls back to the default name when a custom location is flagged but no name was
                // saved.
                locationName = getString(R.string.default_custom_location_name);
            }
            toast = Toast.makeText(sfa,
                    String.format(format, locationName),
                    Toast.LENGTH_LONG);
        } else {
            toast = Toast.makeText(sfa, getString(R.string.search_using_current_position), Toast.LENGTH_LONG);
        }
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs after onCreateView, so the option labels it writes into already exist.
        updateOptionsText();

        String lastSearch = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("last_deal_search_query_v1", "");
        if (lastSearch.length() > 0) {
            mSearchQuery.setText(lastSearch);
            // Moves the cursor to the end of the restored text so typing continues after it.
            mSearchQuery.setSelection(mSearchQuery.getText().length());
        }

        SearchNotifyUserOfCurrentSearchLocation();

        String lastSearchResults = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("last_deal_search_v1", null);
        if (lastSearchResults != null) {
            try {
                // The saved results replace the current list; a parse error is printed and leaves
                // the list as far as it got.
                JSONArray jsonArray = new JSONArray(lastSearchResults);
                mDealList.clear();
                for (int idx = 0; idx < jsonArray.length(); idx++) {
                    mDealList.add(jsonArray.getJSONObject(idx));
                }
                SomeJSONArrayAdapter adapter = (SomeJSONArrayAdapter) getListAdapter();
                adapter.notifyDataSetChanged();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Returns true only when a search request was actually started. The view argument is only used
     * to hide the keyboard, so callers passing null, such as the event handlers, leave it open.
     */
    private boolean onSearch(View view) {
        boolean returnCode = false;
        String searchQuery = mSearchQuery.getText().toString();
        String locationQuery = mLocationQuery.getText().toString();

        // An empty query shows an error toast and starts nothing.
        if (searchQuery == null || searchQuery.length() == 0) {
            Toast toast = Toast.makeText(getActivity(), getActivity().getString(R.string.invalid_search), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        } else {
            SingleFragmentActivity sfa = (SingleFragmentActivity) getActivity();

            //check network first
            if (!sfa.isNetworkAvailable()) {
                Toast toast = Toast.makeText(getActivity(), getActivity().getString(R.string.check_network), Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            } else {
                SfxHelper.playButtonClick();

                //start a deal search by term and location
                Context context = sfa.getApplicationContext();
                String latitude, longitude;
                // Coordinates travel as strings: the custom location keys written by the location
                // box or the geocode handler, otherwise the current position keys with fixed
                // fallback strings when none is stored.
                if (sfa.isCustomLocationSet()) {
                    latitude = PreferenceManager.getDefaultSharedPreferences(context).getString("solomo.app.selected_latitude", null);
                    longitude = PreferenceManager.getDefaultSharedPreferences(context).getString("solomo.app.selected_longitude", null);
                } else {
                    //take these lat/lon defaults out of here
                    latitude = PreferenceManager.getDefaultSharedPreferences(context).getString("solomo.app.current_latitude", "19.3200988");
                    longitude = PreferenceManager.getDefaultSharedPreferences(context).getString("solomo.app.current_longitude", "-99.1521845");
                }

                // The result comes back later as EventDealSearchFinished, which fills the list and
                // hides the progress bar shown below.
                BusinessIntentService.startActionDealSearch(getActivity().getApplicationContext(), searchQuery, latitude, longitude);

                //hide IMM
                InputMethodManager imm = (InputMethodManager) sfa.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null && view != null) {
                    imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
                mProgressLayout.setVisibility(View.VISIBLE);
                returnCode = true;
            }

        }
        return returnCode;
    }

    /**
     * Hides the keyboard opened for the search box; does nothing when the view has not been
     * created yet.
     */
    public void hideIMM() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            if (mSearchQuery != null)
                imm.hideSoftInputFromWindow(mSearchQuery.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.search_list_fragment, container, false);

        // The toolbar from this layout becomes the activity's action bar, so the host must be an
        // AppCompatActivity.
        setHasOptionsMenu(true);
        Toolbar toolbar = (Toolbar) v.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mProgressLayout = (LinearLayout) v.findViewById(R.id.LayoutHeaderProgress);
        // Inflated on its own and later added with addHeaderView, which puts it at list position 0
        // and shifts every deal by one.
        LinearLayout headerLayout = (LinearLayout) inflater.inflate(R.layout.search_list_header, null, false);

        //local things that are on search bar
        mSearchQuery = (AutoCompleteTextView) v.findViewById(R.id.searchQueryEditText);

        //search term area
        mSearchQuery.setHint(R.string.deal_search_hint);
        mSearchQuery.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean returnVal = false;

                // Only the keyboard's search action starts a search; the open suggestion dropdown
                // is closed first so it does not stay over the results.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if (mSearchQuery.isPopupShowing())
                        mSearchQuery.dismissDropDown();
                    onSearch(v);
                    returnVal = true;
                }
                return returnVal;
            }
        });

        //location area
        mLocationQuery = (AutoCompleteTextView) headerLayout.findViewById(R.id.headerSearchLocationEditText);
        mLocationQuery.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean returnValDone = false;

                // On the keyboard's done action a cached city is used directly, otherwise the text
                // is sent to be geocoded.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    //if it's in our array use that latitude / longitude
                    // for our position for searching
                    // if it's not in our cache we got to geocode it
                    String rawLocation = mLocationQuery.getText().toString();
                    // Matching ignores case and outer spaces, e.g. "  Paris " becomes "paris" and
                    // matches a cached "Paris".
                    String locationText = rawLocation.trim().toLowerCase();

                    //iterate over in memory array of location entries
                    if (mInMemoryAutoCompleteSuggestions != null) {
                        int length = mInMemoryAutoCompleteSuggestions.length();
                        for (int idx = 0; idx < length; idx++) {
                            try {
                                JSONObject jsonEntry = mInMemoryAutoCompleteSuggestions.getJSONObject(idx);
                                String location = jsonEntry.getString("city").toLowerCase();
                                if (location.equals(locationText)) {
                                    //we found a match don't launch geocode, set common stuff
                                    //and leave early
                                    String latitude = jsonEntry.getString("lat");
                                    String longitude = jsonEntry.getString("lng");

                                    // A cache hit stores the typed text with the cached
                                    // coordinates under the same keys the geocode handler uses,
                                    // and returns without starting a geocode or a search.
                                    PreferenceManager.getDefaultSharedPreferences(getActivity())
                                            .edit()
                                            .putString("solomo.app.selected_position_name", rawLocation)
                                            .putString("solomo.app.selected_latitude", latitude)
                                            .putString("solomo.app.selected_longitude", longitude)
                                            .commit();

                                    mLastLocationSelection = rawLocation;

                                    SingleFragmentActivity sfa = (SingleFragmentActivity) getActivity();
                                    if (sfa.isCustomLocationSet()) {
                                    }

                                    mSearchQuery.requestFocus();
                                    returnValDone = true;
                                    return returnValDone;
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }


                    //check network first
                    SingleFragmentActivity sfa = (SingleFragmentActivity) getActivity();
                    // This warning does not return, so the geocode request below is still started.
                    if (!sfa.isNetworkAvailable()) {
                        Toast toast = Toast.makeText(getActivity(), getActivity().getString(R.string.check_network), Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }

                    //if location text is not empty start the service to geocode it
                    if (locationText != null && locationText.length() > 0) {
                        mLastLocationSelection = locationText;
                        // The reply arrives as EventGeocodingFinished and is handled only because
                        // this class is passed as the caller.
                        GeocodingIntentService.startActionGeocode(getActivity().getApplicationContext(), locationText, false, SearchDealsListFragment.class);
                        Log.i(TAG, "search debug starting geocode from location query enter press");
                    }

                    mSearchQuery.requestFocus();
                    returnValDone = true;
                }

                return returnValDone;
            }
        });

        mLocationQuery.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

            }
        });


        /////
        //search strings
        //initialize search auto complete list for search with all of the ones in the database
        mSearchQuery.setThreshold(1);
        SolomoCategoryTableAdapter solomoCategoryTableAdapter = new SolomoCategoryTableAdapter(getActivity());
        SolomoCategoryTableAdapter.CategoryCursor cursor = solomoCategoryTableAdapter.queryCategories();

        //add the last search string first
        String lastSearch = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("last_deal_search_query_v1", "");
        // The last query is added first, so it leads the dropdown; when nothing was stored this
        // entry is an empty string.
        mArrayForSearchAutoCompleteTextView.add(lastSearch);

        // Each category's search term is added unless it equals the last query, which is already
        // first; the cursor is stepped by hand and closed after use.
        if (cursor != null) {
            int count = cursor.getCount();
            if (count > 0) {
                cursor.moveToFirst();
                for (int index = 0; index < count; index++) {
                    ModelCategory mc = cursor.getModelCategory();
                    if (mc != null) {
                        if (!mc.getSearchTerm().equals(lastSearch)) {
                            mArrayForSearchAutoCompleteTextView.add(mc.getSearchTerm());
                        }
                    }
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }
        ArrayAdapter<String> searchAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_dropdown_item_1line, mArrayForSearchAutoCompleteTextView);
        mSearchQuery.setAdapter(searchAdapter);

        mSearchQuery.setOnItemSelectedListener(this);
        mSearchQuery.setOnItemClickListener(this);
        mLocationQuery.setThreshold(2);

        //location strings
        //initialize location auto complete list from the cached locations
        ArrayAdapter<String> locationAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_dropdown_item_1line, mArrayForLocationAutoCompleteTextView);
        mLocationQuery.setAdapter(locationAdapter);
        mLocationQuery.setOnItemSelectedListener(this);
        mLocationQuery.setOnItemClickListener(this);


        ////
        ////HINTS FOR AUTO COMPLETE TEXT VIEWS

        //location text (default location or custom location)
        SingleFragmentActivity sfa = (SingleFragmentActivity) getActivity();
        // The location box hint shows the saved custom place name, or the current position text
        // when no custom location is set.
        if (sfa.isCustomLocationSet()) {
            String locationName = PreferenceManager.getDefaultSharedPreferences(sfa).getString("solomo.app.selected_position_name", null);
            mLocationQuery.setHint(locationName);
        } else {
            mLocationQuery.setHint(sfa.getString(R.string.search_using_current_position));
        }

        //sort order and distance options
        mSortOrderTextView = (TextView) headerLayout.findViewById(R.id.sortTypeTextView);
        // The sort, distance and filter views are hidden here, yet their click listeners below
        // still open the options dialog if they are shown.
        mSortOrderTextView.setVisibility(View.GONE);
        mDistanceTextView = (TextView) headerLayout.findViewById(R.id.distanceTextView);
        mDistanceTextView.setVisibility(View.GONE);

        //pop up menu listeners
        mFilterOptions = (RelativeLayout) headerLayout.findViewById(R.id.filterOptions);
        mFilterOptions.setVisibility(View.GONE);
        mSortOrderTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSearchOptions();
            }
        });
        mFilterOptions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSearchOptions();
            }
        });

        //search button
        ImageView searchNow = (ImageView) headerLayout.findViewById(R.id.searchButton);
        searchNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSearch(v);
            }
        });

        //"show keyboard" button
        ImageButton showKeyboardNow = (ImageButton) headerLayout.findViewById(R.id.showKeyboardButton);
        // Shows the keyboard for whichever view in the activity has focus.
        showKeyboardNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(getActivity().getCurrentFocus(), 0);
            }
        });

        /////
        //List view
        ListView listView = (ListView) v.findViewById(android.R.id.list);
        // The header must be added before the list gets its content so it is part of the list;
        // onListItemClick relies on it sitting at position 0.
        listView.addHeaderView(headerLayout);

        // The search box gets focus when the view is first built.
        mSearchQuery.requestFocus();

        return v;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        //position 0 is the list header
        int actualPosition = position - 1;
        if (actualPosition >= 0) {
            if (mDealList != null && mDealList.size() > actualPosition) {
                if (this.getActivity() != null) {
                    SfxHelper.playButtonClick();
                    JSONObject jsonEntity = mDealList.get(actualPosition);

                    //in sharing mode send the deal back instead of opening it
                    if (mSharingModeFlag && mShareChannelId != null && mShareChannelName != null) {
                        try {

                            EventShareInChatSelected eventShareInChatSelected = new EventShareInChatSelected();

                            eventShareInChatSelected.mShareId = jsonEntity.getString(JSON_DEAL_ID);
                            eventShareInChatSelected.mShareType = "Deal";
                            eventShareInChatSelected.mShareImgUrl = jsonEntity.getString(JSON_DEAL_PHOTO_URL);
                            eventShareInChatSelected.mShareUUID = jsonEntity.getString(JSON_DEAL_UUID);
                            eventShareInChatSelected.mShareOptionalDescription = jsonEntity.getString(JSON_DEAL_NAME_KEY);

                            //post the share event
                            EventBus.getDefault().post(eventShareInChatSelected);

                            getActivity().finish();

                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    } else {
                        try {
                            //open the deal details
                            Intent intent = new Intent(getActivity(), DealDetailActivity.class);
                            intent.putExtra("deal_id", jsonEntity.getString(JSON_DEAL_ID));
                            startActivityForResult(intent, 0);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                }
            }
        }
    }

}
