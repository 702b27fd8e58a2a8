/*
 * Lets the user set a business address, either by typing the street, city and state or by
 * reverse-geocoding the point at the centre of an embedded map. The map child fragment is first
 * looked up after the fragment resumes, and a timer retries the lookup every 500 ms until it
 * exists. Once the GoogleMap arrives through onMapReady, it is centred on the location stored in
 * default shared preferences. The autofill button hands the map centre to GeocodingIntentService,
 * whose answer comes back through EventBus into onEventMainThread and fills the fields. The done
 * button checks all three fields, posts the address as a sticky EventStickyNewBusinessAddress
 * carrying mLastLatitude and mLastLongitude, and finishes the host activity.
 */
package com.wellano.android.solomo.app.Activities;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.wellano.android.solomo.app.Events.EventGeocodingFinished;
import com.wellano.android.solomo.app.Events.EventStickyNewBusinessAddress;
import com.wellano.android.solomo.app.GeocodingIntentService;
import com.wellano.android.solomo.app.R;
import com.wellano.android.solomo.app.SfxHelper;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

public class BusinessCreateMapFragment extends BaseFragment implements OnMapReadyCallback {

    /**
     * Child map fragment found under R.id.mapFragment; while it is null, initializeMapVariables
     * keeps looking for it.
     */
    private MakeMapWorkInsideScrollableFragment mCustomFragment;
    /**
     * Retry timer, created only while the map fragment is missing and cancelled and purged once
     * the lookup succeeds; the field keeps pointing at the cancelled timer.
     */
    private Timer mTimer;
    private GoogleMap mGoogleMap;
    /**
     * Set in onResume and never cleared; setupMap, and so the first getMapAsync request, waits for
     * it.
     */
    private boolean mOnResumeCalled;
    /**
     * Coordinates that the done button writes into the sticky address; seeded from preferences in
     * onCreate and replaced by centerMapOn and by the autofill button.
     */
    private double mLastLatitude;
    private double mLastLongitude;
    @Nullable private EditText mStreetAddress;
    private EditText mCity;
    private EditText mState;
    private boolean mRequestedGeocoding;

    private Toolbar toolbar;

    public BusinessCreateMapFragment() {}

    /**
     * Returns true only on the call that first finds the map fragment: that call requests the map
     * asynchronously (onMapReady follows), installs an empty touch listener and stops any retry
     * timer. If the fragment is still missing, it starts a timer once, whose task calls back here
     * every 500 ms starting immediately. Once mCustomFragment is set, every call returns false
     * without doing anything.
     */
    private boolean initializeMapVariables() {
        if (mCustomFragment == null) {
            mCustomFragment = (MakeMapWorkInsideScrollableFragment) getChildFragmentManager().findFragmentById(R.id.mapFragment);
            if (mCustomFragment != null) {
                mCustomFragment.getMapAsync(this);
                mCustomFragment.setListener(new MakeMapWorkInsideScrollableFragment.OnTouchListener() {
                    @Override
                    public void onTouch() {}
                });
                if (mTimer != null) {
                    mTimer.cancel();
                    mTimer.purge();
                }
                return true;
            } else {
                if (mTimer == null) {
                    mTimer = new Timer();
                    CheckGoogleMaps mTask = new CheckGoogleMaps();
                    mTask.setFragment(this);
                    mTimer.schedule(mTask, 0, 500);
                }
            }
        }
        return false;
    }

    /**
     * Does nothing until onMapReady has supplied mGoogleMap. Otherwise it removes all markers and
     * overlays, forces the normal map type, records the point as the last location and moves the
     * camera there without animation at zoom level 15.
     */
    private void centerMapOn(double latitude, double longitude) {
        if (mGoogleMap != null) {
            LatLng coordinates = new com.google.android.gms.maps.model.LatLng(latitude, longitude);
            mGoogleMap.clear();
            mGoogleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            // Store in case user wants to retrieve them:
            mLastLatitude = latitude;
            mLastLongitude = longitude;
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(coordinates, 15);
            mGoogleMap.moveCamera(cameraUpdate);
        }
    }

