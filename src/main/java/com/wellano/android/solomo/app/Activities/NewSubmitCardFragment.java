/*
 * Collects card and contact details, formats the card number and expiry as they are typed,
 * validates every field, then tokenizes the card with the Conekta SDK. The token callback either
 * shows the error from its JSON or passes the token id to sendData. sendData returns a
 * ModelNewCard with the last four card characters to the calling activity with RESULT_OK and
 * finishes. A non-cancelable progress dialog covers the time from the button press until the token
 * result or an exception.
 */
package com.wellano.android.solomo.app.Activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.wellano.android.solomo.app.Models.ModelNewCard;
import com.wellano.android.solomo.app.R;

import io.conekta.conektasdk.Card;
import io.conekta.conektasdk.Conekta;
import io.conekta.conektasdk.Token;

import org.json.JSONObject;

public class NewSubmitCardFragment extends BaseFragment {

    private EditText editName;
    private EditText editMail;
    private EditText editPhone;
    private EditText editCard;
    private EditText editExpire;
    private EditText editCVV;
    private EditText editZip;
    /**
     * Non-cancelable, so it is dismissed in code: at the start of the token callback and in the
     * catch of createCardToken.
     */
    private ProgressDialog loadingDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        loadingDialog = new ProgressDialog(getActivity(), R.style.MiDialog);
        loadingDialog.setMessage("Espere un momento");
        loadingDialog.setCancelable(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.add_card_fragment, container, false);

        Toolbar toolbar = (Toolbar) v.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        editName = (EditText) v.findViewById(R.id.edit_name);
        editMail = (EditText) v.findViewById(R.id.edit_email);
        editCard = (EditText) v.findViewById(R.id.edit_card);
        editExpire = (EditText) v.findViewById(R.id.edit_expire);
        editCVV = (EditText) v.findViewById(R.id.edit_cvv);
        editPhone = (EditText) v.findViewById(R.id.edit_phone_number);
        editZip = (EditText) v.findViewById(R.id.edit_zip);

