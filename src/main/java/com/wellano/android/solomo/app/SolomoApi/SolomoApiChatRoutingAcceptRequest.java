/*
 * Asks the server, through multi_chat/new, to open a multi chat between one user and one business.
 * The request sends the version, format, api key, token, user_id and business_id as POST form
 * fields. The response text from the inherited postUrl is parsed into a JSONObject. Every failure
 * path returns null instead of throwing: an IOException, a null response, or JSON that is
 * unparseable or not an object.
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
 * Posts a new multi chat request for a business.
 *
 */
public class SolomoApiChatRoutingAcceptRequest extends SolomoApiBaseRequest
{
    private static final String TAG="ChatRoutingAccept";

    /**
     * constructor.
     */
    public SolomoApiChatRoutingAcceptRequest()
    {

    }

    public JSONObject execute(String inputUserId, String inputBusinessId, String inputToken)
    {
        String urlString=getBaseUrl()+"multi_chat/new";

        String strResult=null;
        JSONObject returnObject=null;

        // The builder gets no query parameters, so the URL built from it below is just the base
        // URL plus the path. All the inputs go in the form pairs.
        Uri.Builder searchUri=Uri.parse(urlString).buildUpon();
        ArrayList<NameValuePair> nameValuePairs=new ArrayList<NameValuePair>();

        // now the normal params
        nameValuePairs.add(new BasicNameValuePair("ver", "a.0.9.8.08.20.2016"));
        nameValuePairs.add(new BasicNameValuePair("format", "json"));
        nameValuePairs.add(new BasicNameValuePair("apikey", "YOUR_API_KEY"));
        nameValuePairs.add(new BasicNameValuePair("token", inputToken));
        nameValuePairs.add(new BasicNameValuePair("user_id", inputUserId));
        nameValuePairs.add(new BasicNameValuePair("business_id", inputBusinessId));
        
        urlString=searchUri.build().toString();
        
        boolean needsSignature=false;
        try
        {
            // An IOException is logged and swallowed, which leaves strResult null so the method
            // returns null.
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
                JSONTokener jsonTokener=new JSONTokener(strResult);
                // A reply whose top-level value is not an object fails this cast, and the catch
                // below then leaves returnObject null.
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
