/*
 * Sends a business-creation request. execute joins the caller's field map to a fixed set of api
 * fields, posts them to the business/simple_create endpoint under the inherited base url, and
 * turns the reply text into a JSONObject. A failed step is logged and gives null instead of an
 * exception: an IOException from the post, no reply, or a reply that is not a JSON object. The
 * PARAM_FIELD constants name keys a caller can put in that map.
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

public class SolomoApiBusinessCreate extends SolomoApiBaseRequest {

    private static final String TAG = "SolomoApiBusinessCreate";

// params for business creation
    public static final String PARAM_FIELD_NAME = "name";
    public static final String PARAM_FIELD_DESCRIPTION = "long_description";
    public static final String PARAM_FIELD_ADDRESS_LINE1 = "address1";
    public static final String PARAM_FIELD_ADDRESS_LINE2 = "address2";
    public static final String PARAM_FIELD_CITY = "city";
    public static final String PARAM_FIELD_STATE = "state";
    public static final String PARAM_FIELD_COUNTRY = "country";
    public static final String PARAM_FIELD_PHONE1 = "phone1";
    public static final String PARAM_FIELD_LATITUDE = "lat";
    public static final String PARAM_FIELD_LONGITUDE = "lng";
    public static final String PARAM_FIELD_HOURS = "hours";
    /**
     * Categories are sent under categories_v2, not under a plain categories key.
     */
    public static final String PARAM_FIELD_CATEGORIES = "categories_v2";


    //simple_create
    public JSONObject execute(HashMap<String, String> params) {

        //start building the url string
        String url = getBaseUrl() + "business/simple_create";

        String result = null;

        JSONObject object;

        // No query parameters are added to this builder, so the built url is just the endpoint and
        // every field, format included, is sent in the post body.
        Uri parsedUri = Uri.parse(url);
        // use a Uri Builder to deal with adding of the query params to the base URI
        Uri.Builder builder = parsedUri.buildUpon();

        // Fixed fields go in first and caller fields follow. A caller key equal to a fixed one,
        // such as ver, adds a second pair instead of replacing the first.
        ArrayList<NameValuePair> nvp = new java.util.ArrayList<NameValuePair>();
        // add the expected params
        nvp.add(new BasicNameValuePair("ver", "a.0.9.8.08.20.2016"));
        nvp.add(new BasicNameValuePair("format", "json"));
        nvp.add(new BasicNameValuePair("apikey", "YOUR_API_KEY"));

        // HashMap iteration order is not set, so caller fields reach the body in no fixed order.
        for (Map.Entry<?, ?> thisentry : params.entrySet()) {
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
            object = null;
        } else {
            try {
                // nextValue returns whatever the top-level value is. A reply such as [1,2] gives a
                // JSONArray, the cast throws ClassCastException, and the catch turns that into
                // null.
                object = (JSONObject) new JSONTokener(result).nextValue();
            } catch (Exception je) {
                Log.i(TAG, "exception is " + je.toString());
                object = null;
            }
        }
        return object;
    }
}
