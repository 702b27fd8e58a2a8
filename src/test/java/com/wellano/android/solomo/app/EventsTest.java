/*
 * Drives the events screens under Robolectric against the local backend, using Host to launch each
 * activity whose intent the app records. The list loads its events and a click on the first row
 * opens its detail, where the venue, the nearby restaurants and the calendar intent from the save
 * button are checked. The search menu then opens the search screen, a typed query is submitted,
 * and the one matching result is clicked. Each Host.nextActivity call takes the oldest recorded
 * intent, so the order of clicks fixes which intent each call returns.
 */
package com.wellano.android.solomo.app;

import static com.wellano.android.solomo.app.ListsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.CalendarContract;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;

import com.wellano.android.solomo.app.Activities.EventDetailActivity;
import com.wellano.android.solomo.app.Activities.EventsListActivity;
import com.wellano.android.solomo.app.Activities.SearchEventsListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Events. */
@RunWith(RobolectricTestRunner.class)
public class EventsTest {

    /** The events list opens an event's detail (saved to the calendar); a search finds an event by text. */
    @Test
    public void opensAnEventFromTheListAndFindsOneBySearch() throws Exception {
        // Must come before anything else, so that crashes, services and the EventBus left by
        // earlier tests don't leak into this one and the final sCrashes check covers only this
        // test.
        Host.prepare();
        Host.startBackend();

        EventsListActivity events = Host.launch(EventsListActivity.class, new Intent());
        RecyclerView list = events.findViewById(R.id.list);
        // The adapter fills only once the backend's answer is delivered on the main looper, which
        // Host.await keeps idling; three is the size of the backend's event list.
        assertTrue(Host.await(() -> list.getAdapter().getItemCount() == 3, 5000));
        View first = list.getChildAt(0);
        assertEquals("Noche de mezcal y son jarocho", text(first, R.id.list_item_event_name));

        first.performClick();
        // The click only records an intent; Host.launch builds the detail activity from it.
        EventDetailActivity detail = (EventDetailActivity) Host.launch(Host.nextActivity());
        View screen = detail.getWindow().getDecorView();
        // The detail fills in asynchronously, so the venue name is awaited and the other fields,
        // shown by then, are read directly.
        assertTrue(Host.await(() -> "Mezcalería Oaxaca".equals(text(screen, R.id.list_item_user_name)), 5000));
        assertEquals("Noche de mezcal y son jarocho", text(screen, R.id.eventNameTextView));
        assertEquals("250", text(screen, R.id.eventPriceTextView));
        assertEquals("Música en vivo y cata guiada de mezcales.", text(screen, R.id.eventLongDescriptionTextView));
        // restaurants near the venue
        View nearby = screen.findViewById(R.id.list_fav_biz);
        // The nearby list comes from its own request, so it is awaited separately and only needs
        // some name, not a particular one.
        assertTrue(Host.await(() -> text(nearby, R.id.BusinessNameTextView0).length() > 0, 5000));
        screen.findViewById(R.id.btnSaveEvent).performClick();
        // Saving hands the event to the device's calendar as an insert intent, so the test
        // inspects that intent rather than launching it.
        Intent calendar = Host.nextActivity();
        assertEquals(Intent.ACTION_INSERT, calendar.getAction());
        assertEquals("Noche de mezcal y son jarocho", calendar.getStringExtra(CalendarContract.Events.TITLE));

        shadowOf(events).clickMenuItem(R.id.action_search);
        SearchEventsListActivity search = (SearchEventsListActivity) Host.launch(Host.nextActivity());
        AutoCompleteTextView query = search.findViewById(R.id.searchQueryEditText);
        query.setText("salsas");
        // Submits the query the way the keyboard's search key would.
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ListView results = search.findViewById(android.R.id.list);
        assertTrue(Host.await(() -> results.getCount() == 2, 5000)); // the search header and one event
        // Row 1 is built because row 0 is the search header.
        assertEquals("Taller de salsas", text(results.getAdapter().getView(1, null, results),
                R.id.list_item_event_name));
        shadowOf(results).performItemClick(1);
        Intent open = Host.nextActivity();
        assertEquals(EventDetailActivity.class.getName(), open.getComponent().getClassName());
        // The clicked result's id travels as a string extra.
        assertEquals("7103", open.getStringExtra(EventDetailActivity.EVENT_ID));
        assertTrue(Host.sCrashes.isEmpty());
    }
}
