/*
 * Drives the login screen: it collects a name and email, checks them, and after any needed runtime
 * permission request launches a FirebaseUI phone sign-in under RC_SIGN_IN. onActivityResult takes
 * the signed-in Firebase user, works out email and name from that account or from values held by
 * the hosting LoginActivity, and passes them to triggerLogin, or shows the account form when no
 * email is known. The server's answer arrives in didFinish, which on success checks the version
 * flag, runs first-time initialization and opens NewHomeActivity, and on failure restores the
 * controls, reports lost connectivity or redirects to UpgradeActivity. The host must be a
 * LoginActivity, since it is cast to one in several places. isLogin decides whether the button
 * validates and saves the form before sign-in.
 */
package com.wellano.android.solomo.app.Activities;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NavUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.firebase.ui.auth.AuthUI;
import com.firebase.ui.auth.IdpResponse;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.wellano.android.solomo.app.Events.EventCheckInternetAccess;
import com.wellano.android.solomo.app.InterfaceHttpCallback;
import com.wellano.android.solomo.app.R;
import com.wellano.android.solomo.app.SolomoApi.FirstTimeInitialization;
import com.wellano.android.solomo.app.SolomoApi.SolomoApiSessionTask;
import com.wellano.android.solomo.app.SolomoApi.SolomoSessionInfo;
import com.wellano.android.solomo.app.UserAccountService;

