/*
 * Creates a deal by posting to deal/create, with the fixed api key, version and format fields
 * first and then each entry of the caller's map. The reply becomes a JSONObject. If the post
 * throws IOException, returns null, or returns something other than a JSON object, a message is
 * logged and null is returned.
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

public class SolomoApiBusinessDealCreate extends SolomoApiBaseRequest {
    private static final String TAG = "BizDealCreate";

    public JSONObject execute(HashMap<String, String> params) {

        //start building the url string
        String url = getBaseUrl() + "deal/create";

        String result = null;
        JSONObject object;
        Uri parsedUri = Uri.parse(url);
        // use a Uri Builder to deal with adding of the query params to the base URI
        Uri.Builder builder = parsedUri.buildUpon();

        // The list keeps pairs in the order they are added and allows repeated names, so a caller
        // key equal to a fixed one is sent as one more pair.
        ArrayList<NameValuePair> nvp = new ArrayList<>();
        nvp.add(new BasicNameValuePair("apikey", "YOUR_API_KEY"));
        nvp.add(new BasicNameValuePair("ver", "a.0.9.8.08.20.2016"));
        nvp.add(new BasicNameValuePair("format", "json"));
        nvp.add(new BasicNameValuePair("apikey", "YOUR_API_KEY"));

        // Map entries follow the fixed fields. HashMap has no set order, so their order in the
        // body may differ from the order they were put in.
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
                object = (JSONObject) new JSONTokener(result).nextValue();
            } catch (Exception je) {
                Log.i(TAG, "exception is " + je.toString());
                object = null;
            }
        }
        return object;
    }
}
