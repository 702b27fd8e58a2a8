/*
 * Drives the add-card flow in this order. onCreate either asks for a phone through AddPhoneDialog
 * or goes straight to startCardForm, and onPhone updates the profile and then calls startCardForm.
 * onActivityResult then takes the form's ModelNewCard: in express mode the result is built and
 * returned at once; otherwise a save request goes to UserAccountService and the screen waits,
 * behind a non-cancelable progress dialog, for EventUserAddCardFinished on the main thread.
 * mFormStarted is the only field written to the saved state, so a recreated activity does not open
 * the form a second time while its result is pending. The session user id and token come from
 * default shared preferences.
 */
package com.wellano.android.solomo.app.Activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;

import com.wellano.android.solomo.app.Events.EventUserAddCardFinished;
import com.wellano.android.solomo.app.Models.ModelCard;
import com.wellano.android.solomo.app.Models.ModelNewCard;
import com.wellano.android.solomo.app.R;
import com.wellano.android.solomo.app.UserAccountService;

import org.json.JSONObject;

/**
 * Adds a card for the signed-in user. The card form and its tokenizing are NewSubmitCardActivity's
 * (started for its result); this screen then saves the token as a payment source of the account
 * and returns the saved card under CardListFragment.EXTRA_CARD. With the "express" extra (a card
 * picked for one payment) nothing is saved: the token comes back as a JSON string under "card"
 * (token, holder, last4). An account without a phone is asked for one first.
 */
public class SubmitCardActivity extends SingleFragmentActivity implements AddPhoneDialog.OnPhoneAdded {

    /**
     * Intent extra the caller sets to true to get the token back without saving it to the account;
     * onCreate reads it.
     */
    public static final String EXTRA_EXPRESS = "express";
    /**
     * Key under which NewSubmitCardActivity's result carries the ModelNewCard, and under which
     * this screen returns the JSON string in express mode.
     */
    public static final String EXTRA_CARD = "card";

    /**
     * Request code of the card form; onActivityResult ignores results that carry any other code.
     */
    private static final int REQUEST_NEW_CARD = 301;
    /**
     * Saved-state key for mFormStarted.
     */
    private static final String KEY_FORM_STARTED = "SubmitCardActivity.form_started";

    private boolean mExpress;
    /**
     * Set to true once startCardForm has run. Because onSaveInstanceState keeps it, onCreate after
     * a recreation skips both the phone check and a second launch of the form.
     */
    private boolean mFormStarted;
    /**
     * Shown from the save request until EventUserAddCardFinished arrives; being non-cancelable,
     * back does not dismiss it.
     */
    private ProgressDialog mLoadingDialog;

