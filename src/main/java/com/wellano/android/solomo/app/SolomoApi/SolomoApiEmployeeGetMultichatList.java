/*
 * Fetches the multichat history for a user by POSTing the key, version, format, token and user id
 * to multichat/history, then parses the response into a JSONObject. I/O and parse errors are
 * logged under TAG and turn into a null return.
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

public class SolomoApiEmployeeGetMultichatList extends SolomoApiBaseRequest
{
	private static final String TAG = "AnswerChatRouting";
        
	public JSONObject execute(String inputUserId, String inputToken) {
        String url = getBaseUrl() + "multichat/history";
        String result = null;
        
        Uri.Builder builder = Uri.parse(url).buildUpon(); 

        // now that we have our params, lets actually do the call
        ArrayList<NameValuePair> nvp = new ArrayList<NameValuePair>();
        nvp.add(new BasicNameValuePair("apikey", "YOUR_API_KEY"));
        nvp.add(new BasicNameValuePair("ver", "a.0.9.8.08.20.2016"));
		nvp.add(new BasicNameValuePair("format", "json"));
        nvp.add(new BasicNameValuePair("token", inputToken));
        nvp.add(new BasicNameValuePair("user_id", inputUserId));
        
        url = builder.build().toString();
        try {
        	// The URL carries no query string; every pair in nvp is sent as the POST body.
        	result = postUrl(url, nvp, false);
        } catch(IOException ioe) {
        	//catch it, we'll handle it below
        	Log.i(TAG, "exception " + ioe);
        }
  
        JSONObject resultJson = null;
        
		//now, parse result
		try {
			// If result is null or not a JSON object, the exception is caught and resultJson stays
			// null.
			resultJson = (JSONObject) new JSONTokener(result).nextValue();
		} catch (Exception je) {
			Log.i(TAG, "exception is " + je.toString());
		}
       
		return resultJson;
    }
	
}
