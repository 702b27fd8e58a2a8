/*
 * Performs the app's HTTP(S) API calls and multipart photo uploads. setup stores the application
 * context and the base URL. setupV0 or NukeSSLCerts.nuke builds the shared SSLContext, which
 * getHttpsConnection applies to each HTTPS connection it opens. The string helpers (getUrl,
 * postUrl, patchUrl, deleteUrl, postUrlForm) go through getUrlBytes or getUrlBytesForm, which read
 * the whole reply into a byte array and return null if the exchange throws. postUploadV2 and
 * postExperienceUpload send a file with SyncHttpClient, and customHandler turns each reply into
 * EventBus events, photo-journal error text and upload-table cleanup.
 */
package com.wellano.android.solomo.app.SolomoApi;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.wellano.android.solomo.app.Database.SolomoBusinessTableAdapter;
import com.wellano.android.solomo.app.Database.SolomoPhotoJournalTableAdapter;
import com.wellano.android.solomo.app.Database.SolomoPhotoUploadTableAdapter;
import com.wellano.android.solomo.app.Events.EventPhotoUploadFinished;
import com.wellano.android.solomo.app.Events.EventPhotoUploadProgress;
import com.wellano.android.solomo.app.Models.ModelBusiness;
import com.wellano.android.solomo.app.Models.ModelPhotoJournal;
import com.wellano.android.solomo.app.Models.ModelPhotoUpload;
import com.wellano.android.solomo.app.R;

import de.greenrobot.event.EventBus;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All state here is static, so every instance and subclass shares one context, one base URL and
 * one SSL context. setup must have run before any method that reads mAppContext.
 */
public class SolomoApiBaseRequest extends SolomoApiConstant {

    private static final String TAG = "SolomoApiBaseRequest";
    /**
     * Stays null until setupV0 or nuke succeeds. While it is null, getHttpsConnection leaves the
     * connection's default socket factory in place.
     */
    private static SSLContext mSSLContext = null;
    /**
     * Only setup assigns this field; setupV0 does not. The table adapters, getDeviceUUID and
     * loadServerTrustManager all read it, and loadServerTrustManager returns null while it is
     * unset.
     */
    protected static Context mAppContext = null;

    private final static int INITIAL_REQUEST = 200;

    private static final String [] INITIAL_PERMS={
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.RECEIVE_SMS

    };

    /**
     * Filled from the mi_api_url string resource by setup or setupV0. Certificate selection
     * compares it by exact string equality with the staging URL literal.
     */
    private static String mBaseUrl = null;

    public static SSLContext getSSLContext() {
        return mSSLContext;
    }

    /**
     * Must be called before any upload, journal or device-id method, because those read
     * mAppContext.
     */
    public static void setup(Context c) {
        mAppContext = c;
        mBaseUrl = mAppContext.getString(R.string.mi_api_url);
    }

