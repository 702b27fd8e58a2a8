/*
 * Removes a customer from a business by posting to business/customer_delete. The business id,
 * customer id and token go in as named fields beside the fixed api, version and format fields. The
 * three arguments sit under fixed keys, so unlike the map-based requests the caller cannot add
 * other fields. An IOException, a null reply or a non-object reply is logged and null is returned.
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

public class SolomoApiBusinessCustomerDelete extends SolomoApiBaseRequest {
    private static final String TAG = "BizCustomerCreate";

    public JSONObject execute(String businessId, String customerId, String token) {
        //start building the url string
        String url = getBaseUrl() + "business/customer_delete";

        String result = null;
        JSONObject object;
        Uri parsedUri = Uri.parse(url);
        // use a Uri Builder to deal with adding of the query params to the base URI
        Uri.Builder builder = parsedUri.buildUpon();

        //build arrayList of nvp
        ArrayList<NameValuePair> nvp = new ArrayList<>();
        nvp.add(new BasicNameValuePair("ver", "a.0.9.8.08.20.2016"));
        nvp.add(new BasicNameValuePair("format", "json"));
        nvp.add(new BasicNameValuePair("apikey", "YOUR_API_KEY"));
        // The business id is sent under the key id, and the customer id under customer_id.
        nvp.add(new BasicNameValuePair("id", businessId));
        nvp.add(new BasicNameValuePair("customer_id", customerId));
        nvp.add(new BasicNameValuePair("token", token));


        // build the url
        url = builder.build().toString();

        // postUrl is the only step here that can throw IOException. When it does, result stays
        // null and the null branch below runs.
        try {
            // do the network query
            result = postUrl(url, nvp, false);

        } catch (IOException ioe) {
            Log.i(TAG, "exception " + ioe);
        }
        // process the json result
        if (result == null) {
            Log.i(TAG, "null result from query");
            object = null;
        } else {
            try {
                object = (JSONObject) new JSONTokener(result).nextValue();
            } catch (Exception je) {
                Log.i(TAG, "exception is " + je.toString());
                object = null;
            }
        }
        return object;
    }

}
