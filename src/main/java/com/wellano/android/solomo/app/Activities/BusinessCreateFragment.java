/*
 * Drives a form that creates a business: it gathers name, address, hours, description, phone and
 * categories, checks them, and hands a parameter map to BusinessIntentService. The address and
 * categories arrive as sticky EventBus events and are kept in fields that the submit handler
 * reads. onCreate first clears the previous form's sticky events on a fresh start, loads stored
 * coordinates, registers for events and, when no address is known yet, starts a reverse-geocode.
 * onCreateView binds the views and replays the current sticky events into them, and onDestroy
 * unregisters.
 */
package com.wellano.android.solomo.app.Activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.wellano.android.solomo.app.BusinessIntentService;
import com.wellano.android.solomo.app.Events.EventBusinessCreateStarted;
import com.wellano.android.solomo.app.Events.EventGeocodingFinished;
import com.wellano.android.solomo.app.Events.EventStickyNewBusinessAddress;
import com.wellano.android.solomo.app.Events.EventStickyNewBusinessCategories;
import com.wellano.android.solomo.app.GeocodingIntentService;
import com.wellano.android.solomo.app.R;
import com.wellano.android.solomo.app.SfxHelper;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Also acts as the category dialog's callback; setCategories overwrites the list that the submit
 * handler checks and joins.
 */
