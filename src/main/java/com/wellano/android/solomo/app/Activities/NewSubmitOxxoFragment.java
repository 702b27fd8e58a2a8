/*
 * Collects name, email, phone and zip for a payment option that takes no card, validates them and
 * returns them to the calling activity. The result is a ModelNewCard built without a token or card
 * digits, plus an "oxxo" extra set to true. No network call is made; the first valid submit sets
 * the result and finishes the activity.
 */
package com.wellano.android.solomo.app.Activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.wellano.android.solomo.app.Models.ModelNewCard;
import com.wellano.android.solomo.app.R;

public class NewSubmitOxxoFragment extends BaseFragment {

    private EditText editName;
    private EditText editMail;
    private EditText editPhone;
    private EditText editZip;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.add_oxxo_fragment, container, false);

        Toolbar toolbar = (Toolbar) v.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        editName = (EditText) v.findViewById(R.id.edit_name);
        editMail = (EditText) v.findViewById(R.id.edit_email);
        editPhone = (EditText) v.findViewById(R.id.edit_phone_number);
        editZip = (EditText) v.findViewById(R.id.edit_zip);

        v.findViewById(R.id.btn_complete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (validate()) {
                    sendData();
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
            // Up closes the activity without a result, so the caller gets the default cancelled
            // result.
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
     * Same order and rules as the card form without the card fields: email required and well
     * formed, name non-empty, phone non-empty and at least 10 characters, zip non-empty; only the
     * first failure is shown.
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

        String phone = editPhone.getText().toString();
        if (TextUtils.isEmpty(phone)) {
            error = getString(R.string.create_account_phone_required);
            showAlertError(error);
            return false;
        }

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

    private void showAlertError(String error) {
        new AlertDialog.Builder(getActivity(), R.style.MiDialog)
                .setMessage(error)
                .setPositiveButton("OK", null)
                .create().show();
    }

    /**
     * The caller gets the same "card" extra as from the card form, and the "oxxo" extra lets it
     * tell the two results apart.
     */
    private void sendData() {

        ModelNewCard newCard = new ModelNewCard(editName.getText().toString(), editMail.getText().toString(), editPhone.getText().toString(), editZip.getText().toString(), false);

        Intent i = new Intent();
        i.putExtra("card", newCard);
        i.putExtra("oxxo", true);
        getActivity().setResult(Activity.RESULT_OK, i);
        getActivity().finish();
    }
}
