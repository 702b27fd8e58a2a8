/*
 * Shows a map screen that searches for businesses around the map's current centre and pins the
 * results. A search starts in doSearchNow, which reads the query and the stored search options,
 * asks BusinessIntentService to run the request and posts a started event stamped with starter
 * code 1. The matching finished event comes back through EventBus to onEventMainThread, which
 * redraws the pins. The map arrives asynchronously, so onResume and onMapReady share the job of
 * drawing the user's pin and the last stored results, whichever happens later. A name-keyed map
 * links each pin to its business so the info window can show a business card and a tap can open
 * the detail screen.
 */
package com.wellano.android.solomo.app.Activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.wellano.android.solomo.app.BusinessIntentService;
import com.wellano.android.solomo.app.Database.SolomoBusinessTableAdapter;
import com.wellano.android.solomo.app.Events.EventBusinessSearchFinished;
import com.wellano.android.solomo.app.Events.EventBusinessSearchStarted;
import com.wellano.android.solomo.app.Models.ModelBusiness;
import com.wellano.android.solomo.app.R;
import com.wellano.android.solomo.app.SfxHelper;

import de.greenrobot.event.EventBus;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * Registered with EventBus from onCreate until onDestroy, so finished-search events are delivered
 * across view rebuilds while the fragment instance lives.
 */
