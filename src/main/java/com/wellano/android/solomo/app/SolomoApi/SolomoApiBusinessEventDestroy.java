package com.wellano.android.solomo.app.SolomoApi;

import android.net.Uri;
import android.util.Log;

import java.io.IOException;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Deletes one event with an HTTP DELETE, so all fields, including the token, go in the query
 * string.
 */
public class SolomoApiBusinessEventDestroy extends SolomoApiBaseRequest {
    private static final String TAG = "BizEventDestroy";

    public static final String PARAM_FIELD_TOKEN = "token";

    /**
     * eventId is used both in the path, unencoded, and as the id query field; businessId is sent
     * as business_id.
     */
    public JSONObject execute(String businessId, String eventId, String token) {

        //start building the url string
        String url = getBaseUrl() + "event/" + eventId + "/destroy";

        String result = null;
        // Stays null on any failure, since neither the null result branch nor the catch assigns
        // it.
        JSONObject returnObject = null;
        Uri parsedUri = Uri.parse(url);
        // use a Uri Builder to deal with adding of the query params to the base URI
        Uri.Builder builder = parsedUri.buildUpon();

        // add the api key and version to the url
        builder.appendQueryParameter("apikey", "YOUR_API_KEY");
        builder.appendQueryParameter("ver", "a.0.9.8.08.20.2016");
        // add the format to the url
        builder.appendQueryParameter("format", "json");

        builder.appendQueryParameter("apikey", "YOUR_API_KEY");
        builder.appendQueryParameter(PARAM_FIELD_TOKEN, token);
        builder.appendQueryParameter(SolomoApiBusinessEventShared.PARAM_FIELD_BUSINESS_ID, businessId);
        // The event id is sent under the plain key id.
        builder.appendQueryParameter(SolomoApiBusinessEventShared.PARAM_FIELD_EVENT_ID, eventId);

        // build the url
        url = builder.build().toString();

        try {
            // do the network query
            result = deleteUrl(url, null, false);

        } catch (IOException ioe) {
            Log.i(TAG, "exception " + ioe);
        }

        // process the json result
        if (result == null) {
            Log.i(TAG, "null result from query");
        } else {
            try {
                // A reply that is not a JSON object leaves the return value null.
                returnObject = (JSONObject) new JSONTokener(result).nextValue();
            } catch (Exception je) {
                Log.i(TAG, "exception is " + je.toString());
            }
        }
        return returnObject;
    }
}
