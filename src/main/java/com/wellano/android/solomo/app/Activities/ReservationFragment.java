/*
 * Drives the checkout of one booking. The host sets the reservation, the experience and, for a
 * guest, the guest id and token before the view is built. onCreate registers on the event bus for
 * the whole fragment life, preselects a saved card and requests the user's credits. The card list,
 * the guest forms and PaymentMethodDialog feed the choice back into mPaymentType and its side
 * fields, and updatePayment redraws the summary. Paying confirms in a dialog, shows a blocking
 * progress dialog and starts one BusinessIntentService request, credits first and then
 * mPaymentType; EventBookingPaymentFinished closes the progress and either opens the paid screen
 * or shows the error.
 */
package com.wellano.android.solomo.app.Activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.wellano.android.solomo.app.BusinessIntentService;
import com.wellano.android.solomo.app.Events.EventBookingPaymentFinished;
import com.wellano.android.solomo.app.Events.EventUserCreditsRetrievedFinished;
import com.wellano.android.solomo.app.Models.ModelExperience;
import com.wellano.android.solomo.app.Models.ModelNewCard;
import com.wellano.android.solomo.app.Models.ModelReservation;
import com.wellano.android.solomo.app.R;
import com.wellano.android.solomo.app.UserAccountService;

import de.greenrobot.event.EventBus;

import java.util.Locale;

import org.json.JSONObject;

/**
 * Checkout of a booking just made: shows the experience, date, group and total, and pays it.
 * A signed-in user pays with a saved card (picked in CardListActivity), a card used once, OXXO, or
 * their credits when they cover the total. A guest (setAnonymous) gives card or OXXO details
 * through PaymentMethodDialog and the new-user forms. Card tokens come from the payment service;
 * the backend decides whether a payment went through. A paid booking opens BookingPayedActivity.
 */
public class ReservationFragment extends BaseFragment {

    /**
     * Request codes for onActivityResult; each decides how the returned extras are read.
     */
    private static final int REQUEST_CARD_LIST = 401;
    private static final int REQUEST_NEW_CARD = 402;
    private static final int REQUEST_NEW_OXXO = 403;

    /**
     * PAYMENT_CARD pays with the card token stored in preferences, PAYMENT_EXPRESS with
     * mExpressToken and mExpressHolder, and PAYMENT_NEW_CARD and PAYMENT_NEW_OXXO with the guest
     * details in mNewCard.
     */
    private static final int PAYMENT_NONE = 0;
    private static final int PAYMENT_CARD = 1;
    private static final int PAYMENT_EXPRESS = 2;
    private static final int PAYMENT_OXXO = 3;
    private static final int PAYMENT_NEW_CARD = 4;
    private static final int PAYMENT_NEW_OXXO = 5;

    /**
     * The gift email of a payment for oneself: the payment requests read "" as no gift (they
     * can't take null).
     */
    private static final String NO_GIFT = "";

    private ModelReservation mReservation;
    private ModelExperience mExperience;
    private String mAnonymousUserId;
    private String mAnonymousToken;

    /**
     * Changed only by onCreate (a saved card exists) and by onActivityResult.
     */
    private int mPaymentType = PAYMENT_NONE;
    /**
     * Guest payer details from NewSubmitCardActivity or NewSubmitOxxoActivity.
     */
    private ModelNewCard mNewCard;
    /**
     * A card used for this payment only (SubmitCardActivity's express result).
     */
    private String mExpressToken;
    private String mExpressHolder;
    private String mExpressLast4;
    /**
     * Credit balance; negative until it arrives.
     */
    private double mCredits = -1;

    private TextView mPaymentText;
    private TextView mCreditsText;
    private CheckBox mUseCredits;
    /**
     * Built in onCreate and shown by pay; EventBookingPaymentFinished dismisses it whether the
     * payment succeeded or failed.
     */
    private ProgressDialog mLoadingDialog;

    public ReservationFragment() {
    }

    //region Setup from ReservationActivity
    public void setReservation(ModelReservation reservation) {
        mReservation = reservation;
    }

    public void setExperience(ModelExperience experience) {
        mExperience = experience;
    }

    /**
     * The guest flow: the booking's user and the token its reply gave.
     */
    public void setAnonymous(String userId, String userToken) {
        // isAnonymous needs both values non-null; then getUserId and getToken return these instead
        // of the preferences.
        mAnonymousUserId = userId;
        mAnonymousToken = userToken;
    }

    /**
     * PaymentMethodDialog's card choice: the guest card form.
     */
    public void addNewCard() {
        // The result comes back in onActivityResult under REQUEST_NEW_CARD (or REQUEST_NEW_OXXO
        // below), with a ModelNewCard under "card".
        startActivityForResult(new Intent(getActivity(), NewSubmitCardActivity.class), REQUEST_NEW_CARD);
    }

