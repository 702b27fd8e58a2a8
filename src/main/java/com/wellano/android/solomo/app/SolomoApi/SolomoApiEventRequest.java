package com.wellano.android.solomo.app.SolomoApi;

import android.net.Uri;
import android.util.Log;

import java.io.IOException;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * API request to get data for a single event.
 * 
 *
 */
public class SolomoApiEventRequest extends SolomoApiBaseRequest {
    private static final String TAG = "SolomoApiEventRequest";
    
    /**
     * Execute the request.
     * 
     * @param inputUserId Parameter added to identify the user
     * @param inputToken Parameter to add a security token
     * @param eventId Parameter to identify the event we want to fetch
     * @return JSON Object with the event details, or null on failure.
     */
    public JSONObject executeGetDetails(String inputUserId, String inputToken, String eventId) {
        String url = getBaseUrl();
        // eventId is concatenated raw into the query string, so it is not percent-encoded the way
        // the parameters added through the builder below are.
        url += "event/getbyid?id=" + eventId;
        String result = null;
          
        // Parsing and rebuilding keeps the id parameter already in the string;
        // appendQueryParameter adds the rest after it and encodes each value.
        Uri.Builder uriBuilder = Uri.parse(url).buildUpon();
        uriBuilder.appendQueryParameter("apikey", "YOUR_API_KEY");
        uriBuilder.appendQueryParameter("ver", "a.0.9.8.08.20.2016");
        uriBuilder.appendQueryParameter("format","json");
        uriBuilder.appendQueryParameter("token", inputToken);
        uriBuilder.appendQueryParameter("user_id", inputUserId);
        url = uriBuilder.build().toString();
        try {
        	result = getUrl(url, false);
        } catch (IOException ioe) {
            Log.i(TAG,"exception " + ioe);
        }
        
        // A null result covers both a failed fetch and a getUrl that returned nothing; either way
        // callers get null.
        if (result == null) {
        	Log.i(TAG, "null result from query");
        	return null;
        }
        
        // Convert raw result into JSON object.
        JSONObject object = null;
        try {
            JSONTokener tokener = new JSONTokener(result);
            // A response whose top level is not an object fails this cast; the catch below logs it
            // and null is returned.
            object = (JSONObject) tokener.nextValue();
        } catch (Exception je) {
            Log.i(TAG, "exception is " + je.toString());
        }
        return object;
    }

}
