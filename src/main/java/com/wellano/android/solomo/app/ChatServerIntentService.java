/*
 * Runs the app's chat-related background work on the IntentService worker thread. Static start
 * methods pack their arguments into an Intent under the extra keys declared below, and
 * onHandleIntent matches the action string, reads the same keys back and calls one private
 * handler. Handlers either query local tables through the Solomo table adapters or call a
 * SolomoApi request class and inspect its JSON reply for a "result" or "success" string. Outcomes
 * leave the service only as events posted on the default EventBus. Saving an outgoing chat message
 * moves onto a Timer thread and is rescheduled every second until the server gives a definite
 * answer, and some handlers read or write the default SharedPreferences keys "remember_token",
 * "id", "jobs" and "last_multi_chat_history".
 */
package com.wellano.android.solomo.app;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.wellano.android.solomo.app.Database.SolomoBusinessTableAdapter;
import com.wellano.android.solomo.app.Database.SolomoChatMessageTableAdapter;
import com.wellano.android.solomo.app.Database.SolomoChatStreamTableAdapter;
import com.wellano.android.solomo.app.Events.EventChannelNameChangedFinished;
import com.wellano.android.solomo.app.Events.EventChatRoutingServiceToService;
import com.wellano.android.solomo.app.Events.EventCheckInternetAccess;
import com.wellano.android.solomo.app.Events.EventCommentPermissionFinished;
import com.wellano.android.solomo.app.Events.EventCommentProcessingRequested;
import com.wellano.android.solomo.app.Events.EventEmployeeAvailabilityToggleFinished;
import com.wellano.android.solomo.app.Events.EventMultiChatAnswerFinished;
import com.wellano.android.solomo.app.Events.EventMultiChatHistoryFinished;
import com.wellano.android.solomo.app.Events.EventMultiChatInitiateFinished;
import com.wellano.android.solomo.app.Events.EventMultiChatInitiateProcessingRequest;
import com.wellano.android.solomo.app.Events.EventProcessingBusinessMessagesFinished;
import com.wellano.android.solomo.app.Events.EventSendMessageCommand;
import com.wellano.android.solomo.app.Events.EventStickyProcessingChatChannelFinished;
import com.wellano.android.solomo.app.Events.EventUpdateOutgoingMessage;
import com.wellano.android.solomo.app.Models.ModelBusiness;
import com.wellano.android.solomo.app.Models.ModelChatMessage;
import com.wellano.android.solomo.app.Models.ModelChatStream;
import com.wellano.android.solomo.app.SolomoApi.SolomoApiChatChangeGroupNameRequest;
import com.wellano.android.solomo.app.SolomoApi.SolomoApiChatRequest;
import com.wellano.android.solomo.app.SolomoApi.SolomoApiCommentOnObject;
import com.wellano.android.solomo.app.SolomoApi.SolomoApiEmployeeAnswerChatRoutingRequest;
import com.wellano.android.solomo.app.SolomoApi.SolomoApiEmployeeAvailabilityToggleRequest;
import com.wellano.android.solomo.app.SolomoApi.SolomoApiEmployeeGetMultichatList;
import com.wellano.android.solomo.app.SolomoApi.SolomoApiInitiateChatWithBusinessRequest;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * IntentService queues intents and handles them one at a time on a single worker thread, so these
 * handlers run one after another. The chat-message save is the exception: it continues on its own
 * Timer thread after onHandleIntent has returned.
 */
public class ChatServerIntentService extends IntentService {
    private static final String TAG = "ChatServerIntentService";

    /**
     * The action and extra keys form a contract between the start methods and onHandleIntent, and
     * a value is only seen if both sides use the same constant. The EXTRA_SAVE_CHAT_* keys are
     * also reused by the rename, availability and multichat actions, not only by the save action.
     */
    private static final String ACTION_MI_SERVER_SAVE_CHAT_MESSAGE = "SaveChatMessage";
    private static final String EXTRA_SAVE_CHAT_CHANNEL_ID = "com.wellano.android.solomo.app.extra.channel_id";
    private static final String EXTRA_SAVE_CHAT_USER_ID = "com.wellano.android.solomo.app.extra.user_id";
    private static final String EXTRA_SAVE_CHAT_CHAT_USER_NAME = "extra.chat_user_name";
    private static final String EXTRA_SAVE_CHAT_CHAT_USER_ID = "extra.chat_user_id";
    private static final String EXTRA_SAVE_CHAT_CHAT_USER_PROFILE = "chat_user_profile";
    private static final String EXTRA_SAVE_CHAT_CHAT_USER_TYPE = "extra.chat_user_type";
    private static final String EXTRA_SAVE_CHAT_TOKEN = "com.wellano.android.solomo.app.extra.token";
    private static final String EXTRA_SAVE_CHAT_LOCAL_MESSAGE_ID = "extra.local_message_id";
    private static final String EXTRA_SAVE_CHAT_MESSAGE_BODY = "extra.message_body";
    private static final String EXTRA_SAVE_CHAT_MESSAGE_TYPE = "extra.message_type";
    private static final String EXTRA_SAVE_CHAT_SHARE_ID = "extra.share_id";
    private static final String EXTRA_SAVE_CHAT_SHARE_TYPE = "extra.share_type";
    private static final String EXTRA_SAVE_CHAT_SHARE_DESC = "extra.share_desc";
    private static final String EXTRA_SAVE_CHAT_SHARE_IMG_URL = "extra.share_img_url";
    private static final String EXTRA_SAVE_CHAT_SHARE_PARAM1 = "extra.share_param1";
    private static final String EXTRA_SAVE_CHAT_SHARE_PARAM2 = "extra.share_param2";
    private static final String EXTRA_SAVE_CHAT_SHARE_PARAM3 = "extra.share_param3";
    private static final String EXTRA_SAVE_CHAT_SHARE_PARAM4 = "extra.share_param4";
    private static final String EXTRA_SAVE_CHAT_SHARE_PARAM5 = "extra.share_param5";
    /**
     * Carries the message UUID, which the success event and the retry log use alongside the local
     * id to identify the message.
     */
    private static final String EXTRA_SAVE_CHAT_PARAM_UUID = "com.wellano.uuid";


    private static final String ACTION_PROCESS_CHAT_MESSAGES_FOR_DISPLAY = ".ProcessChatMessages";
    private static final String EXTRA_PROCESS_CHANNEL_ID = "com.wellano.android.solomo.app.extra.process_channel";
    /**
     * When this extra is absent, onHandleIntent falls back to a limit of 20 messages.
     */
    private static final String EXTRA_PROCESS_MAX_MSGS = "com.wellano.android.solomo.app.extra.max_msgs";

