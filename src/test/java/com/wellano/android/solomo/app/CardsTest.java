/*
 * Tests the profile's payment screens under Robolectric against the local backend: the saved card
 * list, adding and deleting cards, the credits balance, and the booking history with its detail,
 * OXXO ticket and review screens. Each test prepares the app, starts the backend and signs up a
 * new user (or signs in the seed user), usually creating data straight through BackendCalls, and
 * then opens the screen with AccountTest.openFromProfile. The helpers addCard and book create data
 * over the backend API, while addInTheApp and fillCardForm go through the app's own card forms.
 * Results are checked both on screen and on the backend or in the stored card preferences.
 */
package com.wellano.android.solomo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.wellano.android.solomo.app.Activities.CardListActivity;
import com.wellano.android.solomo.app.Activities.ExperienceReviewActivity;
import com.wellano.android.solomo.app.Activities.NewSubmitCardActivity;
import com.wellano.android.solomo.app.Activities.OxxoTicketActivity;
import com.wellano.android.solomo.app.Activities.ReservationHistoryActivity;
import com.wellano.android.solomo.app.Activities.ReservationHistoryDetailActivity;
import com.wellano.android.solomo.app.Activities.SubmitCardActivity;
import com.wellano.android.solomo.app.Activities.UserCreditsActivity;

import backend.BackendServer;

import io.conekta.conektasdk.Conekta;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Cards (list, add, delete), credits, booking history and detail, all from the profile. */
@RunWith(RobolectricTestRunner.class)
public class CardsTest {

    /**
     * Two cards are created over the API, and the list must show each card's last four digits and
     * brand image, with the first card kept as the default.
     */
    @Test
    public void theCardListShowsTheSavedCardsAndKeepsTheDefaultOne() throws Exception {
        Host.prepare();
        Host.startBackend();
        BackendCalls.signUpNewUser();
        // The id of the first card added is kept to compare with the stored default card token.
        String visa = addCard("tok_visa4242").getString("id");
        addCard("tok_test5105105100");

        CardListActivity cards = (CardListActivity) AccountTest.openFromProfile(R.string.profile_cards);
        RecyclerView rows = cards.findViewById(R.id.list);
        // The list loads asynchronously, so the test waits until the adapter holds exactly two
        // rows.
        assertTrue(Host.await(() -> rows.getAdapter().getItemCount() == 2, 10000));
        assertEquals("**** 4242", ((TextView) Screen.row(rows, 0).findViewById(R.id.text_last4)).getText().toString());
        assertEquals(R.drawable.visa, brandShown(Screen.row(rows, 0)));
        assertEquals("**** 5100", ((TextView) Screen.row(rows, 1).findViewById(R.id.text_last4)).getText().toString());
        assertEquals(R.drawable.mc, brandShown(Screen.row(rows, 1)));
        // the account's default card is the one payments start with
        assertEquals(visa, BackendCalls.prefs().getString("user_card_token", null));
        assertEquals("VISA", BackendCalls.prefs().getString("user_card_brand", null));
        assertEquals("4242", BackendCalls.prefs().getString("user_card_last", null));
        assertTrue(Host.sCrashes.isEmpty());
    }

