/*
 * Looks up a chat message by its uuid, POSTing the uuid and the session token to
 * chat_messages/identifyuuid and returning the reply parsed as a JSONObject, or null on failure.
 * Unlike the other chat requests, the body carries no user_id, only the api key, version, format,
 * token and uuid.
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

public class SolomoApiChatMessageIdentify extends SolomoApiBaseRequest {
    private static final String TAG = "ChatMessageId";

    public SolomoApiChatMessageIdentify() {
    }

    /**
     * uuid is sent as the uuid field and inputToken as token.
     */
    public JSONObject execute(String uuid, String inputToken) {
        final String PARAM_FIELD_TOKEN = "token";
        final String PARAM_FIELD_API_KEY = "apikey";
        final String PARAM_FIELD_UUID = "uuid";

        String url = getBaseUrl() + "chat_messages/identifyuuid";
        String result = null;
        JSONObject returnObject = null;

        // Nothing is appended to the builder, so the URL built below is the endpoint URL itself.
        Uri.Builder uriBuilder = Uri.parse(url).buildUpon();

        ArrayList<NameValuePair> nvp = new ArrayList<NameValuePair>();
        nvp.add(new BasicNameValuePair(PARAM_FIELD_API_KEY, "YOUR_API_KEY"));
        nvp.add(new BasicNameValuePair("ver", "a.0.9.8.08.20.2016"));
        nvp.add(new BasicNameValuePair("format", "json"));
        nvp.add(new BasicNameValuePair(PARAM_FIELD_TOKEN, inputToken));
        nvp.add(new BasicNameValuePair(PARAM_FIELD_UUID, uuid));

        url = uriBuilder.build().toString();

        try {
            // postUrl comes from SolomoApiBaseRequest; an IOException is logged and leaves result
            // null, which gives the null return below.
            result = postUrl(url, nvp, false);
        } catch (IOException ioe) {
            Log.i(TAG, "exception " + ioe);
        }

        if (result == null) {
            Log.i(TAG, "null result from query");
            return null;
        }

        try {
            // The reply must be a top-level JSON object; any other JSON value or malformed text is
            // caught and turned into null.
            returnObject = (JSONObject) new JSONTokener(result).nextValue();
        } catch (Exception je) {
            Log.i(TAG, "exception is " + je.toString());
            return null;
        }
        return returnObject;
    }
}
