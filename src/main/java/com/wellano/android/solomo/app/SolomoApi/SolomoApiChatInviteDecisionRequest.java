/*
 * Sends the user's answer to a chat stream invitation by POSTing to chat_streams/respond_to_invite
 * and returns the reply parsed as a JSONObject, or null on failure. All fields go in a form body
 * built as a list of name/value pairs. The URL is the endpoint with no query added.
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

public class SolomoApiChatInviteDecisionRequest extends SolomoApiBaseRequest {
    private final String TAG = "chatInviteDecision";

    public SolomoApiChatInviteDecisionRequest() {

    }

    /**
     * forChatUserId and forChatUserType name the invited chat user, onChatStreamId the stream the
     * invite is for, and response is the decision, passed to the server unchanged as the response
     * field.
     */
    public JSONObject execute(String inputUserId, String inputToken, String forChatUserId, String forChatUserType, String onChatStreamId, String response) {
        final String PARAM_FIELD_TOKEN = "token";
        final String PARAM_FIELD_USER_ID = "user_id";
        final String PARAM_FIELD_API_KEY = "apikey";
        final String PARAM_FIELD_CHAT_USER_ID = "chat_user_id";
        final String PARAM_FIELD_CHAT_USER_TYPE = "chat_user_type";
        final String PARAM_FIELD_CHAT_STREAM_ID = "chat_stream_id";
        final String PARAM_FIELD_RESPONSE = "response";

        String url = getBaseUrl() + "chat_streams/respond_to_invite";
        String result = null;
        JSONObject returnObject = null;

        // The builder only round-trips the URL: nothing is appended to it, so the value built
        // below is the endpoint URL itself.
        Uri.Builder uriBuilder = Uri.parse(url).buildUpon();

        ArrayList<NameValuePair> nvp = new ArrayList<NameValuePair>();
        // The list keeps insertion order and allows repeated names, so each add becomes one form
        // field in this order.
        nvp.add(new BasicNameValuePair(PARAM_FIELD_API_KEY, "YOUR_API_KEY"));
        nvp.add(new BasicNameValuePair("ver", "a.0.9.8.08.20.2016"));
        nvp.add(new BasicNameValuePair("format", "json"));
        nvp.add(new BasicNameValuePair(PARAM_FIELD_TOKEN, inputToken));
        nvp.add(new BasicNameValuePair(PARAM_FIELD_USER_ID, inputUserId));
        nvp.add(new BasicNameValuePair(PARAM_FIELD_API_KEY, "YOUR_API_KEY"));
        nvp.add(new BasicNameValuePair(PARAM_FIELD_CHAT_USER_TYPE, forChatUserType));
        nvp.add(new BasicNameValuePair(PARAM_FIELD_CHAT_USER_ID, forChatUserId));
        nvp.add(new BasicNameValuePair(PARAM_FIELD_RESPONSE, response));
        nvp.add(new BasicNameValuePair(PARAM_FIELD_CHAT_STREAM_ID, onChatStreamId));

        url = uriBuilder.build().toString();

        try {
            // postUrl is inherited; an IOException is logged and leaves result null, so the method
            // returns null instead of throwing.
            result = postUrl(url, nvp, false);
        } catch (IOException ioe) {
            Log.i(TAG, "exception " + ioe);
        }

        if (result == null) {
            Log.i(TAG, "null result from query");
            return null;
        }

        try {
            // The cast requires a top-level JSON object; an array, string or malformed text is
            // caught and yields null.
            returnObject = (JSONObject) new JSONTokener(result).nextValue();
        } catch (Exception je) {
            Log.i(TAG, "exception is " + je.toString());
            return null;
        }
        return returnObject;
    }
}
