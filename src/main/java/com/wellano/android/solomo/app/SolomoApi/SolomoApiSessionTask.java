/*
 * Runs a login or logout against the API, then updates local session state and tells the caller
 * how it went. The constructor stores the fields for the chosen mode, doInBackground makes the
 * matching request, and onPostExecute reads the reply's result field. On an OK reply the stored
 * session info and personal database are cleared, and a login then saves the reply. A null reply,
 * or one without a result field, reports failure with no data and, for a logout, still clears
 * local session info; a reply whose result is not OK is passed back as a failure. The caller is
 * held weakly and is skipped if it is gone.
 */
package com.wellano.android.solomo.app.SolomoApi;

import android.util.Log;

import com.wellano.android.solomo.app.InterfaceHttpCallback;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class SolomoApiSessionTask extends
        ThreadedAsyncTask<Void, Void, JSONObject> {

    // task mode
    public final static int SESSION_LOGIN = 0;
    public final static int SESSION_LOGOUT = 1;
    final private int mType;

    // activity that created this task
    final private WeakReference<InterfaceHttpCallback> mCallbackReference;
    private final static String TAG = "SessionTask";

    // keep track the content here
    private String mEmail;
    private String mPassword;
    private String mLatitude;
    private String mLongitude;
    private String mId;
    private String mToken;

    /**
     * inputId and inputAuthentication mean email and password for a login but user id and token
     * for a logout; latitude and longitude are kept only for a login.
     */
    public SolomoApiSessionTask(InterfaceHttpCallback inputCaller,
                                String inputId, String inputAuthentication, int methodType, String latitude, String longitude ) {
        mCallbackReference = new WeakReference<InterfaceHttpCallback>(inputCaller);
        if( methodType == SESSION_LOGIN ){
            mEmail = inputId;
            mPassword = inputAuthentication;
            mLatitude = latitude;
            mLongitude = longitude;
        } else {
            mId = inputId;
            mToken = inputAuthentication;
        }
        mType =  methodType;
    }

    @Override
    protected JSONObject doInBackground(Void... urls) {

        if( mType == SESSION_LOGIN ) {
            SolomoApiSessionLoginRequest mApiLoginRequest = new SolomoApiSessionLoginRequest();
            return mApiLoginRequest.executeMi(mEmail,mPassword, mLatitude,mLongitude);
        }
        else {
            SolomoApiSessionLogoutRequest mApiLogoutRequest = new SolomoApiSessionLogoutRequest();
            return mApiLogoutRequest.execute(mId,mToken);
        }
    }

    @Override
    protected void onPostExecute(JSONObject result) {

        if (result == null) {
            // A null reply means the request or its parsing failed; for a logout the local session
            // info and personal database are cleared anyway before the failure is reported.
            Log.i(TAG, "empty string returned from logging in");
            if(mCallbackReference != null && mCallbackReference.get()!= null) {
                if(mType == SESSION_LOGOUT ) {
                    // clear the info
                    SolomoSessionInfo mSessionInfo = new SolomoSessionInfo();
                    mSessionInfo.clear(mCallbackReference.get().tempGetActivity().getApplicationContext());
                    mSessionInfo.clearPersonalDB(mCallbackReference.get().tempGetActivity().getApplicationContext());
                }
                mCallbackReference.get().didFinish(false,mType,null);
            }

        } else {

            SolomoSessionInfo mSessionInfo;
            try {
                // get back the result string
                String theResultString = result.getString("result");

                if(mCallbackReference != null && mCallbackReference.get()!=null) {

                    // Only a result of OK in any letter case counts as success, e.g. "ok" or "Ok";
                    // any other value is handed back as a failure together with the reply.
                    if (theResultString != null && theResultString.equalsIgnoreCase("OK")) {

                        mSessionInfo = new SolomoSessionInfo();
                        // clear the personal DB and info before starting the things
                        mSessionInfo.clearPersonalDB(mCallbackReference.get().tempGetActivity().getApplicationContext());
                        mSessionInfo.clear(mCallbackReference.get().tempGetActivity().getApplicationContext());

                        if(mType == SESSION_LOGIN) {
                            // save information to the session
                            mSessionInfo.save(mCallbackReference.get().tempGetActivity().getApplicationContext(), result);
                        } else {
                            Log.i("SessionTask","finished Logging out");
                            if(mCallbackReference == null || mCallbackReference.get()==null) {
                                Log.i("SessionTask", "logged out but activity no longer available to clear info");
                            }
                        }

                        mCallbackReference.get().didFinish(true,mType,result);
                        return;
                    } else {
                        mCallbackReference.get().didFinish(false,mType,result);
                        return;
                    }

                } else {
                    Log.i(TAG, "Error connecting to bind activity in");
                }

            } catch (Exception je) {
                je.printStackTrace();
            }

            if(mCallbackReference != null && mCallbackReference.get()!= null) {
                if(mType == SESSION_LOGOUT ) {
                    // clear the info
                    mSessionInfo = new SolomoSessionInfo();
                    mSessionInfo.clear(mCallbackReference.get().tempGetActivity().getApplicationContext());
                }
                mCallbackReference.get().didFinish(false,mType,null);
            }

        }

    }

}
