/*
 * Runs geocoding requests on the background thread of an IntentService and publishes each outcome
 * as an EventGeocodingFinished on the default EventBus. Callers use the two static start methods,
 * which pack the request into an Intent tagged with an action string. onHandleIntent reads the
 * action back and routes it to the forward handler (place name to address) or the reverse handler
 * (coordinates to address). Both handlers ask the platform Geocoder for at most one result, report
 * any exception through ExceptionReportingService, and post an event whether or not the lookup
 * succeeded. getLocationInfo is a separate synchronous path that fetches raw JSON from the Google
 * Maps geocoding web API.
 */
package com.wellano.android.solomo.app;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;

import com.wellano.android.solomo.app.Events.EventGeocodingFinished;

import de.greenrobot.event.EventBus;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

/**
 * An {@link IntentService} subclass for handling geocoding requests in
 * a service on a separate handler thread.
 */
public class GeocodingIntentService extends IntentService {

    /**
     * These action strings are the only routing key: onHandleIntent compares against them, and an
     * intent with any other action is dropped without posting an event.
     */
    private static final String ACTION_GEOCODE = "com.wellano.android.solomo.app.action.GEOCODE";
    private static final String ACTION_REVERSE_GEOCODE = "com.wellano.android.solomo.app.action.REVERSE_GEOCODE";

    /**
     * These extra keys are shared by the start methods and onHandleIntent; renaming a key on one
     * side only makes the handler read defaults (null, false or 0).
     */
    private static final String EXTRA_PARAM_LOCATION = "com.wellano.android.solomo.app.extra.LOCATION";
    private static final String EXTRA_PARAM_MEMORY = "com.wellano.android.solomo.app.extra.MEMORY";
    private static final String EXTRA_PARAM_CLASS = "com.wellano.android.solomo.app.extra.CLASS(";
    private static final String EXTRA_PARAM_LATITUDE = "com.wellano.android.solomo.app.extra.LATITUDE";
    private static final String EXTRA_PARAM_LONGITUDE = "com.wellano.android.solomo.app.extra.LONGITUDE";

    /**
     * Starts this service to geocode the given location name. If
     * the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    public static void startActionGeocode(Context context, String location, boolean mPassFlag, Class caller) {

        // The explicit component sends the request to this service alone; startService enqueues
        // it, and the IntentService handles queued intents one at a time.
        Intent intent = new Intent(context, GeocodingIntentService.class);
        intent.setAction(ACTION_GEOCODE);
        intent.putExtra(EXTRA_PARAM_LOCATION, location);
        intent.putExtra(EXTRA_PARAM_MEMORY, mPassFlag);
        // Stored as Class.toString(), which is the word class followed by the fully qualified
        // name, and copied unchanged into the event's mCaller so the posted result carries it.
        intent.putExtra(EXTRA_PARAM_CLASS, caller.toString());

        context.startService(intent);
    }

    /**
     * Starts this service to reverse geocode the given coordinates. If
     * the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    public static void startActionReverseGeocode(Context context, double lat, double lng, Class caller) {

        Intent intent = new Intent(context, GeocodingIntentService.class);
        intent.setAction(ACTION_REVERSE_GEOCODE);
        intent.putExtra(EXTRA_PARAM_LATITUDE, lat);
        intent.putExtra(EXTRA_PARAM_LONGITUDE, lng);
        intent.putExtra(EXTRA_PARAM_CLASS, caller.toString());
        context.startService(intent);
    }

    public GeocodingIntentService() {
        super("GeocodingIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored and nothing is posted.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_GEOCODE.equals(action)) {

                final String paramLocation = intent.getStringExtra(EXTRA_PARAM_LOCATION);
                final boolean paramMemoryFlag = intent.getBooleanExtra(EXTRA_PARAM_MEMORY, false);
                final String paramCaller = intent.getStringExtra(EXTRA_PARAM_CLASS);

                handleActionGeocode(paramLocation, paramMemoryFlag, paramCaller);

            } else if (ACTION_REVERSE_GEOCODE.equals(action)) {

                // Missing coordinates fall back to 0, so a request without them is geocoded at 0,0
                // instead of failing.
                final double paramLatitude = intent.getDoubleExtra(EXTRA_PARAM_LATITUDE, 0);
                final double paramLongitude = intent.getDoubleExtra(EXTRA_PARAM_LONGITUDE, 0);
                final String paramCaller = intent.getStringExtra(EXTRA_PARAM_CLASS);

                handleActionReverseGeocode(paramLatitude, paramLongitude, paramCaller);
            }
        }
    }

    /**
     * Geocode the location name in the background thread and post the result.
     */
    private void handleActionGeocode(String location, boolean passFlag, String caller) {

        Geocoder mGeocoder = new Geocoder(this, Locale.getDefault());

        EventGeocodingFinished mEvent = new EventGeocodingFinished();

        // mFlagOK starts false and turns true only once the Geocoder call returns, so false means
        // the lookup threw; a call that returns with no match leaves mFlagOK true and
        // mGeocodedAddress unset.
        mEvent.mFlagOK = false;
        mEvent.mFromMemoryFlag = passFlag;
        mEvent.mCaller = caller;
        mEvent.mIsReverseGeocodingFlag = false;

        try {

            List<Address> mAddressList = mGeocoder.getFromLocationName(location, 1);

            mEvent.mFlagOK = true;

            if (mAddressList != null && mAddressList.size() > 0)
                mEvent.mGeocodedAddress = mAddressList.get(0);

        } catch (Exception ex) {
            ex.printStackTrace();

            ExceptionReportingService.startActionReport(getApplicationContext(), this.getClass().toString(), true);
        }

        // Posted outside the try, so subscribers hear back on both the success path and the
        // failure path.
        EventBus.getDefault().post(mEvent);
    }

