/*
 * Manages a user's favorite event lists: reading them, creating, renaming and deleting a list,
 * adding and removing events, and following or unfollowing a list. executeGetLists sends
 * everything as GET query parameters; each other method POSTs its parameters as form pairs through
 * the inherited postUrl and puts only format=json in the URL query. Every call sends token and
 * user_id, parses the response with JSONTokener into a JSONObject, and returns null on an I/O
 * error, a null body or a parse failure, logging under TAG. The only state kept between calls is
 * the three parameter-name fields.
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

public class SolomoApiEventList extends SolomoApiBaseRequest
{

	private static final String TAG = "EventListApi";

	/**
	 * Form field names shared by the mutating methods: list_id names an existing list, name
	 * carries a new or changed list name, and event_id the event being added or removed.
	 */
	private String PARAM_FIELD_LIST_NAME = "name";
	private String PARAM_FIELD_LIST_ID = "list_id";
	private String PARAM_FIELD_EVENT_ID = "event_id";

	/**
	 * Reads all favorite lists for the user with a single GET whose query holds the key, version,
	 * format, token and user_id.
	 */
	public JSONObject executeGetLists(String inputUserId, String inputToken)
	{

		String url = getBaseUrl() + "events/favorite_list_get";
		String result = null;

		Uri.Builder builder = Uri.parse(url).buildUpon()
				.appendQueryParameter("apikey", "YOUR_API_KEY")
				.appendQueryParameter("ver", "a.0.9.8.08.20.2016")
				.appendQueryParameter("format", "json")
				.appendQueryParameter("token", inputToken)
				.appendQueryParameter("user_id", inputUserId);

		url = builder.build().toString();
		try
		{
			// An IOException is only logged; result stays null and the check below returns null.
			result = getUrl(url, false);
		}
		catch (IOException ioe)
		{
			// catch it, we'll handle it below
			Log.i(TAG, "exception " + ioe);
		}

		JSONObject resultJson = null;
		if (result == null)
		{
			Log.i(TAG, "null result from query");
			return null;
		}

		// now, parse result
		try
		{
			// A body that is a JSON array or scalar fails this cast, is caught, and null is
			// returned.
			resultJson = (JSONObject) new JSONTokener(result).nextValue();
		}
		catch (Exception je)
		{
			Log.i(TAG, "exception is " + je.toString());
		}

		return resultJson;
	}

	/**
	 * Creates a list whose name comes from inputListName, sent as the name field; no list_id is
	 * sent.
	 */
	public JSONObject executeCreateList(String inputUserId, String inputToken,
			String inputListName)
	{
		String url = getBaseUrl() + "events/favorite_list_create";
		String result = null;

		Uri.Builder builder = Uri.parse(url).buildUpon();
		// format=json rides in the URL query while the remaining parameters go in the POST body,
		// so the POSTed URL is the endpoint plus ?format=json.
		builder.appendQueryParameter("format", "json");

		// now that we have our params, lets actually do the call
		ArrayList<NameValuePair> nvp = new ArrayList<NameValuePair>();
		nvp.add(new BasicNameValuePair("apikey", "YOUR_API_KEY"));
		nvp.add(new BasicNameValuePair("ver", "a.0.9.8.08.20.2016"));
		nvp.add(new BasicNameValuePair("token", inputToken));
		nvp.add(new BasicNameValuePair("user_id", inputUserId));
		nvp.add(new BasicNameValuePair(PARAM_FIELD_LIST_NAME, inputListName));

		url = builder.build().toString();
		try
		{
			result = postUrl(url, nvp, false);
		}
		catch (IOException ioe)
		{
			// catch it, we'll handle it below
			Log.i(TAG, "exception " + ioe);
		}

		JSONObject resultJson = null;
		// Null from postUrl, whether from a caught IOException or an empty reply, ends the call
		// before parsing.
		if (result == null)
		{
			Log.i(TAG, "null result from query");
			return null;
		}

		// now, parse result
		try
		{
			resultJson = (JSONObject) new JSONTokener(result).nextValue();
		}
		catch (Exception je)
		{
			Log.i(TAG, "exception is " + je.toString());
		}

		return resultJson;
	}

	/**
	 * Deletes the list identified by inputListId, sent as list_id.
	 */
	public JSONObject executeDeleteList(String inputUserId,
			String inputToken, String inputListId)
	{
		String url = getBaseUrl() + "events/favorite_list_delete";
		String result = null;

		Uri.Builder builder = Uri.parse(url).buildUpon();
		builder.appendQueryParameter("format", "json");

		// now that we have our params, lets actually do the call
		ArrayList<NameValuePair> nvp = new ArrayList<NameValuePair>();
		nvp.add(new BasicNameValuePair("apikey", "YOUR_API_KEY"));
		nvp.add(new BasicNameValuePair("ver", "a.0.9.8.08.20.2016"));
		nvp.add(new BasicNameValuePair("token", inputToken));
		nvp.add(new BasicNameValuePair("user_id", inputUserId));
		nvp.add(new BasicNameValuePair(PARAM_FIELD_LIST_ID, inputListId));

		url = builder.build().toString();
		try
		{
			result = postUrl(url, nvp, false);
		}
		catch (IOException ioe)
		{
			// catch it, we'll handle it below
			Log.i(TAG, "exception " + ioe);
		}

		JSONObject resultJson = null;
		if (result == null)
		{
			Log.i(TAG, "null result from query");
			return null;
		}

		// now, parse result
		try
		{
			// Parse or cast failures are logged here and leave null as the return value.
			resultJson = (JSONObject) new JSONTokener(result).nextValue();
		}
		catch (Exception je)
		{
			Log.i(TAG, "exception is " + je.toString());
		}

		return resultJson;
	}

	/**
	 * Adds one event to one list; both list_id and event_id are sent, and no list name.
	 */
	public JSONObject executeAddToList(String inputUserId,
			String inputToken, String inputListId, String inputEventId)
	{
		String url = getBaseUrl() + "events/favorite_list_add_event";
		String result = null;

		Uri.Builder builder = Uri.parse(url).buildUpon();
		builder.appendQueryParameter("format", "json");

		// now that we have our params, lets actually do the call
		ArrayList<NameValuePair> nvp = new ArrayList<NameValuePair>();
		nvp.add(new BasicNameValuePair("apikey", "YOUR_API_KEY"));
		nvp.add(new BasicNameValuePair("ver", "a.0.9.8.08.20.2016"));
		nvp.add(new BasicNameValuePair("token", inputToken));
		nvp.add(new BasicNameValuePair("user_id", inputUserId));
		nvp.add(new BasicNameValuePair(PARAM_FIELD_LIST_ID, inputListId));
		nvp.add(new BasicNameValuePair(PARAM_FIELD_EVENT_ID, inputEventId));

		url = builder.build().toString();
		try
		{
			result = postUrl(url, nvp, false);
		}
		catch (IOException ioe)
		{
			// catch it, we'll handle it below
			Log.i(TAG, "exception " + ioe);
		}

		JSONObject resultJson = null;
		if (result == null)
		{
			Log.i(TAG, "null result from query");
			return null;
		}

		// now, parse result
		try
		{
			// Any exception from parsing is swallowed after logging, so callers see only a null
			// result.
			resultJson = (JSONObject) new JSONTokener(result).nextValue();
		}
		catch (Exception je)
		{
			Log.i(TAG, "exception is " + je.toString());
		}

		return resultJson;
	}

	/**
	 * Removes one event from one list, sending the same list_id and event_id pair as
	 * executeAddToList but to favorite_list_remove_event.
	 */
	public JSONObject executeRemoveFromList(String inputUserId,
			String inputToken, String inputListId, String inputEventId)
	{
		String url = getBaseUrl() + "events/favorite_list_remove_event";
		String result = null;

		Uri.Builder builder = Uri.parse(url).buildUpon();
		builder.appendQueryParameter("format", "json");

		// now that we have our params, lets actually do the call
		ArrayList<NameValuePair> nvp = new ArrayList<NameValuePair>();
		nvp.add(new BasicNameValuePair("apikey", "YOUR_API_KEY"));
		nvp.add(new BasicNameValuePair("ver", "a.0.9.8.08.20.2016"));
		nvp.add(new BasicNameValuePair("token", inputToken));
		nvp.add(new BasicNameValuePair("user_id", inputUserId));
		nvp.add(new BasicNameValuePair(PARAM_FIELD_LIST_ID, inputListId));
		nvp.add(new BasicNameValuePair(PARAM_FIELD_EVENT_ID, inputEventId));

		url = builder.build().toString();
		try
		{
			result = postUrl(url, nvp, false);
		}
		catch (IOException ioe)
		{
			// catch it, we'll handle it below
			Log.i(TAG, "exception " + ioe);
		}

		JSONObject resultJson = null;
		if (result == null)
		{
			Log.i(TAG, "null result from query");
			return null;
		}

		// now, parse result
		try
		{
			resultJson = (JSONObject) new JSONTokener(result).nextValue();
		}
		catch (Exception je)
		{
			Log.i(TAG, "exception is " + je.toString());
		}

		return resultJson;
	}

	/**
	 * Renames an existing list: list_id picks the list and name carries the new title, so both
	 * fields are required in the body.
	 */
	public JSONObject executeRenameList(String inputUserId,
			String inputToken, String inputListId, String inputListName)
	{
		String url = getBaseUrl() + "events/favorite_list_rename";
		String result = null;

		Uri.Builder builder = Uri.parse(url).buildUpon();
		builder.appendQueryParameter("format", "json");

		// now that we have our params, lets actually do the call
		ArrayList<NameValuePair> nvp = new ArrayList<NameValuePair>();
		nvp.add(new BasicNameValuePair("apikey", "YOUR_API_KEY"));
		nvp.add(new BasicNameValuePair("ver", "a.0.9.8.08.20.2016"));
		nvp.add(new BasicNameValuePair("token", inputToken));
		nvp.add(new BasicNameValuePair("user_id", inputUserId));
		nvp.add(new BasicNameValuePair(PARAM_FIELD_LIST_ID, inputListId));
		nvp.add(new BasicNameValuePair(PARAM_FIELD_LIST_NAME, inputListName));

		url = builder.build().toString();
		try
		{
			result = postUrl(url, nvp, false);
		}
		catch (IOException ioe)
		{
			// catch it, we'll handle it below
			Log.i(TAG, "exception " + ioe);
		}

		JSONObject resultJson = null;
		if (result == null)
		{
			Log.i(TAG, "null result from query");
			return null;
		}

		// now, parse result
		try
		{
			// A reply that is not a JSON object yields null, just as a failed request does.
			resultJson = (JSONObject) new JSONTokener(result).nextValue();
		}
		catch (Exception je)
		{
			Log.i(TAG, "exception is " + je.toString());
		}

		return resultJson;
	}

	/**
	 * Makes the user follow the list named by list_id; the body holds the same fields as
	 * executeDeleteList but goes to favorite_list_follow.
	 */
	public JSONObject executeFollowList(String inputUserId,
			String inputToken, String inputListId)
	{
		String url = getBaseUrl() + "events/favorite_list_follow";
		String result = null;

		Uri.Builder builder = Uri.parse(url).buildUpon();
		builder.appendQueryParameter("format", "json");

		// now that we have our params, lets actually do the call
		ArrayList<NameValuePair> nvp = new ArrayList<NameValuePair>();
		nvp.add(new BasicNameValuePair("apikey", "YOUR_API_KEY"));
		nvp.add(new BasicNameValuePair("ver", "a.0.9.8.08.20.2016"));
		nvp.add(new BasicNameValuePair("token", inputToken));
		nvp.add(new BasicNameValuePair("user_id", inputUserId));
		nvp.add(new BasicNameValuePair(PARAM_FIELD_LIST_ID, inputListId));

		url = builder.build().toString();
		try
		{
			result = postUrl(url, nvp, false);
		}
		catch (IOException ioe)
		{
			// catch it, we'll handle it below
			Log.i(TAG, "exception " + ioe);
		}

		JSONObject resultJson = null;
		if (result == null)
		{
			Log.i(TAG, "null result from query");
			return null;
		}

		// now, parse result
		try
		{
			// Parse errors are logged and null is returned, the same as for the other list calls.
			resultJson = (JSONObject) new JSONTokener(result).nextValue();
		}
		catch (Exception je)
		{
			Log.i(TAG, "exception is " + je.toString());
		}

		return resultJson;
	}

	/**
	 * Reverses executeFollowList for the given list, posting to favorite_list_unfollow with the
	 * same key, version, token, user_id and list_id fields.
	 */
	public JSONObject executeUnfollowList(String inputUserId,
			String inputToken, String inputListId)
	{
		String url = getBaseUrl() + "events/favorite_list_unfollow";
		String result = null;

		Uri.Builder builder = Uri.parse(url).buildUpon();
		builder.appendQueryParameter("format", "json");

		// now that we have our params, lets actually do the call
		ArrayList<NameValuePair> nvp = new ArrayList<NameValuePair>();
		nvp.add(new BasicNameValuePair("apikey", "YOUR_API_KEY"));
		nvp.add(new BasicNameValuePair("ver", "a.0.9.8.08.20.2016"));
		nvp.add(new BasicNameValuePair("token", inputToken));
		nvp.add(new BasicNameValuePair("user_id", inputUserId));
		nvp.add(new BasicNameValuePair(PARAM_FIELD_LIST_ID, inputListId));

		url = builder.build().toString();
		try
		{
			result = postUrl(url, nvp, false);
		}
		catch (IOException ioe)
		{
			// catch it, we'll handle it below
			Log.i(TAG, "exception " + ioe);
		}

		JSONObject resultJson = null;
		if (result == null)
		{
			Log.i(TAG, "null result from query");
			return null;
		}

		// now, parse result
		try
		{
			// Any failure in parsing leaves resultJson null, which is what the caller receives.
			resultJson = (JSONObject) new JSONTokener(result).nextValue();
		}
		catch (Exception je)
		{
			Log.i(TAG, "exception is " + je.toString());
		}

		return resultJson;
	}

}
