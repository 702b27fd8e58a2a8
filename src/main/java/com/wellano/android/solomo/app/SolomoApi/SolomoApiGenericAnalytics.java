/*
 * Records an analytics event on the server with a POST to one of two registration routes.
 * flagByDevice chooses between them: deviceregister identifies the sender by device type, UUID and
 * version taken from inherited getters, while register identifies it by the user's token. The
 * event type and user id are always sent, and the two optional fields only when they are
 * non-empty. The reply is parsed into a JSON object.
 */
package com.wellano.android.solomo.app.SolomoApi;

import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SolomoApiGenericAnalytics extends SolomoApiBaseRequest {
    private static final String TAG = "ApiGenericAnalytic";
    
    
    
    public JSONObject execute(String inputToken, String inputUserId, 
            String inputAnalyticType, String field1, String field2, boolean flagByDevice) {
        // Add common parameters to API call.
    	String apiURL = "mi_analytics/register?format=json";
    	// With the device flag the route becomes deviceregister; format=json appears both in this
    	// query string and in the body.
    	if(flagByDevice) {
    		apiURL="mi_analytics/deviceregister?format=json";
    	}
        String url = getBaseUrl();
        url += apiURL;
        String result = null;
        Uri.Builder uriBuilder = Uri.parse(url).buildUpon();
        
        ArrayList<NameValuePair> nvp = new ArrayList<NameValuePair>();
        nvp.add(new BasicNameValuePair("apikey", "YOUR_API_KEY"));
        nvp.add(new BasicNameValuePair("ver", "a.0.9.8.08.20.2016"));
        nvp.add(new BasicNameValuePair("format", "json"));
        nvp.add(new BasicNameValuePair("user_id", inputUserId));
        nvp.add(new BasicNameValuePair("event_type", inputAnalyticType));
        // Device identity and token are alternatives: device requests carry no token, and user
        // requests carry no device details.
        if(flagByDevice) {
        	nvp.add(new BasicNameValuePair("device_type",getDeviceType()));
        	nvp.add(new BasicNameValuePair("device_uuid",getDeviceUUID()));
        	nvp.add(new BasicNameValuePair("device_version",getDeviceVersion()));
        } else {
        	nvp.add(new BasicNameValuePair("token", inputToken));
        }
        // Null or empty extra fields are left out of the body, not sent blank.
        if (field1 != null && field1.length() > 0) {
            nvp.add(new BasicNameValuePair("field1", field1));
        }
        if (field2 != null && field2.length() > 0) {
            nvp.add(new BasicNameValuePair("field2", field2));
        }
        
        // The builder was never changed, so this only re-serialises the URL with its format=json
        // query.
        url = uriBuilder.build().toString();
        try {
           result = postUrl(url, nvp, false);
        } catch (IOException ioe) {
            Log.i(TAG,"exception " + ioe);
        }
       
        // Convert raw result into JSON object.
        JSONObject object = null;
        // Any parse failure, including a reply that is not a JSON object, is caught and logged,
        // and null is returned.
        try {
            JSONTokener tokener = new JSONTokener(result);
            object = (JSONObject) tokener.nextValue();
        } catch (Exception je) {
            Log.i(TAG, "exception is " + je.toString());
        }
        return object;
    }

}
