package com.wellano.android.solomo.app;

import android.Manifest;
import android.content.Intent;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Message;
import android.os.Messenger;

import com.pubnub.api.Pubnub;
import com.wellano.android.solomo.app.Events.EventStickyContactsReceivedFromServer;
import com.wellano.android.solomo.app.SolomoApi.SolomoSessionInfo;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Shadows;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import de.greenrobot.event.EventBus;

/**
 * The stage for the chat and contacts tests: people on the backend stand-in (those not signed in on this
 * device act through its HTTP API, as their own apps would), the device's sign-in, its address book, the chat
 * service as the home screen starts it, and what ending the app's process does (the chat service's thread and
 * PubNub client, EventBus and the database helper live in statics that outlast a Robolectric test).
 */
final class ChatStage {
    /**
     * Tells apart accounts made within the same nanoTime reading, so two calls never build the
     * same tag.
     */
    private static final AtomicInteger sCount = new AtomicInteger();

    /**
     * Holds statics only and is never instantiated.
     */
    private ChatStage() {
    }

    /** A new account on the backend: its sign-in reply (remember_token, id, username, ...). */
    static JSONObject newUser(String name) {
        // The tag has more than ten digits, so the phone takes its last ten. With nanoTime
        // 123456789012345 and count 3, the tag is "1234567890123453" and the phone
        // "+527890123453".
        String tag = System.nanoTime() + "" + sCount.incrementAndGet();
        return post("users/new", "name", name, "email", "u" + tag + "@example.com", "password", "secret123",
                "phone_number", "+52" + tag.substring(tag.length() - 10));
    }

    /** Signs the device in as this account, with the app's own session store. */
    static void signIn(JSONObject user) {
        // A refused save fails here, not later as a signed-out screen in the middle of a test.
        if (!new SolomoSessionInfo().save(Host.app(), user)) {
            throw new IllegalStateException("session not saved: " + user);
        }
    }

    /** Signs the device in and starts the chat service. */
    static void signInAndStartChat(JSONObject user) {
        signIn(user);
        // NewHomeActivity starts the chat service once a user id is stored.
        Host.app().startService(new Intent(Host.app(), ChatProviderService.class));
        // Runs the service start requested above, so the chat service is up before the caller goes
        // on.
        Host.runServices();
    }

