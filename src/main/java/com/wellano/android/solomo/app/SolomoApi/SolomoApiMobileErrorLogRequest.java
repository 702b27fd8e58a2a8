/*
 * Reports an error from the device to the server. execute collects the user and token, the device
 * type and version from the base class, the source file, the stack trace, whether the error was
 * handled, and a dump of the device log. It posts them as form fields and parses the reply.
 * extractLogToString runs logcat once in dump mode and returns its output, or null if running or
 * reading it fails. A failed post or an unparsable reply is logged, and null is returned.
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
 * Makes a web request to post errors that occur on the mobile device
 */

public class SolomoApiMobileErrorLogRequest extends SolomoApiBaseRequest
{
    final private static String TAG="ApiMobileErrLog";

    /**
     * Runs logcat with -d, which prints the buffered log and exits, and -v time, which prefixes
     * each entry with a timestamp. Lines are joined with no separator because readLine strips line
     * endings. Any exception leaves log null, so the report is still built and sent.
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
    public JSONObject execute(String userId, String inputToken, String sourceFileName, String stackTrace,  boolean wasHandledFlag)
    {
        JSONObject jsOutput=null;

            String apiURL="mobile_error_logs/register";

            String urlString=getBaseUrl()+apiURL;
        Uri.Builder uriBuilder=Uri.parse(urlString).buildUpon();

        String device=getDeviceType();
        String version= getDeviceVersion();

        ArrayList<NameValuePair> nvp=new ArrayList<NameValuePair>();
        nvp.add(new BasicNameValuePair("apikey","YOUR_API_KEY"));
        nvp.add(new BasicNameValuePair("ver", "a.0.9.8.08.20.2016"));
        nvp.add(new BasicNameValuePair("format","json"));
        nvp.add(new BasicNameValuePair("user_id",userId));
        nvp.add(new BasicNameValuePair("token",inputToken));
        nvp.add(new BasicNameValuePair("device_type",device));
        nvp.add(new BasicNameValuePair("device_version",version));
        nvp.add(new BasicNameValuePair("source_file",sourceFileName));
        // A null stack trace is replaced by an empty string, so the stack_trace field always
        // carries a value.
        if (stackTrace==null) stackTrace="";
        nvp.add(new BasicNameValuePair("stack_trace",stackTrace));
        // String.valueOf renders the flag as the text true or false.
        nvp.add(new BasicNameValuePair("was_handled",String.valueOf(wasHandledFlag)));
        // The log dump is read synchronously while the request is being built, so execute waits
        // until logcat's output ends. If the dump failed, null is sent as the app_log value.
        nvp.add(new BasicNameValuePair("app_log",extractLogToString()));

        String url=uriBuilder.build().toString();
        String result=null;
        try {
            result=postUrl(url,nvp,false);
        } catch (IOException ioe) {
            Log.i(TAG,"exception " + ioe);
        }
        // Parsing only runs on a non-null body. The cast rejects JSON arrays and other non-object
        // values, which the catch logs, leaving the output null.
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
