/*
 * Lets the user enter a search term and a location, starts business, deal and event searches
 * through BusinessIntentService, and shows the combined results in one list. Progress and results
 * arrive as EventBus events handled on the main thread. The fragment registers in onCreate and
 * unregisters in onDestroy, so the handlers run only between those two calls. The list adapter is
 * swapped between a BusinessArrayAdapter for results and SearchSuggestionsAdapter or
 * PlacesSuggestionsAdapter while a query field has focus, and onListItemClick and onBackPressed
 * act on whichever adapter is current. A chosen location is stored in default shared preferences
 * as a name plus latitude and longitude strings, taken from cached suggestions or from
 * GeocodingIntentService, and onSearch reads these values back.
 */
package com.wellano.android.solomo.app.Activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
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
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.wellano.android.solomo.app.BusinessIntentService;
import com.wellano.android.solomo.app.Database.SolomoCategoryTableAdapter;
import com.wellano.android.solomo.app.Database.SolomoSearchLocationTableAdapter;
import com.wellano.android.solomo.app.Events.EventBusinessSearchFinished;
import com.wellano.android.solomo.app.Events.EventBusinessSearchStarted;
import com.wellano.android.solomo.app.Events.EventDealSearchFinished;
import com.wellano.android.solomo.app.Events.EventEventSearchFinished;
import com.wellano.android.solomo.app.Events.EventGeocodingFinished;
import com.wellano.android.solomo.app.Events.EventSearchOptionsUpdated;
import com.wellano.android.solomo.app.Events.EventShareInChatSelected;
import com.wellano.android.solomo.app.GeocodingIntentService;
import com.wellano.android.solomo.app.Models.ModelBusiness;
import com.wellano.android.solomo.app.Models.ModelCategory;
import com.wellano.android.solomo.app.R;
import com.wellano.android.solomo.app.SfxHelper;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Of the listener interfaces implemented here, onFocusChange is attached to both query fields in
 * onCreateView.
 */
