/*
 * Answers a chat routing request for an employee relationship by POSTing form pairs to
 * multichat/answer and returning the parsed JSON object, or null on failure. The pairs travel in
 * the request body through the inherited postUrl; the Uri.Builder adds no query parameters, so the
 * URL is just the endpoint.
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

public class SolomoApiEmployeeAnswerChatRoutingRequest extends
		SolomoApiBaseRequest
{

	private static final String TAG = "AnswerChatRoutingRq";

	/**
	 * inputEmployeeId is sent under the name employee_relationship_id and
	 * inputChatRoutingRequestId under chat_routing_request_id.
	 */
	public JSONObject execute(String inputUserId, String inputToken,
			String inputEmployeeId, String inputChatRoutingRequestId,
			boolean flagSendPubnub)
	{
		String url = getBaseUrl() + "multichat/answer";
		String result = null;

		Uri.Builder builder = Uri.parse(url).buildUpon();

		// now that we have our params, lets actually do the call
		ArrayList<NameValuePair> nvp = new ArrayList<NameValuePair>();
		nvp.add(new BasicNameValuePair("apikey", "YOUR_API_KEY"));
		nvp.add(new BasicNameValuePair("ver", "a.0.9.8.08.20.2016"));
		nvp.add(new BasicNameValuePair("format", "json"));
		nvp.add(new BasicNameValuePair("token", inputToken));
		nvp.add(new BasicNameValuePair("user_id", inputUserId));
		nvp.add(new BasicNameValuePair("employee_relationship_id",
				inputEmployeeId));
		nvp.add(new BasicNameValuePair("chat_routing_request_id",
				inputChatRoutingRequestId));

		String withPubNub = "1";
		if (flagSendPubnub)
		{
			withPubNub = "0";
		}
		nvp.add(new BasicNameValuePair("with_pubnub", withPubNub));

		url = builder.build().toString();
		try
		{
			// An IOException is only logged, leaving result null for the parse step below.
			result = postUrl(url, nvp, false);
		}
		catch (IOException ioe)
		{
			// catch it, we'll handle it below
			Log.i(TAG, "exception " + ioe);
		}

		JSONObject resultJson = null;

		// now, parse result
		try
		{
			// Any exception here, including a cast failure when the body is not a JSON object, is
			// logged and leaves null as the return value.
			resultJson = (JSONObject) new JSONTokener(result).nextValue();
		}
		catch (Exception je)
		{
			Log.i(TAG, "exception is " + je.toString());
		}

		return resultJson;
	}
}