    private static final String ACTION_PROCESS_BUSINESS_ACTIVITIES_AS_ACTIVITIES_FOR_DISPLAY = ".ProcessBusiness";

    /**
     * These two keys belong only to the business-activity action. Multichat initiate carries its
     * business through the separate EXTRA_SAVE_BUSINESS_ID key, so the two keys are not
     * interchangeable.
     */
    private static final String EXTRA_BUSINESS_ID = "business_id";
    private static final String EXTRA_FILTER_TYPE = "filter_type";


    private static final String ACTION_JOIN_PUBLIC_BUSINESS_CHAT = "JoinPublicBusinessChat";

    private static final String ACTION_SEND_INVITE_REQUEST = ".SendInviteRequest";
    private static final String ACTION_SEND_INVITE_RESPONSE = ".SendInviteResponse";


    /**
     * The rename action reuses the chat-user, user, token and channel extras and adds only the
     * new-name key.
     */
    private static final String ACTION_RENAME_CHANNEL = "rename_channel";
    private static final String EXTRA_TIME = "com.wellano.android.solomo.app.extra.time";
    private static final String EXTRA_NEW_CHANNEL_NAME = "extra.new_channel_name";


    private static final String ACTION_EMPLOYEE_SET_AVAILABILITY = "chat_set_availability";
    /**
     * Availability travels as a boolean extra; if the value is missing it reads back as false.
     */
    private static final String EXTRA_SAVE_BOOLEAN_AVAILABILITY = "availability.boolean";
    private static final String EXTRA_SAVE_EMPLOYEE_ID = "employee.id";

    private static final String ACTION_EMPLOYEE_GET_MULTICHAT_HISTORY = "get_multichat_history";
    private static final String ACTION_EMPLOYEE_MULTICHAT_ANSWER = "multichat_answer";
    private static final String ACTION_CUSTOMER_MULTICHAT_INITIATE = "multichat_initiate";
    /**
     * The routing id is handed unchanged to the answer request, and EXTRA_SAVE_BUSINESS_ID is the
     * business key read by the initiate branch.
     */
    private static final String EXTRA_SAVE_BUSINESS_ID = "business.id";
    private static final String EXTRA_SAVE_CHAT_ROUTING_ID = "routing.id";
    /**
     * Comment-on-object uses the extra.object_* keys, while multichat initiate carries its object
     * through the separate object.* keys below.
     */
    private static final String ACTION_COMMENT_ON_OBJECT = "comment_on_object";
    private static final String EXTRA_OBJECT_ID = "extra.object_id";
    private static final String EXTRA_OBJECT_TYPE = "extra.object_type";
    private static final String EXTRA_SAVE_OBJECT_ID = "object.id";
    private static final String EXTRA_SAVE_OBJECT_TYPE = "object.type";



    /**
     * Copies every field of the send command, including the five share params and the UUID, into
     * extras. onHandleIntent rebuilds an equivalent EventSendMessageCommand from them, so a field
     * added to the command must be added both here and in the save branch, or it is lost between
     * the two.
     */
    public static void startActionMiServerSaveChatMessage(Context context, EventSendMessageCommand event) {
        Intent intent = new Intent(context, ChatServerIntentService.class);
        intent.setAction(ACTION_MI_SERVER_SAVE_CHAT_MESSAGE);

        intent.putExtra(EXTRA_SAVE_CHAT_CHAT_USER_ID, event.mChatUserId);
        intent.putExtra(EXTRA_SAVE_CHAT_CHAT_USER_TYPE, event.mChatUserType);
        intent.putExtra(EXTRA_SAVE_CHAT_CHAT_USER_NAME, event.mChatUserName);
        intent.putExtra(EXTRA_SAVE_CHAT_USER_ID, event.mUserId);
        intent.putExtra(EXTRA_SAVE_CHAT_CHAT_USER_PROFILE, event.mChatUserProfile);
        intent.putExtra(EXTRA_SAVE_CHAT_TOKEN, event.mToken);
        intent.putExtra(EXTRA_SAVE_CHAT_CHANNEL_ID, event.mChannelId);
        intent.putExtra(EXTRA_SAVE_CHAT_LOCAL_MESSAGE_ID, event.mLocalId);
        intent.putExtra(EXTRA_SAVE_CHAT_MESSAGE_BODY, event.mMessageBody);
        intent.putExtra(EXTRA_SAVE_CHAT_MESSAGE_TYPE, event.mMessageType);


        intent.putExtra(EXTRA_SAVE_CHAT_SHARE_ID, event.mShareId);
        intent.putExtra(EXTRA_SAVE_CHAT_SHARE_TYPE, event.mShareType);
        intent.putExtra(EXTRA_SAVE_CHAT_SHARE_DESC, event.mShareDesc);
        intent.putExtra(EXTRA_SAVE_CHAT_SHARE_IMG_URL, event.mShareImgUrl);
        intent.putExtra(EXTRA_SAVE_CHAT_SHARE_PARAM1, event.mShareParam1);
        intent.putExtra(EXTRA_SAVE_CHAT_SHARE_PARAM2, event.mShareParam2);
        intent.putExtra(EXTRA_SAVE_CHAT_SHARE_PARAM3, event.mShareParam3);
        intent.putExtra(EXTRA_SAVE_CHAT_SHARE_PARAM4, event.mShareParam4);
        intent.putExtra(EXTRA_SAVE_CHAT_SHARE_PARAM5, event.mShareParam5);

        intent.putExtra(EXTRA_SAVE_CHAT_PARAM_UUID, event.mUUID);
        context.startService(intent);
    }

    /**
     * The handler passes number_messages to the message table as a row limit and reports the
     * result through a sticky event.
     */
    public static void startActionProcessChatMessages(Context context, String channel_id, int number_messages) {
        Intent intent = new Intent(context, ChatServerIntentService.class);
        intent.setAction(ACTION_PROCESS_CHAT_MESSAGES_FOR_DISPLAY);
        intent.putExtra(EXTRA_PROCESS_CHANNEL_ID, channel_id);
        intent.putExtra(EXTRA_PROCESS_MAX_MSGS, number_messages);
        context.startService(intent);
    }

    public static void startActionSendChatInvite(Context context, String param1, String param2) {
        Intent intent = new Intent(context, ChatServerIntentService.class);
        intent.setAction(ACTION_SEND_INVITE_REQUEST);
        context.startService(intent);
    }



