/*
 * Drives sign-in and the steps that follow it. Public methods such as triggerLogin,
 * missingDataDigits and getData take credentials and update the LoginFragment, which is held
 * weakly, and its progress and controls. triggerLogin stores the user fields and starts
 * UserAccountService's digits login. The result returns as EventLoginFinished, which may update
 * the Firebase email, runs FirstTimeInitialization and AppsFlyer tracking, then shows
 * SocialNetworksDialog for new users or opens NewHomeActivity. userId, userToken and userMail are
 * shared across these steps, so they must be set before the login result arrives.
 */
package com.wellano.android.solomo.app.Activities;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.widget.Toast;

import com.appsflyer.AppsFlyerLib;
import com.appsflyer.AppsFlyerProperties;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.LoginEvent;
import com.crashlytics.android.answers.SignUpEvent;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.wellano.android.solomo.app.Events.EventLoginFinished;
import com.wellano.android.solomo.app.Events.EventSocialNetworksFinished;
import com.wellano.android.solomo.app.Events.EventVersionCheckFinished;
import com.wellano.android.solomo.app.R;
import com.wellano.android.solomo.app.SolomoApi.FirstTimeInitialization;
import com.wellano.android.solomo.app.SolomoApi.SolomoSessionInfo;
import com.wellano.android.solomo.app.UserAccountService;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class LoginActivity extends SingleFragmentActivity implements SocialNetworksDialog.OnNetworksSelected {
    public static final int LOGIN = 0;
    public static final int SIGNUP = 1;
    public static final String TAG_LOGIN = "LOGIN";
    /**
     * Sent to AppsFlyer as the registration method parameter in trackSignUp.
     */
    private static final String REGISTRATION_METHOD = "Digits";
    private WeakReference<LoginFragment> mWeakReference;
    FirstTimeInitialization mFirstTimeInitialization;
    /**
     * Filled by missingDataDigits and triggerLogin, and read by the login result handler and
     * trackSignUp. A non-null userMail selects the Firebase email update path.
     */
    private String userId, userToken, userMail;

    private CallbackManager callbackManager;

    public void onEventMainThread(EventLoginFinished event) {
        // On success with an email, the Firebase email update must finish before setup, tracking
        // and navigation run. If that update fails, an error is shown and the login controls
        // come back.
        if (!event.mFlagOK || userMail != null) {

            // Tracing the conditions: mFlagOK true with userMail set leads here. mFlagOK false
            // leads to the error branch below, whatever userMail holds. mFlagOK true with userMail
            // null goes to the outer else.
            if (event.mFlagOK && userMail != null) {
                FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

                // With no signed-in Firebase user the email cannot be updated, so the else branch
                // signs out and shows an error dialog.
                if (user != null) {
                    user.updateEmail(userMail).addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            if (task.isSuccessful()) {
                                Log.d("SingleFragmentActivity", "User email address updated.");

                                // A fresh FirstTimeInitialization runs setup, then the AppsFlyer
                                // tracking, then done, in the same order as the no-email branch.
                                mFirstTimeInitialization = new FirstTimeInitialization();
                                mFirstTimeInitialization.setup(getApplicationContext());
                                trackSignUp();
                                mFirstTimeInitialization.done();
                                // isNew separates a sign-up from a returning login. A sign-up is
                                // logged to Answers as such and asks for social network handles. A
                                // login is logged and goes straight to NewHomeActivity with
                                // CLEAR_TOP.
                                if (event.isNew) {
                                    Answers.getInstance().logSignUp(new SignUpEvent()
                                            .putSuccess(true));


                                    SocialNetworksDialog socialNetworksDialog = new SocialNetworksDialog();

                                    // This activity implements the dialog's OnNetworksSelected
                                    // callbacks, onNetworks and onCancelled.
                                    socialNetworksDialog.show(getFragmentManager(), "socialNetwork");
                                } else {
                                    Answers.getInstance().logLogin(new LoginEvent()
                                            .putSuccess(true));

                                    Intent i = new Intent(LoginActivity.this, NewHomeActivity.class);
                                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivityForResult(i, 0);
                                }

                            } else {
                                Toast.makeText(LoginActivity.this, "No se pudo completar tu solicitud, intenta de nuevo más tarde", Toast.LENGTH_LONG).show();
                                finishedFacebookLogin();
                            }
                        }
                    });
                } else {
                    FirebaseAuth.getInstance().signOut();
                    AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MiDialog);

                    builder.setTitle("Ocurrio un error").setMessage("No se pudo completar tu solicitud, intenta de nuevo más tarde").setPositiveButton("Ok", null);
                    AlertDialog dialog = builder.create();
                    dialog.show();

                }
            } else {
                // On failure, a toast shows the event's error text when one is given, or else a
                // generic error dialog appears. Then the login controls are restored.
                if (event.errorMessage != null) {
                    Toast.makeText(this, event.errorMessage, Toast.LENGTH_LONG).show();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MiDialog);

                    builder.setTitle("Ocurrio un error").setMessage("No se pudo completar tu solicitud, intenta de nuevo más tarde").setPositiveButton("Ok", null);
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
                Log.i("SingleFragmentActivity", "error");
                finishedFacebookLogin();
            }

        } else {

            // When the login succeeds without an email, setup and navigation run with no email
            // update and no Answers logging.
            mFirstTimeInitialization = new FirstTimeInitialization();
            mFirstTimeInitialization.setup(getApplicationContext());
            trackSignUp();
            mFirstTimeInitialization.done();
            if (event.isNew) {
                SocialNetworksDialog socialNetworksDialog = new SocialNetworksDialog();

                socialNetworksDialog.show(getFragmentManager(), "socialNetwork");
            } else {
                Intent i = new Intent(LoginActivity.this, NewHomeActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivityForResult(i, 0);
            }
        }
    }

    /**
     * Opens NewHomeActivity with CLEAR_TOP when an EventSocialNetworksFinished arrives.
     */
    public void onEventMainThread(EventSocialNetworksFinished event) {
        Intent i = new Intent(LoginActivity.this, NewHomeActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityForResult(i, 0);
    }

    /**
     * Sends the registration event with REGISTRATION_METHOD. It then sets AppsFlyer's user email
     * (MD5 crypt type) and customer user id from the userMail and userId fields, which are null if
     * no login step stored them.
     */
    private void trackSignUp() {
        Map<String, Object> eventValue = new HashMap<String, Object>();
        eventValue.put("af_param_1", REGISTRATION_METHOD);

        Log.i("SingleFragmentActivity", "email " + userMail + " id " + userId);
        AppsFlyerLib.getInstance().trackEvent(getApplicationContext(), "af_registration_method", eventValue);

        AppsFlyerLib.getInstance().setUserEmails(AppsFlyerProperties.EmailsCryptType.MD5, userMail);
        AppsFlyerLib.getInstance().setCustomerUserId(userId);

    }

    /**
     * Callback function when the version check task finished
     *
     * @param event
     */
    public void onEventMainThread(EventVersionCheckFinished event) {
        // Acts only on the quit flag: it clears session info and the personal database before
        // opening UpgradeActivity with CLEAR_TOP. Otherwise nothing happens.
        if (event.mShouldQuitApp) {
            SolomoSessionInfo sessionInfo = new SolomoSessionInfo();
            sessionInfo.clear(getApplicationContext());
            sessionInfo.clearPersonalDB(getApplicationContext());
            Intent i = new Intent(this, UpgradeActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivityForResult(i, 0);
        }


    }

    @Override
    protected Fragment createFragment() {

        LoginFragment fragment = new LoginFragment();
        // Lets the helper methods below reach the fragment without keeping it alive.
        mWeakReference = new WeakReference<>(fragment);
        return fragment;


    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onNetworks(String instagram, String snapchat) {
        // The user id comes from last_login_user_id, not the userId field. It is passed with the
        // session token and both handles to UserAccountService's add-networks action.
        String sessionToken = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("remember_token", null);
        String userId = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("last_login_user_id", null);

        UserAccountService.startActionAddUserNetworks(this, userId, sessionToken, instagram, snapchat);

    }

    @Override
    public void onCancelled() {

        Intent i = new Intent(LoginActivity.this, NewHomeActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityForResult(i, 0);
    }

    /**
     * Both toggles do nothing when the fragment is gone. Each triggerLogin overload calls
     * startedFacebookLogin before starting the service request, so the progress shows while it
     * runs.
     */
    public void startedFacebookLogin() {
        if (mWeakReference != null && mWeakReference.get() != null) {
            mWeakReference.get().hideNativeControls();
            mWeakReference.get().showCircularProgress();
        }
    }

    public void finishedFacebookLogin() {
        if (mWeakReference != null && mWeakReference.get() != null) {
            mWeakReference.get().hideCircularProgress();
            mWeakReference.get().showNativeControls();
        }
    }

    /**
     * Shows the account form prefilled with the email, and keeps id, token and email for the
     * two-argument triggerLogin. These fields are stored only while the fragment is alive.
     */
    public void missingDataDigits(String id, String token, String email) {
        Log.i("SingleFragmentActivity", "missing Data");
        if (mWeakReference != null && mWeakReference.get() != null) {
            mWeakReference.get().showAccountControls(email);
            mWeakReference.get().hideCircularProgress();
            userId = id;
            userToken = token;
            userMail = email;

        }
    }

    /**
     * Sends no request when offline or when email is null or empty. Otherwise it keeps the email
     * in userMail and starts the digits login with the literal "expires" where the other overload
     * passes a timestamp.
     */
    public void triggerLogin(String userId, String userToken, String phone, String email, String name) {

        Log.i("SingleFragmentActivity", "TriggerLogin " + email + " " + name + " user ID" + userId);
        if (isNetworkAvailable()) {
            this.startedFacebookLogin();
            this.userId = userId;


            if (email == null || email.isEmpty()) {
                Log.e("SingleFragmentActivity", "email is missing");
            } else {
                userMail = "";
                userMail = email;
                Calendar now = Calendar.getInstance();
                Calendar tmp = (Calendar) now.clone();
                tmp.add(Calendar.DAY_OF_YEAR, 30);
                // Coordinates fall back to fixed defaults when no current location was saved.
                String latitude = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("solomo.app.current_latitude", "37.7833");
                String longitude = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("solomo.app.current_longitude", "-122.4167");

                UserAccountService.startActionDigitsLogin(getApplicationContext(), userId, userToken, "expires", phone, email, name, "https://static.example/defaultprofile.png", latitude, longitude);
            }
        }
    }

    /**
     * Saves nothing when offline and shows a no-connection toast instead. apply writes the
     * preferences asynchronously.
     */
    public void saveNameEmail(String email, String name) {

        Log.i("SingleFragmentActivity", "save: " + email + " " + name);
        if (isNetworkAvailable()) {

            PreferenceManager.getDefaultSharedPreferences(this).edit()
                    .putString("com.wellano.android.solomo.previous_name", name).apply();
            PreferenceManager.getDefaultSharedPreferences(this).edit()
                    .putString("com.wellano.android.solomo.previous_email", email).apply();
        } else {
            Toast.makeText(this, "Sin conexi\u00f3n a internet", Toast.LENGTH_SHORT).show();
        }


    }

    /**
     * Returns null when no name was ever saved, so callers can tell that apart from a saved empty
     * string.
     */
    public String getName() {
        SharedPreferences spref = PreferenceManager.getDefaultSharedPreferences(this);

        if (spref.contains("com.wellano.android.solomo.previous_name")) {

            return spref.getString("com.wellano.android.solomo.previous_name", "");
        } else {
            return null;
        }
    }

    public String getEmail() {
        SharedPreferences spref = PreferenceManager.getDefaultSharedPreferences(this);

        if (spref.contains("com.wellano.android.solomo.previous_email")) {

            return spref.getString("com.wellano.android.solomo.previous_email", "");
        } else {
            return null;
        }
    }

    /**
     * Uses the userId and userToken fields stored earlier, for example by missingDataDigits, and
     * passes an empty phone. It keeps the earlier userMail when email is null or empty, but the
     * raw email argument is still sent.
     */
    public void triggerLogin(String email, String name) {

        Log.i("SingleFragmentActivity", "TriggerLogin " + email + " " + name);
        if (isNetworkAvailable()) {
            this.startedFacebookLogin();
            // commit writes synchronously, unlike the apply calls in saveNameEmail.
            PreferenceManager.getDefaultSharedPreferences(this).edit()
                    .putString("com.wellano.android.solomo.previous_name", name).commit();

            if (email != null && !email.isEmpty()) {
                userMail = email;
            }
            // Sends a timestamp 30 days ahead in epoch milliseconds: now plus 30 × 86,400,000 =
            // 2,592,000,000 ms, converted to a decimal string.
            Calendar now = Calendar.getInstance();
            Calendar tmp = (Calendar) now.clone();
            tmp.add(Calendar.DAY_OF_YEAR, 30);
            String latitude = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("solomo.app.current_latitude", "37.7833");
            String longitude = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("solomo.app.current_longitude", "-122.4167");

            UserAccountService.startActionDigitsLogin(getApplicationContext(), userId, userToken, String.valueOf(tmp.getTimeInMillis()), "", email, name, "https://static.example/defaultprofile.png", latitude, longitude);
        }
    }

    /**
     * Request codes that let onRequestPermissionsResult tell which request returned.
     */
    private static final int INITIAL_REQUEST = 200;
    private static final int PHONE_REQUEST = 250;
    private static final String[] INITIAL_PERMS = {Manifest.permission.READ_PHONE_STATE,};
    private static final String[] PHONE_PERMS = {Manifest.permission.RECEIVE_SMS,};

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.i("SingleFragmentActivity", "Permisos concedidos");


        // Each result re-requests whichever of READ_PHONE_STATE and RECEIVE_SMS is still missing.
        // Phone state is checked first after INITIAL_REQUEST, and SMS first after PHONE_REQUEST.
        // The fragment's triggerDigits runs only when both are granted.
        switch (requestCode) {


            case INITIAL_REQUEST:


                if (!canAccessPhoneState()) {
                    requestPermissions(INITIAL_PERMS, INITIAL_REQUEST);
                } else if (!canReadSMS()) {
                    Log.i("SingleFragmentActivity", "Request Phone");

                    requestPermissions(PHONE_PERMS, PHONE_REQUEST);
                } else {
                    Log.i("SingleFragmentActivity", "SMS bien");
                    if (mWeakReference.get() != null) {

                        mWeakReference.get().triggerDigits();
                    }
                }
                break;

            case PHONE_REQUEST:
                Log.i("SingleFragmentActivity", "Permiso Telefono");
                if (!canReadSMS()) {
                    Log.i("SingleFragmentActivity", "Request Phone");

                    requestPermissions(PHONE_PERMS, PHONE_REQUEST);
                } else if (!canAccessPhoneState()) {
                    requestPermissions(INITIAL_PERMS, INITIAL_REQUEST);
                } else {
                    if (mWeakReference.get() != null) {
                        mWeakReference.get().triggerDigits();
                    }

                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FacebookSdk.getApplicationId();
        FacebookSdk.getApplicationName();
        FacebookSdk.getApplicationSignature(this);
    }


    /**
     * Hands the id, token and phone to the fragment's account form.
     */
    public void getData(String id, String tokenString, String phone) {
        if (mWeakReference != null)
            mWeakReference.get().showAccountControls(id, tokenString, phone);
    }

    @Override
    protected void onResume() {
        super.onResume();


        // activateApp here and deactivateApp in onPause bracket the time the screen is in the
        // foreground, for Facebook app event logging.
        AppEventsLogger.activateApp(this);

        AccessToken token = AccessToken.getCurrentAccessToken();
        if (token != null) {
            Log.i("test", "test");

        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        AppEventsLogger.deactivateApp(this);

    }


    private boolean canAccessPhoneState() {
        return (hasPermission(Manifest.permission.READ_PHONE_STATE));
    }

    private boolean canAccessContacts() {
        return (hasPermission(Manifest.permission.READ_CONTACTS));
    }

    private boolean canReadSMS() {
        return (hasPermission(Manifest.permission.RECEIVE_SMS));
    }

    @TargetApi(Build.VERSION_CODES.M)
    private boolean hasPermission(String perm) {
        // checkSelfPermission is the Activity method added in API 23, which the TargetApi
        // annotation marks.
        return (PackageManager.PERMISSION_GRANTED == checkSelfPermission(perm));
    }

    @Override
    public void onBackPressed() {
        // Back finishes the activity with RESULT_OK instead of using the default back handling.
        setResult(RESULT_OK);
        finish();
    }
}
