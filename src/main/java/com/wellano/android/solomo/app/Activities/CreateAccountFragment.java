/*
 * Collects new-account details from a form and, after checking them locally, starts account
 * creation through UserAccountService. The create button runs createAccount, which checks fields
 * in a fixed order and, when all pass, starts the service and posts a started event. The fragment
 * is subscribed on the default EventBus from onCreate to onDestroy and shows the server's message
 * when a finished event reports failure. Every problem is reported as a centered long toast.
 */
package com.wellano.android.solomo.app.Activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.wellano.android.solomo.app.Events.EventUserAccountCreateFinished;
import com.wellano.android.solomo.app.Events.EventUserAccountCreateStarted;
import com.wellano.android.solomo.app.R;
import com.wellano.android.solomo.app.SfxHelper;
import com.wellano.android.solomo.app.UserAccountService;

import de.greenrobot.event.EventBus;

public class CreateAccountFragment extends Fragment {
    private EditText mNameEditText;
    private EditText mEmailEditText;
    private EditText mPhoneEditText;
    private EditText mBioEditText;
    private EditText mPasswordEditText;
    private EditText mPasswordConfirmationEditText;
    /**
     * Terms acceptance box; createAccount checks it before any text field.
     */
    private CheckBox mTerminosCheck;
    private TextView mTerminosTextView;

    /**
     * Shared by every validation failure and by failed-creation messages, so all warnings look
     * alike.
     */
    private void toastWarning(String displayString) {
        Toast toast = Toast.makeText(getActivity(), displayString, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Success needs no action here, and a failure without a message shows nothing.
     */
    public void onEventMainThread(EventUserAccountCreateFinished event) {
        if (!event.mFlagOK) {
            // Display error
            if ((event.mMessage != null)) {
                toastWarning(event.mMessage);
            }
        }
    }
    /**
     * Checks, in order, the terms box, name, email, phone, bio, password, confirmation and that
     * the two passwords are equal; the first failure shows its warning and returns false, so one
     * tap gives at most one warning. Every field is trimmed first, so a name of "   " counts as
     * empty. Only when all pass does it start the service and return true.
     */
    private boolean createAccount() {
        boolean result;
        result = false;

        // make sure the user checked the Terminos & Condiciones
        if(!mTerminosCheck.isChecked()){
            toastWarning(getString(R.string.error_terms));
        }
        else {
            // Get the name
            String inputName = mNameEditText.getText().toString();
            inputName = inputName.trim();
            if(inputName.length() == 0) {
                toastWarning(getString(R.string.create_account_name_required));
            }
            else {
                // Get the email
                String inputEmail = mEmailEditText.getText().toString();
                inputEmail = inputEmail.trim();
                if(inputEmail.length() == 0) {
                    toastWarning(getString(R.string.create_account_email_required));
                }
                else {
                    String inputPhone = mPhoneEditText.getText().toString();
                    inputPhone = inputPhone.trim();
                    if(inputPhone.length() == 0) {
                        toastWarning(getString(R.string.create_account_phone_required));
                    }
                    else {
                        // Get the bio
                        String inputBio = mBioEditText.getText().toString();
                        inputBio = inputBio.trim();
                        if(inputBio.length() == 0) {
                            toastWarning(getString(R.string.create_account_bio_required));
                        }
                        else {
                            // Get the password
                            String password1 = mPasswordEditText.getText().toString();
                            // Passwords are trimmed too, so " secret" and "secret " are equal and
                            // "secret" is what the service receives.
                            password1 = password1.trim();
                            if(password1.length() == 0) {
                                toastWarning(getString(R.string.create_account_password_required));
                            }
                            else {
                                // Get the confirmation password
                                String password2 = mPasswordConfirmationEditText.getText().toString();
                                password2 = password2.trim();
                                if(password2.length() == 0) {
                                    toastWarning(getString(R.string.create_account_password_confirmation_required));
                                }
                                else {
                                    // The comparison is case sensitive: "Secret" and "secret" fail
                                    // it.
                                    if(!password1.equals(password2)) {
                                        toastWarning(getString(R.string.create_account_password_does_not_match));
                                    }
                                    else {
                                        // Every thing is set. Create the account!
                                        UserAccountService.startActionCreateAccount(getActivity(), inputEmail, password1, inputPhone, inputName, inputBio);

                                        // Start the progress panel
                                        EventUserAccountCreateStarted event = new EventUserAccountCreateStarted();
                                        EventBus.getDefault().post(event);
                                        result = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // return the result
        return result;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.create_account_fragment, container, false);

        mNameEditText = (EditText)v.findViewById(R.id.nameText);
        mEmailEditText = (EditText)v.findViewById(R.id.emailText);
        mPhoneEditText = (EditText)v.findViewById(R.id.phoneText);
        mBioEditText = (EditText)v.findViewById(R.id.bioText);
        mPasswordEditText = (EditText)v.findViewById(R.id.passwordText);
        mPasswordConfirmationEditText = (EditText)v.findViewById(R.id.passwordTextConfirm);
        // checkBox2 in the layout is the terms box read by createAccount.
        mTerminosCheck = (CheckBox)v.findViewById(R.id.checkBox2);
        mTerminosTextView = (TextView)v.findViewById(R.id.txtTerms);
        // Opens the terms page through ACTION_VIEW in whatever app handles web addresses.
        mTerminosTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/terminos"));
                startActivity(intent);
            }
        });

        final Button OKButton = (Button) v.findViewById(R.id.createAccountButton);
        OKButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click sound plays before validation, so it plays even when a field is
                // rejected.
                SfxHelper.playButtonClick();
                createAccount();
            }
        });
        return v;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered here and unregistered in onDestroy, so failure messages arrive whenever the
        // fragment exists, not only while its view is shown.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

}