        editCard.addTextChangedListener(new TextWatcher() {

            // Guards against re-entry: inserting a space edits s, which calls afterTextChanged
            // again while the outer call is still running.
            private boolean lock;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Inserts a space at indexes 4, 9 and 14 while the text is 16 characters or
                // shorter; e.g. "12345" becomes "1234 5", and "1234 5678 90123" becomes "1234 5678
                // 9012 3".
                if (!lock && s.length() <= 16) {
                    lock = true;

                    for (int i = 4; i < s.length(); i += 5) {
                        if (s.toString().charAt(i) != ' ') {
                            s.insert(i, " ");
                        }
                    }

                    lock = false;
                }
            }
        });

        editExpire.addTextChangedListener(new TextWatcher() {

            private boolean lock;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Inserts "/" at index 2 once a third character is typed, so "123" becomes "12/3";
                // text longer than 4 characters, such as "12/25", is left alone. createCardToken
                // splits on this slash.
                if (!lock && s.length() <= 4) {
                    lock = true;

                    if (s.length() > 2) {
                        if (s.toString().charAt(2) != '/')
                            s.insert(2, "/");
                    }
                    lock = false;
                }
            }
        });

        v.findViewById(R.id.btn_complete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog goes up before tokenizing and stays until the token callback or the
                // catch in createCardToken dismisses it.
                if (validate()) {
                    loadingDialog.show();
                    createCardToken();
                }
            }
        });

        return v;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result;

        int id = item.getItemId();
        switch (id) {
            // The up arrow closes the host activity without setting a result.
            case android.R.id.home:
                getActivity().finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;

        }
        return result;
    }

    /**
     * Checks email, name, card, expiry, CVV, phone and zip in that order and alerts only the first
     * failure; only email format and phone length are checked beyond being non-empty.
     */
    private boolean validate() {

        String error;
        String email = editMail.getText().toString();
        if (TextUtils.isEmpty(email)) {
            error = getString(R.string.create_account_email_required);
            showAlertError(error);
            return false;
        } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            showAlertError(getString(R.string.login_invalidate_email));
            return false;
        }

        String name = editName.getText().toString();
        if (TextUtils.isEmpty(name)) {
            error = getString(R.string.error_with_contact_name);
            showAlertError(error);
            return false;
        }

        String number = editCard.getText().toString();
        if (TextUtils.isEmpty(number)) {
            error = getString(R.string.error_no_card_number);
            showAlertError(error);
            return false;
        }

        String expire = editExpire.getText().toString();
        if (TextUtils.isEmpty(expire)) {
            error = getString(R.string.error_no_expire);
            showAlertError(error);
            return false;
        }

        String cvv = editCVV.getText().toString();
        if (TextUtils.isEmpty(cvv)) {
            error = getString(R.string.error_no_cvv);
            showAlertError(error);
            return false;
        }

        String phone = editPhone.getText().toString();
        if (TextUtils.isEmpty(phone)) {
            error = getString(R.string.create_account_phone_required);
            showAlertError(error);
            return false;
        }

        // Counts characters, not digits, so "123-456-78" passes.
        if (phone.length() < 10) {
            error = getString(R.string.error_inputting_profile_phone);
            showAlertError(error);
            return false;
        }

        String zip = editZip.getText().toString();
        if (TextUtils.isEmpty(zip)) {
            error = getString(R.string.error_no_zip);
            showAlertError(error);
            return false;
        }

        return true;
    }

    /**
     * Splits the expiry on "/" and prefixes "20" to the year, so "12/25" gives month "12" and year
     * "2025"; without a slash the second index throws and the catch dismisses the dialog. The
     * number keeps its inner spaces.
     */
    private void createCardToken() {
        try {
            final String[] expiredString = editExpire.getText().toString().split("/");

            // The public key comes from a string resource and is set on each attempt before the
            // token is created.
            Conekta.setPublicKey(getString(R.string.conekta_key));
            Conekta.setApiVersion("1.0.0");
            Conekta.collectDevice(getActivity());

            final Card card = new Card(editName.getText().toString().trim(), editCard.getText().toString().trim(), editCVV.getText().toString(), expiredString[0], "20" + expiredString[1]);

            Token token = new Token(getActivity());
            token.onCreateTokenListener(new Token.CreateToken() {
                @Override
                public void onCreateTokenReady(JSONObject data) {
                    if (loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }

                    // The JSON marks failure with "object" equal to "error", and
                    // "message_to_purchaser" is shown when present, else a generic message; on
                    // success "id" is the token. JSON read failures are only logged and the form
                    // stays open.
                    try {
                        if (data.getString("object").equals("error")) {

                            if (data.has("message_to_purchaser")) {
                                showAlertError(data.getString("message_to_purchaser"));
                            } else {
                                showAlertError("Ocurrió un error, intenta de nuevo más tarde");
                            }
                        } else {
                            sendData(data.getString("id"));
                        }
                    } catch (Exception err) {
                        Log.d("Error: ", err.toString());
                    }

                }
            });
            token.create(card);


        } catch (Exception error) {
            // the non-cancelable loading dialog would otherwise stay on screen
            if (loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            error.printStackTrace();
        }
    }

    private void showAlertError(String error) {
        new AlertDialog.Builder(getActivity(), R.style.MiDialog)
                .setMessage(error)
                .setPositiveButton("OK", null)
                .create().show();
    }

    private void sendData(String token) {

        // Keeps the last four characters of the formatted number; "1234 5678 9012 3456" gives
        // "3456".
        String number = editCard.getText().toString();

        ModelNewCard newCard = new ModelNewCard(token, number.substring(number.length() - 4, number.length()), editName.getText().toString(), editMail.getText().toString(),editPhone.getText().toString(), editZip.getText().toString(), false);

        // The caller receives the card under the "card" extra with RESULT_OK.
        Intent i = new Intent();
        i.putExtra("card", newCard);
        getActivity().setResult(Activity.RESULT_OK, i);
        getActivity().finish();
    }
}
