/*
 * Asks the server for the beta Android upgrade URL with a GET and returns the reply as a JSON
 * object, or null if the fetch or the parse fails. No API key, token or user id is sent;
 * format=json is always sent, and the app version only when checkVersionFlag is true.
 */
package com.wellano.android.solomo.app.SolomoApi;

import android.net.Uri;
import android.util.Log;

import java.io.IOException;

import org.json.JSONObject;
import org.json.JSONTokener;

public class SolomoApiGetBetaUpgradeUrl extends SolomoApiBaseRequest {

    private static final String TAG = "apigetbetaupgradeurl";
    
    /**
     * Execute the request.
     * <p>
     * Fetches the beta upgrade URL.
     * @param checkVersionFlag Whether to send the app version with the request
     * @return Value of a single Json object
     */
    public JSONObject execute(boolean checkVersionFlag) {
        String url = getBaseUrl();
        url += "beta_android_upgrade_url";
        String result = null;
        Uri.Builder uriBuilder = Uri.parse(url).buildUpon().appendQueryParameter("format", "json");
        // Without the flag the server gets no ver parameter, so the request does not identify the
        // app version.
        if(checkVersionFlag) {
        	uriBuilder.appendQueryParameter("ver", "a.0.9.8.08.20.2016");
        }
        url = uriBuilder.build().toString();
        try {
            result = getUrl(url, false);
        } catch (IOException ioe) {
            Log.i(TAG,"exception " + ioe);
        }
        
        if(result == null) {
            Log.i(TAG,"null result from query");
            return null;
        }
        JSONObject object = null;
        // A body that is valid JSON but not an object fails the cast; it is logged and null is
        // returned.
        try {
          JSONTokener tokener = new JSONTokener(result);
          object  = (JSONObject)tokener.nextValue();
        } catch (Exception je) {
          Log.i(TAG,"exception is " + je.toString());
        }
        return object;
        
    }


}
