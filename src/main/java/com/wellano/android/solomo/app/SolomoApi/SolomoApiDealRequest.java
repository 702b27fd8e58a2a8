/*
 * Handles two calls on a single deal. executeGetDetails GETs it with every parameter in the query
 * string, and executeRedeemDeal POSTs to its redeem path with every parameter, format included, in
 * the list handed to postUrl. Both append dealId to the inherited base URL path as-is, without
 * encoding. Each logs failures and returns null, or returns the reply parsed with JSONTokener and
 * cast to JSONObject.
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

public class SolomoApiDealRequest extends SolomoApiBaseRequest {

    private static final String TAG = "SolomoApiDealRequest";

    public JSONObject executeGetDetails (String inputUserId, String inputToken, String dealId)
    {
        String url = getBaseUrl();
        // For dealId "42" the path becomes base + deal/42. Note the singular deal here, against
        // deals/ in executeRedeemDeal.
        url += "deal/" + dealId;

        final String myUrl;
        myUrl = Uri.parse(url)
                .buildUpon()
                .appendQueryParameter("apikey", "YOUR_API_KEY")
                .appendQueryParameter("ver",    "a.0.9.8.08.20.2016")
                .appendQueryParameter("format", "json")
                .appendQueryParameter("token",  inputToken)
                .appendQueryParameter("user_id", inputUserId)
                .build()
                .toString();

        String jsonString = null;
        try {
            jsonString = getUrl(myUrl, false) ;
        } catch(IOException ioe) {
            Log.i(TAG, "exception " + ioe);
        }

        // prepare return object
        JSONObject jString = null;

        // Reached with null either when getUrl threw, which was logged above, or when it returned
        // nothing; no parse is attempted.
        if( jsonString == null ) {
            Log.i(TAG, "null result from query");
            return null;
        } else {
            // convert string to JSONObject
            try {
                JSONObject jObject = (JSONObject) new JSONTokener(jsonString).nextValue();
                jString = jObject ;
            } catch(Exception je) {
                Log.i(TAG, "exception is " + je.toString());
                return null;
            }
        }
        return jString;
    }


    public JSONObject executeRedeemDeal (String inputUserId, String inputToken, String dealId)
    {
        String url = getBaseUrl();
        // For dealId "42" the path becomes base + deals/42/redeem.
        url += "deals/" + dealId +"/redeem";

        // The builder gets no query parameters, so url is only the rebuilt path. Unlike the
        // favorite-list mutations, format is sent in the POST list here instead of the URL.
        Uri.Builder EndpointBuilder = Uri.parse(url).buildUpon() ;

        ArrayList<NameValuePair> urlParameters = new ArrayList<NameValuePair>();
        urlParameters.add(new BasicNameValuePair("apikey", "YOUR_API_KEY"));
        urlParameters.add(new BasicNameValuePair("ver",    "a.0.9.8.08.20.2016"));
        urlParameters.add(new BasicNameValuePair("token",  inputToken));
        urlParameters.add(new BasicNameValuePair("user_id",  inputUserId));
        urlParameters.add(new BasicNameValuePair("format",  "json"));

        url =  EndpointBuilder.build().toString();

        String jsonString = null;
        try {
            // An IOException leaves jsonString null, and the next check reports that as a null
            // return.
            jsonString = postUrl(url, urlParameters, false) ;
        } catch(IOException ioe) {
            Log.i(TAG, "exception " + ioe);
        }

        // prepare return object
        JSONObject jString = null;

        if( jsonString == null ) {
            Log.i(TAG, "null result from query");
            return null;
        } else {
            // convert string to JSONObject
            try {
                // A reply that is valid JSON but not an object fails the cast and is caught here
                // too, so the method returns null.
                JSONObject jObject = (JSONObject) new JSONTokener(jsonString).nextValue();
                jString = jObject ;
            } catch(Exception je) {
                Log.i(TAG, "exception is " + je.toString());
                return null;
            }
        }
        return jString;

    }


}
