/*
 * Reports an item as objectionable with a POST to the flag_as_objectionable route of the server
 * controller that matches the item's type. An integer type code picks the controller path. The
 * body carries the API key, version, format, token, user id and the item id, and the reply is
 * parsed into a JSON object. An unsupported type, a failed post or a reply that is not a JSON
 * object each give null.
 */
package com.wellano.android.solomo.app.SolomoApi;

import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SolomoApiFlagEntityRequest extends SolomoApiBaseRequest {
	/**
	 * Type codes accepted by execute. FLAG_OBJECT_TYPE_NONE (4) and any value outside 0 to 7 have
	 * no controller, so execute returns null without making a request.
	 */
	public static final int FLAG_OBJECT_TYPE_BUSINESS = 0;
	public static final int FLAG_OBJECT_TYPE_PHOTO = 1;
	public static final int FLAG_OBJECT_TYPE_RATING = 2;
	public static final int FLAG_OBJECT_TYPE_CHAT_MESSAGE = 3;
	public static final int FLAG_OBJECT_TYPE_NONE = 4;
	public static final int FLAG_OBJECT_TYPE_EVENT = 5;
	public static final int FLAG_OBJECT_TYPE_DEAL = 6;
	public static final int FLAG_OBJECT_TYPE_EXPERIENCE = 7;
	private static final String TAG = "flag_entity";
	private static final String PARAM_FIELD_OBJECT_ID = "id";

	public JSONObject execute(String userId, String token, String objectId, int objectType) {
		String controllerName;
		// Maps the type code to a path segment; e.g. FLAG_OBJECT_TYPE_PHOTO (1) gives "photos", so
		// the post goes to <base>photos/flag_as_objectionable.
		switch (objectType) {
		case FLAG_OBJECT_TYPE_BUSINESS:
			controllerName = "business";
			break;
		case FLAG_OBJECT_TYPE_PHOTO:
			controllerName = "photos";
			break;
		case FLAG_OBJECT_TYPE_RATING:
			controllerName = "ratings";
			break;
		case FLAG_OBJECT_TYPE_CHAT_MESSAGE:
			controllerName = "chat_messages";
			break;
		case FLAG_OBJECT_TYPE_EVENT:
			controllerName = "events";
			break;
		case FLAG_OBJECT_TYPE_DEAL:
			controllerName = "deals";
			break;
		case FLAG_OBJECT_TYPE_EXPERIENCE:
			controllerName = "experience";
			break;
		default:
			return null;
		}
		String url = getBaseUrl();
		url += controllerName + "/flag_as_objectionable";
		
		String result = null;
		
		// Parsing and rebuilding adds no query parameters here; every field travels in the POST
		// body instead.
		Uri.Builder uriBuilder = Uri.parse(url).buildUpon();
		url = uriBuilder.build().toString();
		
		ArrayList<NameValuePair> nvp = new ArrayList<NameValuePair>();
		nvp.add(new BasicNameValuePair("apikey", "YOUR_API_KEY"));
		nvp.add(new BasicNameValuePair("ver", "a.0.9.8.08.20.2016"));
		nvp.add(new BasicNameValuePair("format", "json"));
		nvp.add(new BasicNameValuePair("token", token));
		nvp.add(new BasicNameValuePair("user_id",userId));
		nvp.add(new BasicNameValuePair(PARAM_FIELD_OBJECT_ID, objectId));
		
		try {
			// The catch takes any Exception, so a runtime failure inside postUrl also ends as a
			// logged null instead of propagating.
			result = postUrl(url, nvp, false);
		} catch(Exception ioe) {
			Log.i(TAG, "Exception of " + ioe);
		}
		if(result == null) {
			Log.i(TAG,"null result from query");
			return null;
		}
		JSONObject object = null;  
		// A body that is not a JSON object fails the cast and leaves object null.
		try {
                    JSONTokener tokener = new JSONTokener(result);
                    object = (JSONObject) tokener.nextValue();
                } catch (Exception je) {
                    Log.i(TAG, "exception is " + je.toString());
                }
		return object;
	}
	

}
