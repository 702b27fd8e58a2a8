/*
 * Removes a chat user from a group chat stream by POSTing to chat_streams/leave_group and returns
 * the reply parsed as a JSONObject, or null on failure. The form body carries the account's id and
 * token, the chat user's id and type, and the stream id. The URL is the endpoint with no query
 * added.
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

public class SolomoApiChatLeaveRequest extends SolomoApiBaseRequest {
    private static final String TAG = "ApiChatLeaveRequest";

    public SolomoApiChatLeaveRequest()
    {
    }

    /**
     * inputUserId and inputToken identify the account, forChatUserId and forChatUserType name the
     * chat user who leaves, and channelId is the stream being left.
     */
    public JSONObject execute(String inputUserId, String inputToken,
                              String forChatUserId, String forChatUserType,
                              String channelId)
    {
        final String PARAM_FIELD_TOKEN = "token";
        final String PARAM_FIELD_USER_ID = "user_id";
        final String PARAM_FIELD_API_KEY = "apikey";
        // These keys are chat_user_id and chat_user_type, unlike the for_ prefixed keys that the
        // join request uses for the same role.
        final String PARAM_FIELD_FROM_CHAT_USER_ID = "chat_user_id";
        final String PARAM_FIELD_FROM_CHAT_USER_TYPE = "chat_user_type";
        // channelId goes out under chat_stream_id, not channel_id.
        final String PARAM_FIELD_CHAT_STREAM_ID = "chat_stream_id";
        final String PARAM_FIELD_API_VERSION = "ver";

        String url = getBaseUrl() + "chat_streams/leave_group";
        String result = null;
        JSONObject returnObject = null;

        Uri.Builder uriBuilder = Uri.parse(url).buildUpon();

        // ArrayList keeps insertion order and allows repeated names, so every add becomes its own
        // form field in this order.
        ArrayList<NameValuePair> nvp= new ArrayList<NameValuePair>();
        nvp.add(new BasicNameValuePair(PARAM_FIELD_API_KEY, "YOUR_API_KEY"));
        nvp.add(new BasicNameValuePair(PARAM_FIELD_API_VERSION, "a.0.9.8.08.20.2016"));
        nvp.add(new BasicNameValuePair("format", "json"));
        nvp.add(new BasicNameValuePair(PARAM_FIELD_TOKEN, inputToken));
        nvp.add(new BasicNameValuePair(PARAM_FIELD_USER_ID, inputUserId));
        nvp.add(new BasicNameValuePair(PARAM_FIELD_FROM_CHAT_USER_TYPE, forChatUserType));
        nvp.add(new BasicNameValuePair(PARAM_FIELD_FROM_CHAT_USER_ID, forChatUserId));
        nvp.add(new BasicNameValuePair(PARAM_FIELD_API_KEY, "YOUR_API_KEY"));
        nvp.add(new BasicNameValuePair(PARAM_FIELD_CHAT_STREAM_ID, channelId));

        url = uriBuilder.build().toString();

        try {
            // postUrl is inherited; if it throws IOException, result stays null and execute
            // returns null.
            result = postUrl(url,nvp,false);
        } catch (IOException ioe) {
            Log.i(TAG, "exception " + ioe);
        }


        if (result == null) {
            Log.i(TAG, "null result from query");
            return null;
        }

        try {
            // Any parse error, including a top-level value that is not a JSON object, is caught
            // and yields null.
            returnObject = (JSONObject) new JSONTokener(result).nextValue();
        } catch (Exception je) {
            Log.i(TAG, "exception is " + je.toString());
            return null;
        }
        return returnObject;    }
}
