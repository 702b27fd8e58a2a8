/*
 * Hosts a reservation screen: onCreate reads the reservation and experience from the intent
 * extras, logs a content view, stores the reservation id under "user_reservation" in default
 * shared preferences, and hands the data to the fragment kept in mWeakReference. Leaving the
 * screen goes through a confirmation dialog whose accept button calls deleteReservation, which
 * shows loadingDialog and asks BusinessIntentService to delete the booking. The result arrives as
 * EventBookingDeleteFinished, and only a successful delete clears the stored id and really leaves
 * the screen. Card and Oxxo choices from the payment dialog are passed on to the same fragment.
 */
package com.wellano.android.solomo.app.Activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.wellano.android.solomo.app.BusinessIntentService;
import com.wellano.android.solomo.app.Events.EventBookingDeleteFinished;
import com.wellano.android.solomo.app.Models.ModelExperience;
import com.wellano.android.solomo.app.Models.ModelReservation;
import com.wellano.android.solomo.app.R;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;

public class ReservationActivity extends SingleFragmentActivity implements PaymentMethodDialog.OnPaymentSelected {

    final static public String EXTRA_RESERVATION = "reservation";
    public final static String EXTRA_EXPERIENCE = "experience";
    public final static String EXTRA_TOKEN = "userToken";

    WeakReference<ReservationFragment> mWeakReference;
    private ModelReservation mReservation;
    private ProgressDialog loadingDialog;
    private String mAnonymousUserId;
    private String mAnonymousUserToken;

    /**
     * Ends the delete round trip started by deleteReservation. On success it calls
     * super.onBackPressed, which skips the overridden onBackPressed that would ask for
     * confirmation again. On failure the user stays on the screen and the reservation id stays
     * stored.
     */
    public void onEventMainThread (EventBookingDeleteFinished event) {

        if (loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }

        if (event.mFlagOK) {
            // commit writes synchronously, so the removal is saved before the activity goes away.
            PreferenceManager.getDefaultSharedPreferences(ReservationActivity.this).edit().remove("user_reservation").commit();
            super.onBackPressed();
        }
    }

    @Override
    protected Fragment createFragment() {
        ReservationFragment fragment = new ReservationFragment();
        // The weak reference lets later calls reach this fragment without keeping it alive; it is
        // set only here.
        mWeakReference = new WeakReference<>(fragment);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        Intent intent = getIntent();
        super.onCreate(savedInstanceState);
        loadingDialog = new ProgressDialog(ReservationActivity.this, R.style.MiDialog);
        loadingDialog.setMessage("Eliminando reservación");
        loadingDialog.setCancelable(false);

        if (intent.hasExtra(EXTRA_RESERVATION) && intent.hasExtra(EXTRA_EXPERIENCE)) {
            mReservation = getIntent().getExtras().getParcelable(EXTRA_RESERVATION);
            ModelExperience experience = getIntent().getExtras().getParcelable(EXTRA_EXPERIENCE);

            if (getIntent().hasExtra(EXTRA_TOKEN)) {
                // Anonymous credentials are kept only when a token extra is present, and the id
                // comes from the reservation itself rather than from preferences.
                mAnonymousUserId = mReservation.getUserId();
                mAnonymousUserToken = getIntent().getExtras().getString(EXTRA_TOKEN);
            }

            // Log experiences;
            if (experience != null) {
                Answers.getInstance().logContentView(new ContentViewEvent()
                        .putContentName(experience.getName())
                        .putContentType("Reservacion")
                        .putContentId(String.valueOf(experience.getId())));
            }

            // Save to shared preferences for later
            PreferenceManager.getDefaultSharedPreferences(ReservationActivity.this).edit().putString("user_reservation", mReservation.getId()).apply();

            // Holds only if createFragment has already run; the anonymous pair is passed only when
            // both values are set.
            if (mWeakReference != null) {
                mWeakReference.get().setReservation(mReservation);
                mWeakReference.get().setExperience(experience);
                if (mAnonymousUserId != null && mAnonymousUserToken != null) {
                    mWeakReference.get().setAnonymous(mAnonymousUserId, mAnonymousUserToken);
                }
            }

        } else {
            // Both extras are required; if either is missing, the screen closes without showing
            // anything.
            finish();
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onCardSelected() {
        if (mWeakReference != null) {
            mWeakReference.get().addNewCard();
        }
    }

    @Override
    public void onOxxoSelected() {
        if (mWeakReference != null) {
            mWeakReference.get().addOxxo();
        }

    }

    public void deleteReservation () {
        // Rebuilds the dialog with the same settings as onCreate if it is missing.
        if (loadingDialog == null) {
            loadingDialog = new ProgressDialog(ReservationActivity.this, R.style.MiDialog);
            loadingDialog.setMessage("Eliminando reservación");
            loadingDialog.setCancelable(false);
        }

        loadingDialog.show();
        String sessionToken = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("remember_token", null);
        String userId = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("last_login_user_id", null);

        // If user anonymous flow
        if (userId == null && sessionToken == null) {
            userId = mAnonymousUserId;
            sessionToken = mAnonymousUserToken;
        }

        if (mReservation != null) {
            BusinessIntentService.startActionBookingDelete (ReservationActivity.this, userId, sessionToken, mReservation.getId());
        } else {
            // With no reservation, no delete event will come to dismiss the dialog, so it is
            // closed here and the screen finishes.
            if (loadingDialog.isShowing()) loadingDialog.dismiss();
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Respond to the action bar's Up/Home button
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up goes through the same confirmation as the back key.
                this.onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed () {

        (new AlertDialog.Builder(this, R.style.MiDialog))
                .setMessage("Si te sales se perderá tu reservación")
                .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteReservation();
                    }
                })
                .setNegativeButton("Cancelar", null)
                .create()
                .show();

    }


}
