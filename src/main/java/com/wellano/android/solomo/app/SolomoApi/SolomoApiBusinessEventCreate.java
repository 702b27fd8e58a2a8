/*
 * Creates an event by posting to events/create. The fixed api key, version and format fields come
 * first, then every entry of the caller's map, all in the post body, and the reply is parsed into
 * a JSONObject. An IOException or a null reply leaves returnObject at its starting null. A
 * non-object reply is caught and logged, and returnObject also stays null because the catch does
 * not assign it.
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

public class SolomoApiBusinessEventCreate extends SolomoApiBaseRequest {
    private static final String TAG = "BizEventCreate";

    public JSONObject execute(HashMap<String, String> params) {

        //start building the url string
        String url = getBaseUrl() + "events/create";

        String result = null;
        // Starting at null lets the catch below skip any assignment and still return null.
        JSONObject returnObject = null;
        Uri parsedUri = Uri.parse(url);
        // use a Uri Builder to deal with adding of the query params to the base URI
        Uri.Builder builder = parsedUri.buildUpon();

        ArrayList<NameValuePair> nvp = new ArrayList<>();
        nvp.add(new BasicNameValuePair("apikey", "YOUR_API_KEY"));
        nvp.add(new BasicNameValuePair("ver", "a.0.9.8.08.20.2016"));
        nvp.add(new BasicNameValuePair("format", "json"));
        nvp.add(new BasicNameValuePair("apikey", "YOUR_API_KEY"));

        // add in the expected params
        for (Map.Entry<?, ?> thisentry : params.entrySet()) {
            // A caller key equal to one of the fixed names is added as another pair, not a
            // replacement.
            nvp.add(new BasicNameValuePair((String) thisentry.getKey(), (String) thisentry.getValue()));
        }

        // build the url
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
            returnObject = null;
        } else {
            try {
                returnObject = (JSONObject) new JSONTokener(result).nextValue();
            } catch (Exception je) {
                Log.i(TAG, "exception is " + je.toString());
            }
        }
        return returnObject;
    }
}