    /**
     * Reads one certificate from a raw resource and puts it in a fresh in-memory KeyStore. It then
     * builds a TLS context whose trust manager accepts chains only against that single
     * certificate. Every failure is logged and swallowed, so callers cannot tell whether
     * mSSLContext was replaced.
     */
    public static void setupV0(Context c) {
        mBaseUrl = c.getString(R.string.mi_api_url);
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            InputStream caInput;
            // Only an exact match selects the staging certificate. Any other text, even the same
            // host without the trailing slash, falls to the production certificate.
            if(mBaseUrl.equals("https://staging.api-host.example/api/v4/")) {
                caInput = new BufferedInputStream(c.getResources().openRawResource(R.raw.stagingservercertificate));
            } else {
                caInput = new BufferedInputStream(c.getResources().openRawResource(R.raw.productionservercertificate));
            }
            Certificate ca;
            try {
                ca = cf.generateCertificate(caInput);
            } finally {
                // A failed close returns before the KeyStore is built, so the certificate that was
                // just parsed is dropped and mSSLContext keeps its previous value.
                try {
                    caInput.close();
                } catch (IOException ioe){
                    Log.i(TAG,"SSL API exception " + ioe);
                    return;
                }
            }

            // Create a KeyStore containing our trusted CAs
            String keyStoreType = KeyStore.getDefaultType();
            KeyStore keyStore = KeyStore.getInstance(keyStoreType);
            // Loading with a null stream creates an empty store. The store must be loaded before
            // setCertificateEntry, or the KeyStore rejects the call.
            keyStore.load(null, null);
            keyStore.setCertificateEntry("ca", ca);


            // Create a TrustManager that trusts the CAs in our KeyStore
            String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
            tmf.init(keyStore);


            // Create an SSLContext that uses our TrustManager
            mSSLContext = SSLContext.getInstance("TLS");
            // Null key managers mean no client certificate is offered. A null random source lets
            // the provider use its default.
            mSSLContext.init(null, tmf.getTrustManagers(), null);
        } catch (CertificateException ce) {
            Log.i(TAG,"SSL API cert factory not made" + ce);
        } catch (KeyStoreException kse) {
            Log.i(TAG,"SSL API  exception " + kse);
        } catch (NoSuchAlgorithmException ne) {
            Log.i(TAG,"SSL API  algorithm exception"+ne);
        } catch (IOException ie) {
            Log.i(TAG,"IO exception  in SSL API "+ ie);
        } catch (KeyManagementException kme) {
            Log.i(TAG,"key management exception " + kme);
        }
    }

    public static String getBaseUrl() {
        return mBaseUrl;
    }

    /**
     * Joins the pairs in list order as name=value separated by '&', URL-encoding both sides as
     * UTF-8. For example, [("a","x y"),("b","1&2")] gives "a=x+y&b=1%262", and an empty list gives
     * "". The output is pure ASCII, so its character count equals its UTF-8 byte count.
     */
    private String getQuery(List<NameValuePair> params) throws UnsupportedEncodingException
    {
        StringBuilder result = new StringBuilder();
        boolean first = true;

        for (NameValuePair pair : params)
        {
            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode(pair.getName(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
        }

        return result.toString();
    }

    /**
     * Logs the server's error body and then every response header. Any exception ends the logging
     * silently, so the headers are written only if the body step got through.
     */
    private void logErrors(HttpsURLConnection connection) {

        if(connection == null) {
            return;
        }

        try {
            InputStream error = connection.getErrorStream();
            String output = inputStreamToString(error).toString();
            if(output != null) {
                Log.i(TAG,output);
            }
            Map<String,List<String>> headers = connection.getHeaderFields();
            for(Map.Entry<String,List<String>> entry: headers.entrySet()) {
                Log.i(TAG,entry.getKey()+ "=" + entry.getValue());
            }
        } catch (Exception ex) {
            // no error output
        }
    }

    /**
     * The socket factory and request method must be set before the connection is made.
     * getOutputStream, and later getInputStream, is what actually connects. Any exception prints
     * the trace, logs the error stream and headers, and returns null.
     */
    public byte [] getHttpsConnection(HttpsURLConnection connection, String method, boolean canCacheFlag, List <NameValuePair> postParams, String fakeReferer) {
        try {
            connection.setRequestMethod(method);
            if(fakeReferer != null) {
                connection.addRequestProperty("Referer", fakeReferer);
            }
            if(mSSLContext != null) {
                connection.setSSLSocketFactory(mSSLContext.getSocketFactory());
            }


            connection.setDoInput(true);

            if(canCacheFlag) {
                connection.setUseCaches(true);
            }

            // setDoOutput must precede getOutputStream. A null list sends no body at all, while an
            // empty list opens the output stream and writes an empty string.
            if(postParams != null) {
                connection.setDoOutput(true);
                OutputStream os = connection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(getQuery(postParams));
                writer.flush();
                writer.close();
                os.close();
            }

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // HttpURLConnection throws from getInputStream for statuses of 400 and up, which lands
            // in the catch below. The non-200 log line therefore only sees lower codes such as 201
            // or 3xx, and their bodies are still read and returned.
            InputStream in = connection.getInputStream();
            int code = connection.getResponseCode();
            if(code != 200) {
                Log.i(TAG,"HTTP response code was not 200 - was " + String.valueOf(code));
            }
            byte[] buffer = new byte[1024];
            int bytesRead = 0;
            // read returns -1 at end of stream. Zero cannot occur with a non-empty buffer, so the
            // loop reads until the body is exhausted.
            while ((bytesRead = in.read(buffer)) > 0) {
                out.write(buffer, 0, bytesRead);
            }
            out.close();
            return out.toByteArray();
        } catch (Exception ex) {
            ex.printStackTrace();
            logErrors(connection);
            return null;
        }
        finally {
            // Runs on both success and failure, so each connection is used for exactly one
            // exchange.
            connection.disconnect();
        }
    }

    /**
     * Works like getHttpsConnection but sets no socket factory and does not call logErrors. A
     * failure only prints the stack trace before returning null.
     */
    public byte [] getHttpConnection(HttpURLConnection connection, String method, boolean canCacheFlag, List <NameValuePair> postParams, String fakeReferer) {
        try {
            connection.setRequestMethod(method);
            if(fakeReferer != null) {
                connection.addRequestProperty("Referer", fakeReferer);
            }
            connection.setDoInput(true);
            if(canCacheFlag) {
                connection.setUseCaches(true);
            }
            if(postParams != null) {
                connection.setDoOutput(true);
                OutputStream os = connection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(getQuery(postParams));
                writer.flush();
                writer.close();
                os.close();
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            InputStream in = connection.getInputStream();
            int code = connection.getResponseCode();
            if(code != 200) {
                Log.i(TAG,"HTTP response code was not 200 - was " + String.valueOf(code));
            }
            byte[] buffer = new byte[1024];
            int bytesRead = 0;
            while ((bytesRead = in.read(buffer)) > 0) {
                out.write(buffer, 0, bytesRead);
            }
            out.close();
            return out.toByteArray();
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
        finally {
            connection.disconnect();
        }
    }

    /**
     * Takes a plain HttpURLConnection so that getUrlBytesForm can use it for both schemes. It sets
     * no socket factory, so over HTTPS it relies on the process-wide default, which nuke installs.
     */
    public byte [] getHttpsConnectionForm(HttpURLConnection connection, String method, boolean canCacheFlag, List <NameValuePair> postParams, String fakeReferer) {
        try {
            connection.setRequestMethod(method);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            if (fakeReferer != null) {
                connection.addRequestProperty("Referer", fakeReferer);
            }
            connection.setDoInput(true);
            if(canCacheFlag) {
                connection.setUseCaches(true);
            }
            if(postParams != null) {
                connection.setDoOutput(true);
                // The query is built a second time for the body. The same list yields the same
                // string, so the declared length matches the bytes written. For example, "a=1&b=2"
                // is 7 bytes.
                connection.setRequestProperty("Content-Length", String.valueOf(getQuery(postParams).getBytes("UTF-8").length));
                OutputStream os = connection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(getQuery(postParams));
                writer.flush();
                writer.close();
                os.close();
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            InputStream in = connection.getInputStream();
            int code = connection.getResponseCode();
            if(code != 200) {
                Log.i(TAG,"HTTP response code was not 200 - was " + String.valueOf(code));
            }
            byte[] buffer = new byte[1024];
            int bytesRead = 0;
            while ((bytesRead = in.read(buffer)) > 0) {
                out.write(buffer, 0, bytesRead);
            }
            out.close();
            return out.toByteArray();
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
        finally {
            connection.disconnect();
        }
    }

    /**
     * Picks HTTPS handling when the text contains "https" anywhere, not only at the start. A
     * malformed URL or a failing openConnection throws IOException to the caller, whereas failures
     * during the exchange come back as null.
     */
    public byte[] getUrlBytes(String urlSpec, String method, boolean canCacheFlag, List <NameValuePair> postParams, String fakeReferer)  throws IOException {
        URL url = new URL(urlSpec);
        byte[] returnObject;
        if(urlSpec.contains("https")) {
            HttpsURLConnection connection = (HttpsURLConnection)url.openConnection();
            returnObject = getHttpsConnection(connection,method,canCacheFlag,postParams,fakeReferer);
        } else {
            HttpURLConnection connection = (HttpURLConnection)url.openConnection();
            returnObject = getHttpConnection(connection,method,canCacheFlag,postParams,fakeReferer);
        }
        return returnObject;
    }

    /**
     * Always sends POST with caching off and explicit form headers. The two branches differ only
     * in the declared connection type.
     */
    public byte[] getUrlBytesForm(String urlSpec, List <NameValuePair> postParams, String fakeReferer)  throws IOException {
        URL url = new URL(urlSpec);
        byte[] returnObject;
        if(urlSpec.contains("https")) {
            HttpsURLConnection connection = (HttpsURLConnection)url.openConnection();
            returnObject = getHttpsConnectionForm(connection,"POST",false,postParams,fakeReferer);
        } else {
            HttpURLConnection connection = (HttpURLConnection)url.openConnection();
            returnObject = getHttpsConnectionForm(connection,"POST",false,postParams,fakeReferer);
        }
        return returnObject;
    }

    /**
     * Appends lines without their terminators, so "a\nb" becomes "ab". It decodes with the
     * platform default charset and returns null if reading throws.
     */
    private StringBuilder inputStreamToString(InputStream is) {
        try {
            StringBuilder total = new StringBuilder();
            BufferedReader rd = new BufferedReader(new InputStreamReader(is));
            String line;
            while ((line = rd.readLine()) != null) {
                total.append(line);
            }
            return total;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    // sends a fixed referer with the request
    public String getUrlV2(String urlSpec, boolean canCacheFlag)  throws IOException {
        byte [] array =  getUrlBytes(urlSpec,"GET",canCacheFlag,null,"api-host.example");
        // The bytes are decoded with the platform default charset. Null means the exchange failed
        // inside the connection helper.
        return (array != null) ? new String(array) : null;
    }

    /**
     * Plain GET with no Referer header. Like the other string helpers, it returns null rather than
     * throwing when the exchange fails.
     */
    public String getUrl(String urlSpec, boolean canCacheFlag)  throws IOException {
        byte [] array =  getUrlBytes(urlSpec,"GET",canCacheFlag,null,null);
        return (array != null) ? new String(array) : null;
    }


    /**
     * Sends the URL-encoded pairs as the body without setting a Content-Type header, unlike
     * postUrlForm.
     */
    public String postUrl(String urlSpec, List <NameValuePair> postParams, boolean canCacheFlag)  throws IOException {
        byte [] array =  getUrlBytes(urlSpec,"POST",canCacheFlag,postParams,null);
        return (array != null) ? new String(array) : null;
    }

    /**
     * Goes through getUrlBytesForm, which always posts with caching off and with explicit
     * Content-Type and Content-Length headers.
     */
    public String postUrlForm(String urlSpec, List <NameValuePair> postParams, boolean canCacheFlag)  throws IOException {
        byte [] array =  getUrlBytesForm(urlSpec,postParams,null);
        return (array != null) ? new String(array) : null;
    }


    public String patchUrl(String urlSpec, List <NameValuePair> postParams, boolean canCacheFlag)  throws IOException {
        byte [] array =  getUrlBytes(urlSpec,"PATCH",canCacheFlag,postParams,null);
        return (array != null) ? new String(array) : null;
    }

    /**
     * Any non-null postParams are written as a request body, just as for POST.
     */
    public String deleteUrl(String urlSpec, List <NameValuePair> postParams, boolean canCacheFlag)  throws IOException {
        byte [] array =  getUrlBytes(urlSpec,"DELETE",canCacheFlag,postParams,null);
        return (array != null) ? new String(array) : null;
    }



    // collect the upload parameters so that the handler can emit the proper upload success or failure event
    PhotoUploadParameters setUploadParameters(List <NameValuePair> inputParameters) {
        // Checks each pair against six fixed names and ignores all other names. When a name
        // repeats, the later value wins; for example, two "uuid" pairs leave the second value in
        // mUUID. Names that never appear leave their fields at the PhotoUploadParameters defaults.
        PhotoUploadParameters photoUploadParameters = new PhotoUploadParameters();
        int length = inputParameters.size();
        for(int index = 0; index < length; index++) {
            String parameterName = inputParameters.get(index).getName();
            String parameterValue = inputParameters.get(index).getValue();
            if(parameterName.equals("local_filename")) {
                photoUploadParameters.mLocalFilename = parameterValue;
            }
            if(parameterName.equals("associated_business_id")) {
                photoUploadParameters.mBusinessId = parameterValue;
            }
            if(parameterName.equals("input_type")) {
                photoUploadParameters.mType = parameterValue;
            }
            if(parameterName.equals("chat_stream_id")) {
                photoUploadParameters.mChannelId = parameterValue;
            }
            if(parameterName.equals("local_msg_id")) {
                photoUploadParameters.mMessageId = parameterValue;
            }
            if(parameterName.equals("uuid")) {
                photoUploadParameters.mUUID = parameterValue;
            }
        }
        return photoUploadParameters;
    }

    /**
     * Moves the upload row for this uuid back to the queued status so it can be picked up again. A
     * missing row is only logged, and exceptions are printed and swallowed.
     */
    private void resetUpload(String uuid) {
        SolomoPhotoUploadTableAdapter sputa = new SolomoPhotoUploadTableAdapter(mAppContext);
        sputa.debugDumpEntireTable();
        try {
            boolean updated = sputa.updateUploadingNow(uuid, SolomoPhotoUploadTableAdapter.UPLOAD_STATUS_QUEUED);
            if (!updated) {
                // this means that we have no record of this uuid which could certainly happen as the downloading of the bytes could fail
                // which would mean that we wouldn't have the parameters to write the uuid with.
                Log.i(TAG,"error updating field");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Looks up the journal row by UUID only when no model is passed in, and does nothing if none
     * is found. Errors accumulate comma-separated: an existing "error 1 x" plus "error 5 code:200"
     * becomes "error 1 x, error 5 code:200". A null inputError still rewrites the row with its
     * other fields unchanged.
     */
    public  void updatePhotoJournal(ModelPhotoJournal modelPhotoJournal, String findByUUID, String inputError) {
        String existingError = null;
        SolomoPhotoJournalTableAdapter solomoPhotoJournalTableAdapter = new SolomoPhotoJournalTableAdapter(mAppContext);
        if(modelPhotoJournal == null) {
            modelPhotoJournal = solomoPhotoJournalTableAdapter.find(findByUUID);
        }
        if (modelPhotoJournal != null) {
            existingError = modelPhotoJournal.getCumulativeErrors();
            String stringToWrite = inputError;
            if (inputError != null) {
                if (existingError != null && existingError.length() > 0) {
                    stringToWrite = existingError + ", " + inputError;
                }
                modelPhotoJournal.setCumulativeErrors(stringToWrite);
            }
            solomoPhotoJournalTableAdapter.updateJournal(modelPhotoJournal);
        }
    }

    /**
     * Each input pair is sent as photo[name], and the filename and file go under photo[filename]
     * and photo[image]. If the file cannot be attached, a failed EventPhotoUploadFinished is
     * posted and nothing is sent. SyncHttpClient runs the request and the handler callbacks on the
     * calling thread, so this blocks for up to the timeout. The return value is null on every
     * path; results arrive only through customHandler's events and database updates.
     */
    public String postUploadV2(String url, List <NameValuePair> inputParams, String filename) {
        RequestParams requestParams;
        requestParams = new RequestParams();
        int listsize = inputParams.size();
        for(int index = 0; index < listsize; index++) {
            requestParams.put("photo[" + inputParams.get(index).getName() + "]", inputParams.get(index).getValue());
        }
        requestParams.put("photo[filename]",filename);
        try {
            requestParams.put("photo[image]", new File(filename));
        } catch (Exception ex) {
            ex.printStackTrace();
            EventPhotoUploadFinished eventPhotoUploadFinished = new EventPhotoUploadFinished();
            eventPhotoUploadFinished.mParameters = setUploadParameters(inputParams);
            eventPhotoUploadFinished.mFlagOK = false;
            eventPhotoUploadFinished.mUploadType = eventPhotoUploadFinished.mParameters.mType;
            EventBus.getDefault().post(eventPhotoUploadFinished);
            return null;
        }
        SyncHttpClient client = new SyncHttpClient();
        client.setTimeout(120000);      // 120 seconds
        client.setEnableRedirects(true);
        client.post(url, requestParams,new customHandler(inputParams));

        return null;
    }

    /**
     * Same flow as postUploadV2, except the input pair names are sent as they are, without the
     * photo[...] wrapping. Only the filename and image use the photo[...] keys.
     */
    public String postExperienceUpload(String url, List <NameValuePair> inputParams, String filename) {
        RequestParams requestParams;
        requestParams = new RequestParams();
        int listsize = inputParams.size();
        for(int index = 0; index < listsize; index++) {
            requestParams.put(inputParams.get(index).getName(),inputParams.get(index).getValue());
        }
        requestParams.put("photo[filename]",filename);
        try {
            requestParams.put("photo[image]", new File(filename));
        } catch (Exception ex) {
            ex.printStackTrace();
            EventPhotoUploadFinished eventPhotoUploadFinished = new EventPhotoUploadFinished();
            eventPhotoUploadFinished.mParameters = setUploadParameters(inputParams);
            eventPhotoUploadFinished.mFlagOK = false;
            eventPhotoUploadFinished.mUploadType = eventPhotoUploadFinished.mParameters.mType;
            EventBus.getDefault().post(eventPhotoUploadFinished);
            return null;
        }
        SyncHttpClient client = new SyncHttpClient();
        client.setTimeout(120000);      // 120 seconds
        client.setEnableRedirects(true);
        client.post(url, requestParams,new customHandler(inputParams));

        return null;
    }


    /**
     * Returns maker and model joined by a hyphen, such as "maker-model".
     */
    public String getDeviceType() {
        return Build.MANUFACTURER + "-" + Build.MODEL;
    }

    /**
     * Combines the release string with the API level, for example "8.1.0(27)".
     */
    public String getDeviceVersion() {
        return Build.VERSION.RELEASE + "(" + String.valueOf(Build.VERSION.SDK_INT) + ")";
    }

    public String getDeviceUUID() {
        String mUuid = "";
        // On API 23 and later, getDeviceId needs READ_PHONE_STATE at runtime, so without it the
        // Settings.Secure.ANDROID_ID value is used directly. A null device id also falls back to
        // that value.
        if (Build.VERSION.SDK_INT >= 23) {
            if(!canAccessPhoneState()) {
                mUuid = android.provider.Settings.Secure.getString(mAppContext.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
            } else {
                final TelephonyManager tManager = (TelephonyManager) mAppContext.getSystemService(Context.TELEPHONY_SERVICE);
                mUuid = tManager.getDeviceId();
                if (mUuid == null) {
                    mUuid = android.provider.Settings.Secure.getString(mAppContext.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
                }
            }
        } else {
            // Below API 23, the permission is granted at install time, so getDeviceId is called
            // without a runtime check.
            final TelephonyManager tManager = (TelephonyManager) mAppContext.getSystemService(Context.TELEPHONY_SERVICE);
            mUuid = tManager.getDeviceId();
            if (mUuid == null) {
                mUuid = android.provider.Settings.Secure.getString(mAppContext.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
            }
        }
        return mUuid;
    }

    private boolean canAccessPhoneState() {
       return (hasPermission(Manifest.permission.READ_PHONE_STATE));
    }

    /**
     * TargetApi only tells lint to allow the call. checkSelfPermission exists only from API 23, so
     * callers must check the SDK version first, as getDeviceUUID does.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean hasPermission(String perm) {
        return(PackageManager.PERMISSION_GRANTED== mAppContext.checkSelfPermission(perm));
    }

    /**
     * Non-static so it can call setUploadParameters, resetUpload and updatePhotoJournal on the
     * outer instance. It captures the upload parameters once, at construction.
     * JsonHttpResponseHandler picks the overload by what the reply parsed to: a JSON object, a
     * JSON array, or a raw string when parsing fails.
     */
    class customHandler extends JsonHttpResponseHandler {
        final PhotoUploadParameters mUploadParameters;

        public customHandler(List <NameValuePair> inputParams) {
            mUploadParameters = setUploadParameters(inputParams);
        }

        // startSuccess
        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            // Accepts two reply shapes: a string "result" or a boolean "status". Only "result"
            // equal to "OK" with local_filename, photo_id and img_link present marks the upload OK
            // and closes its journal row.
            super.onSuccess(statusCode, headers, response);
            EventPhotoUploadFinished eventPhotoUploadFinished = new EventPhotoUploadFinished();
            eventPhotoUploadFinished.mJsonPayload = response;
            // Starts as a failure. If any required getString throws inside the try, the flag is
            // never set true, even though some event fields may already be filled.
            eventPhotoUploadFinished.mFlagOK = false;
            eventPhotoUploadFinished.mParameters = mUploadParameters;
            eventPhotoUploadFinished.mUploadType = mUploadParameters.mType;
            SolomoPhotoJournalTableAdapter solomoPhotoJournalTableAdapter = new SolomoPhotoJournalTableAdapter(mAppContext);
            ModelPhotoJournal modelPhotoJournal = solomoPhotoJournalTableAdapter.find(eventPhotoUploadFinished.mParameters.mUUID);
            boolean flagSavedJournal = false;
            if(response.has("result")) {
                try {
                    String result = response.getString("result");
                    if(result.equals("OK")) {
                        final String JSON_NEW_PHOTO_LINK = "img_link";
                        final String JSON_NEW_PHOTO_ID = "photo_id";
                        eventPhotoUploadFinished.mLocalFilename = response.getString("local_filename");
                        if(response.has("local_msg_id")) {
                            eventPhotoUploadFinished.mLocalMsgId = response.getString("local_msg_id");
                        }
                        if(response.has("associated_business_id")) {
                            eventPhotoUploadFinished.mAssociatedBusinessId = response.getString("associated_business_id");
                        }
                        if(response.has("input_type")) {
                            eventPhotoUploadFinished.mUploadType = response.getString("input_type");       // override this occasioanally
                        }

                        // update Business Database with photos slug (if provided)
                        final String JSON_BUSINESS_UPDATE = "business_update";
                        if(response.has(JSON_BUSINESS_UPDATE) && eventPhotoUploadFinished.mAssociatedBusinessId != null) {
                            JSONObject jsonBusiness = response.getJSONObject(JSON_BUSINESS_UPDATE);
                            SolomoBusinessTableAdapter solomoBusinessTableAdapter = new SolomoBusinessTableAdapter(mAppContext);
                            // A non-numeric business id makes Long.valueOf throw. The outer catch
                            // then skips the photo id, photo link and OK flag, so the upload is
                            // reported as failed.
                            SolomoBusinessTableAdapter.BusinessCursor businessCursor = solomoBusinessTableAdapter.queryBusiness(Long.valueOf(eventPhotoUploadFinished.mAssociatedBusinessId));
                            if(businessCursor != null) {
                                if(businessCursor.getCount() > 0) {
                                    businessCursor.moveToFirst();
                                    ModelBusiness modelBusiness = businessCursor.getModelBusiness();
                                    final String JSON_PHOTOS_SLUG = "photos";
                                    // Throws if business_update has no "photos" key, which also
                                    // ends the OK path through the catch.
                                    String photoSlug = jsonBusiness.getString(JSON_PHOTOS_SLUG);
                                    modelBusiness.setPhotos(photoSlug);
                                    // update the database using the mi id
                                    solomoBusinessTableAdapter.updateBusiness("mi_id",modelBusiness.getMiId(),modelBusiness);
                                }
                            }
                        }
                        eventPhotoUploadFinished.mPhotoId = response.getString(JSON_NEW_PHOTO_ID);
                        eventPhotoUploadFinished.mPhotoLink = response.getString(JSON_NEW_PHOTO_LINK);
                        eventPhotoUploadFinished.mFlagOK = true;
                        if(modelPhotoJournal != null) {
                            long msSinceEpoch = System.currentTimeMillis();
                            // Stores seconds rather than milliseconds; for example, 12,345,678 ms
                            // becomes 12,345.
                            long msSinceEpoch10 = msSinceEpoch / 1000L;
                            modelPhotoJournal.setEndTicks(msSinceEpoch10);
                            modelPhotoJournal.setSendStatus(ModelPhotoJournal.FINISHED_UPLOAD);
                            solomoPhotoJournalTableAdapter.updateJournal(modelPhotoJournal);
                            flagSavedJournal = true;
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else if(response.has("status")) {
                try {
                    eventPhotoUploadFinished.mFlagOK = response.getBoolean("status");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }

            // The event is posted before the journal error and the file cleanup, so subscribers
            // receive it while the upload row and files still exist.
            EventBus.getDefault().post(eventPhotoUploadFinished);
            // Runs on every path that did not reach the journal update: a missing journal row, a
            // non-OK result, a status-shaped reply or a caught parse error. That includes status
            // replies whose flag is true.
            if(!flagSavedJournal) {
                updatePhotoJournal(modelPhotoJournal, eventPhotoUploadFinished.mParameters.mUUID,"error 0 from server");
            }

            // ok, we are successful, so we can now delete the uploadPhoto entry row - good news

            if(eventPhotoUploadFinished.mFlagOK) {
                // Deletes the upload row and the compressed file. The original local file is
                // deleted only when getFromLibrary() is 0, so files the user picked from the
                // library are kept. Deletion errors are only printed.
                SolomoPhotoUploadTableAdapter sputa = new SolomoPhotoUploadTableAdapter(mAppContext);
                SolomoPhotoUploadTableAdapter.PhotoUploadCursor cursor = sputa.queryPhotoByUUID(mUploadParameters.mUUID);
                sputa.debugDumpEntireTable();
                if(cursor != null) {
                    if(cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        ModelPhotoUpload mpu = cursor.getPhotoUpload();
                        if (mpu != null) {
                            try {
                                sputa.delete(String.valueOf(mpu.getLocalId()));
                                File file = new File(mpu.getCompressedFilename());
                                file.delete();
                                if (mpu.getFromLibrary() == 0) {
                                    File file2 = new File(mpu.getLocalFilename());
                                    file2.delete();
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }

                    } else {
                        Log.i(TAG,"lost upload in db somehow?");
                        sputa.debugDumpEntireTable();
                    }
                    // Closed whether or not a row was found; a null cursor skips the cleanup
                    // entirely.
                    cursor.close();
                }
            }
        }

        // failed
        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            // Posts a failed event, puts the upload back in the queue, and appends "error 1". With
            // throwable "java.io.IOException: x" and body {"e":1}, the text becomes "error 1
            // java.io.IOException: x::{"e":1}". The doubled colon comes from both parts adding
            // one.
            super.onFailure(statusCode, headers, throwable, errorResponse);
            EventPhotoUploadFinished eventPhotoUploadFinished = new EventPhotoUploadFinished();
            eventPhotoUploadFinished.mJsonPayload = errorResponse;
            eventPhotoUploadFinished.mParameters = mUploadParameters;
            eventPhotoUploadFinished.mFlagOK = false;
            eventPhotoUploadFinished.mUploadType = mUploadParameters.mType;
            EventBus.getDefault().post(eventPhotoUploadFinished);
            resetUpload(mUploadParameters.mUUID);
            String strError = "";
            if(throwable != null) {
                strError = throwable.toString() + ":";
            }
            if(errorResponse != null) {
                strError += ":" + errorResponse.toString();
            }
            updatePhotoJournal(null, mUploadParameters.mUUID,"error 1  "+strError);
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
            // No event is posted here, so subscribers are not told about this outcome. The upload
            // is requeued. With status 200 and body [1], the journal gets "error 4  code:200[1]:".
            super.onSuccess(statusCode, headers, response);
            Log.i(TAG,"this on success for upload should not happen");
            resetUpload(mUploadParameters.mUUID);
            String strERror = "code:" + String.valueOf(statusCode);
            if(response != null) {
                strERror += response.toString() + ":";
            }
            updatePhotoJournal(null, mUploadParameters.mUUID,"error 4  "+strERror);
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
            // Requeues and writes "error 2" with the throwable and array text, but posts no event.
            super.onFailure(statusCode, headers, throwable, errorResponse);
            resetUpload(mUploadParameters.mUUID);
            String strERror = "";
            if(throwable != null) {
                strERror += throwable.toString() + ":";
            }
            if(errorResponse != null) {
                strERror += ":" + errorResponse.toString();
            }
            updatePhotoJournal(null, mUploadParameters.mUUID,"error 2  "+strERror);
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            // Called when the error body is not JSON. It posts a failed event, requeues, and
            // includes the status in the journal text. With status 500, a null throwable and body
            // "oops", the text is "error 3 -500::oops".
            super.onFailure(statusCode, headers, responseString, throwable);
            EventPhotoUploadFinished eventPhotoUploadFinished = new EventPhotoUploadFinished();
            eventPhotoUploadFinished.mJsonPayload = null;
            eventPhotoUploadFinished.mFlagOK = false;
            eventPhotoUploadFinished.mParameters = mUploadParameters;
            eventPhotoUploadFinished.mUploadType = mUploadParameters.mType;
            if(throwable != null && throwable.getLocalizedMessage() != null) {
                Log.i(TAG,throwable.getLocalizedMessage());
            }
            EventBus.getDefault().post(eventPhotoUploadFinished);
            resetUpload(mUploadParameters.mUUID);
            String strERror = "";
            if(throwable != null) {
                strERror += throwable.toString() + ":";
            }
            if(responseString != null) {
                strERror += ":" + responseString;
            }
            updatePhotoJournal(null, mUploadParameters.mUUID,"error 3 -" + String.valueOf(statusCode)+":"+strERror);
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString) {
            // A non-JSON success body is only logged and journaled. The upload is not requeued and
            // no event is posted.
            super.onSuccess(statusCode, headers, responseString);
            Log.i(TAG,"this on success for upload should not happen");
            updatePhotoJournal(null, mUploadParameters.mUUID,"error 5 code:"+String.valueOf(statusCode));
        }

        @Override
        public void onProgress(int bytesWritten, int totalSize) {
            super.onProgress(bytesWritten, totalSize);
            EventPhotoUploadProgress eventPhotoUploadProgress = new EventPhotoUploadProgress();
            eventPhotoUploadProgress.mBytesTotal = totalSize;
            eventPhotoUploadProgress.mBytesWritten = bytesWritten;
            eventPhotoUploadProgress.mUploadParameters = mUploadParameters;
            EventBus.getDefault().post(eventPhotoUploadProgress);

        }
    }

    /**
     * Builds one trust manager that first asks the platform's CA store and then falls back to the
     * bundled server certificate. It stores the result in the shared mSSLContext and installs it
     * as the default for all later HttpsURLConnection instances.
     */
    public static class NukeSSLCerts {
        protected static final String TAG = "NukeSSLCerts";

        public static void nuke() {
            try {
                TrustManagerFactory platformTmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                // A null KeyStore makes the factory use the platform's default trusted
                // certificates.
                platformTmf.init((KeyStore) null);
                final X509TrustManager platformTrust = firstX509TrustManager(platformTmf.getTrustManagers());
                // Null when setup has not run or the certificate could not be loaded. In that case
                // only platform trust applies.
                final X509TrustManager serverTrust = loadServerTrustManager();

                TrustManager[] trustManagers = new TrustManager[] {new X509TrustManager() {
                    public X509Certificate[] getAcceptedIssuers() {
                        return platformTrust.getAcceptedIssuers();
                    }

                    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                        platformTrust.checkClientTrusted(chain, authType);
                    }

                    // A chain the platform rejects is checked again against the bundled
                    // certificate. When no bundled certificate is loaded, the platform's original
                    // exception is rethrown, so the connection fails as it would by default.
                    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                        try {
                            platformTrust.checkServerTrusted(chain, authType);
                        } catch (CertificateException ce) {
                            if (serverTrust == null) {
                                throw ce;
                            }
                            serverTrust.checkServerTrusted(chain, authType);
                        }
                    }
                } };

                mSSLContext = SSLContext.getInstance("TLS");
                mSSLContext.init(null, trustManagers, new SecureRandom());
                // Also covers connections that never set a socket factory, such as those made by
                // getHttpsConnectionForm. Any failure above is printed, and the previous context
                // and default stay in place.
                HttpsURLConnection.setDefaultSSLSocketFactory(mSSLContext.getSocketFactory());
            } catch (Exception exc) {
                exc.printStackTrace();
            }
        }

        /**
         * Returns the first X509 manager in array order. Throwing when none exists lets nuke's
         * catch abort the whole setup instead of installing a partial trust chain.
         */
        private static X509TrustManager firstX509TrustManager(TrustManager[] managers) throws NoSuchAlgorithmException {
            for (TrustManager tm : managers) {
                if (tm instanceof X509TrustManager) {
                    return (X509TrustManager) tm;
                }
            }
            throw new NoSuchAlgorithmException("No X509TrustManager available");
        }

        /**
         * Needs setup to have stored both the context and the base URL. Any loading failure is
         * logged and returns null, which leaves only platform trust in nuke.
         */
        private static X509TrustManager loadServerTrustManager() {
            if (mAppContext == null || mBaseUrl == null) {
                return null;
            }
            try {
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                // Uses the same exact-match rule as setupV0: only the staging URL literal selects
                // the staging certificate, and everything else loads the production one.
                int resId = mBaseUrl.equals("https://staging.api-host.example/api/v4/")
                        ? R.raw.stagingservercertificate : R.raw.productionservercertificate;
                InputStream caInput = new BufferedInputStream(mAppContext.getResources().openRawResource(resId));
                Certificate ca;
                try {
                    ca = cf.generateCertificate(caInput);
                } finally {
                    caInput.close();
                }
                KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                keyStore.load(null, null);
                keyStore.setCertificateEntry("ca", ca);
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init(keyStore);
                return firstX509TrustManager(tmf.getTrustManagers());
            } catch (Exception ex) {
                Log.i(TAG, "server certificate not loaded " + ex);
                return null;
            }
        }
    }

}
