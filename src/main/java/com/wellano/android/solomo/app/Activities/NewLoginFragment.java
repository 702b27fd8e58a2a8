/*
 * Runs an email and password sign-in. signIn checks the input and connectivity, remembers the
 * email, marks a sign-in as pending and hands the request to a background service. The result
 * comes back as an event on the main thread. The pending flag is the only link between a request
 * and its answer, so results arriving while no sign-in is pending are ignored. The progress bar
 * and button follow that flag even when the view is rebuilt. The fragment stays registered on the
 * event bus from onCreate to onDestroy, which is longer than its views exist.
 */
package com.wellano.android.solomo.app.Activities;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.wellano.android.solomo.app.Events.EventLoginFinished;
import com.wellano.android.solomo.app.R;
import com.wellano.android.solomo.app.SfxHelper;
import com.wellano.android.solomo.app.SolomoApi.FirstTimeInitialization;
import com.wellano.android.solomo.app.SolomoApi.SolomoApiBaseRequest;
import com.wellano.android.solomo.app.SolomoApi.SolomoSessionInfo;
import com.wellano.android.solomo.app.UserAccountService;

import de.greenrobot.event.EventBus;

/**
 * Email and password sign-in (UserAccountService login, posting EventLoginFinished). A successful
 * sign-in runs the first-time initialization and opens the home screen. "Forgot password" opens
 * ForgotPasswordDialog through the host NewLoginActivity, which hands the email back to
 * requestPassword.
 */
public class NewLoginFragment extends BaseFragment {
    private static final String TAG = "NewLoginFragment";

    /**
     * Page of the web site (the API host without "api/v4/") where a password is reset by email.
     */
    private static final String PASSWORD_RESET_PATH = "users/password/new";

    private EditText mEmailText;
    private EditText mPasswordText;
    private Button mSignInButton;
    private ProgressBar mProgressBar;
    /**
     * True from the moment a request is sent until its result event is handled. It also decides
     * the busy state when onCreateView runs again.
     */
    private boolean mSigningInFlag;

    public void onEventMainThread(EventLoginFinished event) {
        if (!mSigningInFlag) {
            return;
        }
        // Cleared before anything else, so a second result event for the same request is ignored.
        mSigningInFlag = false;
        showProgress(false);

        if (event.mFlagOK) {
            // First-time setup runs before the home screen is started.
            FirstTimeInitialization firstTimeInitialization = new FirstTimeInitialization();
            firstTimeInitialization.setup(getActivity());
            firstTimeInitialization.done();

            Toast toast = Toast.makeText(getActivity(), R.string.login_success, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();

            Intent intent = new Intent(getActivity(), NewHomeActivity.class);
            // NEW_TASK with CLEAR_TASK empties the task that home is started in before it opens,
            // so Back from home does not lead back to the login screens.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            getActivity().finish();
        } else {
            // A server message is shown when the event carries one; otherwise the generic login
            // error is shown.
            String message = event.errorMessage != null ? event.errorMessage : getString(R.string.login_error);
            Toast toast = Toast.makeText(getActivity(), message, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Registered for the fragment's whole life, not just while it is visible, so a result that
        // arrives while the screen is in the background is still handled.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.new_login_fragment, container, false);

        Toolbar toolbar = (Toolbar) v.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.new_login_title);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mEmailText = (EditText) v.findViewById(R.id.newLoginEmailText);
        mEmailText.setHint(R.string.new_login_email_hint);
        mEmailText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        // The email from the last attempt, which signIn stores, is prefilled.
        String previousEmail = PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getString(SolomoSessionInfo.KEY_EMAIL_PREVIOUS, null);
        if (previousEmail != null) {
            mEmailText.setText(previousEmail);
        }

        mPasswordText = (EditText) v.findViewById(R.id.newLoginPasswordText);
        mPasswordText.setHint(R.string.new_login_password_hint);
        mPasswordText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        mSignInButton = (Button) v.findViewById(R.id.newLoginSignInButton);
        mSignInButton.setText(R.string.new_login_sign_in);
        mSignInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SfxHelper.playButtonClick();
                signIn();
            }
        });

