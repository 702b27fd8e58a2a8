package com.wellano.android.solomo.app.SolomoApi;

import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Updates one deal through the updateandroid path with a POST and returns the JSON reply, or null
 * on failure.
 */
public class SolomoApiBusinessDealUpdate extends SolomoApiBaseRequest {
    private static final String TAG = "BizDealUpdate";
    public static final String PARAM_FIELD_TOKEN = "token";


    /**
     * id goes into the path unencoded; params must not be null.
     */
    public JSONObject execute(String id, HashMap<String, String> params) {

        //start building the url string
        String url = getBaseUrl() + "deal/" + id + "/updateandroid";

        String result = null;
        // Starting at null matters because the parse catch below does not reset it, so a failed
        // parse still returns null.
        JSONObject returnObject = null;
        Uri parsedUri = Uri.parse(url);
        // use a Uri Builder to deal with adding of the query params to the base URI
        Uri.Builder builder = parsedUri.buildUpon();
  // add the format to the url
        builder.appendQueryParameter( "format", "json" );
        ArrayList<NameValuePair> nvp = new java.util.ArrayList<NameValuePair>();
        // add the api key and version to the post params
        nvp.add(new BasicNameValuePair("apikey", "YOUR_API_KEY" ));
        // Only format stays in the query string; the key, version and caller fields go in the POST
        // body.
        nvp.add(new BasicNameValuePair("ver", "a.0.9.8.08.20.2016" ));

        // add in the expected params
        for ( Map.Entry<?, ?> thisentry : params.entrySet() ) {
            // Caller fields follow the fixed ones in HashMap order.
            nvp.add(new BasicNameValuePair((String) thisentry.getKey(),(String) thisentry.getValue()));
        }
        // build the url
        url = builder.build().toString();
        try {
            // do the network query
            result = postUrl(url, nvp, false);

        } catch (IOException ioe) {
            Log.i(TAG, "exception " + ioe);
        }

        // process the json result
        if (result == null) {
            Log.i(TAG, "null result from query");
            returnObject = null;
        } else {
            try {
                // A reply that is not a JSON object fails the cast and leaves returnObject null.
                returnObject = (JSONObject) new JSONTokener(result).nextValue();
            } catch (Exception je) {
                Log.i(TAG, "exception is " + je.toString());
            }
        }
        return returnObject;
    }
}