    /**
     * The saved card goes back to the caller; a failure offers another try.
     */
    public void onEventMainThread(EventUserAddCardFinished event) {
        // Guarded because the dialog is shown only on the non-express path.
        if (mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
        }

        ModelCard card = null;
        if (event.mFlagOK) {
            try {
                // The event's fields are wrapped in a JSONObject because ModelCard is built from
                // JSON. If building fails, card stays null and the retry dialog below is shown.
                card = new ModelCard(new JSONObject()
                        .put("id", event.cardId)
                        .put("brand", event.brand)
                        .put("last4", event.last4));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (card != null) {
            // The first card becomes the one used for payments.
            if (PreferenceManager.getDefaultSharedPreferences(this).getString("user_card_token", null) == null) {
                PreferenceManager.getDefaultSharedPreferences(this)
                        .edit()
                        .putString("user_card_token", card.getId())
                        .putString("user_card_brand", card.getBrand())
                        .putString("user_card_last", card.getLast4())
                        .apply();
            }

            Intent result = new Intent();
            // The ModelCard object goes under CardListFragment.EXTRA_CARD, not under this class's
            // EXTRA_CARD.
            result.putExtra(CardListFragment.EXTRA_CARD, card);
            setResult(RESULT_OK, result);
            finish();
        } else {
            // The server's message is used when the event carries one; otherwise a fixed text asks
            // the user to try again later.
            String message = event.message != null ? event.message
                    : "Ocurrió un error al guardar tu tarjeta, intenta de nuevo más tarde.";
            new AlertDialog.Builder(this, R.style.MiDialog)
                    .setMessage(message)
                    .setPositiveButton("Intentar de nuevo", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Retry reopens the card form, so the card is entered again and a
                            // fresh token comes back through onActivityResult.
                            startCardForm();
                        }
                    })
                    .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Cancel finishes without calling setResult, so the caller gets the
                            // default RESULT_CANCELED.
                            finish();
                        }
                    })
                    .setCancelable(false)
                    .create()
                    .show();
        }
    }

    @Override
    protected Fragment createFragment() {
        // The form is NewSubmitCardActivity's; this screen only waits for its result.
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read on every creation, because it lives in the intent and is not part of the saved
        // state.
        mExpress = getIntent().getBooleanExtra(EXTRA_EXPRESS, false);

        mLoadingDialog = new ProgressDialog(this, R.style.MiDialog);
        mLoadingDialog.setMessage("Guardando tarjeta");
        mLoadingDialog.setCancelable(false);

        if (savedInstanceState != null) {
            mFormStarted = savedInstanceState.getBoolean(KEY_FORM_STARTED);
        }

        // Once the form has been launched, neither the phone check nor the form runs again; the
        // pending result still arrives in onActivityResult.
        if (!mFormStarted) {
            String phone = PreferenceManager.getDefaultSharedPreferences(this).getString("phone", null);
            // An empty stored phone counts as missing.
            if (phone == null || phone.isEmpty()) {
                // After a recreation the fragment manager restores a dialog that was already
                // showing, so a new one is shown only on the first creation.
                if (savedInstanceState == null) {
                    new AddPhoneDialog().show(getSupportFragmentManager(), "phone");
                }
            } else {
                startCardForm();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(KEY_FORM_STARTED, mFormStarted);
    }

    /**
     * The account's phone, asked by AddPhoneDialog, is stored on the profile before the card form
     * opens.
     */
    @Override
    public void onPhone(String phone) {
        // The form opens right after this call; nothing here waits for the profile update or
        // checks its result.
        UserAccountService.startActionUpdateProfile(getApplicationContext(), getSessionUserId(), getSessionToken(), phone);
        startCardForm();
    }

    private void startCardForm() {
        // Set before launching, so that onSaveInstanceState, which can run while the form is on
        // top, records it.
        mFormStarted = true;
        Intent i = new Intent(this, NewSubmitCardActivity.class);
        startActivityForResult(i, REQUEST_NEW_CARD);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_NEW_CARD) {
            return;
        }

        ModelNewCard newCard = null;
        // A canceled form, or one that returns no data, leaves newCard null.
        if (resultCode == RESULT_OK && data != null) {
            newCard = data.getParcelableExtra(EXTRA_CARD);
        }

        // Leaving the form without a card leaves this screen too.
        if (newCard == null || newCard.getToken() == null || newCard.getToken().isEmpty()) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        // In express mode the token is handed back without any server call, and the loading dialog
        // is never shown.
        if (mExpress) {
            try {
                JSONObject components = new JSONObject()
                        .put("token", newCard.getToken())
                        .put("holder", newCard.getName())
                        .put("last4", newCard.getLast4());
                Intent result = new Intent();
                // The caller receives a JSON string with "token", "holder" and "last4", under the
                // same "card" key the form used for its ModelNewCard.
                result.putExtra(EXTRA_CARD, components.toString());
                setResult(RESULT_OK, result);
            } catch (Exception e) {
                e.printStackTrace();
                // If the JSON cannot be built, the caller gets RESULT_CANCELED; the screen still
                // finishes below.
                setResult(RESULT_CANCELED);
            }
            finish();
        } else {
            mLoadingDialog.show();
            // The outcome returns as EventUserAddCardFinished, whose handler either finishes with
            // the card or offers a retry.
            UserAccountService.startActionAddCard(getApplicationContext(), getSessionUserId(), getSessionToken(),
                    newCard.getToken(), newCard.getName());
        }
    }

    private String getSessionUserId() {
        // Prefers "last_login_user_id" and falls back to "id"; when neither is stored, the null is
        // passed on to the service as is.
        String id = PreferenceManager.getDefaultSharedPreferences(this).getString("last_login_user_id", null);
        if (id == null) {
            id = PreferenceManager.getDefaultSharedPreferences(this).getString("id", null);
        }
        return id;
    }

    private String getSessionToken() {
        // Null when no session token is stored.
        return PreferenceManager.getDefaultSharedPreferences(this).getString("remember_token", null);
    }
}
