package com.wellano.android.solomo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.wellano.android.solomo.app.Activities.PrototypeChatActivity;
import com.wellano.android.solomo.app.Activities.PrototypeChatListActivity;

import org.json.JSONObject;

import de.greenrobot.event.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J23-J26: the chat list, a conversation, starting chats and sharing into them, groups and invites. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    @Before
    public void setUp() {
        Host.prepare();
        ChatStage.endProcess();
        Host.startBackend();
    }

    @After
    public void tearDown() {
        ChatStage.endProcess();
    }

    /** Lays the list out as the screen would and returns its rows. */
    static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.getLayoutManager().findViewByPosition(position);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** J23: the chat list shows the chats that others started with me, with their last message, and opens one. */
    @Test
    public void chatListShowsChatsAndOpensOne() {
        JSONObject me = ChatStage.newUser("Marta Lista");
        JSONObject pedro = ChatStage.newUser("Pedro Lista");
        String stream = ChatStage.startChat(pedro, "", me);
        ChatStage.say(pedro, stream, "Hola Marta");
        ChatStage.signInAndStartChat(me);

        PrototypeChatListActivity screen = Host.launch(PrototypeChatListActivity.class, new Intent());
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.chat_list_recycler_view);
        assertTrue(Host.await(() -> list.getAdapter().getItemCount() == 1, 10000));
        View cell = row(list, 0);
        assertEquals("Pedro Lista", text(cell, R.id.list_item_chat_list_name));
        assertEquals("Hola Marta", text(cell, R.id.list_item_chat_list_last_message));

        cell.performClick();
        Intent open = Host.nextActivity();
        assertEquals(PrototypeChatActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(stream, open.getStringExtra("PrototypeChatActivity.channel"));
        assertTrue(Host.sCrashes.isEmpty());
    }

    /** The message bodies that a conversation shows, top to bottom. */
    static java.util.List<String> bodies(RecyclerView list) {
        java.util.List<String> out = new java.util.ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View cell = row(list, i);
            TextView body = cell == null ? null : (TextView) cell.findViewById(R.id.list_item_chat_body);
            out.add(body == null ? null : body.getText().toString());
        }
        return out;
    }

    /** Opens the first chat of the list, as a person taps it. */
    static PrototypeChatActivity openFirstChat() {
        PrototypeChatListActivity screen = Host.launch(PrototypeChatListActivity.class, new Intent());
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.chat_list_recycler_view);
        assertTrue(Host.await(() -> list.getAdapter().getItemCount() > 0, 10000));
        row(list, 0).performClick();
        return (PrototypeChatActivity) Host.launch(Host.nextActivity());
    }

    /**
     * J24: a conversation shows its messages and marks them read; what I type is sent to the backend, what the
     * other person sends arrives through PubNub, and so does their typing notice.
     */
    @Test
    public void conversationSendsReceivesShowsTypingAndMarksRead() throws Exception {
        JSONObject me = ChatStage.newUser("Marta Charla");
        JSONObject pedro = ChatStage.newUser("Pedro Charla");
        String stream = ChatStage.startChat(pedro, "", me);
        ChatStage.say(pedro, stream, "Hola Marta");
        assertEquals(1, ChatStage.history(me).optJSONObject("badge_hash").optInt("total"));
        ChatStage.signInAndStartChat(me);

        PrototypeChatActivity chat = openFirstChat();
        RecyclerView messages = (RecyclerView) chat.findViewById(R.id.chat_recycler_view);
        assertTrue(Host.await(() -> bodies(messages).contains("Hola Marta"), 10000));
        assertTrue(Host.await(() -> ChatStage.history(me).optJSONObject("badge_hash").optInt("total") == 0, 10000));

        ((android.widget.EditText) chat.findViewById(R.id.chat_message_edit_text)).setText("Que tal, Pedro?");
        chat.findViewById(R.id.chat_send_button).performClick();
        assertTrue(Host.await(() -> ChatStage.history(pedro).toString().contains("Que tal, Pedro?"), 10000));
        assertEquals(java.util.Arrays.asList("Hola Marta", "Que tal, Pedro?"), bodies(messages));
        // once sent, the message shows the time the backend gave it
        String sent = chat.getString(R.string.outgoing_message_state_sent);
        assertTrue(Host.await(() -> sent.equals(text(row(messages, 1), R.id.list_item_status)), 10000));
        org.json.JSONArray stored = stream(pedro, stream).optJSONArray("stream");
        long sentAt = stored.optJSONObject(stored.length() - 1).optLong("t_s");
        assertEquals(new java.text.SimpleDateFormat("HH:mm").format(new java.util.Date(sentAt * 1000)),
                text(row(messages, 1), R.id.list_item_timestamp));

        ChatStage.say(pedro, stream, "Muy bien");
        assertTrue(Host.await(() -> bodies(messages).contains("Muy bien"), 10000));

        JSONObject typing = new JSONObject().put("aps", new JSONObject().put("alert", "")).put("kTypingIndicatorPacketKey",
                new JSONObject().put("status", "kTypingIndicatorIsTyping").put("cid", stream)
                        .put("cuid", ChatStage.id(pedro)).put("cut", "User"));
        ChatStage.publish(ChatStage.personalChannel(me), typing);
        TextView typingText = (TextView) chat.findViewById(R.id.chat_typing_text);
        assertTrue(Host.await(() -> typingText.getVisibility() == View.VISIBLE, 10000));
        assertTrue(typingText.getText().toString().startsWith("Pedro Charla"));
        assertTrue(Host.sCrashes.isEmpty());
    }

    /** The chat stream of a user's backend history with this id, or null. */
    static JSONObject stream(JSONObject user, String streamId) {
        org.json.JSONArray streams = ChatStage.history(user).optJSONArray("chatstreams");
        for (int i = 0; i < streams.length(); i++) {
            if (streamId.equals(streams.optJSONObject(i).optString("chat_stream_id"))) {
                return streams.optJSONObject(i);
            }
        }
        return null;
    }

    /** The page's own view with this id: a list header on the page may repeat ids. */
    static View pageView(android.app.Activity activity, int id) {
        android.view.ViewGroup page = (android.view.ViewGroup) ((android.support.v7.app.AppCompatActivity) activity)
                .getSupportFragmentManager().findFragmentById(R.id.fragmentContainer).getView();
        for (int i = 0; i < page.getChildCount(); i++) {
            if (page.getChildAt(i).getId() == id) {
                return page.getChildAt(i);
            }
        }
        return null;
    }

    static Intent awaitActivity(Class<?> cls) {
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
     * J25: a chat with a contact (from their detail screen), with a business (from its page) and with the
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
        android.app.Activity user = Host.launch(new Intent(Host.app(),
                com.wellano.android.solomo.app.Activities.UserDetailActivity.class)
                .putExtra("com.wellano.android.solomo.USER_DETAIL_NAME", "Pedro Inicia")
                .putExtra("com.wellano.android.solomo.USER_DETAIL_BIO", "")
                .putExtra("com.wellano.android.solomo.USER_DETAIL_ID", ChatStage.id(pedro))
                .putExtra("com.wellano.android.solomo.USER_DETAIL_TYPE", "User")
                .putExtra("com.wellano.android.solomo.USER_DETAIL_PROFILE", ""));
        user.findViewById(R.id.userDetailChatButton).performClick();
        PrototypeChatActivity pair = (PrototypeChatActivity) Host.launch(awaitActivity(PrototypeChatActivity.class));
        assertTrue(user.isFinishing());
        String pairId = pair.getIntent().getStringExtra("PrototypeChatActivity.channel");
        assertEquals(2, stream(pedro, pairId).optJSONArray("members").length());

        // a business: the chat button of its page
        android.app.Activity business = Host.launch(new Intent(Host.app(),
                com.wellano.android.solomo.app.Activities.BusinessDetailActivity.class)
                .putExtra("com.wellano.android.solomo.BUSINESS_ID", "5002"));
        pageView(business, R.id.one_on_one_chat_with_business).performClick();
        Intent withBusiness = awaitActivity(PrototypeChatActivity.class);
        assertEquals("Café La Selva", withBusiness.getStringExtra("PrototypeChatActivity.channel_name"));
        assertTrue(stream(me, withBusiness.getStringExtra("PrototypeChatActivity.channel")).toString().contains("\"5002\""));

        // the chat with Pedro still receives
        ChatStage.say(pedro, pairId, "Ya viste el cafe?");
        RecyclerView pairMessages = (RecyclerView) pair.findViewById(R.id.chat_recycler_view);
        assertTrue(Host.await(() -> bodies(pairMessages).contains("Ya viste el cafe?"), 10000));

        // the concierge: the home screen's tab
        android.app.Activity home = Host.launch(new Intent(Host.app(),
                com.wellano.android.solomo.app.Activities.NewHomeActivity.class));
        home.findViewById(R.id.tab_concierge).performClick();
        Intent concierge = awaitActivity(PrototypeChatActivity.class);
        assertTrue(stream(me, concierge.getStringExtra("PrototypeChatActivity.channel")).toString().contains("\"80260\""));

        // share the business into the chat with Pedro: its share menu, "in a chat", then the chat
        org.robolectric.Shadows.shadowOf(business).clickMenuItem(R.id.action_share);
        android.widget.PopupMenu share = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
        org.robolectric.Shadows.shadowOf(share).getOnMenuItemClickListener().onMenuItemClick(share.getMenu().findItem(R.id.shareChat));
        android.app.Activity list = Host.launch(awaitActivity(PrototypeChatListActivity.class));
        RecyclerView chats = (RecyclerView) list.findViewById(R.id.chat_list_recycler_view);
        assertTrue(Host.await(() -> chats.getAdapter().getItemCount() > 0, 10000));
        for (int i = 0; i < chats.getAdapter().getItemCount(); i++) {
            if (text(row(chats, i), R.id.list_item_chat_list_name).contains("Pedro Inicia")) {
                row(chats, i).performClick();
                break;
            }
        }
        assertEquals(pairId, awaitActivity(PrototypeChatActivity.class).getStringExtra("PrototypeChatActivity.channel"));
        assertTrue(Host.await(() -> stream(pedro, pairId).toString().contains("\"share_type\":\"Business\""), 10000));
        assertTrue(Host.sCrashes.isEmpty());
    }

    /** Presses a button of the dialog on top. */
    static void press(int which) {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (dialog instanceof android.support.v7.app.AlertDialog) {
            ((android.support.v7.app.AlertDialog) dialog).getButton(which).performClick();
        } else {
            ((android.app.AlertDialog) dialog).getButton(which).performClick();
        }
    }

    /** Taps the row of a list of people that shows this name. */
    static void tapPerson(android.view.ViewGroup list, String name) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (text(row, R.id.list_item_contact_name).equals(name)) {
                if (list instanceof android.widget.ListView) {
                    android.widget.ListView listView = (android.widget.ListView) list;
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
    static java.util.List<String> people(android.view.ViewGroup list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        java.util.List<String> out = new java.util.ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            out.add(text(list.getChildAt(i), R.id.list_item_contact_name));
        }
        java.util.Collections.sort(out);
        return out;
    }

    /** The ids of a chat's members on the backend, as seen by one of them. */
    static String members(JSONObject user, String streamId) {
        JSONObject stream = stream(user, streamId);
        if (stream == null) {
            return "";
        }
        java.util.List<String> ids = new java.util.ArrayList<String>();
        org.json.JSONArray members = stream.optJSONArray("members");
        for (int i = 0; i < members.length(); i++) {
            ids.add(members.optJSONObject(i).optString("id"));
        }
        java.util.Collections.sort(ids);
        return ids.toString();
    }

    static String ids(JSONObject... users) {
        java.util.List<String> ids = new java.util.ArrayList<String>();
        for (JSONObject user : users) {
            ids.add(ChatStage.id(user));
        }
        java.util.Collections.sort(ids);
        return ids.toString();
    }

    /**
     * J26: a group made from the chat list with two contacts; its members screen; a member added and one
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

        android.app.Activity list = Host.launch(PrototypeChatListActivity.class, new Intent());
        org.robolectric.Shadows.shadowOf(list).clickMenuItem(101);
        android.app.Activity picker = Host.launch(awaitActivity(
                com.wellano.android.solomo.app.Activities.ChatGroupInviteListActivity.class));
        android.widget.ListView contacts = (android.widget.ListView) picker.findViewById(android.R.id.list);
        tapPerson(contacts, "Pedro Grupo");
        tapPerson(contacts, "Luisa Grupo");
        picker.findViewById(R.id.createGroupButton).performClick();
        PrototypeChatActivity chat = (PrototypeChatActivity) Host.launch(awaitActivity(PrototypeChatActivity.class));
        String group = chat.getIntent().getStringExtra("PrototypeChatActivity.channel");
        assertEquals(ids(me, pedro, luisa), members(pedro, group));

        org.robolectric.Shadows.shadowOf(chat).clickMenuItem(201);
        android.app.Activity info = Host.launch(awaitActivity(
                com.wellano.android.solomo.app.Activities.ChatMemberInfoActivity.class));
        assertEquals(java.util.Arrays.asList("Luisa Grupo", "Pedro Grupo"),
                people((android.view.ViewGroup) info.findViewById(R.id.recycler_view)));

        org.robolectric.Shadows.shadowOf(chat).clickMenuItem(202);
        Intent addIntent = awaitActivity(com.wellano.android.solomo.app.Activities.AddContactChatActivity.class);
        android.app.Activity add = Host.launch(addIntent);
        android.view.ViewGroup candidates = (android.view.ViewGroup) add.findViewById(R.id.recycler_view);
        assertEquals(java.util.Arrays.asList("Sofia Grupo"), people(candidates));
        tapPerson(candidates, "Sofia Grupo");
        press(android.content.DialogInterface.BUTTON_POSITIVE);
        assertTrue(Host.await(() -> add.isFinishing(), 10000));
        assertEquals(ids(me, pedro, luisa, sofia), members(pedro, group));
        org.robolectric.Shadows.shadowOf(chat).receiveResult(addIntent,
                org.robolectric.Shadows.shadowOf(add).getResultCode(), org.robolectric.Shadows.shadowOf(add).getResultIntent());
        assertTrue(Host.await(() -> stream(pedro, group).toString().contains("Sofia Grupo joined the chat"), 10000));

        org.robolectric.Shadows.shadowOf(chat).clickMenuItem(203);
        Intent removeIntent = awaitActivity(com.wellano.android.solomo.app.Activities.DeleteContactChatActivity.class);
        android.app.Activity remove = Host.launch(removeIntent);
        tapPerson((android.view.ViewGroup) remove.findViewById(R.id.recycler_view), "Pedro Grupo");
        press(android.content.DialogInterface.BUTTON_POSITIVE);
        assertTrue(Host.await(() -> remove.isFinishing(), 10000));
        assertEquals(ids(me, luisa, sofia), members(luisa, group));
        org.robolectric.Shadows.shadowOf(chat).receiveResult(removeIntent,
                org.robolectric.Shadows.shadowOf(remove).getResultCode(), org.robolectric.Shadows.shadowOf(remove).getResultIntent());
        assertTrue(Host.await(() -> stream(luisa, group).toString().contains("Pedro Grupo was removed from the chat"), 10000));

        org.robolectric.Shadows.shadowOf(chat).clickMenuItem(204);
        Host.await(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null, 2000);
        android.app.Dialog rename = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((android.widget.EditText) rename.findViewById(R.id.chatChannelName)).setText("Cena del viernes");
        rename.findViewById(R.id.chatChannelOKButton).performClick();
        assertTrue(Host.await(() -> "Cena del viernes".equals(String.valueOf(chat.getSupportActionBar().getTitle())), 10000));
        assertEquals("Cena del viernes", stream(luisa, group).optString("chat_stream_name"));

        org.robolectric.Shadows.shadowOf(chat).clickMenuItem(207);
        Host.await(() -> false, 200);
        press(android.content.DialogInterface.BUTTON_POSITIVE);
        assertTrue(Host.await(() -> chat.isFinishing(), 10000));
        assertEquals(ids(luisa, sofia), members(luisa, group));
        assertTrue(Host.sCrashes.isEmpty());
    }

    /** J26: invitations from others are listed; the one accepted opens its chat, the one declined leaves me out. */
    @Test
    public void chatInvitesAreAcceptedOrDeclined() throws Exception {
        JSONObject me = ChatStage.newUser("Marta Invitada");
        JSONObject pedro = ChatStage.newUser("Pedro Invita");
        JSONObject luisa = ChatStage.newUser("Luisa Invita");
        String asado = ChatStage.invite(pedro, "Asado", me);
        ChatStage.say(pedro, asado, "Bienvenida");
        String futbol = ChatStage.invite(luisa, "Futbol", me);
        ChatStage.signInAndStartChat(me);

        android.app.Activity list = Host.launch(PrototypeChatListActivity.class, new Intent());
        assertTrue(Host.await(() -> EventBus.getDefault().getStickyEvent(
                com.wellano.android.solomo.app.Events.EventStickyChatProviderChatListUpdated.class) != null, 10000));
        org.robolectric.Shadows.shadowOf(list).clickMenuItem(102);
        android.app.Activity invites = Host.launch(awaitActivity(
                com.wellano.android.solomo.app.Activities.InviteListActivity.class));
        android.widget.ListView rows = (android.widget.ListView) invites.findViewById(android.R.id.list);
        assertEquals(java.util.Arrays.asList("Luisa Invita", "Pedro Invita"), people(rows));

        tapPerson(rows, "Pedro Invita");
        Host.await(() -> false, 200);
        press(android.content.DialogInterface.BUTTON_POSITIVE);
        PrototypeChatActivity chat = (PrototypeChatActivity) Host.launch(awaitActivity(PrototypeChatActivity.class));
        assertEquals(asado, chat.getIntent().getStringExtra("PrototypeChatActivity.channel"));
        assertEquals("Asado", String.valueOf(chat.getSupportActionBar().getTitle()));
        RecyclerView messages = (RecyclerView) chat.findViewById(R.id.chat_recycler_view);
        assertTrue(Host.await(() -> bodies(messages).contains("Bienvenida"), 10000));
        assertEquals(ids(me, pedro), members(pedro, asado));

        tapPerson(rows, "Luisa Invita");
        Host.await(() -> false, 200);
        press(android.content.DialogInterface.BUTTON_NEGATIVE);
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

        ChatStage.endProcess();
        Host.app().startService(new Intent(Host.app(), ChatProviderService.class));
        PrototypeChatListActivity screen = Host.launch(PrototypeChatListActivity.class, new Intent());
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.chat_list_recycler_view);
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
