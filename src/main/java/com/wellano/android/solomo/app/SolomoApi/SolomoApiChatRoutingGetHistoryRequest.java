/*
 * Fetches a user's existing multi chats by POSTing the api key, version, format, token and user_id
 * to multi_chat/history. It follows the same steps as the other request classes: it builds form
 * pairs, calls the inherited postUrl unsigned, and parses the reply text into a JSONObject. Null
 * is returned when the call throws an IOException, yields no text, or yields text that is not a
 * JSON object.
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

/**
 * This is used to get existing chat routing chats.
 *
 */
public class SolomoApiChatRoutingGetHistoryRequest extends SolomoApiBaseRequest
{
    private static final String TAG="ChatRoutingGetHist";

    /**
     * constructor.
     */
    public SolomoApiChatRoutingGetHistoryRequest()
    {

    }

    public JSONObject execute(String inputUserId, String inputToken)
    {
        String urlString=getBaseUrl()+"multi_chat/history";

        String strResult=null;
        JSONObject returnObject=null;

        // No query parameters are added, so the final URL is the base URL plus the path. The user
        // and token are sent in the POST body.
        Uri.Builder searchUri=Uri.parse(urlString).buildUpon();
        ArrayList<NameValuePair> nameValuePairs=new ArrayList<NameValuePair>();

        // now the normal params
        nameValuePairs.add(new BasicNameValuePair("apikey", "YOUR_API_KEY"));
        nameValuePairs.add(new BasicNameValuePair("ver", "a.0.9.8.08.20.2016"));
        nameValuePairs.add(new BasicNameValuePair  ("format", "json"));
        nameValuePairs.add(new BasicNameValuePair("token", inputToken));
        nameValuePairs.add(new BasicNameValuePair  ("user_id", inputUserId));

        urlString=searchUri.build().toString();
        
        boolean needsSignature=false;
        try
        {
            // IOException is caught and only logged, so the caller sees the failure as a null
            // return.
            strResult=postUrl(urlString, nameValuePairs, needsSignature);
        }
        catch (IOException ioe)
        {
            Log.i(TAG, "exception "+ ioe);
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
                // The reply must start with a JSON object. An array or other value makes the cast
                // throw, and the catch below turns that into null.
                JSONTokener jsonTokener=new JSONTokener(strResult);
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
