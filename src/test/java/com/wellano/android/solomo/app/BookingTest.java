/*
 * Robolectric tests that walk through booking an experience against a local backend: picking a
 * group size and date, the checkout, paying by saved card, OXXO, credits or a guest's new card,
 * the paid and ticket screens, cancelling, and dates that are full. Each test signs in through
 * BackendCalls, or clears the session to act as a guest. BackendServer.setPaymentsApproved and
 * Conekta.setApproveForTests make payments fail first and succeed later. Each screen is launched
 * with Host.launch, and results are passed back by hand with receiveResult. openReservation
 * creates the booking over HTTP, skipping the date screens, and keeps its id in mBookingId, which
 * later checks read from the backend.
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
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.wellano.android.solomo.app.Activities.AvailabilityActivity;
import com.wellano.android.solomo.app.Activities.BookingPayedActivity;
import com.wellano.android.solomo.app.Activities.CardListActivity;
import com.wellano.android.solomo.app.Activities.ExperienceDetailActivity;
import com.wellano.android.solomo.app.Activities.NewSubmitCardActivity;
import com.wellano.android.solomo.app.Activities.OxxoTicketActivity;
import com.wellano.android.solomo.app.Activities.ReservationActivity;
import com.wellano.android.solomo.app.Activities.SharedDateFormatter;
import com.wellano.android.solomo.app.Models.ModelExperience;
import com.wellano.android.solomo.app.Models.ModelReservation;

import backend.BackendServer;

import io.conekta.conektasdk.Conekta;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

/**
 * Book an experience: availability, booking, pay by card / OXXO / credits, paid screen and
 * OXXO ticket, cancel.
 */
@RunWith(RobolectricTestRunner.class)
public class BookingTest {

    /**
     * The experience name that the checkout for experience 7203 must show.
     */
    private static final String TRAJINERA = "Paseo en trajinera por Xochimilco";