public class SearchBusinessesListFragment extends
		BusinessListFragment implements
		AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener, View.OnFocusChangeListener {

	private static final String TAG = "SearchListFragment";

	private LinearLayout headerLayout;

	private AutoCompleteTextView mSearchQuery;
	private AutoCompleteTextView mLocationQuery;

	private LinearLayout mProgressLayout;
	private RelativeLayout mFilterOptions;
	private TextView mSearchStats;
	/**
	 * Used by onFocusChange to post the delayed refocus of the location field.
	 */
	private android.os.Handler handler = new Handler();

	/**
	 * City names from the cached autocomplete locations, filled in onCreate; this list backs
	 * PlacesSuggestionsAdapter.
	 */
	private ArrayList<String> mArrayForLocationAutoCompleteTextView;
	/**
	 * The last search followed by the category search terms, or by the built-in categories array
	 * when the category table is empty; filled in onCreateView and shown by
	 * SearchSuggestionsAdapter.
	 */
	private ArrayList<String> mArrayForSearchAutoCompleteTextView;

	/**
	 * Parsed from the "autocomplete_locations" preference, with one object per location holding
	 * city, lat and lng strings. It stays null when the stored text is absent or is not a JSON
	 * array, and every lookup checks for null first.
	 */
	private JSONArray mInMemoryAutoCompleteSuggestions;
	private final String JSON_CITY_KEY = "city";

	/**
	 * The start time is set in onSearch and the end time when business results arrive; their
	 * difference, minus the server time, is the client-side part of the search time.
	 */
	private long mStartSearchMillis, mEndSearchMillis;
	/**
	 * Time of the last search started automatically after a geocode result, used to allow at most
	 * one such search every 2000 ms; it starts at 0, so the first one always passes.
	 */
	private long mSystemTicksLastAutoSearch;

	/**
	 * When sharing mode is on and both channel values are set, tapping a business opens the chat
	 * and posts EventShareInChatSelected instead of opening the business detail.
	 */
	private boolean mSharingModeFlag;
	private String mShareChannelId, mShareChannelName;

	public void setShareChannelInfo(String channelId, String channelName) {
		mShareChannelId = channelId;
		mShareChannelName = channelName;
	}

	public void setShareMode() {
		mSharingModeFlag = true;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		Log.i("Test", "test");
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		// Hides the soft keyboard using the window token of the view that currently has focus in
		// the activity.
		InputMethodManager imm = (InputMethodManager) this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(this.getActivity().getCurrentFocus().getWindowToken(), 0);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Log.i("Test", parent.getItemAtPosition(position).toString());
	}

	// actual data
	private ArrayList<ModelBusiness> mBusinessList;
	private ArrayList<JSONObject> mDealList;
	private ArrayList<JSONObject> mEventList;

	private Button mAddBusinessButton;

	/**
	 * Counts business results only; it returns 0 before onCreate allocates the list.
	 */
	public int getSearchCount() {
		return (mBusinessList != null ? mBusinessList.size() : 0);
	}

	// set while a geocode request started from this fragment is pending
	private boolean mGeoCodeRequestInProgressFlag;

	// takes the focus away from the query fields once a search has started
	private View focusThief;
	// use this to update options text
	private TextView mSortOrderTextView, mDistanceTextView;
	private boolean mLocationFocusFlag;

	// the last location chosen by the user
	private String mLastLocationSelection;

	/**
	 * The search options changed, so the header labels are refreshed and the search is rerun with
	 * a null view, which leaves the keyboard alone; with an empty query onSearch only shows the
	 * invalid-search toast.
	 */
	public void onEventMainThread(EventSearchOptionsUpdated eventSearchOptionsUpdated) {
		updateOptionsText();
		onSearch(null);
	}

	/**
	 * Stores the name and coordinates as strings under the same keys that onSearch and the
	 * location handlers read when a custom location is set. commit() writes synchronously, so a
	 * search started right afterwards sees the new values. Then a centered toast names the
	 * location.
	 */
	private void useCustomLocation(String name, double lat, double lng) {
		PreferenceManager.getDefaultSharedPreferences(getActivity())
		.edit()
		.putString("solomo.app.selected_position_name", name)
		.putString("solomo.app.selected_latitude", String.valueOf(lat))
		.putString("solomo.app.selected_longitude", String.valueOf(lng))
		.commit();

		mLastLocationSelection = name;
		String toastFormat = getString(R.string.search_using_custom_location);
		String toastString = String.format(toastFormat, name);
		Toast toast = Toast.makeText(getActivity(), toastString, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	/**
	 * The in-progress flag is cleared for every geocode result, but only results whose caller
	 * equals this class's toString() are handled. The name falls back from the locality to the
	 * address lines, each followed by a space: lines "Main St 5" and "Springfield" give "Main St 5
	 * Springfield ". With no lines at all (max index -1) the default name resource is used.
	 * Results not served from memory are also saved to the search location table.
	 */
	public void onEventMainThread(EventGeocodingFinished event) {
		mGeoCodeRequestInProgressFlag = false;
		if (event.mCaller.equals(SearchBusinessesListFragment.class.toString())) {
			if (event.mFlagOK) {
				if (event.mGeocodedAddress != null) {
					double lat = event.mGeocodedAddress.getLatitude();
					double lng = event.mGeocodedAddress.getLongitude();
					String name = event.mGeocodedAddress.getLocality();
					if (name == null) {
						// the full address is the fallback
						if (event.mGeocodedAddress.getMaxAddressLineIndex() >= 0) {
							name = "";
							for (int idx = 0;idx<=event.mGeocodedAddress.getMaxAddressLineIndex();idx++) {
								name += event.mGeocodedAddress.getAddressLine(idx);
								name += " ";
							}
						} else {
							name = getActivity().getString(R.string.default_custom_location_name);
						}
					}
					useCustomLocation(name, lat, lng);
					if (!event.mFromMemoryFlag) {
						SolomoSearchLocationTableAdapter searchLocationsTableAdapter = new SolomoSearchLocationTableAdapter(getActivity().getApplicationContext());
						searchLocationsTableAdapter.searchLocationAdd(name, String.valueOf(lat), String.valueOf(lng));

						if (mSearchQuery != null) {
							// redo the search for the new location, at most once every two seconds
							String searchQueryString = mSearchQuery.getText().toString();
							if (searchQueryString.length() > 0) {
								long currentSystemTicks = System.currentTimeMillis();
								// Example: with the last auto search at 10000 ms, a result at
								// 11500 gives 1500, which is not above 2000, so nothing runs; a
								// result at 12100 gives 2100, so the search runs and 12100 is
								// stored.
								if (currentSystemTicks - mSystemTicksLastAutoSearch > 2000) {
									Log.i(TAG, "search debug starting search initiate by geocode finish");
									onSearch(null);
									mSystemTicksLastAutoSearch = currentSystemTicks;
								}
							}
						}
					}
				}
			} else {
				Toast.makeText(getActivity(), getString(R.string.GeocodingError), Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Only searches with starter code 0 are handled, the code onSearch uses. The businesses are
	 * copied into mBusinessList in place, so a BusinessArrayAdapter already built on that list
	 * shows them after notifyDataSetChanged. If a suggestions adapter is current, a new
	 * business-only adapter replaces it. The progress layout is hidden on both success and
	 * failure.
	 */
	public void onEventMainThread(EventBusinessSearchFinished eventBusinessSearchFinished) {
		if (eventBusinessSearchFinished.mStarterCode == 0) {
			mEndSearchMillis = System.currentTimeMillis();
			if (eventBusinessSearchFinished.mFlagOK) {
				mBusinessList.clear();
				int i = 0;
				try {
					for (i=0;i<eventBusinessSearchFinished.mBusinesses.size();i++) {
						mBusinessList.add(eventBusinessSearchFinished.mBusinesses.get(i));
					}

					if (getListAdapter() instanceof BusinessListFragment.BusinessArrayAdapter) {
						BusinessArrayAdapter businessArrayAdapter = (BusinessListFragment.BusinessArrayAdapter) getListAdapter();
						businessArrayAdapter.notifyDataSetChanged();
					} else {
						BusinessArrayAdapter businessArrayAdapter = new BusinessListFragment.BusinessArrayAdapter(mBusinessList);
						setListAdapter(businessArrayAdapter);
					}
				} catch (Exception je) {
					Log.e(TAG, " exception " + je);
				}

				if (mAddBusinessButton != null) {
					mAddBusinessButton.setVisibility(View.VISIBLE);
				}

				String statsFormat = getString(R.string.search_stats);
				// Example: start 1000 ms, end 3500 ms and server time 1800 ms give 700 ms,
				// formatted as 0.7 seconds next to the server time of 1.8 seconds.
				long deltaLong = mEndSearchMillis - mStartSearchMillis - eventBusinessSearchFinished.mServerTime;
				float delta = (float) deltaLong / 1000;
				String statsOutput = String.format(statsFormat,
						eventBusinessSearchFinished.mTotalMatches,
						(float) eventBusinessSearchFinished.mServerTime / 1000,
						String.valueOf(delta));
			} else {
				Toast toast = Toast.makeText(getActivity(), getActivity().getString(R.string.error_during_search), Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}

			mProgressLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Unlike the business handler, there is no starter-code check here. mEventList is refilled in
	 * place and handed to an existing result adapter through addEvents. Otherwise a new adapter is
	 * built over all three lists. The progress layout is hidden as soon as this event arrives,
	 * even if the other searches are still running.
	 */
	public void onEventMainThread(EventEventSearchFinished eventEventSearchFinished) {
		if (eventEventSearchFinished.mFlagOK) {
			mEventList.clear();
			int i = 0;
			try {
				for (i=0;i<eventEventSearchFinished.mList.length();i++) {
					mEventList.add(eventEventSearchFinished.mList.getJSONObject(i));
				}

				if (getListAdapter() instanceof BusinessListFragment.BusinessArrayAdapter) {
					BusinessArrayAdapter businessArrayAdapter = (BusinessListFragment.BusinessArrayAdapter) getListAdapter();
					businessArrayAdapter.addEvents(mEventList);
				} else {
					BusinessArrayAdapter businessArrayAdapter = new BusinessListFragment.BusinessArrayAdapter(mBusinessList, mDealList, mEventList);
					setListAdapter(businessArrayAdapter);
				}
			} catch (Exception je) {
				Log.e(TAG, " exception " + je);
			}
		} else {
			Toast toast = Toast.makeText(getActivity(), getActivity().getString(R.string.error_during_search), Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}

		mProgressLayout.setVisibility(View.GONE);
	}

	/**
	 * Mirrors the event handler: mDealList is refilled in place and passed to the current result
	 * adapter through addDeals, or a new adapter is built over all three lists; the progress
	 * layout is hidden either way.
	 */
	public void onEventMainThread(EventDealSearchFinished eventDealSearchFinished) {
		if (eventDealSearchFinished.mFlagOK) {
			mDealList.clear();
			int i = 0;
			try {
				for (i=0;i<eventDealSearchFinished.mList.length();i++) {
					mDealList.add(eventDealSearchFinished.mList.getJSONObject(i));
				}

				if (getListAdapter() instanceof BusinessListFragment.BusinessArrayAdapter) {
					BusinessArrayAdapter businessArrayAdapter = (BusinessListFragment.BusinessArrayAdapter) getListAdapter();
					businessArrayAdapter.addDeals(mDealList);
				} else {
					BusinessArrayAdapter businessArrayAdapter = new BusinessListFragment.BusinessArrayAdapter(mBusinessList, mDealList, mEventList);
					setListAdapter(businessArrayAdapter);
				}
			} catch (Exception je) {
				Log.e(TAG, " exception " + je);
			}
		} else {
			Toast toast = Toast.makeText(getActivity(), getActivity().getString(R.string.error_during_search), Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}

		mProgressLayout.setVisibility(View.GONE);
	}

	/**
	 * Shows the progress layout; the finished handlers hide it again.
	 */
	public void onEventMainThread(EventBusinessSearchStarted eventBusinessSearchStarted) {
		// only react to searches started by this fragment
		if ( eventBusinessSearchStarted.mStarterCode == 0) {
			mProgressLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Builds a featured business with id 0. Its name tells which location the search uses, and its
	 * small photo is a static map centered on that location. With a custom location set, the name
	 * comes from the stored position name, or the default name resource when none is stored, and
	 * the coordinates come from the selected-position keys. Otherwise the stored current position
	 * is used, falling back to the default coordinates below.
	 */
	private ModelBusiness createSpecialPlaceholderBusiness() {
		ModelBusiness placeholder = new ModelBusiness();
		placeholder.setId((long)0);
		placeholder.setFeaturedFlag("true");
		String name;
		// Default coordinates, kept only when no current position is stored.
		String lat = "19.3200988"; 	// default latitude
		String lng = "-99.1521845";	// default longitude
		SingleFragmentActivity homeActivity =
				(SingleFragmentActivity) getActivity();
		if (homeActivity.isCustomLocationSet()) {
			String fmtAddress = getString(R.string.search_using_custom_location);
			String strAdress = PreferenceManager.getDefaultSharedPreferences(homeActivity)
					.getString("solomo.app.selected_position_name", null);
			if (strAdress == null) {
				strAdress = getString(R.string.default_custom_location_name);
			}
			name = String.format(fmtAddress, strAdress);
			lat = PreferenceManager.getDefaultSharedPreferences(homeActivity)
					.getString("solomo.app.selected_latitude", null);
			lng = PreferenceManager.getDefaultSharedPreferences(homeActivity)
					.getString("solomo.app.selected_longitude", null);
		} else {
			name = getString(R.string.search_use_current_position);
			lat = PreferenceManager.getDefaultSharedPreferences(homeActivity)
					.getString("solomo.app.current_latitude", lat);
			lng = PreferenceManager.getDefaultSharedPreferences(homeActivity)
					.getString("solomo.app.current_longitude", lng);
		}
		placeholder.setName(name);
		// The center is the chosen coordinates, zoom 11, and the image is 100x100 pixels.
		String staticMapUrl = "https://maps.googleapis.com/maps/api/staticmap?center="
				+ lat + "," + lng + "&zoom=11&size=100x100&key=YOUR_MAPS_API_KEY";
		placeholder.setSmallPhoto(staticMapUrl);
		return placeholder;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Registering before anything else means results posted after this point reach the
		// onEventMainThread handlers.
		EventBus.getDefault().register(this);

		mBusinessList = new ArrayList<ModelBusiness>();
		mDealList = new ArrayList<JSONObject>();
		mEventList = new ArrayList<JSONObject>();
		// The adapter wraps mBusinessList itself, which is why the result handlers clear and
		// refill that list instead of replacing it.
		ArrayAdapter<ModelBusiness> adapter = new BusinessArrayAdapter(mBusinessList);
		setListAdapter(adapter);

		mArrayForLocationAutoCompleteTextView = new ArrayList<String>();
		mArrayForSearchAutoCompleteTextView = new ArrayList<String>();

		// load the cached location suggestions (a JSON array string in the shared preferences)
		String autocompleteLastLocation = PreferenceManager.getDefaultSharedPreferences(getActivity()
				.getApplicationContext()).getString("autocomplete_locations", null);
		try {
			mInMemoryAutoCompleteSuggestions = new JSONArray(autocompleteLastLocation);
			int length = mInMemoryAutoCompleteSuggestions.length();
			for (int idx=0; idx < length; idx++) {
				JSONObject jsonLocation = mInMemoryAutoCompleteSuggestions.getJSONObject(idx);
				mArrayForLocationAutoCompleteTextView.add(jsonLocation.getString(JSON_CITY_KEY));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Shows the search options dialog on the activity's fragment manager with the tag "search".
	 */
	private void showSearchOptions() {
		SearchOptionsDialogFragment searchOptionsDialogFragment = new SearchOptionsDialogFragment();
		searchOptionsDialogFragment.show(this.getActivity().getFragmentManager(), "search");
	}

	/**
	 * Maps the stored sort and distance preferences to the header labels. An unknown distance
	 * value shows the auto label, and an unknown sort value shows the ratings label. Both text
	 * views are set in onCreateView, so this must run after it, as onResume does.
	 */
	private void updateOptionsText() {
		// keep the header text consistent with the search options dialog
		String sort = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("search.sort", "bestmatch");
		int mode = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("search.distance", BusinessIntentService.DISTANCE_25);
		int stringId;
		switch (mode) {
			case BusinessIntentService.DISTANCE_POINT_3:
				stringId = R.string.radio_distance_point_3;
				break;
			case BusinessIntentService.DISTANCE_1:
				stringId = R.string.radio_distance_1;
				break;
			case BusinessIntentService.DISTANCE_3:
				stringId = R.string.radio_distance_3;
				break;
			case BusinessIntentService.DISTANCE_5:
				stringId = R.string.radio_distance_5;
				break;
			case BusinessIntentService.DISTANCE_25:
				stringId = R.string.radio_distance_25;
				break;
			case BusinessIntentService.DISTANCE_AUTO:
			default:
				stringId = R.string.radio_distance_auto;
				break;
		}
		mDistanceTextView.setText(getActivity().getString(stringId));
		switch (sort) {
			case "bestmatch":
				stringId = R.string.radio_sort_best_match;
				break;
			case "distance":
				stringId = R.string.radio_sort_distance;
				break;
			case "ratings":
			default:
				stringId = R.string.radio_sort_ratings;
				break;
		}
		mSortOrderTextView.setText(getActivity().getString(stringId));
	}

	/**
	 * Toasts the location the next search will use: the stored custom name, or the default name,
	 * for LENGTH_LONG, or the current-position text for LENGTH_SHORT.
	 */
	private void SearchNotifyUserOfCurrentSearchLocation() {
		Toast latLngToast;
		SingleFragmentActivity homeActivity = (SingleFragmentActivity) getActivity();
		if (homeActivity.isCustomLocationSet()) {
			String fmtAddress = getString(R.string.search_using_custom_location);
			String address = PreferenceManager.getDefaultSharedPreferences(homeActivity)
					.getString("solomo.app.selected_position_name", null);
			if (address == null) {
				address = getString(R.string.default_custom_location_name);
			}
			String toastString = String.format(fmtAddress, address);
			latLngToast = Toast.makeText(homeActivity, toastString, Toast.LENGTH_LONG);
		} else {
			latLngToast = Toast.makeText(homeActivity, getString(R.string.search_using_current_position), Toast.LENGTH_SHORT);
		}
		latLngToast.setGravity(Gravity.CENTER, 0, 0);
		latLngToast.show();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Refreshes the labels in case the options changed while the fragment was paused.
		updateOptionsText();
		String lastSearch = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("search.last", "");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregisters the handlers registered in onCreate so events no longer reach a destroyed
		// fragment.
		EventBus.getDefault().unregister(this);
	}

	/**
	 * When a query field gains focus, its suggestions adapter replaces the list adapter. The type
	 * check keeps an adapter that is already showing, so its current filter is not lost.
	 */
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (hasFocus) {
			if (v == mSearchQuery) {
				if (!(getListAdapter() instanceof SearchSuggestionsAdapter)) {
					SearchSuggestionsAdapter suggestionsAdapter = new SearchSuggestionsAdapter(getActivity(), mArrayForSearchAutoCompleteTextView);
					setListAdapter(suggestionsAdapter);
				}
			} else if (v == mLocationQuery) {
				if (!(getListAdapter() instanceof PlacesSuggestionsAdapter)) {
					PlacesSuggestionsAdapter suggestionsAdapter = new PlacesSuggestionsAdapter(getActivity(), mArrayForLocationAutoCompleteTextView);
					setListAdapter(suggestionsAdapter);
					// The location field sits in the list header, which the list lays out again
					// after the adapter changes; the delayed requestFocus puts focus back on it
					// 200 ms later.
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							mLocationQuery.requestFocus();
						}
					}, 200);
				}
			}
		}
	}

	/**
	 * Returns true only when the searches were started. An empty query or no network just shows a
	 * toast. The coordinates come from preferences rather than from the location field: the
	 * selected-position keys when a custom location is set, otherwise the current position with
	 * default coordinates.
	 */
	public boolean onSearch(View v) {
		boolean retVal = false;
		String searchQuery = mSearchQuery.getText().toString();
		String locationQuery = mLocationQuery.getText().toString();
		if (searchQuery == null || searchQuery.length() == 0) {
			Toast toast = Toast.makeText(getActivity(), getActivity().getString(R.string.invalid_search), Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			return retVal;
		}

		SingleFragmentActivity homeActivity = (SingleFragmentActivity) getActivity();
		if (!homeActivity.isNetworkAvailable()) {
			Toast toast = Toast.makeText(getActivity(), getActivity().getString(R.string.check_network), Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			return retVal;
		}
		SfxHelper.playButtonClick();
		Context context = homeActivity.getApplicationContext();
		String latitude;
		String longitude;
		if (homeActivity.isCustomLocationSet()) {
			latitude = PreferenceManager.getDefaultSharedPreferences(context)
					.getString("solomo.app.selected_latitude", null);
			longitude = PreferenceManager.getDefaultSharedPreferences(context)
					.getString("solomo.app.selected_longitude", null);
		} else {
			latitude = PreferenceManager.getDefaultSharedPreferences(context)
					.getString("solomo.app.current_latitude", "19.3200988");
			longitude = PreferenceManager.getDefaultSharedPreferences(context)
					.getString("solomo.app.current_longitude", "-99.1521845");
		}
		// go get the data!!
		EventBusinessSearchStarted eventBusinessSearchStarted = new EventBusinessSearchStarted();
		// Code 0 marks this fragment's own search; the started and finished handlers ignore any
		// other code.
		eventBusinessSearchStarted.mStarterCode = 0;
		// the location is not part of the query terms
		String[] queryTerms = { searchQuery };
		String sort = PreferenceManager.getDefaultSharedPreferences(context).getString("search.sort", "bestmatch");
		int distance = PreferenceManager.getDefaultSharedPreferences(context).getInt("search.distance", BusinessIntentService.DISTANCE_25);
		boolean deals = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("search.deals", false);
		// The start time for the stats computed when the business results arrive.
		mStartSearchMillis = System.currentTimeMillis();
		BusinessIntentService.startActionBusinessSearchRequest(context,
				queryTerms,
				latitude,
				longitude,
				distance,
				eventBusinessSearchStarted.mStarterCode,
				false,
				sort,
				deals,
				this.getClass().toString());
		// Posted right after the service call; the progress layout becomes visible through the
		// started handler.
		EventBus.getDefault().post(eventBusinessSearchStarted);

		// start the deal and event searches at the same time
		BusinessIntentService.startActionDealSearch(getActivity().getApplicationContext(),
		searchQuery,
		latitude,
		longitude);

		BusinessIntentService.startActionEventSearch(getActivity().getApplicationContext(),
		searchQuery,
		latitude,
		longitude);

		InputMethodManager imm = (InputMethodManager)homeActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The keyboard is hidden only when a view was passed, so calls with a null view leave it
		// as is.
		if ((imm != null) && (v!=null)) {
			imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}

		// Moving focus to the invisible view takes it off the query fields, so their suggestion
		// adapters are not brought back.
		focusThief.requestFocus();
		retVal = true;
		return retVal;
	}

	/**
	 * Hides the keyboard using the search field's window, and does nothing before the field
	 * exists.
	 */
	public void hideIMM() {
		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		if ((imm != null) && (mSearchQuery!=null)) {
			imm.hideSoftInputFromWindow(mSearchQuery.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	/**
	 * The search field lives in the fragment layout, while the location field, option labels and
	 * buttons live in the header view added to the list. Outside NewHomeActivity the toolbar
	 * becomes the action bar with an up button, and the plain header is used. NewHomeActivity gets
	 * the home header.
	 */
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.search_list_fragment, container, false);
		setHasOptionsMenu(true);

		Toolbar toolbar = (Toolbar) v.findViewById(R.id.toolbar);
		LinearLayout header;
		if (! (getActivity() instanceof NewHomeActivity)) {
			((AppCompatActivity)this.getActivity()).setSupportActionBar(toolbar);
			((AppCompatActivity)this.getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			header = (LinearLayout) inflater.inflate(R.layout.search_list_header, null, false);
		} else {
			header = (LinearLayout) inflater.inflate(R.layout.search_list_header_home, null, false);
		}
		mProgressLayout = (LinearLayout) v.findViewById(R.id.LayoutHeaderProgress);

		focusThief = v.findViewById(R.id.focus_thief);
		// wire up the event handler
		mSearchQuery = (AutoCompleteTextView) v.findViewById(R.id.searchQueryEditText);
		mSearchQuery.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean retVal = false;
				// Closes an open dropdown before searching so it does not stay over the results.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					if (mSearchQuery.isPopupShowing()) {
						mSearchQuery.dismissDropDown();
					}
					onSearch(v);
					retVal = true;
				}
				return retVal;
			}
		});
		mLocationQuery = (AutoCompleteTextView) header.findViewById(R.id.headerSearchLocationEditText);
		mLocationQuery.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean retVal = false;
				// Resolving a typed location tries three steps in order. If the text equals the
				// custom location already in use, it only refocuses the search field. If it
				// matches a cached city, it stores that city's coordinates without geocoding or
				// searching. Otherwise it starts a geocode whose result arrives in the geocoding
				// handler. The return value is true for the done action in every case.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					String headerText = mLocationQuery.getText().toString().trim();
					String lowerCaseHeaderText = headerText.trim().toLowerCase();
					SingleFragmentActivity homeActivity =
							(SingleFragmentActivity) getActivity();

					// the location already in use needs no new lookup
					if (homeActivity.isCustomLocationSet()) {
						String lastLocation = PreferenceManager.getDefaultSharedPreferences(getActivity())
								.getString("solomo.app.selected_position_name", "");
						lastLocation = lastLocation.toLowerCase().trim();
						// Example: a stored name "Springfield " and a typed " SpringField" both
						// become "springfield", so no lookup is made.
						if (lastLocation.equals(lowerCaseHeaderText)) {
							mSearchQuery.requestFocus();
							return true;
						}
					}

					// check the cached location suggestions before geocoding
					if (mInMemoryAutoCompleteSuggestions != null) {
						int length = mInMemoryAutoCompleteSuggestions.length();
						for (int idx=0;idx<length;idx++) {
							try {
								JSONObject jsonLocation = mInMemoryAutoCompleteSuggestions.getJSONObject(idx);
								String city = jsonLocation.getString(JSON_CITY_KEY);
								city = city.toLowerCase();
								// The match ignores case, but the stored name is the trimmed text
								// as typed, not the cached spelling.
								if (city.equals(lowerCaseHeaderText)) {
									String lat = jsonLocation.getString("lat");
									String lng = jsonLocation.getString("lng");
									PreferenceManager.getDefaultSharedPreferences(getActivity())
											.edit()
											.putString("solomo.app.selected_position_name", headerText)
											.putString("solomo.app.selected_latitude", lat)
											.putString("solomo.app.selected_longitude", lng)
											.commit();
									mLastLocationSelection = headerText;
									// put the focus back on the search box
									mSearchQuery.requestFocus();
									return true;
								}
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
					}

					// check network
					if (!homeActivity.isNetworkAvailable()) {
						Toast toast = Toast.makeText(getActivity(), getActivity().getString(R.string.check_network), Toast.LENGTH_LONG);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
					}

					if (lowerCaseHeaderText != null && lowerCaseHeaderText.length() > 0) {
						// This lower-case selection is replaced by the geocoded name when
						// useCustomLocation runs for the result.
						mLastLocationSelection = lowerCaseHeaderText;
						// unknown location, geocode the entered text
						mGeoCodeRequestInProgressFlag = true;
						GeocodingIntentService.startActionGeocode(getActivity().getApplicationContext(),
								lowerCaseHeaderText,
								false,
								SearchBusinessesListFragment.class);
						Log.i(TAG, "search debug starting geocode from location query enter press");
					}

					// put the focus back on the business search box
					mSearchQuery.requestFocus();

					retVal = true;
				}
				return retVal;

			}
		});

		// suggestions show up after the first typed character
		mSearchQuery.setThreshold(1);
		SolomoCategoryTableAdapter solomoCategoryTableAdapter = new SolomoCategoryTableAdapter(getActivity());
		SolomoCategoryTableAdapter.CategoryCursor categoryCursor = solomoCategoryTableAdapter.queryCategories();
		// The last search always comes first in the suggestions, and a category term equal to it
		// is skipped so it is not listed twice. A null cursor leaves only the last search.
		String strLastSearch = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("search.last", "");
		mArrayForSearchAutoCompleteTextView.add(strLastSearch);
		if (categoryCursor!= null) {
			int count = categoryCursor.getCount();
			if ( count > 0) {
				categoryCursor.moveToFirst();
				for (int index=0;index<count;index++) {
					ModelCategory modelCategory = categoryCursor.getModelCategory();
					if (modelCategory != null) {
						if (!modelCategory.getSearchTerm().equals(strLastSearch)) {
							mArrayForSearchAutoCompleteTextView.add(modelCategory.getSearchTerm());
						}
					}
					categoryCursor.moveToNext();
				}
			} else {
				String[] items = getResources().getStringArray(R.array.categories_array);
				for (int index=0;index<items.length;index++) {
					mArrayForSearchAutoCompleteTextView.add(items[index]);
				}
			}
			categoryCursor.close();
		}
		mSearchQuery.setOnFocusChangeListener(this);
		mLocationQuery.setOnFocusChangeListener(this);
		// Typed text filters the search suggestions only while their adapter is current; with
		// results showing, typing has no effect on the list.
		mSearchQuery.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (getListAdapter() instanceof SearchSuggestionsAdapter) {
					SearchSuggestionsAdapter suggestionsAdapter = (SearchSuggestionsAdapter) getListAdapter();
					suggestionsAdapter.getFilter().filter(s);
				}
			}
			@Override
			public void afterTextChanged(Editable s) {}

		});
		// Same filtering for the location field, applied only while PlacesSuggestionsAdapter is
		// current.
		mLocationQuery.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (getListAdapter() instanceof PlacesSuggestionsAdapter) {
					PlacesSuggestionsAdapter suggestionsAdapter = (PlacesSuggestionsAdapter) getListAdapter();
					suggestionsAdapter.getFilter().filter(s);
				}

			}
			@Override
			public void afterTextChanged(Editable s) {}

		});

		LinearLayout footerLayout = (LinearLayout) inflater.inflate(R.layout.search_list_footer, null, false);
		// Opens BusinessCreateActivity; a successful search makes this footer button visible.
		mAddBusinessButton = (Button) footerLayout.findViewById(R.id.addBusinessButton);
		mAddBusinessButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getActivity(), BusinessCreateActivity.class);
				startActivityForResult(i, 0);
			}
		});

		// option texts, hidden for now; a tap opens the search options dialog
		mSortOrderTextView = (TextView) header.findViewById(R.id.sortTypeTextView);
		mSortOrderTextView.setVisibility(View.GONE);
		mDistanceTextView = (TextView) header.findViewById(R.id.distanceTextView);
		mDistanceTextView.setVisibility(View.GONE);
		mFilterOptions = (RelativeLayout) header.findViewById(R.id.filterOptions);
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

		ListView listView = (ListView) v.findViewById(android.R.id.list);
		// The header takes list position 0, which is why onListItemClick subtracts one before
		// indexing the data lists.
		listView.addHeaderView(header);
		listView.addFooterView(footerLayout);

		ImageView searchImageButton = (ImageView) header.findViewById(R.id.searchButton);
		searchImageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onSearch(v);
			}
		});

		Button searchNow = (Button) header.findViewById(R.id.searchNowButton);
		searchNow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onSearch(v);
			}
		});
		ImageButton showKeyboardNow = (ImageButton) header.findViewById(R.id.showKeyboardButton);
		showKeyboardNow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Asks the input method to show the keyboard for the view that currently has
				// focus.
				final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(getActivity().getCurrentFocus(), 0);
			}
		});

		if (mSearchQuery != null) {
			// The focus listener is already attached, so if this call gives the field focus,
			// onFocusChange swaps in the search suggestions.
			mSearchQuery.requestFocus();
		}
		return v;
	}

	/**
	 * Opens the business, deal or event behind a result row, or applies
	 * a picked search or location suggestion. Position 0 is the header.
	 */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		int actualPosition = position;
		actualPosition--;
		if ((actualPosition >=0) && mBusinessList != null && getActivity() != null
				&& getListAdapter() instanceof BusinessListFragment.BusinessArrayAdapter) {
			// Result rows are all businesses, then all deals, then all events. Example: with 3
			// businesses, 2 deals and 4 events the total is 9. Position 1 becomes index 0,
			// business 0. Position 5 becomes 4, which falls in 3..4, so deal 1. Position 6 becomes
			// 5, which is not below 9 - 4 = 5, so event 0.
			int totalSize = mBusinessList.size() + mDealList.size() + mEventList.size();
			if (actualPosition < mBusinessList.size()) {
				ModelBusiness mb = mBusinessList.get(actualPosition);
				if (mb != null) {
					// In sharing mode the chat is opened with CLEAR_TOP, and the business's id,
					// photo, UUID and name are posted for it to share.
					if (mSharingModeFlag && mShareChannelId != null && mShareChannelName != null) {
						Intent i = new Intent(getActivity(), PrototypeChatActivity.class);
						i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						i.putExtra("PrototypeChatActivity.channel_name", mShareChannelName);
						i.putExtra("PrototypeChatActivity.channel", mShareChannelId);
						startActivityForResult(i, 0);
						EventShareInChatSelected eventShareInChatSelected = new EventShareInChatSelected();
						eventShareInChatSelected.mShareId = mb.getMiId();
						eventShareInChatSelected.mShareType = "Business";
						eventShareInChatSelected.mShareImgUrl = mb.getFeaturedPhoto();
						eventShareInChatSelected.mShareUUID = mb.getUUID();
						eventShareInChatSelected.mShareOptionalDescription = mb.getName();
						EventBus.getDefault().post(eventShareInChatSelected);
					} else {
						Intent i = new Intent(getActivity(), BusinessDetailActivity.class);
						i.putExtra("com.wellano.android.solomo.BUSINESS_ID", mb.getMiId());
						startActivityForResult(i, 0);
					}
				}
			} else if(actualPosition >= mBusinessList.size() && actualPosition < totalSize - mEventList.size()){

				JSONObject jsonObject = mDealList.get(actualPosition - mBusinessList.size());

				try {
					Intent i = new Intent(getActivity(), DealDetailActivity.class);
					i.putExtra("deal_id", jsonObject.getString("id"));
					startActivityForResult(i, 0);
				} catch (JSONException e) {
					e.printStackTrace();
				}

			} else {

				JSONObject jsonObject = mEventList.get(actualPosition - mBusinessList.size() - mDealList.size());

				try {
					Intent i = new Intent(getActivity(), EventDetailActivity.class);
					i.putExtra("EventDetailActivity.eventId", jsonObject.getString("id"));
					startActivityForResult(i, 0);
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		} else if ( (actualPosition >=0) && (mArrayForSearchAutoCompleteTextView != null) && (mArrayForSearchAutoCompleteTextView.size() > actualPosition)
				&& getActivity() != null && getListAdapter() instanceof SearchSuggestionsAdapter) {
			// The text is read from the tapped row because filtering changes which entry sits at a
			// position; the size check above still uses the unfiltered list.
			TextView txt = (TextView) v.findViewById(R.id.label_suggestion);
			String selection = txt.getText().toString();
			mSearchQuery.setText(selection);
			onSearch(v);
		} else if ((actualPosition >= 0) && (mArrayForLocationAutoCompleteTextView != null) && (mArrayForLocationAutoCompleteTextView.size() > actualPosition)
				&& getActivity() != null && getListAdapter() instanceof PlacesSuggestionsAdapter) {
			String selection = null;
			TextView txt = (TextView) v.findViewById(R.id.label_suggestion);
			selection = txt.getText().toString();
			mLocationQuery.setText(selection);
			// A cached city that exactly matches the picked text becomes the custom location. The
			// search then runs if a query is present; otherwise focus goes to the search field so
			// the user can type one.
			try {
				// use the coordinates of the cached location that was picked
				if (mInMemoryAutoCompleteSuggestions != null) {
					int length = mInMemoryAutoCompleteSuggestions.length();
					for (int idx = 0; idx < length; idx++) {
						JSONObject jsonLocation = mInMemoryAutoCompleteSuggestions.getJSONObject(idx);
						String city = jsonLocation.getString(JSON_CITY_KEY);
						if (city.equals(selection)) {
							String lat = jsonLocation.getString("lat");
							String lng = jsonLocation.getString("lng");
							useCustomLocation(jsonLocation.getString(JSON_CITY_KEY), Double.valueOf(lat), Double.valueOf(lng));
						}
					}
				}
				if (mSearchQuery.getText().toString().length() > 0) {
					onSearch(v);
				} else {
					mSearchQuery.requestFocus();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Returns true, meaning back was handled, only when a suggestions adapter is showing and
	 * earlier business results exist. In that case focus moves away and a business-only adapter
	 * brings the results back. Otherwise it returns false so the caller handles back.
	 */
	public boolean onBackPressed() {
		boolean retVal = false;
		if ((getListAdapter() instanceof SearchSuggestionsAdapter) && mBusinessList != null && mBusinessList.size() > 0) {
			focusThief.requestFocus();
			BusinessArrayAdapter businessArrayAdapter = new BusinessListFragment.BusinessArrayAdapter(mBusinessList);
			setListAdapter(businessArrayAdapter);
			retVal = true;
		} else if ((getListAdapter() instanceof PlacesSuggestionsAdapter) && mBusinessList != null && mBusinessList.size() > 0) {
			focusThief.requestFocus();
			BusinessArrayAdapter businessArrayAdapter = new BusinessListFragment.BusinessArrayAdapter(mBusinessList);
			setListAdapter(businessArrayAdapter);
			retVal = true;
		}
		return retVal;
	}
}
