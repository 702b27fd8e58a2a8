/*
 * Robolectric tests that drive the chat screens against a backend started for each test. Each test
 * creates users through ChatStage, seeds chats, messages or invites on the backend, and signs one
 * user in. It then launches activities through Host, clicks views and menu items, and asserts on
 * what the screens show and on backend history read back with ChatStage.history. The static
 * helpers lay lists out at a fixed 1080x1920 size so their rows exist before they are read or
 * tapped, and they follow screen changes by draining the intents that Host.nextActivity hands
 * back. Every test ends by asserting that Host.sCrashes is empty.
 */
package com.wellano.android.solomo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.wellano.android.solomo.app.Activities.AddContactChatActivity;
import com.wellano.android.solomo.app.Activities.BusinessDetailActivity;
import com.wellano.android.solomo.app.Activities.ChatGroupInviteListActivity;
import com.wellano.android.solomo.app.Activities.ChatMemberInfoActivity;
import com.wellano.android.solomo.app.Activities.DeleteContactChatActivity;
import com.wellano.android.solomo.app.Activities.InviteListActivity;
import com.wellano.android.solomo.app.Activities.NewHomeActivity;
import com.wellano.android.solomo.app.Activities.PrototypeChatActivity;
import com.wellano.android.solomo.app.Activities.PrototypeChatListActivity;
import com.wellano.android.solomo.app.Activities.UserDetailActivity;
import com.wellano.android.solomo.app.Events.EventStickyChatProviderChatListUpdated;

