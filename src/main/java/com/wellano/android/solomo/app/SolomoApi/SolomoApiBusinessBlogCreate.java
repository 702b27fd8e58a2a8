/*
 * Creates a business blog post and returns the reply parsed as a JSON object, or null. It posts a
 * fixed set of key, version and format pairs, followed by every entry the caller supplies. Keys
 * for the post fields are defined as constants in SolomoApiBusinessBlogShared, which this class
 * extends.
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

public class SolomoApiBusinessBlogCreate extends SolomoApiBusinessBlogShared {

    private static final String TAG = "BizBlogCreate";

    public JSONObject execute(HashMap<String, String> params) {
        String fullUrl = SolomoApiBaseRequest.getBaseUrl() + "biz_blog_posts/create";
        String res = null;

        Uri.Builder uriBuilder = Uri.parse(fullUrl).buildUpon();

        ArrayList<NameValuePair> nvp = new ArrayList<NameValuePair>();
        nvp.add(new BasicNameValuePair("apikey", "YOUR_API_KEY"));
        nvp.add(new BasicNameValuePair("ver", "a.0.9.8.08.20.2016"));
        nvp.add(new BasicNameValuePair("format", "json"));

        // Entries follow HashMap iteration order, which is unspecified, so the order of the pairs
        // can vary between calls. A caller key equal to a fixed one such as "format" adds a second
        // pair rather than replacing it.
        for (Map.Entry<String, String> entry : params.entrySet()) {
            nvp.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
        }

        Uri queryUri = uriBuilder.build();
        fullUrl = queryUri.toString();

        try {
            // Only IOException is caught. A null res, or a reply that is not a JSON object, makes
            // the method return null.
            res = postUrl(fullUrl, nvp, false);
        } catch (IOException ioe) {
            Log.i(TAG, "exception " + ioe);
        }

        JSONObject jo = null;

        try {
            if (res == null) {
                Log.i(TAG, "null result from query");
            } else {
                jo = (JSONObject)new JSONTokener(res).nextValue();
            }
        } catch (Exception je) {
            Log.i(TAG, "exception is " + je.toString());
        }

        return jo;
    }

}
