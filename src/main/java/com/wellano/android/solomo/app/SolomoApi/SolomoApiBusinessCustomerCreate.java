/*
 * Posts a new customer for a business to business/customer_create and returns the parsed reply.
 * The fixed api, version and format fields are followed by every entry of the caller's map, all
 * sent in the post body. An IOException, a null reply or a reply that is not a JSON object is
 * logged and gives a null return.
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

public class SolomoApiBusinessCustomerCreate extends SolomoApiBaseRequest {
    private static final String TAG = "BizCustomerCreate";

    public JSONObject execute(HashMap<String, String> params) {
        //start building the url string
        String url = getBaseUrl() + "business/customer_create";

        String result = null;
        JSONObject object;
        Uri parsedUri = Uri.parse(url);
        // use a Uri Builder to deal with adding of the query params to the base URI
        Uri.Builder builder = parsedUri.buildUpon();

        // A caller key that repeats apikey, ver or format is added as one more pair, not a
        // replacement.
        ArrayList<NameValuePair> nvp = new java.util.ArrayList<NameValuePair>();
        nvp.add(new BasicNameValuePair("apikey", "YOUR_API_KEY"));
        nvp.add(new BasicNameValuePair("ver", "a.0.9.8.08.20.2016"));
        nvp.add(new BasicNameValuePair("format", "json"));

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
                // A reply whose top-level value is not an object, for example an array, fails the
                // cast and is caught below, giving null.
                object = (JSONObject) new JSONTokener(result).nextValue();
            } catch (Exception je) {
                Log.i(TAG, "exception is " + je.toString());
                object = null;
            }
        }
        return object;
    }
}
