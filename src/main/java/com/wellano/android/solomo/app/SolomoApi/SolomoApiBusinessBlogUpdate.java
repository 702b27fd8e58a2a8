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

/**
 * Sends a blog post update for one post id and returns the parsed JSON reply, or null on any
 * failure.
 */
public class SolomoApiBusinessBlogUpdate extends SolomoApiBusinessBlogShared {
    private static final String TAG = "BizBlogUpdate";

    /**
     * params must not be null, since its entries are iterated; each key and value is sent as a
     * POST field after apikey and ver.
     */
    public JSONObject execute(String id, HashMap<String, String> params) {

        //start building the url string
        String url = getBaseUrl() + "biz_blog_posts/" + id + "/update";

        String result = null;
        JSONObject object;

        Uri parsedUri = Uri.parse(url);
        // use a Uri Builder to deal with adding of the query params to the base URI
        Uri.Builder builder = parsedUri.buildUpon();
        // Only format goes in the query string here; the key, version and caller fields travel in
        // the POST body.
        builder.appendQueryParameter("format", "json");

        // add the api key and version to the post params
        ArrayList<NameValuePair> nvp = new java.util.ArrayList<NameValuePair>();
        nvp.add(new BasicNameValuePair("apikey", "YOUR_API_KEY"));
        nvp.add(new BasicNameValuePair("ver", "a.0.9.8.08.20.2016"));
        // add in the other expected params
        for (Map.Entry<?, ?> thisentry : params.entrySet()) {
            // HashMap order is unspecified, so caller fields follow the fixed ones in no set
            // order.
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
                // A reply that is valid JSON but not an object, such as an array, fails the cast
                // and is caught below, so it also yields null.
                object = (JSONObject) new JSONTokener(result).nextValue();
            } catch (Exception je) {
                Log.i(TAG, "exception is " + je.toString());
                object = null;
            }
        }
        return object;
    }
}