    /**
     * The card is not kept while the backend refuses it, and it is saved once a retry is accepted.
     */
    @Test
    public void addingACardTakesItOnlyOnceTheBackendAcceptsIt() throws Exception {
        Host.prepare();
        Host.startBackend();
        BackendCalls.signUpNewUser();
        // Card tokenizing succeeds, but the backend refuses new payment sources until approval is
        // switched on below.
        Conekta.setApproveForTests(true);
        BackendServer.setPaymentsApproved(false);
        CardListActivity cards = (CardListActivity) AccountTest.openFromProfile(R.string.profile_cards);
        RecyclerView rows = cards.findViewById(R.id.list);
        // An empty account shows a single row with the no cards message.
        assertTrue(Host.await(() -> Screen.withText(Screen.row(rows, 0), "No has agregado ninguna tarjeta") != null, 10000));

        cards.findViewById(R.id.fab_add).performClick();
        // SubmitCardActivity starts the card form at once, so two Intents are taken in a row.
        Intent add = Host.nextActivity();
        SubmitCardActivity submit = (SubmitCardActivity) Host.launch(add);
        Intent form = Host.nextActivity();
        fillCardForm((NewSubmitCardActivity) Host.launch(form), submit, form, "4012888888881881");
        // the backend refuses the card: the person is told and may try again
        assertTrue(Host.await(() -> "La tarjeta fue rechazada".equals(Screen.alertMessage()), 10000));
        // Nothing was stored for the refused card.
        assertEquals(0, BackendCalls.callAsUser("GET", "rollins/services/v1/users/" + BackendCalls.userId() + "/provider/1/payment_sources").getInt("total_entries"));
        // Dismissing the rejection alert opens the card form again, which is why a new form Intent
        // is taken below.
        Screen.alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screen.idle();

        BackendServer.setPaymentsApproved(true);
        form = Host.nextActivity();
        fillCardForm((NewSubmitCardActivity) Host.launch(form), submit, form, "4012888888881881");
        assertTrue(Host.await(submit::isFinishing, 10000));
        // The SubmitCardActivity result is handed to the list screen, which then shows the new
        // card.
        shadowOf(cards).receiveResult(add, shadowOf(submit).getResultCode(), shadowOf(submit).getResultIntent());
        assertEquals("**** 1881", ((TextView) Screen.row(rows, 0).findViewById(R.id.text_last4)).getText().toString());
        // The backend's collection is keyed by position as a string, so the first card is under
        // "0".
        JSONObject stored = BackendCalls.callAsUser("GET", "rollins/services/v1/users/" + BackendCalls.userId() + "/provider/1/payment_sources")
                .getJSONObject("collection").getJSONObject("0");
        assertEquals("1881", stored.getString("last4"));
        assertEquals("Prueba Tarjeta", stored.getString("name"));
        assertTrue(Host.sCrashes.isEmpty());
    }

    /** Types a card on the form, sends it, and hands the form's result back to SubmitCardActivity. */
    private static void fillCardForm(NewSubmitCardActivity form, SubmitCardActivity submit, Intent intent, String number) {
        ((EditText) form.findViewById(R.id.edit_email)).setText("tarjeta@example.com");
        ((EditText) form.findViewById(R.id.edit_name)).setText("Prueba Tarjeta");
        ((EditText) form.findViewById(R.id.edit_card)).setText(number);
        ((EditText) form.findViewById(R.id.edit_expire)).setText("0939");
        ((EditText) form.findViewById(R.id.edit_cvv)).setText("321");
        ((EditText) form.findViewById(R.id.edit_phone_number)).setText("5512345678");
        ((EditText) form.findViewById(R.id.edit_zip)).setText("06700");
        // The form finishes itself once the card is processed; its result is then delivered to
        // submit as if it had returned.
        form.findViewById(R.id.btn_complete).performClick();
        assertTrue(Host.await(form::isFinishing, 10000));
        shadowOf(submit).receiveResult(intent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
    }

    /**
     * Two cards are added through the app; after the default card is deleted, the other one
     * becomes the default.
     */
    @Test
    public void deletingThePayingCardLeavesTheOtherOneToPay() throws Exception {
        Host.prepare();
        Host.startBackend();
        BackendCalls.signUpNewUser();
        Conekta.setApproveForTests(true);
        BackendServer.setPaymentsApproved(true);
        CardListActivity cards = (CardListActivity) AccountTest.openFromProfile(R.string.profile_cards);
        RecyclerView rows = cards.findViewById(R.id.list);
        assertTrue(Host.await(() -> Screen.withText(Screen.row(rows, 0), "No has agregado ninguna tarjeta") != null, 10000));
        addInTheApp(cards, "4012888888881881");
        addInTheApp(cards, "5105105105105100");
        // the brand comes from the card's number
        assertEquals(R.drawable.mc, brandShown(Screen.row(rows, 1)));
        // The first card added is the default.
        assertEquals("1881", BackendCalls.prefs().getString("user_card_last", null));

        // Clicking a row asks for confirmation; the positive button deletes the card.
        Screen.row(rows, 0).performClick();
        Screen.alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Host.await(() -> "Se ha borrado la tarjeta".equals(ShadowToast.getTextOfLatestToast()), 10000));
        // After the delete, the preferences hold the remaining card.
        assertEquals("MC", BackendCalls.prefs().getString("user_card_brand", null));
        assertEquals("5100", BackendCalls.prefs().getString("user_card_last", null));
        assertTrue(Host.sCrashes.isEmpty());
    }

