/*
 * Creates a group chat stream and subscribes users to it by POSTing to
 * chat_streams/create_and_subscribe, returning the reply parsed as a JSONObject or null on
 * failure. The creator's chat id and type, the group name and the stream id are single form
 * fields. The other members are sent as repeated other_user_ids[] and other_user_types[] fields
 * built from two parallel arrays.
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

public class SolomoApiChatMakeGroupRequest extends SolomoApiBaseRequest {
    private static final String TAG = "ChatMakeGroupRequest";

    public SolomoApiChatMakeGroupRequest() {

    }

    /**
     * fromChatUserId and fromChatUserType describe the creating chat user. toChatUserId and
     * toChatUserType list the other members position by position, and channelId and groupName are
     * sent as chat_stream_id and group_name.
     */
    public JSONObject execute(String inputUserId, String inputToken,
                              String fromChatUserId, String fromChatUserType,
                              String[] toChatUserId, String[] toChatUserType,
                              String channelId, String groupName) {
        final String PARAM_FIELD_TOKEN = "token";
        final String PARAM_FIELD_USER_ID = "user_id";
        final String PARAM_FIELD_API_KEY = "apikey";
        final String PARAM_FIELD_FROM_CHAT_USER_ID = "this_chat_user_id";
        final String PARAM_FIELD_FROM_CHAT_USER_TYPE = "this_chat_user_type";
        // The [] suffix lets the same key repeat once for each array element in the form body.
        final String PARAM_FIELD_OTHER_CHAT_USER_IDS = "other_user_ids[]";
        final String PARAM_FIELD_OTHER_CHAT_USER_TYPES = "other_user_types[]";
        final String PARAM_FIELD_CHAT_STREAM_ID = "chat_stream_id";
        final String PARAM_FIELD_GROUP_NAME = "group_name";

        String url = getBaseUrl() + "chat_streams/create_and_subscribe";
        String result = null;
        JSONObject returnObject = null;

        Uri.Builder uriBuilder = Uri.parse(url).buildUpon();

        ArrayList<NameValuePair> nvp = new ArrayList<NameValuePair>();
        nvp.add(new BasicNameValuePair(PARAM_FIELD_API_KEY, "YOUR_API_KEY"));
        nvp.add(new BasicNameValuePair("ver", "a.0.9.8.08.20.2016"));
        nvp.add(new BasicNameValuePair("format", "json"));
        nvp.add(new BasicNameValuePair(PARAM_FIELD_TOKEN, inputToken));
        nvp.add(new BasicNameValuePair(PARAM_FIELD_USER_ID, inputUserId));
        nvp.add(new BasicNameValuePair(PARAM_FIELD_FROM_CHAT_USER_TYPE, fromChatUserType));
        nvp.add(new BasicNameValuePair(PARAM_FIELD_FROM_CHAT_USER_ID, fromChatUserId));
        nvp.add(new BasicNameValuePair(PARAM_FIELD_GROUP_NAME, groupName));
        nvp.add(new BasicNameValuePair(PARAM_FIELD_CHAT_STREAM_ID,channelId));
        // All ids are added first, then all types, so the only link between an id and its type is
        // their position in the two lists. For example, ids {"7","9"} with types {"a","b"} give
        // other_user_ids[]=7, other_user_ids[]=9, other_user_types[]=a, other_user_types[]=b. An
        // empty array adds no pairs, and a null array throws NullPointerException here, before any
        // request is sent.
        for (String id : toChatUserId)
            nvp.add(new BasicNameValuePair(PARAM_FIELD_OTHER_CHAT_USER_IDS, id));
        for(String type : toChatUserType)
            nvp.add(new BasicNameValuePair(PARAM_FIELD_OTHER_CHAT_USER_TYPES, type));

        url = uriBuilder.build().toString();

        try {
            result = postUrl(url, nvp, false);
            // This logs the raw response body when postUrl returns, including when it returns
            // null.
            Log.i("Chat","Url make group: " + result);
        } catch (IOException ioe) {
            Log.i(TAG, "exception " + ioe);
        }


        // result is null either because postUrl returned null or because it threw the IOException
        // logged above.
        if (result == null) {
            Log.i(TAG, "null result from query");
            return null;
        }

        try {
            // The cast requires a top-level JSON object; anything else, or malformed text, is
            // caught and becomes null.
            returnObject = (JSONObject) new JSONTokener(result).nextValue();
        } catch (Exception je) {
            Log.i(TAG, "exception is " + je.toString());
            return null;
        }
        return returnObject;
    }
}