    /**
     * PaymentMethodDialog's OXXO choice: the guest contact form.
     */
    public void addOxxo() {
        startActivityForResult(new Intent(getActivity(), NewSubmitOxxoActivity.class), REQUEST_NEW_OXXO);
    }
    //endregion

    //region Events
    public void onEventMainThread(EventUserCreditsRetrievedFinished event) {
        // A failed lookup leaves mCredits negative, so the credits row stays hidden.
        if (event.mFlagOK) {
            mCredits = event.total;
            updateCredits();
        }
    }

    /**
     * A paid booking is no longer deleted on leaving (nor by the home screen's pending delete).
     */
    public void onEventMainThread(EventBookingPaymentFinished event) {
        // Closed before any result dialog so the two never stack.
        if (mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
        }

        if (event.mFlagOK) {
            // commit writes synchronously, so the key is already gone when the next screen starts.
            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().remove("user_reservation").commit();

            // Copied to a final local so the dialog's click handler can pass it on.
            final String oxxoReference = event.oxxoReference;
            if (event.mPassword != null) {
                // A guest payment created an account; its password is shown once.
                new AlertDialog.Builder(getActivity(), R.style.MiDialog)
                        .setMessage("Creamos una cuenta para ti. Tu contraseña es: " + event.mPassword)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                showPayed(oxxoReference);
                            }
                        })
                        .setCancelable(false)
                        .create()
                        .show();
            } else {
                showPayed(oxxoReference);
            }
        } else {
            // The backend's message when there is one, otherwise a generic try-later text.
            String message = event.mMessage != null ? event.mMessage
                    : "Ha ocurrido un error, intenta de nuevo más tarde";
            new AlertDialog.Builder(getActivity(), R.style.MiDialog)
                    .setMessage(message)
                    .setPositiveButton("OK", null)
                    .create()
                    .show();
        }
    }
    //endregion

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered from onCreate to onDestroy rather than resume to pause, so a payment reply
        // that arrives while another activity covers this one still reaches the fragment.
        EventBus.getDefault().register(this);

        mLoadingDialog = new ProgressDialog(getActivity(), R.style.MiDialog);
        mLoadingDialog.setMessage("Procesando pago");
        // Not cancelable, so the user can't dismiss it while the request runs; only the payment
        // event closes it.
        mLoadingDialog.setCancelable(false);

        // Guests have no saved card or credits, so neither is loaded for them.
        if (!isAnonymous()) {
            // The card picked last (card list or experience screen) is the starting choice.
            if (getPreferences().getString("user_card_token", null) != null) {
                mPaymentType = PAYMENT_CARD;
            }
            String userId = getUserId();
            String token = getToken();
            // Without a signed-in id and token no credits are requested, and the credits row stays
            // hidden.
            if (userId != null && token != null) {
                UserAccountService.startActionGetUserCredits(getActivity().getApplicationContext(), userId, token);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.reservation_fragment, container, false);

        Toolbar toolbar = (Toolbar) v.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("Tu reservación");

        TextView nameText = (TextView) v.findViewById(R.id.detail_experience);
        TextView dateText = (TextView) v.findViewById(R.id.detail_date);
        TextView guestsText = (TextView) v.findViewById(R.id.detail_guests);
        TextView totalText = (TextView) v.findViewById(R.id.detail_total);
        mPaymentText = (TextView) v.findViewById(R.id.payment_by);
        mCreditsText = (TextView) v.findViewById(R.id.payment_credits);
        mUseCredits = (CheckBox) v.findViewById(R.id.payment_use_credits);
        Button changePayment = (Button) v.findViewById(R.id.payment_change);
        Button payButton = (Button) v.findViewById(R.id.submit_payment);

        if (mExperience != null) {
            nameText.setText(mExperience.getName());
        }
        if (mReservation != null) {
            SharedDateFormatter formatter = new SharedDateFormatter(getActivity());
            String date = mReservation.getReservationDate();
            dateText.setText(formatter.formatDateDeal(date) + " a las " + formatter.formatDateHours(date));
            guestsText.setText("De " + getGuests() + " personas");
        }
        totalText.setText(String.format(Locale.getDefault(), "Total: $%.2f", getTotal()));
        changePayment.setText("Cambiar forma de pago");
        payButton.setText("Pagar");
        mUseCredits.setText("Pagar con mis créditos");

        changePayment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                choosePayment();
            }
        });

        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmPayment();
            }
        });

        mUseCredits.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                updatePayment();
            }
        });

        // Both run once the views exist; earlier calls from events or results skip the view work
        // because these fields were still null.
        updatePayment();
        updateCredits();
        return v;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled pickers and empty results leave the current choice unchanged.
        if (resultCode != Activity.RESULT_OK || data == null) {
            return;
        }

        switch (requestCode) {
            case REQUEST_CARD_LIST:
                // Checked in order: "oxxo" beats "changed", which beats a one-off "card" JSON.
                if (data.getBooleanExtra("oxxo", false)) {
                    mPaymentType = PAYMENT_OXXO;
                } else if (data.getBooleanExtra("changed", false)) {
                    // The picked card is in the preferences.
                    mPaymentType = PAYMENT_CARD;
                } else if (data.getStringExtra("card") != null) {
                    // The card JSON must hold token and holder, while last4 falls back to ""; on
                    // any parse error the previous choice stays.
                    try {
                        JSONObject components = new JSONObject(data.getStringExtra("card"));
                        mExpressToken = components.getString("token");
                        mExpressHolder = components.getString("holder");
                        mExpressLast4 = components.optString("last4", "");
                        mPaymentType = PAYMENT_EXPRESS;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            case REQUEST_NEW_CARD:
                // Both forms return a ModelNewCard under "card"; the one field serves card and
                // contact details, and mPaymentType tells them apart.
                mNewCard = data.getParcelableExtra("card");
                if (mNewCard != null) {
                    mPaymentType = PAYMENT_NEW_CARD;
                }
                break;
            case REQUEST_NEW_OXXO:
                mNewCard = data.getParcelableExtra("card");
                if (mNewCard != null) {
                    mPaymentType = PAYMENT_NEW_OXXO;
                }
                break;
        }
        updatePayment();
    }

    private void choosePayment() {
        if (isAnonymous()) {
            // The dialog reports back through ReservationActivity (addNewCard / addOxxo).
            new PaymentMethodDialog().show(getActivity().getSupportFragmentManager(), "payment_method");
        } else {
            Intent i = new Intent(getActivity(), CardListActivity.class);
            // EXTRA_SELECTING opens the card list as a picker that returns its choice to this
            // fragment.
            i.putExtra(CardListFragment.EXTRA_SELECTING, true);
            startActivityForResult(i, REQUEST_CARD_LIST);
        }
    }

    private boolean isPayingWithCredits() {
        // Credits count only when the box is ticked and they cover the whole total; e.g. 300 in
        // credits against a 450 total gives false even when ticked.
        return mUseCredits != null && mUseCredits.isChecked() && mCredits >= getTotal();
    }

    private void confirmPayment() {
        // Nothing can be paid before the host set a booking.
        if (mReservation == null) {
            return;
        }
        // Credits alone are enough; otherwise a method has to be chosen first, so the picker is
        // opened for the user.
        if (!isPayingWithCredits() && mPaymentType == PAYMENT_NONE) {
            Toast.makeText(getActivity(), "Selecciona una forma de pago", Toast.LENGTH_SHORT).show();
            choosePayment();
            return;
        }

        new AlertDialog.Builder(getActivity(), R.style.MiDialog)
                .setMessage(String.format(Locale.getDefault(), "¿Deseas pagar $%.2f con %s?", getTotal(), getPaymentDescription()))
                .setPositiveButton("Pagar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        pay();
                    }
                })
                .setNegativeButton("Cancelar", null)
                .create()
                .show();
    }

    private void pay() {
        String userId = getUserId();
        String token = getToken();
        String bookingId = mReservation.getId();
        // Locale.US forces a dot decimal: a total of 450 is sent as "450.00" even where the device
        // locale would write "450,00".
        String total = String.format(Locale.US, "%.2f", getTotal());

        // A missing id or token asks the host to sign in instead of sending a request; the cast
        // requires the host to be a SingleFragmentActivity.
        if (userId == null || token == null) {
            ((SingleFragmentActivity) getActivity()).showLoginDialog();
            return;
        }

        // Shown before the request starts so it covers the wait; credits take precedence over
        // mPaymentType.
        mLoadingDialog.show();
        if (isPayingWithCredits()) {
            BusinessIntentService.startActionBookingPayCredits(getActivity(), userId, token, bookingId, total, NO_GIFT);
            return;
        }

        switch (mPaymentType) {
            case PAYMENT_CARD:
                // The stored card token is read at pay time, not when the choice was made.
                BusinessIntentService.startActionBookingPay(getActivity(), userId, token, bookingId, total,
                        getPreferences().getString("user_card_token", null), NO_GIFT);
                break;
            case PAYMENT_EXPRESS:
                BusinessIntentService.startActionBookingQuickPay(getActivity(), userId, token, bookingId, total,
                        mExpressToken, mExpressHolder, NO_GIFT);
                break;
            case PAYMENT_OXXO:
                BusinessIntentService.startActionBookingPayOxxo(getActivity(), userId, token, bookingId, total, NO_GIFT);
                break;
            case PAYMENT_NEW_CARD:
                BusinessIntentService.startActionBookingNewUserPay(getActivity(), userId, token, bookingId, total,
                        mNewCard.getToken(), mNewCard.getName(), mNewCard.getEmail(), mNewCard.getPhone(),
                        mNewCard.getZip(), mNewCard.isWillSave(), NO_GIFT);
                break;
            case PAYMENT_NEW_OXXO:
                BusinessIntentService.startActionBookingPayOxxoNewUser(getActivity(), userId, token, bookingId, total,
                        mNewCard.getName(), mNewCard.getEmail(), mNewCard.getPhone(), mNewCard.getZip(), NO_GIFT);
                break;
            default:
                // No request was sent, so no reply will dismiss the progress; it is closed here
                // instead.
                mLoadingDialog.dismiss();
                break;
        }
    }

    private void showPayed(String oxxoReference) {
        Intent i = new Intent(getActivity(), BookingPayedActivity.class);
        i.putExtra(BookingPayedActivity.EXTRA_RESERVATION, mReservation);
        i.putExtra(BookingPayedActivity.EXTRA_EXPERIENCE, mExperience);
        // Only when the reply has an oxxoReference are it and the total passed on, the total
        // formatted with a dot decimal.
        if (oxxoReference != null) {
            i.putExtra(BookingPayedActivity.EXTRA_OXXO, oxxoReference);
            i.putExtra(BookingPayedActivity.EXTRA_TOTAL, String.format(Locale.US, "%.2f", getTotal()));
        }
        startActivity(i);
        // finish() rather than Back, which would delete the booking.
        getActivity().finish();
    }

    private void updatePayment() {
        if (mPaymentText != null) {
            mPaymentText.setText("Forma de pago: " + getPaymentDescription());
        }
    }

    private void updateCredits() {
        if (mCreditsText == null || mUseCredits == null) {
            return;
        }
        // Hidden for guests and until credits arrive (mCredits still -1).
        if (isAnonymous() || mCredits < 0) {
            mCreditsText.setVisibility(View.GONE);
            mUseCredits.setVisibility(View.GONE);
        } else {
            mCreditsText.setVisibility(View.VISIBLE);
            mCreditsText.setText(String.format(Locale.getDefault(), "Tienes $%.2f en créditos", mCredits));
            // Credits pay a booking only in full.
            boolean enough = mCredits >= getTotal();
            mUseCredits.setVisibility(enough ? View.VISIBLE : View.GONE);
            if (!enough) {
                // Unticking fires the checkbox listener, which redraws the payment text without
                // credits.
                mUseCredits.setChecked(false);
            }
        }
    }

    /**
     * Credits override the chosen method; a saved card shows, for example, its brand, then " ****
     * ", then its stored last digits.
     */
    private String getPaymentDescription() {
        if (isPayingWithCredits()) {
            return "créditos";
        }
        switch (mPaymentType) {
            case PAYMENT_CARD:
                return getPreferences().getString("user_card_brand", "") + " **** "
                        + getPreferences().getString("user_card_last", "");
            case PAYMENT_EXPRESS:
                return "tarjeta **** " + mExpressLast4;
            case PAYMENT_NEW_CARD:
                return "tarjeta **** " + mNewCard.getLast4();
            case PAYMENT_OXXO:
            case PAYMENT_NEW_OXXO:
                return "OXXO Pay";
            default:
                return "sin seleccionar";
        }
    }

    private int getGuests() {
        try {
            // A missing or non-numeric guest count counts as one person.
            return Integer.parseInt(mReservation.getGuests());
        } catch (Exception e) {
            return 1;
        }
    }

    private double getTotal() {
        // 0 until the host has set both the booking and the experience.
        if (mExperience == null || mReservation == null) {
            return 0;
        }
        // e.g. a price of 150.0 with guests "3" gives 450.0.
        return mExperience.getPrice() * getGuests();
    }

    private boolean isAnonymous() {
        // Guest mode needs both values; only one of them falls back to the signed-in user.
        return mAnonymousUserId != null && mAnonymousToken != null;
    }

    private SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
    }

    private String getUserId() {
        if (isAnonymous()) {
            return mAnonymousUserId;
        }
        // last_login_user_id is preferred, with the "id" key as fallback.
        String id = getPreferences().getString("last_login_user_id", null);
        return id != null ? id : getPreferences().getString("id", null);
    }

    private String getToken() {
        return isAnonymous() ? mAnonymousToken : getPreferences().getString("remember_token", null);
    }
}
