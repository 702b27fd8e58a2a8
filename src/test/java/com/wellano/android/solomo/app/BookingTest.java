package com.wellano.android.solomo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.wellano.android.solomo.app.Activities.AvailabilityActivity;
import com.wellano.android.solomo.app.Activities.BookingPayedActivity;
import com.wellano.android.solomo.app.Activities.CardListActivity;
import com.wellano.android.solomo.app.Activities.ExperienceDetailActivity;
import com.wellano.android.solomo.app.Activities.ReservationActivity;

import backend.BackendServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * J19: book an experience: availability, booking, pay by card / OXXO / credits, paid screen and
 * OXXO ticket, cancel.
 */
@RunWith(RobolectricTestRunner.class)
public class BookingTest {

    private static final String TRAJINERA = "Paseo en trajinera por Xochimilco";

    @Test
    public void bookingFromTheExperienceAndPayingWithASavedCard() throws Exception {
        Host.prepare();
        Host.startBackend();
        BackendCalls.signUpNewUser();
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
        AlertDialog group = alert();
        // two people
        ((Spinner) group.findViewById(R.id.spiner_availability)).setSelection(1);
        group.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screen.idle();

        AvailabilityActivity availability = (AvailabilityActivity) Host.launch(Host.nextActivity());
        RecyclerView dates = availability.findViewById(R.id.list);
        assertTrue(Host.await(() -> dates.getAdapter().getItemCount() > 1, 10000));
        View firstDate = Screen.row(dates, 1);
        String day = ((TextView) firstDate.findViewById(R.id.text_fecha)).getText().toString();
        assertTrue(day, day.endsWith(", 11:00"));
        firstDate.performClick();
        assertEquals("¿Deseas generar una reservación para esta fecha para 2 personas?", message(alert()));
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertTrue(Host.await(() -> shadowOf(Host.app()).peekNextStartedActivity() != null, 10000));
        ReservationActivity reservation = (ReservationActivity) Host.launch(Host.nextActivity());
        String shown = Screen.allText(reservation);
        assertTrue(shown, shown.contains(TRAJINERA) && shown.contains("De 2 personas") && shown.contains("Total: $900.00"));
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
        assertTrue(cards.isFinishing());
        shadowOf(reservation).receiveResult(pick, shadowOf(cards).getResultCode(), shadowOf(cards).getResultIntent());
        assertTrue(Screen.allText(reservation).contains("Forma de pago: VISA **** 4242"));

        // the payment service refuses it: the booking stays unpaid and the person stays here
        pay(reservation, "¿Deseas pagar $900.00 con VISA **** 4242?");
        assertTrue(Host.await(() -> "El pago no fue aprobado. Intenta con otra forma de pago.".equals(message(alert())), 10000));
        assertFalse(reservation.isFinishing());
        assertFalse(BackendCalls.booking(bookingId).getBoolean("paid"));
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // approved on a second try: the paid screen follows
        BackendServer.setPaymentsApproved(true);
        pay(reservation, "¿Deseas pagar $900.00 con VISA **** 4242?");
        assertTrue(Host.await(reservation::isFinishing, 10000));
        Intent paid = Host.nextActivity();
        assertEquals(BookingPayedActivity.class.getName(), paid.getComponent().getClassName());
        BookingPayedActivity paidScreen = (BookingPayedActivity) Host.launch(paid);
        assertTrue(Screen.allText(paidScreen).contains("¡Listo! Tu reservación está confirmada"));
        assertEquals(View.GONE, paidScreen.findViewById(R.id.button_oxxo).getVisibility());
        booking = BackendCalls.booking(bookingId);
        assertTrue(booking.getBoolean("paid"));
        assertEquals("card", booking.getString("payment_type"));
        assertTrue(Host.sCrashes.isEmpty());
    }

    /** Taps Pagar and confirms the question shown. */
    private static void pay(ReservationActivity reservation, String question) {
        reservation.findViewById(R.id.submit_payment).performClick();
        assertEquals(question, message(alert()));
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static AlertDialog alert() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof AlertDialog ? (AlertDialog) dialog : null;
    }

    private static String message(AlertDialog dialog) {
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        TextView text = dialog.findViewById(android.R.id.message);
        return text == null ? null : text.getText().toString();
    }
}
