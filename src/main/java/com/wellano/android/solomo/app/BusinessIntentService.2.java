package com.wellano.android.solomo.app;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import com.wellano.android.solomo.app.Events.EventGetBusinessDetailsStarted;

import de.greenrobot.event.EventBus;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class BusinessIntentService extends IntentService {

    /**
     * Starts this service to perform action EVENT_UPDATE_REQUEST. If
     * the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    public static void startActionUpdateEvent(Context context, String token, HashMap<String, String> args) {
        // The map's keys become extra names unchanged, so callers must use the names the handler
        // reads for this action. A map key of "business.TOKEN" would overwrite the token put just
        // above, because putExtra replaces an existing key. An empty map sends only the action and
        // token, and a null map throws before any service is started.
        Intent intent = new Intent(context, BusinessIntentService.class);
        intent.setAction("EVENT_UPDATE_REQUEST");
        intent.putExtra("business.TOKEN", token);
        Iterator<Map.Entry<String, String>> it = args.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, String> pairs = (Map.Entry<String, String>)it.next();
            String key = pairs.getKey();
            String value = pairs.getValue();
            intent.putExtra(key, value);
        }
        // The request runs on the IntentService worker thread. Requests sent to this service are
        // handled one at a time, in the order they were started, so a long request delays every
        // later one.
        context.startService(intent);
    }
    public static void startActionCreateBusiness(Context context, HashMap<String, String> args) {
        Intent intent = new Intent(context, BusinessIntentService.class);
        intent.setAction("BUSINESS_CREATE_REQUEST");
        // No token is added for this action. Anything the handler needs, including credentials,
        // has to come in through args.
        Iterator<Map.Entry<String, String>> it = args.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, String> pairs = (Map.Entry<String, String>)it.next();
            String key = pairs.getKey();
            String value = pairs.getValue();
            intent.putExtra(key, value);
        }
        context.startService(intent);
    }
    /**
     * Starts this service to perform a get business request.
     *
     * @see IntentService
     */
    public static void startActionGetBusinessDetails(Context context, String business_id, String token) {
        // Post notification of started task
        EventGetBusinessDetailsStarted evL = new EventGetBusinessDetailsStarted();
        // The started event is posted synchronously on the caller's thread before the service is
        // started. Subscribers therefore always see it before any result of this request.
        evL.mBusinessId = business_id;
        EventBus.getDefault().post(evL);
        Intent intent = new Intent(context, BusinessIntentService.class);
        intent.setAction("BUSINESS_GET_REQUEST");
        // The business id is sent both in the event and in the intent. Both must carry the same
        // value so listeners can match the later result to this start event.
        intent.putExtra("business.BUSINESS_ID", business_id);
        intent.putExtra("business.TOKEN", token);

        context.startService(intent);
    }
    /**
     * Starts this service to perform a create blog request.
     *
     * @see IntentService
     */
    public static void startActionCreateBlog(Context context, String token, HashMap<String, String> args) {
        Intent intent = new Intent(context, BusinessIntentService.class);
        intent.setAction("BLOG_CREATE_REQUEST");
        intent.putExtra("business.TOKEN", token);
        Iterator<Map.Entry<String, String>> it = args.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, String> pairs = (Map.Entry<String, String>)it.next();
            String key = pairs.getKey();
            String value = pairs.getValue();
            intent.putExtra(key, value);
        }
        context.startService(intent);
    }
    public static void startActionDeleteBlog(Context context, String token, String business_id, String blog_id) {
        Intent intent = new Intent(context, BusinessIntentService.class);
        intent.setAction("BLOG_DELETE_REQUEST");
        intent.putExtra("business.TOKEN", token);
        // These two keys have no "business." prefix, unlike the token. The handler for this action
        // has to read "id" and "business_id" exactly as written here.
        intent.putExtra("id", blog_id);
        intent.putExtra("business_id", business_id);
        context.startService(intent);
    }
    public static void startActionUpdateBlog(Context context, String token, HashMap<String, String> args) {
        Intent intent = new Intent(context, BusinessIntentService.class);
        intent.setAction("BLOG_UPDATE_REQUEST");
        intent.putExtra("business.TOKEN", token);
        Iterator<Map.Entry<String, String>> it = args.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, String> pairs = (Map.Entry<String, String>)it.next();
            String key = pairs.getKey();
            String value = pairs.getValue();
            intent.putExtra(key, value);
        }
        context.startService(intent);
    }
    public static void startActionSetFeaturedPhoto(Context context, HashMap<String, String> args) {
        Intent intent = new Intent(context, BusinessIntentService.class);
        intent.setAction("SET_FEATURED_PHOTO");
        // As with business creation, nothing is added besides args, so the photo and business
        // identifiers must be in the map.
        Iterator<Map.Entry<String, String>> it = args.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, String> pairs = (Map.Entry<String, String>)it.next();
            String key = pairs.getKey();
            String value = pairs.getValue();
            intent.putExtra(key, value);
        }
        context.startService(intent);
    }
    public static void startActionRemovePhoto(Context context, HashMap<String, String> args) {
        Intent intent = new Intent(context, BusinessIntentService.class);
        intent.setAction("REMOVE_PHOTO");
        Iterator<Map.Entry<String, String>> it = args.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, String> pairs = (Map.Entry<String, String>)it.next();
            String key = pairs.getKey();
            String value = pairs.getValue();
            intent.putExtra(key, value);
        }
        context.startService(intent);
    }
    public static void startActionGetNewBusinessCategories(Context context) {
        Intent intent = new Intent(context, BusinessIntentService.class);
        intent.setAction("GET_NEW_BUSINESS_CATEGORIES");
        context.startService(intent);
    }
    public static void startActionGoogleSearch(Context context, String user_id, String token, String latitude, String longitude, String param1, String param2) {
        Intent intent = new Intent(context, BusinessIntentService.class);
        intent.setAction("GOOGLE_BIZ_SEARCH");
        intent.putExtra("business.SEARCH_LATITUDE", latitude);
        intent.putExtra("business.SEARCH_LONGITUDE", longitude);
        intent.putExtra("business.SEARCH_PARAM1", param1);
        intent.putExtra("business.SEARCH_PARAM2", param2);
        intent.putExtra("business.TOKEN", token);
        intent.putExtra("business.USER_ID", user_id);
        context.startService(intent);
    }
    public static void startActionBusinessAnalyticsRequest(Context context, String businessId, String token, String periods) {
        Intent intent = new Intent(context, BusinessIntentService.class);
        intent.setAction("BIZ_ANALYTICS");
        intent.putExtra("business.BUSINESS_ID", businessId);
        intent.putExtra("business.TOKEN", token);
        intent.putExtra("analytic.period", periods);
        context.startService(intent);
    }
    public static void startActionBusinessAnalyticsRecord(Context context, String card_id, String token, String object_type, String object_id) {
        Intent intent = new Intent(context, BusinessIntentService.class);
        intent.setAction("ANALYTICS_RECORD");
        intent.putExtra("business.BUSINESS_ID", card_id);
        intent.putExtra("business.TOKEN", token);
        intent.putExtra("object.type", object_type);
        intent.putExtra("object.id", object_id);
        context.startService(intent);
    }

    public static void startActionGetEmployeeList(Context context, String businessId) {
        Intent intent = new Intent(context, BusinessIntentService.class);
        // Action strings are compared exactly and mix naming styles across methods. A new action
        // here needs the identical string in the handler.
        intent.setAction("get_employee_list");
        intent.putExtra("business.BUSINESS_ID", businessId);
        context.startService(intent);
    }

    public static void startActionEventSearch(Context context, String query, String lat, String lon) {
        Intent intent = new Intent(context, BusinessIntentService.class);
        // Both values are null when nothing was saved at login. They are still put as extras, so
        // the handler receives null for the token and user id.
        String token = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext())
                .getString("remember_token", null);
        String user_id;
        user_id = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext())
                .getString("last_login_user_id", null);
        intent.setAction("event_search");
        intent.putExtra("query", query);
        intent.putExtra("business.USER_ID", user_id);
        intent.putExtra("business.TOKEN", token);
        intent.putExtra("update.latitude", lat);
        intent.putExtra("update.longitude", lon);
        context.startService(intent);
    }
    public static void startActionDealSearch(Context context, String query, String lat, String lon) {
        Intent intent = new Intent(context, BusinessIntentService.class);
        String token = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext())
                .getString("remember_token", null);
        // When either stored value is missing, both are replaced together. A stored token is never
        // sent with a fallback user id, or the reverse.
        String user_id = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext())
                .getString("last_login_user_id", null);
        // Fall back to a fixed account when nobody is logged in
        if (token == null || user_id == null) {
            token = "SESSION_TOKEN_PLACEHOLDER";
            user_id = "2098";
        }
        intent.setAction("deal_search");
        intent.putExtra("query", query);
        intent.putExtra("business.USER_ID", user_id);
        intent.putExtra("business.TOKEN", token);
        intent.putExtra("update.latitude", lat);
        intent.putExtra("update.longitude", lon);
        context.startService(intent);
    }
    public static void startActionGetCuratedLists(Context context, String lat, String lon) {
        Intent intent = new Intent(context, BusinessIntentService.class);
        String token = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext())
                .getString("remember_token", null);
        String user_id;
        user_id = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext())
                .getString("last_login_user_id", null);
        intent.setAction("curated_lists");
        intent.putExtra("business.USER_ID", user_id);
        intent.putExtra("business.TOKEN", token);
        intent.putExtra("update.latitude", lat);
        intent.putExtra("update.longitude", lon);
        context.startService(intent);
    }

    public static void startActionClaimBusiness(Context context, String user_id, String token, String business_id) {
        Intent intent = new Intent(context, BusinessIntentService.class);
        intent.setAction("claim_business");
        intent.putExtra("business.USER_ID", user_id);
        intent.putExtra("business.TOKEN", token);
        intent.putExtra("business.BUSINESS_ID", business_id);
        context.startService(intent);
    }

    public static void startActionBusinessGetCustomerList(Context context, String businessId) {
        Intent intent = new Intent(context, BusinessIntentService.class);
        intent.setAction("customer_list_get");
        intent.putExtra("business.BUSINESS_ID", businessId);
        context.startService(intent);
    }

    public static void startActionBusinessCustomerAdd(Context context, String businessId, String customerName, String customerEmail, String customerPhone, String customerNotes, String customerMiUserIdHint) {
        Intent intent = new Intent(context, BusinessIntentService.class);
        intent.setAction("customer_create");
        intent.putExtra("business.BUSINESS_ID", businessId);
        intent.putExtra("customer_name", customerName);
        intent.putExtra("customer_email", customerEmail);
        intent.putExtra("customer_phone", customerPhone);
        intent.putExtra("customer_notes", customerNotes);
        // The hint is put only when present. The handler can use hasExtra to tell "no hint" apart
        // from a given value.
        if (customerMiUserIdHint != null)
            intent.putExtra("customer_mi_user_id", customerMiUserIdHint);
        context.startService(intent);
    }

    public static void startActionBusinessCustomerDelete(Context context, String businessId, String customerId) {
        Intent intent = new Intent(context, BusinessIntentService.class);
        intent.setAction("customer_delete");
        intent.putExtra("business.BUSINESS_ID", businessId);
        intent.putExtra("customer_id", customerId);
        context.startService(intent);
    }

    public static void startActionBusinessCustomerUpdate(Context context, String businessId, String customerId, String customerName, String customerPhone, String customerEmail, String customerNotes, String customerMiUserId){
        Intent intent = new Intent(context, BusinessIntentService.class);
        intent.setAction("customer_update");
        intent.putExtra("business.BUSINESS_ID", businessId);
        intent.putExtra("customer_id", customerId);
        // Each customer field is sent only when non-null, so the request carries just the fields
        // the caller supplied. An empty string is still sent and counts as a value.
        if (customerName != null)
            intent.putExtra("customer_name", customerName);
        if (customerPhone != null)
            intent.putExtra("customer_phone", customerPhone);
        if (customerEmail != null)
            intent.putExtra("customer_email", customerEmail);
        if (customerNotes != null)
            intent.putExtra("customer_notes", customerNotes);
        if (customerMiUserId != null)
            intent.putExtra("customer_mi_user_id", customerMiUserId);
        context.startService(intent);
    }

    public static void startActionEventSearchV2(Context context, String query, String locations) {
        Intent intent = new Intent(context, BusinessIntentService.class);
        intent.setAction("event_searchv2");
        intent.putExtra("query", query);
        // The locations string is passed through as one extra. Its format is whatever the handler
        // and server expect; it is not parsed here.
        intent.putExtra("location", locations);
        context.startService(intent);
    }
    public static void startActionProductSearch(Context context, String query, String lat, String lon, String className) {
        Intent intent = new Intent(context, BusinessIntentService.class);
        intent.setAction("product_search");
        intent.putExtra("query", query);
        intent.putExtra("update.latitude", lat);
        intent.putExtra("update.longitude", lon);
        intent.putExtra("update.longitude", lon);
        intent.putExtra("object.class", className);
        context.startService(intent);
    }
    public static void startActionGetExperiencesList(Context context, String locale, String pageNo){
        Intent intent = new Intent(context, BusinessIntentService.class);
        intent.setAction("experience_search");
        // The locale travels under the "object.type" key. Keys are reused with action-specific
        // meanings, so the handler must read them per action.
        intent.putExtra("object.type", locale);
        // The page number is a String extra, not an int. The handler has to read it with
        // getStringExtra.
        intent.putExtra("page", pageNo);
        context.startService(intent);
    }

    public static void startActionGetExperienceDetails(Context context, String eventId) {
        Intent intent = new Intent(context, BusinessIntentService.class);
        intent.setAction("experience_details");
        intent.putExtra("event.EVENT_ID", eventId);
        context.startService(intent);
    }
    public static void startActionSearchExperiences(Context context, String query, String category, String order, String orderType, String pageNo) {
        Intent intent = new Intent(context, BusinessIntentService.class);
        intent.setAction("experience_search_query");
        intent.putExtra("business.SEARCH_PARAM1", query);
        // Without a category the SEARCH_PARAM2 extra is absent rather than null.
        if (category != null)
            intent.putExtra("business.SEARCH_PARAM2", category);
        intent.putExtra("business.SEARCH_PARAM3", order);
        intent.putExtra("business.SORT_ORDER", orderType);
        intent.putExtra("page", pageNo);
        context.startService(intent);
    }
    public static void startActionGetExperienceDetailsSlug(Context context, String slug) {
        Intent intent = new Intent(context, BusinessIntentService.class);
        intent.setAction("experience_details_slug");
        // The slug goes under the same key as the event id in the details action. Only the action
        // string tells the two lookups apart.
        intent.putExtra("event.EVENT_ID", slug);
        context.startService(intent);
    }
    public static void startActionGetExperienceBlog(Context context, String url) {
        Intent intent = new Intent(context, BusinessIntentService.class);
        intent.setAction("experience_blog");
        // The blog URL is passed as given. Nothing here checks or encodes it.
        intent.putExtra("update.url", url);
        context.startService(intent);
    }

    public static void startActionGetDealsList(Context context, String locale, String pageNo){
        Intent intent = new Intent(context, BusinessIntentService.class);
        intent.setAction("deal_home_list");
        intent.putExtra("object.type", locale);
        intent.putExtra("page", pageNo);
        context.startService(intent);
    }

    public static void startActionBookingCreate(Context context, String id, String token, String object_id, String bookings, String bookingDate, String guests) {
        Intent intent = new Intent(context, BusinessIntentService.class);
        intent.setAction("booking.create");
        intent.putExtra("business.USER_ID", id);
        intent.putExtra("business.TOKEN", token);
        intent.putExtra("object.id", object_id);
        // The bookings argument travels as "object.type", next to the object id it applies to.
        intent.putExtra("object.type", bookings);
        intent.putExtra("booking.date", bookingDate);
        intent.putExtra("booking.guests", guests);
        context.startService(intent);
    }
    public static void startActionBookingDelete(Context context, String id, String token, String bookingId) {
        Intent intent = new Intent(context, BusinessIntentService.class);
        intent.setAction("booking.delete");
        intent.putExtra("business.USER_ID", id);
        intent.putExtra("business.TOKEN", token);
        intent.putExtra("object.id", bookingId);
        context.startService(intent);
    }
    public static void startActionBookingList(Context context, String id, String token, String object, String objectType) {
        Intent intent = new Intent(context, BusinessIntentService.class);
        intent.setAction("booking.list");
        intent.putExtra("business.USER_ID", id);
        intent.putExtra("business.TOKEN", token);
        intent.putExtra("object.id", object);
        intent.putExtra("object.type", objectType);
        context.startService(intent);
    }
    public static void startActionBookingPay(Context context, String id, String token, String bookingId, String totalAmount, String card, String email) {
        Intent intent = new Intent(context, BusinessIntentService.class);
        intent.setAction("booking.pay");
        intent.putExtra("business.USER_ID", id);
        intent.putExtra("business.TOKEN", token);
        intent.putExtra("object.id", bookingId);
        intent.putExtra("booking.card", card);
        // The total is a String, so any amount formatting is fixed by the caller and passed
        // through unchanged.
        intent.putExtra("booking.total", totalAmount);
        intent.putExtra("booking.gift_email", email);
        context.startService(intent);
    }
    public static void startActionBookingQuickPay(Context context, String id, String token, String bookingId, String totalAmount, String card, String comment, String email) {
        Intent intent = new Intent(context, BusinessIntentService.class);
        intent.setAction("booking.quickpay");
        intent.putExtra("business.USER_ID", id);
        intent.putExtra("business.TOKEN", token);
        intent.putExtra("object.id", bookingId);
        intent.putExtra("booking.card", card);
        intent.putExtra("booking.total", totalAmount);
        // The comment argument is stored under "booking.holder", the same key the new-user
        // payments use for the cardholder name.
        intent.putExtra("booking.holder", comment);
        intent.putExtra("booking.gift_email", email);
        context.startService(intent);
    }
    public static void startActionBookingNewUserPay(Context context, String id, String token, String bookingId, String totalAmount,
                                                     String card, String name,
                                                     String email, String phone, String postal, boolean saveCard, String giftEmail) {
        Intent intent = new Intent(context, BusinessIntentService.class);
        intent.setAction("booking.newuser.pay");
        intent.putExtra("business.USER_ID", id);
        intent.putExtra("business.TOKEN", token);
        intent.putExtra("object.id", bookingId);
        intent.putExtra("booking.card", card);
        intent.putExtra("booking.total", totalAmount);
        intent.putExtra("booking.holder", name);
        intent.putExtra("booking.email", email);
        intent.putExtra("booking.phone", phone);
        intent.putExtra("booking.zip", postal);
        // saveCard is a boolean extra. Reading it with getStringExtra would give null, so the
        // handler must use getBooleanExtra.
        intent.putExtra("booking.express", saveCard);
        intent.putExtra("booking.gift_email", giftEmail);
        context.startService(intent);
    }

    public static void startActionBookingPayOxxo(Context context, String id, String token, String bookingId, String totalAmount, String email) {
        Intent intent = new Intent(context, BusinessIntentService.class);
        // The Oxxo actions carry no card extra, unlike the card payment actions.
        intent.setAction("booking.pay.oxxo");
        intent.putExtra("business.USER_ID", id);
        intent.putExtra("business.TOKEN", token);
        intent.putExtra("object.id", bookingId);
        intent.putExtra("booking.total", totalAmount);
        intent.putExtra("booking.gift_email", email);
        context.startService(intent);
    }
    public static void startActionBookingPayOxxoNewUser(Context context, String id, String token, String bookingId, String totalAmount,
                                                    String name, String email, String phone, String postal, String giftEmail) {
        Intent intent = new Intent(context, BusinessIntentService.class);
        intent.setAction("booking.pay.oxxo.newuser");
        intent.putExtra("business.USER_ID", id);
        intent.putExtra("business.TOKEN", token);
        intent.putExtra("object.id", bookingId);
        intent.putExtra("booking.total", totalAmount);
        intent.putExtra("booking.holder", name);
        intent.putExtra("booking.email", email);
        intent.putExtra("booking.phone", phone);
        intent.putExtra("booking.zip", postal);
        intent.putExtra("booking.gift_email", giftEmail);
        context.startService(intent);
    }

    public static void startActionBookingPayCredits(Context context, String id, String token, String bookingId, String totalAmount, String email) {
        Intent intent = new Intent(context, BusinessIntentService.class);
        // Credits payment sends the same extras as the Oxxo payment and differs only in its
        // action.
        intent.setAction("booking.pay.credits");
        intent.putExtra("business.USER_ID", id);
        intent.putExtra("business.TOKEN", token);
        intent.putExtra("object.id", bookingId);
        intent.putExtra("booking.total", totalAmount);
        intent.putExtra("booking.gift_email", email);
        context.startService(intent);
    }

    public static void startActionLikeCreate(Context context, String id, String token, String object_id, String object_type, String value) {
        Intent intent = new Intent(context, BusinessIntentService.class);
        intent.setAction("like.create");
        intent.putExtra("business.USER_ID", id);
        intent.putExtra("business.TOKEN", token);
        intent.putExtra("object.id", object_id);
        intent.putExtra("object.type", object_type);
        // The value is sent as a String even when it represents a like or rating.
        intent.putExtra("value", value);
        context.startService(intent);
    }
    public static void startActionReviewCreate(Context context, String id, String token, String object_id, String object_type, String value, String like) {
        Intent intent = new Intent(context, BusinessIntentService.class);
        intent.setAction("review.create");
        intent.putExtra("business.USER_ID", id);
        intent.putExtra("business.TOKEN", token);
        intent.putExtra("object.id", object_id);
        intent.putExtra("object.type", object_type);
        intent.putExtra("value", value);
        intent.putExtra("like", like);
        context.startService(intent);
    }
    public static void startActionReviewList(Context context, String id, String token, String object_id, String object_type, String page, boolean orderByLikes) {
        Intent intent = new Intent(context, BusinessIntentService.class);
        intent.setAction("review.get");
        intent.putExtra("business.USER_ID", id);
        intent.putExtra("business.TOKEN", token);
        intent.putExtra("object.id", object_id);
        intent.putExtra("object.type", object_type);
        intent.putExtra("page", page);
        // "order" is a boolean extra that holds the orderByLikes flag, not a sort field name.
        intent.putExtra("order", orderByLikes);
        context.startService(intent);
    }
    public static void startActionExperiencePhotoList(Context context, String id, String token, String object_id) {
        Intent intent = new Intent(context, BusinessIntentService.class);
        intent.setAction("experience.photo.get");
        intent.putExtra("business.USER_ID", id);
        intent.putExtra("business.TOKEN", token);
        intent.putExtra("object.id", object_id);
        context.startService(intent);
    }
}
