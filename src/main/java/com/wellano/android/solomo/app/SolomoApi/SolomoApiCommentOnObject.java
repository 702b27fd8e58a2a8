/*
 * Creates or joins the chat stream attached to an object, such as something a user comments on, by
 * POSTing to chat_streams/comment_create_or_join. The request sends the api key, version, format,
 * token and user_id, the object's type and id, and the chat user's type and id, all as form
 * fields. It reuses the inherited postUrl without a signature and parses the reply into a
 * JSONObject. Null is returned on an IOException, a null reply, or text that is not a JSON object.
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

public class SolomoApiCommentOnObject extends SolomoApiBaseRequest
{
    private static final String TAG="ApiComment";

    /**
     * Unlike the private keys in the other request classes, these field names are public.
     */
    public static final String PARAM_FIELD_USER_ID = "user_id";
    public static final String PARAM_FIELD_OBJECT_TYPE = "object_type";
    public static final String PARAM_FIELD_OBJECT_ID = "object_id";
    public static final String PARAM_FIELD_CHAT_USER_TYPE = "chat_user_type";
    public static final String PARAM_FIELD_CHAT_USER_ID = "chat_user_id";
    
    public SolomoApiCommentOnObject()
    {
    }
    
    /**
     * The argument order differs from the order the pairs are sent in. objectId comes before
     * objectType here, but the type is added first, so callers must match arguments by name rather
     * than by position.
     */
    public JSONObject execute(String token, // aka token
                              String userId, // aka id
                              String chatUserId, // aka chat_user_id
                              String chatUserType, // aka chat_user_type
                              String objectId, /* aka: object_id */
                              String objectType /* aka object_type */)
    {
        // Despite the create-or-join name, the method sends one POST. Any distinction between
        // creating and joining happens on the server and shows only in the returned JSON.
        String urlString=getBaseUrl()+"chat_streams/comment_create_or_join";

        String strResult=null;
        JSONObject returnObject=null;

        Uri searchUri=Uri.parse(urlString).buildUpon() .build();
        urlString=searchUri.toString();

        ArrayList<NameValuePair> nameValuePairs=new ArrayList<NameValuePair>();

        nameValuePairs.add(new BasicNameValuePair("apikey", "YOUR_API_KEY"));

        // mi parms
        nameValuePairs.add(new BasicNameValuePair("ver", "a.0.9.8.08.20.2016"));
        nameValuePairs.add(new BasicNameValuePair  ("format", "json"));
        nameValuePairs.add(new BasicNameValuePair("token", token));
        nameValuePairs.add(new BasicNameValuePair(PARAM_FIELD_USER_ID, userId));
        // object info
        nameValuePairs.add(new BasicNameValuePair(PARAM_FIELD_OBJECT_TYPE, objectType));
        // Every argument is added unconditionally, including any that are null. No field here is
        // optional.
        nameValuePairs.add(new BasicNameValuePair(PARAM_FIELD_OBJECT_ID, objectId));
        // the other 2 for chat this object in
        nameValuePairs.add(new BasicNameValuePair(PARAM_FIELD_CHAT_USER_TYPE, chatUserType));
        // The chat user id and type go out with the object fields in the same request.
        nameValuePairs.add(new BasicNameValuePair(PARAM_FIELD_CHAT_USER_ID, chatUserId));
        

        boolean needsSignature=false;
        try
        {
            // An IOException is only logged. strResult stays null, which makes the method return
            // null below.
            strResult=postUrl(urlString, nameValuePairs, needsSignature);
        }
        catch (IOException ioe)
        {
            Log.i(TAG, "IOException of "+ ioe);
        }
        
        if (null==strResult)
        {
            Log.i(TAG, "null result from query");
            returnObject=null;
        }
        else
        {
            try
            {
                JSONTokener jsonTokener=new JSONTokener(strResult);
                // If the body's first value is an array or a plain value, the cast throws
                // ClassCastException, and the broad catch leaves returnObject null.
                returnObject=(JSONObject) jsonTokener.nextValue();
            }
            catch (Exception je)
            {
                Log.i(TAG, "exception is "+ je.toString());
            }
        }
        return returnObject;
    }
}
