package com.wellano.android.solomo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.wellano.android.solomo.app.Activities.ChatGroupInviteListActivity;
import com.wellano.android.solomo.app.Activities.PrototypeChatActivity;
import com.wellano.android.solomo.app.Activities.UserDetailActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

/** Contacts, from the profile: address book sync, the list, a contact's detail, update, delete and add. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

    /**
     * Each test first prepares the host and ends any chat process left from an earlier test, and
     * only then starts the backend, so no test inherits a running process.
     */
    @Before
    public void setUp() {
        Host.prepare();
        ChatStage.endProcess();
        Host.startBackend();
    }

    /**
     * The chat process is ended again after the test, whether it passed or failed.
     */
    @After
    public void tearDown() {
        ChatStage.endProcess();
    }

    /** Pulls the list down, as a person refreshes it. */
    static void pullToRefresh(Activity screen) {
        SwipeRefreshLayout pull = (SwipeRefreshLayout) screen.findViewById(R.id.swipeToRefresh);
        View root = screen.getWindow().getDecorView();
        // The decor view gets an exact 1080 by 1920 size and layout first, so the touch
        // coordinates below land inside laid-out views.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        long now = android.os.SystemClock.uptimeMillis();
        // The finger goes down at y 100 and moves in 50 px steps from 150 to 1200, 22 moves in
        // all. Each event's time grows with its y, so time only moves forward.
        pull.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 500, 100, 0));
        for (int y = 150; y <= 1200; y += 50) {
            pull.dispatchTouchEvent(MotionEvent.obtain(now, now + y, MotionEvent.ACTION_MOVE, 500, y, 0));
        }
        // The finger lifts at y 1200, 1100 px below the touch-down, with a time after the last
        // move. That distance is enough for the layout to report it is refreshing.
        pull.dispatchTouchEvent(MotionEvent.obtain(now, now + 1300, MotionEvent.ACTION_UP, 500, 1200, 0));
        // The pull ends in the spinner's animation, whose end calls the refresh listener; Robolectric draws no
        // frames, so the host ends it.
        assertTrue(pull.isRefreshing());
        try {
            // This reads the private field "mListener" of SwipeRefreshLayout by name. If the
            // library renames it, the lookup fails and this throws IllegalStateException.
            java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(pull)).onRefresh();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static List<String> shown(ListView list) {
        return ChatTest.people(list);
    }

    /** The user's contacts on the backend, by name. */
    static String backendContacts(JSONObject user) {
        // The backend keeps each contact under its address book name. The names are sorted so the
        // check does not depend on the backend's order; for example "[Pedro de la libreta, Tia
        // Rosa]".
        JSONArray contacts = ChatStage.as(user, "ab_contacts_list").optJSONArray("contact_list");
        List<String> names = new java.util.ArrayList<String>();
        for (int i = 0; i < contacts.length(); i++) {
            names.add(contacts.optJSONObject(i).optString("name"));
        }
        java.util.Collections.sort(names);
        return names.toString();
    }

    /**
     * Pulling the contact list syncs the address book with the backend and lists the contacts (an app
     * user under their own name); a contact's detail screen updates and deletes it; the search box finds an app
     * user by email, and a search that finds nobody offers to add the contact. The chat list's new group then
     * picks a synced contact.
     */
    @Test
    public void addressBookSyncsAndContactsAreListedUpdatedDeletedAndAdded() throws Exception {
        JSONObject me = ChatStage.newUser("Marta Libreta");
        JSONObject pedro = ChatStage.newUser("Pedro Contacto");
        // The phone number takes the last 10 digits of the nano time, and the emails embed the
        // whole value, so each run adds contacts not seen before.
        String tag = String.valueOf(System.nanoTime());
        // Pedro has no phone, only the email of an app user. Rosa has both a phone and an email.
        DeviceContacts.install(new String[]{"Pedro de la libreta", null, ChatStage.email(pedro)},
                new String[]{"Tia Rosa", "+52" + tag.substring(tag.length() - 10), "rosa" + tag + "@example.com"});
        Shadows.shadowOf(Host.app()).grantPermissions(android.Manifest.permission.READ_CONTACTS);
        ChatStage.signIn(me);

        Activity screen = AccountTest.openFromProfile(R.string.profile_contacts);
        ListView list = (ListView) screen.findViewById(android.R.id.list);
        // Opening the screen lists nothing; the contacts appear only after a pull.
        assertEquals(0, list.getAdapter().getCount());
        pullToRefresh(screen);
        assertTrue(Host.await(() -> list.getAdapter().getCount() == 2, 10000));
        // Pedro is listed under his app user name, while the backend keeps his address book name.
        assertEquals(Arrays.asList("Pedro Contacto", "Tia Rosa"), shown(list));
        assertEquals("[Pedro de la libreta, Tia Rosa]", backendContacts(me));

        ChatTest.tapPerson(list, "Pedro Contacto");
        Activity pedroDetail = Host.launch(Host.nextActivity());
        assertEquals("Pedro Contacto", ChatTest.text(pedroDetail.findViewById(android.R.id.content), R.id.userDetailNameText));
        // The chat button shows for a contact who is an app user.
        assertEquals(View.VISIBLE, pedroDetail.findViewById(R.id.userDetailChatButton).getVisibility());

        ChatTest.tapPerson(list, "Tia Rosa");
        Activity rosa = Host.launch(Host.nextActivity());
        EditText name = (EditText) rosa.findViewById(R.id.userDetailNameEditText);
        assertEquals("Tia Rosa", name.getText().toString());
        name.setText("Tia Rosa Maria");
        rosa.findViewById(R.id.submitLocalChanges).performClick();
        assertTrue(Host.await(() -> rosa.isFinishing(), 10000));
        // The backend has the new name as soon as the screen finishes. The list is refreshed
        // afterwards, so it is awaited.
        assertEquals("[Pedro de la libreta, Tia Rosa Maria]", backendContacts(me));
        assertTrue(Host.await(() -> shown(list).contains("Tia Rosa Maria"), 10000));

        ChatTest.tapPerson(list, "Tia Rosa Maria");
        Activity rosaAgain = Host.launch(Host.nextActivity());
        rosaAgain.findViewById(R.id.deleteContact).performClick();
        assertTrue(Host.await(() -> rosaAgain.isFinishing(), 10000));
        assertEquals("[Pedro de la libreta]", backendContacts(me));
        assertTrue(Host.await(() -> shown(list).equals(Arrays.asList("Pedro Contacto")), 10000));

        // The search box above the list finds an app user by email; a query that finds nobody offers to add them.
        JSONObject luisa = ChatStage.newUser("Luisa Buscada");
        EditText search = (EditText) screen.findViewById(R.id.searchQueryEditText);
        search.setText(ChatStage.email(luisa));
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertTrue(Host.await(() -> shown(list).contains("Luisa Buscada"), 10000));
        search.setText("Primo Juan");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertTrue(Host.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 10000));
        android.app.Dialog add = ShadowDialog.getLatestDialog();
        assertEquals("Primo Juan", ((EditText) add.findViewById(R.id.addContactField1NameEditText)).getText().toString());
        ((EditText) add.findViewById(R.id.addContactField2EmailEditText)).setText("juan" + tag + "@example.com");
        ((android.app.AlertDialog) add).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Host.await(() -> shown(list).contains("Primo Juan"), 10000));
        assertEquals("[Pedro de la libreta, Primo Juan]", backendContacts(me));
        // an empty query searches nothing and lists the contacts again
        search.setText("");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // An empty query starts no service.
        assertNull(Shadows.shadowOf(Host.app()).peekNextStartedService());
        // Luisa, found by the search, stays listed even though the backend's contacts do not
        // include her.
        assertEquals(Arrays.asList("Luisa Buscada", "Pedro Contacto", "Primo Juan"), shown(list));

        // The chat list's new group picks from the synced contacts.
        Shadows.shadowOf(AccountTest.openFromProfile(R.string.profile_chats)).clickMenuItem(101);
        Activity picker = Host.launch(ChatTest.awaitActivity(ChatGroupInviteListActivity.class));
        ListView people = (ListView) picker.findViewById(android.R.id.list);
        ChatTest.tapPerson(people, "Pedro Contacto");
        picker.findViewById(R.id.createGroupButton).performClick();
        Intent chat = ChatTest.awaitActivity(PrototypeChatActivity.class);
        // The new group's channel has exactly the signed-in user and Pedro as members.
        assertEquals(ChatTest.ids(me, pedro), ChatTest.members(pedro, chat.getStringExtra("PrototypeChatActivity.channel")));
        assertTrue(Host.sCrashes.isEmpty());
    }
}
