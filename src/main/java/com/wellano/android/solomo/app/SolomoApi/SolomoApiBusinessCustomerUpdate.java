/*
 * Updates a customer by posting the caller's map to business/customer_update along with the fixed
 * api key, version and format fields. The endpoint has no id in its path, so any record identifier
 * must come in through the map. The reply is parsed into a JSONObject. An IOException, a null
 * reply or a non-object reply is logged and returns null.
 */
package com.wellano.android.solomo.app.SolomoApi;

import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SolomoApiBusinessCustomerUpdate extends SolomoApiBaseRequest {
    private static final String TAG = "BizCustomerUpdate";

    /**
     * params must not be null: its entrySet is read without a check and would throw
     * NullPointerException.
     */
    public JSONObject execute(HashMap<String, String> params) {
        // customer_update

        //start building the url string
        String url = getBaseUrl() + "business/customer_update";

        String result = null;
        JSONObject object;
        Uri parsedUri = Uri.parse(url);
        // use a Uri Builder to deal with adding of the query params to the base URI
        Uri.Builder builder = parsedUri.buildUpon();

        ArrayList<NameValuePair> nvp = new ArrayList<>();
        nvp.add(new BasicNameValuePair("apikey", "YOUR_API_KEY"));
        nvp.add(new BasicNameValuePair("ver", "a.0.9.8.08.20.2016"));
        nvp.add(new BasicNameValuePair("format", "json"));
        // add in the other expected params
        for (Map.Entry<?, ?> thisentry : params.entrySet()) {
            nvp.add(new BasicNameValuePair((String) thisentry.getKey(), (String) thisentry.getValue()));
        }

        url = builder.build().toString();

        try {
            // do the network query
            result = postUrl(url, nvp, false);

        } catch (IOException ioe) {
            Log.i(TAG, "exception " + ioe);
        }
        // process the json result
        if (result == null) {
            Log.i(TAG, "null result from query");
            object = null;
        } else {
            try {
                // A reply such as [ ] parses to a JSONArray, so the cast fails and object becomes
                // null in the catch.
                object = (JSONObject) new JSONTokener(result).nextValue();
            } catch (Exception je) {
                Log.i(TAG, "exception is " + je.toString());
                object = null;
            }
        }
        return object;
    }
}
