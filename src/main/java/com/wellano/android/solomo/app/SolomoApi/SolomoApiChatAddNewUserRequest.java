/*
 * Adds another user to an existing chat channel through a GET and returns the reply as a JSON
 * object, or null. Unlike the other requests, it takes its base URL from the string resource
 * chat_join_chat_url via the inherited mAppContext. The channel id, both user ids, the other
 * user's chat type, the token and apikey all go in the query. Network errors, a null reply and
 * non-object replies are logged and give null.
 */
package com.wellano.android.solomo.app.SolomoApi;

import android.net.Uri;
import android.util.Log;

import java.io.IOException;

import org.json.JSONObject;
import org.json.JSONTokener;

public class SolomoApiChatAddNewUserRequest extends SolomoApiBaseRequest {
	private static final String TAG = "ChatJoinExistingGroup";

	public JSONObject execute(String inputUserId, String inputToken,
			String channelId, String otherUserChatId, String otherUserChatType) {
		// The channel key is a local rather than a class constant, so only this method uses it.
		String PARAM_FIELD_CHANNEL_ID = "channel_id";
		// If mAppContext is null, this line throws NullPointerException before any request is
		// made.
		String apiUrl = mAppContext.getString(com.wellano.android.solomo.app.R.string.chat_join_chat_url);
		String resultString = null;
		JSONObject chatListObject = null;

		apiUrl = Uri.parse(apiUrl)
				.buildUpon()
				.appendQueryParameter("apikey", "YOUR_API_KEY")
				.appendQueryParameter(PARAM_FIELD_CHANNEL_ID, channelId)
				.appendQueryParameter("user_id", inputUserId)
				.appendQueryParameter("chat_user_id", otherUserChatId)
				.appendQueryParameter("chat_user_type", otherUserChatType)
				.appendQueryParameter("token", inputToken).build()
				.toString();
		// log without the query so the token and api key stay out of the log
		Log.i("Chat", "Url make group: " + Uri.parse(apiUrl).buildUpon().clearQuery().build());
		try {
			resultString = getUrl(apiUrl, false);
		} catch (IOException ioe) {
			Log.i(TAG, "exception " + ioe);
		}

		if (resultString == null) {
			Log.i(TAG, "null result from query");
			chatListObject = null;
		} else {
			try {
				Object json = new JSONTokener(resultString).nextValue();
				// A reply that parses to anything other than a JSONObject fails this cast, and the
				// catch logs it and returns null.
				chatListObject = (JSONObject) json;
			} catch (Exception je) {
				Log.i(TAG, "exception is " + je.toString());
				chatListObject = null;
			}
		}
		return chatListObject;
	}
}
