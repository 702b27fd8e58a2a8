/*
 * Marks a chat stream as viewed for a chat user by POSTing to chat_streams/mark_as_viewed and
 * returns the reply parsed as a JSONObject, or null on failure. The form body carries the
 * account's id and token, the stream id, the chat user's id and type, and a uuid. A non-null reply
 * is logged in full before parsing.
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

public class SolomoApiChatMarkAsReadRequest extends SolomoApiBaseRequest {
    private static final String TAG = "ApiChatMarkAsRead";

    public SolomoApiChatMarkAsReadRequest() {
    }

    /**
     * The entry point is named executeMarkAsRead, not execute as in the sibling requests.
     * chat_stream_id is sent under the channel_id key.
     */
    public JSONObject executeMarkAsRead(String userId, String token,
                                        String chat_stream_id, String chat_user_id,
                                        String chat_user_type, String uuid) {
        String url = getBaseUrl() + "chat_streams/mark_as_viewed";
        String result = null;
        JSONObject returnObject = null;

        Uri.Builder uriBuilder = Uri.parse(url).buildUpon();

        // The URL is finished before the body is built; nothing is appended, so it is just the
        // endpoint URL.
        url = uriBuilder.build().toString();

        ArrayList<NameValuePair> nvp = new ArrayList<NameValuePair>();
        nvp.add(new BasicNameValuePair("apikey", "YOUR_API_KEY"));
        nvp.add(new BasicNameValuePair("ver", "a.0.9.8.08.20.2016"));
        nvp.add(new BasicNameValuePair("format", "json"));
        nvp.add(new BasicNameValuePair("token", token));
        nvp.add(new BasicNameValuePair("user_id", userId));
        nvp.add(new BasicNameValuePair("channel_id", chat_stream_id));
        nvp.add(new BasicNameValuePair("chat_user_id", chat_user_id));
        nvp.add(new BasicNameValuePair("chat_user_type", chat_user_type));
        nvp.add(new BasicNameValuePair("uuid", uuid));

        try {
            // postUrl is inherited; an IOException is logged and leaves result null.
            result = postUrl(url, nvp, false);
        } catch (IOException ioe) {
            Log.i(TAG, "exception " + ioe);
        }

        if (result == null) {
            Log.i(TAG, "null result from query");
            return null;
        } else {
            Log.i(TAG, result);
        }

        try {
            // A top-level value other than a JSON object, or malformed text, makes this throw, and
            // the method returns null.
            returnObject = (JSONObject) new JSONTokener(result).nextValue();
        } catch (Exception je) {
            Log.i(TAG, "exception is " + je);
            return null;
        }

        return returnObject;
    }
}