    /**
     * type is handed to the business model's activity-feed step and echoed back on the finished
     * event.
     */
    public static void startActionProcessBusinessPropertiesAsActivities(Context context, String business_id, int type) {
        Intent intent = new Intent(context, ChatServerIntentService.class);
        intent.setAction(ACTION_PROCESS_BUSINESS_ACTIVITIES_AS_ACTIVITIES_FOR_DISPLAY);
        intent.putExtra(EXTRA_BUSINESS_ID, business_id);
        intent.putExtra(EXTRA_FILTER_TYPE, type);
        context.startService(intent);
    }


    /**
     * Reads the map under the keys chat_user_id, chat_user_type, user_id, token, channel_id and
     * group_name. A key absent from the map becomes a null extra, not an error, and onHandleIntent
     * rebuilds a map with these same keys for the rename request.
     */
    public static void startActionRenameChannel(Context context, HashMap<String, String> param_map) {
        Intent intent = new Intent(context, ChatServerIntentService.class);
        intent.setAction(ACTION_RENAME_CHANNEL);
        intent.putExtra(EXTRA_SAVE_CHAT_CHAT_USER_ID, param_map.get("chat_user_id"));
        intent.putExtra(EXTRA_SAVE_CHAT_CHAT_USER_TYPE, param_map.get("chat_user_type"));
        intent.putExtra(EXTRA_SAVE_CHAT_USER_ID, param_map.get("user_id"));
        intent.putExtra(EXTRA_SAVE_CHAT_TOKEN, param_map.get("token"));
        intent.putExtra(EXTRA_SAVE_CHAT_CHANNEL_ID, param_map.get("channel_id"));
        intent.putExtra(EXTRA_NEW_CHANNEL_NAME, param_map.get("group_name"));
        context.startService(intent);
    }


    /**
     * The employee id selects which saved job entry gets its active_flag updated once the server
     * accepts the change.
     */
    public static void startActionSetEmployeeAvailability(Context context, String token, String user_id, String employee_id, boolean b_available) {
        Intent intent = new Intent(context, ChatServerIntentService.class);
        intent.setAction(ACTION_EMPLOYEE_SET_AVAILABILITY);
        intent.putExtra(EXTRA_SAVE_CHAT_USER_ID, user_id);
        intent.putExtra(EXTRA_SAVE_CHAT_TOKEN, token);
        intent.putExtra(EXTRA_SAVE_BOOLEAN_AVAILABILITY, b_available);
        intent.putExtra(EXTRA_SAVE_EMPLOYEE_ID, employee_id);
        context.startService(intent);
    }

    /**
     * The handler both caches the returned routing requests and groups the unanswered ones by
     * business.
     */
    public static void startActionGetMultiChatHistory(Context context, String token, String user_id) {
        Intent intent = new Intent(context, ChatServerIntentService.class);
        intent.setAction(ACTION_EMPLOYEE_GET_MULTICHAT_HISTORY);
        intent.putExtra(EXTRA_SAVE_CHAT_USER_ID, user_id);
        intent.putExtra(EXTRA_SAVE_CHAT_TOKEN, token);
        context.startService(intent);
    }

    public static void startActionEmployeeMultichatAnswer(Context context, String token, String user_id, String employee_id, String input_routing_id ) {
        Intent intent = new Intent(context, ChatServerIntentService.class);
        intent.setAction(ACTION_EMPLOYEE_MULTICHAT_ANSWER);
        intent.putExtra(EXTRA_SAVE_CHAT_USER_ID, user_id);
        intent.putExtra(EXTRA_SAVE_CHAT_TOKEN, token);
        intent.putExtra(EXTRA_SAVE_EMPLOYEE_ID, employee_id);
        intent.putExtra(EXTRA_SAVE_CHAT_ROUTING_ID, input_routing_id);
        context.startService(intent);
    }

    /**
     * object_id and object_type are forwarded to the initiate request unchanged; a null here
     * reaches the request as null.
     */
    public static void startActionCustomerMultichatInitiate(Context context, String token, String user_id, String input_business_id, String object_id, String object_type) {
        Intent intent = new Intent(context, ChatServerIntentService.class);
        intent.setAction(ACTION_CUSTOMER_MULTICHAT_INITIATE);
        intent.putExtra(EXTRA_SAVE_CHAT_USER_ID, user_id);
        intent.putExtra(EXTRA_SAVE_CHAT_TOKEN, token);
        intent.putExtra(EXTRA_SAVE_BUSINESS_ID, input_business_id);
        intent.putExtra(EXTRA_SAVE_OBJECT_ID, object_id);
        intent.putExtra(EXTRA_SAVE_OBJECT_TYPE, object_type);
        context.startService(intent);
    }


    /**
     * No token or own user id is passed here. The handler reads both from default
     * SharedPreferences, so they must already be stored there, or null is sent.
     */
    public static void startActionCommentOnObject(Context context, String input_user_id, String input_user_type, String input_object_id, String input_object_type) {
        Intent intent = new Intent(context, ChatServerIntentService.class);
        intent.setAction(ACTION_COMMENT_ON_OBJECT);
        intent.putExtra(EXTRA_SAVE_CHAT_CHAT_USER_ID, input_user_id);
        intent.putExtra(EXTRA_SAVE_CHAT_CHAT_USER_TYPE, input_user_type);
        intent.putExtra(EXTRA_OBJECT_ID, input_object_id);
        intent.putExtra(EXTRA_OBJECT_TYPE, input_object_type);
        context.startService(intent);
    }



    /**
     * The name passed to super labels the IntentService worker thread.
     */
    public ChatServerIntentService() {
        super("ChatServerIntentService");
    }

