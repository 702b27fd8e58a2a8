/*
 * Registers an account by POSTing name, email, password, phone number, bio and three device
 * descriptors to users/new. Unlike the GET requests, every field goes in the list handed to the
 * inherited postUrl rather than in the URL. The built URL is therefore only the base URL plus the
 * path. The reply is parsed into a JSONObject, and any failure is logged and returned as null.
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

public class SolomoApiCreateAccountRequest extends SolomoApiBaseRequest {

    private static final String TAG = "CreateAcctRequest";

    /**
     * The five arguments are posted exactly as given, and the request order is name, email,
     * password, phone_number, bio, regardless of argument order.
     */
    public JSONObject execute (String inputEmail,
                              String inputPhone,
                              String inputName,
                              String inputPassword,
                              String inputBio) {

        String myUrl = getBaseUrl();
        myUrl += "users/new";

        Uri.Builder EndpointBuilder = Uri.parse(myUrl).buildUpon();

        ArrayList<NameValuePair> urlParameters = new ArrayList<NameValuePair>();
        urlParameters.add(new BasicNameValuePair("apikey", "YOUR_API_KEY"));
        urlParameters.add(new BasicNameValuePair("ver",    "a.0.9.8.08.20.2016"));
        urlParameters.add(new BasicNameValuePair("format", "json"));
        urlParameters.add(new BasicNameValuePair("name", inputName));
        urlParameters.add(new BasicNameValuePair("email",    inputEmail));
        urlParameters.add(new BasicNameValuePair("password",    inputPassword));
        urlParameters.add(new BasicNameValuePair("phone_number",    inputPhone));
        urlParameters.add(new BasicNameValuePair("bio",    inputBio));

        // Device type, version and UUID come from inherited helpers and are appended after the
        // user fields, so in the request they always follow bio.
        String deviceType = getDeviceType() ;
        String deviceVersion = getDeviceVersion() ;
        String deviceUUID = getDeviceUUID()  ;

        urlParameters.add(new BasicNameValuePair("device_type",    deviceType));
        urlParameters.add(new BasicNameValuePair("device_version",    deviceVersion));
        urlParameters.add(new BasicNameValuePair("device_uuid",    deviceUUID));

        // No query parameters were added to the builder, so this only rebuilds base URL plus path;
        // nothing from urlParameters ends up in the URL.
        myUrl =  EndpointBuilder.build().toString();


        String jsonString = null;
        try {
            jsonString = postUrl(myUrl, urlParameters, false) ;
        } catch(IOException ioe) {
            Log.i(TAG, "exception " + ioe);
        }

        // prepare return object; a null response ends up in the catch below
        JSONObject jString = null;

        try {
            // A reply that is a JSON array rather than an object fails this cast, and the catch
            // below also turns that into null.
            JSONObject jObject = (JSONObject) new JSONTokener(jsonString).nextValue();
            jString = jObject ;
        } catch(Exception je) {
            Log.i(TAG, "exception is " + je.toString());
            return null;
        }


        return jString;

    }// end execute method
}
