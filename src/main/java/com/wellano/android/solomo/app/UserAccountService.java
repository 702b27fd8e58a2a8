/*
 * Runs user-account work off the main thread. Each static startAction method packs its arguments
 * into an explicit Intent under an action string, and onHandleIntent later reads the extras back
 * by the same keys and sends them to one private handler per action. Most handlers make a blocking
 * call through a SolomoApi request class and read the JSON reply. Where needed they write results
 * to default SharedPreferences or local tables, then post a result event on the default EventBus
 * whose success flag is set only on an OK reply. The static presenter field carries a callback
 * from the two profile starters that set it to the two update handlers that call it.
 */
package com.wellano.android.solomo.app;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Pair;

import com.wellano.android.solomo.app.Database.SolomoChatUserTableAdapter;
import com.wellano.android.solomo.app.Database.SolomoPhotoJournalTableAdapter;
import com.wellano.android.solomo.app.Events.EventAddBizToFaveListFinished;
import com.wellano.android.solomo.app.Events.EventCreateListFinished;
import com.wellano.android.solomo.app.Events.EventDestroyListFinished;
import com.wellano.android.solomo.app.Events.EventFlagObjectFinished;
import com.wellano.android.solomo.app.Events.EventFollowListFinished;
import com.wellano.android.solomo.app.Events.EventGetBetaUpgradeUrlFinished;
import com.wellano.android.solomo.app.Events.EventGetFavoritesFinished;
import com.wellano.android.solomo.app.Events.EventGetUserDetailsFinished;
import com.wellano.android.solomo.app.Events.EventLoginFinished;
import com.wellano.android.solomo.app.Events.EventLogoutFinished;
import com.wellano.android.solomo.app.Events.EventRemoveBizFromFaveListFinished;
import com.wellano.android.solomo.app.Events.EventRenameListFinished;
import com.wellano.android.solomo.app.Events.EventSocialNetworksFinished;
import com.wellano.android.solomo.app.Events.EventUnfollowListFinished;
import com.wellano.android.solomo.app.Events.EventUpdateProfileFinished;
import com.wellano.android.solomo.app.Events.EventUserAccountCreateFinished;
import com.wellano.android.solomo.app.Events.EventUserAddCardFinished;
import com.wellano.android.solomo.app.Events.EventUserCardsRetrievedFinished;
import com.wellano.android.solomo.app.Events.EventUserCreditsRetrievedFinished;
import com.wellano.android.solomo.app.Events.EventUserDeleteCardFinished;
import com.wellano.android.solomo.app.Events.EventUserLocationRetrieved;
import com.wellano.android.solomo.app.Events.EventUserReservationDetailsFinished;
import com.wellano.android.solomo.app.Events.EventUserReservationsRetrievedFinished;
import com.wellano.android.solomo.app.Events.EventVersionCheckFinished;
import com.wellano.android.solomo.app.Models.ModelCard;
import com.wellano.android.solomo.app.Models.ModelChatUser;
import com.wellano.android.solomo.app.Models.ModelPhotoJournal;
import com.wellano.android.solomo.app.Models.ModelReservationHistory;
import com.wellano.android.solomo.app.SolomoApi.SolomoApiBizFaveListRequest;
import com.wellano.android.solomo.app.SolomoApi.SolomoApiCheckinVersion;
import com.wellano.android.solomo.app.SolomoApi.SolomoApiCreateAccountRequest;
import com.wellano.android.solomo.app.SolomoApi.SolomoApiFlagEntityRequest;
import com.wellano.android.solomo.app.SolomoApi.SolomoApiGenericAnalytics;
import com.wellano.android.solomo.app.SolomoApi.SolomoApiGetBetaUpgradeUrl;
import com.wellano.android.solomo.app.SolomoApi.SolomoApiSessionLoginRequest;
import com.wellano.android.solomo.app.SolomoApi.SolomoApiSessionLogoutRequest;
import com.wellano.android.solomo.app.SolomoApi.SolomoApiUserRequest;
import com.wellano.android.solomo.app.SolomoApi.SolomoApiUserShow;
import com.wellano.android.solomo.app.SolomoApi.SolomoSessionInfo;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class UserAccountService extends IntentService
{
    /**
     * Page size onHandleIntent falls back to when a get-user-details intent carries no PARAM_LIMIT
     * extra. It is public, so other code can read it as well.
     */
    public static final int USER_RESOURCE_DEFAULT_PAGE_SIZE = 4;
    /**
     * Offset used when PARAM_OFFSET is absent. An offset of 0 makes handleActionGetUserDetails
     * replace the cached photo, business and rating arrays instead of appending to them.
     */
    public static final int USER_RESOURCE_DEFAULT_START_OFFSET = 0;

    /**
     * Each action string and extra key has to match exactly between a startAction method and the
     * branch of onHandleIntent that reads it. If only one side changes, the extra arrives as null,
     * or as the int or boolean default.
     */
    private static final String ACTION_NATIVE_LOGIN = "login";
    private static final String PARAM_EMAIL = "solomo.app.param.EMAIL";
    private static final String PARAM_PASSWORD = "solomo.app.param.PASSWORD";
    /**
     * The lat and lng keys are shared by all three login actions. The values travel as strings and
     * reach the login request unchanged.
     */
    private static final String PARAM_LATITUDE = "lat";
    private static final String PARAM_LONGITUDE = "lng";

    // DIGITS
    private static final String ACTION_DIGITS_LOGIN = "digitslogin";
    /**
     * PARAM_DG_ID, PARAM_DG_TOKEN and PARAM_DG_EXPIRES_AT use the same strings as their PARAM_FB_
     * counterparts. They cannot collide because each login builds its own Intent with its own
     * action.
     */
    private static final String PARAM_DG_ID = "uid";
    private static final String PARAM_DG_TOKEN = "token";
    private static final String PARAM_DG_EXPIRES_AT = "expires_at";
    private static final String PARAM_DG_PHONE = "phone_number";
    private static final String PARAM_DG_NAME = "name";
    private static final String PARAM_DG_IMAGE = "image";
    private static final String PARAM_DG_EMAIL = "email";
    private static final String PARAM_DG_PASSWORD = "password";

    // FACEBOOK
    private static final String ACTION_FACEBOOK_LOGIN = "fblogin";
    private static final String PARAM_FB_ID = "uid";
    private static final String PARAM_FB_TOKEN = "token";
    private static final String PARAM_FB_EXPIRES_AT = "expires_at";
    private static final String PARAM_FB_NAME = "name";
    private static final String PARAM_FB_PROFILE = "profile";
    private static final String PARAM_FB_EMAIL = "email";


    /**
     * Most account actions identify the caller by PARAM_USER_ID plus PARAM_TOKEN. The
     * favorite-list actions carry only the token, and the flag action carries neither.
     */
    private static final String ACTION_LOGOUT = "logout";
    private static final String PARAM_USER_ID = "solomo.app.param.USER_ID";
    private static final String PARAM_TOKEN = "solomo.app.param.TOKEN";

    private static final String ACTION_CREATE_ACCOUNT = "solomo.app.action.create_account";
    private static final String PARAM_PHONE = "solomo.app.param.PHONE";
    private static final String PARAM_NAME = "solomo.app.param.NAME";
    private static final String PARAM_BIO = "solomo.app.param.BIO";

    private static final String ACTION_GET_USER_DETAILS = "ACTION_GET_USER_DETAILS";
    /**
     * PARAM_OTHER_USER_ID is also reused by the location action, where it may hold several user
     * ids joined by commas.
     */
    private static final String PARAM_OTHER_USER_ID = "solomo.app.param.OTHER";
    private static final String PARAM_OFFSET = "offset";
    private static final String PARAM_LIMIT = "limit";
    /**
     * The three profile actions send different field sets: the full edit, phone only, and bio and
     * phone with the notification settings. Only the full edit and settings variants use
     * presenter.
     */
    private static final String ACTION_UPDATE_PROFILE = "solomo.app.action.update_profile";
    private static final String ACTION_UPDATE_PROFILE_PHONE = "solomo.app.action.update_profile_phone";
    private static final String ACTION_UPDATE_PROFILE_SETTINGS = "solomo.app.action.update_profile_settings";
    private static final String PARAM_BIRTH = "birth";
    private static final String PARAM_INSTAGRAM = "instagram";
    private static final String PARAM_SNAPCHAT = "snapchat";

    /**
     * ACTION_ANALYTICS and PARAM_ANALYTICS are the same string, but one is used as the Intent
     * action and the other as an extra key, so they never clash.
     */
    private static final String ACTION_ANALYTICS = "analytics";
    private static final String ACTION_NONANON_ANALYTICS = "notanonymous_analytics";
    private static final String PARAM_ANALYTICS = "analytics";
    private static final String PARAM_FIELD1 = "field1";
    private static final String PARAM_FIELD2 = "field2";
    private static final String PARAM_LIKE_SETTING = "like_setting";
    private static final String PARAM_COMMENT_SETTING = "comment_setting";

    /**
     * PARAM_OBJECT_TYPE travels as an int. onHandleIntent reads it with
     * SolomoApiFlagEntityRequest.FLAG_OBJECT_TYPE_NONE as the default.
     */
    private static final String ACTION_FLAG_ENTITY = "flag_entity";
    private static final String PARAM_OBJECT_ID = "object_id";
    private static final String PARAM_OBJECT_TYPE = "object_type";

    /**
     * When a list action gets an OK reply, its handler stores the list JSON returned with it under
     * favorites_blob_v2 in the default preferences.
     */
    private static final String ACTION_FAVORITE_LIST_GET = "get_fave_list";
    private static final String ACTION_FAVORITE_LIST_CREATE = "create_fave_list";
    private static final String ACTION_FAVORITE_LIST_DELETE = "delete_fave_list";
    private static final String ACTION_FAVORITE_LIST_RENAME = "rename_fave_list";
    private static final String ACTION_FAVORITE_LIST_ADD_BIZ = "fave_list_add";
    private static final String ACTION_FAVORITE_LIST_UNFOLLOW = "fave_list_unfollow";
    private static final String ACTION_FAVORITE_LIST_FOLLOW = "fave_list_follow";
    private static final String ACTION_FAVORITE_LIST_REMOVE_BIZ = "fave_list_remove";
    /**
     * The list id and business id travel as strings and are passed to SolomoApiBizFaveListRequest
     * unchanged.
     */
    private static final String PARAM_FAVE_LIST_ID = "list_id";
    private static final String PARAM_FAVE_BIZ_ID = "biz_id";

    /**
     * Started by startActionCheckin and handled by handleActionCheckin, which also decides whether
     * stored photo journals go up with the request.
     */
    private static final String ACTION_CHECK_VERSION = "solomo.app.action.check_version";
    private static final String ACTION_GET_USER_LOCATION = "ACTION_GET_USER_LOCATION";
    /**
     * PARAM_CUSTOM is never sent to the server. It is only copied into the location event as
     * mCustom.
     */
    private static final String PARAM_CUSTOM = "custom";
    private static final String ACTION_GET_UPGRADE_URL = "get_upgrade_url";
    /**
     * Boolean extra read with a default of false when absent.
     */
    private static final String PARAM_CHECK_VERSION_BOOLEAN = "flag_check_version";

    private static final String ACTION_ADD_USER_CARD = "user_add_card";
    /**
     * PARAM_CARD carries the cardToken argument of both the add-card and delete-card starters.
     */
    private static final String PARAM_CARD = "card_token";
    private static final String PARAM_CARD_HOLDER = "card_holder";
    private static final String ACTION_DELETE_USER_CARD = "user_delete_card";
    private static final String ACTION_GET_USER_CARDS = "user_cards";
    private static final String ACTION_GET_USER_RESERVATIONS = "user_reservations";
    /**
     * PARAM_PAGE and PARAM_STATUS travel as strings. PARAM_BOOKING_STATUS travels as an int and
     * reads as 0 when absent.
     */
    private static final String PARAM_PAGE = "page";
    private static final String PARAM_STATUS = "status";
    private static final String ACTION_GET_RESERVATION = "reservations_details";
    private static final String PARAM_BOOKING_ID = "booking";
    private static final String PARAM_BOOKING_STATUS = "booking_status";
    private static final String ACTION_GET_USER_CREDIT = "user_credit";
    private static final String ACTION_ADD_NETWORKS = "user_networks";
    /**
     * Static callback shared between the calling thread and the worker thread. The full-profile
     * and settings starters overwrite it just before startService. handleActionUpdate and
     * handleActionUpdateSettings call onComplete on it after posting their event. If a second
     * update is started before the first is handled, both handlers use the presenter set by the
     * later call.
     */
    private static CallbackEditProfile presenter;


    /**
     * Every starter only builds an explicit Intent for this service and calls startService. The
     * work runs later on the worker thread, so the outcome reaches callers only through the event
     * the handler posts.
     */
    public static void startActionFlagEntity(Context context, String objectId,
                                             int objectType)
    {
        Intent intent = new Intent(context, UserAccountService.class);
        intent.setAction(ACTION_FLAG_ENTITY);
        intent.putExtra(PARAM_OBJECT_ID, objectId);
        intent.putExtra(PARAM_OBJECT_TYPE, objectType);
        context.startService(intent);
    }

    /**
     * checkVersionFlag is forwarded to SolomoApiGetBetaUpgradeUrl.execute. Depending on the reply,
     * the handler posts an upgrade-url event, a version-check event, both, or nothing.
     */
    public static void startActionGetUpgradeUrl(Context context,
                                                boolean checkVersionFlag)
    {
        Intent intent = new Intent(context, UserAccountService.class);
        intent.setAction(ACTION_GET_UPGRADE_URL);
        intent.putExtra(PARAM_CHECK_VERSION_BOOLEAN, checkVersionFlag);
        context.startService(intent);
    }

    /**
     * The params argument is stored under PARAM_EMAIL and comes back as the first argument of
     * executeMi.
     */
    public static void startActionLogin(Context context, String params,
                                        String password, String lat, String lng)
    {
        Intent intent = new Intent(context, UserAccountService.class);
        intent.setAction(ACTION_NATIVE_LOGIN);
        intent.putExtra(PARAM_EMAIL, params);
        intent.putExtra(PARAM_PASSWORD, password);
        intent.putExtra(PARAM_LATITUDE, lat);
        intent.putExtra(PARAM_LONGITUDE, lng);
        context.startService(intent);
    }

    /**
     * Extras are stored by key, so argument order here does not need to match the handler's.
     * onHandleIntent reorders them into handleActionFacebookLogin's order: id, token, expiry,
     * name, profile, email, lat, lng.
     */
    public static void startActionFacebookLogin(Context context, String id,
                                                String token, String expires_at, String email, String name,
                                                String profile, String lat, String lng)
    {
        Intent intent = new Intent(context, UserAccountService.class);
        intent.setAction(ACTION_FACEBOOK_LOGIN);
        intent.putExtra(PARAM_FB_ID, id);
        intent.putExtra(PARAM_FB_TOKEN, token);
        intent.putExtra(PARAM_FB_EXPIRES_AT, expires_at);
        intent.putExtra(PARAM_FB_NAME, name);
        intent.putExtra(PARAM_FB_EMAIL, email);
        intent.putExtra(PARAM_FB_PROFILE, profile);
        intent.putExtra(PARAM_LATITUDE, lat);
        intent.putExtra(PARAM_LONGITUDE, lng);
        context.startService(intent);
    }

    /**
     * Same shape as the other login starters. The lat and lng strings come last and go under the
     * shared location keys.
     */
    public static void startActionDigitsLogin(Context context, String id,
                                                String token, String expires_at, String phone, String email,
                                                String name, String image,  String lat, String lng)
    {
        Intent intent = new Intent(context, UserAccountService.class);
        intent.setAction(ACTION_DIGITS_LOGIN);
        intent.putExtra(PARAM_DG_ID, id);
        intent.putExtra(PARAM_DG_TOKEN, token);
        intent.putExtra(PARAM_DG_EXPIRES_AT, expires_at);
        // The phone argument is stored under PARAM_DG_PASSWORD. onHandleIntent reads that key into
        // handleActionDigitsLogin's password parameter, and from there it reaches executeDigits in
        // that position.
        intent.putExtra(PARAM_DG_PASSWORD, phone);
        intent.putExtra(PARAM_DG_NAME, name);
        intent.putExtra(PARAM_DG_EMAIL, email);
        intent.putExtra(PARAM_DG_IMAGE, image);
        intent.putExtra(PARAM_LATITUDE, lat);
        intent.putExtra(PARAM_LONGITUDE, lng);
        context.startService(intent);
    }

    /**
     * The handler sends the stored location and, at most once every 12 hours, the photo journals,
     * then posts EventVersionCheckFinished.
     */
    public static void startActionCheckin(Context context, String user,
                                          String token)
    {
        Intent intent = new Intent(context, UserAccountService.class);
        intent.setAction(ACTION_CHECK_VERSION);
        intent.putExtra(PARAM_USER_ID, user);
        intent.putExtra(PARAM_TOKEN, token);
        context.startService(intent);
    }

    /**
     * inputOffset above 0 makes the handler append the fetched page to the arrays cached in
     * preferences. An offset of 0 replaces them. The limit is sent as given and also cached.
     */
    public static void startActionGetUserDetails(Context context, String user,
                                                 String token, String otherId, int inputOffset, int inputLimit)
    {
        Intent intent = new Intent(context, UserAccountService.class);
        intent.setAction(ACTION_GET_USER_DETAILS);
        intent.putExtra(PARAM_USER_ID, user);
        intent.putExtra(PARAM_TOKEN, token);
        intent.putExtra(PARAM_OTHER_USER_ID, otherId);
        intent.putExtra(PARAM_OFFSET, inputOffset);
        intent.putExtra(PARAM_LIMIT, inputLimit);
        context.startService(intent);
    }

    /**
     * The handler clears the local session and personal data whatever the server replies.
     */
    public static void startActionLogout(Context context, String user,
                                         String token)
    {
        Intent intent = new Intent(context, UserAccountService.class);
        intent.setAction(ACTION_LOGOUT);
        intent.putExtra(PARAM_USER_ID, user);
        intent.putExtra(PARAM_TOKEN, token);
        context.startService(intent);
    }

    /**
     * No token or location is sent. A successful reply is saved as the new session, replacing any
     * previous one.
     */
    public static void startActionCreateAccount(Context context, String email,
                                                String password, String phone, String name, String bio)
    {
        Intent intent = new Intent(context, UserAccountService.class);
        intent.setAction(ACTION_CREATE_ACCOUNT);
        intent.putExtra(PARAM_EMAIL, email);
        intent.putExtra(PARAM_PASSWORD, password);
        intent.putExtra(PARAM_NAME, name);
        intent.putExtra(PARAM_PHONE, phone);
        intent.putExtra(PARAM_BIO, bio);
        context.startService(intent);
    }

    /**
     * This overload sends only the phone and leaves presenter untouched. Its handler does not call
     * presenter.
     */
    public static void startActionUpdateProfile(Context context, String user,
                                                String token, String phone)
    {
        Intent intent = new Intent(context, UserAccountService.class);
        intent.setAction(ACTION_UPDATE_PROFILE_PHONE);
        intent.putExtra(PARAM_USER_ID, user);
        intent.putExtra(PARAM_TOKEN, token);
        intent.putExtra(PARAM_PHONE, phone);
        context.startService(intent);
    }

    /**
     * presenter is set before startService, so it is in place by the time the worker thread runs
     * handleActionUpdate. That handler calls onComplete on every path.
     */
    public static void startActionUpdateProfile(Context context, String user,
                                                String token, String name, String bio, String phone,
                                                String birthdate, String instagram, String snap, CallbackEditProfile presenter2)
    {
        Intent intent = new Intent(context, UserAccountService.class);
        intent.setAction(ACTION_UPDATE_PROFILE);
        intent.putExtra(PARAM_USER_ID, user);
        intent.putExtra(PARAM_TOKEN, token);
        intent.putExtra(PARAM_NAME, name);
        intent.putExtra(PARAM_BIO, bio);
        intent.putExtra(PARAM_PHONE, phone);
        intent.putExtra(PARAM_BIRTH, birthdate);
        intent.putExtra(PARAM_INSTAGRAM, instagram);
        intent.putExtra(PARAM_SNAPCHAT, snap);
        presenter = presenter2;
        context.startService(intent);
    }


    /**
     * Follows the same presenter rule as the full overload. commentSetting and likeSetting travel
     * as strings and are passed to executeUpdate unchanged.
     */
    public static void startActionUpdateProfile(Context context, String user,
                                                String token, String bio, String phone,
                                                String commentSetting, String likeSetting, CallbackEditProfile presenter2)
    {
        Intent intent = new Intent(context, UserAccountService.class);
        intent.setAction(ACTION_UPDATE_PROFILE_SETTINGS);
        intent.putExtra(PARAM_USER_ID, user);
        intent.putExtra(PARAM_TOKEN, token);
        intent.putExtra(PARAM_BIO, bio);
        intent.putExtra(PARAM_PHONE, phone);
        intent.putExtra(PARAM_COMMENT_SETTING, commentSetting);
        intent.putExtra(PARAM_LIKE_SETTING, likeSetting);
        presenter = presenter2;
        context.startService(intent);
    }


    /**
     * Fire and forget. The handler only logs the reply and posts no event.
     */
    public static void startActionAnalytics(Context context, String user,
                                            String token, String analytic, String field1, String field2)
    {
        Intent intent = new Intent(context, UserAccountService.class);
        intent.setAction(ACTION_ANALYTICS);
        intent.putExtra(PARAM_USER_ID, user);
        intent.putExtra(PARAM_TOKEN, token);
        intent.putExtra(PARAM_ANALYTICS, analytic);
        intent.putExtra(PARAM_FIELD1, field1);
        intent.putExtra(PARAM_FIELD2, field2);
        context.startService(intent);
    }

    /**
     * No token is stored. The handler passes null for the token and both fields, and true as the
     * last flag of execute.
     */
    public static void startActionDeviceAnalytics(Context context, String user,
                                                  String analytic)
    {
        Intent intent = new Intent(context, UserAccountService.class);
        intent.setAction(ACTION_NONANON_ANALYTICS);
        intent.putExtra(PARAM_USER_ID, user);
        intent.putExtra(PARAM_ANALYTICS, analytic);
        context.startService(intent);
    }

    /**
     * Only the token is sent. On OK the handler stores both the favorites and followed arrays in
     * preferences.
     */
    public static void startActionFaveListGet(Context context, String token)
    {
        Intent intent = new Intent(context, UserAccountService.class);
        intent.setAction(ACTION_FAVORITE_LIST_GET);
        intent.putExtra(PARAM_TOKEN, token);
        context.startService(intent);
    }

    /**
     * On OK the handler reports the new list id and this name, and stores the returned list under
     * favorites_blob_v2.
     */
    public static void startActionFaveListCreate(Context context, String token,
                                                 String listName)
    {
        Intent intent = new Intent(context, UserAccountService.class);
        intent.setAction(ACTION_FAVORITE_LIST_CREATE);
        intent.putExtra(PARAM_TOKEN, token);
        intent.putExtra(PARAM_NAME, listName);
        context.startService(intent);
    }

    /**
     * The handler puts listId into the event before calling the server, so listeners get it even
     * when the delete fails.
     */
    public static void startActionFaveListDelete(Context context, String token,
                                                 String listId)
    {
        Intent intent = new Intent(context, UserAccountService.class);
        intent.setAction(ACTION_FAVORITE_LIST_DELETE);
        intent.putExtra(PARAM_TOKEN, token);
        intent.putExtra(PARAM_FAVE_LIST_ID, listId);
        context.startService(intent);
    }

    /**
     * On OK the returned list JSON overwrites favorites_blob_v2. No name is echoed in the event.
     */
    public static void startActionFaveListRename(Context context, String token,
                                                 String listId, String listName)
    {
        Intent intent = new Intent(context, UserAccountService.class);
        intent.setAction(ACTION_FAVORITE_LIST_RENAME);
        intent.putExtra(PARAM_TOKEN, token);
        intent.putExtra(PARAM_NAME, listName);
        intent.putExtra(PARAM_FAVE_LIST_ID, listId);
        context.startService(intent);
    }

    /**
     * Success needs both an OK result and a new_favorite key in the reply. Only then is bizId
     * echoed in the event.
     */
    public static void startActionFaveListAddBiz(Context context, String token,
                                                 String listId, String bizId)
    {
        Intent intent = new Intent(context, UserAccountService.class);
        intent.setAction(ACTION_FAVORITE_LIST_ADD_BIZ);
        intent.putExtra(PARAM_TOKEN, token);
        intent.putExtra(PARAM_FAVE_LIST_ID, listId);
        intent.putExtra(PARAM_FAVE_BIZ_ID, bizId);
        context.startService(intent);
    }

    /**
     * On OK the handler sets mOKFlag on its event and stores the returned list.
     */
    public static void startActionFaveListRemoveBiz(Context context,
                                                    String token, String listId, String bizId)
    {
        Intent intent = new Intent(context, UserAccountService.class);
        intent.setAction(ACTION_FAVORITE_LIST_REMOVE_BIZ);
        intent.putExtra(PARAM_TOKEN, token);
        intent.putExtra(PARAM_FAVE_BIZ_ID, bizId);
        intent.putExtra(PARAM_FAVE_LIST_ID, listId);
        context.startService(intent);
    }

    /**
     * The reply decides two flags. OK sets mFlagOK, and any other result value sets mFollowing
     * instead.
     */
    public static void startActionFaveListFollow(Context context, String token,
                                                 String listId)
    {
        Intent intent = new Intent(context, UserAccountService.class);
        intent.setAction(ACTION_FAVORITE_LIST_FOLLOW);
        intent.putExtra(PARAM_TOKEN, token);
        intent.putExtra(PARAM_FAVE_LIST_ID, listId);
        context.startService(intent);
    }

    /**
     * Only mFlagOK is reported. A null reply or one without a result leaves it false.
     */
    public static void startActionFaveListUnfollow(Context context,
                                                   String token, String listId)
    {
        Intent intent = new Intent(context, UserAccountService.class);
        intent.setAction(ACTION_FAVORITE_LIST_UNFOLLOW);
        intent.putExtra(PARAM_TOKEN, token);
        intent.putExtra(PARAM_FAVE_LIST_ID, listId);
        context.startService(intent);
    }

    /**
     * userId may hold one id or several joined by commas. The handler then expects either a
     * location_hash keyed by id or a single lat and lng pair.
     */
    public static void startActionGetUserLocation(Context context,
                                                  String requestingUserId, String token, String userId,
                                                  String custom)
    {
        Intent intent = new Intent(context, UserAccountService.class);
        intent.setAction(ACTION_GET_USER_LOCATION);
        intent.putExtra(PARAM_USER_ID, requestingUserId);
        intent.putExtra(PARAM_TOKEN, token);
        intent.putExtra(PARAM_OTHER_USER_ID, userId);
        intent.putExtra(PARAM_CUSTOM, custom);
        context.startService(intent);
    }

    /**
     * The handler passes the user, the token, a fixed "1", the card token and the holder name to
     * SolomoApiUserShow.addCard.
     */
    public static void startActionAddCard(Context context, String user,
                                          String token, String cardToken, String cardHolder)
    {
        Intent intent = new Intent(context, UserAccountService.class);
        intent.setAction(ACTION_ADD_USER_CARD);
        intent.putExtra(PARAM_USER_ID, user);
        intent.putExtra(PARAM_TOKEN, token);
        intent.putExtra(PARAM_CARD, cardToken);
        intent.putExtra(PARAM_CARD_HOLDER, cardHolder);
        context.startService(intent);
    }

    /**
     * On failure the handler reports the server message, or a fixed fallback text when the reply
     * has none.
     */
    public static void startActionDeleteCard(Context context, String user,
                                             String token, String cardToken)
    {
        Intent intent = new Intent(context, UserAccountService.class);
        intent.setAction(ACTION_DELETE_USER_CARD);
        intent.putExtra(PARAM_USER_ID, user);
        intent.putExtra(PARAM_TOKEN, token);
        intent.putExtra(PARAM_CARD, cardToken);
        context.startService(intent);
    }

    /**
     * On success the handler builds ModelCard objects from an index-keyed collection in the reply.
     */
    public static void startActionGetUserCards(Context context, String user,
                                               String token)
    {
        Intent intent = new Intent(context, UserAccountService.class);
        intent.setAction(ACTION_GET_USER_CARDS);
        intent.putExtra(PARAM_USER_ID, user);
        intent.putExtra(PARAM_TOKEN, token);
        context.startService(intent);
    }

    /**
     * status and page are strings passed straight to getReservations. The reply's total and the
     * parsed page come back in the event.
     */
    public static void startActionGetUserReservations(Context context,
                                                      String user, String token, String status, String page)
    {
        Intent intent = new Intent(context, UserAccountService.class);
        intent.setAction(ACTION_GET_USER_RESERVATIONS);
        intent.putExtra(PARAM_USER_ID, user);
        intent.putExtra(PARAM_TOKEN, token);
        intent.putExtra(PARAM_STATUS, status);
        intent.putExtra(PARAM_PAGE, page);
        context.startService(intent);
    }

    /**
     * The status int is not sent to the server. It goes to the ModelReservationHistory constructor
     * together with the returned booking object.
     */
    public static void startActionGetReservationDetails(Context context,
                                                        String user, String token, String booking, int status)
    {
        Intent intent = new Intent(context, UserAccountService.class);
        intent.setAction(ACTION_GET_RESERVATION);
        intent.putExtra(PARAM_USER_ID, user);
        intent.putExtra(PARAM_TOKEN, token);
        intent.putExtra(PARAM_BOOKING_ID, booking);
        intent.putExtra(PARAM_BOOKING_STATUS, status);
        context.startService(intent);
    }

    /**
     * The credit total arrives as a double read from the reply's object field.
     */
    public static void startActionGetUserCredits(Context context, String user,
                                                 String token)
    {
        Intent intent = new Intent(context, UserAccountService.class);
        intent.setAction(ACTION_GET_USER_CREDIT);
        intent.putExtra(PARAM_USER_ID, user);
        intent.putExtra(PARAM_TOKEN, token);
        context.startService(intent);
    }


    /**
     * Handled by handleUpdateUserNetworks. Unlike the full profile update, nothing is written to
     * preferences.
     */
    public static void startActionAddUserNetworks(Context context, String user,
                                                  String token, String instagram, String snapchat)
    {
        Intent intent = new Intent(context, UserAccountService.class);
        intent.setAction(ACTION_ADD_NETWORKS);
        intent.putExtra(PARAM_USER_ID, user);
        intent.putExtra(PARAM_TOKEN, token);
        intent.putExtra(PARAM_INSTAGRAM, instagram);
        intent.putExtra(PARAM_SNAPCHAT, snapchat);
        context.startService(intent);
    }



    /**
     * The name passed to IntentService becomes the name of its worker thread.
     */
    public UserAccountService()
    {
        super("SessionService");
    }

    /**
     * IntentService calls this on one worker thread, one intent at a time in arrival order. The
     * handlers can therefore block on network calls and never overlap with each other.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A null intent is skipped. An action that matches no branch is dropped without posting
        // any event.
        if (intent != null)
        {
            final String action = intent.getAction();
            // Each branch reads extras by the keys its starter wrote. A missing string extra comes
            // back as null and is passed on as such.
            if (ACTION_NATIVE_LOGIN.equals(action))
            {
                final String param1 = intent.getStringExtra(PARAM_EMAIL);
                final String param2 = intent.getStringExtra(PARAM_PASSWORD);
                final String param3 = intent.getStringExtra(PARAM_LATITUDE);
                final String param4 = intent.getStringExtra(PARAM_LONGITUDE);
                handleActionNativeLogin(param1, param2, param3, param4);
            } else if (ACTION_FACEBOOK_LOGIN.equals(action))
            {
                // Keys are read in a different order from the starter's. handleActionFacebookLogin
                // expects name, then profile, then email.
                final String param1 = intent.getStringExtra(PARAM_FB_ID);
                final String param2 = intent.getStringExtra(PARAM_FB_TOKEN);
                final String param25 = intent
                        .getStringExtra(PARAM_FB_EXPIRES_AT);
                final String param3 = intent.getStringExtra(PARAM_FB_NAME);
                final String param4 = intent.getStringExtra(PARAM_FB_PROFILE);
                final String param5 = intent.getStringExtra(PARAM_FB_EMAIL);
                final String param6 = intent.getStringExtra(PARAM_LATITUDE);
                final String param7 = intent.getStringExtra(PARAM_LONGITUDE);
                handleActionFacebookLogin(param1, param2, param25, param3,
                        param4, param5, param6, param7);
            }
            else if (ACTION_DIGITS_LOGIN.equals(action))
            {
                final String param1 = intent.getStringExtra(PARAM_DG_ID);
                final String param2 = intent.getStringExtra(PARAM_DG_TOKEN);
                final String param25 = intent
                        .getStringExtra(PARAM_DG_EXPIRES_AT);
                final String param3 = intent.getStringExtra(PARAM_DG_NAME);
                final String param4 = intent.getStringExtra(PARAM_DG_IMAGE);
                // This holds the value startActionDigitsLogin stored from its phone argument.
                final String param5 = intent.getStringExtra(PARAM_DG_PASSWORD);
                final String param6 = intent.getStringExtra(PARAM_DG_EMAIL);
                final String param7 = intent.getStringExtra(PARAM_LATITUDE);
                final String param8 = intent.getStringExtra(PARAM_LONGITUDE);
                handleActionDigitsLogin(param1, param2, param25, param3,
                        param4, param5, param6, param7, param8);
            }
            else if (ACTION_CREATE_ACCOUNT.equals(action))
            {
                final String param1 = intent.getStringExtra(PARAM_EMAIL);
                final String param2 = intent.getStringExtra(PARAM_PASSWORD);
                final String param3 = intent.getStringExtra(PARAM_PHONE);
                final String param4 = intent.getStringExtra(PARAM_NAME);
                final String param5 = intent.getStringExtra(PARAM_BIO);
                handleActionCreateAccount(param1, param2, param3, param4,
                        param5);
            } else if (ACTION_LOGOUT.equals(action))
            {
                final String param1 = intent.getStringExtra(PARAM_USER_ID);
                final String param2 = intent.getStringExtra(PARAM_TOKEN);
                handleActionLogout(param1, param2);
            } else if (ACTION_UPDATE_PROFILE.equals(action))
            {
                // The order matters here. handleActionUpdate takes bio, phone, name, birthdate,
                // instagram, snapchat, and param3 to param8 are read in exactly that order.
                final String param1 = intent.getStringExtra(PARAM_USER_ID);
                final String param2 = intent.getStringExtra(PARAM_TOKEN);
                final String param3 = intent.getStringExtra(PARAM_BIO);
                final String param4 = intent.getStringExtra(PARAM_PHONE);
                final String param5 = intent.getStringExtra(PARAM_NAME);
                final String param6 = intent.getStringExtra(PARAM_BIRTH);
                final String param7 = intent.getStringExtra(PARAM_INSTAGRAM);
                final String param8 = intent.getStringExtra(PARAM_SNAPCHAT);
                handleActionUpdate(param1, param2, param3, param4, param5,
                        param6, param7, param8);
            } else if (ACTION_UPDATE_PROFILE_PHONE.equals(action))
            {
                final String param1 = intent.getStringExtra(PARAM_USER_ID);
                final String param2 = intent.getStringExtra(PARAM_TOKEN);
                final String param4 = intent.getStringExtra(PARAM_PHONE);
                handleActionUpdatePhone(param1, param2, param4);
            } else if (ACTION_UPDATE_PROFILE_SETTINGS.equals(action))
            {
                // Bio, phone and the two setting strings are read in the order
                // handleActionUpdateSettings takes them.
                final String param1 = intent.getStringExtra(PARAM_USER_ID);
                final String param2 = intent.getStringExtra(PARAM_TOKEN);
                final String param3 = intent.getStringExtra(PARAM_BIO);
                final String param4 = intent.getStringExtra(PARAM_PHONE);
                final String param5 = intent.getStringExtra(PARAM_COMMENT_SETTING);
                final String param6 = intent.getStringExtra(PARAM_LIKE_SETTING);
                handleActionUpdateSettings(param1, param2, param3, param4, param5, param6);
            } else if (ACTION_CHECK_VERSION.equals(action))
            {
                final String param1 = intent.getStringExtra(PARAM_USER_ID);
                final String param2 = intent.getStringExtra(PARAM_TOKEN);
                handleActionCheckin(param1, param2);
            } else if (ACTION_GET_USER_DETAILS.equals(action))
            {
                final String param1 = intent.getStringExtra(PARAM_USER_ID);
                final String param2 = intent.getStringExtra(PARAM_TOKEN);
                final String param3 = intent
                        .getStringExtra(PARAM_OTHER_USER_ID);
                // The defaults apply only when the starter never put the extra. An explicit 0
                // offset is honored.
                final int offset = intent.getIntExtra(PARAM_OFFSET,
                        USER_RESOURCE_DEFAULT_START_OFFSET);
                final int limit = intent.getIntExtra(PARAM_LIMIT,
                        USER_RESOURCE_DEFAULT_PAGE_SIZE);
                handleActionGetUserDetails(param1, param2, param3, offset, limit);
            } else if (ACTION_ANALYTICS.equals(action))
            {
                final String param1 = intent.getStringExtra(PARAM_USER_ID);
                final String param2 = intent.getStringExtra(PARAM_TOKEN);
                final String param3 = intent.getStringExtra(PARAM_ANALYTICS);
                final String param4 = intent.getStringExtra(PARAM_FIELD1);
                final String param5 = intent.getStringExtra(PARAM_FIELD2);
                handleActionRegisterAnalytics(param1, param2, param3, param4,
                        param5);
            } else if (ACTION_NONANON_ANALYTICS.equals(action))
            {
                final String param1 = intent.getStringExtra(PARAM_USER_ID);
                final String param2 = intent.getStringExtra(PARAM_ANALYTICS);
                handleActionRegisterDeviceAnalytics(param1, param2);
            } else if (ACTION_GET_UPGRADE_URL.equals(action))
            {
                // Missing flag reads as false.
                final boolean checkVersion = intent.getBooleanExtra(
                        PARAM_CHECK_VERSION_BOOLEAN, false);
                handleActionGetUpgradeUrl(checkVersion);
            } else if (ACTION_FLAG_ENTITY.equals(action))
            {
                final String param1 = intent.getStringExtra(PARAM_OBJECT_ID);
                // A missing type reads as FLAG_OBJECT_TYPE_NONE and is still sent with the flag
                // request.
                final int objectType = intent.getIntExtra(PARAM_OBJECT_TYPE,
                        SolomoApiFlagEntityRequest.FLAG_OBJECT_TYPE_NONE);
                handleActionFlagObject(param1, objectType);
            } else if (ACTION_FAVORITE_LIST_GET.equals(action))
            {
                final String param1 = intent.getStringExtra(PARAM_TOKEN);
                handleActionFaveListGet(param1);
            } else if (ACTION_FAVORITE_LIST_CREATE.equals(action))
            {
                final String param1 = intent.getStringExtra(PARAM_TOKEN);
                final String param2 = intent.getStringExtra(PARAM_NAME);
                handleActionFaveListCreate(param1, param2);
            } else if (ACTION_FAVORITE_LIST_DELETE.equals(action))
            {
                final String param1 = intent.getStringExtra(PARAM_TOKEN);
                final String param2 = intent.getStringExtra(PARAM_FAVE_LIST_ID);
                handleActionFaveListDestroy(param1, param2);
            } else if (ACTION_FAVORITE_LIST_RENAME.equals(action))
            {
                final String param1 = intent.getStringExtra(PARAM_TOKEN);
                final String param2 = intent.getStringExtra(PARAM_FAVE_LIST_ID);
                final String param3 = intent.getStringExtra(PARAM_NAME);
                handleActionFaveListRename(param1, param2, param3);
            } else if (ACTION_FAVORITE_LIST_ADD_BIZ.equals(action))
            {
                final String param1 = intent.getStringExtra(PARAM_TOKEN);
                final String param2 = intent.getStringExtra(PARAM_FAVE_LIST_ID);
                final String param3 = intent.getStringExtra(PARAM_FAVE_BIZ_ID);
                handleActionFaveListAddBiz(param1, param2, param3);
            } else if (ACTION_FAVORITE_LIST_REMOVE_BIZ.equals(action))
            {
                final String param1 = intent.getStringExtra(PARAM_TOKEN);
                final String param2 = intent.getStringExtra(PARAM_FAVE_LIST_ID);
                final String param3 = intent.getStringExtra(PARAM_FAVE_BIZ_ID);
                handleActionFaveListRemoveBiz(param1, param2, param3);
            } else if (ACTION_FAVORITE_LIST_FOLLOW.equals(action))
            {
                final String param1 = intent.getStringExtra(PARAM_TOKEN);
                final String param2 = intent.getStringExtra(PARAM_FAVE_LIST_ID);
                handleActionFaveListFollow(param1, param2);
            } else if (ACTION_FAVORITE_LIST_UNFOLLOW.equals(action))
            {
                final String param1 = intent.getStringExtra(PARAM_TOKEN);
                final String param2 = intent.getStringExtra(PARAM_FAVE_LIST_ID);
                handleActionFaveListUnfollow(param1, param2);
            } else if (ACTION_GET_USER_LOCATION.equals(action))
            {
                // param1 is the token and param2 the user id, and the call passes them as (user,
                // token). The card, reservation, credit and network branches below follow the same
                // pattern.
                final String param1 = intent.getStringExtra(PARAM_TOKEN);
                final String param2 = intent.getStringExtra(PARAM_USER_ID);
                final String param3 = intent
                        .getStringExtra(PARAM_OTHER_USER_ID);
                final String param4 = intent.getStringExtra(PARAM_CUSTOM);
                handleActionGetUserLocation(param2, param1, param3, param4);
            } else if (ACTION_GET_USER_CARDS.equals(action))
            {
                final String param1 = intent.getStringExtra(PARAM_TOKEN);
                final String param2 = intent.getStringExtra(PARAM_USER_ID);
                handleGetUserCards(param2, param1);
            } else if (ACTION_ADD_USER_CARD.equals(action))
            {
                final String param1 = intent.getStringExtra(PARAM_TOKEN);
                final String param2 = intent.getStringExtra(PARAM_USER_ID);
                final String param3 = intent.getStringExtra(PARAM_CARD);
                final String param4 = intent.getStringExtra(PARAM_CARD_HOLDER);
                handleAddCard(param2, param1, param3, param4);
            } else if (ACTION_DELETE_USER_CARD.equals(action))
            {
                final String param1 = intent.getStringExtra(PARAM_TOKEN);
                final String param2 = intent.getStringExtra(PARAM_USER_ID);
                final String param3 = intent.getStringExtra(PARAM_CARD);
                handleDeleteCard(param2, param1, param3);
            } else if (ACTION_GET_USER_RESERVATIONS.equals(action))
            {
                final String param1 = intent.getStringExtra(PARAM_TOKEN);
                final String param2 = intent.getStringExtra(PARAM_USER_ID);
                final String param3 = intent.getStringExtra(PARAM_STATUS);
                final String param4 = intent.getStringExtra(PARAM_PAGE);
                handleGetUserReservations(param2, param1, param3, param4);
            } else if (ACTION_GET_RESERVATION.equals(action))
            {
                final String param1 = intent.getStringExtra(PARAM_TOKEN);
                final String param2 = intent.getStringExtra(PARAM_USER_ID);
                final String param3 = intent.getStringExtra(PARAM_BOOKING_ID);
                // A missing booking status reads as 0.
                final int param4 = intent.getIntExtra(PARAM_BOOKING_STATUS, 0);
                handleGetReservationDetails(param2, param1, param3, param4);
            } else if (ACTION_GET_USER_CREDIT.equals(action))
            {
                final String param1 = intent.getStringExtra(PARAM_TOKEN);
                final String param2 = intent.getStringExtra(PARAM_USER_ID);
                handleGetUserCredits(param2, param1);
            }
            else if (ACTION_ADD_NETWORKS.equals(action))
            {
                final String param1 = intent.getStringExtra(PARAM_TOKEN);
                final String param2 = intent.getStringExtra(PARAM_USER_ID);
                final String param3 = intent.getStringExtra(PARAM_INSTAGRAM);
                final String param4 = intent.getStringExtra(PARAM_SNAPCHAT);
                handleUpdateUserNetworks(param2, param1, param3,param4);
            }
        }
    }

    /**
     * Phone-only update. On an OK reply the phone is stored, and username and bio are taken from
     * the returned user object. mFlagOK becomes true only when that object has a bio. Server
     * errors are joined with commas into mErrors. No presenter call happens here.
     */
    private void handleActionUpdatePhone(String user, String token, String phone)
    {
        SolomoApiUserRequest userRequest = new SolomoApiUserRequest();
        // A null reply skips all parsing, and the event posts with mFlagOK false.
        JSONObject JSONUpdate = userRequest.executeUpdate(user, token, phone);

        EventUpdateProfileFinished eventUpdateFinished = new EventUpdateProfileFinished();
        eventUpdateFinished.mFlagOk = false;
        if (JSONUpdate != null)
        {
            if (JSONUpdate.has("result"))
            {
                try
                {
                    String result = JSONUpdate.getString("result");
                    if (result.equals("OK"))
                    {

                        // getJSONObject throws if user is missing. Control then jumps to the catch
                        // before any preference is written.
                        JSONObject jsonUser = JSONUpdate.getJSONObject("user");
                        String username = "";
                        String bio = "";
                        if (jsonUser.has("bio"))
                        {
                            // SUCCESS
                            eventUpdateFinished.mFlagOk = true;
                            username = jsonUser.getString("name");
                            bio = jsonUser.getString("bio");
                            Log.d("PROFILE", "eventUpdateFinished true");
                        }
                        // This write runs for every OK reply, even when mFlagOK stayed false. In
                        // that case username and bio are stored as empty strings.
                        PreferenceManager.getDefaultSharedPreferences(
                                getApplicationContext()).edit()
                                .putString("phone", phone)
                                .putString("username", username)
                                .putString("bio", bio).commit();
                        // The server may return errors alongside OK. Entries are joined with
                        // commas, so ["a","b"] becomes "a,b". mErrors is set without clearing
                        // mFlagOK.
                        if(JSONUpdate.has("errors"))
                        {
                            JSONArray errorsArray = JSONUpdate.getJSONArray("errors");
                            if(errorsArray.length() > 0)
                            {
                                String errors = "";
                                int len = errorsArray.length();
                                for(int i = 0; i < len; i++)
                                {
                                    if(i > 0)
                                        errors += ",";
                                    errors += errorsArray.getString(i);
                                }
                                eventUpdateFinished.mErrors = errors;
                                Log.d("PROFILE", " error");
                            }
                        }

                    }
                } catch (Exception exc)
                {
                    exc.printStackTrace();
                    // The report starts a separate service. This handler carries on and still
                    // posts the event below.
                    ExceptionReportingService.startActionReport(
                            getApplicationContext(), this.getClass()
                                    .toString(), true);
                }
            }
        }
        Log.d("PROFILE", "eventBus Post ");
        // Posted on every path: null reply, non-OK result, exception or success.
        EventBus.getDefault().post(eventUpdateFinished);

    }

    /**
     * Sends bio, phone and the comment and like email settings. On an OK result, bio and phone are
     * stored; the name is not sent, so the stored one stays.
     */
    private void handleActionUpdateSettings(String user, String token, String bio, String phone,
                                            String commentSetting, String likeSetting)
    {
        SolomoApiUserRequest userRequest = new SolomoApiUserRequest();
        JSONObject JSONUpdate = userRequest.executeUpdate(user, token, bio, phone,
                commentSetting, likeSetting);

        EventUpdateProfileFinished eventUpdateFinished = new EventUpdateProfileFinished();
        // optString returns an empty string for a missing key, so a reply without result counts as
        // failure instead of throwing. A null reply short-circuits before optString runs.
        eventUpdateFinished.mFlagOk = JSONUpdate != null && "OK".equals(JSONUpdate.optString("result"));
        if (eventUpdateFinished.mFlagOk)
        {
            // commit writes synchronously, so the new phone and bio are already stored when
            // listeners receive the event.
            PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                    .putString("phone", phone)
                    .putString("bio", bio).commit();
        }
        EventBus.getDefault().post(eventUpdateFinished);
        // Runs after the post on every path. presenter has to have been set by the settings
        // starter before this intent reached the worker thread.
        presenter.onComplete();
    }

    /**
     * Updates name, bio, phone, birth and the network extras.
     */
    private void handleActionUpdate(String user, String token, String bio,
                                    String phone, String name, String birthdate, String instagram,
                                    String snapchat)
    {
        SolomoApiUserRequest userRequest = new SolomoApiUserRequest();
        // Arguments go in the order bio, phone, name, birthdate, instagram, snapchat, which
        // matches the parameters of this method.
        JSONObject JSONUpdate = userRequest.executeUpdate(user, token, bio,
                phone, name, birthdate, instagram, snapchat);

        EventUpdateProfileFinished eventUpdateFinished = new EventUpdateProfileFinished();
        eventUpdateFinished.mFlagOk = false;
        if (JSONUpdate != null)
        {
            if (JSONUpdate.has("result"))
            {
                try
                {
                    String result = JSONUpdate.getString("result");
                    if (result.equals("OK"))
                    {
                        JSONObject jsonUser = JSONUpdate.getJSONObject("user");
                        // A returned user object with a bio is the success test. Only then are all
                        // six profile fields written to preferences.
                        if (jsonUser.has("bio"))
                        {
                            // SUCCESS
                            eventUpdateFinished.mFlagOk = true;
                            Log.d("PROFILE", "eventUpdateFinished true");

                            // Update each piece of persistence needed here.
                            PreferenceManager.getDefaultSharedPreferences(
                                    getApplicationContext()).edit()
                                    .putString("phone", phone)
                                    .putString("username", name)
                                    .putString("birthdate", birthdate)
                                    .putString("instagram", instagram)
                                    .putString("snapchat", snapchat)
                                    .putString("bio", bio).commit();
                        }
                        // The local chat-user row for this user id, queried with type "User", is
                        // updated for every OK reply, whether or not the bio test passed.
                        SolomoChatUserTableAdapter adapter = new SolomoChatUserTableAdapter(
                                getApplicationContext());
                        SolomoChatUserTableAdapter.ChatUserCursor cursor = adapter
                                .queryChatUsers(user, "User");
                        if (cursor != null)
                        {
                            if (cursor.getCount() > 0)
                            {
                                // Only the first matching row is changed. Its name, bio and server
                                // phone are replaced and written back with insertOrUpdateChatUser.
                                cursor.moveToFirst();
                                ModelChatUser mcu = cursor.getModelChatUser();
                                mcu.setName(name);
                                mcu.setBio(bio);
                                mcu.setServerPhone(phone);
                                adapter.insertOrUpdateChatUser(mcu);
                                // Stores username again here, so the name reaches preferences
                                // whenever a chat-user row exists, even if the bio test above
                                // failed.
                                PreferenceManager
                                        .getDefaultSharedPreferences(
                                                getApplicationContext()).edit()
                                        .putString("username", name).commit();
                            }
                            // Closed whether or not the cursor had rows. An exception between
                            // query and close skips this line.
                            cursor.close();
                            Log.d("PROFILE", "userCursor true");
                        }

                        // The same comma join as in the phone-only handler. For example ["x"]
                        // becomes "x", and mErrors is set alongside mFlagOK.
                        if(JSONUpdate.has("errors"))
                        {
                            JSONArray errorsArray = JSONUpdate.getJSONArray("errors");
                            if(errorsArray.length() > 0)
                            {
                                String errors = "";
                                int len = errorsArray.length();
                                for(int i = 0; i < len; i++)
                                {
                                    if(i > 0)
                                        errors += ",";
                                    errors += errorsArray.getString(i);
                                }
                                eventUpdateFinished.mErrors = errors;
                                Log.d("PROFILE", " error");
                            }
                        }

                    }
                } catch (Exception exc)
                {
                    exc.printStackTrace();
                    ExceptionReportingService.startActionReport(
                            getApplicationContext(), this.getClass()
                                    .toString(), true);
                }
            }
        }
        Log.d("PROFILE", "eventBus Post ");
        EventBus.getDefault().post(eventUpdateFinished);
        // Called on every path after the post, including a null reply and a caught exception. It
        // relies on presenter having been set by the full-profile starter.
        presenter.onComplete();

    }

    /**
     * Native login. An OK result, compared case-insensitively, triggers clearPersonalDB and then
     * save of the reply as the session. mFlagOK reflects whether save returned true.
     */
    private void handleActionNativeLogin(String params, String password,
                                         String lat, String lng)
    {
        SolomoApiSessionLoginRequest loginRequest = new SolomoApiSessionLoginRequest();
        EventLoginFinished eventNativeLoginFinished = new EventLoginFinished();
        JSONObject JSONNativeLogin = loginRequest.executeMi(params, password,
                lat, lng);
        eventNativeLoginFinished.mFlagOK = false;
        try
        {
            // A null reply makes this line throw. The catch reports it and the finally still posts
            // the event with mFlagOK false.
            String resultString = JSONNativeLogin.getString("result");
            if (resultString != null
                    && resultString.equalsIgnoreCase("OK"))
            {
                SolomoSessionInfo sessionInfo = new SolomoSessionInfo();
                // clearPersonalDB runs before save, so if save then fails the earlier personal
                // data is already gone and mFlagOK stays false.
                sessionInfo.clearPersonalDB(this.getApplicationContext());
                if (sessionInfo.save(this.getApplicationContext(),
                        JSONNativeLogin))
                {
                    eventNativeLoginFinished.mFlagOK = true;
                }
            }
        } catch (Exception exc)
        {
            exc.printStackTrace();
            ExceptionReportingService.startActionReport(
                    getApplicationContext(), this.getClass().toString(),
                    true);

        } finally
        {
            // Posting inside finally sends exactly one event per attempt, on the success, failure
            // and exception paths alike.
            EventBus.getDefault().post(eventNativeLoginFinished);
        }
    }

    /**
     * Account creation. On OK the reply is saved as the new session, as in login. On any other
     * result the server's description, if present, goes to mMessage.
     */
    private void handleActionCreateAccount(String params, String password,
                                           String phone, String name, String bio)
    {
        EventUserAccountCreateFinished eventPayload = new EventUserAccountCreateFinished();
        eventPayload.mFlagOK = false;
        try
        {
            SolomoApiCreateAccountRequest CreateRequest = new SolomoApiCreateAccountRequest();
            // The arguments here are email, phone, name, password, bio, an order that differs from
            // this method's parameter list.
            JSONObject JSONNativeLogin = CreateRequest.execute(params, phone,
                    name, password, bio);
            if (JSONNativeLogin != null)
            {
                if (JSONNativeLogin.has("result"))
                {
                    if (JSONNativeLogin.getString("result").equals("OK"))
                    {
                        SolomoSessionInfo sessionInfo = new SolomoSessionInfo();
                        sessionInfo
                                .clearPersonalDB(this.getApplicationContext());
                        if (sessionInfo.save(this.getApplicationContext(),
                                JSONNativeLogin))
                            eventPayload.mFlagOK = true;
                    } else
                    {
                        // On a non-OK result mFlagOK stays false. mMessage is set only when the
                        // reply has a description.
                        if (JSONNativeLogin.has("description"))
                        {
                            eventPayload.mMessage = JSONNativeLogin
                                    .getString("description");
                        }
                    }
                }
            }
        } catch (Exception exc)
        {
            exc.printStackTrace();
            ExceptionReportingService.startActionReport(
                    getApplicationContext(), this.getClass().toString(),
                    true);
        }
        // Posted after the try, so the exception path still sends the event with mFlagOK false.
        EventBus.getDefault().post(eventPayload);
    }

    /**
     * Logout ignores the server reply. The stored session and the personal data are cleared
     * locally whatever happens on the network, then an EventLogoutFinished with no fields set is
     * posted.
     */
    private void handleActionLogout(String user, String token)
    {
        SolomoApiSessionLogoutRequest logoutRequest = new SolomoApiSessionLogoutRequest();
        logoutRequest.execute(user, token);
        SolomoSessionInfo sessionInfo = new SolomoSessionInfo();
        sessionInfo.clear(this.getApplicationContext());
        sessionInfo.clearPersonalDB(this.getApplicationContext());

        EventLogoutFinished eventPayload = new EventLogoutFinished();
        EventBus.getDefault().post(eventPayload);
    }

    /**
     * Returns true only when the reply's appaction equals "logout". In that case it sets
     * mShouldQuitApp and copies an optional description into mDisplayText. Any other appaction, a
     * missing key or a parse error returns false and leaves the event as it was. The caller
     * decides whether to post.
     */
    private boolean handleVersionCheck(JSONObject JSONResult,
                                       EventVersionCheckFinished eventVersionCheck)
    {

        try
        {
            if (JSONResult.has("appaction"))
            {
                if (JSONResult.getString("appaction").equals("logout"))
                {
                    if (JSONResult.has("description"))
                    {
                        eventVersionCheck.mDisplayText = JSONResult
                                .getString("description");
                    }
                    eventVersionCheck.mShouldQuitApp = true;
                    return true;
                }
            }
        } catch (Exception exc)
        {
            exc.printStackTrace();
            ExceptionReportingService.startActionReport(
                    getApplicationContext(), this.getClass().toString(),
                    true);
        }
        return false;

    }

    /**
     * Reads every photo-journal row into JSON objects and tracks the largest row id. For example,
     * rows with ids 3, 7 and 5 give highestId 7 and a three-element array. Null rows are skipped
     * but the cursor still advances. An exception stops the loop but keeps the rows already read,
     * because the cursor is closed after the catch. With no cursor or no rows the result is an
     * empty array text and 0.
     */
    Pair<String, Long> getPhotoJournals(Context context)
    {
        long highestId = 0;
        ArrayList<JSONObject> mJSONJournals = new ArrayList<JSONObject>();
        SolomoPhotoJournalTableAdapter adapter = new SolomoPhotoJournalTableAdapter(
                context);
        SolomoPhotoJournalTableAdapter.PhotoJournalCursor cursor = adapter
                .queryJournals();

        if (cursor != null)
        {
            try
            {
                // On an empty cursor moveToFirst returns false and getCount is 0, so the loop body
                // never runs.
                cursor.moveToFirst();
                for (int i = 0; i < cursor.getCount(); i++)
                {
                    ModelPhotoJournal mpj = cursor.getPhotoJournal();
                    if (mpj != null)
                    {
                        JSONObject obj = new JSONObject();
                        if (mpj.getId() > highestId)
                            highestId = mpj.getId();
                        obj.put("start", mpj.getStartTicks());
                        obj.put("end", mpj.getEndTicks());
                        obj.put("uuid", mpj.getUUID());
                        obj.put("send_status", mpj.getSendStatus());
                        obj.put("retry_count", mpj.getRetryCount());
                        // errors is added only when non-empty, so a journal without errors has no
                        // errors key rather than an empty one.
                        if (mpj.getCumulativeErrors() != null
                                && mpj.getCumulativeErrors().length() > 0)
                        {
                            obj.put("errors", mpj.getCumulativeErrors());
                        }
                        mJSONJournals.add(obj);
                    }
                    cursor.moveToNext();
                }
            } catch (Exception exc)
            {
                exc.printStackTrace();
            }
            cursor.close();
        }

        // ArrayList.toString joins each JSONObject's own JSON text inside brackets with comma
        // separators, so the first value is JSON array text.
        return new Pair<String, Long>(mJSONJournals.toString(), highestId);
    }

    /**
     * Check-in. Sends the stored location and, at most once every 12 hours, the photo journals. On
     * OK, journals up to the highest id read are deleted and the upload time recorded. On a non-OK
     * result handleVersionCheck may mark the app to quit. EventVersionCheckFinished is posted on
     * every path.
     */
    private void handleActionCheckin(String user, String token)
    {
        SolomoApiCheckinVersion versionCheck = new SolomoApiCheckinVersion();
        EventVersionCheckFinished eventVersionCheck = new EventVersionCheckFinished();
        JSONObject JSONResult;
        eventVersionCheck.mShouldQuitApp = false;

        // Whole seconds since the epoch, the same unit stored under mobile_stats_upload_last_v1.
        long nowTimestamp = System.currentTimeMillis() / 1000;
        // Defaults to 0 before any upload, so the first check-in always qualifies.
        long lastMobileStatsUpload = PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext())
                .getLong("mobile_stats_upload_last_v1", 0);

        String pubnubStats = null;
        String photoJournalsString = null;
        long highestId = 0;

        boolean flagSendMobileStats = false;
        // 60 * 60 * 12 = 43200 seconds. With a last upload at 1000, a check-in at 44201 differs by
        // 43201 and sends. One at 44200 differs by exactly 43200 and does not.
        if ((nowTimestamp - lastMobileStatsUpload) > (60 * 60 * 12))
        {
            // at most once every 12 hours
            flagSendMobileStats = true;
            Pair<String, Long> returnValue = getPhotoJournals(getApplicationContext());
            photoJournalsString = returnValue.first;
            if (photoJournalsString.length() == 0)
                photoJournalsString = null;
            // Remembered so that only rows read for this upload are deleted after the server
            // accepts it.
            highestId = returnValue.second;
        }
        // The latitude and longitude strings are read from preferences. When never stored they are
        // null and passed to execute as null.
        String latitude = PreferenceManager.getDefaultSharedPreferences(
                getApplicationContext()).getString("solomo.app.current_latitude",
                null);
        String longitude = PreferenceManager.getDefaultSharedPreferences(
                getApplicationContext()).getString("solomo.app.current_longitude",
                null);

        JSONResult = versionCheck.execute(user, token, latitude, longitude,
                pubnubStats, photoJournalsString);
        if (JSONResult != null)
        {
            if (JSONResult.has("result"))
            {
                try
                {
                    String resultString = JSONResult.getString("result");
                    if (!resultString.equals("OK"))
                    {
                        // The return value is not needed because the event is posted
                        // unconditionally below. mShouldQuitApp is true only for a logout
                        // appaction.
                        handleVersionCheck(JSONResult, eventVersionCheck);
                    } else
                    {
                        if (flagSendMobileStats)
                        {
                            // highestId of 0 means no journal row was read, so nothing is deleted.
                            if (highestId > 0)
                            {
                                SolomoPhotoJournalTableAdapter adapter = new SolomoPhotoJournalTableAdapter(
                                        getApplicationContext());
                                // Receives the highest journal id that went into this upload.
                                adapter.deleteNewerThan(highestId);
                                adapter.debugDumpEntireTable();
                            }
                            // The timestamp is recorded only after an OK reply. A null or failed
                            // reply leaves the old time, so the next check-in attempts the upload
                            // again.
                            PreferenceManager
                                    .getDefaultSharedPreferences(
                                            getApplicationContext()).edit()
                                    .putLong("mobile_stats_upload_last_v1",
                                            nowTimestamp).commit();
                        }
                    }
                } catch (Exception exc)
                {
                    exc.printStackTrace();
                    ExceptionReportingService.startActionReport(
                            getApplicationContext(), this.getClass()
                                    .toString(), true);
                }
            }
        }

        // We may need to quit the app at this point.
        EventBus.getDefault().post(eventVersionCheck);
    }

    /**
     * Fetches one page of another user's photos, businesses and ratings. It caches the arrays,
     * totals, offset and limit in preferences, and puts the totals, user object and two email
     * settings into the event. Any missing key throws, and the event posts with mFlagOK false.
     */
    private void handleActionGetUserDetails(String user, String token,
                                            String otherId, int inputOffset, int inputLimit)
    {
        SolomoApiUserShow userShow = new SolomoApiUserShow();
        EventGetUserDetailsFinished payload = new EventGetUserDetailsFinished();
        payload.mFlagOK = false;
        try
        {
            JSONObject JSONFullProfile = userShow.getFullProfile(user, token,
                    otherId, inputOffset, inputLimit);
            if (JSONFullProfile != null)
            {
                if (JSONFullProfile.has("result"))
                {
                    String result = JSONFullProfile.getString("result");
                    if (result.equals("OK"))
                    {
                        // All three arrays are required. Each getJSONArray throws if its key is
                        // absent, and that happens before anything is stored.
                        JSONArray jsonPhotos = JSONFullProfile
                                .getJSONArray("photos");
                        JSONArray jsonBusinesses = JSONFullProfile
                                .getJSONArray("businesses");
                        JSONArray jsonRatings = JSONFullProfile
                                .getJSONArray("ratings");
                        // Paging: an offset above 0 appends the new page to the arrays cached by
                        // the previous call. For example, 4 cached photos plus a page of 4 at
                        // offset 4 gives 8 stored photos. When nothing is cached, the new page is
                        // used alone.
                        if (inputOffset > 0)
                        {// concatenate previous result with current result
                            // set
                            // photos
                            String previousObject = PreferenceManager
                                    .getDefaultSharedPreferences(
                                            getApplicationContext()).getString(
                                            "user_photo_array", null);
                            if (previousObject != null)
                            {
                                // The cached array is parsed again and the new items are appended
                                // after it, so the stored order is oldest page first.
                                JSONArray freshArray = jsonPhotos;
                                jsonPhotos = new JSONArray(previousObject);
                                for (int i = 0; i < freshArray.length(); i++)
                                {
                                    JSONObject value = freshArray
                                            .getJSONObject(i);
                                    jsonPhotos.put(value);
                                }
                            }
                            // businesses
                            previousObject = PreferenceManager
                                    .getDefaultSharedPreferences(
                                            getApplicationContext()).getString(
                                            "user_biz_array", null);
                            // Businesses follow the same rule as photos, read from user_biz_array.
                            if (previousObject != null)
                            {
                                JSONArray freshArray = jsonBusinesses;
                                jsonBusinesses = new JSONArray(previousObject);
                                for (int i = 0; i < freshArray.length(); i++)
                                {
                                    JSONObject value = freshArray
                                            .getJSONObject(i);
                                    jsonBusinesses.put(value);
                                }
                            }
                            // ratings
                            previousObject = PreferenceManager
                                    .getDefaultSharedPreferences(
                                            getApplicationContext()).getString(
                                            "user_rating_array", null);
                            // Ratings follow the same rule, read from user_rating_array.
                            if (previousObject != null)
                            {
                                JSONArray freshArray = jsonRatings;
                                jsonRatings = new JSONArray(previousObject);
                                for (int i = 0; i < freshArray.length(); i++)
                                {
                                    JSONObject value = freshArray
                                            .getJSONObject(i);
                                    jsonRatings.put(value);
                                }
                            }
                        }
                        // saved_deals and redeemed_deals are read as strings and stored as given.
                        String deals_ids = JSONFullProfile
                                .getString("saved_deals");
                        String redeemed = JSONFullProfile
                                .getString("redeemed_deals");
                        // A single request pages all three lists, so the same offset and limit are
                        // stored for each. The totals are read with getString and parsed with
                        // Integer.valueOf, so a total that is neither a number nor numeric text
                        // throws here and nothing is stored.
                        PreferenceManager
                                .getDefaultSharedPreferences(
                                        getApplicationContext())
                                .edit()
                                .putString("saved_deals", deals_ids)
                                .putString("redeemed_deals", redeemed)
                                .putString("user_photo_array",
                                        jsonPhotos.toString())
                                .putString("user_biz_array",
                                        jsonBusinesses.toString())
                                .putString("user_rating_array",
                                        jsonRatings.toString())
                                .putInt("user_photo_offset", inputOffset)
                                .putInt("user_biz_offset", inputOffset)
                                .putInt("user_rating_offset", inputOffset)
                                .putInt("user_rating_limit", inputLimit)
                                .putInt("user_biz_limit", inputLimit)
                                .putInt("user_photo_limit", inputLimit)
                                .putInt(
                                        "user_photo_max",
                                        Integer.valueOf(JSONFullProfile
                                                .getString("photos_total")))
                                .putInt(
                                        "user_biz_max",
                                        Integer.valueOf(JSONFullProfile
                                                .getString("businesses_total")))
                                .putInt(
                                        "user_rating_max",
                                        Integer.valueOf(JSONFullProfile
                                                .getString("ratings_total"))).commit();

                        // The same totals are read again with getInt for the event. It accepts
                        // numbers or numeric strings.
                        payload.mBusinessesTotal = JSONFullProfile
                                .getInt("businesses_total");
                        payload.mPhotosTotal = JSONFullProfile
                                .getInt("photos_total");
                        payload.mRatingsTotal = JSONFullProfile
                                .getInt("ratings_total");
                        payload.mJSONUser = JSONFullProfile
                                .getJSONObject("user");
                        // The two settings are ints on the user object. A missing one throws after
                        // the preferences were already written, leaving mFlagOK false.
                        payload.mCommentEmailSetting = payload.mJSONUser.getInt("settings_comment_email_notifications");
                        payload.mLikeEmailSetting = payload.mJSONUser.getInt("settings_like_email_notifications");
                        payload.mFlagOK = true;
                    }
                }
            }
        } catch (Exception e)
        {
            e.printStackTrace();
            ExceptionReportingService.startActionReport(
                    getApplicationContext(), this.getClass().toString(),
                    true);
        }
        // Posted after the try, so failure and exception paths also produce an event.
        EventBus.getDefault().post(payload);
    }

    /**
     * Sends one analytics record with execute(token, user, analytic, field1, field2, false). The
     * reply is only logged and no event is posted.
     */
    private void handleActionRegisterAnalytics(String user, String token,
                                               String analytic, String field1, String field2)
    {
        SolomoApiGenericAnalytics apiCall = new SolomoApiGenericAnalytics();
        JSONObject response = apiCall.execute(token, user, analytic, field1,
                field2, false);
        if (response != null)
        {
            Log.i("test", response.toString());
        }
    }

    /**
     * Same call as above, but with no token or fields and true as the last flag. The reply is only
     * logged.
     */
    private void handleActionRegisterDeviceAnalytics(String user,
                                                     String analytic)
    {
        SolomoApiGenericAnalytics apiCall = new SolomoApiGenericAnalytics();
        JSONObject response = apiCall.execute(null, user, analytic, null, null,
                true);
        if (response != null)
        {
            Log.i("test", response.toString());
        }

    }

    /**
     * Fetches an upgrade URL. When present, it is stored under beta_upgrade_url and posted.
     * Separately, an appaction in the reply yields a version-check event, but only when
     * handleVersionCheck sees "logout". A null reply posts nothing.
     */
    private void handleActionGetUpgradeUrl(boolean checkVersion)
    {
        SolomoApiGetBetaUpgradeUrl apiCall = new SolomoApiGetBetaUpgradeUrl();
        JSONObject response = apiCall.execute(checkVersion);
        if (response != null)
        {
            if (response.has("url"))
            {
                EventGetBetaUpgradeUrlFinished eventUpgradeUrlFinished = new EventGetBetaUpgradeUrlFinished();
                try
                {
                    eventUpgradeUrlFinished.mURL = response.getString("url");
                    if (eventUpgradeUrlFinished.mURL != null)
                    {
                        PreferenceManager
                                .getDefaultSharedPreferences(
                                        getApplicationContext())
                                .edit()
                                .putString("beta_upgrade_url",
                                        eventUpgradeUrlFinished.mURL).commit();
                        // The upgrade event is posted only from this branch, so a reply without
                        // url produces no EventGetBetaUpgradeUrlFinished.
                        EventBus.getDefault().post(eventUpgradeUrlFinished);

                    }
                } catch (Exception exc)
                {
                    exc.printStackTrace();
                    ExceptionReportingService.startActionReport(
                            getApplicationContext(), this.getClass()
                                    .toString(), true);
                }
            }
            if (response.has("appaction"))
            {
                EventVersionCheckFinished eventVersionCheck = new EventVersionCheckFinished();
                eventVersionCheck.mShouldQuitApp = false;
                // Posted only when handleVersionCheck returns true. Other appaction values produce
                // no event.
                if (handleVersionCheck(response, eventVersionCheck))
                    EventBus.getDefault().post(eventVersionCheck);
            }
        }
    }

    /**
     * Flags an entity using the credentials stored in preferences under remember_token and id, not
     * values from the intent. Success is a success key equal to "OK". A message key is copied even
     * on failure. The id and type are echoed in the event on every path.
     */
    private void handleActionFlagObject(String entityId, int entityType)
    {
        SolomoApiFlagEntityRequest flagEntity = new SolomoApiFlagEntityRequest();
        EventFlagObjectFinished eventFlagObjectFinished = new EventFlagObjectFinished();
        eventFlagObjectFinished.mFlagOK = false;
        eventFlagObjectFinished.mId = entityId;
        eventFlagObjectFinished.mObjectType = entityType;
        String remember_token = PreferenceManager.getDefaultSharedPreferences(
                getApplicationContext()).getString("remember_token", null);
        String remember_id = PreferenceManager.getDefaultSharedPreferences(
                getApplicationContext()).getString("id", null);
        try
        {
            // Missing preference values are passed through as null.
            JSONObject JSONResponse = flagEntity.execute(remember_id,
                    remember_token, entityId, entityType);
            if (JSONResponse != null)
            {
                if (JSONResponse.has("success"))
                {
                    if (JSONResponse.getString("success").equals("OK"))
                        eventFlagObjectFinished.mFlagOK = true;
                }
                if (JSONResponse.has("message"))
                {
                    eventFlagObjectFinished.mMessage = JSONResponse
                            .getString("message");
                }
            }
        } catch (Exception exc)
        {
            // Exceptions here are only printed, with no report service call, and the event is
            // still posted below.
            exc.printStackTrace();

        }

        EventBus.getDefault().post(eventFlagObjectFinished);

    }

    /**
     * Fetches both favorite lists. favorites is stored before followed is read, so a reply without
     * followed leaves the new favorites stored and mFlagOK false.
     */
    private void handleActionFaveListGet(String token)
    {
        EventGetFavoritesFinished eventFaveFinished = new EventGetFavoritesFinished();
        SolomoApiBizFaveListRequest faveListRequest = new SolomoApiBizFaveListRequest();
        JSONObject JSONResponse = faveListRequest.executeGet(token);
        if (JSONResponse != null)
        {
            if (JSONResponse.has("result"))
            {
                try
                {
                    if (JSONResponse.getString("result").equals("OK"))
                    {
                        JSONArray favorites = JSONResponse
                                .getJSONArray("favorites");
                        // commit writes the favorites blob synchronously before followed is read.
                        PreferenceManager
                                .getDefaultSharedPreferences(
                                        getApplicationContext()).edit()
                                .putString("favorites_blob_v2",
                                        favorites.toString()).commit();

                        JSONArray followed = JSONResponse
                                .getJSONArray("followed");
                        // apply updates the in-memory preferences at once and writes to disk
                        // later, so listeners reading on the event already see the new value.
                        PreferenceManager.getDefaultSharedPreferences(
                                getApplicationContext()).edit()
                                .putString("followed_blob_v2",
                                        followed.toString()).apply();
                        eventFaveFinished.mFlagOK = true;
                    }
                } catch (Exception exc)
                {
                    ExceptionReportingService.startActionReport(
                            getApplicationContext(), this.getClass()
                                    .toString(), true);
                }
            }
        }

        // mFlagOK is set once both lists are stored. Listeners are expected to re-read
        // favorites_blob_v2 and followed_blob_v2 from preferences.
        EventBus.getDefault().post(eventFaveFinished);
    }

    /**
     * Follow a list. An OK result sets mFlagOK. Any other result value sets mFollowing instead. A
     * null reply or one without result leaves both false. Only JSONException is caught here.
     */
    private void handleActionFaveListFollow(String token, String listId)
    {
        SolomoApiBizFaveListRequest faveListRequest = new SolomoApiBizFaveListRequest();
        EventFollowListFinished event = new EventFollowListFinished();
        event.mFlagOK = false;
        event.mFollowing = false;
        JSONObject JSONResponse = faveListRequest.executeFollowList(token,
                listId);
        if (JSONResponse != null)
        {
            if (JSONResponse.has("result"))
            {
                try
                {
                    if (JSONResponse.getString("result").equals("OK"))
                        event.mFlagOK = true;
                    else
                        event.mFollowing = true;
                } catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
        }

        EventBus.getDefault().post(event);
    }

    /**
     * Unfollow a list. mFlagOK is true only for an OK result, and only JSONException is caught.
     */
    private void handleActionFaveListUnfollow(String token, String listId)
    {
        SolomoApiBizFaveListRequest faveListRequest = new SolomoApiBizFaveListRequest();
        EventUnfollowListFinished event = new EventUnfollowListFinished();
        event.mFlagOK = false;
        JSONObject JSONResponse = faveListRequest.executeUnfollowList(token,
                listId);
        if (JSONResponse != null)
        {
            if (JSONResponse.has("result"))
            {
                try
                {
                    if (JSONResponse.getString("result").equals("OK"))
                        event.mFlagOK = true;
                } catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
        }

        EventBus.getDefault().post(event);
    }

    /**
     * Creates a list. On OK the new id, the requested name and mFlagOK are set, and the returned
     * favorites_list overwrites favorites_blob_v2.
     */
    private void handleActionFaveListCreate(String token, String name)
    {
        SolomoApiBizFaveListRequest faveListRequest = new SolomoApiBizFaveListRequest();
        EventCreateListFinished eventFaveFinished = new EventCreateListFinished();
        eventFaveFinished.mFlagOK = false;
        JSONObject JSONResponse = faveListRequest.executeCreate(token, name);
        if (JSONResponse != null)
        {
            if (JSONResponse.has("result"))
            {
                try
                {
                    if (JSONResponse.getString("result").equals("OK"))
                    {
                        // The new id is read with getString, which also accepts a numeric id and
                        // returns its text.
                        eventFaveFinished.mNewListId = JSONResponse
                                .getString("new_favorite_list_id");
                        eventFaveFinished.mFlagOK = true;
                        eventFaveFinished.mName = name;
                        JSONArray favorites = JSONResponse
                                .getJSONArray("favorites_list");
                        PreferenceManager
                                .getDefaultSharedPreferences(
                                        getApplicationContext()).edit()
                                .putString("favorites_blob_v2",
                                        favorites.toString()).commit();
                    }
                } catch (Exception exc)
                {
                    exc.printStackTrace();
                }
            }
        }

        EventBus.getDefault().post(eventFaveFinished);

    }

    /**
     * Deletes a list. mListId is set before the call, so listeners get it whatever the outcome. On
     * OK the returned list replaces the stored blob.
     */
    private void handleActionFaveListDestroy(String token, String listId)
    {
        EventDestroyListFinished eventFaveFinished = new EventDestroyListFinished();
        eventFaveFinished.mListId = listId;
        SolomoApiBizFaveListRequest faveListRequest = new SolomoApiBizFaveListRequest();
        JSONObject JSONResponse = faveListRequest.executeDelete(token, listId);
        if (JSONResponse != null)
        {
            if (JSONResponse.has("result"))
            {
                try
                {
                    if (JSONResponse.getString("result").equals("OK"))
                    {
                        JSONArray favorites = JSONResponse
                                .getJSONArray("favorites_list");
                        PreferenceManager
                                .getDefaultSharedPreferences(
                                        getApplicationContext()).edit()
                                .putString("favorites_blob_v2",
                                        favorites.toString()).commit();
                        eventFaveFinished.mFlagOK = true;
                    }
                } catch (Exception exc)
                {
                    exc.printStackTrace();
                }
            }
        }

        EventBus.getDefault().post(eventFaveFinished);

    }

    /**
     * Renames a list. On OK the returned list replaces the stored blob. The event carries only the
     * flag.
     */
    private void handleActionFaveListRename(String token, String listId,
                                            String name)
    {
        EventRenameListFinished eventFaveFinished = new EventRenameListFinished();
        SolomoApiBizFaveListRequest faveListRequest = new SolomoApiBizFaveListRequest();
        JSONObject JSONResponse = faveListRequest.executeRename(token, listId,
                name);
        if (JSONResponse != null)
        {
            if (JSONResponse.has("result"))
            {
                try
                {
                    if (JSONResponse.getString("result").equals("OK"))
                    {
                        JSONArray favorites = JSONResponse
                                .getJSONArray("favorites_list");
                        PreferenceManager
                                .getDefaultSharedPreferences(
                                        getApplicationContext()).edit()
                                .putString("favorites_blob_v2",
                                        favorites.toString()).commit();
                        eventFaveFinished.mFlagOK = true;
                    }
                } catch (Exception exc)
                {
                    exc.printStackTrace();
                }
            }
        }

        EventBus.getDefault().post(eventFaveFinished);

    }

    /**
     * Adds a business to a list. Both an OK result and a new_favorite key are needed before the
     * list is stored and mBusinessId and mFlagOK are set.
     */
    private void handleActionFaveListAddBiz(String token, String listId,
                                            String bizId)
    {
        SolomoApiBizFaveListRequest faveListRequest = new SolomoApiBizFaveListRequest();
        JSONObject JSONResponse = faveListRequest.executeAddBiz(token, listId,
                bizId);
        EventAddBizToFaveListFinished eventFaveFinished = new EventAddBizToFaveListFinished();

        eventFaveFinished.mFlagOK = false;

        if (JSONResponse != null)
        {
            if (JSONResponse.has("result"))
            {
                try
                {
                    if (JSONResponse.getString("result").equals("OK"))
                    {
                        if (JSONResponse.has("new_favorite"))
                        {

                            JSONArray favorites = JSONResponse
                                    .getJSONArray("favorites_list");
                            PreferenceManager
                                    .getDefaultSharedPreferences(
                                            getApplicationContext()).edit()
                                    .putString("favorites_blob_v2",
                                            favorites.toString()).commit();
                            eventFaveFinished.mBusinessId = bizId;
                            eventFaveFinished.mFlagOK = true;
                        }
                    }
                } catch (Exception exc)
                {
                    exc.printStackTrace();
                }
            }
        }

        EventBus.getDefault().post(eventFaveFinished);

    }

    /**
     * Removes a business from a list. On OK the returned list is stored and mOKFlag set. This
     * event type uses mOKFlag rather than mFlagOK.
     */
    private void handleActionFaveListRemoveBiz(String token, String listId,
                                               String bizId)
    {
        EventRemoveBizFromFaveListFinished eventFaveFinished = new EventRemoveBizFromFaveListFinished();
        SolomoApiBizFaveListRequest faveListRequest = new SolomoApiBizFaveListRequest();
        JSONObject JSONResponse = faveListRequest.executeRemoveBiz(token,
                listId, bizId);
        if (JSONResponse != null)
        {
            if (JSONResponse.has("result"))
            {
                try
                {
                    if (JSONResponse.getString("result").equals("OK"))
                    {
                        JSONArray favorites = JSONResponse
                                .getJSONArray("favorites_list");
                        PreferenceManager
                                .getDefaultSharedPreferences(
                                        getApplicationContext()).edit()
                                .putString("favorites_blob_v2",
                                        favorites.toString()).commit();
                        eventFaveFinished.mOKFlag = true;
                    }
                } catch (Exception exc)
                {
                    exc.printStackTrace();
                }
            }
        }

        EventBus.getDefault().post(eventFaveFinished);

    }

    /**
     * Same flow as native login, with the external account fields passed to executeFacebook in the
     * order id, token, expiry, name, profile, email, lat, lng.
     */
    private void handleActionFacebookLogin(String id, String token,
                                           String expires_at, String name, String profile, String email,
                                           String lat, String lng)
    {
        SolomoApiSessionLoginRequest loginRequest = new SolomoApiSessionLoginRequest();
        EventLoginFinished eventNativeLoginFinished = new EventLoginFinished();
        JSONObject JSONNativeLogin = loginRequest.executeFacebook(id, token,
                expires_at, name, profile, email, lat, lng);
        eventNativeLoginFinished.mFlagOK = false;
        try
        {
            // A null reply throws here. The catch reports it and the finally still posts with
            // mFlagOK false.
            String resultString = JSONNativeLogin.getString("result");
            if (resultString != null
                    && resultString.equalsIgnoreCase("OK"))
            {
                SolomoSessionInfo sessionInfo = new SolomoSessionInfo();
                sessionInfo.clearPersonalDB(this.getApplicationContext());
                if (sessionInfo.save(this.getApplicationContext(),
                        JSONNativeLogin))
                    eventNativeLoginFinished.mFlagOK = true;
            }
        } catch (Exception exc)
        {
            exc.printStackTrace();
            ExceptionReportingService.startActionReport(
                    getApplicationContext(), this.getClass().toString(),
                    true);

        } finally
        {
            EventBus.getDefault().post(eventNativeLoginFinished);
        }

    }

    /**
     * Login through the Digits action. On OK it reads the optional signup boolean into isNew,
     * clears personal data and saves the session. If save fails, errorMessage gets a fixed text.
     * On a non-OK result errorMessage gets the server's description.
     */
    private void handleActionDigitsLogin(String id, String token,
                                           String expires_at, String name, String image, String password, String email,
                                           String lat, String lng)
    {
        Log.i(UserAccountService.class.getName(),"Handle this");
        SolomoApiSessionLoginRequest loginRequest = new SolomoApiSessionLoginRequest();
        EventLoginFinished eventNativeLoginFinished = new EventLoginFinished();
        JSONObject JSONNativeLogin = loginRequest.executeDigits(id, token,
                expires_at, name, image, password, email, lat, lng);
        eventNativeLoginFinished.mFlagOK = false;
        eventNativeLoginFinished.isNew  = false;
        Log.i(UserAccountService.class.getName(),"flag es falso");
        try
        {
            // The signup key is optional. When absent, isNew keeps the false set above.
            String KEY_SIGNUP = "signup";
            String resultString = JSONNativeLogin.getString("result");
            Log.i(UserAccountService.class.getName(),"Resultado String " + resultString);

            if (resultString != null
                    && resultString.equalsIgnoreCase("OK"))
            {
                if (JSONNativeLogin.has(KEY_SIGNUP)){
                    eventNativeLoginFinished.isNew = JSONNativeLogin.getBoolean(KEY_SIGNUP);
                }
                SolomoSessionInfo sessionInfo = new SolomoSessionInfo();
                sessionInfo.clearPersonalDB(this.getApplicationContext());
                if (sessionInfo.save(this.getApplicationContext(),
                        JSONNativeLogin)){
                    Log.i(UserAccountService.class.getName(),"flag es true");
                    eventNativeLoginFinished.mFlagOK = true;
                }
                else{
                    Log.i(UserAccountService.class.getName(),"flag sigue siendo falso");
                    // A fixed text is used because no server message exists when the local save
                    // fails.
                    eventNativeLoginFinished.errorMessage = "Algo falló salvando la info";
                }
            }else
            {
                // getString throws if description is missing. The catch reports it, and the event
                // still goes out with errorMessage unset.
                eventNativeLoginFinished.errorMessage = JSONNativeLogin.getString("description");
            }
        } catch (Exception exc)
        {
            exc.printStackTrace();
            ExceptionReportingService.startActionReport(
                    getApplicationContext(), this.getClass().toString(),
                    true);

        }
        // Posted after the try, with no finally, so it also runs after a caught exception.
        EventBus.getDefault().post(eventNativeLoginFinished);

    }


    /**
     * Resolves user coordinates to region names with the platform Geocoder. A reply with
     * location_hash fills mHashLocations per id. Otherwise the top-level lat and lng fill
     * mLocationName. mFlagOK becomes true once any address resolves.
     */
    private void handleActionGetUserLocation(String user, String token,
                                             String otherUsers, String custom)
    {
        SolomoApiUserShow userShowRequest = new SolomoApiUserShow();
        EventUserLocationRetrieved eventUserLocationRetrieved = new EventUserLocationRetrieved();
        eventUserLocationRetrieved.mFlagOK = false;
        eventUserLocationRetrieved.mUserId = otherUsers;
        eventUserLocationRetrieved.mCustom = custom;
        JSONObject JSONResult = userShowRequest.getLocation(user, token,
                otherUsers);
        if (JSONResult != null)
        {
            if (JSONResult.has("result"))
            {
                try
                {
                    String resultString = JSONResult.getString("result");
                    if (resultString.equals("OK"))
                    {
                        // The Geocoder uses the default locale. getFromLocation blocks and may
                        // throw IOException, which the catch below handles.
                        Geocoder geocoder = new Geocoder(this,
                                Locale.getDefault());
                        if (JSONResult.has("location_hash"))
                        {
                            eventUserLocationRetrieved.mHashLocations = new HashMap<String, String>();
                            JSONObject jsonHashLOcations = JSONResult
                                    .getJSONObject("location_hash");
                            // Ids are split on commas, so "12,34" yields "12" and "34". An id
                            // absent from location_hash is skipped. Only the admin area of the
                            // first address is kept.
                            String[] ouids = otherUsers.split(",");
                            for (String ouid : ouids)
                            {
                                if (jsonHashLOcations.has(ouid))
                                {
                                    JSONObject jsonOneLocation = jsonHashLOcations
                                            .getJSONObject(ouid);
                                    double latitude = jsonOneLocation
                                            .getDouble("lat");
                                    double longitude = jsonOneLocation
                                            .getDouble("lng");
                                    List<Address> addresses = geocoder
                                            .getFromLocation(latitude, longitude,
                                                    1);
                                    int size = addresses.size();
                                    if (size > 0)
                                    {
                                        eventUserLocationRetrieved.mHashLocations
                                                .put(ouid, addresses.get(0)
                                                        .getAdminArea());
                                        eventUserLocationRetrieved.mFlagOK = true;
                                    }
                                }
                            }
                        } else
                        {
                            // Single-user shape: lat and lng sit at the top level of the reply,
                            // and the admin area goes to mLocationName.
                            double latitude = JSONResult.getDouble("lat");
                            double longitude = JSONResult.getDouble("lng");
                            List<Address> addresses = geocoder.getFromLocation(
                                    latitude, longitude, 1);
                            int size = addresses.size();
                            if (size > 0)
                            {
                                eventUserLocationRetrieved.mLocationName = addresses
                                        .get(0).getAdminArea();
                                eventUserLocationRetrieved.mFlagOK = true;
                            }
                        }
                    }
                } catch (Exception exc)
                {
                    exc.printStackTrace();
                    ExceptionReportingService.startActionReport(
                            getApplicationContext(), this.getClass()
                                    .toString(), true);
                }
            }
        }

        EventBus.getDefault().post(eventUserLocationRetrieved);

    }

    /**
     * Adds a card. success is read as a boolean. On true the card id, brand and last4 are copied
     * from the returned object. On false the server message is copied when present.
     */
    private void handleAddCard(String user, String token, String cardToken,
                               String holderName)
    {
        SolomoApiUserShow userShow = new SolomoApiUserShow();
        EventUserAddCardFinished eventUserCardsRetrievedFinished = new EventUserAddCardFinished();
        eventUserCardsRetrievedFinished.mFlagOK = false;
        JSONObject JSONResult = userShow.addCard(user, token, "1", cardToken,
                holderName);
        // Both a non-null reply and a success key are required. Otherwise the event posts with
        // mFlagOK false and no message.
        if (JSONResult != null && JSONResult.has("success"))
        {
            try
            {
                if (JSONResult.getBoolean("success"))
                {
                    eventUserCardsRetrievedFinished.mFlagOK = true;
                    JSONObject objCard = JSONResult.getJSONObject("object");
                    eventUserCardsRetrievedFinished.cardId = objCard.getString("id");
                    eventUserCardsRetrievedFinished.brand = objCard.getString("brand");
                    eventUserCardsRetrievedFinished.last4 = objCard.getString("last4");

                }else
                {
                    if(JSONResult.has("message"))
                        eventUserCardsRetrievedFinished.message = JSONResult.getString("message");
                }
            } catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
        EventBus.getDefault().post(eventUserCardsRetrievedFinished);
    }

    /**
     * Deletes a card. On a false success the server message is used, or a fixed fallback text when
     * the reply has none.
     */
    private void handleDeleteCard(String user, String token, String cardToken)
    {
        SolomoApiUserShow userShow = new SolomoApiUserShow();
        EventUserDeleteCardFinished eventUserCardsRetrievedFinished = new EventUserDeleteCardFinished();
        eventUserCardsRetrievedFinished.mFlagOK = false;
        JSONObject JSONResult = userShow.deleteCard(user, token, "1", cardToken);
        if (JSONResult != null && JSONResult.has("success"))
        {
            try
            {
                if (JSONResult.getBoolean("success"))
                    eventUserCardsRetrievedFinished.mFlagOK = true;
                else
                {
                    if(JSONResult.has("message"))
                        eventUserCardsRetrievedFinished.mMessage = JSONResult.getString("message");
                    else
                        eventUserCardsRetrievedFinished.mMessage = "Ocurrió un error al borrar tu tarjeta, intenta de nueva más tarde.";
                }
            } catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }

        EventBus.getDefault().post(eventUserCardsRetrievedFinished);
    }

    /**
     * Lists cards. The collection is an object keyed by index strings, not an array. A
     * total_entries of 0 or a null reply leaves mCards null. With success true and entries
     * present, each entry becomes a ModelCard.
     */
    private void handleGetUserCards(String user, String token)
    {
        SolomoApiUserShow userShow = new SolomoApiUserShow();
        EventUserCardsRetrievedFinished eventUserCardsRetrievedFinished = new EventUserCardsRetrievedFinished();
        eventUserCardsRetrievedFinished.mFlagOK = false;
        JSONObject JSONResult = userShow.getCards(user, token, "1");
        if (JSONResult != null)
        {
            if (JSONResult.has("success"))
            {
                try
                {
                    if (JSONResult.getBoolean("success"))
                    {
                        eventUserCardsRetrievedFinished.mFlagOK = true;
                        JSONObject deals = JSONResult
                                .getJSONObject("collection");
                        // With zero entries mFlagOK is already true while mCards is null, so
                        // listeners need to check both.
                        int total = JSONResult.getInt("total_entries");
                        if (total > 0)
                        {
                            ArrayList<ModelCard> arrayDeals = new ArrayList<ModelCard>();
                            // deals.length() counts keys, so two entries are read as keys "0" and
                            // "1".
                            for (int i = 0; i < deals.length(); i++)
                            {
                                JSONObject objectCard = deals.getJSONObject(""
                                        + i);
                                arrayDeals.add(new ModelCard(objectCard));
                            }
                            eventUserCardsRetrievedFinished.mCards = arrayDeals;
                        } else
                            eventUserCardsRetrievedFinished.mCards = null;
                    }
                } catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        } else
        {// no response from the server
            // A null reply leaves mFlagOK false and mCards null.
            eventUserCardsRetrievedFinished.mCards = null;
        }

        EventBus.getDefault().post(eventUserCardsRetrievedFinished);
    }

    /**
     * Lists reservations for one status and page. collection is a JSON array here. Each element
     * becomes a ModelReservationHistory, and total is read from the reply's total field.
     */
    private void handleGetUserReservations(String user, String token,
                                           String status, String page)
    {
        SolomoApiUserShow userShow = new SolomoApiUserShow();
        EventUserReservationsRetrievedFinished eventUserReservationsRetrievedFinished = new EventUserReservationsRetrievedFinished();
        eventUserReservationsRetrievedFinished.mFlagOK = false;
        JSONObject JSONResult = userShow.getReservations(user, token, status,
                page);
        if (JSONResult != null && JSONResult.has("success"))
        {
            try
            {
                if (JSONResult.getBoolean("success"))
                {
                    eventUserReservationsRetrievedFinished.mFlagOK = true;
                    JSONArray deals = JSONResult.getJSONArray("collection");
                    // total is the overall count reported by the server, which can differ from the
                    // number of items in this page.
                    int total = JSONResult.getInt("total");
                    ArrayList<ModelReservationHistory> arrayReservations = new ArrayList<ModelReservationHistory>();
                    for (int i = 0; i < deals.length(); i++)
                    {
                        arrayReservations.add(new ModelReservationHistory(deals
                                .getJSONObject(i)));
                    }
                    eventUserReservationsRetrievedFinished.total = total;
                    eventUserReservationsRetrievedFinished.mReservations = arrayReservations;
                }
            } catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }

        EventBus.getDefault().post(eventUserReservationsRetrievedFinished);
    }

    /**
     * Fetches one booking. The returned object is wrapped with the caller's status and true in
     * ModelReservationHistory.
     */
    private void handleGetReservationDetails(String user, String token,
                                             String reservation, int status)
    {
        SolomoApiUserShow userShow = new SolomoApiUserShow();
        EventUserReservationDetailsFinished eventUserReservationsRetrievedFinished = new EventUserReservationDetailsFinished();
        eventUserReservationsRetrievedFinished.mFlagOK = false;
        JSONObject JSONResult = userShow.getReservation(user, token,
                reservation);
        if (JSONResult != null && JSONResult.has("success"))
        {
            try
            {
                if (JSONResult.getBoolean("success"))
                {
                    eventUserReservationsRetrievedFinished.mFlagOK = true;
                    JSONObject bookingObj = JSONResult.getJSONObject("object");
                    eventUserReservationsRetrievedFinished.mReservation = new ModelReservationHistory(
                            bookingObj, status, true);
                }
            } catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }

        EventBus.getDefault().post(eventUserReservationsRetrievedFinished);
    }

    /**
     * Sends the two network ids. Only a true success sets mFlagOK, and nothing is stored locally.
     */
    private void handleUpdateUserNetworks(String userId, String token, String instagramId, String snapchatId)
    {
        SolomoApiUserShow userShow = new SolomoApiUserShow();
        EventSocialNetworksFinished eventSocialNetworksFinished = new EventSocialNetworksFinished();
        eventSocialNetworksFinished.mFlagOK = false;
        JSONObject JSONResult = userShow.addNetworks(userId, token, instagramId,snapchatId);
        if (JSONResult != null && JSONResult.has("success"))
        {
            try
            {
                if (JSONResult.getBoolean("success"))
                {
                    eventSocialNetworksFinished.mFlagOK = true;
                }
            } catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }

        EventBus.getDefault().post(eventSocialNetworksFinished);
    }

    /**
     * Reads the user's credit. On a true success the object field is read as a double into total.
     */
    private void handleGetUserCredits(String user, String token)
    {
        SolomoApiUserShow userShow = new SolomoApiUserShow();
        EventUserCreditsRetrievedFinished eventUserCreditsRetrievedFinished = new EventUserCreditsRetrievedFinished();
        eventUserCreditsRetrievedFinished.mFlagOK = false;
        JSONObject JSONResult = userShow.getCredits(user, token);
        if (JSONResult != null && JSONResult.has("success"))
        {
            try
            {
                if (JSONResult.getBoolean("success"))
                {
                    eventUserCreditsRetrievedFinished.mFlagOK = true;
                    eventUserCreditsRetrievedFinished.total = JSONResult
                            .getDouble("object");
                }
            } catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }

        EventBus.getDefault().post(eventUserCreditsRetrievedFinished);
    }

}