    /**
     * Branches are tested in order against the action string. An action that matches none of them
     * is ignored, and every branch reads its extras under the same constants its start method
     * wrote.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent does nothing.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_MI_SERVER_SAVE_CHAT_MESSAGE.equals(action)) {
                Log.i("Chat", "onHandleIntent Save chat Message");
                try {
                    final String chatUserId = intent.getStringExtra(EXTRA_SAVE_CHAT_CHAT_USER_ID);
                    final String chatUserType = intent.getStringExtra(EXTRA_SAVE_CHAT_CHAT_USER_TYPE);
                    final String chatUserName = intent.getStringExtra(EXTRA_SAVE_CHAT_CHAT_USER_NAME);
                    final String chatUserProfile = intent.getStringExtra(EXTRA_SAVE_CHAT_CHAT_USER_PROFILE);
                    final String userId = intent.getStringExtra(EXTRA_SAVE_CHAT_USER_ID);
                    final String token = intent.getStringExtra(EXTRA_SAVE_CHAT_TOKEN);
                    final String channelId = intent.getStringExtra(EXTRA_SAVE_CHAT_CHANNEL_ID);
                    // A missing local id reads as -1. The value is later copied to mLocalId of the
                    // update event posted after a successful save.
                    final long localMessageId = intent.getLongExtra(EXTRA_SAVE_CHAT_LOCAL_MESSAGE_ID, -1);
                    final String msgBody = intent.getStringExtra(EXTRA_SAVE_CHAT_MESSAGE_BODY);
                    final String msgType = intent.getStringExtra(EXTRA_SAVE_CHAT_MESSAGE_TYPE);

                    final String shareId = intent.getStringExtra(EXTRA_SAVE_CHAT_SHARE_ID);
                    final String shareType = intent.getStringExtra(EXTRA_SAVE_CHAT_SHARE_TYPE);
                    final String shareDesc = intent.getStringExtra(EXTRA_SAVE_CHAT_SHARE_DESC);
                    final String shareImgUrl = intent.getStringExtra(EXTRA_SAVE_CHAT_SHARE_IMG_URL);
                    final String shareParam1 = intent.getStringExtra(EXTRA_SAVE_CHAT_SHARE_PARAM1);
                    final String shareParam2 = intent.getStringExtra(EXTRA_SAVE_CHAT_SHARE_PARAM2);
                    final String shareParam3 = intent.getStringExtra(EXTRA_SAVE_CHAT_SHARE_PARAM3);
                    final String shareParam4 = intent.getStringExtra(EXTRA_SAVE_CHAT_SHARE_PARAM4);
                    final String shareParam5 = intent.getStringExtra(EXTRA_SAVE_CHAT_SHARE_PARAM5);
                    final String uuid = intent.getStringExtra(EXTRA_SAVE_CHAT_PARAM_UUID);

                    EventSendMessageCommand event = new EventSendMessageCommand();
                    event.mChatUserId = chatUserId;
                    event.mChatUserType = chatUserType;
                    event.mChatUserName = chatUserName;
                    event.mChatUserProfile = chatUserProfile;
                    event.mUserId = userId;
                    event.mToken = token;
                    event.mChannelId = channelId;
                    event.mLocalId = localMessageId;
                    event.mMessageBody = msgBody;
                    event.mMessageType = msgType;

                    event.mShareId = shareId;
                    event.mShareType = shareType;
                    event.mShareDesc = shareDesc;
                    event.mShareImgUrl = shareImgUrl;
                    event.mShareParam1 = shareParam1;
                    event.mShareParam2 = shareParam2;
                    event.mShareParam3 = shareParam3;
                    event.mShareParam4 = shareParam4;
                    event.mShareParam5 = shareParam5;
                    event.mUUID = uuid;

                    // This only schedules the save; the network call happens later on a Timer
                    // thread, so this branch returns before the server has replied.
                    handleActionSaveChatMessage(event);
                } catch ( Exception ex ){
                    // A failure while reading extras or scheduling is printed and reported through
                    // ExceptionReportingService. No event is posted and nothing is retried from
                    // here.
                    ex.printStackTrace();
                    ExceptionReportingService.startActionReport(getApplicationContext(), getClass().toString(), true);
                }
            } else if (ACTION_PROCESS_CHAT_MESSAGES_FOR_DISPLAY.equals(action)) {
                Log.i("Chat", "onHandleIntent Save chat Message");
                final String channelId = intent.getStringExtra(EXTRA_PROCESS_CHANNEL_ID);
                // 20 is used only when the starter supplied no count.
                final int numberMessages = intent.getIntExtra(EXTRA_PROCESS_MAX_MSGS, 20);
                handleActionProcessChatChannel(channelId, numberMessages);
            } else if (ACTION_PROCESS_BUSINESS_ACTIVITIES_AS_ACTIVITIES_FOR_DISPLAY.equals(action)) {
                final String business_id = intent.getStringExtra(EXTRA_BUSINESS_ID);
                // A missing filter type reads as 0.
                final int type = intent.getIntExtra(EXTRA_FILTER_TYPE, 0);
                handleActionProcessBusinessActivities(business_id, type);
            } else if ( ACTION_RENAME_CHANNEL.equals(action) ) {
                final String chatUserId = intent.getStringExtra(EXTRA_SAVE_CHAT_CHAT_USER_ID);
                final String chatUserType = intent.getStringExtra(EXTRA_SAVE_CHAT_CHAT_USER_TYPE);
                final String userId = intent.getStringExtra(EXTRA_SAVE_CHAT_USER_ID);
                final String token = intent.getStringExtra(EXTRA_SAVE_CHAT_TOKEN);
                final String channelId = intent.getStringExtra(EXTRA_SAVE_CHAT_CHANNEL_ID);
                final String newGroupName = intent.getStringExtra(EXTRA_NEW_CHANNEL_NAME);
                // Rebuilds the same six-key map the starter consumed, so the request class
                // receives the caller's original parameters.
                HashMap<String, String> paramMap = new HashMap<String, String>();
                paramMap.put("chat_user_id", chatUserId);
                paramMap.put("chat_user_type", chatUserType);
                paramMap.put("user_id", userId);
                paramMap.put("token", token);
                paramMap.put("channel_id", channelId);
                paramMap.put("group_name", newGroupName);
                handleActionRenameGroup(paramMap);
            } else if (ACTION_EMPLOYEE_SET_AVAILABILITY.equals(action)) {
                final String userId = intent.getStringExtra(EXTRA_SAVE_CHAT_USER_ID);
                final String token = intent.getStringExtra(EXTRA_SAVE_CHAT_TOKEN);
                final boolean booleanToggle = intent.getBooleanExtra(EXTRA_SAVE_BOOLEAN_AVAILABILITY, false);
                final String employeeId = intent.getStringExtra(EXTRA_SAVE_EMPLOYEE_ID);
                handleActionSetEmployeeAvailability(userId, token, employeeId, booleanToggle);
            } else if ( ACTION_COMMENT_ON_OBJECT.equals(action) ) {
                final String objectId = intent.getStringExtra(EXTRA_OBJECT_ID);
                final String objectType = intent.getStringExtra(EXTRA_OBJECT_TYPE);
                final String chatUserId = intent.getStringExtra(EXTRA_SAVE_CHAT_CHAT_USER_ID);
                final String chatUserType = intent.getStringExtra(EXTRA_SAVE_CHAT_CHAT_USER_TYPE);

                handleActionCommentOnObject(chatUserId, chatUserType, objectId, objectType);
            } else if (ACTION_SEND_INVITE_REQUEST.equals(action) || ACTION_SEND_INVITE_RESPONSE.equals(action) || ACTION_JOIN_PUBLIC_BUSINESS_CHAT.equals(action)) {
                // Nothing is done for these actions.
            } else if (ACTION_EMPLOYEE_GET_MULTICHAT_HISTORY.equals(action)) {
                final String userId = intent.getStringExtra(EXTRA_SAVE_CHAT_USER_ID);
                final String token = intent.getStringExtra(EXTRA_SAVE_CHAT_TOKEN);
                handleActionGetMultiChatHistory(userId, token);
            } else if (ACTION_EMPLOYEE_MULTICHAT_ANSWER.equals(action)) {
                final String userId = intent.getStringExtra(EXTRA_SAVE_CHAT_USER_ID);
                final String token = intent.getStringExtra(EXTRA_SAVE_CHAT_TOKEN);
                final String employeeId = intent.getStringExtra(EXTRA_SAVE_EMPLOYEE_ID);
                final String routingId = intent.getStringExtra(EXTRA_SAVE_CHAT_ROUTING_ID);
                handleActionMultiChatAnswer(userId, token, employeeId, routingId);
            } else if (ACTION_CUSTOMER_MULTICHAT_INITIATE.equals(action)) {
                final String userId = intent.getStringExtra(EXTRA_SAVE_CHAT_USER_ID);
                final String token = intent.getStringExtra(EXTRA_SAVE_CHAT_TOKEN);
                final String businessId = intent.getStringExtra(EXTRA_SAVE_BUSINESS_ID);
                final String object_id = intent.getStringExtra(EXTRA_SAVE_OBJECT_ID);
                final String object_type = intent.getStringExtra(EXTRA_SAVE_OBJECT_TYPE);
                handleActionMultiChatInitiate(userId, token, businessId, object_id, object_type);
            }
        }
    }


    /**
     * Returns whether the caller should try again, not whether the save succeeded. A reply of
     * {"result":"OK",...} gives false after the update is posted, and {"result":"error"} gives
     * false with only a log. A null reply, any other result value, or an exception before
     * retryFlag is cleared gives true. An exception after the OK branch has cleared the flag, such
     * as a missing "msgdata", still returns false, so that message is not retried.
     */
    private boolean saveChatMessageOurServer(EventSendMessageCommand event) {
        boolean retryFlag = true;

        try {
            SolomoApiChatRequest spr = new SolomoApiChatRequest();
            JSONObject jsonObj = spr.executeSave(event);
            if ( jsonObj != null ){
                // getString throws if "result" is absent. The exception lands in the catch and
                // leaves retryFlag true.
                String thisResult = jsonObj.getString("result");

                if (thisResult.equals("OK")) {
                    retryFlag = false;

                    // Badge counts are refreshed from the same OK reply before the message itself
                    // is parsed.
                    BadgeHelper badgeHelper = new BadgeHelper();
                    badgeHelper.processBadges(getApplicationContext(), jsonObj);

                    new SolomoChatMessageTableAdapter(getApplicationContext());

                    // Process message and hint for timestamp and make event
                    JSONObject jsonMessage = jsonObj.getJSONObject("msgdata");
                    // The message model is built from the server's copy in "msgdata", not from the
                    // outgoing command.
                    ModelChatMessage mcm = new ModelChatMessage(jsonMessage);
                    // Both flags are OR-ed into one state value. The update event sets mNewState
                    // to STATE_SENT_TO_MI alone but also carries this whole model with the
                    // combined state.
                    mcm.setOutgoingState(ModelChatMessage.STATE_SENT_TO_MI | ModelChatMessage.STATE_SAVED_LOCALLY);
                    // Zero means no timestamp, so only non-zero server and local times are passed
                    // to the sanity checks.
                    if ( mcm.getServerTimeStamp() != 0 ){
                        MessageTimeSanityCheck.validateRecentMessageServerTime(mcm.getServerTimeStamp());
                    }
                    if ( mcm.getLocalTimeStamp() != 0 ) {
                        MessageTimeSanityCheck.validateRecentMessageTime(mcm.getLocalTimeStamp());
                    }

                    // Carries both identifiers of the pending message, the local id and the UUID,
                    // together with the server's parsed copy in mChatMessage.
                    EventUpdateOutgoingMessage eventUpdMessage = new EventUpdateOutgoingMessage();
                    eventUpdMessage.mLocalId = event.mLocalId;
                    eventUpdMessage.mSetStateFlag = true;
                    eventUpdMessage.mUUID = event.mUUID;
                    eventUpdMessage.mNewState = ModelChatMessage.STATE_SENT_TO_MI;
                    eventUpdMessage.mSetWholeMessageFlag = true;
                    eventUpdMessage.mChatMessage = mcm;

                    EventBus.getDefault().post(eventUpdMessage);
                } else if (thisResult.equals("error")) {
                    retryFlag = false;
                    Log.i(TAG, jsonObj.toString());
                }
            }

        } catch (Exception ex) {
            // Exceptions, including a JSONException from a missing key, are reported but do not
            // change the flag already set, which decides the return value.
            ex.printStackTrace();
            ExceptionReportingService.startActionReport(getApplicationContext(), getClass().toString(), true);
        }
        return retryFlag;
    }


