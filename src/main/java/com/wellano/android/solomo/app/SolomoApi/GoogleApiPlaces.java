package com.wellano.android.solomo.app.SolomoApi;

import android.net.Uri;
import android.util.Log;

import java.io.IOException;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Nearby places search through the app's own backend, which wraps the places lookup and merges
 * its hits with the backend's businesses. Every value travels in the query string of a GET.
 */
public class GoogleApiPlaces extends SolomoApiBaseRequest {

    private static final String TAG = "GoogleApiPlaces";

    /**
     * Returns the reply object, or null on a network failure or a body that is not a JSON object.
     * A null radius or keyword is left out of the query.
     */
    public JSONObject executePlacesWrapper(String inputUserId, String inputToken, String inputLatitude,
                                           String inputLongitude, String inputRadius, String inputKeyword) {
        String url = getBaseUrl() + "places/search";
        String result = null;

        // Uri.Builder percent-encodes each value, so a keyword with spaces or & is sent as one
        // value.
        Uri.Builder uriBuilder = Uri.parse(url).buildUpon();
        uriBuilder.appendQueryParameter(PARAM_FIELD_API_KEY, miApiKey);
        uriBuilder.appendQueryParameter(PARAM_FIELD_APP_VERSION, currentAppVersion);
        uriBuilder.appendQueryParameter(PARAM_FIELD_FORMAT, PARAM_VALUE_FORMAT);
        uriBuilder.appendQueryParameter(PARAM_FIELD_TOKEN, inputToken);
        uriBuilder.appendQueryParameter(PARAM_FIELD_USER_ID, inputUserId);
        uriBuilder.appendQueryParameter("lat", inputLatitude);
        uriBuilder.appendQueryParameter("lng", inputLongitude);
        if (inputRadius != null) {
            uriBuilder.appendQueryParameter("radius", inputRadius);
        }
        if (inputKeyword != null) {
            uriBuilder.appendQueryParameter("keyword", inputKeyword);
        }
        url = uriBuilder.build().toString();

        try {
            result = getUrl(url, false);
        } catch (IOException ioe) {
            Log.i(TAG, "exception " + ioe);
        }

        // An IOException leaves result null and ends the call here.
        if (result == null) {
            Log.i(TAG, "null result from query");
            return null;
        }

        JSONObject object = null;
        try {
            // The cast rejects a JSON array or primitive. The broad catch turns that, or a syntax
            // error, into a null return.
            object = (JSONObject) new JSONTokener(result).nextValue();
        } catch (Exception je) {
            Log.i(TAG, "exception is " + je.toString());
        }
        return object;
    }
}
