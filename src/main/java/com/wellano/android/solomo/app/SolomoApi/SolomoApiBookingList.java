/*
 * Checks booking status for one trackable item with a single GET to a bookings endpoint under the
 * base URL. The request carries apikey, token, user id, trackable id and trackable type as query
 * parameters. The reply is parsed into a JSONObject. A thrown request, a null reply or a
 * non-object body yields null, with the cause logged.
 */
package com.wellano.android.solomo.app.SolomoApi;

import android.net.Uri;
import android.util.Log;

import java.io.IOException;

import org.json.JSONObject;
import org.json.JSONTokener;

public class SolomoApiBookingList extends SolomoApiBaseRequest {

    public SolomoApiBookingList()
    {
        ;
    }
    
	/**
	 * id and type are sent as trackable_id and trackable_type, and Uri.Builder percent-encodes
	 * every argument.
	 */
	public JSONObject execute(String user_id, String token, String id, String type)
	{
		// necessary parameters for rollins auth
		String apiKey = "YOUR_API_KEY";
		String urlString = SolomoApiBaseRequest.getBaseUrl();
		urlString += "rollins/services/v1/bookings/booked/check";
		
		Uri.Builder uriBuilder = Uri.parse(urlString).buildUpon();
		
		uriBuilder.appendQueryParameter("apikey", apiKey);
		uriBuilder.appendQueryParameter("token", token);
		uriBuilder.appendQueryParameter("user_id", user_id);
		uriBuilder.appendQueryParameter("trackable_id", id);
		uriBuilder.appendQueryParameter("trackable_type", type);
						
        urlString = uriBuilder.build().toString();
        
        JSONObject json = null;
		String result = null;
		try {
			result = getUrl(urlString, false);
		} catch (IOException ioe) {
			Log.i(TAG, "exception " + ioe);
		}
			
		if (result == null) {
			Log.i(TAG, "null result from query");

			return null;
		}
	    
		try {
			//
			// parse the JSON output from the API
			// 
			JSONTokener tokener = new JSONTokener(result);
			// An array or unparsable body throws here and is caught below, so null is returned.
			json = (JSONObject) tokener.nextValue();
		} catch (Exception e) {
            Log.i(TAG, "exception is " + e.toString());
        }        

        return json;				
	}

	
    /**
     * Tag for each Log.i call in execute.
     */
    private static final String TAG = "BookingListApi";

	// request parameter names
    private static final String PARAM_BOOKING_ID = "trackable_id";
    private static final String PARAM_BOOKING_TYPE = "trackable_type";

}