public class SearchMapFragment extends BaseFragment
        implements OnMapReadyCallback {

    /**
     * Set in onCreateView; doSearchNow and onResume read it, so both rely on the view having been
     * created.
     */
    private EditText mSearchQuery;
    /**
     * Camera centre captured when the last search was sent; its latitude and longitude become the
     * search origin passed to the service.
     */
    LatLng mLastSearchLocation;
    private SupportMapFragment mMapFragment;
    /**
     * Stays null until onMapReady runs, which is why every map operation first checks both this
     * field and mMapFragment.
     */
    private GoogleMap mGoogleMap;

    /**
     * EventBus calls this on the main thread for every finished search; only events carrying
     * starter code 1, the code doSearchNow stamps on its requests, are handled and all others are
     * ignored.
     */
    public void onEventMainThread(EventBusinessSearchFinished event) {
        if (event.mStarterCode == 1)
        {
            ((SingleFragmentActivity)getActivity()).setProgressBarIndeterminateVisibility(false);
            if (event.mFlagOK)
            {
                // When the map is not ready yet, successful results are dropped without any
                // message, including the empty-result toast below.
                if (mMapFragment != null && mGoogleMap != null)
                {
                    // Clearing removes every marker including the user's pin, so the pin is added
                    // back before the business markers.
                    mGoogleMap.clear();
                    addMyLocationPin();

                    // A latitude or longitude that does not parse throws out of the loop;
                    // businesses before it keep their markers and the rest are skipped.
                    try {
                        MarkerOptions markerOptions;
                        for (int i = 0; i < event.mBusinesses.size(); i++) {
                            ModelBusiness biz = event.mBusinesses.get(i);
                            Double latitude = Double.parseDouble(biz.getLatitude());
                            Double longitude = Double.parseDouble(biz.getLongitude());
                            LatLng target = new LatLng(latitude, longitude);
                            markerOptions = new MarkerOptions()
                                    .position(target).title(biz.getName()).snippet(biz.getAddress1());
                            mGoogleMap.addMarker(markerOptions);
                            // Keyed by business name, which is also the marker title; a later
                            // business with the same name replaces the earlier entry.
                            map.put(biz.getName(), biz);
                        }

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    // Checked after drawing, so an empty result leaves only the user's pin on the
                    // map plus this centred toast.
                    if (event.mBusinesses.size() == 0)
                    {
                        // no records found
                        Toast toast = Toast.makeText(
                                getActivity(),
                                getActivity().getString(R.string.search_no_results_to_display),
                                Toast.LENGTH_LONG
                        );
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                }
            }
            else
            {
                // Failure is reported even when the map is not ready, unlike the success path.
                Toast toast = Toast.makeText(
                        getActivity(),
                        getActivity().getString(R.string.error_during_search),
                        Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // EventBus Register!
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // EventBus Unregister!
        EventBus.getDefault().unregister(this);
    }

    /**
     * Adds an azure pin at the position stored in default shared preferences as strings, falling
     * back to fixed default coordinates when none is stored. Its title is the your_location
     * string, which is normally not a business name, so the info window adapter shows the user-pin
     * layout for it.
     */
    private void addMyLocationPin() {
        if (mMapFragment != null && mGoogleMap != null)
        {
            // The stored value is a string, so a malformed entry makes parseDouble throw
            // NumberFormatException.
            Double latitude = Double.parseDouble(PreferenceManager.getDefaultSharedPreferences(getActivity())
                    .getString("solomo.app.current_latitude", "19.3200988"));
            Double longitude = Double.parseDouble(PreferenceManager.getDefaultSharedPreferences(getActivity())
                    .getString("solomo.app.current_longitude", "-99.1521845"));
            LatLng mylocation = new LatLng(latitude, longitude);

            String yourLocation = getActivity().getString(R.string.your_location);
            MarkerOptions markerOptions =
                    new MarkerOptions()
                            .position(mylocation)
                            .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE))
                            .title(yourLocation);

            mGoogleMap.addMarker(markerOptions);

            mGoogleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng latLng) {
                }
            });
        }
    }

    /**
     * Validates the query and the network, then sends the search for the camera centre; each
     * failed check shows a centred toast and returns before anything is sent.
     */
    private void doSearchNow()
    {
        // perform search
        String searchQuery = mSearchQuery.getText().toString();
        // Only a zero-length query is rejected; the text is not trimmed, so a query of spaces is
        // sent.
        if (searchQuery.length() == 0)
        {
            Toast toast = Toast.makeText(
                    getActivity(),
                    getActivity().getString(R.string.invalid_search),
                    Toast.LENGTH_LONG
            );
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            return;
        }

        // Casts the host activity, so this screen must be hosted by SingleFragmentActivity or a
        // ClassCastException follows.
        SingleFragmentActivity sfa = (SingleFragmentActivity)getActivity();
        if (!sfa.isNetworkAvailable())
        {
            // can't do much can we?
            Toast toast = Toast.makeText(
                    getActivity(),
                    getActivity().getString(R.string.check_network),
                    Toast.LENGTH_LONG
            );
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            return;
        }

        // If the map is not ready, the search is not sent even though both checks above passed.
        if (mMapFragment != null && mGoogleMap != null) {
            // find the marker position in the map, that is
            mLastSearchLocation = mGoogleMap.getCameraPosition().target;
            String searchLatitude = String.valueOf(mLastSearchLocation.latitude);
            String searchLongitude = String.valueOf(mLastSearchLocation.longitude);

            // EventBus: Send event out!
            String[] parameters = {searchQuery};
            EventBusinessSearchStarted event = new EventBusinessSearchStarted();
            // Code 1 is the value onEventMainThread filters on, tying the reply to this screen's
            // request.
            event.mStarterCode = 1;

            // retrieve any query attributes that we may be holding from
            // old preference values
            String sortOrder = PreferenceManager.getDefaultSharedPreferences(getActivity())
                    .getString("search.sort", "bestmatch");
            int radiusType = PreferenceManager.getDefaultSharedPreferences(getActivity())
                    .getInt("search.distance", BusinessIntentService.DISTANCE_25);
            boolean dealsFlag = PreferenceManager.getDefaultSharedPreferences(getActivity())
                    .getBoolean("search.deals", false);

            // The service receives the query array, the centre as strings, the radius type, the
            // starter code, a false flag, the sort and deals options and this class's name string.
            BusinessIntentService.startActionBusinessSearchRequest(getActivity(), parameters,
                    searchLatitude,
                    searchLongitude,
                    radiusType,
                    event.mStarterCode,
                    false,
                    sortOrder,
                    dealsFlag,
                    getClass().toString());
            // The started event is posted after the service request is made, so subscribers learn
            // of it once the work is queued.
            EventBus.getDefault().post(event);

            // hide keyboard
            InputMethodManager imm = (InputMethodManager)sfa.getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            if(imm != null && mSearchQuery != null) {
                imm.hideSoftInputFromWindow(mSearchQuery.getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
            }

            // show busy indicator
            sfa.setProgressBarIndeterminateVisibility(true);


            // clear map markers
            mGoogleMap.clear();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // Inflates without attaching, since the fragment manager adds the returned view to parent
        // itself.
        View v = inflater.inflate(R.layout.search_map_fragment, parent, false);

        // toolbar
        Toolbar toolbar = (Toolbar)v.findViewById(R.id.toolbar);
        ((AppCompatActivity)getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar()
                .setDisplayHomeAsUpEnabled(true);

        // After recreation the child fragment manager restores the map fragment, so it is looked
        // up first and a new one is added only when absent, avoiding a second map in the
        // container.
        mMapFragment = (SupportMapFragment)getChildFragmentManager().findFragmentById(R.id.mapview);
        if (mMapFragment == null) {
            mMapFragment = SupportMapFragment.newInstance();
            FragmentTransaction fragmentTransaction =
                    getChildFragmentManager().beginTransaction();
            fragmentTransaction.add(R.id.mapview, mMapFragment);
            fragmentTransaction.commit();
        }
        // The map is delivered later to onMapReady; until then mGoogleMap stays null and the
        // listeners below do nothing with it.
        mMapFragment.getMapAsync(this);

        // show my current location on google maps
        // if no custom location is set, use current location (picked up when app starts)
        // otherwise, use the selected location
        ImageButton buttonShowMe = (ImageButton)v.findViewById(R.id.showMyLocationButton);
        buttonShowMe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mMapFragment != null && mGoogleMap != null)
                {
                    // Nothing happens here until the map has finished loading.
                    centerOnSomething(mGoogleMap);
                }
            }
        });

        // search query field
        mSearchQuery = (EditText)v.findViewById(R.id.searchEditText);
        // Both the keyboard's search action and the redo button lead to the same doSearchNow path.
        mSearchQuery.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int action, KeyEvent keyEvent) {
                // search action
                if (action == EditorInfo.IME_ACTION_SEARCH) {
                    SfxHelper.playButtonClick();
                    doSearchNow();
                }
                // Returning false leaves the editor's default handling of the action in place.
                return false;
            }
        });

        // clear button
        ImageButton clearButton = (ImageButton)v.findViewById(R.id.clearEditText);
        // Only empties the text; existing markers stay on the map.
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSearchQuery.setText("");
                SfxHelper.playButtonClick();
            }
        });

        // the search button
        ImageButton redoSearchButton = (ImageButton)v.findViewById(R.id.redoSearchAtCurrentMapLocation);
        redoSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SfxHelper.playButtonClick();
                doSearchNow();
            }
        });

        return v;
    }

    /**
     * Animates the camera to zoom level 15 over one position: the stored current location, or the
     * stored selected location when the host reports a custom location. For example, with a custom
     * location set, the selected_latitude and selected_longitude strings are parsed and replace
     * the current values read just before.
     */
    private void centerOnSomething(GoogleMap gMap)
    {
        SingleFragmentActivity sfa = (SingleFragmentActivity)getActivity();
        Double latitude = Double.parseDouble(PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getString("solomo.app.current_latitude", "19.3200988"));
        Double longitude = Double.parseDouble(PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getString("solomo.app.current_longitude", "-99.1521845"));
        // The current coordinates are read first and then overwritten, so they are used only when
        // no custom location is set.
        if (sfa.isCustomLocationSet())
        {
            latitude = Double.parseDouble(PreferenceManager.getDefaultSharedPreferences(getActivity())
                    .getString("solomo.app.selected_latitude", "19.3200988"));
            longitude = Double.parseDouble(PreferenceManager.getDefaultSharedPreferences(getActivity())
                    .getString("solomo.app.selected_longitude", "-99.1521845"));
        }

        CameraUpdate cameraUpdate =
                CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 15);
        gMap.animateCamera(cameraUpdate);
    }


    @Override
    public void onResume()
    {
        // Runs on every resume and, through onMapReady, once more when the map arrives while
        // resumed, rebuilding the pins from the database each time.
        super.onResume();

        // a previously captured query
        String lastSearchText = PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getString("search.last", "");
        // An empty stored query leaves whatever text the field already holds.
        if (lastSearchText.length() > 0) {
            mSearchQuery.setText(lastSearchText);
        }

        // On the first resume the map may not be ready yet; onMapReady then sets it up.
        if (mMapFragment != null && mGoogleMap != null) {
            // set proper display for google maps
            mGoogleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

            // clear map of pins
            mGoogleMap.clear();

            // The user's pin goes first because clear just removed it along with any business
            // markers.
            addMyLocationPin();

            // load the last search results, and then display them on the map as 'pins'
            SolomoBusinessTableAdapter solomoBusinessTableAdapter = new SolomoBusinessTableAdapter(getActivity());
            // Reads the index of the most recent local search and queries the businesses stored
            // under it, so the pins survive a restart without a new network search.
            int searchIndex = solomoBusinessTableAdapter.getLastLocalSearch();
            SolomoBusinessTableAdapter.BusinessCursor cursor =
                    solomoBusinessTableAdapter.queryLastSearchBusinesses(searchIndex);
            if (cursor != null) {
                int count = cursor.getCount();
                if (count > 0) {
                    cursor.moveToFirst();
                    // Steps the cursor count times with moveToNext, building each marker the same
                    // way onEventMainThread does and refilling the name-keyed map.
                    for (int i = 0; i < count; i++) {
                        ModelBusiness biz = cursor.getModelBusiness();
                        Double latitude = Double.parseDouble(biz.getLatitude());
                        Double longitude = Double.parseDouble(biz.getLongitude());

                        LatLng target = new LatLng(latitude, longitude);
                        MarkerOptions markerOptions = new MarkerOptions()
                                .position(target).title(biz.getName()).snippet(biz.getAddress1());
                        mGoogleMap.addMarker(markerOptions);

                        map.put(biz.getName(), biz);

                        cursor.moveToNext();
                    }
                }
                // Closed only when the query returned a cursor, which also covers the zero-row
                // case.
                cursor.close();
            }

            // add listeners
            mGoogleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
                // Use default InfoWindow frame
                @Override
                public View getInfoWindow(Marker marker) {
                    // Returning null tells the map library to keep its default frame and ask
                    // getInfoContents for the inner view.
                    return null;
                }

                // Defines the contents of the InfoWindow
                @Override
                public View getInfoContents(Marker marker) {
                    View v;
                    // The title is the lookup key; the user's pin title is normally not a business
                    // name, so it falls to the user-pin layout below.
                    ModelBusiness biz = map.get(marker.getTitle());
                    if (biz != null)
                    {
                        // a business entry
                        v = getActivity().getLayoutInflater().inflate(R.layout.list_item_business_featured, null);

                        // horizontal padding
                        v.setPadding(10, 0, 10, 0);

                        DistanceHelper distHelper = new DistanceHelper();
                        TextView nameText;
                        TextView addressText;
                        TextView categoriesText;
                        ImageView photoImageView;
                        TextView ratingCountText;
                        RatingBar ratingBar;
                        TextView distanceText;

                        nameText = (TextView)v.findViewById(R.id.list_item_business_name);
                        addressText = (TextView)v.findViewById(R.id.list_item_business_address1);
                        categoriesText = (TextView)v.findViewById(R.id.list_item_business_categories);
                        photoImageView = (ImageView)v.findViewById(R.id.list_item_business_image);
                        ratingCountText = (TextView)v.findViewById(R.id.list_item_business_reviewcount);
                        ratingBar = (RatingBar)v.findViewById(R.id.ratingBarReview);
                        distanceText = (TextView)v.findViewById(R.id.list_item_business_distance);

                        // populate
                        nameText.setText(marker.getTitle());
                        addressText.setText(marker.getSnippet());
                        categoriesText.setText(biz.getCategoryString());

                        // The distance text is built from the business coordinates by
                        // DistanceHelper and shown as returned.
                        String sDistance = distHelper.getDistance(getActivity(), biz.getLatitude(), biz.getLongitude());
                        distanceText.setText(sDistance);

                        String ratingAverage = biz.getRatingAverage();
                        // A missing or empty average leaves the bar at zero stars; a value such as
                        // "3.5" shows three and a half.
                        float fAverage = 0;
                        if (ratingAverage != null && ratingAverage.length() > 0) {
                            fAverage = Float.parseFloat(biz.getRatingAverage());
                        }
                        ratingBar.setRating(fAverage);
                        // Photo fallback order: featured photo, then large photo, then the camera
                        // drawable when both are null or empty.
                        if (biz.getFeaturedPhoto() != null && biz.getFeaturedPhoto().length() > 0)
                        {
                            ImageLoader.getInstance().displayImage(biz.getFeaturedPhoto(), photoImageView);
                        } else
                        if (biz.getLargePhoto() != null && biz.getLargePhoto().length() > 0)
                        {
                            ImageLoader.getInstance().displayImage(biz.getLargePhoto(), photoImageView);
                        } else {
                            photoImageView.setImageResource(R.drawable.btn_camera);
                        }

                        int count;
                        String ratingCount = biz.getRatingCount();
                        // A missing or empty count becomes 0; otherwise, for example, "12" parses
                        // to 12 and is substituted into the ratings_count_format pattern by
                        // MessageFormat.
                        if (ratingCount == null || ratingCount.length() == 0) count = 0;
                        else count = Integer.parseInt(ratingCount);
                        String format = getString(R.string.ratings_count_format);
                        MessageFormat mf = new MessageFormat(format);
                        ratingCountText.setText(mf.format(new Object[] { count }));

                    } else {
                        // a current location pin
                        v = getActivity().getLayoutInflater().inflate(R.layout.layout_pin_user, null);
                    }
                    return v;
                }
            });

            // set listeners
            mGoogleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                @Override
                public void onInfoWindowClick(Marker marker) {
                    startNewActivity(marker);
                }
            });

            // After drawing, the camera centres on the user's location rather than on the result
            // pins.
            centerOnSomething(mGoogleMap);
        }
    }

    /**
     * Shared by onEventMainThread, onResume and the info window adapter; entries are added by name
     * and only replaced when the same name appears again.
     */
    private Map<String, ModelBusiness> map = new HashMap<String, ModelBusiness>();

    @Override
    public void onMapReady(GoogleMap gMap){
        // A map that arrives after the first onResume gets its pins and listeners set up here.
        mGoogleMap = gMap;
        // When the map arrives before the fragment is resumed, the coming onResume does the setup,
        // so it is only called here when resumed already.
        if (isResumed()) {
            onResume();
        }
    }

    /**
     * Scans the last stored search for a business whose first address line equals the marker
     * snippet and, on a match, opens BusinessDetailActivity with that business's id and finishes
     * the host activity.
     */
    private void startNewActivity(Marker marker)
    {
        String bizAddress1 = marker.getSnippet();
        SolomoBusinessTableAdapter solomoBusinessTableAdapter = new SolomoBusinessTableAdapter(getActivity());
        int searchIndex = solomoBusinessTableAdapter.getLastLocalSearch();
        SolomoBusinessTableAdapter.BusinessCursor cursor =
                solomoBusinessTableAdapter.queryLastSearchBusinesses(searchIndex);
        if (cursor != null) {
            int count = cursor.getCount();
            if (count > 0) {
                cursor.moveToFirst();
                for (int i = 0; i < count; i++) {
                    ModelBusiness biz = cursor.getModelBusiness();
                    String address1 = biz.getAddress1();
                    // Matching is by address text, not by name, so two businesses sharing a first
                    // address line both match.
                    if (address1.equals(bizAddress1))
                    {
                        // match found, start new activity to display this item
                        Intent i2 = new Intent(getActivity(), BusinessDetailActivity.class);
                        i2.putExtra("com.wellano.android.solomo.BUSINESS_ID", biz.getMiId());
                        // Request code 0 is passed to startActivityForResult.
                        startActivityForResult(i2, 0);

                        // finish current activity
                        getActivity().finish();
                    }
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }
    }
}