    @Test
    public void bookingFromTheExperienceAndPayingWithASavedCard() throws Exception {
        Host.prepare();
        Host.startBackend();
        BackendCalls.signUpNewUser();
        // Payments are approved only while the card is added, so that it is saved. They are
        // refused again right after, so the first payment attempt below fails.
        BackendServer.setPaymentsApproved(true);
        BackendCalls.callAsUser("POST", "rollins/services/v1/users/" + BackendCalls.userId() + "/provider/1/sources/add",
                "card_token", "tok_test4242", "card_holder", "Prueba Tarjeta");
        BackendServer.setPaymentsApproved(false);

        ExperienceDetailActivity detail = (ExperienceDetailActivity) Host.launch(new Intent(Host.app(), ExperienceDetailActivity.class)
                .putExtra(ExperienceDetailActivity.EXPERIENCE_ID, "7203"));
        TextView name = detail.findViewById(R.id.experienceNameTextView);
        assertTrue(Host.await(() -> name.getText().length() > 0, 10000));
        detail.findViewById(R.id.btn_reservation).performClick();
        Screen.idle();
        android.support.v7.app.AlertDialog group = Screen.alert();
        // two people
        ((Spinner) group.findViewById(R.id.spiner_availability)).setSelection(1);
        group.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screen.idle();

        AvailabilityActivity availability = (AvailabilityActivity) Host.launch(Host.nextActivity());
        RecyclerView dates = availability.findViewById(R.id.list);
        // the rows the list is told of add up to the rows its adapter has
        int[] told = {dates.getAdapter().getItemCount()};
        dates.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override public void onChanged() { told[0] = dates.getAdapter().getItemCount(); }
            @Override public void onItemRangeInserted(int start, int count) { told[0] += count; }
            @Override public void onItemRangeRemoved(int start, int count) { told[0] -= count; }
        });
        assertTrue(Host.await(() -> dates.getAdapter().getItemCount() > 1, 10000));
        assertEquals(dates.getAdapter().getItemCount(), told[0]);
        // Position 1 holds the first date. The wait for more than one row makes sure that position
        // exists.
        View firstDate = Screen.row(dates, 1);
        String day = ((TextView) firstDate.findViewById(R.id.text_fecha)).getText().toString();
        // The date row must show 11:00, which matches the booking_date ending in T11:00:00.000
        // stored on the backend below.
        assertTrue(day, day.endsWith(", 11:00"));
        firstDate.performClick();
        assertEquals("¿Deseas generar una reservación para esta fecha para 2 personas?", Screen.alertMessage());
        Screen.alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertTrue(Host.await(() -> shadowOf(Host.app()).peekNextStartedActivity() != null, 10000));
        ReservationActivity reservation = (ReservationActivity) Host.launch(Host.nextActivity());
        String shown = Screen.allText(reservation);
        // Two people on experience 7203 come to a total of $900.00, the amount that every pay
        // question below repeats.
        assertTrue(shown, shown.contains(TRAJINERA) && shown.contains("De 2 personas") && shown.contains("Total: $900.00"));
        // The checkout's booking id is read from the "user_reservation" preference. The cancel
        // test checks that this preference is removed.
        String bookingId = BackendCalls.prefs().getString("user_reservation", null);
        JSONObject booking = BackendCalls.booking(bookingId);
        assertEquals(2, booking.getInt("guests"));
        assertTrue(booking.getString("booking_date").endsWith("T11:00:00.000"));

        // no way to pay chosen yet: the card list opens to pick one
        reservation.findViewById(R.id.submit_payment).performClick();
        Intent pick = Host.nextActivity();
        CardListActivity cards = (CardListActivity) Host.launch(pick);
        RecyclerView cardRows = cards.findViewById(R.id.list);
        assertTrue(Host.await(() -> Screen.withText(Screen.row(cardRows, 0), "**** 4242") != null, 10000));
        Screen.row(cardRows, 0).performClick();
        // Tapping a row finishes the card list with a result. The test hands its result code and
        // intent back to the checkout itself.
        assertTrue(cards.isFinishing());
        shadowOf(reservation).receiveResult(pick, shadowOf(cards).getResultCode(), shadowOf(cards).getResultIntent());
        assertTrue(Screen.allText(reservation).contains("Forma de pago: VISA **** 4242"));

        // the payment service refuses it: the booking stays unpaid and the person stays here
        pay(reservation, "¿Deseas pagar $900.00 con VISA **** 4242?");
        // A refused payment shows this message, keeps the checkout open, and leaves paid false on
        // the backend.
        assertTrue(Host.await(() -> "El pago no fue aprobado. Intenta con otra forma de pago.".equals(Screen.alertMessage()), 10000));
        assertFalse(reservation.isFinishing());
        assertFalse(BackendCalls.booking(bookingId).getBoolean("paid"));
        Screen.alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // approved on a second try: the paid screen follows
        BackendServer.setPaymentsApproved(true);
        pay(reservation, "¿Deseas pagar $900.00 con VISA **** 4242?");
        assertTrue(Host.await(reservation::isFinishing, 10000));
        Intent paid = Host.nextActivity();
        assertEquals(BookingPayedActivity.class.getName(), paid.getComponent().getClassName());
        BookingPayedActivity paidScreen = (BookingPayedActivity) Host.launch(paid);
        assertTrue(Screen.allText(paidScreen).contains("¡Listo! Tu reservación está confirmada"));
        // The OXXO ticket button stays hidden after a card payment. The OXXO test expects it to be
        // visible.
        assertEquals(View.GONE, paidScreen.findViewById(R.id.button_oxxo).getVisibility());
        booking = BackendCalls.booking(bookingId);
        assertTrue(booking.getBoolean("paid"));
        assertEquals("card", booking.getString("payment_type"));
        assertTrue(Host.sCrashes.isEmpty());
    }

    @Test
    public void payingAtOxxoShowsTheTicketWithItsReference() throws Exception {
        Host.prepare();
        Host.startBackend();
        BackendCalls.signUpNewUser();
        BackendServer.setPaymentsApproved(true);
        // Each test books a different number of days ahead (20, 25 and 30), so their bookings fall
        // on different dates.
        ReservationActivity reservation = openReservation("7203", 2, 20);

        // a person with no cards picks OXXO, the list's last row
        reservation.findViewById(R.id.payment_change).performClick();
        Intent pick = Host.nextActivity();
        CardListActivity cards = (CardListActivity) Host.launch(pick);
        RecyclerView cardRows = cards.findViewById(R.id.list);
        assertTrue(Host.await(() -> Screen.withText(Screen.row(cardRows, 0), "OXXO Pay") != null, 10000));
        Screen.row(cardRows, 0).performClick();
        shadowOf(reservation).receiveResult(pick, shadowOf(cards).getResultCode(), shadowOf(cards).getResultIntent());
        pay(reservation, "¿Deseas pagar $900.00 con OXXO Pay?");
        assertTrue(Host.await(reservation::isFinishing, 10000));

        // mBookingId was set by openReservation, since this checkout was opened without the date
        // screens.
        JSONObject booking = BackendCalls.booking(mBookingId);
        String reference = booking.getString("oxxo_reference");
        assertEquals("oxxo", booking.getString("payment_type"));
        BookingPayedActivity paid = (BookingPayedActivity) Host.launch(Host.nextActivity());
        View ticketButton = paid.findViewById(R.id.button_oxxo);
        assertEquals(View.VISIBLE, ticketButton.getVisibility());
        ticketButton.performClick();
        OxxoTicketActivity ticket = (OxxoTicketActivity) Host.launch(Host.nextActivity());
        // The ticket must show exactly the oxxo_reference the backend stored for the booking.
        assertEquals(reference, ((TextView) ticket.findViewById(R.id.label_oxxo)).getText().toString());
        assertTrue(((TextView) ticket.findViewById(R.id.label_amount)).getText().toString().contains("900.00"));
        assertTrue(Host.sCrashes.isEmpty());
    }

    @Test
    public void creditsThatCoverTheTotalPayTheWholeBooking() throws Exception {
        Host.prepare();
        Host.startBackend();
        // An existing account whose credits can cover the $900.00 total.
        BackendCalls.signInAs("carla@example.com", "carla1234");
        BackendServer.setPaymentsApproved(true);
        // The balance is read before paying, so the check at the end can expect it to be exactly
        // 900 lower, within 0.001 for double rounding.
        double before = credits();
        ReservationActivity reservation = openReservation("7202", 1, 25);
        CheckBox useCredits = reservation.findViewById(R.id.payment_use_credits);
        // The credits checkbox is not visible at first, so the test waits for it before clicking.
        assertTrue(Host.await(() -> useCredits.getVisibility() == View.VISIBLE, 10000));
        useCredits.performClick();
        assertTrue(Screen.allText(reservation).contains("Forma de pago: créditos"));
        pay(reservation, "¿Deseas pagar $900.00 con créditos?");
        assertTrue(Host.await(reservation::isFinishing, 10000));
        assertEquals(BookingPayedActivity.class.getName(), Host.nextActivity().getComponent().getClassName());
        assertEquals("full_credits", BackendCalls.booking(mBookingId).getString("payment_type"));
        assertEquals(before - 900, credits(), 0.001);
        assertTrue(Host.sCrashes.isEmpty());
    }

    @Test
    public void leavingTheReservationCancelsTheBooking() throws Exception {
        Host.prepare();
        Host.startBackend();
        BackendCalls.signUpNewUser();
        ReservationActivity reservation = openReservation("7203", 2, 30);
        // Pressing back asks before leaving. Confirming must give the booking status 4 on the
        // backend and clear the stored reservation id.
        reservation.onBackPressed();
        assertEquals("Si te sales se perderá tu reservación", Screen.alertMessage());
        Screen.alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Host.await(reservation::isFinishing, 10000));
        assertEquals(4, BackendCalls.booking(mBookingId).getInt("status"));
        assertNull(BackendCalls.prefs().getString("user_reservation", null));
        assertTrue(Host.sCrashes.isEmpty());
    }

    @Test
    public void aGuestPaysWithANewCardOnceThePaymentServiceTakesIt() throws Exception {
        Host.prepare();
        Host.startBackend();
        // Clearing the preferences removes any session, so the checkout runs for a guest.
        BackendCalls.prefs().edit().clear().commit();
        BackendServer.setPaymentsApproved(true);
        // Card tokenizing is refused first, so the form's error path runs before it succeeds.
        Conekta.setApproveForTests(false);
        // The experience model is built from the experiences/7202 result with the flag true, as
        // the experience screen would pass it.
        ModelExperience experience = new ModelExperience(BackendCalls.call("GET", "experiences/7202").getJSONObject("result"), true);
        // as the experience screen opens it for a group of one
        AvailabilityActivity availability = openAvailability(experience, 1);
        Screen.row(availability.findViewById(R.id.list), 1).performClick();
        Screen.alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Host.await(() -> shadowOf(Host.app()).peekNextStartedActivity() != null, 10000));
        ReservationActivity reservation = (ReservationActivity) Host.launch(Host.nextActivity());
        String bookingId = BackendCalls.prefs().getString("user_reservation", null);

        // a guest chooses how to pay in a dialog: by card, on the card form
        reservation.findViewById(R.id.submit_payment).performClick();
        Screen.idle();
        // A guest gets a dialog to pick a payment method instead of the card list. Its card action
        // opens the card form.
        ShadowDialog.getLatestDialog().findViewById(R.id.action_card).performClick();
        Intent form = Host.nextActivity();
        NewSubmitCardActivity cardForm = (NewSubmitCardActivity) Host.launch(form);
        fill(cardForm, R.id.edit_email, "invitado" + bookingId + "@example.com");
        fill(cardForm, R.id.edit_name, "Invitado Prueba");
        fill(cardForm, R.id.edit_card, "4242424242424242");
        fill(cardForm, R.id.edit_expire, "1240");
        fill(cardForm, R.id.edit_cvv, "123");
        fill(cardForm, R.id.edit_phone_number, "5512345678");
        fill(cardForm, R.id.edit_zip, "04000");
        // The form reformats what is typed: the number in groups of four, and "1240" as the expiry
        // "12/40".
        assertEquals("4242 4242 4242 4242", ((EditText) cardForm.findViewById(R.id.edit_card)).getText().toString());
        assertEquals("12/40", ((EditText) cardForm.findViewById(R.id.edit_expire)).getText().toString());

        // the payment service refuses to tokenize the card: its message shows and the form stays
        cardForm.findViewById(R.id.btn_complete).performClick();
        assertTrue(Host.await(() -> "No se pudo procesar tu tarjeta: el servicio de pagos no está disponible.".equals(Screen.alertMessage()), 10000));
        assertFalse(cardForm.isFinishing());
        Screen.alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Conekta.setApproveForTests(true);
        cardForm.findViewById(R.id.btn_complete).performClick();
        assertTrue(Host.await(cardForm::isFinishing, 10000));
        shadowOf(reservation).receiveResult(form, shadowOf(cardForm).getResultCode(), shadowOf(cardForm).getResultIntent());
        assertTrue(Screen.allText(reservation).contains("Forma de pago: tarjeta **** 4242"));
        pay(reservation, "¿Deseas pagar $900.00 con tarjeta **** 4242?");
        // the payment made the guest an account; its password is shown once
        assertTrue(Host.await(() -> Screen.alertMessage() != null && Screen.alertMessage().startsWith("Creamos una cuenta para ti. Tu contraseña es: "), 10000));
        Screen.alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screen.idle();
        assertTrue(reservation.isFinishing());
        assertEquals(BookingPayedActivity.class.getName(), Host.nextActivity().getComponent().getClassName());
        // The booking is read with the token from the checkout's intent, because the preferences
        // hold no signed-in user that callAsUser could use.
        JSONObject booking = BackendCalls.call("GET", "rollins/services/v1/bookings/" + bookingId,
                "token", reservationToken(reservation)).getJSONObject("object");
        assertTrue(booking.getBoolean("paid"));
        assertEquals("express", booking.getString("payment_type"));
        assertTrue(Host.sCrashes.isEmpty());
    }

    @Test
    public void aDateWithTooFewPlacesLeftIsNotOffered() throws Exception {
        Host.prepare();
        Host.startBackend();
        BackendCalls.signUpNewUser();
        // Experience 7201 has six places on its first date, as the row below shows.
        ModelExperience tour = new ModelExperience(BackendCalls.call("GET", "experiences/7201").getJSONObject("result"), true);
        // The two-person list is opened before the five-person booking, so it still offers the
        // first date when that date is no longer free for two.
        AvailabilityActivity two = openAvailability(tour, 2);
        // five of the tour's six places on its first date are booked
        AvailabilityActivity five = openAvailability(tour, 5);
        RecyclerView dates = five.findViewById(R.id.list);
        // The first date's text is kept to compare against the lists opened later.
        String first = ((TextView) Screen.row(dates, 1).findViewById(R.id.text_fecha)).getText().toString();
        assertEquals("6 lugares disponibles", ((TextView) Screen.row(dates, 1).findViewById(R.id.text_lugares)).getText().toString());
        Screen.row(dates, 1).performClick();
        Screen.alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Host.await(() -> shadowOf(Host.app()).peekNextStartedActivity() != null, 10000));
        // two who opened the dates before that find the date taken when they book it
        Screen.row(two.findViewById(R.id.list), 1).performClick();
        Screen.alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Booking two places on that date now fails with the backend's message that one place is
        // left.
        assertTrue(Host.await(() -> "Solo quedan 1 lugares para esa fecha".equals(Screen.alertMessage()), 10000));

        View oneLeft = Screen.row(openAvailability(tour, 1).findViewById(R.id.list), 1);
        assertEquals(first, ((TextView) oneLeft.findViewById(R.id.text_fecha)).getText().toString());
        assertEquals("1 lugares disponibles", ((TextView) oneLeft.findViewById(R.id.text_lugares)).getText().toString());
        View forTwo = Screen.row(openAvailability(tour, 2).findViewById(R.id.list), 1);
        // For two guests, the first date is no longer offered, so position 1 now holds a later
        // date.
        assertFalse(first.equals(((TextView) forTwo.findViewById(R.id.text_fecha)).getText().toString()));
        assertTrue(Host.sCrashes.isEmpty());
    }

    /** The dates as the experience screen opens them for a group of guests, once loaded. */
    private static AvailabilityActivity openAvailability(ModelExperience experience, int guests) {
        AvailabilityActivity availability = (AvailabilityActivity) Host.launch(new Intent(Host.app(), AvailabilityActivity.class)
                .putExtra(AvailabilityActivity.EXTRA_EXPERIENCE, experience).putExtra(AvailabilityActivity.EXTRA_GUESTS, guests));
        RecyclerView dates = availability.findViewById(R.id.list);
        assertTrue(Host.await(() -> dates.getAdapter().getItemCount() > 1, 10000));
        return availability;
    }

    private String mBookingId;

    /**
     * The checkout as AvailabilityFragment opens it once the signed-in user booked the experience
     * for guests people, daysAhead days from now at 11:00.
     */
    private ReservationActivity openReservation(String experienceId, int guests, int daysAhead) throws Exception {
        // A date daysAhead days from now at exactly 11:00:00.000 local time; with daysAhead 20,
        // that is 11:00 twenty days from today.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, daysAhead);
        day.set(Calendar.HOUR_OF_DAY, 11);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        // The date is formatted with the app's own formatReservacion, so the backend receives the
        // same format the app sends.
        String date = new SharedDateFormatter(Host.app()).formatReservacion(day.getTime());
        JSONObject object = BackendCalls.callAsUser("POST", "rollins/services/v1/bookings",
                "booking[user_id]", BackendCalls.userId(), "booking[trackable_id]", experienceId,
                "booking[trackable_type]", "Experience", "booking[booking_date]", date,
                "booking[guests]", String.valueOf(guests)).getJSONObject("object");
        // Every field is copied from the reply's object as a string.
        ModelReservation booking = new ModelReservation();
        booking.setId(object.getString("id"));
        booking.setUserId(object.getString("user_id"));
        booking.setCreated(object.getString("created_at"));
        booking.setReservationDate(object.getString("booking_date"));
        booking.setObjectId(object.getString("trackable_id"));
        booking.setObjectType(object.getString("trackable_type"));
        booking.setGuests(object.getString("guests"));
        booking.setStatus(object.getString("status"));
        // The id is kept so tests can check the booking on the backend after the checkout closes.
        mBookingId = booking.getId();
        ModelExperience experience = new ModelExperience(
                BackendCalls.call("GET", "experiences/" + experienceId).getJSONObject("result"), true);
        return (ReservationActivity) Host.launch(new Intent(Host.app(), ReservationActivity.class)
                .putExtra(ReservationActivity.EXTRA_RESERVATION, booking)
                .putExtra(ReservationActivity.EXTRA_EXPERIENCE, experience));
    }

    private static void fill(android.app.Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** The guest's session token, which only the checkout holds. */
    private static String reservationToken(ReservationActivity reservation) {
        return reservation.getIntent().getStringExtra(ReservationActivity.EXTRA_TOKEN);
    }

    private static double credits() throws Exception {
        // The signed-in user's credit total from the credits service, read from the reply's
        // "object" as a double.
        return BackendCalls.callAsUser("GET", "reed/services/v1/users/" + BackendCalls.userId() + "/credits/total").getDouble("object");
    }

    /** Taps Pagar and confirms the question shown. */
    private static void pay(ReservationActivity reservation, String question) {
        reservation.findViewById(R.id.submit_payment).performClick();
        // The question must match exactly, so a change in the amount or the payment label fails
        // here before anything is paid.
        assertEquals(question, Screen.alertMessage());
        Screen.alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }
}