    /**
     * Timer task that retries initializeMapVariables on each tick until the map fragment exists;
     * the retries end when that method cancels the timer.
     */
    class CheckGoogleMaps extends TimerTask {
        private WeakReference<BusinessCreateMapFragment> mFragment;

        // Use a weak reference so that the Fragment can be garbage
        // collected.
        public void setFragment(BusinessCreateMapFragment inputFragment) {
            mFragment = new WeakReference<BusinessCreateMapFragment>(inputFragment);
        }

        public void run() {
            // The timer runs on a background thread; do the work on the UI thread:
            Activity activity = getActivity();
            // Once the fragment is detached there is no activity to post to, so the tick is
            // skipped and the next one tries again.
            if (activity == null)
                return;
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    // If the fragment has been collected, get() returns null and the tick does
                    // nothing.
                    if (mFragment != null)
                        if (mFragment.get() != null) {
                            // Retry looking up the map fragment.
                            mFragment.get().initializeMapVariables();
                        }

                }
            });
        }


    }  // class CheckGoogleMaps


    /**
     * Inflates the form, wires both buttons and installs the layout's toolbar as the action bar;
     * map setup waits for onResume.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.business_create_map_fragment,
                container,
                false);
        mStreetAddress = (EditText) v.findViewById(R.id.business_address_street);
        mCity = (EditText) v.findViewById(R.id.business_address_city);
        mState = (EditText) v.findViewById(R.id.business_address_state);
        Button buttonDone = (Button) v.findViewById(R.id.buttonAddressDone);
        toolbar = (Toolbar) v.findViewById(R.id.toolbar);
        setupToolbar();
        buttonDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fields are checked in the order street, city, state. The first empty one shows
                // its own toast and ends the click, so nothing is posted until all three pass.
                String addressText = mStreetAddress.getText().toString();

                boolean isValid = validateHelper(addressText, R.string.biz_street_address_required);
                if (!isValid)
                    return;
                String cityText = mCity.getText().toString();
                isValid = validateHelper(cityText, R.string.biz_city_required);
                if (!isValid)
                    return;
                String stateText = mState.getText().toString();
                isValid = validateHelper(stateText, R.string.biz_state_required);
                if (!isValid)
                    return;

                // An existing sticky address is reused, so its other fields, such as the country
                // set by the geocoding handler, are kept; only the coordinates, display text and
                // the three typed fields are overwritten.
                EventStickyNewBusinessAddress addressEvent = EventBus.getDefault().getStickyEvent(EventStickyNewBusinessAddress.class);
                if (addressEvent == null)
                    addressEvent = new EventStickyNewBusinessAddress();
                addressEvent.mLatitude = mLastLatitude;
                addressEvent.mLongitude = mLastLongitude;
                // Joined with space-comma separators, so street A, city B and state C give "A ,B
                // ,C".
                String displayLocation = addressText + " ," + cityText + " ," + stateText;
                addressEvent.mDisplayLocation = displayLocation;
                addressEvent.mStreetAddress = addressText;
                addressEvent.mCity = cityText;
                addressEvent.mState = stateText;
                EventBus.getDefault().postSticky(addressEvent);
                // The sticky event outlives this fragment, so the address stays retrievable from
                // EventBus after the host activity finishes.
                getActivity().finish();
            }
        });

        Button buttonAutofill = (Button) v.findViewById(R.id.button_autofill_address_from_map);
        buttonAutofill.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click sound plays even when the map is not ready yet and the click is then
                // ignored.
                SfxHelper.playButtonClick();
                if (mGoogleMap == null)
                    return;
                // Get the LatLng for the center of the map:
                CameraPosition cameraPosition = mGoogleMap.getCameraPosition();
                double latitude = cameraPosition.target.latitude;
                double longitude = cameraPosition.target.longitude;
                String stringLatitude = String.valueOf(latitude);
                String stringLongitude = String.valueOf(longitude);
                // Recorded before geocoding, so the done button uses the map centre even if
                // geocoding fails or never answers.
                mLastLatitude = latitude;
                mLastLongitude = longitude;
                // The request is tagged with this class so that onEventMainThread can ignore
                // geocoding results requested elsewhere; the answer arrives asynchronously.
                GeocodingIntentService.startActionReverseGeocode(getActivity().getApplicationContext(),
                        Double.valueOf(stringLatitude),
                        Double.valueOf(stringLongitude),
                        BusinessCreateMapFragment.class);
                mRequestedGeocoding = true;
            }
        });
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        mOnResumeCalled = true;
        // setupMap is a no-op until onResume has run at least once. The map is centred here if it
        // is already ready, otherwise onMapReady centres it.
        setupMap();
    }

    /**
     * Called once getMapAsync delivers the map; setupMap then centres it on the stored location.
     */
    @Override
    public void onMapReady(GoogleMap map) {
        mGoogleMap = map;
        setupMap();
    }

    /**
     * Each run with a ready map reads the stored location again and recentres. A resume therefore
     * discards a position chosen with autofill and resets mLastLatitude and mLastLongitude to the
     * stored values. Without a ready map it only triggers the map fragment lookup.
     */
    private void setupMap() {
        if (mOnResumeCalled) {
            initializeMapVariables();
            if (mGoogleMap != null) {
                // Get the last location:
                String stringLatitude = PreferenceManager.getDefaultSharedPreferences(getActivity())
                        .getString("solomo.app.current_latitude", "19.3200988");
                String stringLongitude = PreferenceManager.getDefaultSharedPreferences(getActivity())
                        .getString("solomo.app.current_longitude", "-99.1521845");
                double latitude;
                double longitude;
                // The defaults apply only when the keys are absent; a stored string that is not a
                // number makes parseDouble throw NumberFormatException.
                latitude = Double.parseDouble(stringLatitude);
                longitude = Double.parseDouble(stringLongitude);
                centerMapOn(latitude, longitude);
            }
        }
    }


    /**
     * Returns true when the text has at least one non-whitespace character; otherwise it shows the
     * given string resource as a centred long toast and returns false. For example, two spaces and
     * a newline reduce to an empty string and fail, while "a b" becomes "ab" and passes.
     */
    private boolean validateHelper(String validatePresence, int stringResourceId) {
        boolean isValid = false;
        // If the text is filled, one or more characters is not a white space character:
        // Do validation:
        if (validatePresence.replaceAll("\n+", "")
                .replaceAll("\\s+", "").length() == 0) { // If only whitespace entered:
            Toast toast = Toast.makeText(getActivity(),
                    getActivity().getString(stringResourceId),
                    Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        } else {
            isValid = true;
        }
        return isValid;
    }

    /**
     * Seeds the last-known coordinates from the same preference keys as setupMap, so the done
     * button has coordinates even if the map never loads. Also registers for EventBus events,
     * which onDestroy undoes.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Get the last location:
        String stringLatitude = PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getString("solomo.app.current_latitude", "19.3200988");
        String stringLongitude = PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getString("solomo.app.current_longitude", "-99.1521845");
        mLastLatitude = Double.parseDouble(stringLatitude);
        mLastLongitude = Double.parseDouble(stringLongitude);
        EventBus.getDefault().register(this);
    }

    /**
     * Receives geocoding results on the main thread. Reverse results fill the form and may post a
     * fresh sticky address; forward results only recentre the map.
     */
    public void onEventMainThread(EventGeocodingFinished event) {
        // Only handle events requested by this class.
        if (event.mCaller.equals(BusinessCreateMapFragment.class.toString())) {
            if (event.mFlagOK) { // If geocoding was unsuccessful, do nothing.
                    if (event.mIsReverseGeocodingFlag) {
                        if (event.mGeocodedAddress != null) {
                            String locationName = null;
                            // Lines 0 up to and including getMaxAddressLineIndex() are joined
                            // with trailing spaces. When there are no lines the locality is used
                            // instead.
                            if (event.mGeocodedAddress.getMaxAddressLineIndex() >= 0) {
                                // Each line is followed by a space, so lines "X" and "Y" give "X Y
                                // " with a trailing space.
                                String output = "";
                                for (int idx = 0; idx <= event.mGeocodedAddress.getMaxAddressLineIndex(); idx++) {
                                    output += event.mGeocodedAddress.getAddressLine(idx);
                                    output += " ";
                                }
                                locationName = output;
                            }
                            // Covers a result with no address lines, where the display name falls
                            // back to the locality, which may itself be null.
                            if (locationName == null)
                                locationName = event.mGeocodedAddress.getLocality();
                            EventStickyNewBusinessAddress eventStickyNewBusinessAddress = new EventStickyNewBusinessAddress();
                            // The country is not counted and always gets a value, falling back to
                            // a fixed name when the geocoder gives none.
                            int fieldCount = 0;
                            // Three fields (street, city, state) increment fieldCount, and the
                            // sticky event below is posted only when all three are present.
                            if (event.mGeocodedAddress.getMaxAddressLineIndex() >= 0) {
                                mStreetAddress.setText(event.mGeocodedAddress.getAddressLine(0));
                                eventStickyNewBusinessAddress.mStreetAddress = event.mGeocodedAddress.getAddressLine(0);
                                fieldCount += 1;
                            }
                            if (event.mGeocodedAddress.getLocality() != null) {
                                mCity.setText(event.mGeocodedAddress.getLocality());
                                eventStickyNewBusinessAddress.mCity = event.mGeocodedAddress.getLocality();
                                fieldCount += 1;
                            }
                            if (event.mGeocodedAddress.getCountryName() != null) {
                                eventStickyNewBusinessAddress.mCountry = event.mGeocodedAddress.getCountryName();
                            } else {
                                eventStickyNewBusinessAddress.mCountry = "Mexico";
                            }
                            if (event.mGeocodedAddress.getAdminArea() != null) {
                                mState.setText(event.mGeocodedAddress.getAdminArea());
                                fieldCount += 1;
                                eventStickyNewBusinessAddress.mState = event.mGeocodedAddress.getAdminArea();
                            }
                            if (locationName != null)
                                eventStickyNewBusinessAddress.mDisplayLocation = locationName;
                            // Only update EventStickyNewBusinessAddress if we have the pretty address
                            // and all components of the address. With the former we can present it to
                            // the user and with the latter we can store or send it to the server:
                            if (fieldCount == 3) {
                                // The posted coordinates come from the geocoded address, while
                                // mLastLatitude and mLastLongitude keep the map centre. Posting a
                                // new event replaces any earlier sticky address of this type.
                                eventStickyNewBusinessAddress.mLatitude = event.mGeocodedAddress.getLatitude();
                                eventStickyNewBusinessAddress.mLongitude = event.mGeocodedAddress.getLongitude();
                                EventBus.getDefault().postSticky(eventStickyNewBusinessAddress);
                            }
                        }
                    } else {
                        // Forward geocoding result: recentres the map, which also updates the
                        // last-known coordinates used by the done button.
                        if (event.mGeocodedAddress != null) {
                            centerMapOn(event.mGeocodedAddress.getLatitude(),
                                    event.mGeocodedAddress.getLongitude());
                        }
                    }
            } // event.flagOK
        }
    }

    /**
     * Counterpart of the registration in onCreate, so the bus stops delivering to a destroyed
     * fragment.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Casts the host to AppCompatActivity, so the fragment must live in one; otherwise the cast
     * throws ClassCastException.
     */
    private void setupToolbar() {
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        safeShowUpAsHome();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // The up arrow finishes the activity without posting, dropping any typed address that
            // was not confirmed.
            case android.R.id.home:
                getActivity().finish();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }
}
