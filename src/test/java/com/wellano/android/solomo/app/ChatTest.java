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

        ChatStage.say(pedro, stream, "Muy bien");
        assertTrue(Host.await(() -> bodies(messages).contains("Muy bien"), 10000));

        JSONObject typing = new JSONObject().put("aps", new JSONObject()).put("kTypingIndicatorPacketKey",
                new JSONObject().put("status", "kTypingIndicatorIsTyping").put("cid", stream)
                        .put("cuid", ChatStage.id(pedro)).put("cut", "User"));
        ChatStage.publish(ChatStage.personalChannel(me), typing);
        TextView typingText = (TextView) chat.findViewById(R.id.chat_typing_text);
        assertTrue(Host.await(() -> typingText.getVisibility() == View.VISIBLE, 10000));
        assertTrue(typingText.getText().toString().startsWith("Pedro Charla"));
        assertTrue(Host.sCrashes.isEmpty());
    }
}
