/*
 * Deletes blog post blogId and returns the parsed reply, or null. It calls deleteUrl on a URL
 * whose query string holds the fixed key, version and format values plus each entry of params.
 * Unlike the create request, no pair list is sent, and deleteUrl receives null in its place.
 */
package com.wellano.android.solomo.app.SolomoApi;

import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.json.JSONTokener;

public class SolomoApiBusinessBlogDestroy extends SolomoApiBusinessBlogShared {

    private static final String TAG = "BizBlogDestroy";

    public JSONObject execute(String blogId, HashMap<String, String> params) {
        String fullUrl = SolomoApiBaseRequest.getBaseUrl() + "biz_blog_posts/" + blogId + "/destroy";
        String res = null;

        Uri.Builder uriBuilder = Uri.parse(fullUrl).buildUpon();

        uriBuilder.appendQueryParameter("apikey", "YOUR_API_KEY");
        uriBuilder.appendQueryParameter("ver", "a.0.9.8.08.20.2016");
        uriBuilder.appendQueryParameter("format", "json");
        uriBuilder.appendQueryParameter("apikey", "YOUR_API_KEY");

        // Uri.Builder appends and encodes each map entry in HashMap iteration order, which is
        // unspecified. Appending never replaces a name already in the query.
        for (Map.Entry<String, String> entry : params.entrySet()) {
            uriBuilder.appendQueryParameter(entry.getKey(), entry.getValue());
        }

        Uri queryUri = uriBuilder.build();
        fullUrl = queryUri.toString();

        // Only IOException is caught; any other exception from deleteUrl reaches the caller.
        try {
            res = deleteUrl(fullUrl, null,false);
        } catch (IOException ioe) {
            Log.i(TAG, "exception " + ioe);
        }

        JSONObject jo = null;

        try {
            // A null res or a non-object reply leads to a null return, after a log line.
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