    public JSONObject getLocationInfo(String lat, String lng) {

        // Latitude and longitude are spliced into the query as given, so callers must pass plain
        // decimal strings.
        HttpGet httpGet = new HttpGet("http://maps.google.com/maps/api/geocode/json?latlng=" + lat + "," + lng + "&sensor=true");
        HttpClient client = new DefaultHttpClient();
        HttpResponse response;
        StringBuilder stringBuilder = new StringBuilder();

        try {
            response = client.execute(httpGet);
            HttpEntity entity = response.getEntity();
            InputStream stream = entity.getContent();
            InputStreamReader reader = new InputStreamReader(stream, "UTF-8");
            int b;
            // Decodes the response as UTF-8 and reads it one char at a time.
            while ((b = reader.read()) != -1) {
                stringBuilder.append((char) b);
            }
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionReportingService.startActionReport(getApplicationContext(), this.getClass().toString(), true);
        }

        // Starts as an empty object. If the request failed, the builder is empty, parsing ""
        // throws, a second report is sent and this empty object is returned, so callers get an
        // empty object rather than null.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject = new JSONObject(stringBuilder.toString());
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionReportingService.startActionReport(getApplicationContext(), this.getClass().toString(), true);
        }

        return jsonObject;
    }

    private void handleActionReverseGeocode(double latitude, double longitude, String caller) {
        Geocoder mGeocoder = new Geocoder(this, Locale.getDefault());

        EventGeocodingFinished mEvent = new EventGeocodingFinished();

        mEvent.mFlagOK = false;
        // Reverse lookups always report mFromMemoryFlag as false.
        mEvent.mFromMemoryFlag = false;
        mEvent.mCaller = caller;
        mEvent.mIsReverseGeocodingFlag = true;

        try {
            List<Address> mAddressList = mGeocoder.getFromLocation(latitude, longitude, 1);
            // The list is not null-checked here; a null result throws into the catch, so the event
            // goes out with mFlagOK false.
            int size = mAddressList.size();
            if ( size > 0)
                mEvent.mGeocodedAddress = mAddressList.get(0);

            // Here mFlagOK is set after the address is read, so any failure while reading the list
            // also leaves it false.
            mEvent.mFlagOK = true;

        } catch (Exception ex) {
            ex.printStackTrace();
            ExceptionReportingService.startActionReport(getApplicationContext(), this.getClass().toString(), true);
        }

        EventBus.getDefault().post(mEvent);
    }
}