import de.greenrobot.event.EventBus;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/** The chat list, a conversation, starting chats and sharing into them, groups and invites. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    /**
     * Order matters here: Host is prepared first, then any chat process left from an earlier test
     * is ended, and only then is the backend started, so sign-in in the test runs against a fresh
     * start.
     */
    @Before
    public void setUp() {
        Host.prepare();
        ChatStage.endProcess();
        Host.startBackend();
    }

    @After
    public void tearDown() {
        // Runs after every test, including a failing one, so the next test's setUp does not
        // inherit a running chat process.
        ChatStage.endProcess();
    }

    /** Lays the list out as the screen would and returns its rows. */
    static View row(RecyclerView list, int position) {
        // Views are not laid out on their own here, so the list is measured with EXACTLY specs and
        // laid out at 1080x1920 before the layout manager is asked for a row. findViewByPosition
        // gives null for a position that got no view, such as one below the 1920 px height.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.getLayoutManager().findViewByPosition(position);
    }

    /**
     * Casts whatever has this id to TextView, so a missing id fails with a NullPointerException
     * and a non-text view with a ClassCastException.
     */
    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The chat list (from the profile) shows the chats that others started with me, with their last message, and opens one. */
    @Test
    public void chatListShowsChatsAndOpensOne() {
        // The other user starts a chat with an empty name and writes in it before this user signs
        // in, so the list has to load the chat and its last message from the backend.
        JSONObject me = ChatStage.newUser("Marta Lista");
        JSONObject pedro = ChatStage.newUser("Pedro Lista");
        String stream = ChatStage.startChat(pedro, "", me);
        ChatStage.say(pedro, stream, "Hola Marta");
        ChatStage.signIn(me);

        Activity screen = AccountTest.openFromProfile(R.string.profile_chats);
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.chat_list_recycler_view);
        // Polls until exactly one row exists; a second chat or none at all makes the assertion
        // fail once the limit passes.
        assertTrue(Host.await(() -> list.getAdapter().getItemCount() == 1, 10000));
        View cell = row(list, 0);
        assertEquals("Pedro Lista", text(cell, R.id.list_item_chat_list_name));
        assertEquals("Hola Marta", text(cell, R.id.list_item_chat_list_last_message));

        // The click only records an intent; the test reads it back and checks that it targets the
        // conversation screen with the stream id that startChat returned.
        cell.performClick();
        Intent open = Host.nextActivity();
        assertEquals(PrototypeChatActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(stream, open.getStringExtra("PrototypeChatActivity.channel"));
        assertTrue(Host.sCrashes.isEmpty());
    }

    /** The message bodies that a conversation shows, top to bottom. */
    static List<String> bodies(RecyclerView list) {
        // Gives one entry per adapter item, in adapter order, so the list's size always equals the
        // item count; a row that got no view, or has no body view, adds null instead.
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View cell = row(list, i);
            TextView body = cell == null ? null : (TextView) cell.findViewById(R.id.list_item_chat_body);
            out.add(body == null ? null : body.getText().toString());
        }
        return out;
    }

    /** Opens the first chat of the list, as a person taps it. */
    static PrototypeChatActivity openFirstChat() {
        // Launched with an empty intent; it waits for at least one row, clicks the first, and
        // starts the intent the click produced, so callers get a conversation screen for whichever
        // chat sorts first.
        PrototypeChatListActivity screen = Host.launch(PrototypeChatListActivity.class, new Intent());
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.chat_list_recycler_view);
        assertTrue(Host.await(() -> list.getAdapter().getItemCount() > 0, 10000));
        row(list, 0).performClick();
        return (PrototypeChatActivity) Host.launch(Host.nextActivity());
    }

    /**
     * A photo picked in a conversation is uploaded as a chat photo and sent there as a photo share.
     */
    @Test
    public void aPhotoPickedInAConversationIsSharedThere() throws Exception {
        JSONObject me = ChatStage.newUser("Marta Foto");
        JSONObject pedro = ChatStage.newUser("Pedro Foto");
        String stream = ChatStage.startChat(pedro, "", me);
        ChatStage.say(pedro, stream, "Manda una foto");
        // Seeded the same way as the list test: the other user opens the chat and writes first, so
        // the conversation has a message to wait for.
        ChatStage.signInAndStartChat(me);

        PrototypeChatActivity chat = openFirstChat();
        RecyclerView messages = (RecyclerView) chat.findViewById(R.id.chat_recycler_view);
        assertTrue(Host.await(() -> bodies(messages).contains("Manda una foto"), 10000));
        // the conversation's "send a photo" menu item (PrototypeChatFragment.ACTIONBAR_MENU_SEND_PHOTO)
        shadowOf(chat).clickMenuItem(205);
        // System.nanoTime makes the picture name different on each run.
        PhotosTest.pickFromGallery(chat, PhotosTest.galleryPicture("chat" + System.nanoTime()));
        PhotosTest.pressUploadOnThePreview(chat);
        // The longer 20000 limit covers the upload before the share; success is read from the
        // other user's history, where the share appears as share_type Photo.
        assertTrue(Host.await(() -> ChatStage.history(pedro).toString().contains("\"share_type\":\"Photo\""), 20000));
        assertTrue(Host.sCrashes.isEmpty());
    }

    /**
     * A conversation shows its messages and marks them read; what I type is sent to the backend, what the
     * other person sends arrives through PubNub, and so does their typing notice.
     */
    @Test
    public void conversationSendsReceivesShowsTypingAndMarksRead() throws Exception {
        JSONObject me = ChatStage.newUser("Marta Charla");
        JSONObject pedro = ChatStage.newUser("Pedro Charla");
        String stream = ChatStage.startChat(pedro, "", me);
        ChatStage.say(pedro, stream, "Hola Marta");
        // Before sign-in, this user's badge total on the backend is 1, counting the one unread
        // message.
        assertEquals(1, ChatStage.history(me).optJSONObject("badge_hash").optInt("total"));
        ChatStage.signInAndStartChat(me);

        PrototypeChatActivity chat = openFirstChat();
        RecyclerView messages = (RecyclerView) chat.findViewById(R.id.chat_recycler_view);
        assertTrue(Host.await(() -> bodies(messages).contains("Hola Marta"), 10000));
        // a message row holds what a message shows, no stars of a shared review
        assertNull(row(messages, 0).findViewById(R.id.ratingBarReview));
        // Opening the conversation must bring the backend badge total back to 0; the wait proves
        // the screen marked the message read.
        assertTrue(Host.await(() -> ChatStage.history(me).optJSONObject("badge_hash").optInt("total") == 0, 10000));

        ((EditText) chat.findViewById(R.id.chat_message_edit_text)).setText("Que tal, Pedro?");
        // After send, the text must reach the other user's history, and the list must show it
        // after the received message, giving exactly two bodies.
        chat.findViewById(R.id.chat_send_button).performClick();
        assertTrue(Host.await(() -> ChatStage.history(pedro).toString().contains("Que tal, Pedro?"), 10000));
        assertEquals(Arrays.asList("Hola Marta", "Que tal, Pedro?"), bodies(messages));
        // once sent, the message shows the time the backend gave it
        String sent = chat.getString(R.string.outgoing_message_state_sent);
        // Waits for the sent state on the second row, after which the timestamp view is expected
        // to hold the backend time.
        assertTrue(Host.await(() -> sent.equals(text(row(messages, 1), R.id.list_item_status)), 10000));
        JSONArray stored = stream(pedro, stream).optJSONArray("stream");
        // t_s is read from the last stored message and counts seconds, so it is multiplied by 1000
        // for Date; for example t_s 3600 becomes 3600000 ms, formatted as HH:mm in the device's
        // default zone.
        long sentAt = stored.optJSONObject(stored.length() - 1).optLong("t_s");
        assertEquals(new SimpleDateFormat("HH:mm").format(new Date(sentAt * 1000)),
                text(row(messages, 1), R.id.list_item_timestamp));

        // A later message from the other user must also appear in the already open conversation.
        ChatStage.say(pedro, stream, "Muy bien");
        assertTrue(Host.await(() -> bodies(messages).contains("Muy bien"), 10000));

        // The typing packet carries an empty alert plus a status, the stream id as cid, the
        // sender's id as cuid and the sender type User; it is published on this user's personal
        // channel, and the screen must show the typing text with the sender's name.
        JSONObject typing = new JSONObject().put("aps", new JSONObject().put("alert", "")).put("kTypingIndicatorPacketKey",
                new JSONObject().put("status", "kTypingIndicatorIsTyping").put("cid", stream)
                        .put("cuid", ChatStage.id(pedro)).put("cut", "User"));
        ChatStage.publish(ChatStage.personalChannel(me), typing);
        TextView typingText = (TextView) chat.findViewById(R.id.chat_typing_text);
        assertTrue(Host.await(() -> typingText.getVisibility() == View.VISIBLE, 10000));
        assertEquals("Pedro Charla está escribiendo…", typingText.getText().toString());
        assertTrue(Host.sCrashes.isEmpty());
    }

    /** The chat stream of a user's backend history with this id, or null. */
    static JSONObject stream(JSONObject user, String streamId) {
        // Scans chatstreams in order and returns the first stream whose chat_stream_id matches, or
        // null; if the history has no chatstreams array, optJSONArray gives null and the loop
        // throws a NullPointerException.
        JSONArray streams = ChatStage.history(user).optJSONArray("chatstreams");
        for (int i = 0; i < streams.length(); i++) {
            if (streamId.equals(streams.optJSONObject(i).optString("chat_stream_id"))) {
                return streams.optJSONObject(i);
            }
        }
        return null;
    }

    /** The page's own view with this id: a list header on the page may repeat ids. */
    static View pageView(Activity activity, int id) {
        // Only the direct children of the fragment's root in fragmentContainer are checked, so a
        // view with the same id deeper down is skipped; null when no direct child matches.
        ViewGroup page = (ViewGroup) ((AppCompatActivity) activity)
                .getSupportFragmentManager().findFragmentById(R.id.fragmentContainer).getView();
        for (int i = 0; i < page.getChildCount(); i++) {
            if (page.getChildAt(i).getId() == id) {
                return page.getChildAt(i);
            }
        }
        return null;
    }

    static Intent awaitActivity(Class<?> cls) {
        // A one-element array lets the lambda store the result. Each poll drains recorded intents
        // until one names the wanted class; intents for other classes are taken and dropped, so a
        // later call cannot find them.
        Intent[] found = new Intent[1];
        assertTrue(Host.await(() -> {
            Intent next;
            while (found[0] == null && (next = Host.nextActivity()) != null) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(cls.getName())) {
                    found[0] = next;
                }
            }
            return found[0] != null;
        }, 10000));
        return found[0];
    }

    /**
     * A chat with a contact (from their detail screen), with a business (from its page) and with the
     * concierge (home tab) opens in the conversation screen, and messages keep arriving in the chats already
     * open; a business is shared into a chat from its page.
     */
    @Test
    public void startsChatsWithAContactABusinessAndTheConciergeAndSharesABusiness() throws Exception {
        JSONObject me = ChatStage.newUser("Marta Inicia");
        JSONObject pedro = ChatStage.newUser("Pedro Inicia");
        ChatStage.signInAndStartChat(me);
        ChatStage.syncContacts(pedro);

        // a contact: the chat button of their detail screen
        Activity user = Host.launch(new Intent(Host.app(),
                UserDetailActivity.class)
                .putExtra(UserDetailActivity.EXTRA_USER_DETAIL_NAME, "Pedro Inicia")
                .putExtra(UserDetailActivity.EXTRA_USER_DETAIL_BIO, "")
                .putExtra(UserDetailActivity.EXTRA_USER_DETAIL_ID, ChatStage.id(pedro))
                .putExtra(UserDetailActivity.EXTRA_USER_DETAIL_TYPE, "User")
                .putExtra(UserDetailActivity.EXTRA_USER_DETAIL_PROFILE, ""));
        // The detail screen's chat button must open a conversation and finish the detail screen;
        // the backend stream then has two members.
        user.findViewById(R.id.userDetailChatButton).performClick();
        PrototypeChatActivity pair = (PrototypeChatActivity) Host.launch(awaitActivity(PrototypeChatActivity.class));
        assertTrue(user.isFinishing());
        String pairId = pair.getIntent().getStringExtra("PrototypeChatActivity.channel");
        assertEquals(2, stream(pedro, pairId).optJSONArray("members").length());

        // a business: the chat button of its page
        Activity business = Host.launch(new Intent(Host.app(),
                BusinessDetailActivity.class)
                .putExtra("com.wellano.android.solomo.BUSINESS_ID", "5002"));
        // The page's own chat button, found by pageView, starts the chat with the business whose
        // id the intent carried.
        pageView(business, R.id.one_on_one_chat_with_business).performClick();
        Intent withBusiness = awaitActivity(PrototypeChatActivity.class);
        // The conversation gets the business's name as its channel name, and this user's stream
        // JSON must contain the id 5002 as a quoted string.
        assertEquals("Café La Selva", withBusiness.getStringExtra("PrototypeChatActivity.channel_name"));
        assertTrue(stream(me, withBusiness.getStringExtra("PrototypeChatActivity.channel")).toString().contains("\"5002\""));

        // the chat with Pedro still receives
        ChatStage.say(pedro, pairId, "Ya viste el cafe?");
        RecyclerView pairMessages = (RecyclerView) pair.findViewById(R.id.chat_recycler_view);
        assertTrue(Host.await(() -> bodies(pairMessages).contains("Ya viste el cafe?"), 10000));

        // the concierge: the home screen's tab
        Activity home = Host.launch(new Intent(Host.app(),
                NewHomeActivity.class));
        // The concierge tab opens another conversation; its stream JSON must contain the quoted
        // string 80260.
        home.findViewById(R.id.tab_concierge).performClick();
        Intent concierge = awaitActivity(PrototypeChatActivity.class);
        assertTrue(stream(me, concierge.getStringExtra("PrototypeChatActivity.channel")).toString().contains("\"80260\""));

        // share the business into the chat with Pedro: its share menu, "in a chat", then the chat
        shadowOf(business).clickMenuItem(R.id.action_share);
        PopupMenu share = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(share).getOnMenuItemClickListener().onMenuItemClick(share.getMenu().findItem(R.id.shareChat));
        // Sharing into a chat goes through the chat list, which must show at least one row before
        // a chat is picked.
        Activity list = Host.launch(awaitActivity(PrototypeChatListActivity.class));
        RecyclerView chats = (RecyclerView) list.findViewById(R.id.chat_list_recycler_view);
        assertTrue(Host.await(() -> chats.getAdapter().getItemCount() > 0, 10000));
        // Clicks the first row whose name contains the contact's name; if none matches, nothing is
        // clicked and the next awaitActivity fails.
        for (int i = 0; i < chats.getAdapter().getItemCount(); i++) {
            if (text(row(chats, i), R.id.list_item_chat_list_name).contains("Pedro Inicia")) {
                row(chats, i).performClick();
                break;
            }
        }
        // The chosen row must reopen the same stream, and the business share must reach the
        // contact's history with share_type Business.
        assertEquals(pairId, awaitActivity(PrototypeChatActivity.class).getStringExtra("PrototypeChatActivity.channel"));
        assertTrue(Host.await(() -> stream(pedro, pairId).toString().contains("\"share_type\":\"Business\""), 10000));
        assertTrue(Host.sCrashes.isEmpty());
    }

    /** Presses a button of the dialog on top (once the screen has shown it). */
    static void press(int which) {
        // Host.await is called with an always-true condition and a zero limit before the latest
        // dialog is read.
        Host.await(() -> true, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Both the support and the framework AlertDialog are handled; any other dialog type fails
        // with a ClassCastException.
        if (dialog instanceof AlertDialog) {
            ((AlertDialog) dialog).getButton(which).performClick();
        } else {
            ((android.app.AlertDialog) dialog).getButton(which).performClick();
        }
    }

    /** Taps the row of a list of people that shows this name. */
    static void tapPerson(ViewGroup list, String name) {
        // Only children created by this layout are searched, so a name below the 1920 px height is
        // reported as not on the list.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (text(row, R.id.list_item_contact_name).equals(name)) {
                if (list instanceof ListView) {
                    ListView listView = (ListView) list;
                    // A ListView child index is not an adapter position once the list has
                    // scrolled: with first visible position 3 and child 2 the item clicked is 5,
                    // which is why performItemClick gets the sum.
                    int position = listView.getFirstVisiblePosition() + i;
                    listView.performItemClick(row, position, listView.getItemIdAtPosition(position));
                } else {
                    row.performClick();
                }
                return;
            }
        }
        throw new AssertionError(name + " is not on the list");
    }

    /** The names that a list of people shows. */
    static List<String> people(ViewGroup list) {
        // Names are sorted so that assertions do not depend on the order the rows were laid out
        // in.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            out.add(text(list.getChildAt(i), R.id.list_item_contact_name));
        }
        Collections.sort(out);
        return out;
    }

    /** The ids of a chat's members on the backend, as seen by one of them. */
    static String members(JSONObject user, String streamId) {
        // Gives an empty string when the user cannot see the stream, so comparing it with ids
        // fails as a plain assertion rather than a NullPointerException.
        JSONObject stream = stream(user, streamId);
        if (stream == null) {
            return "";
        }
        List<String> ids = new ArrayList<String>();
        JSONArray members = stream.optJSONArray("members");
        for (int i = 0; i < members.length(); i++) {
            ids.add(members.optJSONObject(i).optString("id"));
        }
        // Sorted and printed with List.toString, for example "[a, b]", the same format ids
        // produces, so the two compare as strings.
        Collections.sort(ids);
        return ids.toString();
    }

    /**
     * Builds the expected member string from users' ids, sorted the same way as members does.
     */
    static String ids(JSONObject... users) {
        List<String> ids = new ArrayList<String>();
        for (JSONObject user : users) {
            ids.add(ChatStage.id(user));
        }
        Collections.sort(ids);
        return ids.toString();
    }

    /**
     * A group made from the chat list with two contacts; its members screen; a member added and one
     * removed (each told to the chat); the group renamed; and left.
     */
    @Test
    public void groupIsMadeShowsMembersAddsRemovesRenamesAndIsLeft() throws Exception {
        JSONObject me = ChatStage.newUser("Marta Grupo");
        JSONObject pedro = ChatStage.newUser("Pedro Grupo");
        JSONObject luisa = ChatStage.newUser("Luisa Grupo");
        JSONObject sofia = ChatStage.newUser("Sofia Grupo");
        ChatStage.signInAndStartChat(me);
        ChatStage.syncContacts(pedro, luisa, sofia);

        Activity list = Host.launch(PrototypeChatListActivity.class, new Intent());
        // Menu item 101 of the list is expected to open the group contact picker.
        shadowOf(list).clickMenuItem(101);
        Activity picker = Host.launch(awaitActivity(
                ChatGroupInviteListActivity.class));
        ListView contacts = (ListView) picker.findViewById(android.R.id.list);
        tapPerson(contacts, "Pedro Grupo");
        tapPerson(contacts, "Luisa Grupo");
        // Two contacts are picked before the group is made, so the backend group must have three
        // members, this user included.
        picker.findViewById(R.id.createGroupButton).performClick();
        PrototypeChatActivity chat = (PrototypeChatActivity) Host.launch(awaitActivity(PrototypeChatActivity.class));
        String group = chat.getIntent().getStringExtra("PrototypeChatActivity.channel");
        assertEquals(ids(me, pedro, luisa), members(pedro, group));

        shadowOf(chat).clickMenuItem(201);
        Activity info = Host.launch(awaitActivity(
                ChatMemberInfoActivity.class));
        // The members screen lists the other two members but not this user.
        assertEquals(Arrays.asList("Luisa Grupo", "Pedro Grupo"),
                people((ViewGroup) info.findViewById(R.id.recycler_view)));

        // Menu item 202 opens the add screen, which offers only the contact who is not yet a
        // member.
        shadowOf(chat).clickMenuItem(202);
        Intent addIntent = awaitActivity(AddContactChatActivity.class);
        Activity add = Host.launch(addIntent);
        ViewGroup candidates = (ViewGroup) add.findViewById(R.id.recycler_view);
        assertEquals(Arrays.asList("Sofia Grupo"), people(candidates));
        tapPerson(candidates, "Sofia Grupo");
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(Host.await(() -> add.isFinishing(), 10000));
        assertEquals(ids(me, pedro, luisa, sofia), members(pedro, group));
        // The add screen's result code and intent are handed to the chat as a returned result;
        // after that the group stream must contain the member-added text with the new name.
        shadowOf(chat).receiveResult(addIntent,
                shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        assertTrue(Host.await(() -> stream(pedro, group).toString().contains(Host.app().getString(R.string.chat_member_added, "Sofia Grupo")), 10000));

        shadowOf(chat).clickMenuItem(203);
        Intent removeIntent = awaitActivity(DeleteContactChatActivity.class);
        Activity remove = Host.launch(removeIntent);
        // The removal is checked through a member who stays, since the removed member may no
        // longer see the stream.
        tapPerson((ViewGroup) remove.findViewById(R.id.recycler_view), "Pedro Grupo");
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(Host.await(() -> remove.isFinishing(), 10000));
        assertEquals(ids(me, luisa, sofia), members(luisa, group));
        shadowOf(chat).receiveResult(removeIntent,
                shadowOf(remove).getResultCode(), shadowOf(remove).getResultIntent());
        assertTrue(Host.await(() -> stream(luisa, group).toString().contains(Host.app().getString(R.string.chat_member_removed, "Pedro Grupo")), 10000));

        // Menu item 204 shows a rename dialog; the new name must become the action bar title and
        // the stream's chat_stream_name on the backend.
        shadowOf(chat).clickMenuItem(204);
        Host.await(() -> true, 0);
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.chatChannelName)).setText("Cena del viernes");
        rename.findViewById(R.id.chatChannelOKButton).performClick();
        assertTrue(Host.await(() -> "Cena del viernes".equals(String.valueOf(chat.getSupportActionBar().getTitle())), 10000));
        assertEquals("Cena del viernes", stream(luisa, group).optString("chat_stream_name"));

        // Menu item 207 asks for confirmation; after the positive button the chat must finish, and
        // the remaining members are read from a member who stayed.
        shadowOf(chat).clickMenuItem(207);
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(Host.await(() -> chat.isFinishing(), 10000));
        assertEquals(ids(luisa, sofia), members(luisa, group));
        assertTrue(Host.sCrashes.isEmpty());
    }

    /** Invitations from others are listed; the one accepted opens its chat, the one declined leaves me out. */
    @Test
    public void chatInvitesAreAcceptedOrDeclined() throws Exception {
        JSONObject me = ChatStage.newUser("Marta Invitada");
        JSONObject pedro = ChatStage.newUser("Pedro Invita");
        JSONObject luisa = ChatStage.newUser("Luisa Invita");
        // Two other users invite this user to named groups before sign-in; only the first group
        // gets a message.
        String asado = ChatStage.invite(pedro, "Asado", me);
        ChatStage.say(pedro, asado, "Bienvenida");
        String futbol = ChatStage.invite(luisa, "Futbol", me);
        ChatStage.signInAndStartChat(me);

        Activity list = Host.launch(PrototypeChatListActivity.class, new Intent());
        // the invitations come with the history that the chat service loads for the list
        assertTrue(Host.await(() -> EventBus.getDefault().getStickyEvent(
                EventStickyChatProviderChatListUpdated.class) != null, 10000));
        // Menu item 102 opens the invites screen, which lists each inviter once, sorted by name.
        shadowOf(list).clickMenuItem(102);
        Activity invites = Host.launch(awaitActivity(
                InviteListActivity.class));
        ListView rows = (ListView) invites.findViewById(android.R.id.list);
        assertEquals(Arrays.asList("Luisa Invita", "Pedro Invita"), people(rows));

        // The positive button accepts: the invited group opens with its name as title, shows its
        // earlier message, and the backend lists both inviter and invitee.
        tapPerson(rows, "Pedro Invita");
        press(DialogInterface.BUTTON_POSITIVE);
        PrototypeChatActivity chat = (PrototypeChatActivity) Host.launch(awaitActivity(PrototypeChatActivity.class));
        assertEquals(asado, chat.getIntent().getStringExtra("PrototypeChatActivity.channel"));
        assertEquals("Asado", String.valueOf(chat.getSupportActionBar().getTitle()));
        RecyclerView messages = (RecyclerView) chat.findViewById(R.id.chat_recycler_view);
        assertTrue(Host.await(() -> bodies(messages).contains("Bienvenida"), 10000));
        assertEquals(ids(me, pedro), members(pedro, asado));

        // The same invites list is reused after the accepted chat; the negative button declines,
        // so the inviter's outbound invites empty out and the group keeps only the inviter.
        tapPerson(rows, "Luisa Invita");
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(Host.await(() -> ChatStage.history(luisa).optJSONObject("chatinvites").optJSONArray("outbound").length() == 0, 10000));
        assertEquals(ids(luisa), members(luisa, futbol));
        assertTrue(Host.sCrashes.isEmpty());
    }

    /**
     * When the app starts again, the chat service picks up the chats stored from the last run: the list still
     * names them and their messages keep arriving.
     */
    @Test
    public void chatsStillWorkAfterTheAppStartsAgain() throws Exception {
        JSONObject me = ChatStage.newUser("Marta Vuelve");
        JSONObject pedro = ChatStage.newUser("Pedro Vuelve");
        String stream = ChatStage.startChat(pedro, "", me);
        ChatStage.say(pedro, stream, "Primera");
        ChatStage.signInAndStartChat(me);
        PrototypeChatActivity first = openFirstChat();
        RecyclerView firstMessages = (RecyclerView) first.findViewById(R.id.chat_recycler_view);
        assertTrue(Host.await(() -> bodies(firstMessages).contains("Primera"), 10000));

        // The chat process is ended mid-test and the chat service is started directly, so the list
        // and the open conversation must be rebuilt from what the last run stored, without a new
        // sign-in.
        ChatStage.endProcess();
        Host.app().startService(new Intent(Host.app(), ChatProviderService.class));
        PrototypeChatListActivity screen = Host.launch(PrototypeChatListActivity.class, new Intent());
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.chat_list_recycler_view);
        // Exactly one chat must come back, and a message sent after the restart must still reach
        // the reopened conversation.
        assertTrue(Host.await(() -> list.getAdapter().getItemCount() == 1, 10000));
        assertEquals("Pedro Vuelve", text(row(list, 0), R.id.list_item_chat_list_name));
        row(list, 0).performClick();
        PrototypeChatActivity chat = (PrototypeChatActivity) Host.launch(Host.nextActivity());
        RecyclerView messages = (RecyclerView) chat.findViewById(R.id.chat_recycler_view);
        assertTrue(Host.await(() -> bodies(messages).contains("Primera"), 10000));
        ChatStage.say(pedro, stream, "Segunda");
        assertTrue(Host.await(() -> bodies(messages).contains("Segunda"), 10000));
        assertTrue(Host.sCrashes.isEmpty());
    }
}