public class BusinessCreateFragment extends BaseFragment
implements NewBusinessCategoryDialogFragment.SelectedCategoriesCallback {

    /**
     * Free-text inputs; each is trimmed on submit, and hours, phone and description are sent only
     * when non-empty after trimming.
     */
    private EditText mNameEditText, mDescriptionEditText, mHoursText,
        mPhoneEditText;
    private ImageView mMapImageView;
    private TextView mAddressEditText;
    private LinearLayout mLinearAddressEdit;
    private TextView categoriesButton;

    /**
     * Address parts set by sticky address events or by reverse geocoding; on submit each one is
     * added to the parameters only if it is non-null.
     */
    private String mAddress1, mAddress2, mCity, mState, mCountry;
    /**
     * Coordinates are held as strings. They start from preferences in onCreate, are replaced by
     * address events and forward geocoding, and are parsed with Double.valueOf before a
     * reverse-geocode or a reposted address event.
     */
    private String mLatitude, mLongitude;

    private Button submitButton;

    private String mLastLocation;

    /**
     * Created empty in onCreate, so the submit check can call size() on it; a sticky categories
     * event replaces it with the event's own list object.
     */
    private ArrayList<String> mCategories;

    private ProgressBar mProgress;

    @Override
    public void setCategories(ArrayList<String> categories) {
        // Reuses the existing list when there is one, so a holder of that list reference sees the
        // new contents; the categories button text is not refreshed here.
        if (mCategories == null)
            mCategories = new ArrayList<>();
        else
            mCategories.clear();
        mCategories.addAll(categories);
    }

    //
    // Events.
    //
    public void onEventMainThread(EventStickyNewBusinessCategories event) {
        // A null list blanks the button text but leaves the previously stored categories in place.
        if (event.categories != null) {
            mCategories = event.categories;
            // Builds the label with ", " between names, so ["Cafe", "Bakery"] becomes "Cafe,
            // Bakery".
            String catString = "";
            for (int i = 0; i < mCategories.size(); i++) {
                String cat = mCategories.get(i);
                if (i > 0)
                    catString += ", ";
                catString += cat;
            }
            // registerSticky in onCreate can deliver this event before onCreateView has bound the
            // button, so the text is only set once the view exists.
            if (categoriesButton != null)
                categoriesButton.setText(catString);
        } else if (categoriesButton != null) {
            categoriesButton.setText("");
        }
    }

    /**
     * Only non-null fields overwrite the stored ones, so a partial event keeps earlier values;
     * mAddress2 is never changed here.
     */
    public void onEventMainThread(EventStickyNewBusinessAddress event) {
        if (event.mStreetAddress != null)
            mAddress1 = event.mStreetAddress;
        if (event.mState != null)
            mState = event.mState;
        if (event.mCountry != null)
            mCountry = event.mCountry;
        if (event.mCity != null)
            mCity = event.mCity;
        if (event.mDisplayLocation != null && mAddressEditText != null)
            mAddressEditText.setText(event.mDisplayLocation);
        // Coordinates are overwritten on every event, whatever the other fields hold.
        mLatitude = String.valueOf(event.mLatitude);
        mLongitude = String.valueOf(event.mLongitude);
    }

    public void onEventMainThread(EventGeocodingFinished event) {
        // Ignores failed results and results requested by other callers, matched against this
        // class's toString form.
        if (event.mFlagOK &&
                event.mCaller.equals(BusinessCreateFragment.class.toString())) {
            // The reverse branch turns the coordinates into address fields; the else branch
            // handles forward geocoding, which turns an address into coordinates.
            if (event.mIsReverseGeocodingFlag) {
                // We need to extract the address from this object.
                if (event.mGeocodedAddress != null) {
                    String locationName = null;
                    // Joins address lines 0 up to and including the max index. An address with
                    // no lines (max index -1) falls back to the locality.
                    if (event.mGeocodedAddress.getMaxAddressLineIndex() >= 0) {
                        // Appends each line followed by a space, so the lines "1 Main St" and
                        // "Springfield" give "1 Main St Springfield " with a trailing space.
                        String output = "";
                        for (int idx = 0; idx <= event.mGeocodedAddress
                                .getMaxAddressLineIndex(); idx++) {
                            output += event.mGeocodedAddress.getAddressLine(idx);
                            output += " ";
                        }
                        locationName = output;
                    }
                    if (locationName == null)
                        locationName = event.mGeocodedAddress.getLocality();
                    EventStickyNewBusinessAddress fakeEvent = new EventStickyNewBusinessAddress();
                    // Counts street, city and state only; country is stored but does not count
                    // toward the three needed to repost.
                    int fieldCount = 0;
                    if (event.mGeocodedAddress.getMaxAddressLineIndex() >= 0) {
                        mAddress1 = event.mGeocodedAddress
                                .getAddressLine(0);
                        fakeEvent.mStreetAddress = mAddress1;
                        fieldCount++;
                    }
                    // The second line is taken only when the max index is above 1, that is, when
                    // there are at least three lines.
                    if (event.mGeocodedAddress.getMaxAddressLineIndex() > 1) {
                        mAddress2 = event.mGeocodedAddress
                                .getAddressLine(1);
                    }
                    if (event.mGeocodedAddress.getLocality() != null) {
                        mCity = event.mGeocodedAddress
                                .getLocality();
                        fakeEvent.mCity = mCity;
                        fieldCount++;
                    }
                    if (event.mGeocodedAddress.getCountryName() != null) {
                        mCountry = event.mGeocodedAddress
                                .getCountryName();
                        fakeEvent.mCountry = mCountry;
                    }
                    if (event.mGeocodedAddress.getAdminArea() != null) {
                        mState = event.mGeocodedAddress
                                .getAdminArea();
                        fakeEvent.mState = mState;
                        fieldCount++;
                    }
                    // Shows the joined lines, or the locality when there are no lines.
                    if (locationName != null) {
                        mAddressEditText.setText(locationName);
                        fakeEvent.mDisplayLocation = locationName;
                    }
                    // With street, city and state all present, the result is reposted as a sticky
                    // address using the current coordinates. It then comes straight back through
                    // the address handler and is replayed if the view is re-created.
                    if (fieldCount == 3) {
                        fakeEvent.mLatitude = Double.valueOf(mLatitude);
                        fakeEvent.mLongitude = Double.valueOf(mLongitude);
                        EventBus.getDefault().postSticky(fakeEvent);
                    }
                }
            } else {
                if (event.mGeocodedAddress != null) {
                    // Stores the forward-geocoded coordinates and loads a 200x200 static map at
                    // zoom 11, centred on them, into the map image.
                    mLatitude = String.valueOf(event.mGeocodedAddress.getLatitude());
                    mLongitude = String.valueOf(event.mGeocodedAddress.getLongitude());
                    // Fetch the map view from the map service.
                    String imgUrl = "https://maps.googleapis.com/maps/api/staticmap?center=" +
                            mLatitude + "," + mLongitude +
                            "&zoom=11&size=200x200&key=YOUR_API_KEY";
                    ImageLoader.getInstance().displayImage(imgUrl, mMapImageView);
                }
            }
        }
    }

    /**
     * Closes the soft keyboard attached to the window of the given view; it needs the fragment to
     * be attached, because it reads getActivity().
     */
    private void hideIMM(View inputView) {
        InputMethodManager imm = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(inputView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * A long, centred toast; submit uses it when the address text is empty.
     */
    private void toastInvalidAddress() {
        // Show a coverall message prompting for the address.
        Toast toast = Toast.makeText(getActivity(),
                getActivity().getString(R.string.invalid_business_address),
                Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Same centred long toast, shown when no category is selected.
     */
    private void toastInvalidCategory() {
        // Show a coverall message prompting for a category.
        Toast toast = Toast.makeText(getActivity(),
                getActivity().getString(R.string.invalid_business_category),
                Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    private void bringUpMap() {
        SfxHelper.playButtonClick();
        // Open the map screen to pick the address.
        Intent i = new Intent(getActivity(), BusinessCreateMapActivity.class);
        // Uses request code 0, which the category screen uses as well.
        startActivityForResult(i, 0);
    }

    /**
     * Shows the toolbar spinner and disables submit while work runs, so a second submit can't be
     * sent; it restores both when called with false.
     */
    public void progressStarted(boolean started) {
        mProgress.setVisibility(started ? View.VISIBLE : View.GONE);
        submitButton.setEnabled(!started);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.business_create_fragment, container, false);
        // The casts require the host activity to be an AppCompatActivity; the toolbar becomes its
        // action bar with the up arrow shown.
        Toolbar toolbar = (Toolbar) v.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Progress bar
        mProgress = (ProgressBar) v.findViewById(R.id.toolbar_progress_bar);

        // Name field.
        mNameEditText = (EditText) v.findViewById(R.id.businessNameEditText);

        // Address
        mLinearAddressEdit = (LinearLayout) v.findViewById(R.id.lyAddressBusiness);
        mAddressEditText = (TextView) v.findViewById(R.id.businessAddressDisplayOnly);
        // The address view is bound just before this, so the replayed sticky address can fill in
        // its display text.
        EventStickyNewBusinessAddress stickyAddress = EventBus.getDefault()
                .getStickyEvent(EventStickyNewBusinessAddress.class);
        if (stickyAddress != null)
            onEventMainThread(stickyAddress);

        // Hours
        mHoursText = (EditText) v.findViewById(R.id.businessHours);

        // The address row and the autofill button both open the same map screen.
        mLinearAddressEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bringUpMap();
            }
        });

        mMapImageView = (ImageView) v.findViewById(R.id.businessMapImageView);

        ImageButton autoAddress = (ImageButton) v.findViewById(R.id.businessAddressAutofillButton);
        autoAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bringUpMap();
            }
        });

        // Description
        mDescriptionEditText = (EditText) v.findViewById(R.id.businessDescriptionEditText);

        // Phone
        mPhoneEditText = (EditText) v.findViewById(R.id.businessPhoneEditText);

        // Category
        categoriesButton = (TextView) v.findViewById(R.id.businessCategoryButton);
        // Replayed after categoriesButton is bound, so the selected names show right away.
        EventStickyNewBusinessCategories stickyCategories = EventBus.getDefault()
                .getStickyEvent(EventStickyNewBusinessCategories.class);
        if (stickyCategories != null)
            onEventMainThread(stickyCategories);
        categoriesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(getActivity(), BusinessCreateCategoriesActivity.class);
                // Passes the current selection so the category screen can start from it.
                i.putExtra(BusinessCreateCategoriesFragment.EXTRA_CATS, mCategories);
                startActivityForResult(i, 0);
            }
        });

        submitButton = (Button) v.findViewById(R.id.businessSubmitButton);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Verify that everything is filled out accordingly.
                String name = mNameEditText.getText().toString().trim();
                String address = mAddressEditText.getText().toString().trim();
                String phone = mPhoneEditText.getText().toString().trim();
                String description = mDescriptionEditText.getText().toString().trim();
                String hours = mHoursText.getText().toString().trim();

                // Checks the name, then the address text, then the categories; only the first
                // failing check shows a toast, and nothing is sent.
                if (name.length() == 0) {
                    // Show a coverall message prompting for the name.
                    Toast toast = Toast.makeText(getActivity(),
                            getActivity().getString(R.string.invalid_business_name),
                            Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                } else if (address.length() == 0) {
                    toastInvalidAddress();
                } else if (mCategories.size() < 1) {
                    // Show a coverall message prompting at least one category.
                    toastInvalidCategory();
                } else {
                    HashMap<String, String> parameters = new HashMap<>();
                    // The session token comes from default preferences and is null when no token
                    // is stored; it is put into the parameters as-is.
                    String sessionToken =
                            PreferenceManager.getDefaultSharedPreferences(getActivity())
                                    .getString("remember_token", null);
                    EventBusinessCreateStarted eventBusinessCreateStarted =
                            new EventBusinessCreateStarted();
                    // The start event is posted before the service is launched.
                    EventBus.getDefault().post(eventBusinessCreateStarted);

                    // Hides the keyboard for the first focused field in this order; when none of
                    // them has focus, it is left alone.
                    if (mAddressEditText.hasFocus()) {
                        hideIMM(mAddressEditText);
                    } else if (mNameEditText.hasFocus()) {
                        hideIMM(mNameEditText);
                    } else if (mPhoneEditText.hasFocus()) {
                        hideIMM(mPhoneEditText);
                    } else if (mDescriptionEditText.hasFocus()) {
                        hideIMM(mDescriptionEditText);
                    } else if (mHoursText.hasFocus()) {
                        hideIMM(mHoursText);
                    }

                    // Use the IntentService that takes care of processing the biz.
                    parameters.put("token", sessionToken);
                    parameters.put("name", name);
                    // Prefers the geocoded street line and falls back to the displayed address
                    // text.
                    if (mAddress1 != null)
                        parameters.put("address1", mAddress1);
                    else
                        parameters.put("address1", address);
                    // Latitude and longitude are always sent; they hold the stored or default
                    // coordinates until an event replaces them.
                    parameters.put("lat", mLatitude);
                    parameters.put("lng", mLongitude);

                    if (phone.length() > 0)
                        parameters.put("phone1", phone);
                    if (description.length() > 0)
                        parameters.put("long_description", description);

                    // Address.
                    if (mAddress2 != null)
                        parameters.put("address2", mAddress2);
                    if (mCity != null)
                        parameters.put("city", mCity);
                    if (mState != null)
                        parameters.put("state", mState);
                    if (mCountry != null)
                        parameters.put("country", mCountry);

                    // Hours.
                    if (hours.length() > 0)
                        parameters.put("hours", hours);

                    // Join the categories with '$'.
                    if (mCategories != null) {
                        if (mCategories.size() > 0) {
                            int length = mCategories.size();
                            String output = "";
                            for (int idx = 0; idx < length; idx++) {
                                if (idx > 0)
                                    output += "$";
                                output += mCategories.get(idx);
                            }
                            try {
                                parameters.put("categories_v2", output);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                    // Starts the service with the application context rather than the activity.
                    BusinessIntentService.startActionCreateBusiness(
                            getActivity().getApplicationContext(),
                            parameters);
                }
            }
        });

        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // A new form starts with nothing picked: the last form's sticky address and categories are
        // dropped. registerSticky replays those of this form (after a re-creation) right away, on
        // the main thread; onCreate runs before onCreateView, so categoriesButton and the other
        // views may still be null when those events arrive.
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            EventBus.getDefault().removeStickyEvent(EventStickyNewBusinessCategories.class);
            EventBus.getDefault().removeStickyEvent(EventStickyNewBusinessAddress.class);
        }
        // Fetch the last location, and set that.
        mLatitude = PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getString("solomo.app.current_latitude", "19.3200988");

        // Both defaults apply only when no coordinates are stored; they must stay parseable,
        // because Double.valueOf reads them for the reverse-geocode and for reposted address
        // events.
        mLongitude = PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getString("solomo.app.current_longitude", "-99.1521845");
        // After this, a reverse-geocode from the stored coordinates runs only when no sticky
        // address survives; a re-created form that already has one skips it.
        if (mCategories == null) {
            mCategories = new ArrayList<>();
        }
        // Register the bus.
        EventBus.getDefault().registerSticky(this);
        // Grab the address for the current coordinates.
        if (EventBus.getDefault().getStickyEvent(EventStickyNewBusinessAddress.class) == null)
            GeocodingIntentService.startActionReverseGeocode(getActivity().getApplicationContext(),
                    Double.valueOf(mLatitude),
                    Double.valueOf(mLongitude), BusinessCreateFragment.class);
    }

    @Override
    public void onDestroy() {
        // Unregistering pairs with registerSticky in onCreate. The sticky events stay on the bus,
        // so a re-created form gets them back, and a fresh form clears them in onCreate.
        super.onDestroy();
        // Unregister the bus.
        EventBus.getDefault().unregister(this);
    }
}
