/*
 * Runs a sticky background service whose single ChatThread keeps the app's chat data in step with
 * the server. The thread holds a PubNub client subscribed to the chat channels. It answers
 * EventBus requests by calling the server's chat API and writes streams, subscriptions, users,
 * invites, messages and contacts into the local tables. Incoming PubNub payloads are sorted inside
 * the subscribe callback into control commands, routing notices, typing indicators and chat
 * messages, which become UI events and system notifications. notifyHistoryUpdate rebuilds two
 * sticky events, the subscription lists and the chat-list cells; other methods patch them in place
 * under a one-permit semaphore, and looper-bound work arrives as Messenger messages.
 */
package com.wellano.android.solomo.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.TaskStackBuilder;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.pubnub.api.Callback;
import com.pubnub.api.Pubnub;
import com.pubnub.api.PubnubError;
import com.wellano.android.solomo.app.Activities.PrimaryActivity;
import com.wellano.android.solomo.app.Activities.PrototypeChatActivity;
import com.wellano.android.solomo.app.Database.SolomoChatInviteTableAdapter;
import com.wellano.android.solomo.app.Database.SolomoChatMessageTableAdapter;
import com.wellano.android.solomo.app.Database.SolomoChatStreamTableAdapter;
import com.wellano.android.solomo.app.Database.SolomoChatSubscriptionTableAdapter;
import com.wellano.android.solomo.app.Database.SolomoChatUserTableAdapter;
import com.wellano.android.solomo.app.Database.SolomoContactTableAdapter;
import com.wellano.android.solomo.app.Events.EventChatAlertReceived;
import com.wellano.android.solomo.app.Events.EventChatInviteReceived;
import com.wellano.android.solomo.app.Events.EventChatMessageIdentify;
import com.wellano.android.solomo.app.Events.EventChatProviderAckChatRespondToInvite;
import com.wellano.android.solomo.app.Events.EventChatProviderChatMessageReceived;
import com.wellano.android.solomo.app.Events.EventChatProviderChatRespondToInvite;
import com.wellano.android.solomo.app.Events.EventChatProviderDeleteUserRequest;
import com.wellano.android.solomo.app.Events.EventChatProviderDeleteUserRequestFinish;
import com.wellano.android.solomo.app.Events.EventChatProviderGetHistoryFromServerCommand;
import com.wellano.android.solomo.app.Events.EventChatProviderJoinGroupDidFinish;
import com.wellano.android.solomo.app.Events.EventChatProviderJoinGroupRequest;
import com.wellano.android.solomo.app.Events.EventChatProviderLeaveGroupFinished;
import com.wellano.android.solomo.app.Events.EventChatProviderLeaveGroupRequest;
import com.wellano.android.solomo.app.Events.EventChatProviderNewUserRequest;
import com.wellano.android.solomo.app.Events.EventChatProviderNewUserRequestFinished;
import com.wellano.android.solomo.app.Events.EventChatProviderOtherUserTyping;
import com.wellano.android.solomo.app.Events.EventChatProviderPossibleServerIssue;
import com.wellano.android.solomo.app.Events.EventChatRoutingRequestIgnore;
import com.wellano.android.solomo.app.Events.EventChatRoutingResponseReceived;
import com.wellano.android.solomo.app.Events.EventChatRoutingServiceToService;
import com.wellano.android.solomo.app.Events.EventChatUploadFinished;
import com.wellano.android.solomo.app.Events.EventCheckInternetAccess;
import com.wellano.android.solomo.app.Events.EventClearChatProvider;
import com.wellano.android.solomo.app.Events.EventClientPushToggleRequest;
import com.wellano.android.solomo.app.Events.EventCommentPermissionFinished;
import com.wellano.android.solomo.app.Events.EventCommentProcessingRequested;
import com.wellano.android.solomo.app.Events.EventCreateGroupRequestFinished;
import com.wellano.android.solomo.app.Events.EventCreateGroupRequestStart;
import com.wellano.android.solomo.app.Events.EventDebugChatProviderService;
import com.wellano.android.solomo.app.Events.EventForceEndSession;
import com.wellano.android.solomo.app.Events.EventLogoutFinished;
import com.wellano.android.solomo.app.Events.EventMultiChatAnswerFinished;
import com.wellano.android.solomo.app.Events.EventMultiChatInitiateFinished;
import com.wellano.android.solomo.app.Events.EventMultiChatInitiateProcessingRequest;
import com.wellano.android.solomo.app.Events.EventPhotoUploadError;
import com.wellano.android.solomo.app.Events.EventPhotoUploadFinished;
import com.wellano.android.solomo.app.Events.EventProcessContacts;
import com.wellano.android.solomo.app.Events.EventReportStatus;
import com.wellano.android.solomo.app.Events.EventSendMessageCommand;
import com.wellano.android.solomo.app.Events.EventStickyChatProviderChatHistoryUpdated;
import com.wellano.android.solomo.app.Events.EventStickyChatProviderChatListUpdated;
import com.wellano.android.solomo.app.Events.EventStickyContactsReceivedFromServer;
import com.wellano.android.solomo.app.Events.EventUIHasViewedChannel;
import com.wellano.android.solomo.app.Events.EventUpdateOutgoingMessage;
import com.wellano.android.solomo.app.Models.ModelAddressBookContactIntegrated;
import com.wellano.android.solomo.app.Models.ModelChatInvite;
import com.wellano.android.solomo.app.Models.ModelChatMessage;
import com.wellano.android.solomo.app.Models.ModelChatStream;
import com.wellano.android.solomo.app.Models.ModelChatSubscription;
import com.wellano.android.solomo.app.Models.ModelChatUser;
import com.wellano.android.solomo.app.SolomoApi.SolomoApiChatAddNewUserRequest;
import com.wellano.android.solomo.app.SolomoApi.SolomoApiChatDeleteUserRequest;
import com.wellano.android.solomo.app.SolomoApi.SolomoApiChatHistoryRequest;
import com.wellano.android.solomo.app.SolomoApi.SolomoApiChatInviteDecisionRequest;
import com.wellano.android.solomo.app.SolomoApi.SolomoApiChatJoinBusinessGroupRequest;
import com.wellano.android.solomo.app.SolomoApi.SolomoApiChatLeaveRequest;
import com.wellano.android.solomo.app.SolomoApi.SolomoApiChatMakeGroupRequest;
import com.wellano.android.solomo.app.SolomoApi.SolomoApiChatMarkAsReadRequest;
import com.wellano.android.solomo.app.SolomoApi.SolomoApiChatMessageIdentify;
import com.wellano.android.solomo.app.SolomoApi.SolomoApiChatRequest;
import com.wellano.android.solomo.app.SolomoApi.SolomoSessionInfo;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Service shell around the one static ChatThread: onCreate starts the thread and takes a partial
 * wake lock, onBind hands out the thread's Messenger binder, and onDestroy stops the PubNub client
 * and the thread's looper and releases the wake lock.
 */
public class ChatProviderService extends Service {
    /**
     * Key of the object inside the "aps" section of an incoming payload that carries a shared
     * item; when it is present it is saved with the message, and a message saved with it and with
     * a uuid is then completed by an identify request to the server.
     */
    private static final String JSON_EMBEDDED_SHARE = "share";
    /**
     * Bundle key under which handleJoinPublicChat stores the join answer as JSON text; the
     * MSG_SWITCH_THREAD_FOR_JOIN_RESPONSE branch of the handler in run() reads it back under the
     * same key, so both sides must use this constant.
     */
    private static final String KEY_CHAT_HISTORY = "app.com.wellano.chat_stream";
    private static final String KEY_CHAT_STREAM_ID = "app.com.wellano.chat_stream_id";
    private static final String KEY_USER_ID = "app.com.wellano.user_id";

    /**
     * Values of Message.what that the Handler built in ChatThread.run switches on: 0 quits the
     * looper, 4 carries a join-group answer and 6 a finished chat-image upload. Each must stay
     * distinct, because any other value falls to the handler's default branch and is only logged.
     */
    private static final int MSG_STOP_THREAD = 0;
    private static final int MSG_SWITCH_THREAD_FOR_JOIN_RESPONSE = 4;
    private static final int MSG_SWITCH_THREAD_FOR_UPLOAD = 6;

    private static final String TAG = "ChatProviderService";

    /**
     * Set to true when onCreate starts a new thread and back to false in onDestroy; it is static
     * so isRunning() can be asked without holding a service instance.
     */
    private static boolean isRunning = false;

