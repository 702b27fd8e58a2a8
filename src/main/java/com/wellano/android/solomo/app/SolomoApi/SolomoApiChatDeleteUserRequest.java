/*
 * Asks the server to remove another chat user from a channel with a GET request and returns the
 * reply parsed as a JSONObject, or null if fetching or parsing fails. Every field, including the
 * api key and token, travels in the URL query rather than a request body. The endpoint URL comes
 * from a string resource read through the inherited mAppContext, so execute needs that context to
 * be non-null.
 */
package com.wellano.android.solomo.app.SolomoApi;

import android.net.Uri;
import android.util.Log;

import java.io.IOException;

import org.json.JSONObject;
import org.json.JSONTokener;

public class SolomoApiChatDeleteUserRequest extends SolomoApiBaseRequest {
    private static final String TAG = "DeleteUserChat";

    public SolomoApiChatDeleteUserRequest() {

    }

    /**
     * inputUserId and inputToken identify the signed-in account, chatUserId and chatUserType the
     * chat user doing the removal, and otherUserChatId and otherUserChatType the one being
     * removed.
     */
    public JSONObject execute(String inputUserId, String inputToken,
                              String channelId, String chatUserId,
                              String chatUserType, String otherUserChatId,
                              String otherUserChatType) {
        final String PARAM_FIELD_CHANNEL_ID = "channel_id";
        final String PARAM_FIELD_USER_ID = "user_id";
        final String PARAM_FIELD_TOKEN = "token";
        final String PARAM_FIELD_SENDER = "chat_user_id";
        final String PARAM_FIELD_R_OR_B = "chat_user_type";
        // The removed user's id and type go out under the expungee_chat_user_id and
        // expungee_chat_user_type keys.
        final String PARAM_FIELD_REMOVED_USER = "expungee_chat_user_id";
        final String PARAM_FIELD_ROLE_ID = "expungee_chat_user_type";


        String url = mAppContext.getString(com.wellano.android.solomo.app.R.string.chat_expunge_from_chat_url);
        String result = null;
        JSONObject returnObject = null;

        Uri.Builder uriBuilder = Uri.parse(url).buildUpon();

        // Uri.Builder percent-encodes each value, so ids or tokens with reserved characters such
        // as & or = do not split into extra parameters.
        url = uriBuilder.appendQueryParameter("apikey", "YOUR_API_KEY")
                .appendQueryParameter(PARAM_FIELD_CHANNEL_ID, channelId)
                .appendQueryParameter(PARAM_FIELD_USER_ID, inputUserId)
                .appendQueryParameter(PARAM_FIELD_SENDER,chatUserId)
                .appendQueryParameter(PARAM_FIELD_R_OR_B,chatUserType)
                .appendQueryParameter(PARAM_FIELD_REMOVED_USER,otherUserChatId)
                .appendQueryParameter(PARAM_FIELD_ROLE_ID,otherUserChatType)
                .appendQueryParameter(PARAM_FIELD_TOKEN, inputToken)
                .build()
                .toString();
        // Only the path is logged; the query carries the api key and token
        Log.i("Chat", "Url delete user: " + Uri.parse(url).getPath());

        try {
            // getUrl is inherited; a thrown IOException is only logged, which leaves result null
            // and leads to the null return below.
            result = getUrl(url, false);
        } catch (IOException ioe) {
            Log.i(TAG, "exception " + ioe);
        }

        if (result == null) {
            Log.i(TAG, "null result from query");
            return null;
        }

        try {
            // If the body is valid JSON whose top-level value is not an object, the cast throws,
            // and the catch returns null just as it does for malformed text.
            returnObject = (JSONObject) new JSONTokener(result).nextValue();
        } catch (Exception je) {
            Log.i(TAG, "exception is " + je.toString());
            return null;
        }
        return returnObject;
    }

}
