/*
 * Wraps two read-only server endpoints, the activity feed and curated lists, each offered with and
 * without a user token and id. Every method builds a GET URL from getBaseUrl() with Uri.Builder
 * query parameters, fetches it through the inherited getUrl, and parses the body with JSONTokener.
 * Failures are logged under TAG rather than thrown: an IOException or a null body gives a null
 * return, and so does a body that does not parse or parses to the wrong JSON type.
 */
package com.wellano.android.solomo.app.SolomoApi;

import android.net.Uri;
import android.util.Log;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SolomoApiDiscoverRequest extends SolomoApiBaseRequest {
	private static final String TAG = "DiscoverRequest";
		
	/**
	 * Codes for the filter_type argument; FILTER_TYPE_ALL adds no chosen filter key, while each
	 * other code selects one filter_types[...] key in the switch below.
	 */
	public static final int FILTER_TYPE_ALL = 0;
	public static final int FILTER_TYPE_RATING = 1;
	public static final int FILTER_TYPE_PHOTO = 2;
	public static final int FILTER_TYPE_EVENT = 3;
	public static final int FILTER_TYPE_DEAL = 4;
	public static final int FILTER_TYPE_BIZ = 5;
	public static final int FILTER_TYPE_BLOG = 6;
			
	/**
	 * Fetches one page of the feed for a signed-in user; page and limit are sent as decimal
	 * strings, so page 2 and limit 20 become page=2 and limit=20 in the query.
	 */
	public JSONArray getActivityFeed(String userId, String token, String inputLatitude, String inputLongitude, int inputPage, int inputLimit, int filter_type) {
		String url = getBaseUrl() + "activity/feed";
		String result = null;
		Uri.Builder builder = Uri.parse(url).buildUpon()
				.appendQueryParameter("apikey", "YOUR_API_KEY")
				.appendQueryParameter("ver", "a.0.9.8.08.20.2016")
				.appendQueryParameter("token", token)
				.appendQueryParameter("user_id", userId)
				.appendQueryParameter("latitude", inputLatitude)
				.appendQueryParameter("longitude", inputLongitude)
		.appendQueryParameter("page", String.valueOf(inputPage))
		.appendQueryParameter("limit", String.valueOf(inputLimit));
		
		
		// A code outside 1..6 leaves param empty, so the appended key becomes filter_types[] with
		// value 1.
		if (filter_type != FILTER_TYPE_ALL) {
			String param = "";
			switch (filter_type) {
			case FILTER_TYPE_BIZ:
				param = "MiActivityFilterTypeBusiness";
				break;
			case FILTER_TYPE_DEAL:
				param = "MiActivityFilterTypeDeal";
				break;
			case FILTER_TYPE_EVENT:
				param = "MiActivityFilterTypeEvent";
				break;
			case FILTER_TYPE_PHOTO:
				param = "MiActivityFilterTypePhoto";
				break;
			case FILTER_TYPE_RATING:
				param = "MiActivityFilterTypeRating";
				break;
			case FILTER_TYPE_BLOG:
				param = "MiActivityFilterTypeBlog";
				break;
			}
			builder.appendQueryParameter("filter_types[" + param + "]", String.valueOf(1));
		}
		
		// These three keys are appended on every call, after any key chosen above, whatever
		// filter_type was passed.
		builder.appendQueryParameter("filter_types[MiActivityFilterTypeEvent]", String.valueOf(1));
		builder.appendQueryParameter("filter_types[MiActivityFilterTypeDeal]", String.valueOf(1));
		builder.appendQueryParameter("filter_types[MiActivityFilterTypeBlog]", String.valueOf(1));
		
		url = builder.build().toString();
		
		// An IOException is only logged; result stays null, and the check below turns that into a
		// null return.
		try {
			result = getUrl(url, true);
		} catch(IOException ioe) {
			//catch it, we'll handle it below
			Log.i(TAG, "exception " + ioe);
		}
		
		JSONArray resultJson = null;
		if(result == null) {
			Log.i(TAG, "null result from query");
			return null;
		}
		
		
		//now, parse result
		try {
			// If the body is a JSON object or a scalar, the cast throws ClassCastException, which
			// the catch of Exception absorbs, so the method returns null.
			resultJson = (JSONArray) new JSONTokener(result).nextValue();
		} catch (Exception je) {
			Log.i(TAG, "exception is " + je);
		}
		
		return resultJson;
	}
	
	/**
	 * Anonymous form of the feed request: the query carries no token or user_id, only location,
	 * paging and the fixed filter keys.
	 */
	public JSONArray getActivityFeed(String inputLatitude, String inputLongitude, int inputPage, int inputLimit, int filter_type) {
		String url = getBaseUrl() + "activity/feed";
		String result = null;
		Uri.Builder builder = Uri.parse(url).buildUpon()
				.appendQueryParameter("apikey", "YOUR_API_KEY")
				.appendQueryParameter("ver", "a.0.9.8.08.20.2016")
				.appendQueryParameter("latitude", inputLatitude)
				.appendQueryParameter("longitude", inputLongitude)
		.appendQueryParameter("page", String.valueOf(inputPage))
		.appendQueryParameter("limit", String.valueOf(inputLimit));
		
		
		if (filter_type != FILTER_TYPE_ALL) {
			switch (filter_type) {
			}
		}
		
		builder.appendQueryParameter("filter_types[MiActivityFilterTypeEvent]", String.valueOf(1));
		builder.appendQueryParameter("filter_types[MiActivityFilterTypeDeal]", String.valueOf(1));
		builder.appendQueryParameter("filter_types[MiActivityFilterTypeBlog]", String.valueOf(1));
		
		url = builder.build().toString();
		// Logs the full request URL under the tag Feed rather than TAG.
		Log.i("Feed", url);
		
		try {
			result = getUrl(url, true);
		} catch(IOException ioe) {
			//catch it, we'll handle it below
			Log.i(TAG, "exception " + ioe);
		}
		
		JSONArray resultJson = null;
		if(result == null) {
			Log.i(TAG, "null result from query");
			return null;
		}
		
		
		//now, parse result
		try {
			resultJson = (JSONArray) new JSONTokener(result).nextValue();
		} catch (Exception je) {
			Log.i(TAG, "exception is " + je);
		}
		
		return resultJson;
	}

	/**
	 * Fetches curated lists near a point for a signed-in user; here the user id travels as id and
	 * the coordinates as lat and lng, unlike the user_id, latitude and longitude names used by the
	 * feed.
	 */
	public JSONObject getCuratedLists(String userId, String token, String lat, String lng) {
		String url = getBaseUrl() + "curated_lists/get";
		String result = null;
		Uri.Builder builder = Uri.parse(url).buildUpon()
				.appendQueryParameter("apikey", "YOUR_API_KEY")
				.appendQueryParameter("ver", "a.0.9.8.08.20.2016")
				.appendQueryParameter("token", token)
		.appendQueryParameter("id", userId)
		.appendQueryParameter("lat", lat)
		.appendQueryParameter("lng", lng);

		url = builder.build().toString();

		try {
			result = getUrl(url, true);
		} catch(IOException ioe) {
			Log.i(TAG, "exception " + ioe);
		}

		JSONObject resultJson = null;
		if(result == null) {
			Log.i(TAG, "null result from query");
			return null;
		}


		//now, parse result
		try {
			// A body that is a JSON array fails this cast and the method returns null.
			resultJson = (JSONObject) new JSONTokener(result).nextValue();
		} catch (Exception je) {
			Log.i(TAG, "exception is " + je);
		}

		return resultJson;
	}

	/**
	 * Same curated-lists request without token or id, sending only the key, version and
	 * coordinates.
	 */
	public JSONObject getCuratedLists(String lat, String lng) {
		String url = getBaseUrl() + "curated_lists/get";
		String result = null;
		Uri.Builder builder = Uri.parse(url).buildUpon()
				.appendQueryParameter("apikey", "YOUR_API_KEY")
				.appendQueryParameter("ver", "a.0.9.8.08.20.2016")
		.appendQueryParameter("lat", lat)
		.appendQueryParameter("lng", lng);

		url = builder.build().toString();

		try {
			result = getUrl(url, true);
		} catch(IOException ioe) {
			Log.i(TAG, "exception " + ioe);
		}

		JSONObject resultJson = null;
		if(result == null) {
			Log.i(TAG, "null result from query");
			return null;
		}


		//now, parse result
		try {
			resultJson = (JSONObject) new JSONTokener(result).nextValue();
		} catch (Exception je) {
			Log.i(TAG, "exception is " + je);
		}

		return resultJson;
	}
}
