/*
 * Sends two kinds of chat calls to the server and returns each reply as a JSONObject. executeSave
 * copies one outgoing message, field by field, from an EventSendMessageCommand into form pairs and
 * POSTs them to chat_messages/send_it. executeGetTime fetches util/timestamp with a plain GET.
 * Both use getBaseUrl, postUrl and getUrl inherited from SolomoApiBaseRequest and never throw to
 * the caller. An IOException, a null response, unparseable text, or a top-level value that is not
 * an object all end in a null return, so callers must check for null.
 */
package com.wellano.android.solomo.app.SolomoApi;

import android.net.Uri;
import android.util.Log;

import com.wellano.android.solomo.app.Events.EventSendMessageCommand;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SolomoApiChatRequest extends SolomoApiBaseRequest
{
    private static final String TAG="ChatSaveRequest";
    
    // parms
    private static final String PARAM_FIELD_SHARE_ID="s_id";
    /**
     * These keys name the form fields of the send request. The five share keys are sent only when
     * the matching command field is non-null; the other keys are always added.
     */
    private static final String PARAM_FIELD_SHARE_TYPE="s_type";
    private static final String PARAM_FIELD_EXTRA1="field1";
    private static final String PARAM_FIELD_EXTRA2="field2";
    private static final String PARAM_FIELD_EXTRA3="field3";
    private static final String PARAM_FIELD_CHAT_USER_ID="chat_user_id";
    private static final String PARAM_FIELD_CHAT_USER_TYPE="chat_user_type";
    /**
     * The command's channel id goes out under the key stream_id.
     */
    private static final String PARAM_FIELD_CHANNEL_ID="stream_id";
    private static final String PARAM_FIELD_MSG_BODY="content";
    private static final String PARAM_FIELD_MSG_TYPE="type";
    private static final String PARAM_FIELD_LOCAL_ID="local_id";
    private static final String PARAM_FIELD_UUID="uuid";

    
    /**
     * constructor.
     */
    public SolomoApiChatRequest()
    {
    }

    /**     
     *  execute the request
     */
    public JSONObject executeSave(EventSendMessageCommand in_eventSendMessageCommand)
    {
        String urlString=getBaseUrl()+"chat_messages/send_it";

        String strResult=null;
        JSONObject returnObject=null;

        // Parsing and rebuilding adds nothing to the URL, because every message field travels in
        // the POST body rather than the query string.
        Uri savedSearchUri=Uri.parse(urlString).buildUpon()
        .build();
        urlString=savedSearchUri.toString();
        
        // Pairs are passed to postUrl in the order they are added, with local_id at the front.
        // String.valueOf turns the local id into text whatever its type.
        ArrayList<NameValuePair> nameValuePairs=new ArrayList<NameValuePair>();
        
        // very first step is local id...
        nameValuePairs.add(new BasicNameValuePair(PARAM_FIELD_LOCAL_ID, String.valueOf(in_eventSendMessageCommand.mLocalId)));
        
        // now the normal params
        nameValuePairs.add(new BasicNameValuePair("apikey", "YOUR_API_KEY")); 
        // ver and format are fixed strings that are the same in every request class here. Asking
        // for json matches the JSONTokener parse at the end of the method.
        nameValuePairs.add(new BasicNameValuePair("ver", "a.0.9.8.08.20.2016"));
        nameValuePairs.add(new BasicNameValuePair("format", "json"));
        nameValuePairs.add(new BasicNameValuePair("token", in_eventSendMessageCommand.mToken));
        nameValuePairs.add(new BasicNameValuePair("user_id", in_eventSendMessageCommand.mUserId));
        nameValuePairs.add(new BasicNameValuePair(PARAM_FIELD_MSG_BODY, in_eventSendMessageCommand.mMessageBody));
        nameValuePairs.add(new BasicNameValuePair(PARAM_FIELD_MSG_TYPE, in_eventSendMessageCommand.mMessageType));
        nameValuePairs.add(new BasicNameValuePair(PARAM_FIELD_CHAT_USER_ID, in_eventSendMessageCommand.mChatUserId));
        nameValuePairs.add(new BasicNameValuePair(PARAM_FIELD_CHAT_USER_TYPE, in_eventSendMessageCommand.mChatUserType));
        nameValuePairs.add(new BasicNameValuePair(PARAM_FIELD_CHANNEL_ID, in_eventSendMessageCommand.mChannelId));
        
        // uuid stuff
        nameValuePairs.add(new BasicNameValuePair(PARAM_FIELD_UUID, in_eventSendMessageCommand.mUUID));

        // pubnub flag
        nameValuePairs.add(new BasicNameValuePair("pubnub", "1"));
        // The uuid pair is already added above, even when it is null or empty. This check only
        // picks which log line is written and never stops the send.
        if (null==in_eventSendMessageCommand.mUUID || 0==in_eventSendMessageCommand.mUUID.length())
        {
            Log.i(TAG, "error if this shows up, temp remove me");
        }
        else
        {
            Log.i(TAG, "temp-debug:sending message to mi server with uuid:"+in_eventSendMessageCommand.mUUID);
        }

        // optional share params
        if (null!=in_eventSendMessageCommand.mShareId)
            nameValuePairs.add(new BasicNameValuePair(PARAM_FIELD_SHARE_ID, in_eventSendMessageCommand.mShareId));
        // Each share field is checked on its own, so the server can receive any subset of the
        // five. For example, a share id with no share type.
        if (null!=in_eventSendMessageCommand.mShareType)
            nameValuePairs.add(new BasicNameValuePair(PARAM_FIELD_SHARE_TYPE, in_eventSendMessageCommand.mShareType));
        if (null!=in_eventSendMessageCommand.mShareParam1)
            nameValuePairs.add(new BasicNameValuePair(PARAM_FIELD_EXTRA1, in_eventSendMessageCommand.mShareParam1));
        if (null!=in_eventSendMessageCommand.mShareParam2)
            nameValuePairs.add(new BasicNameValuePair(PARAM_FIELD_EXTRA2, in_eventSendMessageCommand.mShareParam2));
        if (null!=in_eventSendMessageCommand.mShareParam3)
            nameValuePairs.add(new BasicNameValuePair(PARAM_FIELD_EXTRA3, in_eventSendMessageCommand.mShareParam3));
        
        // Every call in these request classes passes false here.
        boolean needsSignature=false;
        try
        {
            // An IOException is only logged. strResult then stays null, and the null branch below
            // decides the return value.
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
                // nextValue reads the first JSON value in the body. If that value is an array or a
                // bare string, the cast throws ClassCastException, and the broad catch turns it
                // into a null return, the same as a syntax error.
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
  
    /**
     * Takes no arguments and sends no parameters, not even the api key or token. It uses GET
     * instead of POST and parses the reply the same way as executeSave, returning null on any
     * failure.
     */
    public JSONObject executeGetTime()
    {
        String urlString=getBaseUrl()+"util/timestamp";

        String strResult=null;
        JSONObject returnObject=null;

        Uri savedSearchUri=Uri.parse(urlString).buildUpon()
        .build();
        urlString=savedSearchUri.toString();
        try
        {
            boolean needsSignature = false;
            strResult=getUrl(urlString, needsSignature);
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
