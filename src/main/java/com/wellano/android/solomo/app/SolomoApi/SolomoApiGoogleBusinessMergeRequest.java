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

public class SolomoApiGoogleBusinessMergeRequest extends SolomoApiBaseRequest {

    private static final String TAG = "GoogleBusinessMerge";
    public static final String PARAM_CATEGORY_HINT = "category_hint";
    public static final String PARAM_BUSINESSES = "businesses";
    
    
    /**
     * Execute the request.
     * <p>
     * This posts the given parameters along with the common ones.
     * @param params Hashmap of params to be POSTed to our server
     * 
     * @return JSON Object representing the result of the merge. 
     * Precisely, it contains "businesses" array, each one with 
     * new ID in our server.
     */
    public JSONObject execute(HashMap<String,String> params) {
        String url = getBaseUrl();
        url += "business/import_google";
        String result = null;
        
        Uri.Builder uriBuilder = Uri.parse(url).buildUpon();
        
        ArrayList<NameValuePair> nvp = new ArrayList<NameValuePair>();
        nvp.add(new BasicNameValuePair("apikey", "YOUR_API_KEY"));
        nvp.add(new BasicNameValuePair("ver", "a.0.9.8.08.20.2016"));
        nvp.add(new BasicNameValuePair("format", "json"));
        nvp.add(new BasicNameValuePair("debug","1"));
        
        // HashMap iteration order is unspecified, so the order of the posted caller fields may
        // vary between calls.
        for (Map.Entry<String, String> entry : params.entrySet()) {
            nvp.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
        }
        url = uriBuilder.build().toString();
        try {
           result = postUrl(url, nvp, false);
        } catch (IOException ioe) {
            Log.i(TAG,"exception " + ioe);
        }
        
        if (result == null) {
            Log.i(TAG,"null result from query");
            return null;
        }
        
        // Convert raw result into JSON object.
        JSONObject object = null;
        try {
            JSONTokener tokener = new JSONTokener(result);
            object = (JSONObject) tokener.nextValue();
        } catch (Exception je) {
            Log.i(TAG, "exception is " + je.toString());
        }
        return object;
    }


}
