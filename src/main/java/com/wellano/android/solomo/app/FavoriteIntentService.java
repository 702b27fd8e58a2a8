/*
 * Turns requests to manage a user's deal lists and event lists into calls on SolomoApiDealList and
 * SolomoApiEventList, run on the IntentService worker thread. Callers use the static startAction
 * helpers, which pack an action string and the list, deal or event ids into an explicit Intent and
 * queue it with startService. onHandleIntent matches the action and unpacks the extras into the
 * matching private handler. Each handler reads the user's "id" and "remember_token" from default
 * shared preferences before calling the API. Only adding and removing a deal use the reply: they
 * write the returned list string under "saved_deals" and post an event on the default EventBus.
 */
package com.wellano.android.solomo.app;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.wellano.android.solomo.app.Events.EventDealRemoveFinished;
import com.wellano.android.solomo.app.Events.EventDealSaveFinished;
import com.wellano.android.solomo.app.SolomoApi.SolomoApiDealList;
import com.wellano.android.solomo.app.SolomoApi.SolomoApiEventList;

import de.greenrobot.event.EventBus;

import org.json.JSONObject;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class FavoriteIntentService extends IntentService {
    // Actions
    private static final String ACTION_CREATE_DEAL_LIST = "create_deal_list";
    /**
     * Action strings are compared with equals in onHandleIntent's if/else chain, so each value
     * must differ from the others; if two were equal, only the earlier branch would ever run.
     */
    private static final String ACTION_CREATE_EVENT_LIST = "create_event_list";
    private static final String ACTION_DESTROY_DEAL_LIST = "destroy_deal_list";
    private static final String ACTION_DESTROY_EVENT_LIST = "destroy_event_list";
    private static final String ACTION_ADD_TO_DEAL_LIST = "add_to_deal_list";
    private static final String ACTION_REMOVE_FROM_DEAL_LIST = "remove_from_deal_list";
    private static final String ACTION_RENAME_DEAL_LIST = "rename_deal_list";
    private static final String ACTION_FOLLOW_DEAL_LIST = "follow_deal_list";
    private static final String ACTION_UNFOLLOW_DEAL_LIST = "unfollow_deal_list";
    private static final String ACTION_GET_DEAL_LISTS = "get_deal_lists";
    private static final String ACTION_ADD_TO_EVENT_LIST = "add_to_event_list";
    private static final String ACTION_REMOVE_FROM_EVENT_LIST = "remove_from_event_list";
    private static final String ACTION_RENAME_EVENT_LIST = "rename_event_list";
    private static final String ACTION_FOLLOW_EVENT_LIST = "follow_event_list";
    private static final String ACTION_UNFOLLOW_EVENT_LIST = "unfollow_event_list";
    private static final String ACTION_GET_EVENT_LISTS = "get_event_lists";


    // Parameters
    private static final String EXTRA_LIST_NAME_PARAM = "list_name";
    /**
     * The list-name key carries the name of a new list on create and the new name on rename; the
     * handler reads it the same way in both cases.
     */
    private static final String EXTRA_LIST_ID_PARAM = "list_id";
    private static final String EXTRA_DEAL_ID_PARAM = "deal_id";
    /**
     * Only the add-event path uses this key. The remove-event helper and its branch in
     * onHandleIntent both use the deal-id key, so a change to either side must be made on the
     * other too.
     */
    private static final String EXTRA_EVENT_ID_PARAM = "event_id";

    /**
     * Every helper builds an explicit Intent naming this class, so delivery does not depend on an
     * intent filter. The helpers return as soon as the request is queued. Nothing is returned to
     * the caller; only the add-deal and remove-deal paths report back, through EventBus.
     */
    public static void startActionDealListCreate(Context context, String listName) {
        Intent intent = new Intent(context, FavoriteIntentService.class);
        intent.setAction(ACTION_CREATE_DEAL_LIST);
        intent.putExtra(EXTRA_LIST_NAME_PARAM, listName);
        context.startService(intent);
    }

    public static void startActionDealListDestroy(Context context, String listId) {
        Intent intent = new Intent(context, FavoriteIntentService.class);
        intent.setAction(ACTION_DESTROY_DEAL_LIST);
        intent.putExtra(EXTRA_LIST_ID_PARAM, listId);
        context.startService(intent);
    }

    /**
     * The outcome of this request is reported by posting an EventDealSaveFinished once the worker
     * has handled it.
     */
    public static void startActionDealListAddDeal(Context context, String listId, String dealId) {
        Intent intent = new Intent(context, FavoriteIntentService.class);
        intent.setAction(ACTION_ADD_TO_DEAL_LIST);
        intent.putExtra(EXTRA_LIST_ID_PARAM, listId);
        intent.putExtra(EXTRA_DEAL_ID_PARAM, dealId);
        context.startService(intent);
    }

    /**
     * The outcome is reported by posting an EventDealRemoveFinished; its mDealLists field holds
     * the returned list string when the call succeeds.
     */
    public static void startActionDealListRemoveDeal(Context context, String listId, String dealId) {
        Intent intent = new Intent(context, FavoriteIntentService.class);
        intent.setAction(ACTION_REMOVE_FROM_DEAL_LIST);
        intent.putExtra(EXTRA_LIST_ID_PARAM, listId);
        intent.putExtra(EXTRA_DEAL_ID_PARAM, dealId);
        context.startService(intent);
    }

    public static void startActionDealListRename(Context context, String listId, String newName) {
        Intent intent = new Intent(context, FavoriteIntentService.class);
        intent.setAction(ACTION_RENAME_DEAL_LIST);
        intent.putExtra(EXTRA_LIST_ID_PARAM, listId);
        intent.putExtra(EXTRA_LIST_NAME_PARAM, newName);
        context.startService(intent);
    }

    public static void startActionDealListFollow(Context context, String listId) {
        Intent intent = new Intent(context, FavoriteIntentService.class);
        intent.setAction(ACTION_FOLLOW_DEAL_LIST);
        intent.putExtra(EXTRA_LIST_ID_PARAM, listId);
        context.startService(intent);
    }

    public static void startActionDealListUnfollow(Context context, String listId) {
        Intent intent = new Intent(context, FavoriteIntentService.class);
        intent.setAction(ACTION_UNFOLLOW_DEAL_LIST);
        intent.putExtra(EXTRA_LIST_ID_PARAM, listId);
        context.startService(intent);
    }

    /**
     * No extras are needed, because the handler reads the user id and token from preferences on
     * the worker thread.
     */
    public static void startActionGetDealLists(Context context) {
        Intent intent = new Intent(context, FavoriteIntentService.class);
        intent.setAction(ACTION_GET_DEAL_LISTS);
        context.startService(intent);
    }

    public static void startActionEventListCreate(Context context, String listName) {
        Intent intent = new Intent(context, FavoriteIntentService.class);
        intent.setAction(ACTION_CREATE_EVENT_LIST);
        intent.putExtra(EXTRA_LIST_NAME_PARAM, listName);
        context.startService(intent);
    }

    public static void startActionEventListDestroy(Context context, String listId) {
        Intent intent = new Intent(context, FavoriteIntentService.class);
        intent.setAction(ACTION_DESTROY_EVENT_LIST);
        intent.putExtra(EXTRA_LIST_ID_PARAM, listId);
        context.startService(intent);
    }

    public static void startActionEventListAddEvent(Context context, String listId, String eventId) {
        Intent intent = new Intent(context, FavoriteIntentService.class);
        intent.setAction(ACTION_ADD_TO_EVENT_LIST);
        intent.putExtra(EXTRA_LIST_ID_PARAM, listId);
        intent.putExtra(EXTRA_EVENT_ID_PARAM, eventId);
        context.startService(intent);
    }

    /**
     * The event id is stored under the deal-id key; onHandleIntent reads the same key for this
     * action, so the pair stays consistent.
     */
    public static void startActionEventListRemoveEvent(Context context, String listId, String eventId) {
        Intent intent = new Intent(context, FavoriteIntentService.class);
        intent.setAction(ACTION_REMOVE_FROM_EVENT_LIST);
        intent.putExtra(EXTRA_LIST_ID_PARAM, listId);
        intent.putExtra(EXTRA_DEAL_ID_PARAM, eventId);
        context.startService(intent);
    }

    public static void startActionEventListRename(Context context, String listId, String newName) {
        Intent intent = new Intent(context, FavoriteIntentService.class);
        intent.setAction(ACTION_RENAME_EVENT_LIST);
        intent.putExtra(EXTRA_LIST_ID_PARAM, listId);
        intent.putExtra(EXTRA_LIST_NAME_PARAM, newName);
        context.startService(intent);
    }

    public static void startActionEventListFollow(Context context, String listId) {
        Intent intent = new Intent(context, FavoriteIntentService.class);
        intent.setAction(ACTION_FOLLOW_EVENT_LIST);
        intent.putExtra(EXTRA_LIST_ID_PARAM, listId);
        context.startService(intent);
    }

    public static void startActionEventListUnfollow(Context context, String listId) {
        Intent intent = new Intent(context, FavoriteIntentService.class);
        intent.setAction(ACTION_UNFOLLOW_EVENT_LIST);
        intent.putExtra(EXTRA_LIST_ID_PARAM, listId);
        context.startService(intent);
    }

    public static void startActionGetEventLists(Context context) {
        Intent intent = new Intent(context, FavoriteIntentService.class);
        intent.setAction(ACTION_GET_EVENT_LISTS);
        context.startService(intent);
    }

    /**
     * IntentService uses this name for its worker thread. All requests run one at a time on that
     * thread, in the order they were queued.
     */
    public FavoriteIntentService() {
        super("FavoriteIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored; no API call is made and no event is posted.
        if (intent != null) {
            // An action that matches no branch, including a null action, falls through the whole
            // chain and does nothing.
            final String action = intent.getAction();
            if (ACTION_CREATE_DEAL_LIST.equals(action)) {
                // getStringExtra yields null when the extra is absent, and that null is passed to
                // the handler unchecked.
                final String param1 = intent.getStringExtra(EXTRA_LIST_NAME_PARAM);
                handleActionCreateDealList(param1);
            } else if (ACTION_DESTROY_DEAL_LIST.equals(action)) {
                final String param1 = intent.getStringExtra(EXTRA_LIST_ID_PARAM);
                handleActionDestroyDealList(param1);
            } else if (ACTION_ADD_TO_DEAL_LIST.equals(action)) {
                final String param1 = intent.getStringExtra(EXTRA_LIST_ID_PARAM);
                final String param2 = intent.getStringExtra(EXTRA_DEAL_ID_PARAM);
                handleActionAddDealToDealList(param1, param2);
            } else if (ACTION_REMOVE_FROM_DEAL_LIST.equals(action)) {
                final String param1 = intent.getStringExtra(EXTRA_LIST_ID_PARAM);
                final String param2 = intent.getStringExtra(EXTRA_DEAL_ID_PARAM);
                handleActionRemoveDealFromDealList(param1, param2);
            } else if (ACTION_RENAME_DEAL_LIST.equals(action)) {
                final String param1 = intent.getStringExtra(EXTRA_LIST_ID_PARAM);
                final String param2 = intent.getStringExtra(EXTRA_LIST_NAME_PARAM);
                handleActionRenameDealList(param1, param2);
            } else if (ACTION_FOLLOW_DEAL_LIST.equals(action)) {
                final String param1 = intent.getStringExtra(EXTRA_LIST_ID_PARAM);
                handleActionFollowDealList(param1);
            } else if (ACTION_UNFOLLOW_DEAL_LIST.equals(action)) {
                final String param1 = intent.getStringExtra(EXTRA_LIST_ID_PARAM);
                handleActionUnfollowDealList(param1);
            } else if (ACTION_GET_DEAL_LISTS.equals(action)) {
                // Both get actions carry no parameters; the branch only dispatches.
                handleActionGetDealLists();
            } else if (ACTION_CREATE_EVENT_LIST.equals(action)) {
                final String param1 = intent.getStringExtra(EXTRA_LIST_NAME_PARAM);
                handleActionCreateEventList(param1);
            } else if (ACTION_DESTROY_EVENT_LIST.equals(action)) {
                final String param1 = intent.getStringExtra(EXTRA_LIST_ID_PARAM);
                handleActionDestroyEventList(param1);
            } else if (ACTION_ADD_TO_EVENT_LIST.equals(action)) {
                final String param1 = intent.getStringExtra(EXTRA_LIST_ID_PARAM);
                final String param2 = intent.getStringExtra(EXTRA_EVENT_ID_PARAM);
                handleActionAddEventToEventList(param1, param2);
            } else if (ACTION_REMOVE_FROM_EVENT_LIST.equals(action)) {
                // This reads the deal-id key, which is where startActionEventListRemoveEvent
                // stored the event id.
                final String param1 = intent.getStringExtra(EXTRA_LIST_ID_PARAM);
                final String param2 = intent.getStringExtra(EXTRA_DEAL_ID_PARAM);
                handleActionRemoveEventFromEventList(param1, param2);
            } else if (ACTION_RENAME_EVENT_LIST.equals(action)) {
                final String param1 = intent.getStringExtra(EXTRA_LIST_ID_PARAM);
                final String param2 = intent.getStringExtra(EXTRA_LIST_NAME_PARAM);
                handleActionRenameEventList(param1, param2);
            } else if (ACTION_FOLLOW_EVENT_LIST.equals(action)) {
                final String param1 = intent.getStringExtra(EXTRA_LIST_ID_PARAM);
                handleActionFollowEventList(param1);
            } else if (ACTION_UNFOLLOW_EVENT_LIST.equals(action)) {
                final String param1 = intent.getStringExtra(EXTRA_LIST_ID_PARAM);
                handleActionUnfollowEventList(param1);
            } else if (ACTION_GET_EVENT_LISTS.equals(action)) {
                handleActionGetEventLists();
            }
        }
    }


    /**
     * Handle getting the deal lists in a background thread.
     */
    private void handleActionGetDealLists() {
        // Every handler creates a new API object per request and reads the token and user id from
        // preferences at the moment it runs, so a login that changes those values affects the next
        // queued request. A missing key yields null, which is passed on to the API.
        SolomoApiDealList api = new SolomoApiDealList();
        String token = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("remember_token", null);
        String uid = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("id", null);
        // The return value is not used, so whatever this call produces is not stored or posted by
        // this class.
        api.executeGetLists(uid, token);
    }


    /**
     * Handle creating a new deal list.
     */
    private void handleActionCreateDealList(String name) {
        SolomoApiDealList api = new SolomoApiDealList();
        String token = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("remember_token", null);
        String uid = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("id", null);
        api.executeCreateList(uid, token, name);
    }

    /**
     * Handle delete a deal list.
     */
    private void handleActionDestroyDealList(String listId) {
        SolomoApiDealList api = new SolomoApiDealList();
        String token = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("remember_token", null);
        String uid = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("id", null);
        api.executeDeleteList(uid, token, listId);
    }

    /**
     * Handle adding a deal to a deal list.
     */
    private void handleActionAddDealToDealList(String listId, String dealId) {
        SolomoApiDealList api = new SolomoApiDealList();
        String token = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("remember_token", null);
        String uid = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("id", null);
        // The reply is the only input to the success check below; a null reply leaves the event
        // marked as failed.
        JSONObject resObj = api.executeAddToList(uid, token, listId, dealId);

        // The event starts as a failure and becomes a success only when every check below passes.
        EventDealSaveFinished ev = new EventDealSaveFinished();
        ev.mFlagOK = false;
        // Example: the reply {"result":"OK","favorites_list":"[...]"} stores "[...]" and sets the
        // flag. The reply {"result":"OK"} with no list leaves the flag false and preferences
        // unchanged. A result other than "OK", or a reply with no "result" key, also leaves the
        // flag false.
        if (resObj != null && resObj.has("result")) {
            try {
                String res = resObj.getString("result");
                if (res.equals("OK")) {
                    if (resObj.has("favorites_list")) {
                        String jsonList = resObj.getString("favorites_list");
                        // commit writes synchronously on this worker thread, so "saved_deals"
                        // already holds the new string when the event is posted below. Subscribers
                        // can read preferences on receipt.
                        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("saved_deals", jsonList).commit();
                        ev.mFlagOK = true;
                    }
                }
            } catch (Exception e) {
                // A JSON error is printed and swallowed, so the method still reaches the post with
                // the flag left false.
                e.printStackTrace();
            }
        }

        // The post happens exactly once per request, whether it succeeded or not. It is made from
        // the worker thread, so subscribers that update views must take delivery on the main
        // thread.
        EventBus.getDefault().post(ev);
    }

    /**
     * Handle removing a deal in  a deal list
     */
    private void handleActionRemoveDealFromDealList(String listId, String dealId) {
        // The event is created before the API call, so a failure at any later step still ends in a
        // post with mFlagOK false.
        EventDealRemoveFinished ev = new EventDealRemoveFinished();
        ev.mFlagOK = false;
        SolomoApiDealList api = new SolomoApiDealList();
        String token = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("remember_token", null);
        String uid = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("id", null);
        try {
            // Unlike the add path, the API call itself sits inside the try, so an exception it
            // throws is caught here and reported as a failed event rather than ending the handler.
            JSONObject res = api.executeRemoveFromList(uid, token, listId, dealId);
            if (res != null && res.has("result")) {
                String jsonList = res.getString("result");
                // The same string variable first holds the result code and is then reused for the
                // list payload.
                if (jsonList.equals("OK")) {
                    // getString throws when "favorites_list" is absent. Control then jumps to the
                    // catch, so mDealLists keeps its default and the flag stays false.
                    jsonList = res.getString("favorites_list");
                    // Unlike the add path, the new list string is given to subscribers directly in
                    // the event as well as written to preferences.
                    ev.mDealLists = jsonList;
                    // The write is synchronous, so preferences match mDealLists before the event
                    // goes out.
                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("saved_deals", jsonList).commit();
                    ev.mFlagOK = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Posted on every path, success or failure, from the worker thread.
        EventBus.getDefault().post(ev);
    }

    /**
     * Handle a rename deal list
     */
    private void handleActionRenameDealList(String listId, String name) {
        SolomoApiDealList api = new SolomoApiDealList();
        String token = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("remember_token", null);
        String uid = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("id", null);
        // Rename, follow, unfollow, create and delete all make the call and end there. Callers get
        // no event, and "saved_deals" is not refreshed by these paths.
        api.executeRenameList(uid, token, listId, name);
    }

    /**
     * Handle the follow deal list
     */
    private void handleActionFollowDealList(String listId) {
        SolomoApiDealList api = new SolomoApiDealList();
        String token = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("remember_token", null);
        String uid = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("id", null);
        api.executeFollowList(uid, token, listId);
    }

    /**
     * Handle the unfollow deal list
     */
    private void handleActionUnfollowDealList(String listId) {
        SolomoApiDealList api = new SolomoApiDealList();
        String token = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("remember_token", null);
        String uid = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("id", null);
        api.executeUnfollowList(uid, token, listId);
    }

    /**
     * Handle getting the event lists in a background thread.
     */
    private void handleActionGetEventLists() {
        // Event-list handlers follow the same shape as the deal-list ones but use
        // SolomoApiEventList. None of them inspects the reply, writes preferences or posts an
        // event.
        SolomoApiEventList api = new SolomoApiEventList();
        String token = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("remember_token", null);
        String uid = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("id", null);
        api.executeGetLists(uid, token);
    }


    /**
     * Handle creating a new event list.
     */
    private void handleActionCreateEventList(String name) {
        SolomoApiEventList api = new SolomoApiEventList();
        String token = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("remember_token", null);
        String uid = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("id", null);
        api.executeCreateList(uid, token, name);
    }

    /**
     * Handle delete an event list.
     */
    private void handleActionDestroyEventList(String listId) {
        SolomoApiEventList api = new SolomoApiEventList();
        String token = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("remember_token", null);
        String uid = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("id", null);
        api.executeDeleteList(uid, token, listId);
    }

    /**
     * Handle adding an event to a event list.
     */
    private void handleActionAddEventToEventList(String listId, String eventId) {
        SolomoApiEventList api = new SolomoApiEventList();
        String token = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("remember_token", null);
        String uid = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("id", null);
        // The reply to adding an event is dropped, so the caller learns nothing about whether it
        // succeeded.
        api.executeAddToList(uid, token, listId, eventId);
    }

    /**
     * Handle removing an event in an event list
     */
    private void handleActionRemoveEventFromEventList(String listId, String eventId) {
        SolomoApiEventList api = new SolomoApiEventList();
        String token = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("remember_token", null);
        String uid = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("id", null);
        // eventId here came from the deal-id extra; see the matching branch in onHandleIntent.
        api.executeRemoveFromList(uid, token, listId, eventId);
    }

    /**
     * Handle a rename event list
     */
    private void handleActionRenameEventList(String listId, String name) {
        SolomoApiEventList api = new SolomoApiEventList();
        String token = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("remember_token", null);
        String uid = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("id", null);
        api.executeRenameList(uid, token, listId, name);
    }

    /**
     * Handle the follow event list
     */
    private void handleActionFollowEventList(String listId) {
        SolomoApiEventList api = new SolomoApiEventList();
        String token = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("remember_token", null);
        String uid = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("id", null);
        api.executeFollowList(uid, token, listId);
    }

    /**
     * Handle the unfollow event list
     */
    private void handleActionUnfollowEventList(String listId) {
        SolomoApiEventList api = new SolomoApiEventList();
        String token = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("remember_token", null);
        String uid = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("id", null);
        // As with the other event-list handlers, the unfollow result is not checked or reported.
        api.executeUnfollowList(uid, token, listId);
    }

}
