/*
 * Asks the server to add a chat user to a business's group chat by POSTing to
 * chat_streams/join_group and returns the reply parsed as a JSONObject, or null on failure. The
 * request carries the account's id and token, the chat user's id and type, and the business id,
 * all as form fields.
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

public class SolomoApiChatJoinBusinessGroupRequest extends SolomoApiBaseRequest {
    private static final String TAG = "ChatJoinBusinessGroup";

    public SolomoApiChatJoinBusinessGroupRequest(){
    }

    /**
     * inputUserId and inputToken identify the account; fromChatUserId and fromChatUserType name
     * the chat user who joins; businessId picks the business whose group is joined.
     */
    public JSONObject execute(String inputUserId, String inputToken,
                                     String fromChatUserId, String fromChatUserType,
                                     String businessId)
    {

        final String PARAM_FIELD_TOKEN = "token";
        final String PARAM_FIELD_USER_ID = "user_id";
        final String PARAM_FIELD_API_KEY = "apikey";
        // The from arguments are sent under for_chat_user_id and for_chat_user_type, so callers
        // should not expect a from_ key on the server side.
        final String PARAM_FIELD_FROM_CHAT_USER_ID = "for_chat_user_id";
        final String PARAM_FIELD_FROM_CHAT_USER_TYPE = "for_chat_user_type";
        final String PARAM_FIELD_BUSINESS_ID = "business_id";

        String url = getBaseUrl() + "chat_streams/join_group";
        String result = null;
        JSONObject returnObject = null;

        // No query parameters are added; the form body carries every field.
        Uri.Builder uriBuilder = Uri.parse(url).buildUpon();

        ArrayList<NameValuePair> nvp= new ArrayList<NameValuePair>();
        nvp.add(new BasicNameValuePair(PARAM_FIELD_API_KEY, "YOUR_API_KEY"));
        nvp.add(new BasicNameValuePair("ver", "a.0.9.8.08.20.2016"));
        nvp.add(new BasicNameValuePair("format", "json"));
        nvp.add(new BasicNameValuePair(PARAM_FIELD_TOKEN, inputToken));
        nvp.add(new BasicNameValuePair(PARAM_FIELD_USER_ID, inputUserId));
        nvp.add(new BasicNameValuePair(PARAM_FIELD_FROM_CHAT_USER_TYPE, fromChatUserType));
        nvp.add(new BasicNameValuePair(PARAM_FIELD_FROM_CHAT_USER_ID, fromChatUserId));
        nvp.add(new BasicNameValuePair(PARAM_FIELD_BUSINESS_ID, businessId));

        url = uriBuilder.build().toString();

        try {
            // An IOException from the inherited postUrl is logged and leaves result null, turning
            // into the null return below.
            result = postUrl(url,nvp,false);
        } catch (IOException ioe) {
            Log.i(TAG, "exception " + ioe);
        }


        if (result == null) {
            Log.i(TAG, "null result from query");
            return null;
        }

        try {
            // A reply whose top-level JSON value is not an object, or that is not JSON at all,
            // makes this throw and the method return null.
            returnObject = (JSONObject) new JSONTokener(result).nextValue();
        } catch (Exception je) {
            Log.i(TAG, "exception is " + je.toString());
            return null;
        }
        return returnObject;
    }
}