import de.greenrobot.event.EventBus;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class LoginFragment extends BaseFragment implements InterfaceHttpCallback {

    /**
     * Hands the callback interface the host activity, which is null while the fragment is
     * detached.
     */
    @Override
    public Activity tempGetActivity() {
        return getActivity();
    }

    /**
     * Created anew on each successful login; setup and then done run on the fresh instance against
     * the current activity.
     */
    FirstTimeInitialization mFirstTimeInitialization;

    /**
     * Handles the session task's result and clears mSessionTask at the end, so a later attempt can
     * start a new task. Failure-path early returns clear it themselves, but the out-of-date return
     * on success leaves it set.
     */
    @Override
    public void didFinish(boolean flagSuccess, int methodType, JSONObject jsonPayload) {

        // method type 0 is the login request, anything else is a logout
        if (methodType == 0) {
            // Success order is toast, then the optional version gate, then initialization and
            // navigation.
            if (flagSuccess) {
                Log.i(TAG, "success logging in!");
                Toast toast = Toast.makeText(getActivity(), R.string.login_success, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();

                // A v_check of "OK" lets login continue; any other string is shown as the
                // available version and stops initialization. A missing payload or missing key
                // counts as current.
                String JSON_VERSION = "v_check";

                if (jsonPayload != null) {
                    try {
                        if (jsonPayload.has(JSON_VERSION)) {
                            String versionCheck = jsonPayload.getString(JSON_VERSION);
                            if (versionCheck == null || versionCheck.equals("OK")) {
                                // all good, we are latest version, go on with initialization

                            } else {
                                // App is out of date, do not initialize.
                                Log.i(TAG, "Need to update app to version " + versionCheck);
                                Toast.makeText(getActivity(), "app out of date, please get latest version " + versionCheck + " is available", Toast.LENGTH_LONG).show();

                                return;

                            }
                        }

                    } catch (Exception ex) {
                        // A JSON error while reading the flag is only logged, and login goes on as
                        // if the app were current.
                        ex.printStackTrace();
                    }
                }

                mFirstTimeInitialization = new FirstTimeInitialization();
                mFirstTimeInitialization.setup(getActivity());
                mFirstTimeInitialization.done();

                // The login activity finishes right after home starts, so Back does not lead back
                // to the login screen.
                Intent intent = new Intent(getActivity(), NewHomeActivity.class);
                startActivityForResult(intent, 0);
                getActivity().finish();

            } else {
                // Controls return and the spinner hides before the cause is examined, so the form
                // is usable again on every failure path.
                showNativeControls();
                hideCircularProgress();

                try {

                    // A null payload means no server reply. An EventCheckInternetAccess is posted
                    // on the default EventBus for its subscribers, and no error toast is shown.
                    if (jsonPayload == null) {
                        mSessionTask = null;
                        Log.i(TAG, "internet connection issue or server down");

                        EventCheckInternetAccess eventCheckInternetAccess = new EventCheckInternetAccess();
                        EventBus.getDefault().post(eventCheckInternetAccess);
                        return;
                    }

                    String JSON_CORRECTIVE_ACTION_KEY = "appaction";
                    String JSON_DESCRIPTION_KEY = "description";

                    boolean flagQuitEarly = false;

                    // Only a payload with both appaction and description counts as a required
                    // corrective action. Having just one of the two keys falls through to the
                    // generic error toast.
                    if (jsonPayload.has(JSON_CORRECTIVE_ACTION_KEY) && jsonPayload.has(JSON_DESCRIPTION_KEY)) {
                        flagQuitEarly = true;
                    }

                    if (flagQuitEarly) {
                        mSessionTask = null;
                        // abort this activity !!!!

                        Intent i = new Intent(getActivity(), UpgradeActivity.class);
                        // With CLEAR_TOP, any activities above an existing UpgradeActivity in the
                        // task are removed.
                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivityForResult(i, 0);
                        return;
                    }

                } catch (Exception exc) {
                    // A parsing error here is logged and ends in the generic error toast.
                    exc.printStackTrace();
                }

                Toast toast = Toast.makeText(getActivity(), R.string.login_error, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }

        } else {

            // Logout clears the stored session and the personal database through the application
            // context. flagSuccess is not read in this branch, so the success toast always
            // follows.
            SolomoSessionInfo sessionInfo = new SolomoSessionInfo();
            sessionInfo.clear(getActivity().getApplicationContext());
            sessionInfo.clearPersonalDB(getActivity().getApplicationContext());

            Log.i(TAG, "finished Logging out");
            Toast toast = Toast.makeText(getActivity(), R.string.logout_success, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }

        mSessionTask = null;
    }

    private static final String TAG = "LoginFragment";

    /**
     * One of these three drawables is picked at random in onCreateView.
     */
    private Integer[] backgrounds = new Integer[]{
            R.drawable.fondo1,
            R.drawable.fondo2,
            R.drawable.fondo3
    };

    // UI references.
    private EditText mEmailText;
    private EditText mNameText;
    private ProgressBar mLoginProgressBar;

    private Button digitsButton;
    private Button mOkButton;
    private TextView txtReturn;
    private LinearLayout layoutAccount;
    private TextInputLayout layoutMail;
    /**
     * Request code that onActivityResult matches to recognise the FirebaseUI sign-in result.
     */
    private static final int RC_SIGN_IN = 123;

    // Solomo Api Session Task Handle
    private SolomoApiSessionTask mSessionTask = null;

    /**
     * Becomes true once hideEditText runs. The button then skips form validation and goes straight
     * to the permission check and sign-in.
     */
    private boolean isLogin = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so that onOptionsItemSelected receives the Up item.
        setHasOptionsMenu(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal = true;

        switch (item.getItemId()) {

            case android.R.id.home:
                String parent = NavUtils.getParentActivityName(getActivity());

                // Up opens IntroActivity rather than the declared parent, and only when the
                // manifest declares a parent. Otherwise nothing happens, but the item is still
                // reported as handled.
                if (parent != null) {
                    // the standard case
                    Intent i = new Intent(getActivity(), IntroActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivityForResult(i, 0);
                    // some android dependent problem, is the parent not *really* the parent
                    // for the purposes of this call ?  and should we therefore not call
                    // NavUtils.navigateUpFromSameTask ?
                }
                break;

            default:
                retVal = super.onOptionsItemSelected(item);
                break;
        }


        return retVal;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // A task still held here has not yet reported through didFinish, so it is cancelled along
        // with the fragment.
        if (mSessionTask != null) {
            mSessionTask.cancel(true);
        }
    }

    private static final int INITIAL_REQUEST = 200;
    /**
     * Both permissions are requested together under code 200, though only READ_PHONE_STATE is
     * checked before asking.
     */
    private static final String[] INITIAL_PERMS={
            android.Manifest.permission.READ_PHONE_STATE,
            android.Manifest.permission.RECEIVE_SMS,
    };

    private boolean canAccessPhoneState() {
        return(hasPermission(android.Manifest.permission.READ_PHONE_STATE));
    }

    /**
     * Activity.checkSelfPermission exists from API 23; its only caller runs after an SDK_INT check
     * for M.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean hasPermission(String perm) {
        return(PackageManager.PERMISSION_GRANTED==getActivity().checkSelfPermission(perm));
    }

    /**
     * Any result for request 200 starts sign-in, because grantResults is not read.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {

        Log.i(TAG, "On result of perimissions " + permissions.toString());

        switch (requestCode) {
            case INITIAL_REQUEST:
                Log.i(TAG, "Permisos concedidos " + permissions.toString());

                //Now with the permission we can capture the userEmail user number
                triggerDigits();

                break;
        }
    }

    /**
     * Returns without effect when there is no LoginActivity host or no network. Otherwise it hides
     * the controls, shows the spinner, hides the keyboard and passes the form's email and name to
     * triggerLogin.
     */
    private void startDigitsLogin() {

        LoginActivity sfa = (LoginActivity) getActivity();
        if (sfa == null) {
            return;
        }

        if (!sfa.isNetworkAvailable()) {
            return;
        }

        // Attempt to perform Login
        hideNativeControls();
        showCircularProgress();

        // Hide the soft keyboard
        InputMethodManager imm = (InputMethodManager) getActivity().
                getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(mNameText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }


        // email and name strings
        Log.i(TAG, "startDigitsLogin " + mEmailText.getText().toString() + " " + mNameText.getText().toString());
        String emailu = mEmailText.getText().toString();
        String nombreu = mNameText.getText().toString();
        sfa.triggerLogin(emailu, nombreu);

    }


    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.login_activity, container, false);
        digitsButton = (Button) v.findViewById(R.id.auth_button);
        txtReturn = (TextView) v.findViewById(R.id.txtReturn);


        ImageView imgBackground = (ImageView) v.findViewById(R.id.imgLogin);

        int min = 0;
        int max = backgrounds.length - 1;

        // Math.random lies in [0,1), so with three backgrounds the product lies in [0,3) and the
        // cast gives 0, 1 or 2. For example, 0.7 × 3 = 2.1 gives index 2.
        int randNum = min + (int) (Math.random() * (max - min + 1));

        imgBackground.setImageResource(backgrounds[randNum]);

        layoutAccount = (LinearLayout) v.findViewById(R.id.layout_account);
        layoutMail = (TextInputLayout) v.findViewById(R.id.email);
        mNameText = (EditText) v.findViewById(R.id.txtName);
        mEmailText = (EditText) v.findViewById(R.id.txtEmail);

        // The LOGIN extra defaults to -1 when absent. Only LoginActivity.LOGIN hides the name and
        // email form.
        int typeSign = getActivity().getIntent().getIntExtra("LOGIN", -1);

        if (typeSign == LoginActivity.LOGIN) {
            hideEditText();
        }


        digitsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //if is in login view
                if (!isLogin) {
                    // In form mode the email must pass validateEmail and both fields must be
                    // non-empty before they are saved on the activity. Each failure shows a toast
                    // and stops before any permission request.
                    LoginActivity sfa = (LoginActivity) getActivity();
                    if (sfa == null) {
                        return;
                    }

                    // Hide the soft keyboard
                    InputMethodManager imm = (InputMethodManager) getActivity().
                            getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(mNameText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    }

                    // email and name strings

                    String emailu = mEmailText.getText().toString();
                    String nombreu = mNameText.getText().toString();

                    if (!validateEmail(emailu)) {
                        Toast.makeText(getContext(), R.string.login_invalidate_email, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // An empty email already fails the pattern, so this check in practice catches
                    // an empty name.
                    if (emailu.isEmpty() || nombreu.isEmpty()) {
                        Toast.makeText(getContext(), R.string.login_missing_data, Toast.LENGTH_SHORT).show();
                        return;
                    }


                    sfa.saveNameEmail(emailu, nombreu);
                }

                // From API 23, permissions are requested first and sign-in starts from
                // onRequestPermissionsResult. Older versions grant permissions at install time, so
                // sign-in starts at once.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (!canAccessPhoneState()) {
                        ActivityCompat.requestPermissions(getActivity(), INITIAL_PERMS, INITIAL_REQUEST);
                    } else {
                        triggerDigits();
                    }
                } else {
                    triggerDigits();
                }
            }
        });

        txtReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The return link finishes the whole host activity, not just this fragment.
                finishActivity();
            }
        });

        // This OK button gets no listener until the three-argument showAccountControls attaches
        // one.
        mOkButton = (Button) v.findViewById(R.id.createAccountButton);

        // Enable&Show the Up Button on our ActionBar if we are on the back of a widget
        safeShowUpAsHome();

        mLoginProgressBar = (ProgressBar) v.findViewById(R.id.loginProgressBar);


        return v;
    }

    private boolean validateEmail(String email) {
        String EMAIL_PATTERN = "^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*(\\.[A-Za-z]{2,})$";

        Pattern pattern = Pattern.compile(EMAIL_PATTERN);
        Matcher matcher = pattern.matcher(email);
        return matcher.matches();
    }

    private void finishActivity() {
        getActivity().finish();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Ask the account service for the upgrade url
        UserAccountService.startActionGetUpgradeUrl(getActivity().getApplicationContext(), true);
    }

    /**
     * Only RC_SIGN_IN with RESULT_OK is handled. Cancelled or failed sign-ins change nothing on
     * screen.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RC_SIGN_IN) {

            IdpResponse response = IdpResponse.fromResultIntent(data);
            if (resultCode == Activity.RESULT_OK) {
                // Successfully signed in
                String id = String.valueOf(response.getIdpToken());
                String phone = response.getPhoneNumber();
                String tokenString = response.getIdpToken();

                LoginActivity activity = (LoginActivity) getActivity();

                if (id == null) {
                    id = "1234";
                }

                if (tokenString == null) {
                    tokenString = "5678";
                }

                FirebaseAuth auth = FirebaseAuth.getInstance();
                FirebaseUser user = auth.getCurrentUser();

                if (user != null) {
                    id = user.getUid();
                }

                // Email is taken first from the user's non-empty account email, then from the
                // email the activity saved, and otherwise the form is shown.
                if (user != null && user.getEmail() != null) {
                    String email;
                    String name;

                    if (user.getEmail().length() > 0) {
                        // email and name strings from the sign-in provider
                        email = user.getEmail();
                        if (activity.getName() != null) {
                            name = activity.getName();
                        } else {
                            activity.saveNameEmail(email, email.split("@")[0]);
                            name = email.split("@")[0];
                        }

                        Log.i(TAG, "Obtiene datos de Digits " + email);
                    } else {
                        //Uncompleted datas
                        if (activity.getEmail() == null) {
                            // No email is available from any source, so the form is shown and its
                            // OK button sends the login later.
                            showAccountControls(id, tokenString, phone);
                            return;
                        } else {
                            // email and name strings from the shared preferences
                            email = activity.getEmail();
                            name = activity.getName();
                            Log.i(TAG, "Obtiene datos de shared " + email);
                        }

                    }


                    Log.i(TAG, "Tiene email y manda llamar triggerLogin " + email);
                    activity.triggerLogin(id, tokenString, response.getPhoneNumber(), email, name);
                } else {
                    // No signed-in user, or a user with a null email, also falls back to the form.
                    showAccountControls(id, tokenString, phone);
                }
            }
        }
    }


    /**
     * Builds a FirebaseUI sign-in intent offering only the phone provider, styled with GreenTheme;
     * the result returns to onActivityResult under RC_SIGN_IN. A NoClassDefFoundError, raised when
     * needed classes cannot load at runtime, is caught and shown as a retry toast.
     */
    public void triggerDigits() {

        try {
            // Choose authentication providers
            List<AuthUI.IdpConfig> providers = Arrays.asList(
                    new AuthUI.IdpConfig.Builder("phone").build()
            );

            // Create and launch sign-in intent
            startActivityForResult(
                    AuthUI.getInstance()
                            .createSignInIntentBuilder()
                            .setAvailableProviders(providers)
                            .setTheme(R.style.GreenTheme)

                            .build(),
                    RC_SIGN_IN);

        } catch (NoClassDefFoundError e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), "Intente de nuevo mas tarde", Toast.LENGTH_SHORT).show();
        }



    }

    public void showCircularProgress() {
        // The null check lets this run before onCreateView has assigned the progress bar.
        if (mLoginProgressBar != null) {
            mLoginProgressBar.setVisibility(View.VISIBLE);
        }
    }

    public void hideCircularProgress() {
        if (mLoginProgressBar != null) {
            mLoginProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the button, account form and return link together. INVISIBLE keeps their layout space,
     * so the screen does not shift while the spinner shows.
     */
    private void setNativeControlVisibility(int visibility) {
        if (digitsButton != null) {
            digitsButton.setVisibility(visibility);
        }

        if (layoutAccount != null) {
            layoutAccount.setVisibility(visibility);
        }

        if (txtReturn != null) {
            txtReturn.setVisibility(visibility);
        }
    }


    public void hideNativeControls() {
        setNativeControlVisibility(View.INVISIBLE);
    }

    public void showNativeControls() {
        setNativeControlVisibility(View.VISIBLE);
    }

    /**
     * Has no null check, so layoutAccount must already be assigned; onCreateView does this before
     * calling it.
     */
    public void hideEditText() {
        layoutAccount.setVisibility(View.GONE);
        isLogin = true;
    }


    /**
     * Makes the same visibility change as the three-argument version but attaches no click
     * listener to the OK button.
     */
    public void showAccountControls(String email) {
        if (digitsButton != null) {
            digitsButton.setVisibility(View.GONE);
        }
        if (layoutAccount != null) {
            layoutAccount.setVisibility(View.VISIBLE);
            // mOkButton is not null-checked. It is assigned in onCreateView along with
            // layoutAccount.
            mOkButton.setVisibility(View.VISIBLE);
        }
    }

    public void showAccountControls(String id, String tokenString, String phone) {
        if (digitsButton != null) {
            digitsButton.setVisibility(View.GONE);
        }
        if (layoutAccount != null) {
            layoutAccount.setVisibility(View.VISIBLE);
            mOkButton.setVisibility(View.VISIBLE);

            // The listener keeps the sign-in id, token and phone, but reads email and name from
            // the fields at click time, unvalidated.
            mOkButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((LoginActivity) getActivity()).triggerLogin(id, tokenString, phone, mEmailText.getText().toString(), mNameText.getText().toString());
                }
            });
        }
    }


}