    @Override
    public IBinder onBind(Intent intent) {
        // Clients get the binder of the thread's Messenger, so whatever they send is handled on
        // the chat thread's looper. Before run() has created that Messenger, getBinder logs and
        // returns null.
        return mChatThread.getBinder();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "====== service started with intent " + intent + "with startId of " + startId);
        // We want this service to continue running until it is explicitly
        // stopped, so return sticky.
        return START_STICKY;
    }

    /**
     * Partial wake lock created with ACQUIRE_CAUSES_WAKEUP in onCreate and released in onDestroy;
     * while it is held the CPU keeps running for the chat thread and its PubNub connection when
     * the screen is off.
     */
    private PowerManager.WakeLock mWakeLock = null;

    /**
     * Hands a viewed-channel event straight to the thread's handler on the calling thread,
     * bypassing EventBus. This is cheap even on the UI thread, because that handler only schedules
     * the mark-as-read request on a new Timer thread and returns. Nothing happens while no thread
     * exists.
     */
    public static void hackChatListOnUIThread(EventUIHasViewedChannel event) {
        if (mChatThread != null) {
            mChatThread.onEventBackgroundThread(event);
        }
    }

    public static boolean isRunning() {
        return isRunning;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Log.i(TAG, "=====  service onCreate");

        // The thread and its connectivity receiver are created only while the static mChatThread
        // is null; onDestroy sets it back to null, so each service lifetime gets exactly one
        // thread and one PubNub client.
        if (mChatThread == null) {
            mChatThread = new ChatThread();
            mChatThread.start();
            isRunning = true;

            // Every connectivity change makes PubNub disconnect and resubscribe all of its
            // channels, so the subscriptions are set up again on whatever network is now active.
            registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    mChatThread.reconnect();
                }
            }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
        // The wake lock is taken outside the thread check, so every onCreate creates and acquires
        // one and keeps it in mWakeLock for onDestroy to release.
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        int levelAndFlags = PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.PARTIAL_WAKE_LOCK;
        mWakeLock = pm.newWakeLock(levelAndFlags, "SubscribeAtBoot");
        if (mWakeLock != null) {
            mWakeLock.acquire();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.i(TAG, "====== chatprovider service onDestroy");
        // The thread stops receiving events here, its PubNub client is shut down, and its looper
        // is asked to quit.
        if (mChatThread != null) {
            EventBus.getDefault().unregister(mChatThread);
            if (mChatThread.mPubnub != null) {
                mChatThread.mPubnub.shutdown();
            }
            try {
                mChatThread.mThreadMessenger.send(Message.obtain(null, MSG_STOP_THREAD));
            } catch (Exception exc) {
                exc.printStackTrace();
            }
        }
        // Clearing the static reference lets the next onCreate build a fresh thread, PubNub client
        // and connectivity receiver.
        mChatThread = null;
        if (mWakeLock != null) {
            mWakeLock.release();
            mWakeLock = null;
        }
        isRunning = false;
    }

    /**
     * Written by the subscribe callbacks: true on a connect or reconnect, false on a disconnect.
     * All channels share this one flag, so it reflects the last such event on any channel.
     */
    private static boolean PubNubConnectedFlag = false;
    /**
     * The one chat thread of the process; static so hackChatListOnUIThread and a later service
     * instance reach the same thread and its PubNub client.
     */
    private static ChatThread mChatThread;

    /**
     * Owns the PubNub client and the list of subscribed channels and hosts every EventBus handler
     * of the service; start() registers it as a sticky subscriber and run() prepares a Looper so
     * Messenger messages are handled on this thread. EventBus runs onEventAsync handlers on pool
     * threads that may overlap, onEventBackgroundThread handlers on a background thread and
     * onEvent on the posting thread, so shared state is guarded by the semaphore or by
     * synchronized methods.
     */
    public class ChatThread extends Thread {
        private static final String THREAD_TAG = "ChatThread";

        /**
         * Created at the end of run() around the looper's Handler and null until then; getBinder,
         * handleJoinPublicChat and the upload handoff all depend on run() having reached that
         * point.
         */
        private Messenger mThreadMessenger;
        private Pubnub mPubnub;
        /**
         * Push registration id of this device; every call that enables or disables push for a
         * channel, and the removal at logout, is made only while it is non-null.
         */
        private String mGCMRegId;
        private GoogleCloudMessaging mGCM;
        /**
         * Id passed to NotificationManager.notify. It is 0 until the first chat notification and 1
         * from then on, so each new notification replaces the one already shown instead of adding
         * another.
         */
        private long mServerTimeStampDelta;
        private int mNotificationId = 0;

        /**
         * External PubNub names of the channels this thread has subscribed to. It is read to avoid
         * subscribing twice and to work out which channels to drop; parseChatStreams replaces the
         * whole list, while run(), pubnubSubOneChannel, logout and the clear handler add to it or
         * empty it.
         */
        ArrayList<String> mExternalSubscribedChannels = new ArrayList<String>();

        /**
         * Keys of the push section of an incoming payload; kKeyAPNS names the section, and its
         * "alert" member holds the "sender->message" text that the subscribe callback splits,
         * while badge members are read through BadgeHelper.
         */
        public final String kKeyAPNSSound="sound";
        public final String kKeyAPNSBadge="badge";
        public final String kKeyAPNSAlert="alert";
        public final String kKeyAPNS="aps";

        /**
         * Top-level payload keys: cid is the server channel id used to find the stream, and cuid,
         * cut and uuid are the sender's chat user id and type and the message uuid, passed as
         * hints when an incoming message is saved.
         */
        public final String kKeyAPNSChannelId="cid";
        public final String kKeyAPNSChatUserId="cuid";
        public final String kKeyAPNSChatUserType="cut";
        public final String kKeyOutgoingUUID="uuid";

        /**
         * Set by parseHistory for every non-null history answer, whether or not it parsed.
         */
        boolean gotHistory = false;
        /**
         * Keys of the version 2 payload read by the payload fill-in helper: a payload whose "pv"
         * equals kValuePayload also carries the stream subtype (st), display name (dn), the number
         * of chatters (nc) and parallel arrays of chatter types, avatars, ids and names that are
         * read at the same index.
         */
        final String kKeyPayloadVersion = "pv";
        final int kValuePayload = 2;
        final String kKeyChannelSubtype = "st";
        final String kKeyGroupName = "dn";
        final String kKeyArrayOfChatTypes = "aot";
        final String kKeyNumberOfChatters = "nc";
        final String kKeyArrayOfChatAvatars = "aoa";
        final String kKeyArrayOfChatId = "aoi";
        final String kKeyArrayOfChatNames = "aon";
        /**
         * Separator between sender name and body in the alert text. An alert containing it more
         * than once splits into more than two parts and is therefore not stored as a chat message.
         */
        public static final String delimiterNameMsg = "->";
        /**
         * Wall-clock milliseconds of the last history fetch that produced channel info; the
         * history command compares it with its 30 second window, and because it starts at 0 the
         * first command always fetches.
         */
        private long mLastHistoryUpdate = 0;
        /**
         * Fair one-permit semaphore that serialises edits to the sticky history and chat-list
         * events, and some table writes, made from different EventBus threads. It is created in
         * start() after the thread is started, so it exists before the first history command is
         * posted.
         */
        private Semaphore mChatHistoryUpdateSemaphore;

        /**
         * Bundle keys with which the result of a chat-image upload goes from
         * onEventAsync(EventPhotoUploadFinished) to the MSG_SWITCH_THREAD_FOR_UPLOAD branch of the
         * handler in run(); both sides must use these constants.
         */
        private static final String KEY_UPLOAD_PHOTO_ID = "photo_id";
        private static final String KEY_UPLOAD_PHOTO_LINK = "photo_link";
        private static final String KEY_UPLOAD_PHOTO_LOCAL_FILE = "local_file";
        private static final String KEY_UPLOAD_PHOTO_LOCAL_MSG = "local_msg_id";

        @Override
        public synchronized void start() {
            // Registering as a sticky subscriber first means sticky events posted earlier are
            // delivered at once and the history command posted at the end of this method is not
            // missed.
            EventBus.getDefault().registerSticky(this);

            // The client is built from four string resources: publish key, subscribe key, secret
            // and an SSL switch. The switch, like the cache-busting one below, goes through
            // Boolean.parseBoolean, so any text other than "true" in any letter case means false.
            mPubnub = new Pubnub(
                    ChatProviderService.this.getApplicationContext().getString(R.string.pubnub_pub_key),
                    ChatProviderService.this.getApplicationContext().getString(R.string.pubnub_sub_key),
                    ChatProviderService.this.getApplicationContext().getString(R.string.pubnub_secret),
                    Boolean.parseBoolean(ChatProviderService.this.getApplicationContext().getString(R.string.pubnub_ssl))
            );
            mPubnub.setOrigin(ChatProviderService.this.getApplicationContext().getString(R.string.pubnub_origin));
            mPubnub.setDomain(ChatProviderService.this.getApplicationContext().getString(R.string.pubnub_domain));
            mPubnub.setCacheBusting(Boolean.parseBoolean(ChatProviderService.this.getApplicationContext().getString(R.string.pubnub_cache_busting)));
            // run() subscribes the stored channels with mPubnub, so the thread starts once it is set.
            super.start();

            // The semaphore must exist before the history command is posted, because that command
            // ends in notifyHistoryUpdate, which acquires it.
            mChatHistoryUpdateSemaphore = new Semaphore(1, true);
            // Starts the first history fetch; it passes the 30 second throttle because
            // mLastHistoryUpdate is still 0.
            EventBus.getDefault().post(new EventChatProviderGetHistoryFromServerCommand());
        }

        /**
         * Called by the connectivity receiver on each network change; it needs the client built in
         * start().
         */
        public void reconnect() {
            mPubnub.disconnectAndResubscribe();
        }

        public IBinder getBinder() {
            IBinder binder = null;

            if (mThreadMessenger != null) {
                binder = mThreadMessenger.getBinder();
            } else {
                Log.i(TAG, "getBinder called before thread ready");
            }
            return binder;
        }

        /**
         * Chooses the launcher icon below API 21 and the silhouette icon from API 21 on, where the
         * status bar draws small icons as plain white shapes.
         */
        private int getSmallNotificationIcon() {
            boolean hasWhiteIcon = true;

            if (Build.VERSION.SDK_INT < 21) {
                hasWhiteIcon = false;
            }
            int resource = hasWhiteIcon ? R.drawable.icon_silhouette : R.drawable.ic_launcher;
            return resource;
        }

        protected Bitmap getLargeNotificationIcon(Context context) {
            return BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher );
        }

        /**
         * Shows a chat notification whose tap opens PrimaryActivity with PrototypeChatActivity for
         * channelId on top. Nothing is shown for a null or empty message, while the app is in the
         * foreground, when the user switched push off for the channel (unless flagStartConcierge
         * is set), or when channelId is null. source becomes the title prefix; targetUserId and
         * targetUserType reach the chat only as a pair.
         */
        public void postNotification(String source, String msg, String channelId, boolean flagStartConcierge, String targetUserId, String targetUserType) {
            if ((null == msg)|| (msg.length() == 0) || (ChatProviderService.this.getApplicationContext() == null)) {
                return;
            }

            if (ActivityMonitor.isApplicationInForeground()) {
                Log.i(TAG, "app on top, not creating notification");
                return;
            }

            NotificationCompat.Builder mBuilder;

            if (mNotificationId != 0) {
            }

            // The session info holds the per-channel push choice; a notification with
            // flagStartConcierge set skips that check and is shown even on a channel with push
            // switched off.
            SolomoSessionInfo sessionInfo = new SolomoSessionInfo();

            if (!flagStartConcierge) {
                // look for current channel opt in or out
                if (!sessionInfo.isPushEnabledOnChannel(ChatProviderService.this.getApplicationContext(), channelId)) {
                    Log.i(TAG, "not sending push on channel because user turned it off");
                    return;
                }
            }

            mBuilder = new NotificationCompat.Builder(ChatProviderService.this.getApplicationContext());

            TaskStackBuilder stackBuilder = TaskStackBuilder.create(ChatProviderService.this.getApplicationContext());
            if (channelId != null) {
                Log.i(TAG, "saving notification for channel " + channelId);
                ChannelIdSanityCheck.validateChannelId(channelId);

                // PrimaryActivity, with its start_fragment extra, forms the bottom of the back
                // stack, so pressing back in the chat opened from the notification lands on that
                // screen instead of leaving the app.
                Intent activityA = new Intent(ChatProviderService.this.getApplicationContext(), PrimaryActivity.class);
                activityA.putExtra("start_fragment", 2);

                Intent activityD = new Intent(ChatProviderService.this.getApplicationContext(), PrototypeChatActivity.class);
                activityD.putExtra("PrototypeChatActivity.channel", channelId);
                if ((targetUserId != null) && (targetUserType != null)) {
                    activityD.putExtra("target_user_id", targetUserId);
                    activityD.putExtra("target_user_type", targetUserType);
                }

                // The order matters: the last intent added is the screen that opens, the earlier
                // ones become its back stack.
                stackBuilder.addNextIntent(activityA);
                stackBuilder.addNextIntent(activityD);

                // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for all chat
                // notifications and overwrites its extras, so tapping always opens the channel of
                // the latest notification.
                PendingIntent resultPendingIntent =stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
                mBuilder.setContentIntent(resultPendingIntent);

                NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                String title;
                // With source "Ann" the title is "Ann" followed by the NotificationIsChatting
                // string; a caller passing null, as the routing handler does, gets the app name
                // followed by the generic string.
                if (source != null) {
                    title = source + getApplicationContext().getString(R.string.NotificationIsChatting);
                } else {
                    title = getApplicationContext().getString(R.string.app_name) + getApplicationContext().getString(R.string.NotificationGeneric);
                }

                Uri notificationSound;
                SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ChatProviderService.this.getApplicationContext());
                // The tone chosen in settings is stored as a URI string under KEY_TONE_URI; until
                // one is saved, the system's default notification sound is used.
                String toneURIString = sharedPrefs.getString("KEY_TONE_URI", RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString());
                notificationSound = Uri.parse(toneURIString);

                // Vibration is off unless KEY_VIBRATE is set. The pattern waits 1000 ms and then
                // vibrates for 1000 ms, once.
                boolean flagVibrate = sharedPrefs.getBoolean("KEY_VIBRATE", false);
                if (flagVibrate) {
                    long[] pattern = {1000,1000};
                    mBuilder.setVibrate(pattern);
                }

                // Auto-cancel removes the notification when it is tapped; the message is the body
                // text and the app name the content info.
                Notification notification = mBuilder.setContentInfo(ChatProviderService.this.getApplicationContext().getString(R.string.app_name))
                        .setSmallIcon(getSmallNotificationIcon())
                        .setLargeIcon(getLargeNotificationIcon(ChatProviderService.this.getApplicationContext()))
                        .setContentTitle(title)
                        .setSound(notificationSound)
                        .setAutoCancel(true)
                        .setContentText(msg).build();

                try {
                    // Trace: on the first call the id is 0, so notify(++mNotificationId) posts id
                    // 1; every later call finds 1 and posts id 1 again, replacing the earlier
                    // notification.
                    if (mNotificationId != 0) {
                        mNotificationManager.notify(mNotificationId, notification);
                    } else {
                        mNotificationManager.notify(++mNotificationId, notification);
                    }
                } catch (Exception exc) {
                    // A failure to post is reported but never reaches the caller, which is often a
                    // PubNub callback that must keep running.
                    exc.printStackTrace();
                    ExceptionReportingService.startActionReport(ChatProviderService.this.getApplicationContext(), getClass().toString(), true);
                }
            }
        }

        /**
         * Failure result shared by the leave, add-user and delete-user handlers: listeners receive
         * a leave-group finish with mOKFlag false and only the channel id set.
         */
        private void notifyLeaveError(String channelId) {
            EventChatProviderLeaveGroupFinished event = new EventChatProviderLeaveGroupFinished();
            event.mOKFlag = false;
            event.mChannelId = channelId;
            EventBus.getDefault().post(event);
        }

        /**
         * Sends one status line to ExceptionReportingService in the form domain ,channel
         * names,extra, with the extra part only when extra is non-null. Without a PubNub client
         * the status is an empty string and extra is dropped.
         */
        private void reportStatus(String extra) {
            String output = "";
            if (mPubnub != null) {
                output = mPubnub.getDomain() + " ," + mPubnub.getCurrentlySubscribedChannelNames();

                if (extra != null)
                {
                    output = output + "," + extra;
                }
            }

            ExceptionReportingService.startActionStatus(ChatProviderService.this.getApplicationContext(), output);
        }

        /**
         * Status requests are answered only while the app is in the foreground; the control
         * command handled in handleServerToClient calls reportStatus without that check.
         */
        public void onEventBackgroundThread(EventReportStatus event) {
            if (ActivityMonitor.isApplicationInForeground()) {
                reportStatus(null);
            }
        }

        /**
         * Writes one log line per tracked PubNub channel name, in list order.
         */
        public void onEventAsync(EventDebugChatProviderService  eventDebugChatProviderService) {
            int count = mExternalSubscribedChannels.size();
            for(int idx = 0; idx < count; idx++) {
                String channel = mExternalSubscribedChannels.get(idx);
                Log.i(TAG, "channel subscribed :" + channel);
            }
        }

        /**
         * Asks the server to take a chat identity out of a channel. On an OK result the channel
         * leaves the sticky history and chat list, the local subscription is marked inactive and a
         * success event with the identity is posted; a null answer, another result or any
         * exception posts the failure from notifyLeaveError instead.
         */
        public void onEventAsync(EventChatProviderLeaveGroupRequest eventLeaveGroupRequest) {
            SolomoApiChatLeaveRequest requestLeave = new SolomoApiChatLeaveRequest();
            JSONObject jsonLeave = requestLeave.execute(
                    eventLeaveGroupRequest.mUserId,
                    eventLeaveGroupRequest.mToken,
                    eventLeaveGroupRequest.mFromChatUserId,
                    eventLeaveGroupRequest.mFromChatUserType,
                    eventLeaveGroupRequest.mChannelId);

            if (jsonLeave == null) {
                notifyLeaveError(eventLeaveGroupRequest.mChannelId);
            } else {
                try {
                    // getString throws when "result" is missing, which lands in the catch below
                    // and also reports a failure.
                    String resultString = jsonLeave.getString("result");
                    if ((resultString != null) && (resultString.equalsIgnoreCase("OK"))) {
                        SolomoChatSubscriptionTableAdapter scsta = new SolomoChatSubscriptionTableAdapter(getApplicationContext());

                        // Only the first subscription row matching the channel, identity id and
                        // type is changed.
                        SolomoChatSubscriptionTableAdapter.ChatSubscriptionCursor subscriptionCursor = scsta.getSubscriptionbyUserIdType(eventLeaveGroupRequest.mChannelId, eventLeaveGroupRequest.mFromChatUserId, eventLeaveGroupRequest.mFromChatUserType);
                        if (subscriptionCursor != null) {
                            if (subscriptionCursor.getCount() > 0) {
                                subscriptionCursor.moveToFirst();
                                ModelChatSubscription mcs = subscriptionCursor.getModelChatSubscription();
                                if (mcs != null) {
                                    // The sticky lists are changed before the row is written;
                                    // removeOneChannelFromHistory takes the semaphore itself, so
                                    // this handler must not hold it when calling.
                                    removeOneChannelFromHistory(eventLeaveGroupRequest.mChannelId, eventLeaveGroupRequest.mFromChatUserId, eventLeaveGroupRequest.mFromChatUserType);
                                    // Writing only when the flag is still set avoids rewriting a
                                    // row that is already inactive.
                                    if (mcs.getActiveFlag() != 0) {
                                        mcs.setActiveFlag(0);
                                        scsta.updateChatSubscription(mcs);
                                    }
                                }
                            }
                            subscriptionCursor.close();
                        }
                        Log.i(TAG, "temp EventChatProviderLeaveGroupFinished created in chatproviderservice");

                        EventChatProviderLeaveGroupFinished eventSuccess = new EventChatProviderLeaveGroupFinished();
                        eventSuccess.mChatUserId = eventLeaveGroupRequest.mFromChatUserId;
                        eventSuccess.mChatUserType = eventLeaveGroupRequest.mFromChatUserType;
                        eventSuccess.mOKFlag = true;
                        eventSuccess.mChannelId = eventLeaveGroupRequest.mChannelId;
                        EventBus.getDefault().post(eventSuccess);
                    } else {
                        notifyLeaveError(eventLeaveGroupRequest.mChannelId);
                    }
                } catch (Exception exc) {
                    exc.printStackTrace();
                    ExceptionReportingService.startActionReport(ChatProviderService.this.getApplicationContext(), getClass().toString(), true);
                    notifyLeaveError(eventLeaveGroupRequest.mChannelId);
                }
            }
        }

        /**
         * Stores a commentable chat stream and the caller's subscription from the JSON in the
         * request and reports whether that worked. Being synchronized on the thread object, it
         * never overlaps retrieveHistory, parseContactsV2 or another call of itself; the semaphore
         * also keeps it apart from the sticky-list editors.
         */
        public synchronized void onEventAsync(EventCommentProcessingRequested eventCommentProcessingRequested) {
            // The reply starts as a failure that already carries the request's identity and
            // commented object, so an early return or a parse error still posts a complete answer.
            EventCommentPermissionFinished eventCommentPermissionFinished = new EventCommentPermissionFinished();
            eventCommentPermissionFinished.mFlagOK = false;
            eventCommentPermissionFinished.mChatUserId = eventCommentProcessingRequested.mChatUserId;
            eventCommentPermissionFinished.mChatUserType = eventCommentProcessingRequested.mChatUserType;

            eventCommentPermissionFinished.mObjectId = eventCommentProcessingRequested.mObjectId;
            eventCommentPermissionFinished.mObjectType = eventCommentProcessingRequested.mObjectType;

            try {
                // acquireUninterruptibly does not throw on interrupt; the catch answers with the
                // failure reply before any table is touched.
                mChatHistoryUpdateSemaphore.acquireUninterruptibly();
            } catch(Exception e) {
                e.printStackTrace();
                ExceptionReportingService.startActionReport(ChatProviderService.this.getApplicationContext(), getClass().toString(), true);
                EventBus.getDefault().post(eventCommentPermissionFinished);
                return;
            }

            SolomoChatStreamTableAdapter scsta = new SolomoChatStreamTableAdapter(ChatProviderService.this.getApplicationContext());
            SolomoChatSubscriptionTableAdapter subta = new SolomoChatSubscriptionTableAdapter(ChatProviderService.this.getApplicationContext());

            try {

                ModelChatStream chatStream = new ModelChatStream();
                // All fields are read before anything is written, so a missing key writes nothing.
                // A non-numeric active_flag also fails before any write, while a non-numeric
                // sub_type fails only after the subscription row has been stored.
                String subType = eventCommentProcessingRequested.mChatStream.getString("sub_type");
                String externalName =eventCommentProcessingRequested.mChatStream.getString("external_name");
                String miId = eventCommentProcessingRequested.mChatStream.getString("id");
                String userDefinedName = eventCommentProcessingRequested.mChatStream.getString("user_defined_name");
                String commentableId = eventCommentProcessingRequested.mChatStream.getString("commentable_id");
                String commentableType = eventCommentProcessingRequested.mChatStream.getString("commentable_type");

                ModelChatSubscription chatSubscription = new ModelChatSubscription();
                String subId = eventCommentProcessingRequested.mChatSubscription.getString("id");
                String subSubscriberType = eventCommentProcessingRequested.mChatSubscription.getString("chat_user_type");
                String subSubscriperId = eventCommentProcessingRequested.mChatSubscription.getString("chat_user_id");
                // The channel id reported back comes from the subscription's chat_stream_id, not
                // from the stream's own id field.
                String chatStreamId = eventCommentProcessingRequested.mChatSubscription.getString("chat_stream_id");
                String activeFlag = eventCommentProcessingRequested.mChatSubscription.getString("active_flag");

                chatSubscription.setMiId(subId);
                chatSubscription.setUserType(subSubscriberType);
                chatSubscription.setUserId(subSubscriperId);
                chatSubscription.setChannelId(chatStreamId);
                chatSubscription.setActiveFlag(Integer.valueOf(activeFlag));
                subta.insertOrUpdateChatSubscription(chatSubscription);
                chatStream.setChatSubscriptionId(subId);
                chatStream.setExternalId(externalName);
                chatStream.setMiId(miId);
                chatStream.setName(userDefinedName);
                chatStream.setSubType(Integer.valueOf(subType));
                chatStream.setCommentableId(commentableId);
                chatStream.setCommentableType(commentableType);
                scsta.insertOrUpdateChatStream(chatStream);

                // As everywhere in this class, only streams with a subtype above 500 get a PubNub
                // subscription, made by the stream's external name.
                if (chatStream.getSubType() > 500) {
                    pubnubSubOneChannel("", externalName); // no-op if the channel was already subscribed
                }
                eventCommentPermissionFinished.mMiChannelId = chatStreamId;
                eventCommentPermissionFinished.mUserDefinedChannelName = userDefinedName;
                eventCommentPermissionFinished.mFlagOK = true;
            } catch(Exception e) {
                e.printStackTrace();
                ExceptionReportingService.startActionReport(ChatProviderService.this.getApplicationContext(), getClass().toString(), true);
            }

            try {
                // The permit is returned before the reply is posted, whether the parse above
                // succeeded or not.
                mChatHistoryUpdateSemaphore.release();
            } catch(Exception e) {
                e.printStackTrace();
                ExceptionReportingService.startActionReport(ChatProviderService.this.getApplicationContext(), getClass().toString(), true);
            }

            EventBus.getDefault().post(eventCommentPermissionFinished);
        }

        /**
         * Failure signal for invite answers; this class posts mApiType 5 for invite answers, 2 for
         * invites, 6 for joins and 0 for history.
         */
        private void notifyInviteResponseError() {
            EventChatProviderPossibleServerIssue eventError = new EventChatProviderPossibleServerIssue();
            eventError.mApiType = 5;
            EventBus.getDefault().post(eventError);
        }

        /**
         * Sends the answer to an invitation (InviteListFragment: "Y" or "N"). The answered invitation
         * leaves the local table; an accepted one stores its stream and is acknowledged with
         * EventChatProviderAckChatRespondToInvite, which opens the chat.
         */
        public void onEventBackgroundThread(EventChatProviderChatRespondToInvite event) {
            SolomoApiChatInviteDecisionRequest request = new SolomoApiChatInviteDecisionRequest();
            JSONObject jsonResponse = request.execute(event.mUserId, event.mSessionToken, event.mChatUserId, event.mChatUserType, event.mChannelId, event.mResponse);
            try {
                // A null answer or a result other than OK in any letter case counts as a server
                // failure; a missing result key throws and ends in the same report.
                if ((jsonResponse == null) || !jsonResponse.getString("result").equalsIgnoreCase("OK")) {
                    notifyInviteResponseError();
                    return;
                }
                SolomoChatInviteTableAdapter scita = new SolomoChatInviteTableAdapter(getApplicationContext());
                SolomoChatInviteTableAdapter.ChatInviteCursor inviteCursor = scita.queryChatInvitesByChannel(event.mChannelId);
                // Invite ids are collected while the cursor is open and deleted only after it is
                // closed, so the deletes never run under a cursor that is still being walked.
                ArrayList<String> answered = new ArrayList<String>();
                while (inviteCursor.moveToNext()) {
                    ModelChatInvite mci = inviteCursor.getModelChatInvite();
                    // Only invites addressed to the answering identity, matched by id and type,
                    // are removed; invites of the same channel for other local identities stay.
                    if ((mci != null) && event.mChatUserId.equals(mci.getToUserId()) && event.mChatUserType.equals(mci.getToUserType())) {
                        answered.add(mci.getMiId());
                    }
                }
                inviteCursor.close();
                for (String miId : answered) {
                    scita.deleteChatInvite(miId);
                }
                if ("Y".equals(event.mResponse)) {
                    // A time stamp of 0 makes parseChatStreams store and subscribe the accepted
                    // stream while keeping every channel already tracked; the first stream of the
                    // answer supplies the name carried by the acknowledgement.
                    QuickChannelInfo channelInfo = parseChatStreams(jsonResponse.getJSONArray("chatstreams"), 0);
                    EventChatProviderAckChatRespondToInvite ack = new EventChatProviderAckChatRespondToInvite();
                    ack.mChannelId = event.mChannelId;
                    ack.mChannelName = channelInfo.mChannelName;
                    EventBus.getDefault().post(ack);
                }
            } catch (Exception exc) {
                exc.printStackTrace();
                ExceptionReportingService.startActionReport(ChatProviderService.this.getApplicationContext(), getClass().toString(), true);
                notifyInviteResponseError();
            }
        }

        /**
         * Unsubscribes every channel and empties the tracked list, so the next history fetch
         * subscribes the next user's channels from scratch; this device's push registrations are
         * removed only when a registration id is held.
         */
        public void onEventAsync(EventLogoutFinished event) {
            Log.i(TAG, "TODO-remove all subscriptions");
            mExternalSubscribedChannels.clear();
            mPubnub.unsubscribeAll();

            if (mGCMRegId != null) {
                mPubnub.removeAllPushNotificationsForDeviceRegistrationId(mGCMRegId, new Callback() {
                    @Override
                    public void successCallback(String channel, Object message) {
                    }

                    @Override
                    public void errorCallback(String channel, PubnubError error) {
                    }
                });
            }
        }

        /**
         * Tells the server which message of a channel was read last and returns whether to try
         * again: false only when the answer has result "OK", in which case the badge counts in it
         * are applied. A null answer, another result or an exception returns true.
         */
        public boolean MarkMessageAsRead(final EventUIHasViewedChannel event) {
            boolean retryFlag = true;
            SolomoApiChatMarkAsReadRequest request = new SolomoApiChatMarkAsReadRequest();
            try {
                JSONObject jsonObject = request.executeMarkAsRead(event.mUserId, event.mToken, event.mChannelId, event.mChatUserId, event.mChatUserType, event.mLastMsgUUID);
                if (jsonObject != null) {
                    Log.i(TAG, jsonObject.toString());
                    if (jsonObject.has("result") && (jsonObject.getString("result").equals("OK"))) {
                        retryFlag = false;
                        BadgeHelper badgeHelper = new BadgeHelper();
                        badgeHelper.processBadges(ChatProviderService.this.getApplicationContext(), jsonObject);
                    }
                }
            } catch (Exception exc) {
                exc.printStackTrace();
                ExceptionReportingService.startActionReport(ChatProviderService.this.getApplicationContext(), getClass().toString(), true);
            }
            return retryFlag;
        }

        /**
         * Runs MarkMessageAsRead on a fresh Timer thread and retries until it succeeds or the
         * attempt made with retryCount 5 has failed. Trace: started with 0, attempts with counts 0
         * to 5 follow each other without delay, so at most six requests go out, and each failure
         * before the last also posts EventCheckInternetAccess.
         */
        public void MarkMessageAsReadWrapper(final EventUIHasViewedChannel event, final int retryCount) {
            final Timer thisTimer = new Timer();
            thisTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    boolean retry = MarkMessageAsRead(event);
                    if (!retry || (retryCount >= 5)) {
                        Log.i(TAG, "september debug mark worked");
                        // Cancelling the timer lets its thread end once this task returns; every
                        // retry starts a new Timer.
                        thisTimer.cancel();
                    } else {
                        Log.i(TAG, "september debug retrying read msg:" + event.mLastMsgUUID);

                        EventCheckInternetAccess eventCheckInternetAccess = new EventCheckInternetAccess();
                        EventBus.getDefault().post(eventCheckInternetAccess);
                        thisTimer.cancel();
                        // The next attempt is scheduled from inside the running task, so attempts
                        // for one event never overlap.
                        MarkMessageAsReadWrapper(event, retryCount + 1);
                    }
                }
            }, 0);
        }

        /**
         * Each viewed-channel event starts its own retry chain, so two views of one channel send
         * two independent requests.
         */
        public void onEventBackgroundThread(final EventUIHasViewedChannel event) {
            MarkMessageAsReadWrapper(event, 0);
        }

        /**
         * Registration is attempted only while no registration id is held.
         */
        private void checkGCM() {
            if (mGCMRegId == null) {
                registerForGCM();
            }
        }

        /**
         * Fetches server time and history at most once per 30 seconds. mLastHistoryUpdate moves
         * only when retrieveHistory gets channel info back, so a failed fetch leaves the window
         * open and the next command tries again at once.
         */
        public void onEventAsync(EventChatProviderGetHistoryFromServerCommand event) {
            long currentMs = System.currentTimeMillis();
            // throttle history requests to one per 30 seconds
            if ((currentMs - mLastHistoryUpdate) >= 30000) {
                checkGCM();

                // Both calls block this async thread on the network, the time request first.
                retrieveServerTime();
                retrieveHistory();
            }
        }

        private void notifyInviteError() {
            EventChatProviderPossibleServerIssue event = new EventChatProviderPossibleServerIssue();
            event.mApiType = 2;
            EventBus.getDefault().post(event);
        }

        /**
         * Subscribes one PubNub channel by external name unless it is already tracked; the name is
         * added to the list before subscribe is called, and the list is checked for null first.
         */
        private void pubnubSubOneChannel(String inputMiId, String inputChannelId) {
            if (mExternalSubscribedChannels != null) {
                int subCount = mExternalSubscribedChannels.size();
                // Exact, case-sensitive comparison of external names; one match ends the method
                // without subscribing.
                for(int idx = 0; idx < subCount; idx++) {
                    String channel = mExternalSubscribedChannels.get(idx);
                    if (channel.equals(inputChannelId)) {
                        return; // already subscribed
                    }
                }

                Log.i(TAG, "pubnub subbed to newly invited channel");
                mExternalSubscribedChannels.add(inputChannelId);
                subscribe(inputChannelId);
            }
        }

        /**
         * Drops every PubNub subscription and empties the tracked list while holding the
         * semaphore, so no sticky-list edit runs in the middle of the clear.
         */
        public void onEventBackgroundThread(EventClearChatProvider eventClearChatProvider) {
            if (mPubnub != null) {
                try {
                    // Unlike the other takers this uses acquire(), which can be interrupted; an
                    // interrupt returns without clearing anything.
                    mChatHistoryUpdateSemaphore.acquire();
                } catch (Exception exc) {
                    exc.printStackTrace();
                    return;
                }

                mPubnub.unsubscribeAllChannels();
                mExternalSubscribedChannels.clear();
            }

            try {
                mChatHistoryUpdateSemaphore.release();
            } catch (Exception exc) {
                 exc.printStackTrace();
            }
        }

        /**
         * Applies an outgoing-message change to the stored row found by local id. State bits from
         * the event are ORed into the stored state, so stored 1 with mNewState 2 gives 3. With
         * mSetWholeMessageFlag the event's message replaces the stored one but still receives that
         * combined state. An unknown local id changes nothing.
         */
        public void onEventBackgroundThread(EventUpdateOutgoingMessage eventUpdateOutgoingMessage) {
            SolomoChatMessageTableAdapter solomoChatMessageTableAdapter = new SolomoChatMessageTableAdapter(ChatProviderService.this.getApplicationContext());
            ModelChatMessage mcm = solomoChatMessageTableAdapter.getChatMessage(String.valueOf(eventUpdateOutgoingMessage.mLocalId));
            if (mcm != null) {
                mcm.getOutgoingState();
                int state = mcm.getOutgoingState();
                if (eventUpdateOutgoingMessage.mSetStateFlag) {
                    state |= eventUpdateOutgoingMessage.mNewState;
                }

                if (eventUpdateOutgoingMessage.mSetWholeMessageFlag) {
                    mcm = eventUpdateOutgoingMessage.mChatMessage;
                }

                mcm.setOutgoingState(state);

                // The row is addressed by the id of the message object being written, which is the
                // event's message when the whole message was replaced.
                solomoChatMessageTableAdapter.updateChatMessage(String.valueOf(mcm.getId()), mcm);
            }
        }

        /**
         * Adds another chat user to a channel on the server and mirrors the new member's
         * subscription in the local table. Failures use notifyLeaveError; the finished event is
         * posted whenever the server answered, with mOKFlag set once the result was OK and the raw
         * answer in resultJSON. A null answer posts only the leave-group failure.
         */
        public void onEventAsync(EventChatProviderNewUserRequest eventNewUserRequest){
            SolomoApiChatAddNewUserRequest requestNew = new SolomoApiChatAddNewUserRequest();
            EventChatProviderNewUserRequestFinished chatProviderNewUserRequestFinished= new EventChatProviderNewUserRequestFinished();
            JSONObject jsonNewUser = requestNew.execute(
                    eventNewUserRequest.mUserId,
                    eventNewUserRequest.mToken,
                    eventNewUserRequest.mChannelId,
                    eventNewUserRequest.mOtherChatUserId,
                    eventNewUserRequest.mOtherChatUserType);

            if (jsonNewUser == null) {
                notifyLeaveError(eventNewUserRequest.mChannelId);
            } else {
                try {
                    String resultString = jsonNewUser.getString("result");
                    Log.i("Chat", "Result: " + resultString);
                    if ((resultString != null) && (resultString.equalsIgnoreCase("OK"))) {
                        chatProviderNewUserRequestFinished.mOKFlag=true;
                        chatProviderNewUserRequestFinished.resultJSON=jsonNewUser;

                        //need to update local db or will get a lot of issues once you move to the new channel
                        String JSON_KEY_CHATS_STREAM="chatstreams";
                        String JSON_KEY_CHAT_SUBSCRIPTION="chat_subscription";
                        String JSON_KEY_CHAT_SUBSCRIPTION_ID="id";
                        String JSON_KEY_CHAT_USER_ID="chat_user_id";
                        String JSON_KEY_CHAT_USER_TYPE="chat_user_type";
                        // Only the first chat stream of the answer is read; its chat_subscription
                        // object describes the new member's subscription.
                        JSONArray chatsStreams = jsonNewUser.getJSONArray(JSON_KEY_CHATS_STREAM);
                        JSONObject chatSubscription= chatsStreams.getJSONObject(0).getJSONObject(JSON_KEY_CHAT_SUBSCRIPTION);
                        String chatSubId = chatSubscription.getString(JSON_KEY_CHAT_SUBSCRIPTION_ID);

                        SolomoChatSubscriptionTableAdapter scsta = new SolomoChatSubscriptionTableAdapter(ChatProviderService.this.getApplicationContext());
                        // The subscription is looked up by its server id in mi_id, so an existing
                        // row is updated instead of being stored a second time.
                        String query = "select * from chat_subscription where mi_id = ?";
                        ModelChatSubscription invitedSubscription = null;

                        SolomoChatSubscriptionTableAdapter.ChatSubscriptionCursor chatSubscriptionCursor = scsta.queryChatSubscriptions(query, new String[]{chatSubId});
                        if (chatSubscriptionCursor != null) {
                            chatSubscriptionCursor.moveToFirst();
                            invitedSubscription = chatSubscriptionCursor.getModelChatSubscription();
                            chatSubscriptionCursor.close();
                        }

                        if (invitedSubscription == null) {
                            invitedSubscription = new ModelChatSubscription();
                            invitedSubscription.setMiId(chatSubId);
                        }

                        invitedSubscription.setUserId(chatSubscription.getString(JSON_KEY_CHAT_USER_ID));
                        invitedSubscription.setUserType(chatSubscription.getString(JSON_KEY_CHAT_USER_TYPE));
                        // The channel id is taken from the request, not from the answer.
                        invitedSubscription.setChannelId(eventNewUserRequest.mChannelId);
                        invitedSubscription.setActiveFlag(Integer.valueOf(chatSubscription.getString("active_flag")));

                        scsta.insertOrUpdateChatSubscription(invitedSubscription);

                        Log.i(TAG, "temp EventChatProviderLeaveGroupFinished created in chatproviderservice");

                    } else {
                        notifyLeaveError(eventNewUserRequest.mChannelId);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ExceptionReportingService.startActionReport(ChatProviderService.this.getApplicationContext(), getClass().toString(), true);
                    notifyLeaveError(eventNewUserRequest.mChannelId);
                }
                EventBus.getDefault().post(chatProviderNewUserRequestFinished);
            }
        }

        /**
         * Asks the server to remove another member, the expungee, from a channel. Success is the
         * string "true" under "success", not the "result" key the other chat calls use; on success
         * the expungee's local subscription is marked inactive. The finished event is posted
         * whenever the server answered; failures also post the leave-group failure.
         */
        public void onEventAsync(EventChatProviderDeleteUserRequest eventDeleteUserRequest){
            SolomoApiChatDeleteUserRequest requestNew = new SolomoApiChatDeleteUserRequest();
            EventChatProviderDeleteUserRequestFinish chatProviderDeleteUserRequestFinished= new EventChatProviderDeleteUserRequestFinish();
            JSONObject jsonNewUser = requestNew.execute(
                    eventDeleteUserRequest.mUserId,
                    eventDeleteUserRequest.mToken,
                    eventDeleteUserRequest.mChannelId,
                    eventDeleteUserRequest.mChatUserId,
                    eventDeleteUserRequest.mChatUserType,
                    eventDeleteUserRequest.mExpungeeChatUserId,
                    eventDeleteUserRequest.mExpungeeChatUserType);

            if (jsonNewUser == null) {
                notifyLeaveError(eventDeleteUserRequest.mChannelId);
            } else {
                try {
                    Log.i("Chat", "EventChatProviderDeleteUserRequest");
                    String resultString = jsonNewUser.getString("success");
                    Log.i("Chat", "Result: " + resultString);
                    if ((resultString != null) && (resultString.equalsIgnoreCase("true"))) {
                        chatProviderDeleteUserRequestFinished.mOKFlag=true;

                        SolomoChatSubscriptionTableAdapter scsta = new SolomoChatSubscriptionTableAdapter(ChatProviderService.this.getApplicationContext());
                        // The row changed is the expungee's subscription in this channel, not the
                        // requesting identity's; only the first matching row is touched.
                        SolomoChatSubscriptionTableAdapter.ChatSubscriptionCursor subscriptionCursor = scsta.getSubscriptionbyUserIdType(eventDeleteUserRequest.mChannelId, eventDeleteUserRequest.mExpungeeChatUserId, eventDeleteUserRequest.mExpungeeChatUserType);
                        if (subscriptionCursor != null) {
                            if (subscriptionCursor.getCount() > 0) {
                                subscriptionCursor.moveToFirst();
                                ModelChatSubscription mcs = subscriptionCursor.getModelChatSubscription();
                                if (mcs != null) {
                                    if (mcs.getActiveFlag() != 0) {
                                        mcs.setActiveFlag(0);
                                        scsta.updateChatSubscription(mcs);
                                    }
                                }
                            }
                            subscriptionCursor.close();
                        }

                    } else {
                        notifyLeaveError(eventDeleteUserRequest.mChannelId);
                    }
                } catch (Exception exc) {
                    exc.printStackTrace();
                    Log.e(TAG, "Error");
                    ExceptionReportingService.startActionReport(ChatProviderService.this.getApplicationContext(), getClass().toString(), true);
                    notifyLeaveError(eventDeleteUserRequest.mChannelId);
                }
                EventBus.getDefault().post(chatProviderDeleteUserRequestFinished);
            }
        }

        /**
         * Creates a group channel on the server and stores the stream, the creator's subscription
         * and every invitee's subscription, then adds the channel to the sticky history and chat
         * list. The finished event is always posted; mOKFlag turns true only after all rows are
         * written, and any exception before that leaves it false.
         */
        public void onEventBackgroundThread(EventCreateGroupRequestStart eventStart) {
            EventCreateGroupRequestFinished finishEvent = new EventCreateGroupRequestFinished();
            finishEvent.mChatUserId = eventStart.mChatUserId;
            finishEvent.mChatUserType = eventStart.mChatUserType;
            finishEvent.mOKFlag = false;

            // Token and user id are read from default preferences under remember_token and id and
            // passed as they are.
            String SessionToken = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("remember_token", null);
            String UserId = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("id", null);

            ModelChatSubscription myChatSubscription = null;
            String channelName = "";

            try {
                SolomoApiChatMakeGroupRequest makeGroupRequest = new SolomoApiChatMakeGroupRequest();
                // The request carries the creator, parallel lists of invitee ids and types, the
                // literal "new" and the requested channel name.
                JSONObject jsonObject = makeGroupRequest.execute(UserId, SessionToken, eventStart.mChatUserId, eventStart.mChatUserType, eventStart.mToChatUserIds, eventStart.mToChatUserTypes, "new", eventStart.mChannelName);

                if ((jsonObject != null) && (jsonObject.has("success")) && (jsonObject.getString("success").equals("true"))) {
                    ModelChatStream thisChatStream = null;

                    JSONObject jsonPayload = jsonObject.getJSONObject("output");
                    JSONObject jsonChatStream = jsonPayload.getJSONObject("chat_stream");

                    SolomoChatStreamTableAdapter solomoChatStreamTableAdapter = new SolomoChatStreamTableAdapter(getApplicationContext());
                    String chatStreamId = jsonChatStream.getString("id");

                    // An existing stream row is reused, so its other columns survive the update.
                    SolomoChatStreamTableAdapter.ChatStreamCursor chatStreamCursor = solomoChatStreamTableAdapter.queryChatStreams(chatStreamId);
                    if (chatStreamCursor != null) {
                        if (chatStreamCursor.getCount() > 0) {
                            chatStreamCursor.moveToFirst();
                            thisChatStream = chatStreamCursor.getModelChatStream();
                        }
                        chatStreamCursor.close();
                    }

                    if (thisChatStream == null) {
                        thisChatStream = new ModelChatStream();
                        thisChatStream.setMiId(chatStreamId);
                    }

                    channelName = jsonChatStream.getString("user_defined_name");
                    thisChatStream.setName(channelName);
                    finishEvent.mChannelName = channelName;
                    thisChatStream.setSubType(Integer.valueOf(jsonChatStream.getString("sub_type")));
                    thisChatStream.setExternalId(jsonChatStream.getString("external_name"));

                    solomoChatStreamTableAdapter.insertOrUpdateChatStream(thisChatStream);

                    JSONObject myJSONSubscription = jsonPayload.getJSONObject("originator_subscription");
                    SolomoChatSubscriptionTableAdapter solomoChatSubscriptionTableAdapter = new SolomoChatSubscriptionTableAdapter(getApplicationContext());

                    String subscriptionId = myJSONSubscription.getString("id");

                    String query = "select * from chat_subscription where mi_id = ?";

                    SolomoChatSubscriptionTableAdapter.ChatSubscriptionCursor chatSubscriptionCursor = solomoChatSubscriptionTableAdapter.queryChatSubscriptions(query, new String[]{subscriptionId});
                    if (chatSubscriptionCursor != null) {
                        chatSubscriptionCursor.moveToFirst();
                        myChatSubscription = chatSubscriptionCursor.getModelChatSubscription();
                        chatSubscriptionCursor.close();
                    }

                    if (myChatSubscription == null) {
                        myChatSubscription = new ModelChatSubscription();
                        myChatSubscription.setMiId(subscriptionId);
                    }

                    myChatSubscription.setUserId(myJSONSubscription.getString("chat_user_id"));
                    myChatSubscription.setUserType(myJSONSubscription.getString("chat_user_type"));
                    myChatSubscription.setChannelId(myJSONSubscription.getString("chat_stream_id"));
                    // The creator's subscription is always stored as active with a server
                    // last-viewed value of 0, whatever the answer holds for those fields.
                    myChatSubscription.setActiveFlag(1);
                    myChatSubscription.setLastViewedServer(0);
                    solomoChatSubscriptionTableAdapter.insertOrUpdateChatSubscription(myChatSubscription);

                    // Each invitee row is looked up by server id as above and takes its active
                    // flag from the answer.
                    JSONArray otherSubscriptions = jsonPayload.getJSONArray("invitee_subscription_array");
                    int length = otherSubscriptions.length();
                    for (int idx = 0; idx < length; idx++) {
                        JSONObject invitedSubscriptionJSON = otherSubscriptions.getJSONObject(idx);
                        String chatSubId = invitedSubscriptionJSON.getString("id");
                        ModelChatSubscription invitedSubscription = null;

                        chatSubscriptionCursor = solomoChatSubscriptionTableAdapter.queryChatSubscriptions(query, new String[]{chatSubId});
                        if (chatSubscriptionCursor != null) {
                            chatSubscriptionCursor.moveToFirst();
                            invitedSubscription = chatSubscriptionCursor.getModelChatSubscription();
                            chatSubscriptionCursor.close();
                        }

                        if (invitedSubscription == null) {
                            invitedSubscription = new ModelChatSubscription();
                            invitedSubscription.setMiId(chatSubId);
                        }

                        invitedSubscription.setUserId(invitedSubscriptionJSON.getString("chat_user_id"));
                        invitedSubscription.setUserType(invitedSubscriptionJSON.getString("chat_user_type"));
                        invitedSubscription.setChannelId(invitedSubscriptionJSON.getString("chat_stream_id"));
                        invitedSubscription.setActiveFlag(Integer.valueOf(invitedSubscriptionJSON.getString("active_flag")));
                        solomoChatSubscriptionTableAdapter.insertOrUpdateChatSubscription(invitedSubscription);
                    }

                    finishEvent.mChannelId = chatStreamId;
                    finishEvent.mOKFlag = true;
                }

                // myChatSubscription is set only after a successful answer, so the sticky lists
                // are changed only when the group was created.
                if (finishEvent.mOKFlag && (myChatSubscription != null)) {
                    addOneChannelToHistory(channelName, finishEvent.mChannelId, myChatSubscription, eventStart.mChatUserId, eventStart.mChatUserType);
                }
            } catch (Exception e) {
                e.printStackTrace();
                ExceptionReportingService.startActionReport(ChatProviderService.this.getApplicationContext(), getClass().toString(), true);
            }

            EventBus.getDefault().post(finishEvent);
        }

        /**
         * Adds one channel of one identity to both sticky events and reposts them. The history
         * list gets the subscription unless it already holds that channel; the channel's cell in
         * the chat list is replaced by a new one built from channelName and the subscription.
         * Takes the semaphore itself, so callers must not hold it.
         */
        void addOneChannelToHistory(String  channelName, String channelId, ModelChatSubscription chatSubscription, String chatUserId, String chatUserType) {
            try {
                mChatHistoryUpdateSemaphore.acquireUninterruptibly();
            } catch (Exception exc) {
                exc.printStackTrace();
                return;
            }

            EventStickyChatProviderChatHistoryUpdated eventHistoryUpdate = EventBus.getDefault().getStickyEvent(EventStickyChatProviderChatHistoryUpdated.class);

            // Without a sticky history event there is nothing to add to yet. A missing list for
            // the key is created.
            if ((eventHistoryUpdate != null) && eventHistoryUpdate.mFlagOK && (eventHistoryUpdate.mChatSubscriptions != null)) {
                // Map keys are the chat user id followed by the type: id 42 with type "User" gives
                // "42User".
                String hashKey = chatUserId + chatUserType;
                boolean foundChannelFlag = false;
                ArrayList<ModelChatSubscription> thisList = eventHistoryUpdate.mChatSubscriptions.get(hashKey);
                if (thisList == null) {
                    thisList = new ArrayList<ModelChatSubscription>();
                    eventHistoryUpdate.mChatSubscriptions.put(hashKey, thisList);
                }
                for (ModelChatSubscription thisSubscription : thisList) {
                    String thatChannelId = thisSubscription.getChannelId();
                    // Every entry is compared, so a channel already in the list is not added
                    // again; getChannelId is expected to be non-null for each entry.
                    if (thatChannelId.equals(channelId)) {
                        foundChannelFlag = true;
                    }
                }

                DebugCountIssue.validateEvent(eventHistoryUpdate);

                // Reposting the same sticky object with fresh ticks is what tells subscribers the
                // list changed; notifyHistoryUpdate reads mUpdatedAtSystemTicks later.
                if (!foundChannelFlag) {
                    thisList.add(chatSubscription);
                    Log.i("september debug", "post event history");
                    eventHistoryUpdate.mUpdatedAtSystemTicks = System.currentTimeMillis();
                    EventBus.getDefault().postSticky(eventHistoryUpdate);
                }
            }

            EventStickyChatProviderChatListUpdated eventStickyChatProviderChatListUpdated = EventBus.getDefault().getStickyEvent(EventStickyChatProviderChatListUpdated.class);
            // The list event is edited whenever it exists, even when the history event was missing
            // or unusable.
            if (eventStickyChatProviderChatListUpdated != null) {
                ArrayList<ArrayList<String>> mList = eventStickyChatProviderChatListUpdated.mChatListCellInfoByChatUserIdType.get(chatUserId + chatUserType);
                if (mList == null) {
                    mList = new ArrayList<ArrayList<String>> ();
                    eventStickyChatProviderChatListUpdated.mChatListCellInfoByChatUserIdType.put(chatUserId + chatUserType, mList);
                }
                int count = mList.size();
                // The channel's cell, if there is one, is replaced by the new cell.
                for(int idx = 0; idx < count; idx++) {
                    // A cell is a list of five strings: name, profile url, channel id, last text
                    // and last time; index 2 holds the channel id.
                    ArrayList<String> mListCellInfo = mList.get(idx);
                    String thisCellChannelId = mListCellInfo.get(2);
                    if (thisCellChannelId.equals(channelId)) {
                        mList.remove(idx);
                        break;
                    }
                }
                ArrayList<String> newCellInfo = new ArrayList<String>();
                newCellInfo.add(channelName);
                newCellInfo.add(chatSubscription.getLastUserProfile());
                newCellInfo.add(chatSubscription.getChannelId());
                newCellInfo.add(chatSubscription.getLastMsgText());
                newCellInfo.add(String.valueOf(chatSubscription.getLastMsgTime()));
                // The new cell goes to the end of the list, not to the place of the cell it
                // replaced.
                mList.add(newCellInfo);
                eventStickyChatProviderChatListUpdated.mUpdatedAtSystemTicks = System.currentTimeMillis();
                EventBus.getDefault().postSticky(eventStickyChatProviderChatListUpdated);
            }

            try {
                mChatHistoryUpdateSemaphore.release();
            } catch (Exception exc) {
                exc.printStackTrace();
                ExceptionReportingService.startActionReport(ChatProviderService.this.getApplicationContext(), getClass().toString(), true);
            }
        }

        /**
         * Removes one channel of one identity from both sticky events and reposts whichever
         * changed. Unlike addOneChannelToHistory it requires the history event, and the identity's
         * lists in both events, to exist already. Takes the semaphore itself.
         */
        void removeOneChannelFromHistory(String channelId, String chatUserId, String chatUserType) {
            try {
                mChatHistoryUpdateSemaphore.acquireUninterruptibly();
            } catch (Exception exc) {
                exc.printStackTrace();
                return;
            }

            EventStickyChatProviderChatHistoryUpdated eventHistoryUpdate = EventBus.getDefault().getStickyEvent(EventStickyChatProviderChatHistoryUpdated.class);
            Log.i("september debug", "EventStickyChatProviderChatHistoryUpdated query 2");

            if (eventHistoryUpdate.mFlagOK && (eventHistoryUpdate.mChatSubscriptions != null)) {
                String hashKey = chatUserId + chatUserType;
                boolean foundChannelFlag = false;
                ArrayList<ModelChatSubscription> thisList = eventHistoryUpdate.mChatSubscriptions.get(hashKey);
                for (ModelChatSubscription thisSubscription : thisList) {
                    String thatChannelId = thisSubscription.getChannelId();
                    if (thatChannelId.equals(channelId)) {
                        foundChannelFlag = true;
                        // Breaking right after the removal keeps the for-each iterator from
                        // advancing over the changed list.
                        thisList.remove(thisSubscription);
                        break;
                    }
                }

                if (foundChannelFlag) {
                    Log.i("september debug", "post event history");
                    eventHistoryUpdate.mUpdatedAtSystemTicks = System.currentTimeMillis();
                    EventBus.getDefault().postSticky(eventHistoryUpdate);
                }
            }

            EventStickyChatProviderChatListUpdated eventStickyChatProviderChatListUpdated = EventBus.getDefault().getStickyEvent(EventStickyChatProviderChatListUpdated.class);
            if (eventStickyChatProviderChatListUpdated != null) {
                ArrayList<ArrayList<String>> mList = eventStickyChatProviderChatListUpdated.mChatListCellInfoByChatUserIdType.get(chatUserId + chatUserType);
                int count = mList.size();
                for (int idx = 0; idx < count; idx++) {
                    ArrayList<String> mListCellInfo = mList.get(idx);
                    String thisCellChannelId = mListCellInfo.get(2);
                    if (thisCellChannelId.equals(channelId)) {
                        // The same reason applies to this index loop: only the first cell of the
                        // channel is removed, then the loop ends.
                        mList.remove(idx);
                        eventStickyChatProviderChatListUpdated.mUpdatedAtSystemTicks = System.currentTimeMillis();
                        EventBus.getDefault().postSticky(eventStickyChatProviderChatListUpdated);
                        break;
                    }
                }
            }

            try {
                mChatHistoryUpdateSemaphore.release();
            } catch (Exception exc) {
                exc.printStackTrace();
                ExceptionReportingService.startActionReport(ChatProviderService.this.getApplicationContext(), getClass().toString(), true);
            }
        }

        private void notifyJoinBusinessGroupError() {
            EventChatProviderPossibleServerIssue event = new EventChatProviderPossibleServerIssue();
            event.mApiType = 6;
            EventBus.getDefault().post(event);
        }

        /**
         * Joins an identity to a business's group chat on the server. An OK result and a "warning"
         * result both count as joined and go to handleJoinPublicChat; a null answer, a null result
         * or an exception reports a join failure, and any other result gets no reply at all.
         */
        public void onEventAsync(EventChatProviderJoinGroupRequest joinRequest) {
            SolomoApiChatJoinBusinessGroupRequest joinBusinessGroupRequest = new SolomoApiChatJoinBusinessGroupRequest();
            JSONObject jsonJoin = joinBusinessGroupRequest.execute(joinRequest.mUserId , joinRequest.mSessionToken, joinRequest.mChatUserId, joinRequest.mChatUserType, joinRequest.mBusinessId);

            if (jsonJoin == null) {
                notifyJoinBusinessGroupError();
            } else {
                try {
                    String resultString = jsonJoin.getString("result");
                    if (resultString == null) {
                        notifyJoinBusinessGroupError();
                    } else if (resultString.equalsIgnoreCase("OK")) {
                        handleJoinPublicChat(jsonJoin);
                    } else {
                        String JSON_ACCEPTABLE_RESULT = "warning";
                        String result = null;
                        result = jsonJoin.getString("result");

                        if (result.equals(JSON_ACCEPTABLE_RESULT)) {
                            handleJoinPublicChat(jsonJoin);
                        }
                    }
                    } catch (Exception exc) {
                    exc.printStackTrace();
                    ExceptionReportingService.startActionReport(ChatProviderService.this.getApplicationContext(), getClass().toString(), true);

                    notifyJoinBusinessGroupError();
                }
            }
        }

        /**
         * Stores the single chat stream carried by a routing event and answers with its id. This
         * handler runs on the thread that posted the event, so the table write and any PubNub
         * subscribe happen there; the stream goes through parseChatStreams with time stamp 0,
         * which keeps every other tracked channel.
         */
        public void onEvent(EventChatRoutingServiceToService eventChatRoutingServiceToService) {
            GregorianCalendar gregorianCalendar = new GregorianCalendar();
            long timeStamp = gregorianCalendar.getTimeInMillis() / 1000;

            EventMultiChatAnswerFinished eventMultiChatAnswerFinished = new EventMultiChatAnswerFinished();
            eventMultiChatAnswerFinished.mFlagOK = false;

            JSONArray arraySingleStream = new JSONArray();
            arraySingleStream.put(eventChatRoutingServiceToService.mJSONHistory);

            QuickChannelInfo quickChannelInfo = parseChatStreams(arraySingleStream, 0);
            if (quickChannelInfo != null) {
                eventMultiChatAnswerFinished.mChatStreamId = quickChannelInfo.mChannelId;
                eventMultiChatAnswerFinished.mFlagOK = true;
            }

            EventBus.getDefault().post(eventMultiChatAnswerFinished);

            // An answer whose flag is still false is followed by a status report naming this
            // handler.
            if (!eventMultiChatAnswerFinished.mFlagOK) {
                reportStatus("EventChatRoutingServiceToService error");
            }
        }

        /**
         * Stores the chat stream given as JSON text in mAuxInfo and answers with its id and name
         * for the business that started the chat; malformed JSON is reported and answered with
         * mFlagOK false.
         */
        public void onEventBackgroundThread(EventMultiChatInitiateProcessingRequest event) {
            EventMultiChatInitiateFinished eventMultiChatInitiateFinished = new EventMultiChatInitiateFinished();
            eventMultiChatInitiateFinished.mFlagOK = false;
            eventMultiChatInitiateFinished.mBusinessId = event.mBusinessId;

            GregorianCalendar gregorianCalendar = new GregorianCalendar();
            long timeStamp = gregorianCalendar.getTimeInMillis() / 1000;

            try {
                JSONObject jsonStream = new JSONObject(event.mAuxInfo);
                JSONArray oneObjectArray = new JSONArray();
                oneObjectArray.put(jsonStream);
                QuickChannelInfo quickChannelInfo = parseChatStreams(oneObjectArray, 0);

                if (quickChannelInfo != null) {
                    eventMultiChatInitiateFinished.mFlagOK = true;
                    eventMultiChatInitiateFinished.mChannelId = quickChannelInfo.mChannelId;
                    eventMultiChatInitiateFinished.mChannelName = quickChannelInfo.mChannelName;
                }
            } catch (Exception exc) {
                exc.printStackTrace();
                ExceptionReportingService.startActionReport(ChatProviderService.this.getApplicationContext(), getClass().toString(), true);
            }

            EventBus.getDefault().post(eventMultiChatInitiateFinished);
        }

        /**
         * Moves a join answer onto this thread's looper: the answer is serialised into a Bundle
         * and sent as MSG_SWITCH_THREAD_FOR_JOIN_RESPONSE, where the handler in run() parses its
         * chat streams and posts EventChatProviderJoinGroupDidFinish. Needs mThreadMessenger,
         * which exists only after run() has created it.
         */
        void handleJoinPublicChat(JSONObject jsonPayload) {
            Bundle bundle = new Bundle();
            bundle.putString(KEY_CHAT_HISTORY, jsonPayload.toString());

            Message msg = Message.obtain(null, MSG_SWITCH_THREAD_FOR_JOIN_RESPONSE);
            msg.setData(bundle);
            try {
                mThreadMessenger.send(msg);
            } catch (Exception exc) {
                exc.printStackTrace();
                ExceptionReportingService.startActionReport(ChatProviderService.this.getApplicationContext(), getClass().toString(), true);
            }
        }

        /**
         * Returns the picture to show for a subtype 2 channel that has exactly one member who is
         * not a local identity: that member's profile url from the chat user table. Returns null
         * for any other subtype, for zero or several such members, or when the stream or user is
         * unknown. Example: a channel with us and Ann gives Ann's url; one with us, Ann and Bob
         * gives null.
         */
        private String chatSpecialCaseProfileforChannel(String channelId)
        {
            SolomoChatStreamTableAdapter solomoChatStreamTableAdapter = new SolomoChatStreamTableAdapter(getApplicationContext());
            SolomoChatStreamTableAdapter.ChatStreamCursor chatStreamCursor = solomoChatStreamTableAdapter.queryChatStreams(channelId);
            if (chatStreamCursor != null) {
                chatStreamCursor.moveToFirst();
                ModelChatStream modelChatStream = chatStreamCursor.getModelChatStream();
                chatStreamCursor.close();
                if (modelChatStream != null) {
                    if (modelChatStream.getSubType() != 2) return null;

                    SolomoChatSubscriptionTableAdapter solomoChatSubscriptionTableAdapter = new SolomoChatSubscriptionTableAdapter(getApplicationContext());
                    String query = "select * from chat_subscription where channel_id = ?";
                    String[] parameters = new String[1];
                    parameters[0] = channelId;

                    SolomoSessionInfo sessionInfo = new SolomoSessionInfo();
                    ArrayList<ModelChatUser> identities = sessionInfo.getChatIdentities(getApplicationContext());

                    SolomoChatSubscriptionTableAdapter.ChatSubscriptionCursor chatSubscriptionCursor = solomoChatSubscriptionTableAdapter.queryChatSubscriptions(query, parameters);
                    if (chatSubscriptionCursor != null) {
                        chatSubscriptionCursor.moveToFirst();
                        int count = chatSubscriptionCursor.getCount();
                        int index = 0;
                        int otherUserSubscriptionCount = 0;
                        String lastOtherUserId = null;
                        String lastOtherUserType = null;

                        // The cursor is walked by index; lastOtherUserId ends as the last
                        // non-local member seen, which is the only one whenever the count is 1.
                        while (index < count) {
                            ModelChatSubscription modelChatSubscription = chatSubscriptionCursor.getModelChatSubscription();
                            if (modelChatSubscription != null) {
                                boolean flagIsOtherUser = true;

                                // skip subscriptions that belong to one of our own identities
                                int identityCount = identities.size();
                                for (int inneridx = 0; inneridx < identityCount; inneridx++) {
                                    ModelChatUser thisChatter = identities.get(inneridx);

                                    if (modelChatSubscription.getUserId().equals(thisChatter.getChatUserId())
                                            && modelChatSubscription.getUserType().equals(thisChatter.getChatUserType())) {
                                        flagIsOtherUser = false;
                                        break;
                                    }
                                }

                                if (flagIsOtherUser) {
                                    otherUserSubscriptionCount++;
                                    lastOtherUserId = modelChatSubscription.getUserId();
                                    lastOtherUserType = modelChatSubscription.getUserType();
                                }

                                chatSubscriptionCursor.moveToNext();
                                index++;
                            }
                        }

                        chatSubscriptionCursor.close();

                        if (otherUserSubscriptionCount == 1)
                        {
                            SolomoChatUserTableAdapter solomoChatUserTableAdapter = new SolomoChatUserTableAdapter(getApplicationContext());
                            SolomoChatUserTableAdapter.ChatUserCursor chatUserCursor = solomoChatUserTableAdapter.queryChatUsers(lastOtherUserId, lastOtherUserType);
                            if (chatUserCursor != null)
                            {
                                chatUserCursor.moveToFirst();
                                ModelChatUser otherUser = chatUserCursor.getModelChatUser();
                                chatUserCursor.close();
                                if (otherUser != null)
                                {
                                    return otherUser.getProfileUrl();
                                }
                                chatUserCursor.close();
                            }
                        }
                    }
                }
            }
            return null;
        }

        /**
         * Handles a finished upload by its type: "pr" sets the user's profile photo to the new
         * link, "ci" hands the result to this thread's looper, where the waiting chat message is
         * completed and sent. Failed uploads and other types do nothing here.
         */
        public void onEventAsync(EventPhotoUploadFinished eventUpload) {
            Log.i("rework", "this probably needs a looking at");
            if (eventUpload.mFlagOK) {
                String uploadType = eventUpload.mParameters.mType;
                if (uploadType.equals("pr")) {
                    if (eventUpload.mPhotoLink != null) {
                        SolomoSessionInfo sess = new SolomoSessionInfo();
                        sess.updateUserProfilePhoto(ChatProviderService.this.getApplicationContext(), eventUpload.mPhotoLink);
                    }
                } else if (uploadType.equals("ci")) {
                    // Only strings travel in the Bundle: server photo id, link, local file path
                    // and local message id, each possibly null.
                    Bundle bundle = new Bundle();
                    bundle.putString(KEY_UPLOAD_PHOTO_ID, eventUpload.mPhotoId);
                    bundle.putString(KEY_UPLOAD_PHOTO_LINK, eventUpload.mPhotoLink);
                    bundle.putString(KEY_UPLOAD_PHOTO_LOCAL_FILE, eventUpload.mLocalFilename);
                    bundle.putString(KEY_UPLOAD_PHOTO_LOCAL_MSG, eventUpload.mLocalMsgId);

                    Message msg = Message.obtain(null, MSG_SWITCH_THREAD_FOR_UPLOAD);
                    msg.setData(bundle);
                    try {
                        mThreadMessenger.send(msg);
                    } catch (Exception exc) {
                        exc.printStackTrace();
                        ExceptionReportingService.startActionReport(ChatProviderService.this.getApplicationContext(), getClass().toString(), true);
                    }
                }
            }
        }

        /**
         * When a chat-image upload fails, the local message created for it is deleted while the
         * semaphore is held; failures of other upload types are ignored.
         */
        public void onEventBackgroundThread(EventPhotoUploadError photoUploadError) {
            if (photoUploadError.mPhotoType.equals("ci")) {
                try {
                    mChatHistoryUpdateSemaphore.acquireUninterruptibly();
                } catch (Exception exc) {
                    exc.printStackTrace();
                    ExceptionReportingService.startActionReport(ChatProviderService.this.getApplicationContext(), getClass().toString(), true);
                }

                SolomoChatMessageTableAdapter solomoChatMessageTableAdapter = new SolomoChatMessageTableAdapter(getApplicationContext());
                solomoChatMessageTableAdapter.deleteChatMessage(photoUploadError.mLocalMsgId);

                try {
                    mChatHistoryUpdateSemaphore.release();
                } catch (Exception exc) {
                    exc.printStackTrace();
                    ExceptionReportingService.startActionReport(ChatProviderService.this.getApplicationContext(), getClass().toString(), true);
                }
            }
        }

        /**
         * Switches push delivery for one channel on or off with PubNub for this device's
         * registration id; without an id nothing is sent. The callbacks only call the library
         * defaults.
         */
        public void onEventBackgroundThread(EventClientPushToggleRequest eventClientPushToggleRequest) {
            if (eventClientPushToggleRequest.mFlagOn) {
                if (mGCMRegId != null) {
                    mPubnub.enablePushNotificationsOnChannel(eventClientPushToggleRequest.mChannelId, mGCMRegId, new Callback() {
                        @Override
                        public void successCallback(String channel, Object message) {
                            super.successCallback(channel, message);
                        }

                        @Override
                        public void errorCallback(String channel, PubnubError error) {
                            super.errorCallback(channel, error);
                        }
                    });
                }
            } else {
                if (mGCMRegId != null) {
                    mPubnub.disablePushNotificationsOnChannel(eventClientPushToggleRequest.mChannelId, mGCMRegId, new Callback() {
                        @Override
                        public void successCallback(String channel, Object message) {
                            super.successCallback(channel, message);
                        }
                    });
                }
            }
        }

        //save contacts to sql, place event on UI
        public void onEventBackgroundThread(EventProcessContacts event) {
            this.parseContactsV2(event.mContactList);
        }

        /**
         * Leaves one PubNub channel and, when a registration id exists, stops push for it. The
         * tracked list is not changed here; parseChatStreams, which calls this, replaces that list
         * itself.
         */
        public void unsubscribe(String channelName) {
            if (mPubnub != null) {
                mPubnub.unsubscribe(channelName);

                if (mGCMRegId != null) {
                    mPubnub.disablePushNotificationsOnChannel(channelName, mGCMRegId, new Callback() {
                        @Override
                        public void successCallback(String channel, Object message) {
                            super.successCallback(channel, message);
                        }
                    });
                }
            }
        }

        /**
         * Applies one server command to the local tables and says whether the UI should hear of
         * it. Commands with a control_type are handled by number and return false, except an
         * active subscription update, which returns true unless the inviting user is a local
         * identity. Commands without one are read by type and sub_type; a status invite stores the
         * user and the invite and posts EventChatInviteReceived. Everything else, and any
         * exception, returns the initial true.
         */
        private boolean handleServerToClient(Object message) {
            boolean flagTellUI = true;

            // The cast requires the payload to be a JSONObject; callers pass the PubNub message or
            // its control object.
            JSONObject incomingCommand = (JSONObject)message;
            try {
                // The numbered commands handled below are 9001 for subscription updates, 9002 to
                // 9004 for contact changes, 9005 for a status report and 9006 logged only.
                if (incomingCommand.has("control_type")) {
                    int msgType = incomingCommand.getInt("control_type");
                    if (msgType == 9001) {
                        //subscription status update

                        JSONObject workingSet = incomingCommand.getJSONObject("chat_subscription");
                        SolomoChatSubscriptionTableAdapter solomoChatSubscriptionTableAdapter = new SolomoChatSubscriptionTableAdapter(getApplicationContext());
                        String chatSubChannelId = workingSet.getString("chat_stream_id");
                        String chatSubUserId = workingSet.getString("chat_user_id");
                        String chatSubUserType = workingSet.getString("chat_user_type");
                        String subscriptionActiveFlag = workingSet.getString("active_flag");
                        int subscriptionActiveFlagValue = Integer.valueOf(subscriptionActiveFlag);
                        String chatSubId = workingSet.getString("id");

                        ModelChatSubscription modelChatSubscription = null;
                        // Rows that already exist are left untouched; only a missing subscription,
                        // stream or user is inserted, so a changed active flag is not written into
                        // an existing subscription row.
                        SolomoChatSubscriptionTableAdapter.ChatSubscriptionCursor chatSubscriptionCursor = solomoChatSubscriptionTableAdapter.getSubscriptionbyUserIdType(chatSubChannelId, chatSubUserId, chatSubUserType);
                        if (chatSubscriptionCursor != null) {
                            chatSubscriptionCursor.moveToFirst();
                            modelChatSubscription = chatSubscriptionCursor.getModelChatSubscription();
                            chatSubscriptionCursor.close();
                        }

                        if (modelChatSubscription == null) {
                            modelChatSubscription = new ModelChatSubscription();
                            modelChatSubscription.setUserId(chatSubUserId);
                            modelChatSubscription.setUserType(chatSubUserType);
                            modelChatSubscription.setActiveFlag(subscriptionActiveFlagValue);
                            modelChatSubscription.setChannelId(chatSubChannelId);
                            modelChatSubscription.setMiId(chatSubId);
                            solomoChatSubscriptionTableAdapter.insertChatSubscription(modelChatSubscription);
                        }

                        workingSet = incomingCommand.getJSONObject("chat_stream");
                        String chatStreamId = workingSet.getString("id");
                        SolomoChatStreamTableAdapter solomoChatStreamTableAdapter = new SolomoChatStreamTableAdapter(getApplicationContext());
                        SolomoChatStreamTableAdapter.ChatStreamCursor chatStreamCursor = solomoChatStreamTableAdapter.queryChatStreams(chatStreamId);
                        ModelChatStream modelChatStream = null;
                        if (chatStreamCursor != null) {
                            chatStreamCursor.moveToFirst();
                            modelChatStream = chatStreamCursor.getModelChatStream();
                            chatStreamCursor.close();
                        }
                        String subExternalName = workingSet.getString("external_name");
                        if (modelChatStream == null) {
                            modelChatStream = new ModelChatStream();
                            modelChatStream.setChatSubscriptionId(chatSubId);
                            String subchatStreamId = workingSet.getString("id");
                            modelChatStream.setMiId(subchatStreamId);
                            modelChatStream.setSubType(Integer.valueOf(workingSet.getString("sub_type")));
                            modelChatStream.setExternalId(subExternalName);
                            String subReadableName = workingSet.getString("user_defined_name");
                            modelChatStream.setName(subReadableName);
                            solomoChatStreamTableAdapter.insertChatStream(modelChatStream);
                        }

                        // inviting user; only stored locally if not known yet
                        workingSet = incomingCommand.getJSONObject("user");
                        String invitingUserId = workingSet.getString("id");
                        // The type defaults to "User" when the payload names none; it is only used
                        // for the lookup.
                        String user_type = "User";

                        if (workingSet.has("type")) {
                            user_type = workingSet.getString("type");
                        }

                        SolomoChatUserTableAdapter solomoChatUserTableAdapter = new SolomoChatUserTableAdapter(getApplicationContext());
                        SolomoChatUserTableAdapter.ChatUserCursor userCursor = solomoChatUserTableAdapter.queryChatUsers(invitingUserId, user_type);
                        ModelChatUser modelChatUser = null;
                        if (userCursor != null) {
                            userCursor.moveToFirst();
                            modelChatUser = userCursor.getModelChatUser();
                            userCursor.close();
                        }

                        String profileUrl;
                        String userName;

                        if (modelChatUser == null) {
                            modelChatUser = new ModelChatUser();
                            // A newly stored inviting user always gets the type "User", whatever
                            // type was used for the lookup.
                            modelChatUser.setChatUserType("User");
                            modelChatUser.setChatUserId(invitingUserId);

                            profileUrl = workingSet.getString("img_url");
                            modelChatUser.setProfileUrl(profileUrl);

                            userName = workingSet.getString("name");
                            modelChatUser.setName(userName);

                            solomoChatUserTableAdapter.insertChatUser(modelChatUser);
                        } else {
                            profileUrl = modelChatUser.getProfileUrl();
                            userName = modelChatUser.getName();
                        }

                        // A positive active flag subscribes streams above subtype 500 by external
                        // name; flag values above 1 subscribe but return false without a prompt.
                        if (subscriptionActiveFlagValue > 0) {
                            if (modelChatStream.getSubType() > 500) {
                                pubnubSubOneChannel(chatSubChannelId, subExternalName); // no-op if the channel was already subbed
                            }
                        }

                        // no prompt when the inviting user is one of our own identities
                        boolean flagNotifyUser = true;

                        if (subscriptionActiveFlagValue == 1) {
                            if (invitingUserId != null) {
                                SolomoSessionInfo sessionInfo = new SolomoSessionInfo();
                                ArrayList<ModelChatUser> identities = sessionInfo.getChatIdentities(getApplicationContext());

                                int identityCount = identities.size();
                                for (int idx = 0; idx < identityCount; idx++) {
                                    ModelChatUser thisChatter = identities.get(idx);
                                    // Only identities of type "User" are compared with the
                                    // inviter, by id.
                                    if (invitingUserId.equals(thisChatter.getChatUserId()) && thisChatter.getChatUserType().equals("User")) {
                                        flagNotifyUser = false; //already in, dont show
                                        break;
                                    }
                                }
                            }

                            if (flagNotifyUser) {
                                EventChatInviteReceived eventChatInviteReceived = new EventChatInviteReceived();
                                eventChatInviteReceived.mChatStreamId = chatStreamId;
                                eventChatInviteReceived.mOtherUserName = userName;
                                eventChatInviteReceived.mOtherUserProfile = profileUrl;
                                EventBus.getDefault().post(eventChatInviteReceived);
                            }
                            return flagNotifyUser;
                        }
                        return false;
                    } else if (msgType == 9003) {
                        // new contact just created

                        String userName = incomingCommand.getString("other_user_name");
                        String userProfileUrl = incomingCommand.getString("other_user_profile");
                        String userId = incomingCommand.getString("other_user_id");
                        // The other user's name, picture and id are read first, so a command
                        // missing one of them throws before anything is stored; the contact itself
                        // is stored only when the command carries it.
                        if (incomingCommand.has("other_user_contact")) {
                            JSONObject newContact = incomingCommand.getJSONObject("other_user_contact");
                            ModelAddressBookContactIntegrated modelAddressBookContactIntegrated = new ModelAddressBookContactIntegrated(newContact, getApplicationContext());
                            SolomoContactTableAdapter solomoContactTableAdapter = new SolomoContactTableAdapter(getApplicationContext());
                            solomoContactTableAdapter.insertOrUpdateContact(modelAddressBookContactIntegrated);
                        }

                        Log.i("temp", message.toString());

                        return false;
                    } else if (msgType == 9004) {
                        // contact deleted
                        JSONObject otherContact = incomingCommand.getJSONObject("other_user_contact");
                        String userId = incomingCommand.getString("other_user_id");
                        // An empty contact object leaves nothing to delete; otherwise the contact
                        // row is deleted by its server contact id when the lookup returned a
                        // cursor.
                        if (otherContact.length() > 0) {
                            ModelAddressBookContactIntegrated modelAddressBookContactIntegrated = new ModelAddressBookContactIntegrated(otherContact, getApplicationContext());
                            SolomoContactTableAdapter solomoContactTableAdapter = new SolomoContactTableAdapter(getApplicationContext());
                            SolomoContactTableAdapter.ContactCursor contactCursor = solomoContactTableAdapter.queryChatUsersByContactId(modelAddressBookContactIntegrated.getServerContactId());
                            if (contactCursor != null) {
                                solomoContactTableAdapter.deleteContactByServerId(modelAddressBookContactIntegrated.getServerContactId());
                                contactCursor.close();
                            }
                        } else {
                            Log.i("debug", "deleted contact, no contact sent temp " + message.toString());
                        }
                        return false;
                    } else if (msgType == 9002) {
                        // contact UPDATED

                        String userName = incomingCommand.getString("other_user_name");
                        String userProfileUrl = incomingCommand.getString("other_user_profile");
                        String userId = incomingCommand.getString("other_user_id");
                        if (incomingCommand.has("other_user_contact")) {
                            JSONObject newContact = incomingCommand.getJSONObject("other_user_contact");
                            ModelAddressBookContactIntegrated modelAddressBookContactIntegrated = new ModelAddressBookContactIntegrated(newContact, getApplicationContext());
                            SolomoContactTableAdapter solomoContactTableAdapter = new SolomoContactTableAdapter(getApplicationContext());
                            solomoContactTableAdapter.insertOrUpdateContact(modelAddressBookContactIntegrated);
                        }
                        return false;
                    } else if (msgType == 9005) {
                        // The status is reported here whether or not the app is in the foreground.
                        reportStatus(null);
                        return false;
                    } else if (msgType == 9006) {
                        Log.i("september temp", "need to handle this");
                        return false;
                    } else {
                        Log.i(TAG, "unhandled mcontrol msg" + message.toString());
                        return false;
                    }
                } else {
                    // Commands without a control_type must carry "type"; a missing one throws and,
                    // through the catch, returns true.
                    String typeMsg = incomingCommand.getString("type");
                    if (typeMsg.equals("status")) {
                        String subTypeMsg = incomingCommand.getString("sub_type");
                        if (subTypeMsg.equals("invite")) {
                            SolomoChatUserTableAdapter solomoChatUserTableAdapter = new SolomoChatUserTableAdapter(getApplicationContext());
                            String otherUserId = incomingCommand.getString("other_user_id");
                            String otherUserType = incomingCommand.getString("other_user_type");
                            String otherUserName = incomingCommand.getString("other_user_name");
                            String otherUserProfile = incomingCommand.getString("other_user_profile_url");
                            String otherUserBio = incomingCommand.getString("other_user_bio");

                            SolomoChatUserTableAdapter.ChatUserCursor userCursor = solomoChatUserTableAdapter.queryChatUsers(otherUserId, otherUserType);
                            // A user row is created only when none with that id and type exists;
                            // an existing row keeps its stored name, picture and bio.
                            boolean flagCreateUser = true;
                            if (userCursor != null) {
                                int matches = userCursor.getCount();
                                if (matches >= 1) {
                                    flagCreateUser = false;
                                }
                                userCursor.close();
                            }
                            if (flagCreateUser) {
                                ModelChatUser mcu = new ModelChatUser();
                                mcu.setChatUserId(otherUserId);
                                mcu.setChatUserType(otherUserType);
                                mcu.setName(otherUserName);
                                mcu.setProfileUrl(otherUserProfile);
                                mcu.setBio(otherUserBio);

                                solomoChatUserTableAdapter.insertChatUser(mcu);
                            }

                            // store the inbound invitation
                            ModelChatInvite mci = new ModelChatInvite();
                            mci.setFromUserId(otherUserId);
                            mci.setFromUserType(otherUserType);
                            mci.setInboundFlag(1);

                            // The target channel, this_user_id and this_user_type address the
                            // invite to the local identity, and the subscription id becomes the
                            // invite's server id.
                            String chatStreamId = incomingCommand.getString("target_channel_id");
                            String thisChatUserId = incomingCommand.getString("this_user_id");
                            String thisChatUserType = incomingCommand.getString("this_user_type");
                            String chatInviteId = incomingCommand.getString("subscription_id");
                            mci.setChatStreamId(chatStreamId);
                            mci.setToUserId(thisChatUserId);
                            mci.setToUserType(thisChatUserType);
                            mci.setMiId(chatInviteId);

                            SolomoChatInviteTableAdapter solomoChatInviteTableAdapter = new SolomoChatInviteTableAdapter(getApplicationContext());
                            solomoChatInviteTableAdapter.insertChatInvite(mci);

                            EventChatInviteReceived eventChatInviteReceived = new EventChatInviteReceived();
                            eventChatInviteReceived.mChatStreamId = chatStreamId;
                            eventChatInviteReceived.mOtherUserName = otherUserName;
                            eventChatInviteReceived.mOtherUserProfile =  otherUserProfile;
                            EventBus.getDefault().post(eventChatInviteReceived);
                        } else if (subTypeMsg.equals("contact_invite")) {
                            Log.i(TAG, "need to handle new message type from server");
                        } else {
                            Log.i(TAG, "need to handle new message type from server");
                        }
                    } else {
                        Log.i(TAG, "need to handle new message type from server");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                ExceptionReportingService.startActionReport(ChatProviderService.this.getApplicationContext(), getClass().toString(), true);
            }
            return flagTellUI;
        }

        /**
         * Handles a chat routing control message. A business_id, when given, picks the local
         * employee identity of that business as target. For routing type 8002, a response by
         * someone else for our business (responded "true") removes the request from the
         * concierge_queue preference and posts EventChatRoutingRequestIgnore; otherwise the
         * response event is posted and a notification for the stream goes to the target identity.
         * Other routing types are only logged.
         */
        private void handleChatRouting(Object message){
            JSONObject jsonCast = (JSONObject)message;
            try{
                JSONObject jsonControlObject=jsonCast.getJSONObject("control");

                SolomoSessionInfo sessionInfo = new SolomoSessionInfo();
                String businessId;
                ArrayList<ModelChatUser> empList = sessionInfo.getEmployeeIdentities(getApplicationContext());
                String routingType=jsonControlObject.getString("routing_type");
                // parseInt throws on a non-numeric routing_type; the catch below then drops the
                // whole message.
                int routingTypeInt= Integer.parseInt(routingType);
                businessId = "";
                if(jsonControlObject.has("business_id")) {
                    businessId=jsonControlObject.getString("business_id");
                }
                String targetId=null;
                String targetType=null;
                // An empty business id, or one without a matching employee identity, leaves the
                // target null, which sends a type 8002 message down the notification path.
                if(businessId.length()>0){
                    for (int idx=0; idx<empList.size(); idx++){
                        ModelChatUser emp = empList.get(idx);
                        if (emp.getEmployeeBusinessId().equals(businessId)){
                            targetId = emp.getChatUserId();
                            targetType = emp.getChatUserType();
                            break;
                        }
                    }
                }

                switch (routingTypeInt) {
                    case 8002:
                        EventChatRoutingResponseReceived eventChatRoutingResponseReceived = new EventChatRoutingResponseReceived();

                        String didSomeoneRespond=jsonControlObject.getString("responded");

                        eventChatRoutingResponseReceived.mChatStreamId = jsonControlObject.getString("chat_stream_id");
                        eventChatRoutingResponseReceived.mChatUserId = jsonControlObject.getString("responder_id");
                        eventChatRoutingResponseReceived.mChatRoutingRequestId = jsonControlObject.getString("chat_routing_id");
                        if((targetId!=null) && (!eventChatRoutingResponseReceived.mChatUserId.equals(targetId))
                                && (didSomeoneRespond.equals("true"))) {
                            String queue = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("concierge_queue", null);
                            // concierge_queue holds a JSON array of requests, each with an "id";
                            // the matching request is dropped by copying all others, in order,
                            // into a new array, and only the first match is removed.
                            JSONArray arrayInquiries = new JSONArray(queue);
                            for (int idx = 0; idx < arrayInquiries.length(); idx++) {
                                JSONObject jsonInquiry = arrayInquiries.getJSONObject(idx);
                                String crrId = jsonInquiry.getString("id");
                                if (crrId.equals(eventChatRoutingResponseReceived.mChatRoutingRequestId)) {
                                    JSONArray tempArray = new JSONArray();
                                    for (int xxx = 0; xxx < arrayInquiries.length(); xxx++) {
                                        if (xxx != idx) {
                                            tempArray.put(arrayInquiries.get(xxx));
                                        }
                                    }

                                    arrayInquiries = tempArray;
                                    break;
                                }
                            }

                            // commit() writes the preference synchronously on the calling thread
                            // before the ignore event is posted.
                            PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("concierge_queue", arrayInquiries.toString()).commit();
                            EventChatRoutingRequestIgnore eventChatRoutingRequestIgnore = new EventChatRoutingRequestIgnore();
                            eventChatRoutingRequestIgnore.mChatRoutingRequestId = eventChatRoutingResponseReceived.mChatRoutingRequestId;
                            EventBus.getDefault().post(eventChatRoutingRequestIgnore);
                        }else{
                            EventBus.getDefault().post(eventChatRoutingResponseReceived);
                            // flagStartConcierge is false, so the user's push setting for this
                            // channel can still suppress the notification.
                            postNotification(null, getString(R.string.employee_incoming_customer_chat_notification), jsonControlObject.getString("chat_stream_id"), false, targetId, targetType);
                        }

                        break;
                    default:
                        Log.i(TAG, "need to handle new routing type");
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
                ExceptionReportingService.startActionReport(ChatProviderService.this.getApplicationContext(), getClass().toString(), true);
            }
        }

        /**
         * Puts a new message's text, time and a profile picture on the sticky history entries of
         * its channel and reposts the event. In each identity's list only the first subscription
         * of the channel is updated. The picture is the special-case one for a two-member subtype
         * 2 channel, else the sender's, else the old one is kept.
         */
        private void updateChannelLastMessageAndBadge(String channelId, ModelChatMessage lastMessage) {
            try {
                mChatHistoryUpdateSemaphore.acquireUninterruptibly();
            } catch (Exception exc) {
                exc.printStackTrace();
                ExceptionReportingService.startActionReport(ChatProviderService.this.getApplicationContext(), getClass().toString(), true);
            }

            EventStickyChatProviderChatHistoryUpdated eventHistoryUpdate = EventBus.getDefault().getStickyEvent(EventStickyChatProviderChatHistoryUpdated.class);
            Log.i("september debug", "EventStickyChatProviderChatHistoryUpdated query 3");

            DebugCountIssue.validateEvent(eventHistoryUpdate);
            if ((eventHistoryUpdate != null) && (eventHistoryUpdate.mChatSubscriptions != null)) {
                Iterator<Map.Entry<String, ArrayList<ModelChatSubscription>>> entries = eventHistoryUpdate.mChatSubscriptions.entrySet().iterator();

                // The sender is looked up once before the loop, since every matching subscription
                // gets the same sender.
                SolomoChatUserTableAdapter scuta = new SolomoChatUserTableAdapter(getApplicationContext());
                SolomoChatUserTableAdapter.ChatUserCursor userCursor = scuta.queryChatUsers(lastMessage.getSenderId(), lastMessage.getSenderType());
                ModelChatUser mcu = null;
                if (userCursor != null) {
                    if (userCursor.getCount() > 0) {
                        userCursor.moveToFirst();
                        mcu = userCursor.getModelChatUser();
                    }
                    userCursor.close();
                }

                DebugCountIssue.validateEvent(eventHistoryUpdate);

                boolean flagChanged = false;
                while (entries.hasNext()) {
                    Map.Entry<String, ArrayList<ModelChatSubscription>> entry = entries.next();
                    ArrayList<ModelChatSubscription> subscriptionList = entry.getValue();

                    Iterator<ModelChatSubscription> subIterator = subscriptionList.iterator();
                    while (subIterator.hasNext()) {
                        ModelChatSubscription mcs = subIterator.next();
                        if (mcs.getChannelId().equals(channelId)) {
                            mcs.setLastMsgText(lastMessage.getBody());
                            mcs.setLastMsgTime(lastMessage.getServerTimeStamp());

                            // chatSpecialCaseProfileforChannel only queries tables and does not
                            // take the semaphore, so calling it while holding the permit cannot
                            // wait on itself.
                            String newProfileUrl = chatSpecialCaseProfileforChannel(mcs.getChannelId());
                            if ((newProfileUrl == null) && (mcu != null)) {
                                newProfileUrl = mcu.getProfileUrl();
                            }

                            if (newProfileUrl != null) {
                                mcs.setLastUserProfile(newProfileUrl);
                            }
                            flagChanged = true;
                            break;
                        }
                    }
                }

                if (flagChanged) {
                    DebugCountIssue.validateEvent(eventHistoryUpdate);
                    Log.i("september debug", "post event history");
                    eventHistoryUpdate.mUpdatedAtSystemTicks = System.currentTimeMillis();
                    EventBus.getDefault().postSticky(eventHistoryUpdate);
                    TimeTracker.getInstance(ChatProviderService.this.getApplicationContext()).start("CHAT_HISTORY_UPDATE");
                }
            }

            try {
                mChatHistoryUpdateSemaphore.release();
            } catch (Exception exc) {
                exc.printStackTrace();
                ExceptionReportingService.startActionReport(ChatProviderService.this.getApplicationContext(), getClass().toString(), true);
            }
        }

        /**
         * Fills in a stream and its chatters from a version 2 payload before the message itself is
         * handled. A missing stream is created from cid, st and dn; then each chatter index below
         * nc that all four arrays reach is stored as a chat user unless one with that id and type
         * exists. Example: nc 3 with arrays of length 2 stores at most two users. Payloads without
         * pv, or of another version, change nothing, and errors are only printed.
         */
        private void fixuppubnubincoming(SolomoChatStreamTableAdapter scsta, String external_name, ModelChatStream mcs, JSONObject jsonPayload) {
            if (jsonPayload.has("pv")) {
                try {
                    if (jsonPayload.getInt(kKeyPayloadVersion) == kValuePayload) {
                        if (mcs == null) {
                            mcs = new ModelChatStream();
                            mcs.setExternalId(external_name);
                            mcs.setMiId(jsonPayload.getString(kKeyAPNSChannelId));
                            mcs.setSubType(jsonPayload.getInt(kKeyChannelSubtype));
                            mcs.setName(jsonPayload.getString(kKeyGroupName));

                            scsta.insertOrUpdateChatStream(mcs);
                        }

                        int count = jsonPayload.getInt(kKeyNumberOfChatters);
                        JSONArray arrayChatTypes = jsonPayload.getJSONArray(kKeyArrayOfChatTypes);
                        JSONArray arrayChatAvatars = jsonPayload.getJSONArray(kKeyArrayOfChatAvatars);
                        JSONArray arrayChatIds = jsonPayload.getJSONArray(kKeyArrayOfChatId);
                        JSONArray arrayChatNames = jsonPayload.getJSONArray(kKeyArrayOfChatNames);

                        SolomoChatUserTableAdapter solomoChatUserTableAdapter = new SolomoChatUserTableAdapter(getApplicationContext());

                        for (int idx = 0; idx < count; idx++) {
                            if ((arrayChatTypes.length() > idx) && (arrayChatAvatars.length() > idx)
                                    && (arrayChatIds.length() > idx) && (arrayChatNames.length() > idx)) {
                                String chatType = arrayChatTypes.getString(idx);
                                // Ids are read as numbers and turned back into text, so a
                                // non-numeric id throws and ends the loop through the catch below.
                                String chatId = String.valueOf(arrayChatIds.getInt(idx));
                                SolomoChatUserTableAdapter.ChatUserCursor chatUserCursor = solomoChatUserTableAdapter.queryChatUsers(chatId, chatType);
                                boolean flagExists = false;

                                if (chatUserCursor != null) {
                                    if (chatUserCursor.getCount() > 0) {
                                        flagExists = true;
                                    }
                                    chatUserCursor.close();
                                }

                                if (!flagExists) {
                                    ModelChatUser mcu = new ModelChatUser();
                                    mcu.setName(arrayChatNames.getString(idx));
                                    mcu.setProfileUrl(arrayChatAvatars.getString(idx));
                                    mcu.setChatUserId(String.valueOf(arrayChatIds.getInt(idx)));
                                    mcu.setChatUserType(String.valueOf(arrayChatTypes.getString(idx)));
                                    solomoChatUserTableAdapter.insertChatUser(mcu);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Subscribes to one PubNub channel by external name with a callback that handles every
         * payload arriving on it, then turns on push for the channel when the user has push on for
         * it and a registration id exists. The tracked list is not changed here; each caller adds
         * the name itself.
         */
        public void subscribe(String channelName) {
            if (mPubnub != null) {
                try {
                    mPubnub.subscribe(channelName, new Callback() {
                        @Override
                        public void connectCallback(String channel, Object message) {
                            try {
                                System.out.println("SUBSCRIBE : CONNECT on channel:" + channel
                                        + " : " + message.getClass() + " : "
                                        + message.toString());

                                PubNubConnectedFlag = true;
                            } catch (Exception exc) {
                                exc.printStackTrace();
                                ExceptionReportingService.startActionReport(ChatProviderService.this.getApplicationContext(), getClass().toString(), true);
                            }
                        }

                        @Override
                        public void disconnectCallback(String channel, Object message) {
                            System.out.println("SUBSCRIBE : DISCONNECT on channel:" + channel
                                    + " : " + message.getClass() + " : "
                                    + message.toString());
                            PubNubConnectedFlag = false;
                        }

                        @Override
                        public void reconnectCallback(String channel, Object message) {
                            System.out.println("SUBSCRIBE : RECONNECT on channel:" + channel
                                    + " : " + message.getClass() + " : " + message.toString());
                            PubNubConnectedFlag = true;
                        }

                        @Override
                        public void successCallback(String incoming_pubnub_channel_id, Object message) {
                            System.out.println("SUBSCRIBE : " + incoming_pubnub_channel_id
                                    + " : " + message.getClass() + " : "
                                    + message.toString());

                            // Sorts each payload: badge-only updates stop after the badges;
                            // otherwise the stream is found by cid or by the PubNub channel name,
                            // routing and control payloads go to their handlers, typing packets
                            // become typing events, and an alert of the form "sender->body" is
                            // saved as a chat message and, when it came from someone else, raised
                            // to the UI and notified.
                            JSONObject jsonPayload = (JSONObject) message;
                            JSONObject jsonShare = null;
                            String[] tokens = null;
                            String msg = null;
                            JSONObject jsonAPNS = null;
                            boolean flagTellUI = true;
                            boolean handledPayloadFlag = false;

                            if (jsonPayload.has(kKeyAPNS)) {
                                try {
                                    jsonAPNS = jsonPayload.getJSONObject(kKeyAPNS);
                                } catch (Exception exc) {
                                    exc.printStackTrace();
                                    ExceptionReportingService.startActionReport(ChatProviderService.this.getApplicationContext(), getClass().toString(), true);
                                }
                            }

                            BadgeHelper bh = new BadgeHelper();
                            // Badges in the push section are applied first, before anything else
                            // about the payload is known.
                            boolean badgesFoundFlag = bh.processBadges(ChatProviderService.this.getApplicationContext(), jsonAPNS);

                            // an APNS section with only two members that carried badges is a badge-only update

                            Iterator<?> keys = jsonAPNS.keys();

                            int quickCount = 0;

                            while (keys.hasNext()) {
                                String key = (String) keys.next();
                                quickCount++;
                            }

                            if ((quickCount == 2) && badgesFoundFlag) {
                                //nothing left to do
                            } else {
                                SolomoChatStreamTableAdapter scsta = new SolomoChatStreamTableAdapter(getApplicationContext());
                                String target_pubnub_channel_id = null;
                                String target_mi_channel_id = null;

                                // A cid names the server channel; without it the stream is looked
                                // up by the PubNub channel the payload arrived on, which is the
                                // stream's external id.
                                if (jsonPayload.has(kKeyAPNSChannelId)) {
                                    try {
                                        target_mi_channel_id = jsonPayload.getString(kKeyAPNSChannelId);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        ExceptionReportingService.startActionReport(ChatProviderService.this.getApplicationContext(), getClass().toString(), true);
                                    }
                                }

                                ModelChatStream mcs = null;

                                if (target_mi_channel_id != null) {
                                    SolomoChatStreamTableAdapter.ChatStreamCursor chatStreamCursor = scsta.queryChatStreams(target_mi_channel_id);
                                    if (chatStreamCursor != null) {
                                        chatStreamCursor.moveToFirst();
                                        mcs = chatStreamCursor.getModelChatStream();

                                        if (mcs != null) {
                                            fixuppubnubincoming(scsta, mcs.getExternalId(), mcs, jsonPayload);
                                            chatStreamCursor.close();
                                            // With a cid, the channel name used when saving the
                                            // message is the stream's external name, which need
                                            // not be the channel the payload came through.
                                            target_pubnub_channel_id = mcs.getExternalId();
                                        }
                                    }
                                } else {
                                    mcs = scsta.queryChatStreamsByExternalId(incoming_pubnub_channel_id);
                                    fixuppubnubincoming(scsta, incoming_pubnub_channel_id, mcs, jsonPayload);
                                    target_pubnub_channel_id = incoming_pubnub_channel_id;
                                    String msiid = mcs.getMiId();
                                }

                                if (mcs != null) {
                                    String miChannelId = mcs.getMiId();

                                    TimeTracker.getInstance(ChatProviderService.this.getApplicationContext()).start("TEST_CHAT_MSG_T1");

                                    //if other message types no need to invoke regular parsing
                                    boolean needToParseFlag = true;
                                    boolean handledEarlyFlag = false;

                                    // control messages for this user that arrive through a chat channel
                                    if (jsonPayload.has("sub_type") && jsonPayload.has("control")) {
                                        try {
                                            int subType = Integer.valueOf(jsonPayload.getString("sub_type"));
                                            // A subtype 900 control payload is routed and marked
                                            // handled here, so the subtype switch below is skipped
                                            // and nothing is parsed, stored or notified.
                                            if (subType == 900) {
                                                needToParseFlag = false;
                                                handleChatRouting(message);
                                                handledEarlyFlag = true;
                                                handledPayloadFlag = true;
                                                flagTellUI = false;
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    // Streams above subtype 500 are dispatched by their own
                                    // subtype: 900 routes, 1000 posts the alert as an alert event
                                    // and still lets the message be parsed, 5000 applies a server
                                    // command, and other values are logged.
                                    if ((mcs.getSubType() > 500) && !handledEarlyFlag) {
                                        switch (mcs.getSubType()) {
                                            case 900:
                                                needToParseFlag = false;
                                                handleChatRouting(message);
                                                break;

                                            case 1000:
                                                if (jsonAPNS != null) {
                                                    try {
                                                        String incomingAlert = jsonAPNS.getString("alert");
                                                        EventChatAlertReceived eventChatAlertReceived = new EventChatAlertReceived();
                                                        eventChatAlertReceived.mMessage = incomingAlert;
                                                        EventBus.getDefault().post(eventChatAlertReceived);
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                        ExceptionReportingService.startActionReport(ChatProviderService.this.getApplicationContext(), getClass().toString(), true);
                                                    }
                                                }
                                                break;

                                            case 5000:
                                                needToParseFlag = false;
                                                // The command handler's answer is ignored here, so
                                                // flagTellUI keeps its value and, with parsing off,
                                                // nothing is stored.
                                                handleServerToClient(message);
                                                break;

                                            default:
                                                Log.i(TAG, "need to handle message subtype " + String.valueOf(mcs.getSubType()));
                                                break;
                                        }
                                    }

                                    // Sender and uuid hints come from the payload's top level, not
                                    // from the push section.
                                    String chatUserTypeHint = null;
                                    String chatUserIdHint = null;
                                    String uuidHint = null;
                                    boolean justTypingFlag = false;

                                    // A typing packet ends all other handling: it is not parsed,
                                    // stored or notified, and only an "is typing" status posts an
                                    // event.
                                    if (jsonPayload.has("kTypingIndicatorPacketKey")) {
                                        handledPayloadFlag = true;
                                        needToParseFlag = false;
                                        flagTellUI = false;

                                        justTypingFlag = true;
                                        try {
                                            JSONObject typingPayload = jsonPayload.getJSONObject("kTypingIndicatorPacketKey");
                                            String statusValue = typingPayload.getString("status");
                                            if (statusValue.equals("kTypingIndicatorIsTyping")) {
                                                EventChatProviderOtherUserTyping event = new EventChatProviderOtherUserTyping();
                                                event.mChannelId = typingPayload.getString("cid");
                                                String userId = typingPayload.getString("cuid");
                                                String userType = typingPayload.getString("cut");

                                                SolomoChatUserTableAdapter solomoChatUserTableAdapter = new SolomoChatUserTableAdapter(getApplicationContext());
                                                SolomoChatUserTableAdapter.ChatUserCursor userCursor = solomoChatUserTableAdapter.queryChatUsers(userId, userType);
                                                if (userCursor != null) {
                                                    userCursor.moveToFirst();
                                                    ModelChatUser user = userCursor.getModelChatUser();
                                                    if (user != null) {
                                                        // A known sender is shown by name followed by the
                                                        // typing text, an unknown one with the generic
                                                        // label; without a user cursor the event is posted
                                                        // with no text.
                                                        event.mDisplayText = user.getName() + getApplication().getString(R.string.user_is_typing);
                                                    } else {
                                                        event.mDisplayText = getApplication().getString(R.string.label_user_is_typing);
                                                    }
                                                    userCursor.close();
                                                }
                                                EventBus.getDefault().post(event);
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            ExceptionReportingService.startActionReport(ChatProviderService.this.getApplicationContext(), getClass().toString(), true);
                                        }
                                    }

                                    if (needToParseFlag) {
                                        try {
                                            msg = jsonAPNS.getString("alert");

                                            // alert text is "sender->message"
                                            tokens = msg.split(delimiterNameMsg);
                                            // Example: "Ann->see you -> soon" splits into three
                                            // parts, so it is not stored as a message and is shown
                                            // instead as a notification holding the whole alert.
                                            if (jsonPayload.has(kKeyOutgoingUUID)) {
                                                uuidHint = jsonPayload.getString(kKeyOutgoingUUID);
                                            }

                                            if (jsonPayload.has(kKeyAPNSChatUserType)) {
                                                chatUserTypeHint = jsonPayload.getString(kKeyAPNSChatUserType);
                                            }

                                            if (jsonPayload.has(kKeyAPNSChatUserId)) {
                                                chatUserIdHint = jsonPayload.getString(kKeyAPNSChatUserId);
                                            }

                                            if (jsonAPNS.has(JSON_EMBEDDED_SHARE)) {
                                                jsonShare = jsonAPNS.getJSONObject(JSON_EMBEDDED_SHARE);
                                            }

                                            // A subtype 1000 payload without uuid, cuid and cut
                                            // carries a server command in its control object; the
                                            // command's answer decides flagTellUI, and the payload
                                            // is marked handled so its alert is not stored as a
                                            // chat message.
                                            if (jsonPayload.has("sub_type") && (uuidHint == null) && (chatUserIdHint == null) && (chatUserTypeHint == null)) {
                                                int subType = Integer.valueOf(jsonPayload.getString("sub_type"));
                                                if (subType == 1000) {
                                                    if (jsonPayload.has("control")) {
                                                        handledPayloadFlag = true;
                                                        JSONObject jsonControlPayload = jsonPayload.getJSONObject("control");
                                                        flagTellUI = handleServerToClient(jsonControlPayload);
                                                    }
                                                }
                                            }

                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            ExceptionReportingService.startActionReport(ChatProviderService.this.getApplicationContext(), getClass().toString(), true);
                                        }
                                    }

                                    // Only a two-part alert in a payload that no other branch
                                    // handled is stored as a chat message.
                                    if ((tokens != null) && (tokens.length == 2) && !handledPayloadFlag) {
                                        SolomoChatMessageTableAdapter scmta = new SolomoChatMessageTableAdapter(getApplicationContext());
                                        // The message is saved under the PubNub channel name, with
                                        // sender name and body from the alert plus the optional
                                        // share object and the sender and uuid hints.
                                        ModelChatMessage mcm = scmta.safeSaveIncomingChatMsg(target_pubnub_channel_id, tokens[0], tokens[1], jsonShare, chatUserIdHint, chatUserTypeHint, uuidHint);

                                        if (mcm != null) {
                                            SolomoSessionInfo sessionInfo = new SolomoSessionInfo();
                                            ArrayList<ModelChatUser> identities = sessionInfo.getChatIdentities(getApplicationContext());

                                            int identityCount = identities.size();
                                            for (int idx = 0; idx < identityCount; idx++) {
                                                ModelChatUser thisChatter = identities.get(idx);

                                                // A message whose sender matches a local identity by
                                                // id and type is our own echo: it is stored but
                                                // raises no received event, no history update and no
                                                // notification.
                                                if (mcm.getSenderId().equals(thisChatter.getChatUserId()) && mcm.getSenderType().equals(thisChatter.getChatUserType())) {
                                                    flagTellUI = false; //its from us, we know about it already
                                                    break;
                                                }
                                            }

                                            if (flagTellUI) { //from other user
                                                EventChatProviderChatMessageReceived event = new EventChatProviderChatMessageReceived();
                                                event.mChannelId = miChannelId;
                                                event.mModelChatMessage = mcm;
                                                EventBus.getDefault().post(event);
                                                // The history update is keyed by the server channel
                                                // id, while the message itself was stored under the
                                                // PubNub name.
                                                updateChannelLastMessageAndBadge(miChannelId, mcm);
                                            }
                                            if (mcm.getType().equals("s")) {
                                                Log.i(TAG, "temp test here");
                                            }

                                            if ((jsonShare != null) && (mcm.getUUID() != null)) {
                                                // ask the server to identify the shared message
                                                String sessionToken = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("remember_token", null);
                                                SolomoApiChatMessageIdentify identifyRequest = new SolomoApiChatMessageIdentify();
                                                // The shared message is fetched from the server on
                                                // this callback thread, stored by insert or update,
                                                // prepared with prepShareExtras and then posted as
                                                // EventChatMessageIdentify.
                                                JSONObject jsonResult = identifyRequest.execute(mcm.getUUID(), sessionToken);

                                                if ((jsonResult != null) && jsonResult.has("success")) {
                                                    try {
                                                        if (jsonResult.getString("success").equals("true")) {
                                                            JSONObject jsonChatMessage = jsonResult.getJSONObject("chat_message");
                                                            ModelChatMessage mcmIdentify = new ModelChatMessage(jsonChatMessage);
                                                            scmta.insertOrUpdateChatMessage(mcmIdentify);
                                                            mcmIdentify.prepShareExtras();
                                                            EventChatMessageIdentify eventChatMessageIdentify = new EventChatMessageIdentify();
                                                            eventChatMessageIdentify.mChatMessage = mcmIdentify;
                                                            EventBus.getDefault().post(eventChatMessageIdentify);
                                                        }
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                        ExceptionReportingService.startActionReport(ChatProviderService.this.getApplicationContext(), getClass().toString(), true);
                                                    }
                                                }
                                            }
                                        }

                                        if (flagTellUI) {
                                            if (tokens.length == 2) {
                                                // The sender name before the separator becomes the
                                                // notification's title prefix and the body its text.
                                                postNotification(tokens[0], tokens[1], miChannelId, false, null, null);
                                            } else {
                                                postNotification(null, msg, miChannelId, false, null, null);
                                            }
                                        }
                                    } else if (!justTypingFlag) {
                                        // Payloads not stored as a two-part message still notify
                                        // with the whole alert; postNotification returns at once
                                        // when there is no alert text, as for routing and command
                                        // payloads.
                                        postNotification(null, msg, miChannelId, false, null, null);
                                    }

                                    if ((tokens == null) && !justTypingFlag) {
                                        Log.i(TAG, "success callback but msg was SUBSCRIBE : "  + incoming_pubnub_channel_id
                                                + " : " + message.getClass() + " : "
                                                + message.toString());
                                    }

                                    TimeTracker.getInstance(ChatProviderService.this.getApplicationContext()).stop("TEST_CHAT_MSG_T1");
                                } else {
                                    Log.i(TAG, "Serious issue with non existent mi channel for incoming msg" + incoming_pubnub_channel_id);
                                }
                            }
                        }

                        @Override
                        public void errorCallback(String channel, PubnubError error) {
                            System.out.println("SUBSCRIBE : ERROR on channel " + channel
                                    + " : " + error.toString());
                        }
                    });

                    // Push is enabled per channel only when the user's setting for this channel is
                    // on; checkGCM is asked first for a registration id.
                    SolomoSessionInfo sessionInfo = new SolomoSessionInfo();

                    // look for current channel to enable push on
                    if (sessionInfo.isPushEnabledOnChannel(getApplicationContext(), channelName)) {
                        checkGCM();

                        if (mGCMRegId != null) {
                            mPubnub.enablePushNotificationsOnChannel(channelName, mGCMRegId, new Callback() {
                                @Override
                                public void successCallback(String channel, Object message) {
                                    super.successCallback(channel, message);
                                }
                                @Override
                                public void errorCallback(String channel, PubnubError pubnubError) {
                                    super.errorCallback(channel, pubnubError);
                                    Log.i(TAG, "error enabling push with " + pubnubError.getErrorString());
                                }
                                @Override
                                public void connectCallback(String channel, Object message) {
                                    super.connectCallback(channel, message);
                                }
                            });
                        }
                    }
                } catch (Exception exc) {
                    exc.printStackTrace();
                    ExceptionReportingService.startActionReport(ChatProviderService.this.getApplicationContext(), getClass().toString(), true);
                }
            }
        }

        /**
         * Stores one invite from the history answer: the other user (insert or update), the
         * invited stream and the invite itself, keyed by subscription_id. inboundFlag 1 makes the
         * other user the sender and this identity the receiver; 0 swaps them. A missing key throws
         * JSONException to the caller, after the rows written before that read.
         */
        public void saveInvite(JSONObject invite, SolomoChatUserTableAdapter scuta, SolomoChatStreamTableAdapter scsta, SolomoChatInviteTableAdapter scita, int inboundFlag) throws JSONException {
            ModelChatUser mcm = new ModelChatUser();

            mcm.setChatUserType(invite.getString("other_user_type"));
            mcm.setChatUserId(invite.getString("other_user_id"));
            mcm.setContactStatus(invite.getString("other_user_contact_status"));
            mcm.setName(invite.getString("other_user_name"));
            mcm.setProfileUrl(invite.getString("other_user_profile_url"));
            mcm.setBio(invite.getString("other_user_bio"));
            scuta.insertOrUpdateChatUser(mcm);

            ModelChatStream mcs = new ModelChatStream();
            mcs.setMiId(invite.getString("chat_stream_id"));
            mcs.setChatSubscriptionId(invite.getString("subscription_id"));
            mcs.setName(invite.getString("chat_stream_name"));
            mcs.setExternalId(invite.getString("chat_stream_external_id"));
            mcs.setSubType(invite.getInt("chat_stream_sub_type"));
            scsta.insertOrUpdateChatStream(mcs);

            ModelChatInvite mci = new ModelChatInvite();
            mci.setChatStreamId(invite.getString("chat_stream_id"));

            if (inboundFlag == 1) {
                mci.setToUserType(invite.getString("this_user_type"));
                mci.setToUserId(invite.getString("this_user_id"));

                mci.setFromUserId(mcm.getChatUserId());
                mci.setFromUserType(mcm.getChatUserType());
            } else {
                mci.setFromUserType(invite.getString("this_user_type"));
                mci.setFromUserId(invite.getString("this_user_id"));

                mci.setToUserId(mcm.getChatUserId());
                mci.setToUserType(mcm.getChatUserType());
            }

            mci.setInboundFlag(inboundFlag);

            mci.setMiId(invite.getString("subscription_id"));

            scita.safeSaveChatInvite(mci);
        }

        /**
         * Saves the inbound, then the outbound invites of a history answer. One exception stops
         * the whole pass: a broken third inbound invite leaves the first two saved and skips the
         * rest, outbound ones included.
         */
        public void parseInvites(JSONObject jsonInput) {
            String JSON_CHAT_INVITES = "chatinvites";
            try {
                JSONObject invites = jsonInput.getJSONObject(JSON_CHAT_INVITES);
                if (invites != null) {
                    JSONArray arrayInbound = invites.getJSONArray("inbound");
                    int count = arrayInbound.length();

                    SolomoChatUserTableAdapter scuta = new SolomoChatUserTableAdapter(getApplicationContext());
                    SolomoChatStreamTableAdapter scsta = new SolomoChatStreamTableAdapter(getApplicationContext());
                    SolomoChatInviteTableAdapter scita = new SolomoChatInviteTableAdapter(getApplicationContext());

                    for (int idx = 0; idx < count; idx++) {
                        JSONObject invite = arrayInbound.getJSONObject(idx);
                        saveInvite(invite, scuta, scsta, scita, 1);
                    }

                    JSONArray arrayOutbound = invites.getJSONArray("outbound");
                    count = arrayOutbound.length();
                    for (int idx = 0; idx < count; idx++) {
                        JSONObject invite = arrayOutbound.getJSONObject(idx);
                        saveInvite(invite, scuta, scsta, scita, 0);
                    }

                    Log.i(TAG, "in + out" + arrayInbound.toString() + arrayOutbound.toString());
                }

            } catch (Exception exc) {
                exc.printStackTrace();
                ExceptionReportingService.startActionReport(ChatProviderService.this.getApplicationContext(), getClass().toString(), true);
            }
        }

        /**
         * Stores each contact sent by the server and then posts an empty sticky
         * EventStickyContactsReceivedFromServer as the sign that the contact table changed. An
         * error stops at that element, keeps the rows already stored and posts no sign.
         */
        synchronized void parseContactsV2(JSONArray  arrayUsers) {
            try {
                SolomoContactTableAdapter scuta = new SolomoContactTableAdapter(getApplicationContext());
                int count = arrayUsers.length();
                for (int index = 0; index < count; index++) {
                    JSONObject jsonUser = arrayUsers.getJSONObject(index);
                    ModelAddressBookContactIntegrated mcm = new ModelAddressBookContactIntegrated(jsonUser, getApplicationContext());
                    scuta.insertOrUpdateContact(mcm);
                }

                EventStickyContactsReceivedFromServer event = new EventStickyContactsReceivedFromServer();

                EventBus.getDefault().postSticky(event);
            } catch (Exception exc) {
                exc.printStackTrace();
                ExceptionReportingService.startActionReport(ChatProviderService.this.getApplicationContext(), getClass().toString(), true);
            }
        }

        /**
         * The server's timestamp arrives as a decimal string and is set against the local clock in
         * whole seconds (milliseconds divided by 1000); Long.valueOf throws on other text, which
         * is only printed.
         */
        void retrieveServerTime() {
            SolomoApiChatRequest request = new SolomoApiChatRequest();
            JSONObject timeResult = request.executeGetTime();

            if ((timeResult != null) && (timeResult.has("timestamp"))) {
                try {
                    String time = timeResult.getString("timestamp");
                    Log.i(TAG, time);
                    long serverTime = Long.valueOf(time);

                    GregorianCalendar gregorianCalendar = new GregorianCalendar();
                    long timeStamp = gregorianCalendar.getTimeInMillis() / 1000;
                    long localTime = System.currentTimeMillis();

                    long delta = serverTime - timeStamp;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        /**
         * Fetches the chat history changed since the stored time stamp and hands it to
         * parseHistory. Does nothing without a saved token and user id. A "restart" action posts
         * EventForceEndSession and stops before parsing. mLastHistoryUpdate moves only when
         * parseHistory returns channel info.
         */
        synchronized void retrieveHistory() {
            String sessionToken = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("remember_token", null);
            String userId = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("id", null);

            if ((sessionToken != null) && (userId != null)) {
                SolomoApiChatHistoryRequest historyRequest = new SolomoApiChatHistoryRequest();

                // The stored value is the seconds time stamp saved by the last OK history, or 0
                // before the first one.
                long lastUpdate = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getLong("app.com.wellano.ChatProviderService.timestamp", 0);
                Log.i(TAG, "processing chat history started");
                JSONObject jsonHistory = historyRequest.execute(userId, sessionToken, lastUpdate);

                if (jsonHistory != null) {
                    //forced logouts
                    if (jsonHistory.has("action")) {
                        try {
                            String action = jsonHistory.getString("action");
                            if (action.equals("restart")) {
                                EventForceEndSession eventForceEndSession = new EventForceEndSession();
                                EventBus.getDefault().post(eventForceEndSession);
                                return;
                            }
                        } catch (Exception exc) {
                            exc.printStackTrace();
                            ExceptionReportingService.startActionReport(ChatProviderService.this.getApplicationContext(), getClass().toString(), true);
                        }
                    }

                    GregorianCalendar gregorianCalendar = new GregorianCalendar();
                    // Local time in seconds, taken after the answer arrived; parseHistory saves it
                    // as the since-value of the next request.
                    long timeStamp = gregorianCalendar.getTimeInMillis() / 1000;

                    QuickChannelInfo returnValue = parseHistory(jsonHistory, timeStamp, userId);
                    if (returnValue != null) {
                        Log.i(TAG, "processing chat history finished");
                        mLastHistoryUpdate = System.currentTimeMillis();
                    }
                }
            }
        }

        /**
         * Rebuilds both sticky events from the tables: for each local identity its subscriptions
         * with last message, time and picture, newest first, plus the unread concierge count of
         * the first identity; then the chat-list cells with a display name per channel. Runs under
         * the semaphore, which is released on the normal path, on a runtime exception and when
         * there are no identities.
         */
        void notifyHistoryUpdate() {
            EventStickyChatProviderChatHistoryUpdated eventHistoryUpdate = EventBus.getDefault().getStickyEvent(EventStickyChatProviderChatHistoryUpdated.class);
            long currentTicks = System.currentTimeMillis();

            // An update less than 3 seconds old is only logged; the rebuild runs anyway.
            if ((eventHistoryUpdate != null) && (eventHistoryUpdate.mUpdatedAtSystemTicks + 3000 > currentTicks)) {
                Log.i(TAG, "october debug would have skipped full update");
            }

            try {
                mChatHistoryUpdateSemaphore.acquireUninterruptibly();
            } catch (Exception exc) {
                exc.printStackTrace();
                ExceptionReportingService.startActionReport(ChatProviderService.this.getApplicationContext(), getClass().toString(), true);
            }

            try {
            TimeTracker.getInstance(ChatProviderService.this.getApplicationContext()).start("CHAT_PROCESS_T1");

            EventStickyChatProviderChatHistoryUpdated event = new EventStickyChatProviderChatHistoryUpdated();

            event.mUpdatedAtSystemTicks = currentTicks;
            Log.i("september debug", "EventStickyChatProviderChatHistoryUpdated creation so start over");

            // subscriptions per local identity, keyed by chat user id + chat user type
            event.mChatSubscriptions = new HashMap<String, ArrayList<ModelChatSubscription>>();

            SolomoSessionInfo sessionInfo = new SolomoSessionInfo();
            ArrayList<ModelChatUser> identities = sessionInfo.getChatIdentities(getApplicationContext());
            int identityCount = identities.size();
            // With no identities nothing is posted, so the previous sticky events stay as they
            // were.
            if (identityCount == 0) {
                TimeTracker.getInstance(ChatProviderService.this.getApplicationContext()).stop("CHAT_PROCESS_T1");
                mChatHistoryUpdateSemaphore.release();
                return;
            }

            SolomoChatSubscriptionTableAdapter solomoChatSubscriptionTableAdapter = new SolomoChatSubscriptionTableAdapter(getApplicationContext());
            for (int idx = 0; idx < identityCount; idx++) {
                ModelChatUser mcuLocalIdentity = identities.get(idx);
                String hashKey = mcuLocalIdentity.getChatUserId() + mcuLocalIdentity.getChatUserType();
                ArrayList<ModelChatSubscription> newList = new ArrayList<ModelChatSubscription>();

                SolomoChatSubscriptionTableAdapter.ChatSubscriptionCursor cursor = solomoChatSubscriptionTableAdapter.queryChatSubscriptions(mcuLocalIdentity.getChatUserId(), mcuLocalIdentity.getChatUserType());

                cursor.moveToFirst();
                int count = cursor.getCount();
                if (count > 0) {
                    cursor.moveToFirst();
                    SolomoChatMessageTableAdapter solomoChatMessageTableAdapter = new SolomoChatMessageTableAdapter(getApplicationContext());

                    SolomoChatUserTableAdapter solomoChatUserTableAdapter = new SolomoChatUserTableAdapter(getApplicationContext());

                    for (int index = 0; index < count; index++) {
                        ModelChatSubscription localLastSubscriptionTracker = cursor.getModelChatSubscription();

                        // The picture starts as the special-case member for two-member subtype 2
                        // channels, otherwise as the identity's own picture; the special case also
                        // skips the last-sender lookup below.
                        String lastProfileUrl = chatSpecialCaseProfileforChannel(localLastSubscriptionTracker.getChannelId());
                        boolean flagSkipComplicatedCheck = false;
                        if (lastProfileUrl == null) {
                            lastProfileUrl = mcuLocalIdentity.getProfileUrl();
                        } else {
                            flagSkipComplicatedCheck = true;
                        }

                        localLastSubscriptionTracker.setLastUserProfile(lastProfileUrl);

                        // One message row is read per channel; its server time and body become the
                        // subscription's last message.
                        SolomoChatMessageTableAdapter.ChatMessageCursor lastMessageCursor = solomoChatMessageTableAdapter.queryChatMessagesWithLimit(localLastSubscriptionTracker.getChannelId(), "1");
                        if (lastMessageCursor != null) {
                            long msgcount = lastMessageCursor.getCount();
                            if (msgcount > 0) {
                                lastMessageCursor.moveToFirst();
                                ModelChatMessage mctest = lastMessageCursor.getModelChatMessage();
                                localLastSubscriptionTracker.setLastMsgTime(mctest.getServerTimeStamp());
                                localLastSubscriptionTracker.setLastMsgText(mctest.getBody());

                                if (!flagSkipComplicatedCheck) {
                                    String lastUserId = mctest.getSenderId();
                                    String lastUserType = mctest.getSenderType();

                                    // if the last sender is someone else, show their picture
                                    if (!mcuLocalIdentity.getChatUserId().equals(lastUserId) || !mcuLocalIdentity.getChatUserType().equals(lastUserType)) {
                                        SolomoChatUserTableAdapter.ChatUserCursor otherUserCursor = solomoChatUserTableAdapter.queryChatUsers(lastUserId, lastUserType);
                                        if (otherUserCursor != null) {
                                            if (otherUserCursor.getCount() > 0) {
                                                otherUserCursor.moveToFirst();
                                                localLastSubscriptionTracker.setLastUserProfile(otherUserCursor.getModelChatUser().getProfileUrl());
                                            }
                                            otherUserCursor.close();
                                        }
                                    }
                                }
                            }
                            lastMessageCursor.close();
                        }
                        newList.add(localLastSubscriptionTracker);
                        cursor.moveToNext();
                    }
                }
                cursor.close();

                // newest message first
                class CustomComparator implements Comparator<ModelChatSubscription> {
                    @Override
                    public int compare(ModelChatSubscription o1, ModelChatSubscription o2) {
                        // Larger times sort first: times 100, 300 and 200 come out as 300, 200,
                        // 100. Collections.sort is stable, so equal times keep cursor order.
                        if (o1.getLastMsgTime() < o2.getLastMsgTime()) {

                            return 1;
                        } else if (o1.getLastMsgTime() > o2.getLastMsgTime()) {

                            return -1;
                        }
                        return 0;
                    }
                }

                Collections.sort(newList, new CustomComparator());
                event.mChatSubscriptions.put(hashKey, newList);
            }

            // The primary identity is the logged-in user id with type "User".
            event.mChatUserIdPrimary = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("id", null);
            event.mChatUserTypePrimary = "User";

            SolomoChatStreamTableAdapter solomoChatStreamTableAdapter = new SolomoChatStreamTableAdapter(getApplicationContext());
            SolomoChatMessageTableAdapter solomoChatMessageTableAdapter = new SolomoChatMessageTableAdapter(getApplicationContext());

            for (int index = 0; index < identityCount; index++) {
                ModelChatUser identity = identities.get(index);
                String s1 = identity.getChatUserId() + identity.getChatUserType();
                new HashMap<String, Integer>();
                if (index == 0) {
                    // count unread messages in the concierge channel of the primary identity
                    SolomoChatSubscriptionTableAdapter.ChatSubscriptionCursor subscriptionCursor = solomoChatSubscriptionTableAdapter.queryConciergeChatSubscription(identity.getChatUserId(), identity.getChatUserType());
                    if (subscriptionCursor != null) {
                        if (subscriptionCursor.getCount() > 0) {
                            subscriptionCursor.moveToFirst();
                            ModelChatSubscription modelChatSubscription = subscriptionCursor.getModelChatSubscription();
                            if (modelChatSubscription != null) {
                                SolomoChatStreamTableAdapter.ChatStreamCursor csCursor = solomoChatStreamTableAdapter.queryChatStreams(modelChatSubscription.getChannelId());
                                if (csCursor != null) {
                                    if ((csCursor.getCount() > 0)) {
                                        if (csCursor.moveToFirst()) {
                                            // Messages of the concierge channel not sent by the
                                            // identity after its last local view, by time and
                                            // message id, are counted; mConciergeCount is set only
                                            // when there is at least one.
                                            SolomoChatMessageTableAdapter.ChatMessageCursor cmCursor = solomoChatMessageTableAdapter.queryChatMessagesExcludeMe(modelChatSubscription.getChannelId(), identity.getChatUserType(), identity.getChatUserId(), modelChatSubscription.getLastViewedLocal(), String.valueOf(modelChatSubscription.getLastViewedLocalMsgId()));

                                            if ((cmCursor != null) && (cmCursor.getCount() > 0)) {
                                                event.mConciergeCount = cmCursor.getCount();
                                            }
                                            cmCursor.close();
                                        }
                                    }
                                    csCursor.close();
                                }
                            }
                        }
                        subscriptionCursor.close();
                    }
                }
            }

            DebugCountIssue.validateEvent(event);
            event.mFlagOK = true;
            Log.i("september debug", "post event history");
            EventBus.getDefault().postSticky(event);
            TimeTracker.getInstance(ChatProviderService.this.getApplicationContext()).start("CHAT_HISTORY_UPDATE");

            // The list event shares the ticks and primary identity of the history event just
            // posted.
            EventStickyChatProviderChatListUpdated eventChatList = new EventStickyChatProviderChatListUpdated();
            eventChatList.mUpdatedAtSystemTicks = currentTicks;
            eventChatList.mChatUserIdPrimary = event.mChatUserIdPrimary;
            eventChatList.mChatUserTypePrimary = event.mChatUserTypePrimary;
            eventChatList.mFlagOK = true;

            eventChatList.mChatListCellInfoByChatUserIdType = new HashMap<String, ArrayList<ArrayList<String>>>();

            //loop through the identities
            for (int identityIdx = 0; identityIdx < identityCount; identityIdx++) {
                ModelChatUser identity = identities.get(identityIdx);
                String identityHashKey = identity.getChatUserId() + identity.getChatUserType();
                boolean currentIdentityIsEmployeeFlag = false;

                // Employee identities (type EmployeeRelationship) name channels differently:
                // concierge channels after their user, member lists only for groups of several.
                if (identity.getChatUserType().equals("EmployeeRelationship")) {
                    currentIdentityIsEmployeeFlag = true;
                }

                ArrayList<ModelChatSubscription> subscriptionArrayList = event.mChatSubscriptions.get(identityHashKey);
                // An identity without a list in the history event gets an empty cell list.
                if (subscriptionArrayList == null) {
                    ArrayList<ArrayList<String>> emptyList = new ArrayList<ArrayList<String>>();
                    eventChatList.mChatListCellInfoByChatUserIdType.put(identityHashKey, emptyList);
                } else {
                    int subscriptionCount = subscriptionArrayList.size();
                    SolomoChatUserTableAdapter scuta = new SolomoChatUserTableAdapter(getApplicationContext());
                    ArrayList<ArrayList<String>> thisCellSubscriptionInfo = new ArrayList<ArrayList<String>>();
                    for (int idx = 0; idx < subscriptionCount; idx++) {
                        ArrayList<String> subscriptionInfo = new ArrayList<String>();
                        // name, profile url, channel id, last message text, last message time
                        ModelChatSubscription chatSubscription = subscriptionArrayList.get(idx);

                        // Only active subscriptions become cells. The map entry is put after each
                        // cell, so an identity whose subscriptions are all inactive gets no entry.
                        if (chatSubscription.getActiveFlag() != 0) {
                            subscriptionInfo.add(""); // will be updated
                            subscriptionInfo.add(chatSubscription.getLastUserProfile());
                            subscriptionInfo.add(chatSubscription.getChannelId());
                            subscriptionInfo.add(chatSubscription.getLastMsgText());
                            subscriptionInfo.add(String.valueOf(chatSubscription.getLastMsgTime()));

                            SolomoChatStreamTableAdapter.ChatStreamCursor streamCursor = solomoChatStreamTableAdapter.queryChatStreams(chatSubscription.getChannelId());

                            boolean flagUserGroupName = false;
                            boolean flagSearchingForBusiness = false;
                            boolean flagCommentingGroupName = false;
                            boolean flagChatRoutingChannel = false;
                            boolean flagIsConciergeChannel = false;

                            if (streamCursor != null) {
                                // A channel without a stream row keeps an empty name, skips all
                                // naming below and still gets a cell.
                                if (streamCursor.getCount() <= 0) {
                                    thisCellSubscriptionInfo.add(subscriptionInfo);
                                    streamCursor.close();
                                    continue;
                                }
                                streamCursor.moveToFirst();
                                ModelChatStream stream = streamCursor.getModelChatStream();

                                if (stream != null) {
                                    // The stream name is the default display name; the subtype
                                    // flags decide which of the rules below may replace it.
                                    subscriptionInfo.set(0, stream.getName());
                                    if (stream.getSubType() == 2) //Chat.UserGroup
                                    {
                                        flagUserGroupName = true;
                                    } else if (stream.getSubType() == 10) { //Chat.SearchingBusiness
                                        flagSearchingForBusiness = true;
                                    } else if (stream.getSubType() == 13) { //Chat.CommentingGroup
                                        flagCommentingGroupName = true;
                                    } else if (stream.getSubType() == 12) { //Chat.RoutingChannel
                                        flagChatRoutingChannel = true;
                                    } else if (stream.getSubType() == 500) {
                                        if (currentIdentityIsEmployeeFlag) {
                                            // concierge channel: show the name of the user on the other side
                                            flagIsConciergeChannel = true;
                                            String channelName = stream.getName();

                                            // The part before the first "<" is compared after
                                            // trimming: a name "A <b>" gives "A".
                                            String tokens[] = channelName.split("<");
                                            if ((tokens != null) && (tokens.length > 0)) {
                                                channelName = tokens[0].trim();
                                            }
                                            // Only a concierge channel with exactly that fixed
                                            // name is renamed, to the name of a subscriber of type
                                            // "User"; with several such subscribers the last one
                                            // found wins.
                                            if (channelName.equals("Consejero")) {
                                                SolomoChatSubscriptionTableAdapter.ChatSubscriptionCursor innerCursor = solomoChatSubscriptionTableAdapter.getSubscriptions(stream.getMiId());
                                                if (innerCursor != null) {
                                                    int length = innerCursor.getCount();
                                                    if (length > 0) {
                                                        for (int inner_idx = 0; inner_idx < length; inner_idx++) {
                                                            innerCursor.moveToPosition(inner_idx);
                                                            ModelChatSubscription otherXSubscription = innerCursor.getModelChatSubscription();
                                                            if ((otherXSubscription != null) && (otherXSubscription.getUserType().equals("User"))) {
                                                                SolomoChatUserTableAdapter.ChatUserCursor thisUserCursor = scuta.queryChatUsers(otherXSubscription.getUserId(), otherXSubscription.getUserType());
                                                                if (thisUserCursor != null) {
                                                                    thisUserCursor.moveToFirst();
                                                                    ModelChatUser thisUser = thisUserCursor.getModelChatUser();
                                                                    if (thisUser != null) {
                                                                        channelName = thisUser.getName();
                                                                    }
                                                                    thisUserCursor.close();
                                                                }
                                                            }
                                                        }
                                                    }
                                                    innerCursor.close();
                                                }
                                            }
                                            subscriptionInfo.set(0, channelName);
                                        }
                                    }
                                }
                                streamCursor.close();
                            }

                            // Concierge, commenting and routing channels keep the names set above.
                            if (!flagIsConciergeChannel && !flagCommentingGroupName && !flagChatRoutingChannel) {

                                SolomoChatInviteTableAdapter scita = new SolomoChatInviteTableAdapter(getApplicationContext());

                                // name the channel after its other active members
                                SolomoChatSubscriptionTableAdapter.ChatSubscriptionCursor subscriptionCursor = solomoChatSubscriptionTableAdapter.queryChatSubscriptionsExcludeMeActive(chatSubscription.getChannelId(), identity.getChatUserId(), identity.getChatUserType());
                                int subscribersAdded = 0;
                                int inviteesAdded = 0;
                                if (subscriptionCursor != null) {
                                    int subscriberCount = subscriptionCursor.getCount();
                                    if (subscriberCount > 0) {
                                        String subscriber_list = "";
                                        subscriptionCursor.moveToFirst();
                                        for (int index = 0; index < subscriberCount; index++) {
                                            ModelChatSubscription innerSubscription = subscriptionCursor.getModelChatSubscription();
                                            if (innerSubscription == null) {
                                                subscriptionCursor.moveToNext();
                                                continue;
                                            }

                                            SolomoChatUserTableAdapter.ChatUserCursor userCursor = scuta.queryChatUsers(innerSubscription.getUserId(), innerSubscription.getUserType());
                                            if (userCursor == null) {
                                                subscriptionCursor.moveToNext();
                                                continue;
                                            }

                                            if (userCursor.getCount() > 0) {
                                                userCursor.moveToFirst();
                                                ModelChatUser mcu  = userCursor.getModelChatUser();

                                                // Because && binds tighter than ||, this skips a
                                                // null user, or a user whose numeric id and type
                                                // both equal the current identity's.
                                                if ((mcu == null)||(mcu.getIntChatUserId() == identity.getIntChatUserId()) && (mcu.getIntChatUserType() == identity.getIntChatUserType()))
                                                {
                                                    userCursor.close();
                                                    subscriptionCursor.moveToNext();
                                                    continue;
                                                }

                                                // In a channel searching for a business, the first
                                                // business member only supplies the picture and ends
                                                // the scan.
                                                if (flagSearchingForBusiness&&(mcu.getIntChatUserType() == ModelChatUser.EZ_TYPE_BUSINESS)) //businessuser
                                                {
                                                    subscriptionInfo.set(1, mcu.getProfileUrl());
                                                    break;
                                                }   else {
                                                    // Names are joined with ", ": Ann then Bob give
                                                    // "Ann, Bob".
                                                    if (subscribersAdded > 0) {
                                                        subscriber_list = subscriber_list + ", ";
                                                    }
                                                    subscriber_list = subscriber_list + (mcu.getName());
                                                    subscribersAdded += 1;
                                                }

                                                userCursor.close();
                                            } else {
                                                userCursor.close();
                                            }

                                            subscriptionCursor.moveToNext();
                                        }

                                        // A user identity sees the single other member's name, an
                                        // employee the list only with two or more members;
                                        // channels searching for a business keep the stream name.
                                        // Example: a user with Ann gives "Ann", with Ann and Bob
                                        // keeps the stream name, while an employee with Ann and
                                        // Bob gets "Ann, Bob".
                                        if (flagSearchingForBusiness || flagChatRoutingChannel) {

                                        } else if ((subscribersAdded == 1) && !currentIdentityIsEmployeeFlag) {
                                            subscriptionInfo.set(0, subscriber_list);
                                        } else if ((subscribersAdded > 1) && currentIdentityIsEmployeeFlag) {
                                            subscriptionInfo.set(0, subscriber_list);
                                        }

                                    }
                                    subscriptionCursor.close();
                                }

                                // With no other active member, a user identity names the channel
                                // after its invited users, joined by "," without a space, unless
                                // it is a user group.
                                if (!flagIsConciergeChannel && (subscribersAdded == 0) && !flagCommentingGroupName && !flagChatRoutingChannel) {
                                   if (!currentIdentityIsEmployeeFlag)
                                   {
                                       SolomoChatInviteTableAdapter.ChatInviteCursor inviteCursor = scita.queryChatInvitesByChannel(chatSubscription.getChannelId());

                                       if (inviteCursor != null) {

                                           int count = inviteCursor.getCount();
                                           if (count > 0) {
                                               String label = "";
                                               inviteCursor.moveToFirst();
                                               for (int index = 0; index < count; index++) {
                                                   ModelChatInvite mci = inviteCursor.getModelChatInvite();
                                                   if (mci != null) {
                                                       SolomoChatUserTableAdapter.ChatUserCursor userCursor = scuta.queryChatUsers(mci.getToUserId(), mci.getToUserType());
                                                       if (userCursor != null) {
                                                           if (userCursor.getCount() > 0) {
                                                               userCursor.moveToFirst();
                                                               ModelChatUser mcu = userCursor.getModelChatUser();
                                                               if (mcu != null) {
                                                                   if (label.length() != 0) {
                                                                       label = label + ",";
                                                                   }
                                                                   label = label + (mcu.getName());
                                                                   inviteesAdded += 1;
                                                               }
                                                           }
                                                           userCursor.close();
                                                       }
                                                   }
                                                   inviteCursor.moveToNext();
                                               }

                                               if (!flagUserGroupName) {
                                                   subscriptionInfo.set(0, label);
                                               }
                                           }
                                           inviteCursor.close();
                                       }
                                   }

                                    boolean flagDisableSlowButReasonableNameSearch = false;
                                    // By operator precedence the fallback runs for an employee
                                    // identity, or for a user when the channel is not searching
                                    // for a business and neither members nor invitees were found.
                                    if (!flagIsConciergeChannel && (!flagDisableSlowButReasonableNameSearch && ((!flagSearchingForBusiness) && ((inviteesAdded + subscribersAdded == 0)) || (currentIdentityIsEmployeeFlag))))
                                    {

                                        int leaverCount = 0;
                                        // The first member who left the channel names it, except
                                        // in user groups.
                                        SolomoChatSubscriptionTableAdapter.ChatSubscriptionCursor leaverCursor = solomoChatSubscriptionTableAdapter.queryChatSubscriptionsExcludeMeInactive(chatSubscription.getChannelId(), identity.getChatUserId(), identity.getChatUserType());
                                        if (leaverCursor != null) {
                                            if (leaverCursor.getCount() > 0) {
                                                leaverCursor.moveToFirst();
                                                ModelChatSubscription mcs = leaverCursor.getModelChatSubscription();

                                                SolomoChatUserTableAdapter.ChatUserCursor userCursor = scuta.queryChatUsers(mcs.getUserId(), mcs.getUserType());
                                                if (userCursor != null) {
                                                    if (userCursor.getCount() > 0) {
                                                        userCursor.moveToFirst();
                                                        ModelChatUser mcu = userCursor.getModelChatUser();

                                                        if (!flagUserGroupName) {
                                                            subscriptionInfo.set(0, mcu.getName());
                                                        }
                                                        leaverCount = 1;
                                                    }
                                                    userCursor.close();
                                                 }
                                            }
                                            leaverCursor.close();
                                        }

                                        // A user without any leaver falls back to the sender of
                                        // the first message, returned by the query, that is not
                                        // from the user.
                                        if ((leaverCount == 0) && !(currentIdentityIsEmployeeFlag)) {
                                            SolomoChatMessageTableAdapter.ChatMessageCursor chatMessageCursor = solomoChatMessageTableAdapter.queryChatMessagesNotFromMe(chatSubscription.getChannelId(), identity.getChatUserId(), identity.getChatUserType());
                                            if (chatMessageCursor != null) {
                                                if (chatMessageCursor.getCount() > 0) {
                                                    chatMessageCursor.moveToFirst();
                                                    ModelChatMessage modelChatMessage = chatMessageCursor.getModelChatMessage();

                                                    SolomoChatUserTableAdapter.ChatUserCursor chatUserCursor = scuta.queryChatUsers(modelChatMessage.getSenderId(), modelChatMessage.getSenderType());
                                                    if (chatUserCursor != null) {
                                                        if (chatUserCursor.getCount() > 0) {
                                                            chatUserCursor.moveToFirst();

                                                            ModelChatUser modelChatUser = chatUserCursor.getModelChatUser();

                                                            if (!flagUserGroupName) {
                                                                subscriptionInfo.set(0, modelChatUser.getName());
                                                            }
                                                        }
                                                        chatUserCursor.close();
                                                    }
                                                }
                                                chatMessageCursor.close();
                                            }
                                        }
                                    }
                                }
                            }

                            thisCellSubscriptionInfo.add(subscriptionInfo);
                            eventChatList.mChatListCellInfoByChatUserIdType.put(identityHashKey, thisCellSubscriptionInfo);
                        }
                    }
                }
            }

            // The list event is posted while the semaphore is still held, so no other editor can
            // change the history between the two posts.
            EventBus.getDefault().postSticky(eventChatList);
            TimeTracker.getInstance(ChatProviderService.this.getApplicationContext()).stop("CHAT_PROCESS_T1");

            TimeTracker.getInstance(ChatProviderService.this.getApplicationContext()).start("CHAT_LIST_UPDATE");

            // This is the release on the main path. An exception thrown above is released in the
            // catch below before it is passed on.
            mChatHistoryUpdateSemaphore.release();
            } catch (RuntimeException exc) {
                mChatHistoryUpdateSemaphore.release();
                throw exc;
            }
        }

        /**
         * Stores each stream of the array, returns the id and name of the first, and aligns PubNub
         * subscriptions with the streams above subtype 500. Untracked ones are subscribed. With a
         * non-zero time stamp the array is the full set: tracked channels missing from it are
         * unsubscribed and their stream rows deleted. Example: tracked [A, B] and streams [B, C]
         * subscribe C, drop A and track [B, C]; with time stamp 0 they subscribe C and track [C,
         * A, B].
         */
        public QuickChannelInfo parseChatStreams(JSONArray arrayChatStreams, long timeStamp) {
            // The result is never null; its fields stay null when the array is empty.
            QuickChannelInfo returnValue = new QuickChannelInfo();

            ArrayList<String> newChannels = new ArrayList<String>();

            SolomoChatStreamTableAdapter scsta = new SolomoChatStreamTableAdapter(getApplicationContext());

            try {
                for (int index = 0; index < arrayChatStreams.length(); index++) {
                    // Each JSON stream is parsed by ModelChatStream; an exception here stops the
                    // pass before any subscription change, leaving the tracked list as it was.
                    ModelChatStream chatStream = new ModelChatStream(getApplicationContext(), arrayChatStreams.getJSONObject(index));

                    if (index == 0) {
                        returnValue.mChannelId = chatStream.getMiId();
                        returnValue.mChannelName = chatStream.getName();
                    }

                    scsta.insertOrUpdateChatStream(chatStream);
                    if (chatStream.getSubType() > 500) {
                        newChannels.add(chatStream.getExternalId());
                    }
                }

                @SuppressWarnings("unchecked")
                Collection<String> mOldCollectionChannels = (ArrayList<String>)mExternalSubscribedChannels.clone();
                @SuppressWarnings("unchecked")
                Collection<String> mNewCollectionChannels = (ArrayList<String>)newChannels.clone();

                // subscribe to channels not yet subscribed
                mNewCollectionChannels.removeAll(mOldCollectionChannels);

                Log.i(TAG, " new channels to subscribe to " + mNewCollectionChannels);

                ArrayList<String> newList = new ArrayList<String>(mNewCollectionChannels);
                for (int subIdx = 0; subIdx < newList.size(); subIdx++) {
                    String thisChannel = newList.get(subIdx);
                    subscribe(thisChannel);
                }

                // remove old chat streams
                mOldCollectionChannels.removeAll(newChannels);
                // Only the full history (a time stamp) lists every stream; one stream given with 0 keeps the rest.
                if (timeStamp == 0) {
                    newChannels.addAll(mOldCollectionChannels);
                    mOldCollectionChannels.clear();
                }
                Log.i(TAG, " old channels to unsubscribe from " + mOldCollectionChannels);
                Log.i(TAG, "need to finish this by deleting these from table! for all data types.....");

                ArrayList<String> finalRemove = new ArrayList<String>(mOldCollectionChannels);
                for (int subIdx = 0; subIdx < finalRemove.size(); subIdx++) {
                    String thisChannel = finalRemove.get(subIdx);
                    unsubscribe(thisChannel);
                    scsta.deleteChatStream(thisChannel);
                }

                // The tracked list is replaced only after all subscribe and unsubscribe calls have
                // run.
                mExternalSubscribedChannels = newChannels;
                Log.i(TAG, mExternalSubscribedChannels.toString());
            } catch (Exception exc) {
                exc.printStackTrace();
                ExceptionReportingService.startActionReport(ChatProviderService.this.getApplicationContext(), getClass().toString(), true);
            }

            return returnValue;
        }

        /**
         * Checks a history answer and applies it: badges, invites, then streams. A null answer, or
         * a result other than OK, posts EventChatProviderPossibleServerIssue with mApiType 0 and
         * returns null. For any non-null answer the lists are rebuilt by notifyHistoryUpdate, but
         * only while the logged-in user id still equals the requester, so an answer for a user who
         * has since logged out changes nothing on screen.
         */
        public QuickChannelInfo parseHistory(JSONObject jsonPayload, long timeStamp, String userIdRequester) {
            QuickChannelInfo returnValue = null;

            if (jsonPayload == null) {
                EventChatProviderPossibleServerIssue event = new EventChatProviderPossibleServerIssue();
                event.mApiType = 0;
                EventBus.getDefault().post(event);
            } else {
                try {
                    String resultString = jsonPayload.getString("result");
                    if ((resultString == null) || (!resultString.equalsIgnoreCase("OK"))) {
                        EventChatProviderPossibleServerIssue event = new EventChatProviderPossibleServerIssue();
                        event.mApiType = 0;
                        EventBus.getDefault().post(event);
                    } else {
                        BadgeHelper bh = new BadgeHelper();
                        bh.processBadges(getApplicationContext(), jsonPayload);
                        parseInvites(jsonPayload);

                        JSONArray arrayChatStreams = jsonPayload.getJSONArray("chatstreams");
                        returnValue = parseChatStreams(arrayChatStreams, timeStamp);
                        // The time stamp is saved only after the streams were parsed, so a failed
                        // parse keeps the old since-value for the next request.
                        if (timeStamp != 0) {
                            PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putLong("app.com.wellano.ChatProviderService.timestamp", timeStamp).commit();
                        }
                        gotHistory = true;
                    }
                } catch (Exception exc) {
                    exc.printStackTrace();
                    ExceptionReportingService.startActionReport(ChatProviderService.this.getApplicationContext(), getClass().toString(), true);
                }
                gotHistory = true;
                String currentUserId = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("id", null);
                if ((currentUserId != null) && currentUserId.equals(userIdRequester)) {
                    notifyHistoryUpdate();
                }
            }
            return returnValue;
        }

        private void registerForGCM() {
        }

        /**
         * Thread body: prepares a Looper, subscribes to the PubNub channels of every active
         * subscription of every local identity, then builds the Handler and Messenger and loops
         * until MSG_STOP_THREAD quits the looper, after which the thread leaves EventBus.
         */
        @Override
        public void run() {
            setName(THREAD_TAG);

            mGCM = GoogleCloudMessaging.getInstance(getApplicationContext());
            checkGCM();

            // Looper.prepare must come before the Handler below, because Handler() binds to the
            // calling thread's looper.
            Looper.prepare();

            ArrayList<ModelChatSubscription> arrayListSubscriptions = new ArrayList<ModelChatSubscription>();

            SolomoChatSubscriptionTableAdapter solomoChatSubscriptionTableAdapter = new SolomoChatSubscriptionTableAdapter(getApplicationContext());
            try {
                SolomoSessionInfo sessionInfo = new SolomoSessionInfo();
                ArrayList<ModelChatUser> identities = sessionInfo.getChatIdentities(getApplicationContext());

                for (ModelChatUser identity : identities) {
                    // Null identities and identities without a chat user id are skipped.
                    if ((identity == null) || (identity.getChatUserId() == null)) {
                        continue;
                    }
                    SolomoChatSubscriptionTableAdapter.ChatSubscriptionCursor cursor = solomoChatSubscriptionTableAdapter.queryChatSubscriptionsAllActive(identity.getChatUserId(), identity.getChatUserType());
                    if (cursor != null) {
                        int count = cursor.getCount();
                        if (count > 0) {
                            cursor.moveToFirst();
                            for (int idx = 0; idx < count; idx++) {
                                ModelChatSubscription mcs = cursor.getModelChatSubscription();
                                if (mcs != null) {
                                    arrayListSubscriptions.add(mcs);
                                }
                                cursor.moveToNext();
                            }
                        }
                        cursor.close();
                    }
                }
            } catch (Exception exc) {
                exc.printStackTrace();
                ExceptionReportingService.startActionReport(ChatProviderService.this.getApplicationContext(), getClass().toString(), true);
            }

            try {
                SolomoChatStreamTableAdapter scsta = new SolomoChatStreamTableAdapter(getApplicationContext());
                for (ModelChatSubscription subscription : arrayListSubscriptions) {
                    SolomoChatStreamTableAdapter.ChatStreamCursor chatStreamCursor = scsta.queryChatStreams(subscription.getChannelId());
                    if (chatStreamCursor != null) {
                        int streamCount = chatStreamCursor.getCount();
                        if (streamCount > 0) {
                            chatStreamCursor.moveToFirst();
                            ModelChatStream mcs = chatStreamCursor.getModelChatStream();
                            if (mcs != null) {
                                // Only streams above subtype 500 are subscribed, by their external
                                // name.
                                if (mcs.getSubType() > 500) {
                                    subscribe(mcs.getExternalId());
                                    mExternalSubscribedChannels.add(mcs.getExternalId()); // tracked so it is not subscribed again
                                }
                            }
                            chatStreamCursor.close();
                        }
                    }
                }
            } catch (Exception exc) {
                exc.printStackTrace();
                ExceptionReportingService.startActionReport(ChatProviderService.this.getApplicationContext(), getClass().toString(), true);
            }

            Log.i(TAG, mExternalSubscribedChannels.toString());

            // Created after Looper.prepare on this thread, so every message sent to
            // mThreadMessenger is handled here, one at a time and in order.
            Handler handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    Bundle bundle = msg.getData();
                    JSONObject jsonObject;
                    EventChatProviderJoinGroupDidFinish event;
                    QuickChannelInfo returnValue;

                    switch (msg.what) {
                        case MSG_STOP_THREAD:
                            // Quitting ends Looper.loop below; run() then unregisters from
                            // EventBus and the thread ends.
                            Looper.myLooper().quit();
                            break;

                        case MSG_SWITCH_THREAD_FOR_JOIN_RESPONSE:
                            String payload = bundle.getString(KEY_CHAT_HISTORY);

                            event = new EventChatProviderJoinGroupDidFinish();
                            event.mFlagOK = false;
                            try {
                                // The Bundle holds the join answer as text; it is parsed again and
                                // its chatstreams go through parseChatStreams with time stamp 0,
                                // which keeps every other tracked channel.
                                jsonObject = (JSONObject) new JSONTokener(payload).nextValue();
                                JSONArray arraySingleStream = jsonObject.getJSONArray("chatstreams");
                                returnValue = parseChatStreams(arraySingleStream, 0);

                                if ((returnValue != null) && (returnValue.mChannelId != null)) {
                                    event.mChannelId = returnValue.mChannelId;
                                    event.mChannelName = returnValue.mChannelName;
                                    event.mFlagOK = true;
                                    EventBus.getDefault().post(event);
                                    // break skips the failure post below, so exactly one finish
                                    // event goes out per join answer.
                                    break;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                ExceptionReportingService.startActionReport(ChatProviderService.this.getApplicationContext(), getClass().toString(), true);
                            }
                            EventBus.getDefault().post(event);
                            break;
                        case MSG_SWITCH_THREAD_FOR_UPLOAD:
                            String localMsgId = bundle.getString(KEY_UPLOAD_PHOTO_LOCAL_MSG);
                            String photoLink = bundle.getString(KEY_UPLOAD_PHOTO_LINK);
                            String photoId = bundle.getString(KEY_UPLOAD_PHOTO_ID);
                            String localFilename = bundle.getString(KEY_UPLOAD_PHOTO_LOCAL_FILE);

                            // Without a local message id the upload result is dropped.
                            if (localMsgId != null) {
                                SolomoChatMessageTableAdapter scmta = new SolomoChatMessageTableAdapter(getApplicationContext());
                                ModelChatMessage mcm = scmta.getChatMessage(localMsgId);
                                if (mcm != null) {
                                    if (photoLink != null) {
                                        mcm.setShareImgUrl(photoLink);
                                    }

                                    if (photoId != null) {
                                        mcm.setShareId(photoId);
                                    }

                                    // The local copy of the image is deleted once the server link
                                    // is known; a failed delete is only logged.
                                    if ((localFilename != null) && !new File(localFilename).delete()) {
                                        Log.i(TAG, "interesting");
                                    }

                                    boolean result = scmta.updateChatMessage(localMsgId, mcm);
                                    if (!result) {
                                        Log.i(TAG, "need to handle this...");
                                    }

                                    // EventChatUploadFinished carries the updated message before
                                    // it is sent to the server.
                                    EventChatUploadFinished eventChatUploadFinished = new EventChatUploadFinished();
                                    eventChatUploadFinished.mcmUpdated = mcm;

                                    EventBus.getDefault().post(eventChatUploadFinished);

                                    EventSendMessageCommand event1 = new EventSendMessageCommand();
                                    String sessionToken = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("remember_token", null);
                                    String userId = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("id", null);

                                    event1.mToken = sessionToken;
                                    event1.mUserId = userId;
                                    // The sending identity is the message's sender; name and
                                    // picture from preferences are replaced by that sender's chat
                                    // user row when one exists.
                                    event1.mChatUserId = mcm.getSenderId();
                                    event1.mChatUserType = mcm.getSenderType();
                                    String Userprofile=PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("chat_user_profile",null);
                                    event1.mChatUserProfile = Userprofile;
                                    String userName=PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("username",null);
                                    event1.mChatUserName = userName;

                                    SolomoChatUserTableAdapter solomoChatUserTableAdapter = new SolomoChatUserTableAdapter(getApplicationContext());
                                    SolomoChatUserTableAdapter.ChatUserCursor userCursor = solomoChatUserTableAdapter.queryChatUsers(event1.mChatUserId, event1.mChatUserType);
                                    if (userCursor != null) {
                                        userCursor.moveToFirst();
                                        if (userCursor.getCount() > 0) {
                                            ModelChatUser mcu = userCursor.getModelChatUser();
                                            event1.mChatUserName = mcu.getName();
                                            event1.mChatUserProfile = mcu.getProfileUrl();
                                        }
                                        userCursor.close();
                                    }

                                    event1.mMessageBody = mcm.getBody();
                                    event1.mChannelId = mcm.getChannelId();
                                    // The message is sent as type "s", with every share field of
                                    // the stored message, its local id and its uuid.
                                    event1.mMessageType = "s";

                                    event1.mShareId = mcm.getShareId();
                                    event1.mShareType = mcm.getShareType();
                                    event1.mShareDesc = mcm.getShareDesc();
                                    event1.mShareImgUrl = mcm.getShareImgUrl();
                                    event1.mShareParam1 = mcm.getShareField1();
                                    event1.mShareParam2 = mcm.getShareField2();
                                    event1.mShareParam3 = mcm.getShareField3();
                                    event1.mShareParam4 = mcm.getShareField4();
                                    event1.mShareParam5 = mcm.getShareField5();
                                    event1.mShareUUID = mcm.getShareUUID();

                                    event1.mLocalId = mcm.getId();
                                    event1.mUUID = mcm.getUUID();

                                    SolomoApiChatRequest saveRequest = new SolomoApiChatRequest();
                                    // The save request runs on this looper, so other messages for
                                    // this thread wait until it returns.
                                    JSONObject jsonSave = saveRequest.executeSave( event1);

                                    if (jsonSave != null) {
                                        try {
                                            String thisResult = jsonSave.getString("result");
                                            if (thisResult.equals("OK")) {
                                                BadgeHelper badgeHelper = new BadgeHelper();
                                                badgeHelper.processBadges(getApplicationContext(), jsonSave);

                                                EventUpdateOutgoingMessage eventUpdateOutgoingMessage = new EventUpdateOutgoingMessage();
                                                // On OK the sent bit is added to the message's state
                                                // and the whole message, now carrying the server id,
                                                // is written by
                                                // onEventBackgroundThread(EventUpdateOutgoingMessage).
                                                eventUpdateOutgoingMessage.mNewState = mcm.getOutgoingState() | ModelChatMessage.STATE_SENT_TO_MI;
                                                eventUpdateOutgoingMessage.mSetStateFlag = true;
                                                eventUpdateOutgoingMessage.mLocalId = mcm.getId();
                                                eventUpdateOutgoingMessage.mSetWholeMessageFlag = true;
                                                String serverMsgId = jsonSave.getString("msg_id");
                                                mcm.setMiId(serverMsgId);
                                                eventUpdateOutgoingMessage.mChatMessage = mcm;

                                                if (mcm.getServerTimeStamp() != 0) {
                                                    MessageTimeSanityCheck.validateRecentMessageServerTime(mcm.getServerTimeStamp());
                                                }
                                                if (mcm.getLocalTimeStamp() != 0) {
                                                    MessageTimeSanityCheck.validateRecentMessageTime(mcm.getLocalTimeStamp());
                                                }

                                                EventBus.getDefault().post(eventUpdateOutgoingMessage);
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            ExceptionReportingService.startActionReport(ChatProviderService.this.getApplicationContext(), getClass().toString(), true);
                                        }
                                    }
                                } else {
                                    Log.i(TAG, "upload worked but message not here anymore?");
                                }
                            }
                            break;

                        default:
                            Log.i(TAG, "unhandled msg ");
                            // Unknown message codes get a log line and then the default Handler
                            // behaviour.
                            super.handleMessage(msg);
                            break;
                    }
                }
            };

            mThreadMessenger = new Messenger(handler);
            Looper.loop();

            EventBus.getDefault().unregister(this);
        }

        /**
         * Result of parseChatStreams: id and name of the first stream in the array, both null when
         * the array was empty.
         */
        public class QuickChannelInfo {
            public String mChannelId;
            public String mChannelName;
        }
    }
}