    /**
     * Each call creates a fresh Timer with one task scheduled after delay_ms. The first attempt
     * starts at 0 ms, and each retry is scheduled 1000 ms after the previous attempt finished.
     * This continues until saveChatMessageOurServer returns false; this method sets no limit on
     * the number of attempts.
     */
    private void saveChatMessageToOurServerWrapper(final EventSendMessageCommand event, int delay_ms) {
        final Timer thisTimer = new Timer();
        thisTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer's background thread, so the blocking network request does not
                // hold up the IntentService queue.
                boolean retry = saveChatMessageOurServer(event);
                if (retry) {
                    Log.i(TAG, "temp-debug retrying save msg:" + event.mUUID);
                    EventCheckInternetAccess eventCheckInternetAccess = new EventCheckInternetAccess();
                    // Ask for a connectivity check before retrying
                    EventBus.getDefault().post(eventCheckInternetAccess);
                    // Cancelling inside run lets this task finish and then ends this Timer's
                    // thread, so each attempt leaves no Timer behind when the next is created.
                    thisTimer.cancel();
                    // The retry goes through a new Timer rather than the call stack. This call
                    // only schedules and returns, so repeated retries do not deepen the stack.
                    saveChatMessageToOurServerWrapper(event, 1000);
                } else {
                    thisTimer.cancel();
                }
            }
        }, delay_ms);
    }


    /**
     * Starts the first save attempt with no delay.
     */
    private void handleActionSaveChatMessage(EventSendMessageCommand event) {
        saveChatMessageToOurServerWrapper(event, 0);
    }

    /**
     * Posts exactly one event. On success that is EventCommentProcessingRequested, carrying the
     * returned chat stream and subscription; otherwise it is EventCommentPermissionFinished with
     * mFlagOK false.
     */
    private void handleActionCommentOnObject(String input_user_id, String input_user_type, String input_object_id, String input_object_type) {
        // The session token and own user id come from default SharedPreferences and are passed to
        // the request as they are, null included when never stored.
        String session_token = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("remember_token", null);
        String user_id = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("id", null);

        EventCommentProcessingRequested event = new EventCommentProcessingRequested();
        event.mChatUserId = input_user_id;
        event.mChatUserType = input_user_type;
        event.mObjectId = input_object_id;
        event.mObjectType = input_object_type;
        // Starts true so that every path that does not reach the successful post ends in the
        // failure event. Those paths are a null reply, a missing or non-"true" success value, and
        // a parse exception.
        boolean flagError = true;

        SolomoApiCommentOnObject sapcoo = new SolomoApiCommentOnObject();
        JSONObject jsonObject = sapcoo.execute(session_token, user_id, input_user_id, input_user_type, input_object_id, input_object_type);
        if ( jsonObject != null ){
            Log.i(TAG, jsonObject.toString());
            if ( jsonObject.has("success" ) ) {
                try {
                    // Only the exact string "true" counts as success.
                    if (jsonObject.getString("success").equals("true")) {
                        // A missing output, chat_stream or subscription object throws. The
                        // exception is caught and leads to the failure event.
                        JSONObject jsonOutput = jsonObject.getJSONObject("output");
                        event.mChatStream = jsonOutput.getJSONObject("chat_stream");
                        event.mChatSubscription = jsonOutput.getJSONObject("subscription");
                        EventBus.getDefault().post(event);
                        flagError = false;
                    }
                }catch ( Exception ex) {
                    ex.printStackTrace();
                    ExceptionReportingService.startActionReport(getApplicationContext(), getClass().toString(), true);
                }
            }
        }
        if ( flagError ){
            EventCommentPermissionFinished eventDone = new EventCommentPermissionFinished();
            eventDone.mFlagOK = false;
            eventDone.mChatUserId = input_user_id;
            eventDone.mChatUserType = input_user_type;
            eventDone.mObjectId = input_object_id;
            eventDone.mObjectType = input_object_type;
            EventBus.getDefault().post(eventDone);

        }
    }

    /**
     * Loads up to number_messages stored messages of the channel and posts them as a sticky event,
     * so a subscriber that registers later still receives the latest result. If the query or
     * reading throws, mOKFlag stays false, but the event is still posted with whatever messages
     * were added before the failure.
     */
    private void handleActionProcessChatChannel(String channel_id, int number_messages ) {
        EventStickyProcessingChatChannelFinished event = new EventStickyProcessingChatChannelFinished();
        event.mOKFlag = false;
        event.mChannelId = channel_id;
        try {
            event.mChatMessages = new ArrayList<ModelChatMessage>();
            SolomoChatMessageTableAdapter scmta = new SolomoChatMessageTableAdapter(getApplicationContext());
            // The limit is passed as text, so 20 becomes "20".
            SolomoChatMessageTableAdapter.ChatMessageCursor cmCursor = scmta.queryChatMessagesWithLimit(channel_id, String.valueOf(number_messages));
            if (cmCursor.getCount() > 0) {
                // Reading starts at the last row and walks backwards, so the list comes out in
                // reverse cursor order: rows A, B, C give the list C, B, A.
                cmCursor.moveToLast();
                for ( int index = 0; index < cmCursor.getCount(); index++) {
                    ModelChatMessage mcm = cmCursor.getModelChatMessage();
                    // Rows that produce no model are skipped without stopping the walk, so the
                    // list can be shorter than the cursor count.
                    if ( mcm != null ) {
                        // prepShareExtras runs on each message before it is handed to listeners.
                        mcm.prepShareExtras();
                        event.mChatMessages.add(mcm);
                    }
                    cmCursor.moveToPrevious();
                }
            }
            cmCursor.close();
            // Set only after the cursor is closed, so true means the whole walk completed without
            // an exception.
            event.mOKFlag = true;

        } catch ( Exception ex ){
            ex.printStackTrace();
            ExceptionReportingService.startActionReport(getApplicationContext(), getClass().toString(), true);

        }
        // postSticky keeps only the latest event of this type on the bus. A later call for any
        // channel replaces it, and subscribers should check mChannelId.
        EventBus.getDefault().postSticky(event);
    }


    /**
     * Process the business locally - make the events etc.
     *
     */
    private void handleActionProcessBusinessActivities(String business_id, int type) {
        SolomoBusinessTableAdapter sbta = new SolomoBusinessTableAdapter(getApplicationContext());
        // business_id must parse as a decimal int for the table query. parseInt throws on null or
        // non-numeric text, and it does so before any event is posted.
        SolomoBusinessTableAdapter.BusinessCursor businessCursor = sbta.queryBusiness(Integer.parseInt(business_id));
        EventProcessingBusinessMessagesFinished eventProcessingBusinessMessagesFinished = new EventProcessingBusinessMessagesFinished();
        eventProcessingBusinessMessagesFinished.mBusinessId = business_id;
        // The finished event is posted even when the cursor is null or empty; in that case only
        // mBusinessId is filled in.
        if ( businessCursor != null ) {
            if ( businessCursor.getCount() > 0 ) {
                businessCursor.moveToFirst();
                ModelBusiness mb = businessCursor.getModelBusiness();
                // The feed is prepared for the given filter type before it is read, so the same
                // business can yield different lists for different types.
                mb.hackV2ActivityFeed(type);

                // The event receives a new ArrayList holding the feed's elements, not the model's
                // own list object.
                eventProcessingBusinessMessagesFinished.mMessageList = new ArrayList<>(mb.getActivityFeed());
                eventProcessingBusinessMessagesFinished.mFlagOK = true;
                eventProcessingBusinessMessagesFinished.type = type;
            }
            businessCursor.close();
        }
        EventBus.getDefault().post(eventProcessingBusinessMessagesFinished);
    }



    /**
     * Sends the rename to the server first. It then writes the name returned in "newname" into the
     * local chat stream row and posts EventChannelNameChangedFinished only if that local update
     * reports success. Any other reply, including OK without newname, changes nothing locally and
     * posts nothing.
     */
    private void handleActionRenameGroup(HashMap<String, String> param_map){
        SolomoApiChatChangeGroupNameRequest scgnr = new SolomoApiChatChangeGroupNameRequest();
        try {
            JSONObject jsonResult = scgnr.execute(param_map);
            if (jsonResult != null) {
                if (jsonResult.has("result")) {
                    String result = jsonResult.getString("result");
                    if (result.equals("OK")) {
                        if (jsonResult.has("newname")) {
                            String newName = jsonResult.getString("newname");
                            // The local row is looked up by the channel id the caller sent, not by
                            // an id from the reply.
                            String channelId = param_map.get("channel_id");
                            SolomoChatStreamTableAdapter solomoChatStreamTableAdapter = new SolomoChatStreamTableAdapter(getApplicationContext());
                            SolomoChatStreamTableAdapter.ChatStreamCursor streamCursor = solomoChatStreamTableAdapter.queryChatStreams(channelId);
                            if (streamCursor != null) {
                                // Only the first row returned for the channel is renamed.
                                streamCursor.moveToFirst();
                                ModelChatStream mcs = streamCursor.getModelChatStream();
                                mcs.setName(newName);
                                // The update matches on the mi_id read from that row, so the
                                // edited model is written back over the same row.
                                boolean saved = solomoChatStreamTableAdapter.updateChatStream("mi_id = ?", new String[]{mcs.getMiId()}, mcs);
                                if (saved) {
                                    EventChannelNameChangedFinished eventChannelNameChangedFinished = new EventChannelNameChangedFinished();
                                    eventChannelNameChangedFinished.mChannelId = channelId;
                                    eventChannelNameChangedFinished.mNewName = newName;
                                    EventBus.getDefault().post(eventChannelNameChangedFinished);
                                }
                                streamCursor.close();
                            }
                        }
                    }
                }
            }
        } catch ( Exception ex ){
            // Request and database failures are reported here, and no event is posted for them.
            ex.printStackTrace();
            ExceptionReportingService.startActionReport(getApplicationContext(), getClass().toString(), true);
        }

    }


    /**
     * Posts EventEmployeeAvailabilityToggleFinished in every case, but sets mOKFlag and
     * mAvailableFlag only when the server answers success "true". On that success the stored jobs
     * list is rewritten so the matching job's active_flag follows the new availability.
     */
    private void handleActionSetEmployeeAvailability(String user_id, String token, String employee_id, boolean b_available) {
        SolomoApiEmployeeAvailabilityToggleRequest saeatr = new SolomoApiEmployeeAvailabilityToggleRequest();

        JSONObject jsonResult = saeatr.execute(user_id, token, employee_id, b_available);
        EventEmployeeAvailabilityToggleFinished eventEmployeeAvailabilityToggleFinished = new EventEmployeeAvailabilityToggleFinished();
        eventEmployeeAvailabilityToggleFinished.mEmployeeId = employee_id;
        // Starts as failure, so a null reply, a missing success key or an exception all report
        // false.
        eventEmployeeAvailabilityToggleFinished.mOKFlag = false;

        if ( jsonResult != null  ){
            try {
                if (jsonResult.has("success")) {
                    String result = jsonResult.getString("success");
                    if (result.equals("true")) {
                        eventEmployeeAvailabilityToggleFinished.mOKFlag = true;
                        // mAvailableFlag echoes the requested value, not a value read from the
                        // reply.
                        eventEmployeeAvailabilityToggleFinished.mAvailableFlag = b_available;

                        // we set the boolean to the appropriate value.
                        // Also I set the jobs to the right value.
                        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                        // The jobs are a JSON array stored as text, which the code below rereads,
                        // edits and stores again.
                        String savedJobs = sp.getString("jobs", null);
                        try {
                            // A parsing error here, such as text that is not an array, is reported
                            // by the inner catch without undoing the OK flag. The event can then
                            // report success while the stored jobs stay as they were.
                            JSONArray jsonArrayJobs = (JSONArray) new JSONTokener(savedJobs).nextValue();
                            int jobsNum = jsonArrayJobs.length();
                            JSONArray jsonArrayUpdatedJobs = new JSONArray();

                            if (jobsNum > 0) {
                                for (int x = 0; x < jobsNum; x++)
                                {
                                    JSONObject current_job = jsonArrayJobs.getJSONObject(x);
                                    // Jobs are matched by comparing each job's id string with
                                    // employee_id, and every job, matched or not, is appended to
                                    // the new array in its original order. For example, jobs
                                    // [{id:"3"},{id:"5"}] with employee_id "5" and b_available
                                    // false give [{id:"3"},{id:"5",active_flag:"false"}].
                                    if (current_job.getString("id").equals(employee_id))
                                    {
                                        if (b_available)
                                        {
                                            current_job.put("active_flag", "true"); //set active flag for current job to available
                                        }
                                        else
                                        {
                                            current_job.put("active_flag", "false"); //set active flag for current job to unavailable
                                        }
                                        jsonArrayUpdatedJobs.put(current_job);
                                    }
                                    else
                                    {
                                        jsonArrayUpdatedJobs.put(current_job);
                                    }
                                }
                                SharedPreferences.Editor spe = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
                                // commit writes synchronously on this worker thread. An empty jobs
                                // array is never rewritten, because the write sits inside the
                                // jobsNum check.
                                spe.putString("jobs", jsonArrayUpdatedJobs.toString()).commit();
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            ExceptionReportingService.startActionReport(getApplicationContext(), getClass().toString(), true);
                        }
                    }
                }
            } catch (Exception ex){
                ex.printStackTrace();
                ExceptionReportingService.startActionReport(getApplicationContext(), getClass().toString(), true);
            }
        }

        EventBus.getDefault().post(eventEmployeeAvailabilityToggleFinished);

    }


    /**
     * Fetches the routing requests, caches the raw array, and groups by business_id the requests
     * whose responded value is not "true". Requests without a responded key are left out of the
     * grouping but stay in the cache. For example, two requests for business "7" with responded
     * "false" and one for "9" with responded "true" give {"7": [first, second]}, with no entry for
     * "9".
     */
    private void handleActionGetMultiChatHistory(String input_user_id, String input_token){
        SolomoApiEmployeeGetMultichatList seagm = new SolomoApiEmployeeGetMultichatList();
        EventMultiChatHistoryFinished eventMultiChatHistoryFinished = new EventMultiChatHistoryFinished();
        eventMultiChatHistoryFinished.mFlagOK = false;

        try {
            JSONObject jsonResult = seagm.execute(input_user_id, input_token);
            if (jsonResult != null) {
                if (jsonResult.has("success")) {
                    String result = jsonResult.getString("success");
                    if (result.equals("true")) {
                        JSONArray allRequests = jsonResult.getJSONArray("requests");
                        // save the last json so that it can be restored.
                        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                        // The whole array is cached before filtering, answered requests included.
                        sharedPreferences.edit().putString("last_multi_chat_history", allRequests.toString()).commit();
                        // Group the unanswered routing requests by business id.
                        eventMultiChatHistoryFinished.mHashRequests = new HashMap<>();
                        int arrayLength = allRequests.length();
                        for (int idx = 0; idx < arrayLength; idx++) {
                            JSONObject jsonChatRouting = allRequests.getJSONObject(idx);
                            if (jsonChatRouting.has("responded")) {
                                String responded = jsonChatRouting.getString("responded");
                                if (!responded.equals("true")) {
                                    String businessId = jsonChatRouting.getString("business_id");
                                    // put on the JSONArray appends in place to the array already
                                    // in the map, so the following map put stores that same object
                                    // again.
                                    if (eventMultiChatHistoryFinished.mHashRequests.containsKey(businessId)) {

                                        JSONArray existingArray = eventMultiChatHistoryFinished.mHashRequests.get(businessId);
                                        existingArray.put(jsonChatRouting);
                                        eventMultiChatHistoryFinished.mHashRequests.put(businessId, existingArray);
                                    } else {
                                        JSONArray newArray = new JSONArray();
                                        newArray.put(jsonChatRouting);
                                        eventMultiChatHistoryFinished.mHashRequests.put(businessId, newArray);
                                    }
                                }
                            }
                        }
                        // Reached only after every request has been grouped. An exception partway
                        // through the loop leaves mFlagOK false with mHashRequests partly filled.
                        eventMultiChatHistoryFinished.mFlagOK = true;
                    }
                }
            }

        } catch ( Exception ex ){
            ex.printStackTrace();
            ExceptionReportingService.startActionReport(getApplicationContext(), getClass().toString(), true);
        }
        // Posted on every path, whether the fetch succeeded or not.
        EventBus.getDefault().post(eventMultiChatHistoryFinished);
    }



    /**
     * Answers a chat routing request. On success the new stream from aux_info is passed on
     * as a service-to-service event; otherwise the finished event carries the error message.
     */
    private void handleActionMultiChatAnswer(String input_user_id, String input_token, String input_employee_id, String input_routing_id){
        SolomoApiEmployeeAnswerChatRoutingRequest seacrr = new SolomoApiEmployeeAnswerChatRoutingRequest();
        EventMultiChatAnswerFinished event = new EventMultiChatAnswerFinished();
        event.mFlagOK = false;
        try{
            // The final request argument is always true in this method.
            JSONObject jsonResult = seacrr.execute(input_user_id, input_token, input_employee_id, input_routing_id, true);
            if(jsonResult != null){
                // getString throws when success is missing; the exception reaches the catch, and
                // the failure event is posted.
                if(jsonResult.getString("success").equals("true")){
                    // Means the employee has answered.
                    JSONObject jsonNewStream = jsonResult.getJSONObject("aux_info");

                    EventChatRoutingServiceToService event_service_to_service = new EventChatRoutingServiceToService();
                    event_service_to_service.mJSONHistory = jsonNewStream;
                    event_service_to_service.mUserId = input_user_id;

                    EventBus.getDefault().post(event_service_to_service);
                    // Returning here skips the EventMultiChatAnswerFinished post, so on success
                    // only the service-to-service event goes out.
                    return;
                }else{
                    if(jsonResult.has("message")){
                        String error_message = jsonResult.getString("message");
                        event.mErrorMessage = error_message;
                    }
                }
            }

        }catch ( Exception ex ) {
            ex.printStackTrace();
            ExceptionReportingService.startActionReport(getApplicationContext(), getClass().toString(), true);
        }
        EventBus.getDefault().post(event);
    }

    /**
     * This method first checks whether success is true
     * if is not true, checks message and whether mobile_show_msg key exists.
     * if mobile_show_msg does exist, the finished event is flagged for interrogation.
     * If success is true, check if there is an aux_info key - if there is not aux_info key do nothing, include log.
     * if there is an aux_info key then post a processing request with the business id and aux_info.
     */
    private void handleActionMultiChatInitiate(String input_user_id, String input_token, String business_id, String input_object_id, String input_object_type){
        SolomoApiInitiateChatWithBusinessRequest siwbr = new SolomoApiInitiateChatWithBusinessRequest();
        EventMultiChatInitiateFinished event = new EventMultiChatInitiateFinished();
        event.mFlagOK = false;
        event.mFlagInterrogate = false;
        event.mBusinessId = business_id;
        try{
            JSONObject jsonResult = siwbr.execute(input_user_id, input_token, business_id, input_object_id, input_object_type);
            if(jsonResult != null){
                // Logs the full reply in slices of at most 2048 characters. A 5000-character reply
                // is logged as characters 0-2047, 2048-4095 and 4096-4999, and Math.min keeps the
                // last slice inside the string.
                int maxLogSize = 2048;
                String jsonStr = jsonResult.toString();
                for(int start = 0; start < jsonStr.length(); start += maxLogSize) {
                    int end = Math.min(jsonStr.length(), start + maxLogSize);
                    Log.d("CONS", jsonStr.substring(start, end));
                }
                if(jsonResult.has("success")){
                    if(jsonResult.getString("success").equals("true")){
                        if(jsonResult.has("aux_info")){
                            EventMultiChatInitiateProcessingRequest eventProcessing = new EventMultiChatInitiateProcessingRequest();
                            eventProcessing.mBusinessId = business_id;
                            // aux_info is forwarded as a String on the processing request rather
                            // than as a JSON object.
                            eventProcessing.mAuxInfo = jsonResult.getString("aux_info");
                            EventBus.getDefault().post(eventProcessing);
                            return;
                        }else{
                            // Success without aux_info falls through to the finished event with
                            // mFlagOK still false.
                            Log.i(TAG, "Somehow got ok without aux_info");
                        }
                    }else{
                        if(jsonResult.has("message")){
                            String message = jsonResult.getString("message");
                            event.mMessage = message;
                        }
                        if(jsonResult.has("mobile_show_msg")){
                            // Only the presence of mobile_show_msg matters; its value is never
                            // read.
                            event.mFlagInterrogate = true;
                        }
                    }
                }
            }
        }catch ( Exception ex ) {
            ex.printStackTrace();
            ExceptionReportingService.startActionReport(getApplicationContext(), getClass().toString(), true);
        }
        // Posted for every outcome except success with aux_info. mFlagOK is never set to true in
        // this method, so a listener tells outcomes apart by mMessage and mFlagInterrogate.
        EventBus.getDefault().post(event);
    }

}