        Button forgotButton = (Button) v.findViewById(R.id.newLoginTroubleButton);
        forgotButton.setText(R.string.new_login_forgot_password);
        forgotButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((NewLoginActivity) getActivity()).callDialog();
            }
        });

        mProgressBar = (ProgressBar) v.findViewById(R.id.newLoginWaitProgress);
        // Restores the busy state if a sign-in is still pending when the view is recreated.
        showProgress(mSigningInFlag);

        return v;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            getActivity().finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void signIn() {
        // The email is trimmed but the password is taken as typed, so leading or trailing spaces
        // in it are sent.
        String email = mEmailText.getText().toString().trim();
        String password = mPasswordText.getText().toString();

        if (email.isEmpty() || password.isEmpty()) {
            Toast.makeText(getActivity(), R.string.login_missing_data, Toast.LENGTH_SHORT).show();
            return;
        }
        // The host must be a SingleFragmentActivity. Its network check stops the request before
        // the pending flag is set.
        SingleFragmentActivity sfa = (SingleFragmentActivity) getActivity();
        if (!sfa.isNetworkAvailable()) {
            Toast.makeText(getActivity(), R.string.new_login_no_connection, Toast.LENGTH_SHORT).show();
            return;
        }

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(mPasswordText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }

        // The email is saved before the request is sent, so it is prefilled next time whether or
        // not the sign-in succeeds.
        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
                .putString(SolomoSessionInfo.KEY_EMAIL_PREVIOUS, email).apply();

        // Without a stored position, the default latitude and longitude from SolomoSessionInfo are
        // sent.
        String latitude = PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getString(SolomoSessionInfo.SESSION_KEY_CURRENT_LATITUDE, SolomoSessionInfo.DEFAULT_LATITUDE);
        String longitude = PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getString(SolomoSessionInfo.SESSION_KEY_CURRENT_LONGITUDE, SolomoSessionInfo.DEFAULT_LONGITUDE);

        mSigningInFlag = true;
        showProgress(true);
        // The request runs in UserAccountService, and its answer arrives as EventLoginFinished in
        // onEventMainThread.
        UserAccountService.startActionLogin(getActivity().getApplicationContext(), email, password, latitude, longitude);
    }

    /**
     * The null checks let this run before onCreateView has set the views. While busy, the button
     * is disabled, so a second sign-in cannot start from it.
     */
    private void showProgress(boolean show) {
        if (mProgressBar != null) {
            mProgressBar.setVisibility(show ? View.VISIBLE : View.GONE);
        }
        if (mSignInButton != null) {
            mSignInButton.setEnabled(!show);
        }
    }

    /**
     * Opens the web site's password reset page for the email picked in ForgotPasswordDialog; the
     * site mails the reset link.
     */
    public void requestPassword(String email) {
        String baseUrl = SolomoApiBaseRequest.getBaseUrl();
        // A missing base URL or a blank email shows the missing-data message and opens nothing.
        if (baseUrl == null || email == null || email.trim().isEmpty()) {
            Toast.makeText(getActivity(), R.string.login_missing_data, Toast.LENGTH_SHORT).show();
            return;
        }
        // Removing "api/v4/" from the API base gives the site root, and the reset path is appended
        // to it. appendQueryParameter encodes the trimmed email, so characters such as + or @
        // survive.
        Uri uri = Uri.parse(baseUrl.replace("api/v4/", "") + PASSWORD_RESET_PATH).buildUpon()
                .appendQueryParameter("email", email.trim())
                .build();
        Log.i(TAG, "password reset page " + uri);
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException e) {
            // Reached when no installed app can open the page.
            Toast.makeText(getActivity(), R.string.error_no_web, Toast.LENGTH_SHORT).show();
        }
    }
}
