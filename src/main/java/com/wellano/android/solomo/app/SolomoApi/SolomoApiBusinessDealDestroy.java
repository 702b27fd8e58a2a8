package com.wellano.android.solomo.app.SolomoApi;

import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Destroys one deal with an HTTP DELETE; since that sends no body, every field goes in the query
 * string.
 */
public class SolomoApiBusinessDealDestroy extends SolomoApiBaseRequest {
    private static final String TAG = "BizDealDestroy";

    public static final String PARAM_FIELD_TOKEN = "token";

    /**
     * id is concatenated into the path unencoded, so it must hold no slash or other reserved URL
     * character.
     */
    public JSONObject execute(String id, HashMap<String, String> params) {

        //start building the url string
        String url = getBaseUrl() + "deal/" + id + "/destroy";

        String result = null;
        JSONObject object;
        Uri parsedUri = Uri.parse(url);
        // use a Uri Builder to deal with adding of the query params to the base URI
        Uri.Builder builder = parsedUri.buildUpon();
        // add the api key and version to the url
        builder.appendQueryParameter("apikey", "YOUR_API_KEY");
        builder.appendQueryParameter("ver", "a.0.9.8.08.20.2016");
        // add the format to the url
        builder.appendQueryParameter("format", "json");
        builder.appendQueryParameter("apikey", "YOUR_API_KEY");

        // add in the expected params
        for (Map.Entry<?, ?> thisentry : params.entrySet()) {
            // Caller fields such as the token are URL encoded by the builder and follow the fixed
            // ones in HashMap order.
            builder.appendQueryParameter((String) thisentry.getKey(), (String) thisentry.getValue());
        }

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
            object = null;
        } else {
            try {
                // A reply that is not a JSON object makes this return null.
                object = (JSONObject) new JSONTokener(result).nextValue();
            } catch (Exception je) {
                Log.i(TAG, "exception is " + je.toString());
                object = null;
            }
        }
        return object;
    }
}
