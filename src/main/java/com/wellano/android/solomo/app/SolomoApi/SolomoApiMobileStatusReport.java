/*
 * Posts a status report to the server: the user and token, device type and version, a logcat dump,
 * a caller-supplied app_dictionary string and a journal string. execute assembles these as form
 * fields and posts them through postUrl. It returns the reply parsed as a JSON object, or null
 * when the post or the parse fails. extractLogToString works the same way as in the error log
 * request.
 */
package com.wellano.android.solomo.app.SolomoApi;

import android.net.Uri;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Makes a web request to post state information to the server
 */

public class SolomoApiMobileStatusReport extends SolomoApiBaseRequest
{
    /**
     * This tag has the same text as the error log request's, so log output from both requests
     * appears under one name.
     */
    final private static String TAG="ApiMobileErrLog";

    /**
     * Dumps the current log buffer with timestamps via logcat -d -v time, concatenating lines
     * without newlines. Returns null when the command cannot run or its output cannot be read.
     */
    private String extractLogToString() {
        String log = null;
        try
        {
            String command = "logcat -d -v time";

            Process process = Runtime.getRuntime().exec(command);
            BufferedReader bufferedReader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()));

            StringBuilder log1=new StringBuilder();
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                log1.append(line);
            }
            log=log1.toString();
        }
        catch (Exception e)
        {
        }
        return log;
    }
    public JSONObject execute(String userId, String inputToken, String appHash,String journal)
    {
        JSONObject jsOutput=null;

            String apiURL="mobile_status_reports/register";

            String urlString=getBaseUrl()+apiURL;
        Uri.Builder uriBuilder=Uri.parse(urlString).buildUpon();

        String device=getDeviceType();
        String version= getDeviceVersion();

        ArrayList<NameValuePair> nvp=new ArrayList<NameValuePair>();
        nvp.add(new BasicNameValuePair("apikey","YOUR_API_KEY"));
        nvp.add(new BasicNameValuePair("ver", "a.0.9.8.08.20.2016"));
        nvp.add(new BasicNameValuePair("format","json"));
        nvp.add(new BasicNameValuePair("user_id", userId));
        nvp.add(new BasicNameValuePair("token", inputToken));
        nvp.add(new BasicNameValuePair("device_type",device));
        nvp.add(new BasicNameValuePair("device_version",version));
        // The logcat dump is taken at call time, so the report reflects the log as of this request
        // and execute waits for the command's output to end.
        nvp.add(new BasicNameValuePair("app_log", extractLogToString()));
        // appHash and journal are forwarded without checks or defaults, unlike the error log's
        // stack trace, which is replaced by an empty string when null.
        nvp.add(new BasicNameValuePair("app_dictionary", appHash));
        nvp.add(new BasicNameValuePair("journal", journal));

        String url=uriBuilder.build().toString();
        String result=null;
        try {
            result=postUrl(url,nvp,false);
        } catch (IOException ioe) {
            Log.i(TAG,"exception " + ioe);
        }
        // A null result means postUrl threw an IOException or returned nothing. Only a non-null
        // body is parsed, and a non-object body makes the cast fail into the logged catch.
        if (result==null) {
            Log.i(TAG,"null result from request");
        } else {
            try {
                jsOutput = (JSONObject) new JSONTokener(result).nextValue();
            } catch (Exception je) {
                Log.i(TAG,"exception is " + je.toString());
            }
        }
        return jsOutput;
    }
}