    /**
     * Puts the given people in the device's address book (by email) and lets the app sync it with the
     * backend, as the contact list's pull to refresh does.
     */
    static void syncContacts(JSONObject... people) {
        // One address-book row per person: username as the name, no phone and their email. The
        // backend can therefore only match them by email.
        String[][] book = new String[people.length][];
        for (int i = 0; i < people.length; i++) {
            book[i] = new String[]{people[i].optString("username"), null, email(people[i])};
        }
        DeviceContacts.install(book);
        // Without this permission the sync could not read the address book.
        Shadows.shadowOf(Host.app()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // Drops the sticky result of any earlier sync, so the wait below only ends on this sync's
        // result.
        EventBus.getDefault().removeStickyEvent(EventStickyContactsReceivedFromServer.class);
        ContactHelperIntentService.startActionGetDeviceContacts(Host.app(), true);
        // Waits up to 10 s for the backend's contacts to come back.
        if (!Host.await(() -> EventBus.getDefault().getStickyEvent(EventStickyContactsReceivedFromServer.class) != null, 10000)) {
            throw new IllegalStateException("contacts not synced");
        }
    }

    static String email(JSONObject user) {
        return user.optString("email");
    }

    static String id(JSONObject user) {
        return user.optString("id");
    }

    /** A backend call made by this person's app. */
    static JSONObject as(JSONObject user, String path, String... params) {
        // The sign-in pair comes first and the caller's pairs follow. For example, as(u, "x", "a",
        // "b") posts user_id=<id>&token=<remember_token>&a=b.
        String[] all = new String[params.length + 4];
        all[0] = "user_id";
        all[1] = id(user);
        all[2] = "token";
        all[3] = user.optString("remember_token");
        System.arraycopy(params, 0, all, 4, params.length);
        return post(path, all);
    }

    static JSONObject post(String path, String... params) {
        try {
            StringBuilder body = new StringBuilder();
            // Params are name/value pairs. An odd trailing name is dropped, so five strings give
            // two pairs.
            for (int i = 0; i + 1 < params.length; i += 2) {
                if (body.length() > 0) {
                    body.append('&');
                }
                body.append(URLEncoder.encode(params[i], "UTF-8")).append('=')
                        .append(URLEncoder.encode(params[i + 1], "UTF-8"));
            }
            // The path is appended as it is, so the base must end with a slash. publish below
            // strips "/api/v4/" from this same base.
            String base = Host.app().getString(R.string.mi_api_url);
            HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(10000);
            OutputStream out = connection.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
            // HttpURLConnection throws here on an error status. That ends up in the
            // IllegalStateException below, with the path as its message.
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, n);
            }
            in.close();
            return new JSONObject(bytes.toString("UTF-8"));
        } catch (Exception e) {
            throw new IllegalStateException(path, e);
        }
    }

    /** Another person starts a chat with the given people; returns the stream id. */
    static String startChat(JSONObject from, String groupName, JSONObject... others) {
        ArrayList<String> params = new ArrayList<String>();
        Collections.addAll(params, "this_chat_user_id", id(from), "this_chat_user_type", "User",
                "chat_stream_id", "new", "group_name", groupName);
        for (JSONObject other : others) {
            Collections.addAll(params, "other_user_ids[]", id(other), "other_user_types[]", "User");
        }
        JSONObject reply = as(from, "chat_streams/create_and_subscribe", params.toArray(new String[0]));
        // In this reply the new stream sits under output.chat_stream.
        return reply.optJSONObject("output").optJSONObject("chat_stream").optString("id");
    }

    /** Another person's app invites people into a new group; returns the stream id. */
    static String invite(JSONObject from, String groupName, JSONObject... others) {
        ArrayList<String> params = new ArrayList<String>();
        Collections.addAll(params, "this_chat_user_id", id(from), "this_chat_user_type", "User",
                "chat_stream_id", "new", "group_name", groupName);
        for (JSONObject other : others) {
            Collections.addAll(params, "other_user_ids[]", id(other), "other_user_types[]", "User");
        }
        // Unlike create_and_subscribe, this reply carries the stream id at its top level.
        return as(from, "chat_streams/invite", params.toArray(new String[0])).optString("chat_stream_id");
    }

    /** Another person sends a text into a chat. */
    static JSONObject say(JSONObject from, String streamId, String text) {
        return as(from, "chat_messages/send_it", "content", text, "type", "text", "chat_user_id", id(from),
                "chat_user_type", "User", "stream_id", streamId, "uuid", UUID.randomUUID().toString(),
                "local_id", "1", "pubnub", "1");
    }

    /** The external (PubNub) name of a user's own channel, which carries what is sent to them. */
    static String personalChannel(JSONObject user) {
        JSONArray streams = history(user).optJSONArray("chatstreams");
        for (int i = 0; i < streams.length(); i++) {
            JSONObject stream = streams.optJSONObject(i);
            // The personal channel is the stream in the user's history whose sub type is "1000". A
            // user without one fails below.
            if ("1000".equals(stream.optString("chat_stream_sub_type"))) {
                return stream.optString("chat_stream_external_id");
            }
        }
        throw new IllegalStateException("no personal channel");
    }

    /** What another person's app publishes through PubNub (the stand-in serves PubNub's publish call). */
    static void publish(String channel, JSONObject payload) {
        try {
            String base = Host.app().getString(R.string.mi_api_url).replace("/api/v4/", "");
            HttpURLConnection connection = (HttpURLConnection) new URL(base + "/publish/k/k/0/" + channel + "/0/"
                    + URLEncoder.encode(payload.toString(), "UTF-8").replace("+", "%20")).openConnection();
            // Opening the input stream sends the GET. The reply body is not needed, and an error
            // status throws.
            connection.getInputStream().close();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The backend's copy of a user's chats (chat_messages/history). */
    static JSONObject history(JSONObject user) {
        return as(user, "chat_messages/history");
    }

    /**
     * What ending the app's process does to the statics that a test leaves behind: the chat service's thread
     * (its looper is asked to stop, as the service's own MSG_STOP_THREAD does) and its PubNub client, the
     * database helper, and the EventBus with its subscribers and sticky events.
     */
    @SuppressWarnings("unchecked")
    static void endProcess() {
        try {
            Field threadField = ChatProviderService.class.getDeclaredField("mChatThread");
            threadField.setAccessible(true);
            Object thread = threadField.get(null);
            if (thread != null) {
                Field pubnubField = thread.getClass().getDeclaredField("mPubnub");
                pubnubField.setAccessible(true);
                Pubnub pubnub = (Pubnub) pubnubField.get(thread);
                // A thread that never connected holds no client.
                if (pubnub != null) {
                    pubnub.shutdown();
                }
                Field messengerField = thread.getClass().getDeclaredField("mThreadMessenger");
                messengerField.setAccessible(true);
                Messenger messenger = (Messenger) messengerField.get(thread);
                if (messenger != null) {
                    messenger.send(Message.obtain(null, 0));
                }
                ((Thread) thread).join(2000);
                // Cleared even if the 2 s join timed out, so no later test reaches this thread
                // through the static.
                threadField.set(null, null);
            }
            // The app's database helper is a static too: the next process opens the database file anew (the
            // same file within a test, the new test's own otherwise).
            Field helper = Class.forName("com.wellano.android.solomo.app.Database.SolomoAbstractDatabaseAdapter$SolomoDatabaseHelper")
                    .getDeclaredField("mSharedInstance");
            helper.setAccessible(true);
            if (helper.get(null) != null) {
                ((SQLiteOpenHelper) helper.get(null)).close();
                helper.set(null, null);
            }

            Host.endServices();
            // Reset by hand as a fresh process would have it; otherwise the static flag outlives
            // the test.
            Field running = ChatProviderService.class.getDeclaredField("isRunning");
            running.setAccessible(true);
            running.set(null, false);

            // A new bus: the old one's subscribers and sticky events belong to the ended process, and its
            // main-thread poster may wait for a message that Robolectric dropped with the main looper's queue.
            EventBus bus = EventBus.getDefault();
            Field subscribers = EventBus.class.getDeclaredField("typesBySubscriber");
            subscribers.setAccessible(true);
            // Unregisters over a copy, because unregister removes entries from this map and
            // iterating it directly would throw ConcurrentModificationException.
            for (Object subscriber : new ArrayList<Object>(((Map<Object, ?>) subscribers.get(bus)).keySet())) {
                bus.unregister(subscriber);
            }
            bus.removeAllStickyEvents();
            Field instance = EventBus.class.getDeclaredField("defaultInstance");
            instance.setAccessible(true);
            // With the default instance null, the next EventBus.getDefault() builds a fresh bus.
            instance.set(null, null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
