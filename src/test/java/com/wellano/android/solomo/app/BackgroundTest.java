/*
 * Robolectric tests that drive the app's background work against a local backend reached over
 * HTTP: error and status reports, the chat service brought back by the boot broadcast and the
 * notification it posts for a new message, and a queued photo upload that is resent when a new
 * upload starts. Each test calls Host.prepare and Host.startBackend first, checks its results by
 * reading what the backend stored, and ends by asserting that Host.sCrashes is empty. The report
 * and businessPhoto helpers scan a backend list for one matching entry. endProcess clears
 * chat-service statics left by an earlier test in the same JVM, so the boot broadcast starts a new
 * service.
 */
package com.wellano.android.solomo.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Message;
import android.os.Messenger;
import android.widget.Switch;
import android.widget.TextView;

import com.pubnub.api.Pubnub;
import com.wellano.android.solomo.app.Activities.BusinessDetailActivity;
import com.wellano.android.solomo.app.Activities.SettingsActivity;
import com.wellano.android.solomo.app.Database.SolomoPhotoUploadTableAdapter;
import com.wellano.android.solomo.app.Models.ModelPhotoUpload;

import java.io.File;
import java.lang.reflect.Field;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** Background: error and status reports, start at boot, photo-upload watchdog, notification settings. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {

    /** The report of the given kind whose field has the value, or null. */
    private static JSONObject report(String kind, String field, String value) {
        try {
            JSONArray reports = new JSONObject(UserContentBackend.call("GET",
                    UserContentBackend.apiUrl().replaceFirst("/api/v4/$", "/__backend/reports"))).getJSONArray("reports");
            for (int i = 0; i < reports.length(); i++) {
                JSONObject each = reports.getJSONObject(i);
                // Both the kind and one field must match, so reports left by other tests on the
                // same backend are skipped; optString gives "" for a missing field, so such an
                // entry matches only an empty value.
                if (kind.equals(each.optString("kind")) && value.equals(each.optString(field))) {
                    return each;
                }
            }
            return null;
        } catch (Exception e) {
            // Failures become unchecked, so callers, the Host.await conditions among them, need
            // not handle checked exceptions.
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void errorAndStatusReportsReachTheBackend() throws Exception {
        Host.prepare();
        Host.startBackend();
        JSONObject me = UserContentBackend.signUp("Rosa Reportes");
        // The nanoTime suffix makes source_file unique, so a report from an earlier test cannot
        // satisfy the checks below.
        String where = "class com.example.Failing" + System.nanoTime();

        ExceptionReportingService.startActionReport(Host.app(), where, true);
        ExceptionReportingService.startActionStatus(Host.app(), "pubnub.example ,[chan-" + where + "]");
        // Only the status report is awaited. The error report is then read once without waiting,
        // so this test relies on it having arrived by the time the status report is seen.
        assertTrue(Host.await(() -> report("mobile_status_reports/register", "app_dictionary",
                "pubnub.example ,[chan-" + where + "]") != null, 10000));
        JSONObject error = report("mobile_error_logs/register", "source_file", where);
        assertNotNull(error);
        // The error report must carry the signed-up user's id, which shows the report includes the
        // current session.
        assertEquals(me.getString("id"), error.getString("user_id"));
        assertEquals("true", error.getString("was_handled"));
        assertTrue(Host.sCrashes.isEmpty());
    }

    /**
     * What a restart does to the chat service that an earlier test left running in this JVM: its thread
     * (PubNub client shut down, looper asked to stop as the service's MSG_STOP_THREAD does) and its statics
     * end with the old process.
     */
    private static void endProcess() throws Exception {
        // Reflection reads private statics of ChatProviderService. Renaming mChatThread, mPubnub,
        // mThreadMessenger or isRunning makes getDeclaredField throw NoSuchFieldException here.
        Field threadField = ChatProviderService.class.getDeclaredField("mChatThread");
        threadField.setAccessible(true);
        Object thread = threadField.get(null);
        if (thread != null) {
            Field pubnub = thread.getClass().getDeclaredField("mPubnub");
            pubnub.setAccessible(true);
            if (pubnub.get(thread) != null) {
                ((Pubnub) pubnub.get(thread)).shutdown();
            }
            Field messenger = thread.getClass().getDeclaredField("mThreadMessenger");
            messenger.setAccessible(true);
            // The thread's messenger is sent an empty message so its looper stops. The join then
            // waits at most 2 seconds, and the static is cleared even if the thread is still
            // alive.
            if (messenger.get(thread) != null) {
                ((Messenger) messenger.get(thread)).send(Message.obtain(null, 0));
            }
            ((Thread) thread).join(2000);
            threadField.set(null, null);
        }
        // With isRunning false and the thread field null, the service looks stopped, so the boot
        // broadcast below has to start it again.
        Field running = ChatProviderService.class.getDeclaredField("isRunning");
        running.setAccessible(true);
        running.set(null, false);
        Host.endServices();
    }

    @Test
    public void afterBootAMessageArrivesAsANotificationWithTheChosenToneAndVibration() throws Exception {
        Host.prepare();
        Host.startBackend();
        JSONObject me = UserContentBackend.signUp("Nora Notificada");
        JSONObject friend = UserContentBackend.newAccount("Beto Amigo");
        // The tone URI ends in nanoTime modulo 1000 (123456789 gives ".../media/789"), so a tone
        // saved in an earlier test is unlikely to equal this one.
        Uri tone = Uri.parse("content://media/internal/audio/media/" + (System.nanoTime() % 1000));

        // notification settings: vibrate on, a tone from the device's tone picker
        ActivityController<SettingsActivity> shown = Robolectric.buildActivity(SettingsActivity.class,
                new Intent(Host.app(), SettingsActivity.class)).setup();
        SettingsActivity settings = shown.get();
        ((Switch) settings.findViewById(R.id.settingsVibrateSwitch)).performClick();
        settings.findViewById(R.id.settingsToneButton).performClick();
        // The tone button has to start the ringtone picker for a result. The shadow captures that
        // request, and receiveResult returns the chosen URI the way the picker would.
        ShadowActivity.IntentForResult picker = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.getAction());
        shadowOf(settings).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
        assertEquals(tone.toString(), ((TextView) settings.findViewById(R.id.settingsToneText)).getText().toString());
        // The settings screen is taken through pause, stop and destroy before the simulated
        // restart, as a person leaving it would.
        shown.pause().stop().destroy();

        // the device restarts and boots; the friend writes
        endProcess();
        // The boot broadcast alone has to bring the chat service back; isRunning is asserted true
        // further down.
        Host.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The friend opens a new stream ("new" as its id) with Nora, and the id from
        // output.chat_stream is used for every send below.
        String stream = UserContentBackend.json("POST", "chat_streams/create_and_subscribe", "token", friend.getString("remember_token"),
                "this_chat_user_id", friend.getString("id"), "this_chat_user_type", "User", "chat_stream_id", "new",
                "other_user_ids[]", me.getString("id"), "other_user_types[]", "User")
                .getJSONObject("output").getJSONObject("chat_stream").getString("id");
        NotificationManager notifications = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shownNotification = null;
        // Up to 10 messages are sent, each followed by a wait of up to 2 seconds, which allows
        // about 20 seconds for the service to subscribe. Each message has its own uuid and a text
        // starting with "Hola Nora".
        for (int attempt = 0; attempt < 10 && shownNotification == null; attempt++) {
            // the chat service subscribes after boot; until then messages pass unseen
            UserContentBackend.json("POST", "chat_messages/send_it", "token", friend.getString("remember_token"),
                    "chat_user_id", friend.getString("id"), "chat_user_type", "User", "stream_id", stream,
                    "content", "Hola Nora " + attempt, "type", "text", "uuid", UUID.randomUUID().toString(), "pubnub", "1");
            Host.await(() -> !shadowOf(notifications).getAllNotifications().isEmpty(), 2000);
            if (!shadowOf(notifications).getAllNotifications().isEmpty()) {
                shownNotification = shadowOf(notifications).getAllNotifications().get(0);
            }
        }
        assertNotNull(shownNotification);
        assertTrue(ChatProviderService.isRunning());
        assertTrue(String.valueOf(shadowOf(shownNotification).getContentText()).startsWith("Hola Nora"));
        // The notification must use the tone picked above and the vibration pattern {1000, 1000}
        // that comes with the switch turned on.
        assertEquals(tone, shownNotification.sound);
        assertArrayEquals(new long[]{1000, 1000}, shownNotification.vibrate);
        assertTrue(Host.sCrashes.isEmpty());
    }

    /** The business's photo with the given upload uuid, or null. */
    private static JSONObject businessPhoto(String businessId, String uuid) {
        try {
            // Photos are read from the business detail and matched by upload uuid, which is the
            // value the queued row below is given.
            JSONArray photos = UserContentBackend.json("GET", "business/showdetail/" + businessId).getJSONObject("business")
                    .getJSONArray("photos");
            for (int i = 0; i < photos.length(); i++) {
                if (uuid.equals(photos.getJSONObject(i).optString("uuid"))) {
                    return photos.getJSONObject(i);
                }
            }
            return null;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void theWatchdogResendsAnUploadThatAnEarlierAttemptLeftQueued() throws Exception {
        Host.prepare();
        Host.startBackend();
        JSONObject me = UserContentBackend.signUp("Walter Vigilante");
        // an earlier session's upload that failed on the way and went back to the queue
        File leftover = PhotosTest.galleryPicture("pendiente" + System.nanoTime());
        // Both the local and the compressed filename point to the same gallery file, so the row is
        // complete without any compression step.
        ModelPhotoUpload queued = new ModelPhotoUpload();
        queued.setUUID(UUID.randomUUID().toString());
        queued.setUserId(me.getString("id"));
        queued.setToken(me.getString("remember_token"));
        queued.setLocalFilename(leftover.getAbsolutePath());
        queued.setCompressedFilename(leftover.getAbsolutePath());
        queued.setUploadType("b");
        queued.setBusinessId("5006");
        queued.setFromLibrary(1);
        // The row goes straight into the upload table as queued, for business 5006, the way an
        // interrupted earlier attempt would leave it.
        queued.setUploadingNow(SolomoPhotoUploadTableAdapter.UPLOAD_STATUS_QUEUED);
        new SolomoPhotoUploadTableAdapter(Host.app()).insert(queued);

        // the person adds a new photo to another business
        BusinessDetailActivity detail = Host.launch(BusinessDetailActivity.class,
                new Intent(Host.app(), BusinessDetailActivity.class)
                        .putExtra("com.wellano.android.solomo.BUSINESS_ID", "5005"));
        shadowOf(detail).clickMenuItem(R.id.action_picture);
        PhotosTest.pickFromGallery(detail, PhotosTest.galleryPicture("nueva" + System.nanoTime()));
        assertTrue(Host.await(() -> businessPhoto("5006", queued.getUUID()) != null, 10000));
        // The resent photo must be credited to the signed-up user's name, so the token and user id
        // stored on the row were used.
        assertEquals("Walter Vigilante", businessPhoto("5006", queued.getUUID()).getString("source_name"));

        PhotosTest.pressUploadOnThePreview(detail);
        // The "phototext" fragment must appear within 20 seconds after the preview is confirmed,
        // which shows the new upload carries on after the resend.
        assertTrue(Host.await(() -> detail.getFragmentManager().findFragmentByTag("phototext") != null, 20000));
        assertTrue(Host.sCrashes.isEmpty());
    }
}
