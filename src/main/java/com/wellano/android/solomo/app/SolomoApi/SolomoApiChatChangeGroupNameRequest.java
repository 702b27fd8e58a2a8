/*
 * Renames a chat group by POSTing to chat_streams/rename_group and returns the server's reply
 * parsed as a JSONObject, or null when the request or the parse fails. The body starts with fixed
 * apikey, ver and format pairs and then adds one pair for each entry of the caller's map. The
 * public PARAM_FIELD constants name the keys a caller can put in that map.
 */
package com.wellano.android.solomo.app.SolomoApi;

import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SolomoApiChatChangeGroupNameRequest extends SolomoApiBaseRequest {
    private static final String TAG = "ChatChangeChName";

    /**
     * Public so callers can use them as map keys for execute; nothing in this class reads them.
     */
    public static final String PARAM_FIELD_TOKEN = "token";
    public static final String PARAM_FIELD_USER_ID = "user_id";
    public static final String PARAM_FIELD_CHAT_USER_ID = "chat_user_id";
    public static final String PARAM_FIELD_CHAT_USER_TYPE = "chat_user_type";
    public static final String PARAM_FIELD_CHAT_STREAM_ID = "channel_id";
    public static final String PARAM_FIELD_GROUP_NAME = "group_name";

    public SolomoApiChatChangeGroupNameRequest(){
    }

    public JSONObject execute(HashMap<String,String> parameters)
    {
        String url = getBaseUrl() + "chat_streams/rename_group";

        String result = null;
        JSONObject returnObject = null;

        Uri.Builder uriBuilder = Uri.parse(url).buildUpon();

        // format=json goes in the URL query as well as in the body, so the POST target is the
        // endpoint URL plus ?format=json.
        uriBuilder.appendQueryParameter("format", "json");

        ArrayList<NameValuePair> nvp= new ArrayList<NameValuePair>();
        nvp.add(new BasicNameValuePair("apikey", "YOUR_API_KEY"));
        nvp.add(new BasicNameValuePair("ver", "a.0.9.8.08.20.2016"));
        nvp.add(new BasicNameValuePair("format", "json"));

        // Caller-supplied request fields
        for (Map.Entry<String, String> entry : parameters.entrySet()) {
            // HashMap gives no iteration order, so these pairs follow the fixed three in no set
            // order. A map key equal to a fixed field, such as format, adds a second pair instead
            // of replacing the first.
            nvp.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
        }

        url = uriBuilder.build().toString();

        try {
            result = postUrl(url,nvp,false);
        } catch (IOException ioe) {
            Log.i(TAG, "exception " + ioe);
        }

        // Reached when postUrl returned null or threw the IOException logged above.
        if (result == null) {
            Log.i(TAG, "null result from query");
            return null;
        }

        try {
            // nextValue yields whatever JSON value the text starts with, so a top-level array or
            // string makes the cast throw ClassCastException; the broad catch turns that into null
            // as well.
            returnObject = (JSONObject) new JSONTokener(result).nextValue();
        } catch (Exception je) {
            Log.i(TAG, "exception is " + je.toString());
            return null;
        }
        return returnObject;    }
}
