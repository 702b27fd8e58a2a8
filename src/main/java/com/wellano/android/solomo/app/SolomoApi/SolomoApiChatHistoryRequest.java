/*
 * Fetches the signed-in user's chat message history with a GET request and returns the reply
 * parsed as a JSONObject, or null on failure. The query carries the api key, version, format,
 * token and user id, and the endpoint is the base URL plus chat_messages/history.
 */
package com.wellano.android.solomo.app.SolomoApi;

import android.net.Uri;
import android.util.Log;

import org.json.JSONObject;
import org.json.JSONTokener;

public class SolomoApiChatHistoryRequest extends SolomoApiBaseRequest {
    private static final String TAG = "ChatHistoryRequest";

    private static final String PARAM_FIELD_TOKEN = "token";
    private static final String PARAM_FIELD_USER_ID = "user_id";

    public SolomoApiChatHistoryRequest() {

    }

    /**
     * inputId is sent as user_id and inputToken as token.
     */
    public JSONObject execute(String inputId, String inputToken, long lastUpdated) {
        String url = getBaseUrl() + "chat_messages/history";

        String result = null;
        JSONObject returnObject = null;

        Uri.Builder uriBuilder = Uri.parse(url).buildUpon()
                .appendQueryParameter("apikey", "YOUR_API_KEY")
                .appendQueryParameter("ver", "a.0.9.8.08.20.2016")
                .appendQueryParameter("format", "json")
                .appendQueryParameter(PARAM_FIELD_TOKEN, inputToken)
                .appendQueryParameter(PARAM_FIELD_USER_ID, inputId);

        url = uriBuilder.build().toString();

        Log.i(TAG, "Chat history request started");
        try {
            // The catch takes any Exception, not just IOException, so a runtime failure inside
            // getUrl also ends in a null result instead of propagating. The finally block logs
            // completion on both paths.
            result = getUrl(url, false);
        } catch (Exception ioe) {
            Log.i(TAG, "exception " + ioe);
        } finally {
            Log.i(TAG, "Chat history request finished");
        }

        // This null return is silent; only a thrown exception was logged above.
        if (result == null) {
            return null;
        }

        try {
            // Any parse failure, or a top-level JSON value that is not an object, returns null.
            returnObject = (JSONObject) new JSONTokener(result).nextValue();
        } catch (Exception je) {
            Log.i(TAG, "exception is " + je.toString());
            return null;
        }
        return returnObject;
    }
}
