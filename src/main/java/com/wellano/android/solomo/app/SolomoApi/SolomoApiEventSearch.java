package com.wellano.android.solomo.app.SolomoApi;

import android.net.Uri;
import android.util.Log;

import java.io.IOException;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * API to search events that are in the platform.
 * 
 *
 */
public class SolomoApiEventSearch extends SolomoApiBaseRequest {
    private static final String TAG = "EvtSearch";
    
    /**
     * Execute the request.
     * <p>
     * This places the several parameters along with the search query and location.
     * @param inputToken Token to be used for the request
     * @param inputQuery Query used to search for matching events
     * @param inputLocation Location used to search for matching events
     * @return JSON Object representing all the events matching the query.
     */
    public JSONObject execute(String inputToken, String inputQuery, String inputLocation) {
        String url = getBaseUrl();
        // Unlike the single-event request, this path is plural and carries no user_id, only the
        // token.
        url += "events/searchv2";
        String result = null;
        Uri.Builder uriBuilder = Uri.parse(url).buildUpon();
        uriBuilder.appendQueryParameter("apikey", "YOUR_API_KEY");
        uriBuilder.appendQueryParameter("ver", "a.0.9.8.08.20.2016");
        uriBuilder.appendQueryParameter("format", "json");
        uriBuilder.appendQueryParameter("token", inputToken);
        uriBuilder.appendQueryParameter("query", inputQuery);
        uriBuilder.appendQueryParameter("location", inputLocation);
        url = uriBuilder.build().toString();
        try {
            // Any IOException leaves result null, which the check below turns into a null return.
            result = getUrl(url, false);
        } catch (IOException ioe) {
            Log.i(TAG,"exception " + ioe);
        }
        
        if (result == null) {
            Log.i(TAG, "null result from query");
            return null;
        }
        
        // Convert raw result into JSON object.
        JSONObject object = null;
        try {
            JSONTokener tokener = new JSONTokener(result);
            // Any parse failure or non-object top level, such as an array, is caught and yields
            // null rather than an exception.
            object = (JSONObject) tokener.nextValue();
        } catch (Exception je) {
            Log.i(TAG, "exception is " + je.toString());
        }
        return object;        }
   
}
