package com.wellano.android.solomo.app.SolomoApi;

import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SolomoApiInitiateChatWithBusinessRequest extends SolomoApiBaseRequest {

    private static final String TAG = "InitiateChatWithBiz";
    
    /**
     * Starts a new chat with a business.
     * 
     * @param inputUserId Parameter added to identify the user
     * @param inputToken Parameter to add a security token
     * @param inputBusinessId Business to chat with
     * @param objectId Optional object the chat refers to, can be null
     * @param objectType Type of the referenced object
     * @return JSON Object with the server response, or null on failure.
     */
    public JSONObject execute(String inputUserId, String inputToken, String inputBusinessId,
            String objectId, String objectType) {
        String url = getBaseUrl();
        url += "multichat/new";
        String result = null;
        
        Uri.Builder uriBuilder = Uri.parse(url).buildUpon();
        
        ArrayList<NameValuePair> nvp = new ArrayList<NameValuePair>();
        nvp.add(new BasicNameValuePair("apikey", "YOUR_API_KEY"));
        nvp.add(new BasicNameValuePair("ver", "a.0.9.8.08.20.2016"));
        nvp.add(new BasicNameValuePair("format", "json"));
        nvp.add(new BasicNameValuePair("token", inputToken));
        nvp.add(new BasicNameValuePair("user_id",inputUserId));
        nvp.add(new BasicNameValuePair("business_id",inputBusinessId));
        // object_type is sent only with a non-null objectId; without an objectId a given
        // objectType is dropped.
        if(objectId != null) {
            nvp.add(new BasicNameValuePair("object_id",objectId));
            nvp.add(new BasicNameValuePair("object_type",objectType));
            Log.i("CONS", "A\u00f1ad\u00ed elementos al post " + objectId + " Type " + objectType);
        }
        
        url = uriBuilder.build().toString();
        try {
           result = postUrl(url,nvp, false);
        } catch (IOException ioe) {
            Log.i(TAG,"exception " + ioe);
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