    /** Adds a card from the list's add button, typed on the card form. */
    private static void addInTheApp(CardListActivity cards, String number) {
        // The add button starts SubmitCardActivity, which starts the form; both results are then
        // passed back up the chain.
        cards.findViewById(R.id.fab_add).performClick();
        Intent add = Host.nextActivity();
        SubmitCardActivity submit = (SubmitCardActivity) Host.launch(add);
        Intent form = Host.nextActivity();
        fillCardForm((NewSubmitCardActivity) Host.launch(form), submit, form, number);
        assertTrue(Host.await(submit::isFinishing, 10000));
        shadowOf(cards).receiveResult(add, shadowOf(submit).getResultCode(), shadowOf(submit).getResultIntent());
    }

    @Test
    public void deletingACardAsksFirstThenRemovesIt() throws Exception {
        Host.prepare();
        Host.startBackend();
        BackendCalls.signUpNewUser();
        addCard("tok_visa4242");
        CardListActivity cards = (CardListActivity) AccountTest.openFromProfile(R.string.profile_cards);
        RecyclerView rows = cards.findViewById(R.id.list);
        // The test waits for the card's row before clicking it, because the list loads
        // asynchronously.
        assertTrue(Host.await(() -> Screen.withText(Screen.row(rows, 0), "**** 4242") != null, 10000));
        Screen.row(rows, 0).performClick();
        // A click only opens the confirmation dialog, so the screen stays open.
        assertFalse(cards.isFinishing());
        assertEquals("¿Deseas borrar la tarjeta con terminación 4242?", Screen.alertMessage());
        Screen.alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Host.await(() -> "Se ha borrado la tarjeta".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertEquals(0, BackendCalls.callAsUser("GET", "rollins/services/v1/users/" + BackendCalls.userId() + "/provider/1/payment_sources").getInt("total_entries"));
        // Once the list is empty, the no cards row shows again and no default card token is
        // stored.
        assertTrue(Host.await(() -> Screen.withText(Screen.row(rows, 0), "No has agregado ninguna tarjeta") != null, 10000));
        assertNull(BackendCalls.prefs().getString("user_card_token", null));
        assertTrue(Host.sCrashes.isEmpty());
    }

    @Test
    public void theCreditsScreenShowsTheBalance() throws Exception {
        Host.prepare();
        Host.startBackend();
        BackendCalls.signInAs("demo@example.com", "demo1234");
        // The expected balance is read from the backend as the seed user, before the screen is
        // opened.
        double balance = BackendCalls.callAsUser("GET", "reed/services/v1/users/" + BackendCalls.userId() + "/credits/total").getDouble("object");
        UserCreditsActivity credits = (UserCreditsActivity) AccountTest.openFromProfile(R.string.profile_credits);
        TextView shown = credits.findViewById(R.id.text_balance);
        // Locale.US keeps a dot as the decimal separator, so a balance of 1234.5 must show as
        // "$1234.50".
        String expected = String.format(java.util.Locale.US, "$%.2f", balance);
        assertTrue(Host.await(() -> expected.equals(shown.getText().toString()), 10000));
        assertTrue(balance > 0);
        assertTrue(Host.sCrashes.isEmpty());
    }

    /**
     * One booking paid by card and one still to be paid at OXXO; the history lists both, and each
     * detail offers what fits its state.
     */
    @Test
    public void theBookingHistoryOpensEachBookingsDetail() throws Exception {
        Host.prepare();
        Host.startBackend();
        BackendCalls.signUpNewUser();
        String card = addCard("tok_visa4242").getString("id");
        // addCard turns approval off again when it returns, so it is switched back on for the
        // payments below.
        BackendServer.setPaymentsApproved(true);
        // a tour taken last year, paid by card, and an upcoming class to be paid at OXXO
        String past = book("7201", "2025-03-01T13:00:00.000", 3);
        BackendCalls.callAsUser("POST", "rollins/services/v1/payments", "payment[booking_id]", past,
                "payment[subtotal]", "1950.00", "payment[payment_type]", "card", "payment[card_id]", card);
        String upcoming = book("7202", "2030-05-03T10:00:00.000", 2);
        // An OXXO payment returns a reference_oxxo that the ticket screen must show.
        String reference = BackendCalls.callAsUser("POST", "rollins/services/v1/payments", "payment[booking_id]", upcoming,
                "payment[subtotal]", "1800.00", "payment[payment_type]", "oxxo").getJSONObject("payment").getString("reference_oxxo");

        ReservationHistoryActivity history = (ReservationHistoryActivity) AccountTest.openFromProfile(R.string.profile_bookings);
        RecyclerView rows = history.findViewById(R.id.list);
        // The wait also requires told.check() to pass, together with two rows and the upcoming
        // class in the first row.
        Screen.RowsTold told = new Screen.RowsTold(rows.getAdapter());
        assertTrue(Host.await(() -> told.check() && rows.getAdapter().getItemCount() == 2
                && Screen.withText(Screen.row(rows, 0), "Clase de cocina oaxaqueña") != null, 10000));
        List<String> texts = Screen.texts(Screen.row(rows, 0));
        // Passing the row texts as the message shows what was there if the check fails.
        assertTrue(texts.toString(), texts.containsAll(java.util.Arrays.asList("MAY", "3", "10:00", "2 personas")));
        assertNotNull(Screen.withText(Screen.row(rows, 1), "Tour de tacos en Coyoacán"));

        Screen.row(rows, 0).performClick();
        ReservationHistoryDetailActivity detail = (ReservationHistoryDetailActivity) Host.launch(Host.nextActivity());
        RecyclerView details = detail.findViewById(R.id.list);
        // The detail list is built once its data arrives, and the test waits for all six rows.
        assertTrue(Host.await(() -> details.getAdapter() != null && details.getAdapter().getItemCount() == 6, 10000));
        String shown = String.join(" | ", Screen.rowTexts(details));
        assertTrue(shown, shown.contains("3 de mayo de 2030 a las 10:00") && shown.contains("De 2 personas")
                && shown.contains("$1800.00") && shown.contains(BackendCalls.booking(upcoming).getString("reference")));
        // A booking that has not taken place yet offers no review.
        assertEquals(View.GONE, detail.findViewById(R.id.review_button).getVisibility());
        // Row 5 of the detail opens the OXXO ticket with the reference and the amount.
        Screen.row(details, 5).performClick();
        OxxoTicketActivity ticket = (OxxoTicketActivity) Host.launch(Host.nextActivity());
        assertEquals(reference, ((TextView) ticket.findViewById(R.id.label_oxxo)).getText().toString());
        assertEquals("$1800.00", ((TextView) ticket.findViewById(R.id.label_amount)).getText().toString());

        // the tour is over: it can be reviewed
        Screen.row(rows, 1).performClick();
        ReservationHistoryDetailActivity pastDetail = (ReservationHistoryDetailActivity) Host.launch(Host.nextActivity());
        View review = pastDetail.findViewById(R.id.review_button);
        // The review button becomes visible only after the past booking's detail loads.
        assertTrue(Host.await(() -> review.getVisibility() == View.VISIBLE, 10000));
        review.performClick();
        Intent write = Host.nextActivity();
        assertEquals(ExperienceReviewActivity.class.getName(), write.getComponent().getClassName());
        // The review screen gets the experience's id and name as extras.
        assertEquals("7201", write.getStringExtra(ExperienceReviewActivity.EXTRA_EXPERIENCE));
        assertEquals("Tour de tacos en Coyoacán", write.getStringExtra(ExperienceReviewActivity.EXTRA_EXPERIENCE_NAME));
        assertTrue(Host.sCrashes.isEmpty());
    }

    /**
     * Creates a booking for an experience over the API and returns its id; the date string is
     * passed through to the backend unchanged.
     */
    private static String book(String experienceId, String date, int guests) throws Exception {
        return BackendCalls.callAsUser("POST", "rollins/services/v1/bookings", "booking[user_id]", BackendCalls.userId(),
                "booking[trackable_id]", experienceId, "booking[trackable_type]", "Experience",
                "booking[booking_date]", date, "booking[guests]", String.valueOf(guests)).getJSONObject("object").getString("id");
    }

    /**
     * Returns the resource id the brand image was created from, so it can be compared with
     * R.drawable ids; the row must have a brand drawable set.
     */
    private static int brandShown(View row) {
        return shadowOf(((ImageView) row.findViewById(R.id.image_brand)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Stores a card token as a payment source for the current user and returns the backend's
     * object, whose id is the card id. Payments are approved only for this call and set back to
     * refused in finally, so callers that need approval afterwards must switch it on again.
     */
    private static JSONObject addCard(String cardToken) throws Exception {
        BackendServer.setPaymentsApproved(true);
        try {
            return BackendCalls.callAsUser("POST", "rollins/services/v1/users/" + BackendCalls.userId() + "/provider/1/sources/add",
                    "card_token", cardToken, "card_holder", "Prueba Tarjeta").getJSONObject("object");
        } finally {
            BackendServer.setPaymentsApproved(false);
        }
    }
}
