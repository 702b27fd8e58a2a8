/*
 * Reports a checkin to the server by POSTing to checkin. The request carries the user and token,
 * three device fields from inherited getters, and, when supplied, the location and two journal
 * statistics strings. The required fields are always added first and the optional ones after. The
 * reply text from postUrl is parsed into a JSONObject, and any IOException, null reply or parse
 * failure gives a null return rather than an exception.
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

public class SolomoApiCheckinVersion extends SolomoApiBaseRequest
{
    private static final String TAG="SolomoApiCheckinVersion";
    private static final String PARAM_FIELD_USER_ID="user_id";
    private static final String PARAM_FIELD_PUBNUB_JOURNALS="pubnub_journals";
    private static final String PARAM_FIELD_PHOTO_JOURNALS="photo_journals";
    
    public SolomoApiCheckinVersion()
    {
    }
    
    /**
     * userId and token are always sent. lat and lng count only together, and the two stats strings
     * may each be null, in which case their field is left out.
     */
    public JSONObject execute(String userId, // aka id
                              String token, // aka token
                              String lat, String lng,
                              String pubnubStats, // can be null
                              String photoStats) // can be null
    {
        String urlString=getBaseUrl()+"checkin";

        String strResult=null;
        JSONObject returnObject=null;

        Uri searchUri=Uri.parse(urlString).buildUpon() .build();
        urlString=searchUri.toString();
        
        ArrayList<NameValuePair> nameValuePairs=new ArrayList<NameValuePair>();
        
        // mi parms
        nameValuePairs.add(new BasicNameValuePair("apikey", "YOUR_API_KEY"));
        nameValuePairs.add(new BasicNameValuePair("ver", "a.0.9.8.08.20.2016"));
        nameValuePairs.add(new BasicNameValuePair  ("format", "json"));
        nameValuePairs.add(new BasicNameValuePair("token", token));
        nameValuePairs.add(new BasicNameValuePair(PARAM_FIELD_USER_ID, userId));
        // device info
        nameValuePairs.add(new BasicNameValuePair  ("device_type", getDeviceType()));
        // Device type, uuid and version come from inherited getters, so every checkin carries
        // these fields without the caller supplying them.
        nameValuePairs.add(new BasicNameValuePair  ("device_uuid", getDeviceUUID()));
        nameValuePairs.add(new BasicNameValuePair  ("device_version", getDeviceVersion()));

        // OK, now the optional parms
        // they had better be valid
        if (null!=lat && null!=lng)
        {
            // Location is all or nothing. If either lat or lng is null, neither field is sent, so
            // the server never gets half a coordinate.
            nameValuePairs.add(new BasicNameValuePair  ("lat", lat));
            nameValuePairs.add(new BasicNameValuePair  ("lng", lng));
        }
        
        if (null!=pubnubStats)
        {
            // The stats strings are passed through as given; nothing here checks or formats their
            // content.
            nameValuePairs.add(new BasicNameValuePair(PARAM_FIELD_PUBNUB_JOURNALS, pubnubStats));
        }
        
        if (null!=photoStats)
        {
            nameValuePairs.add(new BasicNameValuePair(PARAM_FIELD_PHOTO_JOURNALS, photoStats));
        }
        
        boolean needsSignature=false;
        try
        {
            // A thrown IOException is only logged, leaving strResult null so the method falls
            // through to a null return.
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
                // A top-level JSON value that is not an object makes this cast throw, and the
                // catch turns that into a null return.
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
