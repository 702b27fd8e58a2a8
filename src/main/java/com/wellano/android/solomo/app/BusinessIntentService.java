/*
 * Runs the app's server calls on the background worker thread of an Android IntentService. Each
 * static startAction helper packs its arguments into an Intent under an action string and string
 * extra keys, then queues it with startService. onHandleIntent reads the same keys back and hands
 * them to one private handleAction method per action. A typical handler calls one SolomoApi
 * request class, reads the JSON reply, and may update the local SQLite tables or the default
 * SharedPreferences. Most handlers then post an Event object on the default EventBus, which is how
 * screens learn the outcome. The starters and the dispatcher both use literal key strings, so an
 * extra written under one spelling and read under another silently arrives as null or as the
 * getter's default.
 */
package com.wellano.android.solomo.app;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.wellano.android.solomo.app.Database.SolomoBusinessTableAdapter;
import com.wellano.android.solomo.app.Database.SolomoCategoryTableAdapter;
import com.wellano.android.solomo.app.Database.SolomoReviewTableAdapter;
import com.wellano.android.solomo.app.Database.SolomoSearchQueryTableAdapter;
import com.wellano.android.solomo.app.Events.EventAnalyticsRequestFinished;
import com.wellano.android.solomo.app.Events.EventBookingDeleteFinished;
import com.wellano.android.solomo.app.Events.EventBookingFinished;
import com.wellano.android.solomo.app.Events.EventBookingListFinished;
import com.wellano.android.solomo.app.Events.EventBookingPaymentFinished;
import com.wellano.android.solomo.app.Events.EventBusinessClaimFinished;
import com.wellano.android.solomo.app.Events.EventBusinessCreateFinished;
import com.wellano.android.solomo.app.Events.EventBusinessPublicLobbyToggleFinished;
import com.wellano.android.solomo.app.Events.EventBusinessRemovePhotoFinished;
import com.wellano.android.solomo.app.Events.EventBusinessSearchFinished;
import com.wellano.android.solomo.app.Events.EventBusinessSetFeaturedPhotoFinished;
import com.wellano.android.solomo.app.Events.EventBusinessShortcutDeleteFinished;
import com.wellano.android.solomo.app.Events.EventBusinessUpdateFinished;
import com.wellano.android.solomo.app.Events.EventCreateBlogFinished;
import com.wellano.android.solomo.app.Events.EventCreateDealFinished;
import com.wellano.android.solomo.app.Events.EventCreateEventFinished;
import com.wellano.android.solomo.app.Events.EventCreateShortcutFinished;
import com.wellano.android.solomo.app.Events.EventDealDeleteFinished;
import com.wellano.android.solomo.app.Events.EventDealDetailsRetrieved;
import com.wellano.android.solomo.app.Events.EventDealListFinished;
import com.wellano.android.solomo.app.Events.EventDealRedeemFinished;
import com.wellano.android.solomo.app.Events.EventDealSearchFinished;
import com.wellano.android.solomo.app.Events.EventDealUpdateFinished;
import com.wellano.android.solomo.app.Events.EventDeleteEventFinished;
import com.wellano.android.solomo.app.Events.EventDestroyBlogFinished;
import com.wellano.android.solomo.app.Events.EventEventDetailsRetrieved;
import com.wellano.android.solomo.app.Events.EventEventSearchFinished;
import com.wellano.android.solomo.app.Events.EventEventsSearchFinished;
import com.wellano.android.solomo.app.Events.EventExperienceBlogFinished;
import com.wellano.android.solomo.app.Events.EventExperienceDetailsFinished;
import com.wellano.android.solomo.app.Events.EventExperienceListFinished;
import com.wellano.android.solomo.app.Events.EventExperienceSearchFinished;
import com.wellano.android.solomo.app.Events.EventGetBusinessDetailsFinished;
import com.wellano.android.solomo.app.Events.EventGetBusinessDetailsStarted;
import com.wellano.android.solomo.app.Events.EventGetCategoriesFinished;
import com.wellano.android.solomo.app.Events.EventGetCuratedListsFinished;
import com.wellano.android.solomo.app.Events.EventGetShortcutsFinished;
import com.wellano.android.solomo.app.Events.EventGoogleSearchFinished;
import com.wellano.android.solomo.app.Events.EventLikeFinished;
import com.wellano.android.solomo.app.Events.EventLikeObjectFinished;
import com.wellano.android.solomo.app.Events.EventProductDetailsRetrieved;
import com.wellano.android.solomo.app.Events.EventProductSearchFinished;
import com.wellano.android.solomo.app.Events.EventReviewCreateFinished;
import com.wellano.android.solomo.app.Events.EventReviewDetailsRetrieved;
import com.wellano.android.solomo.app.Events.EventReviewDone;
import com.wellano.android.solomo.app.Events.EventReviewListFinished;
import com.wellano.android.solomo.app.Events.EventUpdateBlogFinished;
import com.wellano.android.solomo.app.Events.EventUpdateEventFinished;
import com.wellano.android.solomo.app.Events.EventUpdateEventStarted;
import com.wellano.android.solomo.app.Models.ExperienceBlog;
import com.wellano.android.solomo.app.Models.ModelBusiness;
import com.wellano.android.solomo.app.Models.ModelCategory;
import com.wellano.android.solomo.app.Models.ModelDeal;
import com.wellano.android.solomo.app.Models.ModelExperience;
import com.wellano.android.solomo.app.Models.ModelExperienceCategory;
import com.wellano.android.solomo.app.Models.ModelRating;
import com.wellano.android.solomo.app.Models.ModelReservation;
import com.wellano.android.solomo.app.Models.ModelReview;
import com.wellano.android.solomo.app.SolomoApi.GoogleApiPlaces;
import com.wellano.android.solomo.app.SolomoApi.SolomoApiAnalyticsAdd;
import com.wellano.android.solomo.app.SolomoApi.SolomoApiBookingList;
import com.wellano.android.solomo.app.SolomoApi.SolomoApiBookingRequest;
import com.wellano.android.solomo.app.SolomoApi.SolomoApiBusinessAnalytics;
import com.wellano.android.solomo.app.SolomoApi.SolomoApiBusinessBlogCreate;
import com.wellano.android.solomo.app.SolomoApi.SolomoApiBusinessBlogDestroy;
import com.wellano.android.solomo.app.SolomoApi.SolomoApiBusinessBlogUpdate;
import com.wellano.android.solomo.app.SolomoApi.SolomoApiBusinessCreate;
import com.wellano.android.solomo.app.SolomoApi.SolomoApiBusinessCustomerCreate;
import com.wellano.android.solomo.app.SolomoApi.SolomoApiBusinessCustomerDelete;
import com.wellano.android.solomo.app.SolomoApi.SolomoApiBusinessCustomerGetList;
import com.wellano.android.solomo.app.SolomoApi.SolomoApiBusinessCustomerUpdate;
import com.wellano.android.solomo.app.SolomoApi.SolomoApiBusinessDealCreate;
import com.wellano.android.solomo.app.SolomoApi.SolomoApiBusinessDealDestroy;
import com.wellano.android.solomo.app.SolomoApi.SolomoApiBusinessDealUpdate;
import com.wellano.android.solomo.app.SolomoApi.SolomoApiBusinessEventCreate;
import com.wellano.android.solomo.app.SolomoApi.SolomoApiBusinessEventDestroy;
import com.wellano.android.solomo.app.SolomoApi.SolomoApiBusinessEventUpdate;
import com.wellano.android.solomo.app.SolomoApi.SolomoApiBusinessRemovePhotoRequest;
import com.wellano.android.solomo.app.SolomoApi.SolomoApiBusinessRequest;
import com.wellano.android.solomo.app.SolomoApi.SolomoApiBusinessSetFeaturedPhotoRequest;
import com.wellano.android.solomo.app.SolomoApi.SolomoApiBusinessShortcutCreate;
import com.wellano.android.solomo.app.SolomoApi.SolomoApiBusinessShortcutDestroy;
import com.wellano.android.solomo.app.SolomoApi.SolomoApiBusinessTogglePublicChat;
import com.wellano.android.solomo.app.SolomoApi.SolomoApiBusinessUpdate;
import com.wellano.android.solomo.app.SolomoApi.SolomoApiCategoriesRequest;
import com.wellano.android.solomo.app.SolomoApi.SolomoApiDealList;
import com.wellano.android.solomo.app.SolomoApi.SolomoApiDealRequest;
import com.wellano.android.solomo.app.SolomoApi.SolomoApiDiscoverRequest;
import com.wellano.android.solomo.app.SolomoApi.SolomoApiEventRequest;
import com.wellano.android.solomo.app.SolomoApi.SolomoApiEventSearch;
import com.wellano.android.solomo.app.SolomoApi.SolomoApiExperienceList;
import com.wellano.android.solomo.app.SolomoApi.SolomoApiExperienceRequest;
import com.wellano.android.solomo.app.SolomoApi.SolomoApiGetEmployeeListRequest;
import com.wellano.android.solomo.app.SolomoApi.SolomoApiLikeObjectRequest;
import com.wellano.android.solomo.app.SolomoApi.SolomoApiLikeRequest;
import com.wellano.android.solomo.app.SolomoApi.SolomoApiNewBusinessCategoriesRequest;
import com.wellano.android.solomo.app.SolomoApi.SolomoApiProductRequest;
import com.wellano.android.solomo.app.SolomoApi.SolomoApiProductSearch;
import com.wellano.android.solomo.app.SolomoApi.SolomoApiReviewGetRequest;
import com.wellano.android.solomo.app.SolomoApi.SolomoApiReviewRequest;
import com.wellano.android.solomo.app.SolomoApi.SolomoApiReviewSetRequest;
import com.wellano.android.solomo.app.SolomoApi.SolomoApiSearchRequest;
import com.wellano.android.solomo.app.SolomoApi.SolomoApiShortcutsGetRequest;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * IntentService hands queued intents to onHandleIntent one at a time on a single worker thread.
 * The handlers below can therefore block on network and database work without stalling the UI. Two
 * requests never run at the same moment, so a later intent always sees the local table changes
 * made by an earlier one. Results leave this class only through EventBus posts and
 * SharedPreferences writes, never as return values.
 */
public class BusinessIntentService extends IntentService{

	// Actions
	private static final String ACTION_LIKE_GET = "like.get";
	/**
	 * The early starters set their action through these constants, but onHandleIntent compares
	 * against literal strings such as "BUSINESS_SEARCH_REQUEST". The later starters also pass
	 * literals directly to setAction. Changing a constant's value therefore changes what the
	 * starter sends without changing what the dispatcher matches, and the intent falls through to
	 * the "invalid parameter" log.
	 */
	private static final String ACTION_LIKE_CREATE = "like.create";	
	private static final String ACTION_REVIEW_GET = "review.get";
	private static final String ACTION_REVIEW_CREATE = "review.create";
	private static final String ACTION_BOOKING_LIST = "booking.list";
	private static final String ACTION_BOOKING_CREATE = "booking.create";
	private static final String ACTION_BOOKING_DELETE = "booking.delete";
	/**
	 * The payment actions share the "booking." prefix but are compared whole with equals in
	 * onHandleIntent. "booking.pay" and "booking.pay.oxxo" are separate actions, not a prefix
	 * match.
	 */
	private static final String ACTION_BOOKING_PAY_OXXO = "booking.pay.oxxo";
	private static final String ACTION_BOOKING_PAY_CREDITS = "booking.pay.credits";
	private static final String ACTION_BOOKING_PAY_OXXO_NEW = "booking.pay.oxxo.newuser";
	private static final String ACTION_BOOKING_PAY = "booking.pay";
	private static final String ACTION_BOOKING_QUICK_PAY = "booking.quickpay";
	private static final String ACTION_BOOKING_NEW_USER_PAY = "booking.newuser.pay";
	/**
	 * The customer actions use underscore-separated names, unlike the dotted booking actions. Any
	 * new starter has to copy the exact string that onHandleIntent tests.
	 */
	private static final String ACTION_CUSTOMER_LIST = "customer_list_get";
	private static final String ACTION_CUSTOMER_CREATE = "customer_create";
	private static final String ACTION_CUSTOMER_UPDATE = "customer_update";	
	private static final String ACTION_CUSTOMER_DELETE = "customer_delete";	
	/**
	 * ACTION_BIZ_SEARCH_DISCOVER is set by the startActionBusinessSearchRequest overload that
	 * takes an int result count. ACTION_BUSINESS_SEARCH_REQUEST is set by the overload that takes
	 * a boolean deals flag. Both run the same search flow and differ only in the last argument
	 * handed to the request.
	 */
	private static final String ACTION_BIZ_SEARCH_DISCOVER = "biz_search_discover";
	private static final String ACTION_EXPERIENCE_PHOTO_GET = "experience.photo.get";
	private static final String ACTION_LIKE = "like";
	private static final String ACTION_BLOG_CREATE_REQUEST = "BLOG_CREATE_REQUEST";
	private static final String ACTION_BLOG_UPDATE_REQUEST = "BLOG_UPDATE_REQUEST";
	private static final String ACTION_BLOG_DELETE_REQUEST = "BLOG_DELETE_REQUEST";
	private static final String ACTION_ANALYTICS_RECORD_VIEW = "ANALYTICS_RECORD";
	private static final String ACTION_FETCH_BUSINESS_ANALYTICS = "BIZ_ANALYTICS";
	private static final String ACTION_CLAIM_BUSINESS = "claim_business";
	private static final String ACTION_DEAL_SEARCH = "deal_search";
	private static final String ACTION_GET_CURATED_LISTS = "curated_lists";
	private static final String ACTION_PRODUCT_SEARCH = "product_search";
	private static final String ACTION_GOOGLE_BUSINESS_SEARCH = "GOOGLE_BIZ_SEARCH";
	private static final String ACTION_GET_NEW_BUSINESS_CATEGORIES = "GET_NEW_BUSINESS_CATEGORIES";
	private static final String ACTION_EVENT_SEARCH = "event_search";
	private static final String ACTION_EVENT_SEARCHV2 = "event_searchv2";
	private static final String ACTION_DEAL_LIST = "deal_home_list";
	private static final String ACTION_DEAL_REDEEM = "deal_redeem";
	private static final String ACTION_BUSINESS_CATEGORIES_REQUEST = "BUSINESS_CATEGORIES_REQUEST";
	private static final String ACTION_BUSINESS_SEARCH_REQUEST = "BUSINESS_SEARCH_REQUEST";
	private static final String ACTION_BUSINESS_CREATE_REQUEST = "BUSINESS_CREATE_REQUEST";
	private static final String ACTION_BUSINESS_EXPLORE_REQUEST = "BUSINESS_EXPLORE_REQUEST";
	private static final String ACTION_BUSINESS_REVIEW_REQUEST = "BUSINESS_REVIEW_REQUEST";
	private static final String ACTION_PRODUCT_REVIEW_REQUEST = "PRODUCT_REVIEW_REQUEST";
	private static final String ACTION_BUSINESS_TOGGLE_LOBBY_REQUEST = "BUSINESS_TOGGLE_LOBBY_REQUEST";
	private static final String ACTION_BUSINESS_GET_DETAILS_REQUEST = "BUSINESS_GET_REQUEST";
	private static final String ACTION_EVENT_DETAILS_REQUEST = "EVENT_DETAILS_REQUEST";
	private static final String ACTION_PRODUCT_DETAILS_REQUEST = "PRODUCT_DETAILS_REQUEST";	
	private static final String ACTION_REVIEW_DETAILS_REQUEST = "REVIEW_DETAILS_REQUEST";
	private static final String ACTION_BUSINESS_SHORTCUTS_GET = "BUSINESS_SHORTCUTS_GET";
	private static final String ACTION_BUSINESS_UPDATE = "BUSINESS_UPDATE";
	private static final String ACTION_DEAL_CREATE_REQUEST = "DEAL_CREATE_REQUEST";
	private static final String ACTION_DEAL_DETAILS_REQUEST = "DEAL_DETAILS_REQUEST";
	private static final String ACTION_DEAL_DELETE_REQUEST = "DEAL_DELETE_REQUEST";
	private static final String ACTION_DEAL_UPDATE_REQUEST = "DEAL_UPDATE_REQUEST";
	private static final String ACTION_SHORTCUT_CREATE_REQUEST = "SHORTCUT_CREATE_REQUEST";
	private static final String ACTION_SHORTCUT_DELETE_REQUEST = "SHORTCUT_DELETE_REQUEST";
	private static final String ACTION_EVENT_CREATE_REQUEST = "EVENT_CREATE_REQUEST";
	private static final String ACTION_EVENT_DELETE_REQUEST = "EVENT_DELETE_REQUEST";
	private static final String ACTION_EVENT_UPDATE_REQUEST = "EVENT_UPDATE_REQUEST";	
	private static final String ACTION_REMOVE_PHOTO = "REMOVE_PHOTO";
	private static final String ACTION_SET_FEATURED_PHOTO = "SET_FEATURED_PHOTO";
	private static final String ACTION_GET_EMPLOYEE_LIST = "get_employee_list";
	private static final String ACTION_EXPERIENCE_SEARCH = "experience_search_query";
	private static final String ACTION_EXPERIENCE_BLOG_REQUEST = "experience_blog";
	private static final String ACTION_EXPERIENCE_LIST = "experience_search";
	private static final String ACTION_EXPERIENCE_DETAILS_REQUEST = "experience_details";
	/**
	 * The detail action and the slug action read their identifier from the same "event.EVENT_ID"
	 * extra. They differ only in which SolomoApiExperienceRequest method receives it: execute for
	 * the plain id, executeSlug for the slug.
	 */
	private static final String ACTION_EXPERIENCE_DETAILS_SLUG_REQUEST = "experience_details_slug";
	
	// Keys for passing data into intent extras for search services
	private static final String BUSINESS_SEARCH_PARAM1 = "business.SEARCH_PARAM1";
	/**
	 * The SEARCH_PARAM keys change type from action to action. PARAM1 holds a String[] for
	 * business searches but a plain String for the Google search (the radius) and the experience
	 * search (the query). PARAM3 is an int source mode for business searches but a String order
	 * for the experience search. The getter in onHandleIntent must match the type the starter
	 * wrote, or the value comes back null or as the default.
	 */
	private static final String BUSINESS_SEARCH_PARAM2 = "business.SEARCH_PARAM2";
	private static final String BUSINESS_SEARCH_PARAM3 = "business.SEARCH_PARAM3";
	/**
	 * BUSINESS_SEARCH_RESULTS carries the int result count of the discover search. When the extra
	 * is missing, onHandleIntent reads it as 5.
	 */
	private static final String BUSINESS_SEARCH_RESULTS = "business.RESULTS";
	private static final String BUSINESS_SEARCH_PARAM_LATITUDE = "business.SEARCH_LATITUDE";
	private static final String BUSINESS_SEARCH_PARAM_LONGITUDE = "business.SEARCH_LONGITUDE";
	/**
	 * The radius is sent as one of the int DISTANCE_ codes, not as a distance.
	 * handleActionBusinessSearchRequest turns the code into a radius string just before the
	 * request is made.
	 */
	private static final String BUSINESS_SEARCH_RADIUS_TYPE = "business.SEARCH_RADIUS";
	private static final String BUSINESS_SEARCH_FEATURED_FLAG = "business.FEATURED_FLAG";
	/**
	 * The deals flag and the featured flag are booleans that default to false when read back. The
	 * featured flag ends up in the request's flagFeatured argument; the deals flag is forwarded
	 * only by the boolean overload.
	 */
	private static final String BUSINESS_SEARCH_DEALS_FLAG = "business.DEALS_FLAG";
	private static final String BUSINESS_SEARCH_SORT_ORDER = "business.SORT_ORDER";
	
	// Keys for passing data into intent extras for review services
	private static final String BUSINESS_REVIEW_SUBJECT_ID = "business.REVIEW_ID";
	/**
	 * The rating travels as an int and is read back with default 0. The review handler converts it
	 * with String.valueOf before sending it, and keeps the int copy for the local database row.
	 */
	private static final String BUSINESS_REVIEW_RATING = "business.REVIEW_RATING";
	private static final String BUSINESS_REVIEW_TEXT = "business.REVIEW_TEXT";
	
	// Keys for passing data into intent extras for other data
	private static final String PARAM_QUERY = "query";
	private static final String PARAM_ORDER = "order";
	/**
	 * Most actions carry the session token under "business.TOKEN". BUSINESS_CREATE_REQUEST,
	 * SET_FEATURED_PHOTO and REMOVE_PHOTO instead read "token", because their starters copy the
	 * caller's map keys verbatim. For those three actions the caller's map must contain a "token"
	 * entry.
	 */
	private static final String PARAM_TOKEN = "business.TOKEN";
	private static final String PARAM_USER_ID = "business.USER_ID";
	private static final String PARAM_BUSINESS_ID = "business.BUSINESS_ID";
	/**
	 * The review id key reads "review.RATING_ID" even though the constant is named
	 * PARAM_REVIEW_ID. Only the string value matters when the extra is read back.
	 */
	private static final String PARAM_REVIEW_ID = "review.RATING_ID";
	private static final String PARAM_DEAL_ID = "deal.DEAL_ID";
	private static final String PARAM_EVENT_ID = "event.EVENT_ID";
	/**
	 * PARAM_EXPERIENCE_ID has the same string value as PARAM_EVENT_ID. The experience detail and
	 * slug starters write their argument under that key. Each intent carries exactly one action,
	 * so the shared key never holds two meanings within a single request.
	 */
	private static final String PARAM_EXPERIENCE_ID = "event.EVENT_ID";
	private static final String PARAM_PRODUCT_ID = "product.PRODUCT_ID";
	/**
	 * The shortcut id uses the lowercase key "business.shortcut_id", and the shortcut text uses
	 * "shortcut_text". The dispatcher renames the text to "sctext" before the create request is
	 * made.
	 */
	private static final String PARAM_SHORTCUT_ID = "business.shortcut_id";
	private static final String PARAM_SHORTCUT = "shortcut_text";
	private static final String PARAM_OBJECT_ID = "object.id";	
	/**
	 * "like" is both the value of ACTION_LIKE and the extra key under which review.create carries
	 * its like argument. The first is compared against the intent action and the second is looked
	 * up among the extras, so the two never collide.
	 */
	private static final String PARAM_OBJECT_LIKE = "like";
	private static final String PARAM_OBJECT_TYPE = "object.type";
	private static final String PARAM_OBJECT_VALUE = "value";
	/**
	 * The liker's id and type for the "like" action are stored under these chat_user keys. They
	 * are not read as the logged-in user, which arrives separately under "business.USER_ID".
	 */
	private static final String PARAM_CHAT_USER_TYPE = "chat_user_type";
	private static final String PARAM_CHAT_USER_ID = "chat_user_id";
	private static final String PARAM_CUSTOMER_NAME = "customer_name";
	private static final String PARAM_CUSTOMER_EMAIL = "customer_email";
	private static final String PARAM_CUSTOMER_PHONE = "customer_phone";
	private static final String PARAM_CUSTOMER_NOTES = "customer_notes";
	private static final String PARAM_CUSTOMER_ID = "customer_id";
	/**
	 * The customer hint is written only when the caller supplies one. onHandleIntent checks
	 * hasExtra before reading it, so the handler receives null when it was omitted and leaves
	 * "suggested_mi_user_id" out of the request map.
	 */
	private static final String PARAM_CUSTOMER_MI_USER_ID_HINT = "customer_mi_user_id";
	private static final String PARAM_PERIOD = "analytic.period";
	/**
	 * PARAM_PAGE holds the page number as a String, not an int. The experience, deal, review and
	 * booking list calls forward that string unchanged.
	 */
	private static final String PARAM_PAGE = "page";
	private static final String PARAM_CLASS = "object.class";
	/**
	 * The "update." keys carry the business-edit fields. Several unrelated actions also reuse
	 * "update.latitude" and "update.longitude" for search coordinates, and the experience blog
	 * action carries its URL under "update.url".
	 */
	private static final String PARAM_NAME = "update.name";
	private static final String PARAM_DESCRIPTION = "update.description";
	private static final String PARAM_HOURS = "update.hours";
	private static final String PARAM_ADDRESS1 = "update.address1";
	private static final String PARAM_URL = "update.url";
	private static final String PARAM_PHONE = "update.phone";
	private static final String PARAM_LATITUDE = "update.latitude";
	private static final String PARAM_LONGITUDE = "update.longitude";	
	private static final String PARAM_CITY = "update.city";
	private static final String PARAM_BOROUGH = "update.borough";
	private static final String PARAM_STATE = "update.state";
	/**
	 * "location" is read only by the event_searchv2 action. That action takes a free-form
	 * locations string rather than a latitude and longitude pair.
	 */
	private static final String PARAM_LOCATION = "location";
	/**
	 * "booking.holder" holds the card holder name for new-user payments. For quick pay it carries
	 * the comment argument of startActionBookingQuickPay, which reaches executeQuickPay as holder.
	 */
	private static final String PARAM_BOOKING_HOLDER = "booking.holder";
	private static final String PARAM_BOOKING_PHONE = "booking.phone";
	private static final String PARAM_BOOKING_EMAIL = "booking.email";
	private static final String PARAM_BOOKING_ZIP = "booking.zip";
	/**
	 * "booking.gift_email" is written by every payment starter and forwarded unchanged as the last
	 * argument of each pay call in SolomoApiBookingRequest.
	 */
	private static final String PARAM_BOOKING_GIFT_EMAIL = "booking.gift_email";
	private static final String PARAM_BOOKING_DATE = "booking.date";
	private static final String PARAM_BOOKING_GUESTS = "booking.guests";
	private static final String PARAM_BOOKING_CARD = "booking.card";
	private static final String PARAM_BOOKING_TOTAL = "booking.total";
	/**
	 * The save-card choice is stored as a boolean under "booking.express". When it is missing it
	 * is read back as false, so the default is not to save the card.
	 */
	private static final String PARAM_BOOKING_SAVE = "booking.express";
	private final String TAG = "BusinessFeedService";
	// The result keys for the service JSON in return
	final String JSON_KEY_FIELD_RESULT = "success";
	final String JSON_KEY_FIELD_FEATURED = "featured";

	/**
	 * Android creates a service through its public no-argument constructor, so this one must stay.
	 * The name passed to super names the IntentService worker thread.
	 */
	public BusinessIntentService(){
		super("BusinessFeedService");
	}

	public BusinessIntentService(String name) {
		super(name);
	}
	
	/**
	 * The SOURCE_ codes go out as the int sourceMode extra. They come back unchanged as
	 * mStarterCode on EventBusinessSearchFinished, so a listener can tell which kind of screen
	 * started the search. When the extra is missing, onHandleIntent reads 0, which is
	 * SOURCE_TEXT_SEARCH.
	 */
	public static final int SOURCE_TEXT_SEARCH = 0;
	public static final int SOURCE_MAP_SEARCH = 1;
	public static final int SOURCE_CATEGORIES_SEARCH = 2;
    /**
     * The DISTANCE_ codes are the radiusType values understood by
     * handleActionBusinessSearchRequest. DISTANCE_AUTO (0), and any value outside 1 to 5, reaches
     * the switch's default branch and leaves the radius null. For example, radiusType 4
     * (DISTANCE_5) becomes the string "5", while 0 sends no radius value at all.
     */
    public static final int DISTANCE_AUTO = 0;
    public static final int DISTANCE_POINT_3 = 1;
    public static final int DISTANCE_1 = 2;
    public static final int DISTANCE_3 = 3;
    public static final int DISTANCE_5 = 4;
    public static final int DISTANCE_25 = 5;
    /**
     * The SEARCH_ORDER strings go out as the sortOrder extra and reach executeBizSearch unchanged.
     * No code here checks that the value is one of these three.
     */
    public static final String SEARCH_ORDER_BEST_MATCH = "bestmatch";
    public static final String SEARCH_ORDER_RATINGS = "ratings";
    public static final String SEARCH_ORDER_DISTANCE = "distance";
    
    
	/**
	 * Starts this service to perform a business search.
	 * @see IntentService
	 */
	 public static void startActionBusinessSearchRequest(Context context, 
			 String[] query, String latitude, String longitude, int radiusType,
			 int sourceMode, boolean sortFeatured, String sortOrder, boolean dealsOnly, String requestName) {
		 	// The whole query array is stored as one extra. The handler uses only element 0, both
		 	// to record search history and as the term passed to saveSearchBusinesses, so the main
		 	// search term must sit at index 0. requestName travels as "object.class" and comes
		 	// back as the finished event's mClass, so a screen can ignore results meant for
		 	// another caller.
		 	Intent intent = new Intent(context, BusinessIntentService.class);
		 	intent.setAction(ACTION_BUSINESS_SEARCH_REQUEST);
		 	intent.putExtra(BUSINESS_SEARCH_PARAM1, query);
		 	intent.putExtra(BUSINESS_SEARCH_PARAM3, sourceMode);
		 	intent.putExtra(BUSINESS_SEARCH_PARAM_LATITUDE, latitude);
		 	intent.putExtra(BUSINESS_SEARCH_PARAM_LONGITUDE, longitude);
		 	intent.putExtra(BUSINESS_SEARCH_FEATURED_FLAG, sortFeatured);
		 	// dealsOnly is the one value that separates this overload's intent from the discover
		 	// one. In onHandleIntent it is read back and passed to the boolean overload of
		 	// handleActionBusinessSearchRequest, where it becomes the userExecuted argument of
		 	// executeBizSearch.
		 	intent.putExtra(BUSINESS_SEARCH_DEALS_FLAG, dealsOnly);
		 	intent.putExtra(BUSINESS_SEARCH_SORT_ORDER, sortOrder);
		 	intent.putExtra(BUSINESS_SEARCH_RADIUS_TYPE, radiusType);
		 	intent.putExtra(PARAM_CLASS, requestName);
		 	context.startService(intent);
	 }
	 
	 /**
	 * Starts this service to perform a discover business search limited to
	 * the given number of results.
	 * @see IntentService
	 */
	 public static void startActionBusinessSearchRequest(Context context, 
			 String[] query, String latitude, String longitude, int radiusType,
			 int sourceMode, boolean sortFeatured, String sortOrder, int size, String requestName) {
		 	// Java chooses between the two startActionBusinessSearchRequest overloads by the type
		 	// of the ninth argument. An int size selects this discover action, and a boolean
		 	// selects the plain search. The caller therefore picks the action just by the literal
		 	// it passes.
		 	Intent intent = new Intent(context, BusinessIntentService.class);
		 	intent.setAction(ACTION_BIZ_SEARCH_DISCOVER);
		 	intent.putExtra(BUSINESS_SEARCH_PARAM1, query);
		 	intent.putExtra(BUSINESS_SEARCH_PARAM3, sourceMode);
		 	intent.putExtra(BUSINESS_SEARCH_PARAM_LATITUDE, latitude);
		 	intent.putExtra(BUSINESS_SEARCH_PARAM_LONGITUDE, longitude);
		 	intent.putExtra(BUSINESS_SEARCH_FEATURED_FLAG, sortFeatured);
		 	// The size is written under BUSINESS_SEARCH_RESULTS. onHandleIntent falls back to 5
		 	// when the extra is absent, but this starter always writes it.
		 	intent.putExtra(BUSINESS_SEARCH_RESULTS, size);
		 	intent.putExtra(BUSINESS_SEARCH_SORT_ORDER, sortOrder);
		 	intent.putExtra(BUSINESS_SEARCH_RADIUS_TYPE, radiusType);
		 	intent.putExtra(PARAM_CLASS, requestName);
		 	context.startService(intent);
	 }
	 
	 /**
	 * Starts this service to post a business review. 
	 * @see IntentService
	 */
	 public static void startActionBusinessReviewRequest(Context context, 
			 String reviewId, String reviewText, int rating) {
		 	// The business and product review starters write the same three extras and differ only
		 	// in the action. The handler then fixes the reviewable type to "Business" or
		 	// "Product", so the subject id must belong to that kind of object.
		 	Intent intent = new Intent(context, BusinessIntentService.class);
		 	intent.setAction(ACTION_BUSINESS_REVIEW_REQUEST);
		 	// The reviewId argument is the id of the subject being reviewed, not of a review.
		 	// handleActionReviewRequest passes it to the server as the reviewable id, and for
		 	// businesses also as the local business row id.
		 	intent.putExtra(BUSINESS_REVIEW_SUBJECT_ID, reviewId);
		 	intent.putExtra(BUSINESS_REVIEW_RATING, rating);
		 	intent.putExtra(BUSINESS_REVIEW_TEXT, reviewText);
		 	context.startService(intent);
	 }
	 
	 /**
	 * Starts this service to post a product review. 
	 * @see IntentService
	 */
	 public static void startActionProductReviewRequest(Context context, 
			 String reviewId, String reviewText, int rating) {
		 	Intent intent = new Intent(context, BusinessIntentService.class);
		 	intent.setAction(ACTION_PRODUCT_REVIEW_REQUEST);
		 	intent.putExtra(BUSINESS_REVIEW_SUBJECT_ID, reviewId);
		 	intent.putExtra(BUSINESS_REVIEW_RATING, rating);
		 	intent.putExtra(BUSINESS_REVIEW_TEXT, reviewText);
		 	context.startService(intent);
	 }
	 
	 /**
	 * Starts this service to like an object. 
	 * @see IntentService
	 */
	 public static void startActionLike(Context context, String token, String userId,
			 String likerId, String likerType, String objectId, String objectType) {
		 	// likerId and likerType go under the chat_user keys. The dispatcher reads them into
		 	// oId and oType and passes them on as chat_user_id and chat_user_type, while objectId
		 	// and objectType identify the item being liked.
		 	Intent intent = new Intent(context, BusinessIntentService.class);
		 	intent.setAction(ACTION_LIKE);
		 	intent.putExtra(PARAM_TOKEN, token);
		 	intent.putExtra(PARAM_USER_ID, userId);
		 	intent.putExtra(PARAM_CHAT_USER_ID, likerId);
		 	intent.putExtra(PARAM_CHAT_USER_TYPE, likerType);
		 	intent.putExtra(PARAM_OBJECT_ID, objectId);
		 	intent.putExtra(PARAM_OBJECT_TYPE, objectType);
		 	context.startService(intent);
	 }
	 
	 /**
	 * Starts this service to toggle the public lobby of a business. 
	 * @see IntentService
	 */
	 public static void startActionBusinessTogglePublicLobby(Context context, 
			 String userId, String token,  String businessId) {
		 	// Only the business id, user id and token are sent. The new lobby state is not chosen
		 	// here; handleActionTogglePublicLobby reads it from the server's reply.
		 	Intent intent = new Intent(context, BusinessIntentService.class);
		 	intent.setAction(ACTION_BUSINESS_TOGGLE_LOBBY_REQUEST);
		 	intent.putExtra(PARAM_BUSINESS_ID, businessId);
		 	intent.putExtra(PARAM_USER_ID, userId);
		 	intent.putExtra(PARAM_TOKEN, token);
		 	context.startService(intent);
	 }
	 
	 /**
	 * Starts this service to fetch the business categories. 
	 * @see IntentService
	 */
	 public static void startActionGetCategories(Context context, 
			 String userId, String token) {
		 	// The categories request needs a user id and token, yet the handler seeds its default
		 	// categories locally before the network call. A screen can therefore show something
		 	// even when the request fails.
		 	Intent intent = new Intent(context, BusinessIntentService.class);
		 	intent.setAction(ACTION_BUSINESS_CATEGORIES_REQUEST);
		 	intent.putExtra(PARAM_USER_ID, userId);
		 	intent.putExtra(PARAM_TOKEN, token);
		 	context.startService(intent);
	 }
	 
	 /**
	 * Starts this service to fetch the details of a deal. 
	 * @see IntentService
	 */
	 public static void startActionGetDealDetails(Context context, 
			 String userId, String token, String dealId) {
		 	// The deal id is read back from "deal.DEAL_ID". The finished event carries the raw
		 	// JSON reply as its payload, so the caller parses the deal fields itself.
		 	Intent intent = new Intent(context, BusinessIntentService.class);
		 	intent.setAction(ACTION_DEAL_DETAILS_REQUEST);
		 	intent.putExtra(PARAM_USER_ID, userId);
		 	intent.putExtra(PARAM_TOKEN, token);
		 	intent.putExtra(PARAM_DEAL_ID, dealId);
		 	context.startService(intent);
	 }
	 
	 /**
	 * Starts this service to fetch the details of an event. 
	 * @see IntentService
	 */
	 public static void startActionGetEventDetails(Context context, 
			 String userId, String token, String eventId) {
		 	// Event details come back unparsed in mPayload, just like deal details. Any non-null
		 	// reply counts as success.
		 	Intent intent = new Intent(context, BusinessIntentService.class);
		 	intent.setAction(ACTION_EVENT_DETAILS_REQUEST);
		 	intent.putExtra(PARAM_USER_ID, userId);
		 	intent.putExtra(PARAM_TOKEN, token);
		 	intent.putExtra(PARAM_EVENT_ID, eventId);
		 	context.startService(intent);
	 }
	 
	 /**
	 * Starts this service to fetch the details of a product. 
	 * @see IntentService
	 */
	 public static void startActionGetProductDetails(Context context, 
			 String userId, String token, String eventId) {
		 	// The eventId argument of this starter is written under "product.PRODUCT_ID" and read
		 	// back as the product id for SolomoApiProductRequest.executeGetDetails.
		 	Intent intent = new Intent(context, BusinessIntentService.class);
		 	intent.setAction(ACTION_PRODUCT_DETAILS_REQUEST);
		 	intent.putExtra(PARAM_USER_ID, userId);
		 	intent.putExtra(PARAM_TOKEN, token);
		 	intent.putExtra(PARAM_PRODUCT_ID, eventId);
		 	context.startService(intent);
	 }
	 
	 /**
	 * Starts this service to redeem a deal. 
	 * @see IntentService
	 */
	 public static void startActionRedeemDeal(Context context, 
			 String userId, String token, String dealId) {
		 	// Redeeming reuses the deal id key of the details request. Only the action string
		 	// tells the two apart in onHandleIntent.
		 	Intent intent = new Intent(context, BusinessIntentService.class);
		 	intent.setAction(ACTION_DEAL_REDEEM);
		 	intent.putExtra(PARAM_USER_ID, userId);
		 	intent.putExtra(PARAM_TOKEN, token);
		 	intent.putExtra(PARAM_DEAL_ID, dealId);
		 	context.startService(intent);
	 }
	 
	 /**
	 * Starts this service to fetch the details of a review. 
	 * @see IntentService
	 */
	 public static void startActionGetReviewDetails(Context context, 
			 String userId, String token, String reviewId) {
		 	// The review id travels under "review.RATING_ID". The handler succeeds only when the
		 	// reply contains a "rating" object.
		 	Intent intent = new Intent(context, BusinessIntentService.class);
		 	intent.setAction(ACTION_REVIEW_DETAILS_REQUEST);
		 	intent.putExtra(PARAM_USER_ID, userId);
		 	intent.putExtra(PARAM_TOKEN, token);
		 	intent.putExtra(PARAM_REVIEW_ID, reviewId);
		 	context.startService(intent);
	 }
	 
	 /**
	 * Starts this service to fetch the shortcuts of a business. 
	 * @see IntentService
	 */
	 public static void startActionGetShortcuts(Context context, 
			 String userId, String token, String businessId) {
		 	// The business id is also copied onto the finished event as mBusinessId before the
		 	// request runs. A listener can therefore match the shortcuts to their business even
		 	// when the call fails.
		 	Intent intent = new Intent(context, BusinessIntentService.class);
		 	intent.setAction(ACTION_BUSINESS_SHORTCUTS_GET);
		 	intent.putExtra(PARAM_BUSINESS_ID, businessId);
		 	intent.putExtra(PARAM_USER_ID, userId);
		 	intent.putExtra(PARAM_TOKEN, token);
		 	context.startService(intent);
	 }
	 
	 /**
	 * Starts this service to update the details of a business. 
	 * @see IntentService
	 */
	 public static void startActionBusinessUpdate(Context context, 
			 String userId, String token, String businessId,
			 String name, String description, String hours, String address,
			 String url, String phone, String latitude, String longitude,
			 String city, String borough, String state) {
		 	// Each field is written under an "update." key. onHandleIntent later renames them to
		 	// the server field names, for example "update.address1" becomes "address1",
		 	// "update.phone" becomes "phone1", and "update.borough" becomes "borough". Null
		 	// arguments stay null extras and end up as null map values in the request.
		 	Intent intent = new Intent(context, BusinessIntentService.class);
		 	intent.setAction(ACTION_BUSINESS_UPDATE);
		 	intent.putExtra(PARAM_BUSINESS_ID, businessId);
		 	intent.putExtra(PARAM_USER_ID, userId);
		 	intent.putExtra(PARAM_TOKEN, token);
		 	intent.putExtra(PARAM_NAME, name);
		 	intent.putExtra(PARAM_DESCRIPTION, description);
		 	intent.putExtra(PARAM_HOURS, hours);
		 	intent.putExtra(PARAM_ADDRESS1, address);
		 	intent.putExtra(PARAM_URL, url);
		 	intent.putExtra(PARAM_PHONE, phone);
		 	intent.putExtra(PARAM_LATITUDE, latitude);
		 	intent.putExtra(PARAM_LONGITUDE, longitude);
		 	intent.putExtra(PARAM_CITY, city);
		 	intent.putExtra(PARAM_BOROUGH, borough);
		 	intent.putExtra(PARAM_STATE, state);
		 	context.startService(intent);
	 }
	 
	 /**
	 * Starts this service to create a business shortcut. 
	 * @see IntentService
	 */
	 public static void startActionCreateShortcut(Context context, 
			 String token, String businessId, String shortcutText) {
		 	// Unlike most starters, shortcut creation takes no user id. Only the token, the
		 	// business id and the text are sent.
		 	Intent intent = new Intent(context, BusinessIntentService.class);
		 	intent.setAction(ACTION_SHORTCUT_CREATE_REQUEST);
		 	intent.putExtra(PARAM_TOKEN, token);
		 	intent.putExtra(PARAM_SHORTCUT, shortcutText);
		 	intent.putExtra(PARAM_BUSINESS_ID, businessId);
		 	context.startService(intent);
	 }
	 
	 /**
	 * Starts this service to create a deal; each map entry is passed as an extra. 
	 * @see IntentService
	 */
	 public static void startActionCreateDeal(Context context, 
			 String token, HashMap<String,String> queryMap) {
		 	// Every map entry becomes a String extra under its own key. onHandleIntent then reads
		 	// only deal_name, business_id, short_desc, img_url, start_date, end_date, quantity,
		 	// one_per_customer, has_quantity and an optional photo_id, so any other key is
		 	// dropped. Because putExtra replaces an existing key, a map entry named
		 	// "business.TOKEN" would overwrite the token written just above.
		 	Intent intent = new Intent(context, BusinessIntentService.class);
		 	intent.setAction(ACTION_DEAL_CREATE_REQUEST);
		 	intent.putExtra(PARAM_TOKEN, token);
		 	// Iteration order follows the HashMap and is not fixed. That is harmless because
		 	// extras are looked up by key, but a key repeated with another spelling is not merged.
		 	Iterator<Map.Entry<String,String>> iter = queryMap.entrySet().iterator();
		 	while(iter.hasNext()){
		 		Map.Entry<String,String> mEntry = (Map.Entry<String,String>)iter.next();
		 		String key = mEntry.getKey();
		 		String value = mEntry.getValue();
		 		intent.putExtra(key, value);
		 	}
		 	context.startService(intent);
	 }
	 
	 /**
	 * Starts this service to update a deal; each map entry is passed as an extra. 
	 * @see IntentService
	 */
	 public static void startActionUpdateDeal(Context context, 
			 String token, String dealId, HashMap<String,String> queryMap) {
		 	// The deal id goes under "deal.DEAL_ID", but the business id has to come inside the
		 	// map as "business_id". The dispatcher reads it from there, and the handler uses it to
		 	// update the locally stored deal list.
		 	Intent intent = new Intent(context, BusinessIntentService.class);
		 	intent.setAction(ACTION_DEAL_UPDATE_REQUEST);
		 	intent.putExtra(PARAM_TOKEN, token);
		 	intent.putExtra(PARAM_DEAL_ID, dealId);
		 	Iterator<Map.Entry<String,String>> iter = queryMap.entrySet().iterator();
		 	while(iter.hasNext()){
		 		Map.Entry<String,String> mEntry = (Map.Entry<String,String>)iter.next();
		 		String key = mEntry.getKey();
		 		String value = mEntry.getValue();
		 		intent.putExtra(key, value);
		 	}
		 	context.startService(intent);
	 }
	 
	 /**
	 * Starts this service to delete a deal. 
	 * @see IntentService
	 */
	 public static void startActionDeleteDeal(Context context, 
			 String token, String businessId, String dealId) {
		 	// The business id is needed here so that, after the server confirms, deleteDealLocally
		 	// can find the business row that holds the deal list to prune.
		 	Intent intent = new Intent(context, BusinessIntentService.class);
		 	intent.setAction(ACTION_DEAL_DELETE_REQUEST);
		 	intent.putExtra(PARAM_TOKEN, token);
		 	intent.putExtra(PARAM_DEAL_ID, dealId);
		 	intent.putExtra(PARAM_BUSINESS_ID, businessId);
		 	context.startService(intent);
	 }
	 
	 /**
	 * Starts this service to delete a business shortcut. 
	 * @see IntentService
	 */
	 public static void startActionDeleteShortcut(Context context, 
			 String token, String businessId, String shortcutId) {
		 	// The shortcut id becomes the first argument of
		 	// SolomoApiBusinessShortcutDestroy.execute. Token and business id travel in the params
		 	// map built by onHandleIntent.
		 	Intent intent = new Intent(context, BusinessIntentService.class);
		 	intent.setAction(ACTION_SHORTCUT_DELETE_REQUEST);
		 	intent.putExtra(PARAM_TOKEN, token);
		 	intent.putExtra(PARAM_BUSINESS_ID, businessId);
		 	intent.putExtra(PARAM_SHORTCUT_ID, shortcutId);
		 	context.startService(intent);
	 }
	 
	 /**
	 * Starts this service to create an event; each map entry is passed as an extra. 
	 * @see IntentService
	 */
	 public static void startActionCreateEvent(Context context, 
			 String token, HashMap<String,String> queryMap) {
		 	// The map must use the event field names read by the dispatcher: business_id, name,
		 	// phone, short_description, start, duration and price, plus an optional photo_id. The
		 	// business id also locates the local business row, whose events list receives the new
		 	// event.
		 	Intent intent = new Intent(context, BusinessIntentService.class);
		 	intent.setAction(ACTION_EVENT_CREATE_REQUEST);
		 	intent.putExtra(PARAM_TOKEN, token);
		 	Iterator<Map.Entry<String,String>> iter = queryMap.entrySet().iterator();
		 	while(iter.hasNext()){
		 		Map.Entry<String,String> mEntry = (Map.Entry<String,String>)iter.next();
		 		String key = mEntry.getKey();
		 		String value = mEntry.getValue();
		 		intent.putExtra(key, value);
		 	}
		 	context.startService(intent);
	 }
	 
	 /**
	 * Starts this service to delete an event. 
	 * @see IntentService
	 */
	 public static void startActionDeleteEvent(Context context, 
			 String token, String businessId, String eventId) {
		 	// This starter writes raw "business_id" and "id" keys instead of the PARAM_ constants.
		 	// These are the exact strings the EVENT_DELETE_REQUEST branch reads.
		 	Intent intent = new Intent(context, BusinessIntentService.class);
		 	intent.setAction(ACTION_EVENT_DELETE_REQUEST);
		 	intent.putExtra(PARAM_TOKEN, token);
		 	intent.putExtra("business_id", businessId);
		 	intent.putExtra("id", eventId);
		 	context.startService(intent);
	 }
	 
	
/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */

    /**
     * Starts this service to perform action EVENT_UPDATE_REQUEST. If
     * the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    public static void startActionUpdateEvent(Context context, String token, HashMap<String, String> args) {
        // The map must include "id" and "business_id". The dispatcher lifts both out, passes them
        // separately to handleActionUpdateEvent for the local row edit and the started event, and
        // also leaves them inside the values map sent to the server.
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
        context.startService(intent);
    }
    /**
     * No token argument exists here. The caller's map has to carry "token", "name", "address1",
     * "lat" and "lng" itself, plus any of the optional fields that the BUSINESS_CREATE_REQUEST
     * branch copies when present.
     */
    public static void startActionCreateBusiness(Context context, HashMap<String, String> args) {
        Intent intent = new Intent(context, BusinessIntentService.class);
        intent.setAction("BUSINESS_CREATE_REQUEST");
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
        // The started event is posted from the caller's thread before the intent is even queued.
        // Subscribers therefore hear about the start before the worker can post
        // EventGetBusinessDetailsFinished for the same business id.
        evL.mBusinessId = business_id;
        EventBus.getDefault().post(evL);
        Intent intent = new Intent(context, BusinessIntentService.class);
        intent.setAction("BUSINESS_GET_REQUEST");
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
        // The map must use the blog field names read by the dispatcher: business_id,
        // long_description and title, plus the optional official_url, photo_id and raw_tags.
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
        // The blog id is stored as "id" and the business id as "business_id". The delete handler
        // also writes the blog id back into the request map under "id" before sending it.
        Intent intent = new Intent(context, BusinessIntentService.class);
        intent.setAction("BLOG_DELETE_REQUEST");
        intent.putExtra("business.TOKEN", token);
        intent.putExtra("id", blog_id);
        intent.putExtra("business_id", business_id);
        context.startService(intent);
    }
    public static void startActionUpdateBlog(Context context, String token, HashMap<String, String> args) {
        // The map must contain "id" (the blog id) and "business_id". The dispatcher uses the first
        // as the blog to update and the second to find the local business whose blogs list is
        // rewritten.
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
        // The map keys are copied verbatim. The SET_FEATURED_PHOTO branch reads "photo_id",
        // "token" and "id", where "id" is the business id later used to update the local row.
        Intent intent = new Intent(context, BusinessIntentService.class);
        intent.setAction("SET_FEATURED_PHOTO");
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
        // Photo removal reads the same three map keys as the featured-photo request. After success
        // the handler also filters the removed photo out of the local business's photos list.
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
        // No extras are needed. The handler stores the server's category list in SharedPreferences
        // and posts no event, so readers must take it from "solomo.new_business_categories".
        Intent intent = new Intent(context, BusinessIntentService.class);
        intent.setAction("GET_NEW_BUSINESS_CATEGORIES");
        context.startService(intent);
    }
    public static void startActionGoogleSearch(Context context, String user_id, String token, String latitude, String longitude, String param1, String param2) {
        // In the dispatcher param1 becomes the radius and param2 the keywords. Both are passed as
        // strings to GoogleApiPlaces.executePlacesWrapper.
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
        // The periods string is forwarded unchanged as the analytics period. On success the
        // finished event carries the business id taken from the server's reply, not this argument.
        Intent intent = new Intent(context, BusinessIntentService.class);
        intent.setAction("BIZ_ANALYTICS");
        intent.putExtra("business.BUSINESS_ID", businessId);
        intent.putExtra("business.TOKEN", token);
        intent.putExtra("analytic.period", periods);
        context.startService(intent);
    }
    public static void startActionBusinessAnalyticsRecord(Context context, String card_id, String token, String object_type, String object_id) {
        // card_id is stored under the business id key and becomes the second argument of
        // SolomoApiAnalyticsAdd.execute, after the token.
        Intent intent = new Intent(context, BusinessIntentService.class);
        intent.setAction("ANALYTICS_RECORD");
        intent.putExtra("business.BUSINESS_ID", card_id);
        intent.putExtra("business.TOKEN", token);
        intent.putExtra("object.type", object_type);
        intent.putExtra("object.id", object_id);
        context.startService(intent);
    }

    public static void startActionGetEmployeeList(Context context, String businessId) {
        // Only the business id travels with the intent. The handler reads the token and the "id"
        // preference itself.
        Intent intent = new Intent(context, BusinessIntentService.class);
        intent.setAction("get_employee_list");
        intent.putExtra("business.BUSINESS_ID", businessId);
        context.startService(intent);
    }

    public static void startActionEventSearch(Context context, String query, String lat, String lon) {
        Intent intent = new Intent(context, BusinessIntentService.class);
        // The token and user id are read from default SharedPreferences at call time. Either may
        // be null when nobody is logged in; the event_search branch then substitutes its own fixed
        // pair before calling the handler.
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
        // This starter applies its own fallback when either session value is missing, replacing
        // both together. As a result, the dispatcher's null check for deal_search never fires for
        // intents queued by this helper.
        String token = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext())
                .getString("remember_token", null);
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
        // There is no fallback here. handleActionGetCuratedList calls the anonymous
        // getCuratedLists overload only when both values are null; if just one is null, it uses
        // the session overload with that null.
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
        // The claim reply's "description" is copied to the event when present. The flag becomes
        // true only on a "result" of "OK".
        Intent intent = new Intent(context, BusinessIntentService.class);
        intent.setAction("claim_business");
        intent.putExtra("business.USER_ID", user_id);
        intent.putExtra("business.TOKEN", token);
        intent.putExtra("business.BUSINESS_ID", business_id);
        context.startService(intent);
    }

    public static void startActionBusinessGetCustomerList(Context context, String businessId) {
        // The token for the customer actions comes from SharedPreferences inside the handlers, so
        // these starters send only the ids and fields.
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
        // Writing the hint only when it is non-null keeps the extra absent otherwise. The
        // dispatcher's hasExtra check then leaves the value null, and the handler leaves
        // "suggested_mi_user_id" out of the request.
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
        // Each optional field is written only when non-null, and the dispatcher reads each one
        // behind hasExtra. The request map built by handleActionCustomerUpdate therefore contains
        // just the fields given here, besides the business id, token and customer id.
        Intent intent = new Intent(context, BusinessIntentService.class);
        intent.setAction("customer_update");
        intent.putExtra("business.BUSINESS_ID", businessId);
        intent.putExtra("customer_id", customerId);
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
        // Unlike the first event search, this one sends a free-form locations string and reads the
        // token inside the handler. The reply's events are delivered as a list of JSON objects.
        Intent intent = new Intent(context, BusinessIntentService.class);
        intent.setAction("event_searchv2");
        intent.putExtra("query", query);
        intent.putExtra("location", locations);
        context.startService(intent);
    }
    public static void startActionProductSearch(Context context, String query, String lat, String lon, String className) {
        // className comes back as mClass on EventProductSearchFinished, so several screens can
        // share this action and filter for their own results.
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
        // The locale argument is stored under "object.type" and handed to
        // handleActionExperienceList as its category. An empty string selects the
        // executeGetExperiences call that sends no category.
        Intent intent = new Intent(context, BusinessIntentService.class);
        intent.setAction("experience_search");
        intent.putExtra("object.type", locale);
        intent.putExtra("page", pageNo);
        context.startService(intent);
    }

    public static void startActionGetExperienceDetails(Context context, String eventId) {
        // The experience id is carried under "event.EVENT_ID". The handler posts
        // EventExperienceDetailsFinished holding a ModelExperience.
        Intent intent = new Intent(context, BusinessIntentService.class);
        intent.setAction("experience_details");
        intent.putExtra("event.EVENT_ID", eventId);
        context.startService(intent);
    }
    public static void startActionSearchExperiences(Context context, String query, String category, String order, String orderType, String pageNo) {
        // The category extra is written only when non-null, so getStringExtra returns null for it
        // and executeSearchExperiences receives null. The order goes under
        // "business.SEARCH_PARAM3" as a String, unlike the int stored there by business searches.
        Intent intent = new Intent(context, BusinessIntentService.class);
        intent.setAction("experience_search_query");
        intent.putExtra("business.SEARCH_PARAM1", query);
        if (category != null)
            intent.putExtra("business.SEARCH_PARAM2", category);
        intent.putExtra("business.SEARCH_PARAM3", order);
        intent.putExtra("business.SORT_ORDER", orderType);
        intent.putExtra("page", pageNo);
        context.startService(intent);
    }
    public static void startActionGetExperienceDetailsSlug(Context context, String slug) {
        // The slug reuses the experience id key. The dispatcher routes it to executeSlug instead
        // of execute.
        Intent intent = new Intent(context, BusinessIntentService.class);
        intent.setAction("experience_details_slug");
        intent.putExtra("event.EVENT_ID", slug);
        context.startService(intent);
    }
    public static void startActionGetExperienceBlog(Context context, String url) {
        // The blog URL goes under "update.url". The handler expects a JSON array reply and builds
        // an ExperienceBlog from its first element only.
        Intent intent = new Intent(context, BusinessIntentService.class);
        intent.setAction("experience_blog");
        intent.putExtra("update.url", url);
        context.startService(intent);
    }

    public static void startActionGetDealsList(Context context, String locale, String pageNo){
        // Like the experience list, the locale goes under "object.type" and the page under "page".
        // Both strings are forwarded unchanged to executeGetListsHome.
        Intent intent = new Intent(context, BusinessIntentService.class);
        intent.setAction("deal_home_list");
        intent.putExtra("object.type", locale);
        intent.putExtra("page", pageNo);
        context.startService(intent);
    }

    public static void startActionBookingCreate(Context context, String id, String token, String object_id, String bookings, String bookingDate, String guests) {
        // The bookings argument is stored as "object.type" and sent as the type of the object
        // being booked. The booking date and guest count travel as strings.
        Intent intent = new Intent(context, BusinessIntentService.class);
        intent.setAction("booking.create");
        intent.putExtra("business.USER_ID", id);
        intent.putExtra("business.TOKEN", token);
        intent.putExtra("object.id", object_id);
        intent.putExtra("object.type", bookings);
        intent.putExtra("booking.date", bookingDate);
        intent.putExtra("booking.guests", guests);
        context.startService(intent);
    }
    public static void startActionBookingDelete(Context context, String id, String token, String bookingId) {
        // Deletion needs only the booking id under "object.id". The finished event reports just a
        // success flag.
        Intent intent = new Intent(context, BusinessIntentService.class);
        intent.setAction("booking.delete");
        intent.putExtra("business.USER_ID", id);
        intent.putExtra("business.TOKEN", token);
        intent.putExtra("object.id", bookingId);
        context.startService(intent);
    }
    public static void startActionBookingList(Context context, String id, String token, String object, String objectType) {
        // The listing is filtered by an object id and type. The reply's raw "collection" array and
        // "total_entries" count are passed on untouched.
        Intent intent = new Intent(context, BusinessIntentService.class);
        intent.setAction("booking.list");
        intent.putExtra("business.USER_ID", id);
        intent.putExtra("business.TOKEN", token);
        intent.putExtra("object.id", object);
        intent.putExtra("object.type", objectType);
        context.startService(intent);
    }
    public static void startActionBookingPay(Context context, String id, String token, String bookingId, String totalAmount, String card, String email) {
        // The card value is forwarded as cardToken to executePay. Amount and gift email travel as
        // strings.
        Intent intent = new Intent(context, BusinessIntentService.class);
        intent.setAction("booking.pay");
        intent.putExtra("business.USER_ID", id);
        intent.putExtra("business.TOKEN", token);
        intent.putExtra("object.id", bookingId);
        intent.putExtra("booking.card", card);
        intent.putExtra("booking.total", totalAmount);
        intent.putExtra("booking.gift_email", email);
        context.startService(intent);
    }
    public static void startActionBookingQuickPay(Context context, String id, String token, String bookingId, String totalAmount, String card, String comment, String email) {
        // The comment argument is stored under "booking.holder" and forwarded as the holder
        // argument of executeQuickPay.
        Intent intent = new Intent(context, BusinessIntentService.class);
        intent.setAction("booking.quickpay");
        intent.putExtra("business.USER_ID", id);
        intent.putExtra("business.TOKEN", token);
        intent.putExtra("object.id", bookingId);
        intent.putExtra("booking.card", card);
        intent.putExtra("booking.total", totalAmount);
        intent.putExtra("booking.holder", comment);
        intent.putExtra("booking.gift_email", email);
        context.startService(intent);
    }
    public static void startActionBookingNewUserPay(Context context, String id, String token, String bookingId, String totalAmount,
                                                     String card, String name,
                                                     String email, String phone, String postal, boolean saveCard, String giftEmail) {
        // saveCard is the one boolean among these extras. It is read back with default false, so a
        // missing extra means the card is not saved.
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
        intent.putExtra("booking.express", saveCard);
        intent.putExtra("booking.gift_email", giftEmail);
        context.startService(intent);
    }

    public static void startActionBookingPayOxxo(Context context, String id, String token, String bookingId, String totalAmount, String email) {
        // This payment variant sends no card. On success the handler may copy a "reference_oxxo"
        // value from the nested payment object into the event's oxxoReference.
        Intent intent = new Intent(context, BusinessIntentService.class);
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
        // The new-user variant adds the holder, email, phone and postal code, sent under the
        // booking.* keys, and takes no card.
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
        // The credits variant sends only the amount and gift email. Its reply handling is the same
        // two-shape check used by the card payments.
        Intent intent = new Intent(context, BusinessIntentService.class);
        intent.setAction("booking.pay.credits");
        intent.putExtra("business.USER_ID", id);
        intent.putExtra("business.TOKEN", token);
        intent.putExtra("object.id", bookingId);
        intent.putExtra("booking.total", totalAmount);
        intent.putExtra("booking.gift_email", email);
        context.startService(intent);
    }

    public static void startActionLikeCreate(Context context, String id, String token, String object_id, String object_type, String value) {
        // The value argument is sent with the like, and success is read from a boolean "status"
        // field rather than "success".
        Intent intent = new Intent(context, BusinessIntentService.class);
        intent.setAction("like.create");
        intent.putExtra("business.USER_ID", id);
        intent.putExtra("business.TOKEN", token);
        intent.putExtra("object.id", object_id);
        intent.putExtra("object.type", object_type);
        intent.putExtra("value", value);
        context.startService(intent);
    }
    public static void startActionReviewCreate(Context context, String id, String token, String object_id, String object_type, String value, String like) {
        // The like argument rides under the "like" extra key and becomes the last argument of
        // SolomoApiReviewRequest.executeCreate.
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
        // orderByLikes is stored as a boolean under "order". When it is true, the handler adds a
        // final "1" argument to executeGetList; when the extra is missing it is read back as true.
        Intent intent = new Intent(context, BusinessIntentService.class);
        intent.setAction("review.get");
        intent.putExtra("business.USER_ID", id);
        intent.putExtra("business.TOKEN", token);
        intent.putExtra("object.id", object_id);
        intent.putExtra("object.type", object_type);
        intent.putExtra("page", page);
        intent.putExtra("order", orderByLikes);
        context.startService(intent);
    }
    public static void startActionExperiencePhotoList(Context context, String id, String token, String object_id) {
        // Despite the photo name, the handler posts EventReviewListFinished with ModelReview
        // items, so a listener for that event type receives both review lists and photo lists.
        Intent intent = new Intent(context, BusinessIntentService.class);
        intent.setAction("experience.photo.get");
        intent.putExtra("business.USER_ID", id);
        intent.putExtra("business.TOKEN", token);
        intent.putExtra("object.id", object_id);
        context.startService(intent);
    }
// Reads the extras of each incoming intent by action name and forwards them to the matching handler.

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored and no event is posted. Each branch below reads only the extras
        // its own starter wrote, using the same literal keys.
        if (intent != null) {
            final String action = intent.getAction();
            // The branches are tested in order and the first matching action wins. An unmatched
            // action falls through to a single log line with no event, so a screen waiting for a
            // result would not hear back.
            if ("BUSINESS_SEARCH_REQUEST".equals(action)) {
                final String[] param1 = intent.getStringArrayExtra("business.SEARCH_PARAM1");
                // The int defaults to 0 (SOURCE_TEXT_SEARCH) when missing. The value goes to the
                // request and is echoed as mStarterCode.
                final int param3 = intent.getIntExtra("business.SEARCH_PARAM3", 0);
                final String latitude = intent.getStringExtra("business.SEARCH_LATITUDE");
                final String longitude = intent.getStringExtra("business.SEARCH_LONGITUDE");
                // The local named analytics holds the featured flag. It becomes the flagFeatured
                // argument of the search.
                final boolean analytics = intent.getBooleanExtra("business.FEATURED_FLAG", false);
                final boolean dealsOnly = intent.getBooleanExtra("business.DEALS_FLAG", false);
                final String sortOrder = intent.getStringExtra("business.SORT_ORDER");
                // A missing radius reads as 0, which is DISTANCE_AUTO, so no radius string is
                // sent.
                final int radius = intent.getIntExtra("business.SEARCH_RADIUS", 0);
                final String senderClass = intent.getStringExtra("object.class");

                // Because dealsOnly is a boolean, this call resolves to the boolean overload of
                // handleActionBusinessSearchRequest, where it becomes userExecuted.
                handleActionBusinessSearchRequest(param1, latitude, longitude,
                        radius, param3, analytics, sortOrder, dealsOnly, senderClass);
            } else if ("biz_search_discover".equals(action)) {
                final String[] param1 = intent.getStringArrayExtra("business.SEARCH_PARAM1");
                final int param3 = intent.getIntExtra("business.SEARCH_PARAM3", 0);
                final String latitude = intent.getStringExtra("business.SEARCH_LATITUDE");
                final String longitude = intent.getStringExtra("business.SEARCH_LONGITUDE");
                final boolean analytics = intent.getBooleanExtra("business.FEATURED_FLAG", false);
                intent.getBooleanExtra("business.DEALS_FLAG", false);
                final String sortOrder = intent.getStringExtra("business.SORT_ORDER");
                final int radius = intent.getIntExtra("business.SEARCH_RADIUS", 0);
                // The discover search reads its count with default 5. Because results is an int,
                // the call below resolves to the int overload.
                final int results = intent.getIntExtra("business.RESULTS", 5);
                final String senderClass = intent.getStringExtra("object.class");

                handleActionBusinessSearchRequest(param1, latitude, longitude,
                        radius, param3, analytics, sortOrder, results, senderClass);
            } else if ("BUSINESS_REVIEW_REQUEST".equals(action)) {
                final String bid = intent.getStringExtra("business.REVIEW_ID");
                final String rtext = intent.getStringExtra("business.REVIEW_TEXT");
                // The rating defaults to 0 when absent, and 0 is then sent to the server as the
                // string "0".
                final int rating = intent.getIntExtra("business.REVIEW_RATING", 0);

                handleActionReviewRequest(bid, rtext, rating);
            } else if ("PRODUCT_REVIEW_REQUEST".equals(action)) {
                final String bid = intent.getStringExtra("business.REVIEW_ID");
                final String rtext = intent.getStringExtra("business.REVIEW_TEXT");
                final int rating = intent.getIntExtra("business.REVIEW_RATING", 0);

                handleActionProductReviewRequest(bid, rtext, rating);
            } else if ("BUSINESS_CATEGORIES_REQUEST".equals(action)) {
                final String uid = intent.getStringExtra("business.USER_ID");
                final String token = intent.getStringExtra("business.TOKEN");

                handleActionCategoriesRequest(uid, token);
            } else if ("DEAL_DETAILS_REQUEST".equals(action)) {
                final String uid = intent.getStringExtra("business.USER_ID");
                final String token = intent.getStringExtra("business.TOKEN");
                final String did = intent.getStringExtra("deal.DEAL_ID");

                handleActionDealDetailsRequest(uid, token, did);
            } else if ("EVENT_DETAILS_REQUEST".equals(action)) {
                final String uid = intent.getStringExtra("business.USER_ID");
                final String token = intent.getStringExtra("business.TOKEN");
                final String eid = intent.getStringExtra("event.EVENT_ID");

                handleActionEventDetailsRequest(uid, token, eid);
            } else if ("PRODUCT_DETAILS_REQUEST".equals(action)) {
                final String uid = intent.getStringExtra("business.USER_ID");
                final String token = intent.getStringExtra("business.TOKEN");
                final String pid = intent.getStringExtra("product.PRODUCT_ID");

                // handleActionPrductDetailsRequest receives the product id read from
                // "product.PRODUCT_ID".
                handleActionPrductDetailsRequest(uid, token, pid);
            } else if ("deal_redeem".equals(action)) {
                final String uid = intent.getStringExtra("business.USER_ID");
                final String token = intent.getStringExtra("business.TOKEN");
                final String did = intent.getStringExtra("deal.DEAL_ID");

                handleActionDealRedeem(uid, token, did);
            } else if ("REVIEW_DETAILS_REQUEST".equals(action)) {
                final String uid = intent.getStringExtra("business.USER_ID");
                final String token = intent.getStringExtra("business.TOKEN");
                final String rid = intent.getStringExtra("review.RATING_ID");

                handleActionReviewDetailsRequest(uid, token, rid);
            } else if ("BUSINESS_TOGGLE_LOBBY_REQUEST".equals(action)) {
                final String uid = intent.getStringExtra("business.USER_ID");
                final String token = intent.getStringExtra("business.TOKEN");
                final String bid = intent.getStringExtra("business.BUSINESS_ID");

                handleActionTogglePublicLobby(uid, token, bid);
            } else if ("BUSINESS_SHORTCUTS_GET".equals(action)) {
                final String uid = intent.getStringExtra("business.USER_ID");
                final String token = intent.getStringExtra("business.TOKEN");
                final String bid = intent.getStringExtra("business.BUSINESS_ID");

                handleActionGetShortcuts(uid, token, bid);
            } else if ("BUSINESS_UPDATE".equals(action)) {
                final String uid = intent.getStringExtra("business.USER_ID");
                final String token = intent.getStringExtra("business.TOKEN");
                final String bid = intent.getStringExtra("business.BUSINESS_ID");
                final String name = intent.getStringExtra("update.name");
                final String desc = intent.getStringExtra("update.description");
                final String hours = intent.getStringExtra("update.hours");
                final String address = intent.getStringExtra("update.address1");
                final String url = intent.getStringExtra("update.url");
                final String phone = intent.getStringExtra("update.phone");
                final String latitude = intent.getStringExtra("update.latitude");
                final String longitude = intent.getStringExtra("update.longitude");
                final String city = intent.getStringExtra("update.city");
                final String neighborhood = intent.getStringExtra("update.borough");
                final String state = intent.getStringExtra("update.state");

                // The extras are renamed to the server field names as they go into the map:
                // address to address1, phone to phone1, and "update.borough" to borough. HashMap
                // accepts null values, so a field the caller left null is still put, with a null
                // value.
                HashMap<String, String> values = new HashMap<String, String>();
                values.put("name", name);
                values.put("description", desc);
                values.put("address1", address);
                values.put("hours", hours);
                values.put("phone1", phone);
                values.put("url", url);
                values.put("latitude", latitude);
                values.put("longitude", longitude);
                values.put("city", city);
                values.put("borough", neighborhood);
                values.put("state", state);

                handleActionBusinessUpdate(uid, token, bid, values);
            } else if ("DEAL_CREATE_REQUEST".equals(action)) {
                final String token = intent.getStringExtra("business.TOKEN");
                final String dname = intent.getStringExtra("deal_name");
                final String bid = intent.getStringExtra("business_id");
                final String dsdesc = intent.getStringExtra("short_desc");
                final String imgurl = intent.getStringExtra("img_url");
                final String sdate = intent.getStringExtra("start_date");
                final String edate = intent.getStringExtra("end_date");
                final String quantity = intent.getStringExtra("quantity");
                final String perCustomer = intent.getStringExtra("one_per_customer");
                final String hasQuantity = intent.getStringExtra("has_quantity");

                // The create request takes just this map, so the token travels inside it under
                // "token", not as a separate argument.
                HashMap<String, String> values = new HashMap<String, String>();
                values.put("token", token);
                values.put("business_id", bid);
                values.put("deal_name", dname);
                values.put("short_desc", dsdesc);
                values.put("img_url", imgurl);
                values.put("quantity", quantity);
                values.put("one_per_customer", perCustomer);
                values.put("has_quantity", hasQuantity);

                // photo_id is added only when the intent carries it, so the key is absent from the
                // request otherwise, instead of being present with a null value.
                if (intent.hasExtra("photo_id")) {
                    final String photoID = intent.getStringExtra("photo_id");
                    values.put("photo_id", photoID);
                }
                values.put("start_date", sdate);
                values.put("end_date", edate);
                // Do the call to create the deal
                handleActionCreateDeal(values);
            } else if ("SHORTCUT_CREATE_REQUEST".equals(action)) {
                final String shortcut = intent.getStringExtra("shortcut_text");
                final String token = intent.getStringExtra("business.TOKEN");
                final String bid = intent.getStringExtra("business.BUSINESS_ID");

                HashMap<String, String> values = new HashMap<String, String>();
                values.put("token", token);
                values.put("business_id", bid);
                // The shortcut text is sent under "sctext". The create request receives only this
                // three-entry map.
                values.put("sctext", shortcut);

                handleActionCreateShortcut(values);
            } else if ("DEAL_DELETE_REQUEST".equals(action)) {
                final String did = intent.getStringExtra("deal.DEAL_ID");
                final String token = intent.getStringExtra("business.TOKEN");
                final String bid = intent.getStringExtra("business.BUSINESS_ID");

                HashMap<String, String> params = new HashMap<String, String>();
                params.put("token", token);
                // The business id goes into the request as "associated_business_id". It is also
                // passed separately as bid so the handler can prune the local copy of the deal
                // list.
                params.put("associated_business_id", bid);

                handleActionDeleteDeal(bid, did, params);
            } else if ("DEAL_UPDATE_REQUEST".equals(action)) {
                final String token = intent.getStringExtra("business.TOKEN");
                final String dname = intent.getStringExtra("deal_name");
                final String bid = intent.getStringExtra("business_id");
                final String dsdesc = intent.getStringExtra("short_desc");
                final String imgurl = intent.getStringExtra("img_url");
                final String sdate = intent.getStringExtra("start_date");
                final String edate = intent.getStringExtra("end_date");
                final String did = intent.getStringExtra("deal.DEAL_ID");
                final String quantity = intent.getStringExtra("quantity");
                final String perCustomer = intent.getStringExtra("one_per_customer");
                final String hasQuantity = intent.getStringExtra("has_quantity");

                HashMap<String, String> values = new HashMap<String, String>();
                values.put("token", token);
                values.put("business_id", bid);
                values.put("deal_name", dname);
                values.put("short_desc", dsdesc);
                values.put("img_url", imgurl);
                // As with creation, the photo id is copied only when present. The deal id itself
                // is not in the map; it goes to the handler as its own argument.
                if (intent.hasExtra("photo_id")) {
                    final String photoID = intent.getStringExtra("photo_id");
                    values.put("photo_id", photoID);
                }
                values.put("start_date", sdate);
                values.put("end_date", edate);
                values.put("quantity", quantity);
                values.put("one_per_customer", perCustomer);
                values.put("has_quantity", hasQuantity);

                handleActionUpdateDeal(did, values);
            } else if ("SHORTCUT_DELETE_REQUEST".equals(action)) {
                final String shortcut = intent.getStringExtra("business.shortcut_id");
                final String token = intent.getStringExtra("business.TOKEN");
                final String bid = intent.getStringExtra("business.BUSINESS_ID");

                HashMap<String, String> values = new HashMap<String, String>();
                values.put("token", token);
                values.put("business_id", bid);

                handleActionDeleteShortcut(shortcut, values);
            } else if ("EVENT_CREATE_REQUEST".equals(action)) {
                final String token = intent.getStringExtra("business.TOKEN");
                final String bname = intent.getStringExtra("business_id");
                final String ename = intent.getStringExtra("name");
                final String phone = intent.getStringExtra("phone");
                final String sdesc = intent.getStringExtra("short_description");
                final String start = intent.getStringExtra("start");
                final String eduration = intent.getStringExtra("duration");
                final String price = intent.getStringExtra("price");
                final String photoID = intent.getStringExtra("photo_id");

                HashMap<String, String> values = new HashMap<String, String>();
                values.put("token", token);
                values.put("business_id", bname);
                values.put("name", ename);
                values.put("phone", phone);
                values.put("short_description", sdesc);
                values.put("start", start);
                values.put("duration", eduration);
                values.put("price", price);
                // Event creation checks the photo value for null, while the deal branches check
                // hasExtra. Either way the key is left out when no photo id arrives.
                if (photoID != null) {
                    values.put("photo_id", photoID);
                }
                handleActionCreateEvent(values);
            } else if ("EVENT_DELETE_REQUEST".equals(action)) {
                final String token = intent.getStringExtra("business.TOKEN");
                final String bid = intent.getStringExtra("business_id");
                final String eid = intent.getStringExtra("id");

                // The argument order is business id, event id, token. This matches
                // handleActionDeleteEvent and the destroy request.
                handleActionDeleteEvent(bid, eid, token);
            } else if ("EVENT_UPDATE_REQUEST".equals(action)) {
                final String token = intent.getStringExtra("business.TOKEN");
                final String bname = intent.getStringExtra("business_id");
                final String eid = intent.getStringExtra("id");
                final String ename = intent.getStringExtra("name");
                final String phone = intent.getStringExtra("phone");
                final String sdesc = intent.getStringExtra("short_description");
                final String start = intent.getStringExtra("start");
                final String eduration = intent.getStringExtra("duration");
                final String price = intent.getStringExtra("price");
                final String photoID = intent.getStringExtra("photo_id");

                HashMap<String, String> values = new HashMap<String, String>();
                values.put("token", token);
                values.put("business_id", bname);
                values.put("id", eid);
                values.put("name", ename);
                values.put("phone", phone);
                values.put("short_description", sdesc);
                values.put("start", start);
                values.put("duration", eduration);
                values.put("price", price);
                if (photoID != null) {
                    values.put("photo_id", photoID);
                }
                // The business id and event id are passed both inside values and as separate
                // arguments. The handler uses the separate copies for the started event and to
                // find the local event to replace.
                handleActionUpdateEvent(bname, eid, values);
            } else if ("BUSINESS_CREATE_REQUEST".equals(action)) {
                // The token is read from "token" because startActionCreateBusiness copies the
                // caller's map keys verbatim. name, address1, lat and lng are put into the request
                // even when null.
                final String token = intent.getStringExtra("token");
                final String name = intent.getStringExtra("name");
                final String address1 = intent.getStringExtra("address1");
                final String latitude = intent.getStringExtra("lat");
                final String longitude = intent.getStringExtra("lng");
                String desc = null;
                // Each optional field is read only when its extra exists. Later it is copied into
                // the map only if non-null, so an extra present with a null value is also dropped.
                if(intent.hasExtra("long_description")){
                    desc = intent.getStringExtra("long_description");
                }
                String phone = null;
                if(intent.hasExtra("phone1")){
                    phone = intent.getStringExtra("phone1");
                }
                String city = null;
                if(intent.hasExtra("city")){
                    city = intent.getStringExtra("city");
                }
                String state = null;
                if(intent.hasExtra("state")){
                    state = intent.getStringExtra("state");
                }
                String country = null;
                if(intent.hasExtra("country")){
                    country = intent.getStringExtra("country");
                }
                String address2 = null;
                if(intent.hasExtra("address2")){
                    address2 = intent.getStringExtra("address2");
                }
                String hours = null;
                if(intent.hasExtra("hours")){
                    hours = intent.getStringExtra("hours");
                }

                HashMap<String, String> values = new HashMap<String, String>();
                values.put("token", token);
                values.put("name", name);
                values.put("address1", address1);
                values.put("lat", latitude);
                values.put("lng", longitude);
                // Optionals
                if(phone != null){
                    values.put("phone1", phone);
                }
                if(desc != null){
                    values.put("long_description", desc);
                }
                if(city != null){
                    values.put("city", city);
                }
                if(state != null){
                    values.put("state", state);
                }
                if(country != null){
                    values.put("country", country);
                }
                if(address2 != null){
                    values.put("address2", address2);
                }
                if(hours != null){
                    values.put("hours", hours);
                }
                // categories_v2 needs both checks: hasExtra to know it was sent, and the null test
                // because a present extra may still hold null.
                if (intent.hasExtra("categories_v2")) {
                    final String categories = intent.getStringExtra("categories_v2");
                    if (categories != null) {
                        values.put("categories_v2", categories);
                    }
                }

                handleActionBusinessCreate(values);
            } else if ("BUSINESS_GET_REQUEST".equals(action)) {
                final String token = intent.getStringExtra("business.TOKEN");
                final String bid = intent.getStringExtra("business.BUSINESS_ID");

                handleActionBusinessGetDetails(bid, token);
            } else if ("BLOG_CREATE_REQUEST".equals(action)) {
                final String token = intent.getStringExtra("business.TOKEN");
                final String bid = intent.getStringExtra("business_id");
                final String desc = intent.getStringExtra("long_description");
                final String title = intent.getStringExtra("title");
                final String url = intent.getStringExtra("official_url");
                final String photo = intent.getStringExtra("photo_id");
                final String tags = intent.getStringExtra("raw_tags");

                // The title and long description are always put, even if null. The URL, photo and
                // tags are added only when non-null.
                HashMap<String, String> values = new HashMap<String, String>();
                values.put("token", token);
                values.put("business_id", bid);
                values.put("long_description", desc);
                values.put("title", title);
                // Optionals
                if (url != null) {
                    values.put("official_url", url);
                }
                if (photo != null) {
                    values.put("photo_id", photo);
                }
                if (tags != null) {
                    values.put("raw_tags", tags);
                }
                // Do the request to create Blog
                handleActionBusinessBlogCreate(values);
            } else if ("BLOG_UPDATE_REQUEST".equals(action)) {
                // In this branch bid holds the blog id, read from "id", and sbid holds the
                // business id. The handler receives the blog id first and the map second.
                final String bid = intent.getStringExtra("id");
                final String token = intent.getStringExtra("business.TOKEN");
                final String sbid = intent.getStringExtra("business_id");
                final String desc = intent.getStringExtra("long_description");
                final String title = intent.getStringExtra("title");
                final String url = intent.getStringExtra("official_url");
                final String photo = intent.getStringExtra("photo_id");
                final String tags = intent.getStringExtra("raw_tags");

                HashMap<String, String> values = new HashMap<String, String>();
                values.put("token", token);
                values.put("business_id", sbid);
                values.put("long_description", desc);
                values.put("title", title);
                // Optionals
                if (url != null) {
                    values.put("official_url", url);
                }
                if (photo != null) {
                    values.put("photo_id", photo);
                }
                if (tags != null) {
                    values.put("raw_tags", tags);
                }
                // Do the request to update Blog
                handleActionBusinessBlogUpdate(bid, values);
            } else if ("BLOG_DELETE_REQUEST".equals(action)) {
                final String token = intent.getStringExtra("business.TOKEN");
                final String sbid = intent.getStringExtra("business_id");
                final String bid = intent.getStringExtra("id");

                // The blog id is not in this map yet. handleActionBusinessBlogDelete writes it
                // under "id" before making the request.
                HashMap<String, String> values = new HashMap<String, String>();
                values.put("token", token);
                values.put("business_id", sbid);

                handleActionBusinessBlogDelete(bid, values);
            } else if ("SET_FEATURED_PHOTO".equals(action)) {
                // The business id arrives under "id" and is kept under that key in the map,
                // because the handler later reads inputParameters.get("id") to update the local
                // business row.
                final String pid = intent.getStringExtra("photo_id");
                final String token = intent.getStringExtra("token");
                final String bid = intent.getStringExtra("id");

                HashMap<String, String> values = new HashMap<String, String>();
                values.put("token", token);
                values.put("id", bid);
                values.put("photo_id", pid);

                handleActionSetFeaturedPhoto(values);
            } else if ("REMOVE_PHOTO".equals(action)) {
                final String pid = intent.getStringExtra("photo_id");
                final String token = intent.getStringExtra("token");
                final String bid = intent.getStringExtra("id");

                HashMap<String, String> values = new HashMap<String, String>();
                values.put("token", token);
                values.put("id", bid);
                values.put("photo_id", pid);

                handleActionRemovePhoto(values);
            } else if ("GET_NEW_BUSINESS_CATEGORIES".equals(action)) {
                handleActionGetNewBusinessCategories();
            } else if ("GOOGLE_BIZ_SEARCH".equals(action)) {
                final String latitude = intent.getStringExtra("business.SEARCH_LATITUDE");
                final String longitude = intent.getStringExtra("business.SEARCH_LONGITUDE");
                // The Google search radius comes from SEARCH_PARAM1 and the keywords from
                // SEARCH_PARAM2, both as plain strings.
                final String radius = intent.getStringExtra("business.SEARCH_PARAM1");
                final String keywords = intent.getStringExtra("business.SEARCH_PARAM2");
                final String token = intent.getStringExtra("business.TOKEN");
                final String userId = intent.getStringExtra("business.USER_ID");

                handleActionGoogleBusinessSearch(userId, token, latitude, longitude, radius, keywords);
            } else if (action.equals("BIZ_ANALYTICS")) {
                final String bid = intent.getStringExtra("business.BUSINESS_ID");
                final String token = intent.getStringExtra("business.TOKEN");
                final String period = intent.getStringExtra("analytic.period");

                handleActionFetchBusinessAnalytics(bid, token, period);
            } else if (action.equals("ANALYTICS_RECORD")) {
                final String bid = intent.getStringExtra("business.BUSINESS_ID");
                final String token = intent.getStringExtra("business.TOKEN");
                final String opType = intent.getStringExtra("object.type");
                final String oId = intent.getStringExtra("object.id");

                handleActionRecordBusinessAnalytics(bid, token, opType, oId);
            } else if (action.equals("like")) {
                final String token = intent.getStringExtra("business.TOKEN");
                final String uid = intent.getStringExtra("business.USER_ID");
                // The chat_user extras hold the liker, and "object.id" and "object.type" hold the
                // item being liked. The handler receives the liker pair third and fourth.
                final String oId = intent.getStringExtra("chat_user_id");
                final String oType = intent.getStringExtra("chat_user_type");
                final String id = intent.getStringExtra("object.id");
                final String type = intent.getStringExtra("object.type");

                handleActionLike(uid, token, oId, oType, id, type);
            } else if (action.equals("get_employee_list")) {
                final String bid = intent.getStringExtra("business.BUSINESS_ID");

                handleActionGetEmployeeList(bid);
            } else if (action.equals("event_search")) {
                String token = intent.getStringExtra("business.TOKEN");
                String uid = intent.getStringExtra("business.USER_ID");
                final String query = intent.getStringExtra("query");
                final String latitude = intent.getStringExtra("update.latitude");
                final String longitude = intent.getStringExtra("update.longitude");

                // Replacing both values whenever either is missing keeps the token and user id
                // paired, so a half-filled session never reaches executeEventSearch.
                if ((token == null) || (uid == null)) {
                    token = "YOUR_GUEST_TOKEN"; // Dummy Token
                    uid = "2098"; // Dummy User
                }

                handleActionEventSearch(query, token, uid, latitude, longitude);
            } else if (action.equals("deal_search")) {
                String token = intent.getStringExtra("business.TOKEN");
                String uid = intent.getStringExtra("business.USER_ID");
                final String query = intent.getStringExtra("query");
                final String latitude = intent.getStringExtra("update.latitude");
                final String longitude = intent.getStringExtra("update.longitude");

                if ((token == null) || (uid == null)) {
                    token = "YOUR_GUEST_TOKEN"; // Dummy Token
                    uid = "2098"; // Dummy User
                }

                handleActionDealSearch(query, token, uid, latitude, longitude);
            } else if (action.equals("curated_lists")) {
                String token = intent.getStringExtra("business.TOKEN");
                String uid = intent.getStringExtra("business.USER_ID");
                final String latitude = intent.getStringExtra("update.latitude");
                final String longitude = intent.getStringExtra("update.longitude");

                // Here the token comes first and the user id second, matching
                // handleActionGetCuratedList's mi_token, mi_user_id order. There is no fallback in
                // this branch.
                handleActionGetCuratedList(token, uid, latitude, longitude);
            } else if (action.equals("claim_business")) {
                String token = intent.getStringExtra("business.TOKEN");
                String uid = intent.getStringExtra("business.USER_ID");
                final String bid = intent.getStringExtra("business.BUSINESS_ID");

                handleActionClaimBusiness(uid, token, bid);
            } else if (action.equals("customer_list_get")) {
                final String bid = intent.getStringExtra("business.BUSINESS_ID");

                handleActionCustomerListGet(bid);
            } else if (action.equals("customer_create")) {
                final String bid = intent.getStringExtra("business.BUSINESS_ID");
                final String cname = intent.getStringExtra("customer_name");
                final String cemail = intent.getStringExtra("customer_email");
                final String cphone = intent.getStringExtra("customer_phone");
                final String cnotes = intent.getStringExtra("customer_notes");

                // The hint stays null unless the extra exists. The create handler then leaves
                // "suggested_mi_user_id" out of its request map.
                String uid = null;
                if (intent.hasExtra("customer_mi_user_id")) {
                    uid = intent.getStringExtra("customer_mi_user_id");
                }

                handleActionCustomerCreate(bid, cname, cemail, cphone, cnotes, uid);
            } else if (action.equals("customer_delete")) {
                final String bid = intent.getStringExtra("business.BUSINESS_ID");
                final String cid = intent.getStringExtra("customer_id");

                handleActionCustomerDelete(bid, cid);
            } else if (action.equals("customer_update")) {
                final String bid = intent.getStringExtra("business.BUSINESS_ID");
                final String cid = intent.getStringExtra("customer_id");

                String cname = null;
                if (intent.hasExtra("customer_name")) {
                    cname = intent.getStringExtra("customer_name");
                }

                String cemail = null;
                if (intent.hasExtra("customer_email")) {
                    cemail = intent.getStringExtra("customer_email");
                }

                String cphone = null;
                if (intent.hasExtra("customer_phone")) {
                    cphone = intent.getStringExtra("customer_phone");
                }

                String cnotes = null;
                if (intent.hasExtra("customer_notes")) {
                    cnotes = intent.getStringExtra("customer_notes");
                }

                String cuid = null;
                if (intent.hasExtra("customer_mi_user_id")) {
                    cuid = intent.getStringExtra("customer_mi_user_id");
                }

                // The handler's parameter order is name, phone, email, which differs from the
                // order the values were read in above. Any change to either side must keep the
                // arguments aligned.
                handleActionCustomerUpdate(bid, cid, cname, cphone, cemail, cnotes, cuid);
            } else if (action.equals("event_searchv2")) {
                final String query = intent.getStringExtra("query");
                final String location = intent.getStringExtra("location");

                handleActionEventSearchV2(query, location);
            } else if (action.equals("product_search")) {
                final String query = intent.getStringExtra("query");
                final String latitude = intent.getStringExtra("update.latitude");
                final String longitude = intent.getStringExtra("update.longitude");
                final String senderClass = intent.getStringExtra("object.class");

                handleActionProductSearch(query, latitude, longitude, senderClass);
            } else if (action.equals("experience_search")) {
                final String type = intent.getStringExtra("object.type");
                final String page = intent.getStringExtra("page");

                // The "object.type" value is passed as the category. An empty string selects the
                // uncategorised list call.
                handleActionExperienceList(type, page);
            } else if (action.equals("experience_details")) {
                final String eid = intent.getStringExtra("event.EVENT_ID");

                handleActionExperienceDetailRequest(eid);
            } else if (action.equals("experience_details_slug")) {
                final String slug = intent.getStringExtra("event.EVENT_ID");

                handleActionExperienceDetailSlugRequest(slug);
            } else if (action.equals("experience_blog")) {
                // The local named slug actually holds the blog URL read from "update.url".
                final String slug = intent.getStringExtra("update.url");

                handleActionExperienceBlogRequest(slug);
            } else if (action.equals("deal_home_list")) {
                final String type = intent.getStringExtra("object.type");
                final String page = intent.getStringExtra("page");

                handleActionDealList(type, page);
            } else if (action.equals("booking.create")) {
                String uid = intent.getStringExtra("business.USER_ID");
                String token = intent.getStringExtra("business.TOKEN");
                String id = intent.getStringExtra("object.id");
                final String type = intent.getStringExtra("object.type");
                final String date = intent.getStringExtra("booking.date");
                final String guests = intent.getStringExtra("booking.guests");

                handleActionBookingCreate(uid, token, id, type, date, guests);
            } else if (action.equals("booking.list")) {
                String uid = intent.getStringExtra("business.USER_ID");
                String token = intent.getStringExtra("business.TOKEN");
                String id = intent.getStringExtra("object.id");
                final String type = intent.getStringExtra("object.type");

                handleActionGetBookings(uid, token, id, type);
            } else if (action.equals("booking.delete")) {
                String uid = intent.getStringExtra("business.USER_ID");
                String token = intent.getStringExtra("business.TOKEN");
                String id = intent.getStringExtra("object.id");

                handleActionBookingDelete(uid, token, id);
            } else if (action.equals("booking.pay")) {
                String uid = intent.getStringExtra("business.USER_ID");
                String token = intent.getStringExtra("business.TOKEN");
                String oid = intent.getStringExtra("object.id");
                final String total = intent.getStringExtra("booking.total");
                final String card = intent.getStringExtra("booking.card");
                String email = intent.getStringExtra("booking.gift_email");

                handleActionBookingPayment(uid, token, oid, total, card, email);
            } else if (action.equals("booking.quickpay")) {
                String uid = intent.getStringExtra("business.USER_ID");
                String token = intent.getStringExtra("business.TOKEN");
                String oid = intent.getStringExtra("object.id");
                final String total = intent.getStringExtra("booking.total");
                final String card = intent.getStringExtra("booking.card");
                final String holder = intent.getStringExtra("booking.holder");
                String email = intent.getStringExtra("booking.gift_email");

                handleActionBookingQuickPayment(uid, token, oid, total, card, holder, email);
            } else if (action.equals("booking.newuser.pay")) {
                String uid = intent.getStringExtra("business.USER_ID");
                String token = intent.getStringExtra("business.TOKEN");
                String oid = intent.getStringExtra("object.id");
                final String total = intent.getStringExtra("booking.total");
                final String card = intent.getStringExtra("booking.card");
                final String holder = intent.getStringExtra("booking.holder");
                final String email = intent.getStringExtra("booking.email");
                final String phone = intent.getStringExtra("booking.phone");
                final String zip = intent.getStringExtra("booking.zip");
                // A missing save flag reads as false, so the new-user payment does not save the
                // card unless the starter said so.
                final boolean save = intent.getBooleanExtra("booking.express", false);
                String giftEmail = intent.getStringExtra("booking.gift_email");

                handleActionBookingNewUserPayment(uid, token, oid, total, card, holder, email, phone, zip, save, giftEmail);
            } else if (action.equals("booking.pay.oxxo")) {
                String uid = intent.getStringExtra("business.USER_ID");
                String token = intent.getStringExtra("business.TOKEN");
                String oid = intent.getStringExtra("object.id");
                final String total = intent.getStringExtra("booking.total");
                String giftEmail = intent.getStringExtra("booking.gift_email");

                handleActionBookingPaymentOxxo(uid, token, oid, total, giftEmail);
            } else if (action.equals("booking.pay.oxxo.newuser")) {
                String uid = intent.getStringExtra("business.USER_ID");
                String token = intent.getStringExtra("business.TOKEN");
                String oid = intent.getStringExtra("object.id");
                final String total = intent.getStringExtra("booking.total");
                String holder = intent.getStringExtra("booking.holder");
                String email = intent.getStringExtra("booking.email");
                String phone = intent.getStringExtra("booking.phone");
                String zip = intent.getStringExtra("booking.zip");
                String giftEmail = intent.getStringExtra("booking.gift_email");

                handleActionBookingPaymentOxxoNew(uid, token, oid, total, holder, email, phone, zip, giftEmail);
            } else if (action.equals("booking.pay.credits")) {
                String uid = intent.getStringExtra("business.USER_ID");
                String token = intent.getStringExtra("business.TOKEN");
                String oid = intent.getStringExtra("object.id");
                final String total = intent.getStringExtra("booking.total");
                String giftEmail = intent.getStringExtra("booking.gift_email");

                handleActionBookingPaymentCredits(uid, token, oid, total, giftEmail);
            } else if (action.equals("like.create")) {
                final String uid = intent.getStringExtra("business.USER_ID");
                final String token = intent.getStringExtra("business.TOKEN");
                final String oId = intent.getStringExtra("object.id");
                final String oType = intent.getStringExtra("object.type");
                final String value = intent.getStringExtra("value");

                handleActionLikeCreate(uid, token, oId, oType, value);
            } else if (action.equals("review.create")) {
                final String uid = intent.getStringExtra("business.USER_ID");
                final String token = intent.getStringExtra("business.TOKEN");
                final String oId = intent.getStringExtra("object.id");
                final String oType = intent.getStringExtra("object.type");
                final String value = intent.getStringExtra("value");
                final String lid = intent.getStringExtra("like");

                handleActionReviewCreate(uid, token, oId, oType, value, lid);
            } else if (action.equals("review.get")) {
                final String uid = intent.getStringExtra("business.USER_ID");
                final String token = intent.getStringExtra("business.TOKEN");
                final String oId = intent.getStringExtra("object.id");
                final String oType = intent.getStringExtra("object.type");
                final String page = intent.getStringExtra("page");
                // A missing order extra reads as true. The review list then asks the server with
                // the extra "1" argument.
                final boolean isReview = intent.getBooleanExtra("order", true);

                handleActionReviewList(uid, token, oId, oType, page, isReview);
            } else if (action.equals("experience.photo.get")) {
                String uid = intent.getStringExtra("business.USER_ID");
                String token = intent.getStringExtra("business.TOKEN");
                String id = intent.getStringExtra("object.id");

                handleActionPhotoList(uid, token, id);
            } else if (action.equals("experience_search_query")) {
                final String query = intent.getStringExtra("business.SEARCH_PARAM1");
                final String categories = intent.getStringExtra("business.SEARCH_PARAM2");
                final String order = intent.getStringExtra("business.SEARCH_PARAM3");
                final String sortOrder = intent.getStringExtra("business.SORT_ORDER");
                final String page = intent.getStringExtra("page");

                handleActionSearchExperience(query, categories, order, sortOrder, page);
            } else {
                Log.i("BusinessFeedService", "invalid parameter");
            }
        }
    }


    private void handleActionTogglePublicLobby(String last_login_user_id,
                                               String sessionToken, String bizIdLong) {
        // The event starts with mFlagOK false, and the finally block below posts it exactly once
        // whatever happens. It becomes true only after the server succeeded, the returned business
        // matched, and a local row was updated.
        SolomoApiBusinessTogglePublicChat request = new SolomoApiBusinessTogglePublicChat();
        EventBusinessPublicLobbyToggleFinished eventFinished = new EventBusinessPublicLobbyToggleFinished();
        eventFinished.mFlagOK = false;
        try {
            // request.execute sends the user id, token and business id. A null reply skips
            // everything, and the event is posted with the flag still false.
            JSONObject jsonObject = request.execute(last_login_user_id, sessionToken, bizIdLong);
            if (jsonObject != null) {
                boolean okResult = false;
                if (jsonObject.has("success")){
                    String results = jsonObject.getString("success");
                    // Success is checked as the string "true", so a JSON boolean true passes too:
                    // org.json getString converts it to that text.
                    if (results.equals("true")) {
                        okResult = true;
                    }
                }
                if (okResult){
                    //check contents
                    JSONObject jsonBusiness = jsonObject.getJSONObject("business");
                    String crosscheckId = jsonBusiness.getString("id");
                    // The returned business id must equal the requested one. If it differs,
                    // nothing is saved locally and the event keeps mFlagOK false.
                    if (crosscheckId.equals(bizIdLong)) {
                        //okay, ready to save
                        String chatStreamId = jsonBusiness.getString("chat_stream_id");
                        String lobbyStatus = jsonBusiness.getString("public_lobby");
                        int lobbyIntStatus = 0;
                        eventFinished.mChatEnabledFlag = false;
                        // Only the exact string "true" enables the lobby (stored as 1). Any other
                        // value stores 0 and leaves mChatEnabledFlag false.
                        if (lobbyStatus.equals("true")){
                            lobbyIntStatus = 1;
                            eventFinished.mChatEnabledFlag = true;
                        }
                        //update database
                        SolomoBusinessTableAdapter solomoBusinessTableAdapter = new SolomoBusinessTableAdapter(getApplicationContext());
                        // Long.valueOf throws NumberFormatException for a non-numeric id. The
                        // catch below reports it, and the event is still posted, unsuccessful.
                        SolomoBusinessTableAdapter.BusinessCursor bc = solomoBusinessTableAdapter.queryBusiness(Long.valueOf(bizIdLong));
                        if (bc != null) {
                            if (bc.getCount() > 0) {
                                bc.moveToFirst();
                                ModelBusiness mb = bc.getModelBusiness();
                                mb.setPublicLobbyFlag(lobbyIntStatus);
                                mb.setChatStreamId(chatStreamId);
                                solomoBusinessTableAdapter.updateBusiness("mi_id", mb.getMiId(), mb);
                                // The flag depends on finding the local row. A server-side toggle
                                // for a business not stored locally therefore still reports
                                // failure to listeners.
                                eventFinished.mFlagOK = true;
                            }
                            bc.close();
                        }
               }

                }
            }
        } catch (Exception error){
            error.printStackTrace();
            // Caught errors are both printed and sent to ExceptionReportingService with this
            // class's name. This handler does not rethrow them.
            ExceptionReportingService.startActionReport(getApplicationContext(), getClass().toString(), true);
        } finally {
            // Posting in finally guarantees that listeners hear back on success, on a failed check
            // and on an exception alike.
            EventBus.getDefault().post(eventFinished);
        }
    }

    /**
     * The review handlers read the user id from the "id" preference, not from "last_login_user_id"
     * as the search handlers do. Without a token or that id, the event is posted at once with
     * flagOK false and no request is sent.
     */
    private void handleActionReviewRequest(String businessReviewedId,
                                           String review, int rating) {
        SolomoApiReviewSetRequest reviewSetRequest = new SolomoApiReviewSetRequest();
        EventReviewDone eventReviewDone = new EventReviewDone();
        eventReviewDone.mRating = rating;
        eventReviewDone.mReview = review;
        eventReviewDone.mReviewSubjectId = businessReviewedId;
        eventReviewDone.mReviewSubjectType = "Business";
        //get token and user id
        String sessionToken = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("remember_token", null);
        String last_login_user_id = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("id", null);
        eventReviewDone.flagOK = false;
        if ((sessionToken != null) && (last_login_user_id != null)){
            // The reviewable type is fixed to "Business", and the int rating is sent as text. For
            // example, a rating of 4 goes out as "4".
            JSONObject jsonObject = reviewSetRequest.execute(last_login_user_id, sessionToken, businessReviewedId, eventReviewDone.mReviewSubjectType, review, String.valueOf(rating));
            if (jsonObject == null){
                EventBus.getDefault().post(eventReviewDone);
            } else {
                //check for an error
                String JSON_KEY_RATING_ID = "id";
                String PAYLOAD_REVIEW_KEY = "rating_saved";
                // A reply without "result" is posted straight away as a failure, without opening
                // the try block.
                if (jsonObject.has("result")){
                    try {
                        String result = jsonObject.getString("result");
                        if (result.equals("OK")){
                            if (jsonObject.has(PAYLOAD_REVIEW_KEY)){
                                //in this interval save rating info to database and notify the ui
                                JSONObject jsonSaved = jsonObject.getJSONObject(PAYLOAD_REVIEW_KEY);
                                SolomoReviewTableAdapter srta = new SolomoReviewTableAdapter(getApplicationContext());
                                // The stored review of this subject, if any, is the one updated here.
                                SolomoReviewTableAdapter.ReviewCursor rc = srta.queryReviewByReviewable(businessReviewedId, eventReviewDone.mReviewSubjectType);
                                if (rc != null){
                                    ModelRating ratingLocalCopy;
                                    if (rc.getCount() > 0){
                                        rc.moveToFirst();
                                        // When a local row already exists, it takes the server's
                                        // review id, score and text. The score string must parse
                                        // as an Integer; otherwise the catch reports the error and
                                        // flagOK stays false.
                                        ratingLocalCopy = rc.getRating();
                                        //review already existed. let's update contents
                                        ratingLocalCopy.setReviewId(jsonSaved.getString(JSON_KEY_RATING_ID));
                                        String score = jsonSaved.getString("score");
                                        String review_text = jsonSaved.getString("review_text");
                                        ratingLocalCopy.setRatingValue(Integer.valueOf(score));
                                        ratingLocalCopy.setReviewText(review_text);
                                        // setId(0L) runs just before updateReview. Keep this step
                                        // with the update call when changing how local reviews are
                                        // saved.
                                        ratingLocalCopy.setId(0L);
                                        //update
                                        if (!srta.updateReview(ratingLocalCopy)){
                                            Log.i("BusinessFeedService", "failed to update review");
                                        }
                                    } else {
                                        // A new local row is built from the values that were sent,
                                        // apart from the review id, which comes from the server.
                                        // The user name and photo come from SharedPreferences.
                                        ratingLocalCopy = new ModelRating();
                                        ratingLocalCopy.setReviewId(jsonSaved.getString(JSON_KEY_RATING_ID));
                                        ratingLocalCopy.setReviewableId(eventReviewDone.mReviewSubjectId);
                                        ratingLocalCopy.setReviewableType(eventReviewDone.mReviewSubjectType);
                                        ratingLocalCopy.setRatingValue(eventReviewDone.mRating);
                                        ratingLocalCopy.setReviewText(eventReviewDone.mReview);
                                        ratingLocalCopy.setUserId(last_login_user_id);
                                        String userName = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("username", null);
                                        String userProfile = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("profile_photo", null);
                                        ratingLocalCopy.setUserName(userName);
                                        ratingLocalCopy.setUserProfile(userProfile);
                                        srta.insertReview(ratingLocalCopy);
                                    }
                                    rc.close();
                                    //now make sure the business has it too
                                    SolomoBusinessTableAdapter sbta = new SolomoBusinessTableAdapter(getApplicationContext());
                                    // The business's stored ratings JSON is updated as well, so
                                    // screens reading the business row see the new review without
                                    // another fetch. Long.valueOf requires a numeric business id.
                                    SolomoBusinessTableAdapter.BusinessCursor businessCursor = sbta.queryBusiness(Long.valueOf(businessReviewedId));
                                    boolean updateBusinessFlag = false;
                                    if (businessCursor != null){
                                        businessCursor.moveToFirst();
                                        ModelBusiness modelBusinessToUpdate = businessCursor.getModelBusiness();
                                        if (modelBusinessToUpdate != null){
                                            //check for previous existing ratings
                                            String bizRatings = modelBusinessToUpdate.getRatings();
                                            // When the business has no ratings string stored, the
                                            // business row is left unchanged.
                                            if (bizRatings != null){
                                                JSONArray arrayRatings = new JSONArray(bizRatings);
                                                int bizRatingsCount = arrayRatings.length();
                                                int bizRatingsIndex;
                                                int replaceIndex = -1;
                                                // The scan looks for a stored rating whose "id"
                                                // matches the saved review id and stops at the first
                                                // match.
                                                for (bizRatingsIndex=0; bizRatingsIndex < bizRatingsCount; bizRatingsIndex++){
                                                    JSONObject jsonRating = arrayRatings.getJSONObject(bizRatingsIndex);
                                                    String jsonRatingId = jsonRating.getString(JSON_KEY_RATING_ID);
                                                    if (jsonRatingId.equals(ratingLocalCopy.getReviewId())){
                                                        replaceIndex = bizRatingsIndex;
                                                        break;
                                                    }
                                                }
                                                // An earlier copy is dropped by rebuilding the array
                                                // without it, and the saved rating is then appended.
                                                // For example, [r1, r2, r3] with r2 matching becomes
                                                // [r1, r3, saved]: the edited review moves to the
                                                // end.
                                                if (replaceIndex != -1){
                                                    //drop the earlier copy of this rating
                                                    JSONArray arrayNew = new JSONArray();
                                                    int idx;
                                                    for (idx=0; idx<bizRatingsCount; idx++){
                                                        if (idx != replaceIndex) {
                                                            arrayNew.put(arrayRatings.getJSONObject(idx));
                                                        }
                                                    }
                                                    arrayRatings = arrayNew;
                                                }

                                                arrayRatings.put(jsonSaved);
                                                modelBusinessToUpdate.setRatings(arrayRatings.toString());
                                                updateBusinessFlag = true;
                                            }
                                        }
                                        businessCursor.close();
                                        // The cursor is closed before the update, and the row is
                                        // updated only when a ratings string was actually
                                        // rewritten.
                                        if (updateBusinessFlag){
                                            sbta.updateBusiness("mi_id", modelBusinessToUpdate.getMiId(), modelBusinessToUpdate);
                                        }
                                    }
                                }

                            }
                            // flagOK is set true whenever the result is "OK", even when the reply
                            // lacks "rating_saved" and nothing was stored locally.
                            eventReviewDone.flagOK = true;
                        }
                    } catch (Exception error){
                        error.printStackTrace();
                        ExceptionReportingService.startActionReport(getApplicationContext(), getClass().toString(), true);
                    }
                    // The event is posted after the try/catch, so an exception during local saving
                    // still produces exactly one event, with flagOK false.
                    EventBus.getDefault().post(eventReviewDone);
                } else {
                    EventBus.getDefault().post(eventReviewDone);
                }
            }
        } else {
            EventBus.getDefault().post(eventReviewDone);
        }
	}

    /**
     * Product reviews follow the same flow as business reviews with the type "Product". They only
     * write the local review table and do not touch any business row's ratings.
     */
    private void handleActionProductReviewRequest(String productReviewedId,
                                                  String review, int rating) {
        SolomoApiReviewSetRequest reviewSetRequest = new SolomoApiReviewSetRequest();
        EventReviewDone eventReviewDone = new EventReviewDone();
        eventReviewDone.mRating = rating;
        eventReviewDone.mReview = review;
        eventReviewDone.mReviewSubjectId = productReviewedId;
        eventReviewDone.mReviewSubjectType = "Product";
        //get token and user id
        String sessionToken = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("remember_token", null);
        String last_login_user_id = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("id", null);
        eventReviewDone.flagOK = false;
        if ((sessionToken != null) && (last_login_user_id != null)){
            // The product id is sent as the reviewable id and the rating is converted with
            // String.valueOf, the same as for businesses.
            JSONObject jsonObject = reviewSetRequest.execute(last_login_user_id, sessionToken, productReviewedId, eventReviewDone.mReviewSubjectType, review, String.valueOf(rating));
            if (jsonObject == null){
                EventBus.getDefault().post(eventReviewDone);
            } else {
                //check for an error
                String JSON_KEY_RATING_ID = "id";
                String PAYLOAD_REVIEW_KEY = "rating_saved";
                if (jsonObject.has("result")){
                    try {
                        String result = jsonObject.getString("result");
                        if (result.equals("OK")){
                            if (jsonObject.has(PAYLOAD_REVIEW_KEY)){
                                //in this interval save rating info to database and notify the ui
                                JSONObject jsonSaved = jsonObject.getJSONObject(PAYLOAD_REVIEW_KEY);
                                SolomoReviewTableAdapter srta = new SolomoReviewTableAdapter(getApplicationContext());
                                SolomoReviewTableAdapter.ReviewCursor rc = srta.queryReviewByReviewable(productReviewedId, eventReviewDone.mReviewSubjectType);
                                if (rc != null){
                                    ModelRating ratingLocalCopy;
                                    if (rc.getCount() > 0){
                                        rc.moveToFirst();
                                        ratingLocalCopy = rc.getRating();
                                        //review already existed. let's update contents
                                        ratingLocalCopy.setReviewId(jsonSaved.getString(JSON_KEY_RATING_ID));
                                        String score = jsonSaved.getString("score");
                                        String review_text = jsonSaved.getString("review_text");
                                        ratingLocalCopy.setRatingValue(Integer.valueOf(score));
                                        ratingLocalCopy.setReviewText(review_text);
                                        // As in the business path, setId(0L) is applied before
                                        // updateReview on the existing local copy.
                                        ratingLocalCopy.setId(0L);
                                        //update
                                        if (!srta.updateReview(ratingLocalCopy)){
                                            Log.i("BusinessFeedService", "failed to update review");
                                        }
                                    } else {
                                        ratingLocalCopy = new ModelRating();
                                        ratingLocalCopy.setReviewId(jsonSaved.getString(JSON_KEY_RATING_ID));
                                        ratingLocalCopy.setReviewableId(eventReviewDone.mReviewSubjectId);
                                        ratingLocalCopy.setReviewableType(eventReviewDone.mReviewSubjectType);
                                        ratingLocalCopy.setRatingValue(eventReviewDone.mRating);
                                        ratingLocalCopy.setReviewText(eventReviewDone.mReview);
                                        ratingLocalCopy.setUserId(last_login_user_id);
                                        String userName = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("username", null);
                                        String userProfile = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("profile_photo", null);
                                        ratingLocalCopy.setUserName(userName);
                                        ratingLocalCopy.setUserProfile(userProfile);
                                        srta.insertReview(ratingLocalCopy);
                                    }
                                    rc.close();
                                }

                            }
                            eventReviewDone.flagOK = true;
                        }
                    } catch (Exception error){
                        error.printStackTrace();
                        ExceptionReportingService.startActionReport(getApplicationContext(), getClass().toString(), true);
                    }
                    EventBus.getDefault().post(eventReviewDone);
                } else {
                    EventBus.getDefault().post(eventReviewDone);
                }
            }
        } else {
            EventBus.getDefault().post(eventReviewDone);
        }
    }

    /**
     * Both search overloads follow the same sequence: record the first term in search history, map
     * the radius code, load the session (or the fixed fallback pair), call executeBizSearch, and
     * save the returned businesses locally. The event is posted once on every path. This overload
     * forwards the deals flag as userExecuted.
     */
    private void handleActionBusinessSearchRequest(String[] searchTerms,
                                                   String latitude, String longitude, int radiusType,
                                                   int starterCode, boolean flagFeatured, String sortOrder, boolean userExecuted,
                                                   String callerName) {
        SolomoApiSearchRequest miFeed = new SolomoApiSearchRequest();
        if (searchTerms != null){
            if (searchTerms.length > 0){
                SolomoSearchQueryTableAdapter solomoSearchQueryTableAdapter = new SolomoSearchQueryTableAdapter(getApplicationContext());
                // startSearchFor records only searchTerms[0]. A null or empty array skips the
                // history step.
                solomoSearchQueryTableAdapter.startSearchFor(searchTerms[0]);
            }
        }
        String radius = null;
        // The int code becomes the radius string the server receives. For example,
        // DISTANCE_POINT_3 (1) gives "0.3", DISTANCE_25 (5) gives "25", and DISTANCE_AUTO or any
        // unknown code leaves radius null.
        switch (radiusType) {
            case DISTANCE_POINT_3:
                radius = "0.3";
                break;
            case DISTANCE_1:
                radius = "1";
                break;
            case DISTANCE_3:
                radius = "3";
                break;
            case DISTANCE_5:
                radius = "5";
                break;
            case DISTANCE_25:
                radius = "25";
                break;
            default:
                break;
        }
        //get token
        String sessionToken = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("remember_token", null);
        String last_login_user_id = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("last_login_user_id", null);
        //fall back to test defaults when no session is stored
        if (sessionToken == null || last_login_user_id == null){
            sessionToken = "YOUR_SESSION_TOKEN";
            last_login_user_id = "2098";
        }
        JSONObject jsonResult = miFeed.executeBizSearch(searchTerms, sessionToken, last_login_user_id, latitude, longitude, flagFeatured, radius, starterCode, sortOrder, userExecuted);
        EventBusinessSearchFinished es = new EventBusinessSearchFinished();
        es.mSearchTerms = searchTerms;
        // The event carries the search terms, starter code and caller class on every path, so
        // listeners can match even a failed result to their own request.
        es.mFlagOK = false;
        es.mStarterCode = starterCode;
        es.mClass = callerName;
        // A null reply posts the event with mFlagOK false and leaves mBusinesses unset.
        if (jsonResult == null){
            EventBus.getDefault().post(es);
        } else {
            SolomoBusinessTableAdapter sbta = new SolomoBusinessTableAdapter(getApplicationContext());
            try{
                double seconds = 0;
                if (jsonResult.has("search_time")){
                    // search_time is read as a string and parsed as a double. A value that does
                    // not parse throws, and the catch leaves the flag false.
                    seconds = Double.valueOf(jsonResult.getString("search_time"));
                }
                int total_count = 0;
                if (jsonResult.has("total_count")){
                    total_count = Integer.valueOf(jsonResult.getString("total_count"));
                }
                // getJSONArray throws when "businesses" is missing, so that case reaches the catch
                // and is reported.
                JSONArray businessArray = jsonResult.getJSONArray("businesses");
                es.mFlagOK = false;
                if (businessArray != null){
                    // saveSearchBusinesses stores the rows and returns the list placed in
                    // mBusinesses, tagged with searchTerms[0].
                    es.mBusinesses = sbta.saveSearchBusinesses(businessArray, searchTerms[0]);
                    es.mFlagOK = true;
                    // Seconds are turned into milliseconds. For example, a search_time of "0.42"
                    // gives mServerTime 420, and a missing value gives 0.
                    es.mServerTime = (long)(seconds * 1000);
                    es.mTotalMatches = total_count;
                }
            } catch (Exception error){
                error.printStackTrace();
                ExceptionReportingService.startActionReport(getApplicationContext(), getClass().toString(), true);
            }
            EventBus.getDefault().post(es);
        }
    }

    /**
     * This is the discover variant. The int results count is forwarded in place of userExecuted.
     * It checks has("businesses") first, so a reply without that array finishes quietly with
     * mFlagOK false instead of going through the catch.
     */
    private void handleActionBusinessSearchRequest(String[] searchTerms,
                                                   String latitude, String longitude, int radiusType,
                                                   int sourceCode, boolean flagFeatured, String sortOrder, int results,
                                                   String callerName) {
        SolomoApiSearchRequest miFeed = new SolomoApiSearchRequest();
        if (searchTerms != null){
            if (searchTerms.length > 0){
                SolomoSearchQueryTableAdapter solomoSearchQueryTableAdapter = new SolomoSearchQueryTableAdapter(getApplicationContext());
                solomoSearchQueryTableAdapter.startSearchFor(searchTerms[0]);
            }
        }
        String radius = null;
        switch (radiusType) {
            case DISTANCE_POINT_3:
                radius = "0.3";
                break;
            case DISTANCE_1:
                radius = "1";
                break;
            case DISTANCE_3:
                radius = "3";
                break;
            case DISTANCE_5:
                radius = "5";
                break;
            case DISTANCE_25:
                radius = "25";
                break;
            default:
                break;
        }
        //get token
        String sessionToken = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("remember_token", null);
        String last_login_user_id = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("last_login_user_id", null);
        //fall back to test defaults when no session is stored
        if (sessionToken == null || last_login_user_id == null){
            sessionToken = "YOUR_SESSION_TOKEN";
            last_login_user_id = "2098";
        }
        // sourceCode is passed where the other overload passes starterCode, and it is likewise
        // echoed back as mStarterCode.
        JSONObject jsonResult = miFeed.executeBizSearch(searchTerms, sessionToken, last_login_user_id, latitude, longitude, flagFeatured, radius, sourceCode, sortOrder, results);
        EventBusinessSearchFinished es = new EventBusinessSearchFinished();
        es.mSearchTerms = searchTerms;
        es.mFlagOK = false;
        es.mStarterCode = sourceCode;
        es.mClass = callerName;
        if (jsonResult == null){
            EventBus.getDefault().post(es);
        } else {
            SolomoBusinessTableAdapter sbta = new SolomoBusinessTableAdapter(getApplicationContext());
            try{
                double seconds = 0;
                if (jsonResult.has("search_time")){
                    seconds = Double.valueOf(jsonResult.getString("search_time"));
                }
                int total_count = 0;
                if (jsonResult.has("total_count")){
                    total_count = Integer.valueOf(jsonResult.getString("total_count"));
                }
                if (jsonResult.has("businesses")) {
                    JSONArray businessArray = jsonResult.getJSONArray("businesses");
                    es.mFlagOK = false;
                    if (businessArray != null) {
                        es.mBusinesses = sbta.saveSearchBusinesses(businessArray, searchTerms[0]);
                        es.mFlagOK = true;
                        es.mServerTime = (long) (seconds * 1000);
                        es.mTotalMatches = total_count;
                    }
                }
            } catch (Exception error){
                error.printStackTrace();
                ExceptionReportingService.startActionReport(getApplicationContext(), getClass().toString(), true);
            }
            EventBus.getDefault().post(es);
        }
    }

    private void handleActionCategoriesRequest(String last_login_user_id,
                                               String sessionToken) {
        // The category table is checked before any network call, so the two default categories
        // below exist even when offline.
        SolomoCategoryTableAdapter scta = new SolomoCategoryTableAdapter(getApplicationContext());
        SolomoCategoryTableAdapter.CategoryCursor cursorCategory = scta.queryCategoriesExist();
        EventGetCategoriesFinished eventGetCategoriesFinished = new EventGetCategoriesFinished();
        //seed default categories when none are stored yet
        if (cursorCategory.getCount() < 1){
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("name", "Hoteles");
                jsonObject.put("search", "Hoteles");
                jsonObject.put("img", "https://cdn.example/assets/images/mi-icon-256.png");
                ModelCategory mc = new ModelCategory(jsonObject);
                scta.insertCategory(mc);

                JSONObject jsonObject1 = new JSONObject();
                jsonObject1.put("name", "Cantinas");
                jsonObject1.put("search", "Cantinas");
                jsonObject1.put("img", "https://cdn.example/assets/images/mi-icon-256.png");
                ModelCategory mc1 = new ModelCategory(jsonObject1);
                scta.insertCategory(mc1);
            } catch (Exception error){
                error.printStackTrace();
            }
        }
        // The cursor is closed before the request, whether or not seeding happened.
        cursorCategory.close();
        SolomoApiCategoriesRequest request = new SolomoApiCategoriesRequest();
        try {
            JSONObject jsonObject = request.execute(last_login_user_id, sessionToken);
            if (jsonObject != null){
                if (jsonObject.has("result")) {
                    String result = jsonObject.getString("result");
                    if (result.equals("OK")) {
                        JSONArray arrayCats = jsonObject.getJSONArray("categories");
                        int count = arrayCats.length();
                        // The table is cleared and refilled only when the server sends at least
                        // one category. An empty list keeps the rows already stored.
                        if (count > 0) {
                            scta.clear();
                            int index;
                            for (index = 0; index < count; index++) {
                                ModelCategory mc = new ModelCategory(arrayCats.getJSONObject(index));
                                scta.insertCategory(mc);
                            }
                        }
                        //get locations cache suggestions
                        JSONArray arraySuggestion = jsonObject.getJSONArray("autocomplete");
                        String downloadedSuggestions = arraySuggestion.toString();
                        String oldSuggestions = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("autocomplete_locations", null);
                        // The suggestions string is written only when it differs from the stored
                        // one, which avoids needless preference commits.
                        if (oldSuggestions == null || !oldSuggestions.equals(downloadedSuggestions)){
                            //new set must replace old one
                            PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("autocomplete_locations", downloadedSuggestions).commit();
                        }
                    }
                }
            }
        } catch (Exception error){
            error.printStackTrace();
            ExceptionReportingService.startActionReport(getApplicationContext(), getClass().toString(), true);
        }
        // The finished event carries no data. Listeners reload categories from the table, and it
        // is posted on every path, including failures.
        EventBus.getDefault().post(eventGetCategoriesFinished);
	}

    private void handleActionDealDetailsRequest(String last_login_user_id,
            String sessionToken, String dealId) {
        // Any non-null reply counts as success. No "success" field is checked, and the whole reply
        // becomes the payload for the screen to parse.
        SolomoApiDealRequest request = new SolomoApiDealRequest();
        EventDealDetailsRetrieved event = new EventDealDetailsRetrieved();
        event.mFlagOK = false;
        try{
            JSONObject jsonObject = request.executeGetDetails(last_login_user_id, sessionToken, dealId);
            if (jsonObject != null){
                event.mFlagOK = true;
                event.mPayload = jsonObject;
            }
        } finally {
            EventBus.getDefault().post(event);
        }
    }

    private void handleActionEventDetailsRequest(String last_login_user_id,
                                               String sessionToken, String eventId) {
        // Event details use the same pattern as deal details: mFlagOK false until a non-null reply
        // arrives, with the raw JSON passed as mPayload.
        SolomoApiEventRequest request = new SolomoApiEventRequest();
        EventEventDetailsRetrieved event = new EventEventDetailsRetrieved();
        event.mFlagOK = false;
        try{
            JSONObject jsonObject = request.executeGetDetails(last_login_user_id, sessionToken, eventId);
            if (jsonObject != null){
                event.mFlagOK = true;
                event.mPayload = jsonObject;
            }
        } finally {
            EventBus.getDefault().post(event);
        }
    }


	private void handleActionPrductDetailsRequest(String userId, String authToken, String productId) {
		SolomoApiProductRequest request = new SolomoApiProductRequest();
		EventProductDetailsRetrieved result = new EventProductDetailsRetrieved();
		result.mFlagOK = false;
		
		try
		{
			// The product reply is forwarded whole as mPayload, and a null reply leaves mFlagOK
			// false.
			JSONObject jsonpayload = request.executeGetDetails(userId, authToken, productId);
			if (jsonpayload != null)
			{
				result.mFlagOK = true;
				result.mPayload = jsonpayload;
			}
			
		}
		finally
		{
			EventBus.getDefault().post(result);
		}
	}

	private void handleActionDealRedeem(String userId, String authToken, String dealId) {
		SolomoApiDealRequest request = new SolomoApiDealRequest();
		EventDealRedeemFinished result = new EventDealRedeemFinished();
		result.mFlagOK = false;
		
		try
		{
			JSONObject jsonobject = request.executeRedeemDeal(userId, authToken, dealId);
			if (jsonobject != null)
			{
				// getString throws if "success" is missing. This catch only prints, with no
				// report, and the event is still posted from finally.
				String success = jsonobject.getString("success");
				if (success.equals("true"))
				{
					result.mFlagOK = true;
				}
				else if (jsonobject.has("feedback"))
				{
					result.mFeedback = jsonobject.getString("feedback");
				}
				
				result.mDealId = dealId;
				
				// The redemptions string is saved to "redeemed_deals" whenever the reply has it,
				// whether or not this redemption succeeded.
				if (jsonobject.has("redemptions"))
				{
					String redemptions = jsonobject.getString("redemptions");
					PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
							.putString("redeemed_deals", redemptions).commit();
				}
			}
			
		}
		catch (Exception exc)
		{
			exc.printStackTrace();
		}
		finally
		{
			EventBus.getDefault().post(result);
		}		
	}

	private void handleActionReviewDetailsRequest(String userId, String authToken, String reviewId) {
		SolomoApiReviewGetRequest request = new SolomoApiReviewGetRequest();
		EventReviewDetailsRetrieved result = new EventReviewDetailsRetrieved();
		result.mFlagOK = false;
		
		try
		{
			JSONObject jsonreview = request.execute(userId, authToken, reviewId);
			if (jsonreview != null)
			{
				// Success requires a "rating" object. The "user" and "scoreable" parts are
				// optional and copied when present.
				if (jsonreview.has("rating"))
				{
					// review obtained
					result.mRating = jsonreview.getJSONObject("rating");
					result.mFlagOK = true;
				}
				if (jsonreview.has("user"))
				{
					result.mUser = jsonreview.getJSONObject("user");
				}
				if (jsonreview.has("scoreable"))
				{
					result.mScoreable = jsonreview.getJSONObject("scoreable");
				}
			}
		}
		catch (Exception exc)
		{
			// Any exception resets the flag, even after "rating" had already been copied.
			result.mFlagOK = false;
			exc.printStackTrace();
			ExceptionReportingService.startActionReport(getApplicationContext(), this.getClass().toString(), true);
		}		
		finally
		{
			EventBus.getDefault().post(result);			
		}
	}

    private void handleActionGetShortcuts(String userId, String authToken, String miId) {
        SolomoApiShortcutsGetRequest request = new SolomoApiShortcutsGetRequest();
        EventGetShortcutsFinished result = new EventGetShortcutsFinished();
        result.mFlagOK = false;
        result.mBusinessId = miId;
        try
        {
            JSONObject jsonobject = request.execute(userId, authToken, miId);
            // All three conditions are checked in a single expression, short-circuiting on a null
            // reply before has or getString is called.
            if ((jsonobject != null) && jsonobject.has("success") && jsonobject.getString("success").equals("true"))
            {
                JSONArray arrayShortcuts = jsonobject.getJSONArray("shortcuts");
                // The JSON array is copied into an ArrayList of JSONObject, one entry per
                // shortcut, in server order.
                result.mArrayShortcuts = new ArrayList<JSONObject>();
                int length = arrayShortcuts.length();
                for (int idx = 0; idx < length; idx++)
                    result.mArrayShortcuts.add(arrayShortcuts.getJSONObject(idx));
                result.mFlagOK = true;
            }
        }
        catch (Exception exc)
        {
            exc.printStackTrace();
            ExceptionReportingService.startActionReport(getApplicationContext(), this.getClass().toString(), true);
        }
        finally
        {
            EventBus.getDefault().post(result);
        }
    }

	private void handleActionBusinessUpdate(String userId, String authToken, String businessId, HashMap<String, String> parameters) {
		SolomoApiBusinessUpdate request = new SolomoApiBusinessUpdate();
		EventBusinessUpdateFinished result = new EventBusinessUpdateFinished();
		result.mFlagOK = false;
		result.mBusinessId = businessId;
		
		try
		{
			JSONObject jsonobject = request.execute(userId, authToken, businessId, parameters);
			// A reply without "success" posts a failure with no message.
			if ((jsonobject != null)&& jsonobject.has("success"))
			{
				if (jsonobject.getString("success").equals("true"))
				{
					JSONObject jsonbusiness = jsonobject.getJSONObject("business");
					result.mFlagOK = true;
					// The returned business replaces the local row that has the same mi_id. A
					// listener also receives it as mBusiness.
					result.mBusiness = new ModelBusiness(jsonbusiness);

					SolomoBusinessTableAdapter table = new SolomoBusinessTableAdapter(getApplicationContext());
					table.updateBusiness("mi_id", result.mBusiness.getMiId(), result.mBusiness);
				}
				else if (jsonobject.has("message"))
				{
					// The server's failure message is passed on only when "success" is not "true"
					// and a "message" key exists.
					result.mFailureMessage = jsonobject.getString("message");
				}
			}
		}
		catch(Exception exc)
		{
			exc.printStackTrace();
			ExceptionReportingService.startActionReport(getApplicationContext(), this.getClass().toString(), true);
		}
		finally
		{
			EventBus.getDefault().post(result);
		}
	}

	private void handleActionCreateDeal(HashMap<String, String> params) {
		SolomoApiBusinessDealCreate request = new SolomoApiBusinessDealCreate();
		EventCreateDealFinished result = new EventCreateDealFinished();
		result.mFlagOK = false;
		// The business id comes from the map so the event can name it even if the request fails.
		result.mBusinessId = params.get("business_id");
		
		try
		{
			JSONObject jsonobject = request.execute(params);
			// On success the created deal's JSON is handed to listeners as-is. Nothing is written
			// to the local business table here.
			if ((jsonobject != null) && jsonobject.has("success") && jsonobject.getString("success").equals("true"))
			{
				result.mDeal = jsonobject.getJSONObject("deal");
				result.mFlagOK = true;
			}
		}
		catch(Exception exc)
		{
			exc.printStackTrace();
			ExceptionReportingService.startActionReport(getApplicationContext(), this.getClass().toString(), true);
		}
		finally
		{
			EventBus.getDefault().post(result);
		}
	}

	private void handleActionCreateShortcut(HashMap<String, String> params) {
		SolomoApiBusinessShortcutCreate request = new SolomoApiBusinessShortcutCreate();
		EventCreateShortcutFinished result = new EventCreateShortcutFinished();
		result.mFlagOK = false;
		result.mBusinessId = params.get("business_id");
		
		try
		{
			JSONObject jsonobject = request.execute(params);
			if ((jsonobject != null) && jsonobject.has("success") && jsonobject.getString("success").equals("true"))
			{
				// The created shortcut JSON is passed on as mShortcut. No local storage happens
				// for shortcuts.
				result.mShortcut = jsonobject.getJSONObject("shortcut");
				result.mFlagOK = true;
			}
		}
		catch(Exception exc)
		{
			exc.printStackTrace();
			ExceptionReportingService.startActionReport(getApplicationContext(), this.getClass().toString(), true);
		}
		finally
		{
			EventBus.getDefault().post(result);
		}
	}

	/**
	 * Removes a deal from the business's locally stored deals JSON. It parses the array, finds the
	 * first entry whose "id" equals dealId, and writes back a copy without it. It returns true
	 * once a match is found and written, even if updateBusiness reports failure, which is only
	 * logged when it succeeds. It returns false when the business row is missing, the list is
	 * empty, no id matches, or parsing throws.
	 */
	private boolean deleteDealLocally(String businessId, String dealId)
	{
		SolomoBusinessTableAdapter table = new SolomoBusinessTableAdapter(getApplicationContext());
		// The business id must be numeric for Long.valueOf. This call sits outside the try, so a
		// bad id propagates to the caller.
		ModelBusiness model = table.getBusiness(Long.valueOf(businessId));
		if (model != null)
		{
			try
			{
				JSONArray existingDeals = new JSONArray(model.getDeals());
				int count = existingDeals.length();
				if (count > 0)
				{
					for (int idx = 0; idx < count; idx++)
					{
						JSONObject jsondeal = existingDeals.getJSONObject(idx);
						String thisdealId = jsondeal.getString("id"); 
						if (thisdealId.equals(dealId))
						{
							// The copy skips only the matched index. For example, deals [d1, d2,
							// d3] with d2 matching become [d1, d3].
							JSONArray newCopy = new JSONArray();
							for (int inneridx = 0; inneridx < count; inneridx++)
							{
								if (inneridx != idx)
								{
									newCopy.put(existingDeals.get(inneridx));
								}
							}
							
							String replacementDeals = newCopy.toString();
							model.setDeals(replacementDeals);
							// This update matches on the local "_id" column using the model's row
							// id, whereas other handlers update by "mi_id".
							if (table.updateBusiness("_id", String.valueOf(model.getId()), model))
							{
								Log.i("BusinessFeedService", "updated");
							}
							return true;
						}
					}
				}				
			}
			catch(Exception exc)
			{
				exc.printStackTrace();
				ExceptionReportingService.startActionReport(getApplicationContext(), this.getClass().toString(), true);
			}
		}
		return false;
	}
	
	private void handleActionDeleteDeal(String businessId, String dealId, HashMap<String, String> params) {
		SolomoApiBusinessDealDestroy request = new SolomoApiBusinessDealDestroy();
		EventDealDeleteFinished result = new EventDealDeleteFinished();
		result.mFlagOK = false;
		result.mDealId = dealId;
		result.mBusinessId = businessId;
		
		try
		{
			// The deal id is sent apart from the params map, which holds the token and
			// associated_business_id.
			JSONObject jsonobject = request.execute(dealId, params);
			if ((jsonobject != null) && jsonobject.has("result"))
			{
				String resultString = jsonobject.getString("result");
				if (resultString.equals("OK"))
				{
					// remove the deal from the local business model
					deleteDealLocally(businessId, result.mDealId);
					
					result.mFlagOK = true;
				}
				else if (resultString.equals("error"))
				{
					// An "error" result described as "notfound" is also treated as success and the
					// local copy is removed, so local data matches a server that no longer has the
					// deal.
					if (jsonobject.has("description"))
					{
						if (jsonobject.getString("description").equals("notfound"))
						{
							deleteDealLocally(businessId, result.mDealId);
							result.mFlagOK = true;
						}
						
					}
				}
			}
		}
		catch(Exception exc)
		{
			exc.printStackTrace();
			ExceptionReportingService.startActionReport(getApplicationContext(), this.getClass().toString(), true);
		}
		finally
		{
			EventBus.getDefault().post(result);
		}
	}

	/**
	 * Replaces a deal inside the business's stored deals JSON at the same position. It returns
	 * true once the first entry with a matching "id" is found and written back, and false when the
	 * row is missing, the list is empty, nothing matches, or parsing throws. A deal not already in
	 * the local list is not added.
	 */
	private boolean updateDealLocally(String businessId, String dealId, JSONObject jsondeal)
	{
		SolomoBusinessTableAdapter table = new SolomoBusinessTableAdapter(getApplicationContext());
		ModelBusiness model = table.getBusiness(Long.valueOf(businessId));
		if (model != null)
		{
			try
			{
				JSONArray existingDeals = new JSONArray(model.getDeals());
				int count = existingDeals.length();
				if (count > 0)
				{
					for (int idx = 0; idx < count; idx++)
					{
						JSONObject jsonthisdeal = existingDeals.getJSONObject(idx);
						String thisdealId = jsonthisdeal.getString("id"); 
						if (thisdealId.equals(dealId))
						{
							JSONArray newCopy = new JSONArray();
							// The rebuilt array keeps its order. For example, [d1, d2, d3] updated
							// at d2 becomes [d1, d2', d3], with d2' being the server's returned
							// deal.
							for (int inneridx = 0; inneridx < count; inneridx++)
							{
								if (inneridx != idx)
								{
									newCopy.put(existingDeals.get(inneridx));
								}
								else
								{
									newCopy.put(jsondeal);
								}
							}
							
							String replacementDeals = newCopy.toString();
							model.setDeals(replacementDeals);
							if (table.updateBusiness("_id", String.valueOf(model.getId()), model))
							{
								Log.i("BusinessFeedService", "updated");
							}
							return true;
						}
					}
				}				
			}
			catch(Exception exc)
			{
				exc.printStackTrace();
				ExceptionReportingService.startActionReport(getApplicationContext(), this.getClass().toString(), true);
			}
		}
		return false;
	}
	
	private void handleActionUpdateDeal(String dealId, HashMap<String, String> params) {
		SolomoApiBusinessDealUpdate request = new SolomoApiBusinessDealUpdate();
		EventDealUpdateFinished result = new EventDealUpdateFinished();
		result.mFlagOK = false;
		result.mBusinessId = params.get("business_id");
		result.mDealId = dealId;
		
		try
		{
			JSONObject jsonobject = request.execute(dealId, params);
			// Deal updates check "result" equals "OK", unlike deal creation, which checks
			// "success".
			if ((jsonobject != null) && jsonobject.has("result") && jsonobject.getString("result").equals("OK"))
			{
				result.mDeal = jsonobject.getJSONObject("deal");
				// The business id taken from the map locates the local row. The boolean result of
				// updateDealLocally is not used.
				updateDealLocally(result.mBusinessId, result.mDealId, result.mDeal);
				result.mFlagOK = true;
			}
		}
		catch(Exception exc)
		{
			exc.printStackTrace();
			ExceptionReportingService.startActionReport(getApplicationContext(), this.getClass().toString(), true);
		}
		finally
		{
			EventBus.getDefault().post(result);
		}
	}

	private void handleActionDeleteShortcut(String oldShortcutId, HashMap<String, String> params) {
		SolomoApiBusinessShortcutDestroy request = new SolomoApiBusinessShortcutDestroy();
		EventBusinessShortcutDeleteFinished result = new EventBusinessShortcutDeleteFinished();
		result.mOKFlag = false;
		result.mShortcutId = oldShortcutId;
		
		// This request runs outside the try block, and only the reading of "success" is guarded.
		JSONObject jsonobject = request.execute(oldShortcutId, params);
		if ((jsonobject != null) && jsonobject.has("success"))
		{
			try
			{
				if (jsonobject.getString("success").equals("true"))
				{
					result.mOKFlag = true;
				}
			}
			catch(Exception exc)
			{				
				exc.printStackTrace();
				ExceptionReportingService.startActionReport(getApplicationContext(), this.getClass().toString(), true);
			}
		}
		EventBus.getDefault().post(result);
	}

    private void handleActionCreateEvent(HashMap<String, String> parameters) {
        SolomoApiBusinessEventCreate eventCreate = new SolomoApiBusinessEventCreate();
        EventCreateEventFinished result = new EventCreateEventFinished();
        // The business id from the map both labels the event and locates the local row that gains
        // the new event.
        result.mBusinessId = parameters.get("business_id");
        result.mFlagOK = false;
        try
        {
            JSONObject jsonobject = eventCreate.execute(parameters);
            if (jsonobject != null)
            {
                // getString throws when "success" is absent. The catch reports it and the event is
                // posted with the flag false.
                String successful = jsonobject.getString("success");
                if ((successful != null) &&	successful.equals("true"))
                {
                    // the event is returned and is added to the business model event array
                    JSONObject jsonevent = jsonobject.getJSONObject("event");

                    SolomoBusinessTableAdapter table = new SolomoBusinessTableAdapter(getApplicationContext());
                    SolomoBusinessTableAdapter.BusinessCursor bc = table.queryBusiness(Long.valueOf(result.mBusinessId));
                    if (bc != null)
                    {
                        if (bc.getCount() > 0)
                        {
                            bc.moveToFirst();
                            ModelBusiness model = bc.getModelBusiness();
                            if (model != null)
                            {
                                String eventString = model.getEvents();
                                JSONArray arrayEvents;
                                // A null or empty events string starts a fresh array, so the first
                                // event of a business still gets stored.
                                if (eventString != null && eventString.length() > 0)
                                {
                                    arrayEvents = new JSONArray(eventString);
                                }
                                else
                                {
                                    arrayEvents = new JSONArray();
                                }

                                // add the new event to the end
                                arrayEvents.put(jsonevent);

                                // use it to replace the array of events on the model
                                model.setEvents(arrayEvents.toString());

                                // update the model in the business table
                                table.updateBusiness("mi_id", model.getMiId(), model);
                            }
                        }

                        bc.close();
                    }
                    // The flag is set true even when no local business row existed, because the
                    // server-side creation already succeeded.
                    result.mFlagOK = true;
                }
                else if (jsonobject.has("errors"))
                {
                    // On failure the raw "errors" value is passed on as a string for the screen to
                    // show.
                    result.mErrors = jsonobject.getString("errors");
                }
            }
        }
        catch (Exception exc)
        {
            exc.printStackTrace();
            ExceptionReportingService.startActionReport(getApplicationContext(), this.getClass().toString(), true);
        }
        EventBus.getDefault().post(result);
    }

    private void handleActionDeleteEvent(String businessId, String eventId, String token)
    {
        SolomoApiBusinessEventDestroy destroyEvent = new SolomoApiBusinessEventDestroy();
        EventDeleteEventFinished result = new EventDeleteEventFinished();
        result.mFlagOK = false;
        result.mBusinessId = businessId;
        result.mEventId = eventId;

        // The destroy request runs before the try, so only reading and handling the reply is
        // guarded.
        JSONObject jsonresult = destroyEvent.execute(businessId, eventId, token);
        if ((jsonresult != null) && jsonresult.has("success"))
        {
            try
            {
                String resultString = jsonresult.getString("success");
                if (resultString.equals("true"))
                {
                    // The flag is set as soon as the server confirms, before the local removal, so
                    // a local failure does not change what listeners see.
                    result.mFlagOK = true;
                    // remove this event from the locally stored business
                    SolomoBusinessTableAdapter table = new SolomoBusinessTableAdapter(getApplicationContext());
                    SolomoBusinessTableAdapter.BusinessCursor bc = table.queryBusiness(Long.valueOf(result.mBusinessId));
                    if (bc != null)
                    {
                        if (bc.getCount() > 0)
                        {
                            bc.moveToFirst();
                            ModelBusiness model = bc.getModelBusiness();
                            if (model != null)
                            {
                                JSONArray arrayEvents;
                                String eventString = model.getEvents();
                                if (eventString != null && eventString.length() > 0)
                                {
                                    arrayEvents = (new JSONArray(eventString));

                                    int length = arrayEvents.length();
                                    // The scan stops at the first event with a matching "id" and
                                    // rebuilds the array without it. For example, [e1, e2, e3]
                                    // with e2 deleted becomes [e1, e3].
                                    for (int idx = 0; idx < length; idx++)
                                    {
                                        JSONObject jsonevent = arrayEvents.getJSONObject(idx);
                                        String thisEventId = jsonevent.getString("id");

                                        if (thisEventId.equals(result.mEventId))
                                        {
                                            // create a new array of events without this one
                                            JSONArray newCopy = new JSONArray();
                                            for (int inneridx = 0; inneridx < length; inneridx++)
                                            {
                                                // check its not index of event being deleted
                                                if (inneridx != idx)
                                                {
                                                    // its not what we're deleting so copy it to newCopy
                                                    newCopy.put(arrayEvents.get(inneridx));
                                                }
                                                // if it is the one being deleted it is skipped
                                            }

                                            // use the newCopy data for the events
                                            String newEventsString = newCopy.toString();
                                            model.setEvents(newEventsString);

                                            // post the result of the edit
                                            table.updateBusiness("mi_id", model.getMiId(), model);

                                            break;
                                        }
                                    }
                                }
                            }
                        }

                        // The cursor is closed whether or not a matching event was found.
                        bc.close();
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                ExceptionReportingService.startActionReport(getApplicationContext(), this.getClass().toString(), true);
            }
        }

        EventBus.getDefault().post(result);
    }

    private void handleActionUpdateEvent(String businessId, String eventId, HashMap<String, String> parameters) {
        // signal that this has started
        EventUpdateEventStarted startEvent = new EventUpdateEventStarted();
        startEvent.mBusinessId = businessId;
        startEvent.mEventId = eventId;
        // The started event is posted from the worker thread before the server call, so a screen
        // can show progress for this business and event pair.
        EventBus.getDefault().post(startEvent);

        EventUpdateEventFinished result = new EventUpdateEventFinished();
        result.mBusinessId = businessId;
        result.mEventId = eventId;
        result.mFlagOK = false;

        try
        {
            // save the server side
            SolomoApiBusinessEventUpdate eventUpdate = new SolomoApiBusinessEventUpdate();
            // Only the event id and the map are sent. The map still holds "business_id" and "id"
            // as well.
            JSONObject jsonobject = eventUpdate.execute(eventId, parameters);
            if ((jsonobject != null) && jsonobject.has("success")) {
                String successful = jsonobject.getString("success");
                if (successful.equals("true"))
                {
                    // The flag is set as soon as the server reports "true". If reading the
                    // returned "event" object then throws, the event still posts as successful,
                    // just without the local edit.
                    result.mFlagOK = true;

                    // successfully edited the event server side so edit it locally

                    SolomoBusinessTableAdapter table = new SolomoBusinessTableAdapter(getApplicationContext());
                    SolomoBusinessTableAdapter.BusinessCursor bc = table.queryBusiness(Long.valueOf(result.mBusinessId));
                    if (bc != null)
                    {
                        if (bc.getCount() > 0)
                        {
                            bc.moveToFirst();
                            ModelBusiness model = bc.getModelBusiness();
                            if (model != null)
                            {
                                String eventString = model.getEvents();
                                // The edited event comes from the reply, so local data takes the
                                // server's version rather than the values that were sent.
                                JSONObject jsonEditedEvent = jsonobject.getJSONObject("event");
                                
                                // When the business already has events, only a matching id is
                                // replaced in place, keeping its position. If no stored event
                                // matches, the list is left unchanged.
                                if (eventString != null && eventString.length() > 0)
                                {
                                    JSONArray arrayEvents = new JSONArray(eventString);
                                    int length = arrayEvents.length();
                                    for (int idx = 0; idx < length; idx++)
                                    {
                                        JSONObject jsonevent = arrayEvents.getJSONObject(idx);
                                        String thisEventId = jsonevent.getString("id");

                                        if (thisEventId.equals(result.mEventId))
                                        {
                                            // create a new array of events with this one replaced
                                            JSONArray newCopy = new JSONArray();
                                            for (int inneridx = 0; inneridx < length; inneridx++)
                                            {
                                                // check its not index of event being edited
                                                if (inneridx != idx)
                                                {
                                                    // its not what we're editing so copy it to newCopy
                                                    newCopy.put(arrayEvents.get(inneridx));
                                                }
                                                else
                                                {
                                                    // the edited one is replaced by the returned event
                                                    newCopy.put(jsonEditedEvent);
                                                }
                                            }
                                            
                                            // use the newCopy data for the events
                                            String newEventsString = newCopy.toString();
                                            model.setEvents(newEventsString);
                                            
                                            // post the result of the edit
                                            table.updateBusiness("mi_id", model.getMiId(), model);
                                            
                                            break;
                                        }
                                    }                                    
                                }
                                else
                                {
                                    // model doesn't have an array of events yet so create an array with only the one in it
                                    JSONArray arrayEvents = new JSONArray();
                                    arrayEvents.put(jsonEditedEvent);
                                    model.setEvents(arrayEvents.toString());
                                    
                                    // post the result of the edit
                                    table.updateBusiness("mi_id", model.getMiId(), model);
                                }
                            }
                        }
                                        
                        bc.close();
                    }
                }
            }
        }
        catch (Exception exc)
        {
            exc.printStackTrace();
            ExceptionReportingService.startActionReport(getApplicationContext(), this.getClass().toString(), true);
        }
        finally
        {
            EventBus.getDefault().post(result);
        }
    }


	private void handleActionBusinessCreate(HashMap<String, String> inputParameters){
		EventBusinessCreateFinished eventBusinessCreateFinished = new EventBusinessCreateFinished();
		eventBusinessCreateFinished.mFlagOK = false;
		SolomoApiBusinessCreate solomoApiBusinessRequest = new SolomoApiBusinessCreate();
		// The request runs outside the try. A null reply posts the event with mFlagOK false and no
		// feedback.
		JSONObject jsonResult = solomoApiBusinessRequest.execute(inputParameters);
		if(jsonResult!=null){
			try{
				if(jsonResult.has("success")){
					if(jsonResult.getString("success").equals("true")){
						JSONObject newBusiness = jsonResult.getJSONObject("business");
						ModelBusiness newModelBusiness = new ModelBusiness(newBusiness);
						SolomoBusinessTableAdapter solomoBusinessTableAdapter = new SolomoBusinessTableAdapter(getApplicationContext());
						// The new business is inserted locally, and its server id from getMiId is
						// passed on as mBusinessId.
						solomoBusinessTableAdapter.insertBusiness(newModelBusiness);
						eventBusinessCreateFinished.mBusinessId = newModelBusiness.getMiId();
						eventBusinessCreateFinished.mFlagOK = true;
					}else{
						if(jsonResult.has("feedback")){
							// The server's "feedback" is copied only when success is not "true".
							eventBusinessCreateFinished.mFeedback = jsonResult.getString("feedback");
						}
					}
				}
			}catch(Exception exc){
				exc.printStackTrace();
				ExceptionReportingService.startActionReport(getApplicationContext(), getClass().toString(), true);
			}
		}
		EventBus.getDefault().post(eventBusinessCreateFinished);
	}

	private void handleActionBusinessGetDetails(String inputBusinessId,String inputToken){
		EventGetBusinessDetailsFinished event = new EventGetBusinessDetailsFinished();
		event.mFlagOK = false;
		event.mBusinessId = inputBusinessId;
		SolomoApiBusinessRequest solomoApiBusinessRequest = new SolomoApiBusinessRequest();
		// The details request needs only the business id and token; no user id is sent.
		JSONObject jsonObject = solomoApiBusinessRequest.executeGetDetails(inputBusinessId,inputToken);
		if(jsonObject!=null && jsonObject.has("success")){
			try{
				String result = jsonObject.getString("success");
				if(result.equals("true")){
					JSONObject jsonBusiness = jsonObject.getJSONObject("business");
					ModelBusiness modelBusiness = new ModelBusiness(jsonBusiness);

					SolomoBusinessTableAdapter sbta = new SolomoBusinessTableAdapter(getApplicationContext());
					// The lookup uses the mi_id of the returned business, not the requested id, so
					// the row updated or inserted is the one the server named.
					SolomoBusinessTableAdapter.BusinessCursor businessCursor = sbta.queryBusiness(Long.valueOf(modelBusiness.getMiId()));
					boolean flagUpdateExisting = false;
					if (businessCursor != null) {
						businessCursor.moveToFirst();
						ModelBusiness existingBusiness = businessCursor.getModelBusiness();
						// The row is updated when an existing model was read back. Otherwise,
						// after the cursor is closed, the business is inserted as new.
						if(existingBusiness!=null){
							sbta.updateBusiness("mi_id", modelBusiness.getMiId(), modelBusiness);
							flagUpdateExisting = true;
						}
						businessCursor.close();
					}

					if(!flagUpdateExisting){
						sbta.insertBusiness(modelBusiness);
					}
					event.mFlagOK = true;
				}
			}catch(Exception exc){
				exc.printStackTrace();
				ExceptionReportingService.startActionReport(getApplicationContext(), getClass().toString(), true);
			}

		}

		EventBus.getDefault().post(event);
	}

	private void handleActionBusinessBlogCreate(HashMap<String, String>  inputParameters){
		SolomoApiBusinessBlogCreate solomoApiBusinessBlogCreate = new SolomoApiBusinessBlogCreate();
		// The request runs before any check. The business id for the event and the local update
		// comes from the map's "business_id".
		JSONObject jsonResult = solomoApiBusinessBlogCreate.execute(inputParameters);
		EventCreateBlogFinished eventCreateBlogFinished = new EventCreateBlogFinished();
		eventCreateBlogFinished.mOKFlag = false;
		eventCreateBlogFinished.mBusinessId = inputParameters.get("business_id");
		if (jsonResult != null){
			try{
				if(jsonResult.has("success")){
					if(jsonResult.getString("success").equals("true")){
						JSONObject jsonBlog = jsonResult.getJSONObject("blog");
						SolomoBusinessTableAdapter solomoBusinessTableAdapter = new SolomoBusinessTableAdapter(getApplicationContext());
						SolomoBusinessTableAdapter.BusinessCursor bc = solomoBusinessTableAdapter.queryBusiness(Long.valueOf(eventCreateBlogFinished.mBusinessId));
						if (bc != null) {
							if (bc.getCount() > 0) {
								bc.moveToFirst();
								ModelBusiness mb = bc.getModelBusiness();
								String currentBlogs = mb.getBlogs();
								// The stored blogs string is parsed, the new blog appended, and
								// the whole array written back. For example, [b1] becomes [b1,
								// newBlog].
								JSONArray jaTmp = new JSONArray(currentBlogs);
								jaTmp.put(jsonBlog);
								mb.setBlogs(jaTmp.toString());
								solomoBusinessTableAdapter.updateBusiness("mi_id", mb.getMiId(), mb);
							}
							bc.close();
						}
						// The flag is set on server success even when no local business row was
						// found to hold the blog.
						eventCreateBlogFinished.mOKFlag = true;
					}
				}
			}catch(Exception exc){
				exc.printStackTrace();
				ExceptionReportingService.startActionReport(getApplicationContext(), getClass().toString(), true);
			}
		}

		EventBus.getDefault().post(eventCreateBlogFinished);
	}

	/**
	 * Replaces a blog inside the business's stored blogs JSON at its existing position. It returns
	 * true once the first entry with a matching "id" is written back, and false when the row is
	 * missing, the list is empty, nothing matches, or parsing throws. Note the parameter order:
	 * business id first, then blog id.
	 */
	private boolean updateBlogLocally(String inputBusinessId,String inputBlogId,JSONObject inputJsonBlog){
		boolean resultUpdate = false;
		SolomoBusinessTableAdapter solomoBusinessTableAdapter = new SolomoBusinessTableAdapter(getApplicationContext());
		ModelBusiness modelBusiness = solomoBusinessTableAdapter.getBusiness(Long.valueOf(inputBusinessId));
		if(modelBusiness!=null){
			try{
				JSONArray jaExistingBlogs = new JSONArray(modelBusiness.getBlogs());
				int count = jaExistingBlogs.length();
				if(count>0){
					for(int idx=0;idx<count;idx++){
						JSONObject jsonObject = jaExistingBlogs.getJSONObject(idx);
						String examinedBlogId = jsonObject.getString("id");
						if(examinedBlogId.equals(inputBlogId)){
							//do the update
							JSONArray jaNewBlogs = new JSONArray();
							for(int inneridx=0;inneridx<count;inneridx++){
								if(inneridx!=idx){
									jaNewBlogs.put(jaExistingBlogs.get(inneridx));
								}else{
									jaNewBlogs.put(inputJsonBlog);
								}
							}

							String newBlogsList = jaNewBlogs.toString();
							modelBusiness.setBlogs(newBlogsList);
							// Like the deal helpers, this update matches on the local "_id"
							// column. The boolean result is only logged.
							if(solomoBusinessTableAdapter.updateBusiness("_id", String.valueOf(modelBusiness.getId()), modelBusiness)){
								Log.i("BusinessFeedService", "updated");
							}
							resultUpdate = true;
							break;
						}
					}
				}
			}catch(Exception exc){
				exc.printStackTrace();
				ExceptionReportingService.startActionReport(getApplicationContext(), getClass().toString(), true);
			}

		}
		return resultUpdate;
	}

	private void handleActionBusinessBlogUpdate(String inputBlogId,HashMap<String, String> inputParameters){
		SolomoApiBusinessBlogUpdate solomoApiBusinessBlogUpdate = new SolomoApiBusinessBlogUpdate();
		EventUpdateBlogFinished eventUpdateBlogFinished = new EventUpdateBlogFinished();
		eventUpdateBlogFinished.mOKFlag = false;
		eventUpdateBlogFinished.mBlogId = inputBlogId;
		eventUpdateBlogFinished.mBusinessId = inputParameters.get("business_id");
		JSONObject jsonResult = solomoApiBusinessBlogUpdate.execute(inputBlogId, inputParameters);
		if(jsonResult!=null){
			try{
				if(jsonResult.has("success")){
					if(jsonResult.getString("success").equals("true")){
						JSONObject jsonBlog = jsonResult.getJSONObject("blog");
						// The business id comes from the map's "business_id". The result of
						// updateBlogLocally does not affect mOKFlag.
						updateBlogLocally(eventUpdateBlogFinished.mBusinessId,inputBlogId,jsonBlog);
						eventUpdateBlogFinished.mOKFlag = true;
					}
				}
			}catch(Exception exc){
				exc.printStackTrace();
				ExceptionReportingService.startActionReport(getApplicationContext(), getClass().toString(), true);
			}

		}

		EventBus.getDefault().post(eventUpdateBlogFinished);
	}

	/**
	 * Removes a blog from the business's stored blogs JSON. It takes the blog id first and the
	 * business id second, the reverse of updateBlogLocally. It returns true after writing back an
	 * array without the first matching entry, and false otherwise.
	 */
	private boolean deleteBlogLocally(String inputBlogId,String inputBusinessId){
		boolean resultUpdate = false;
		SolomoBusinessTableAdapter solomoBusinessTableAdapter = new SolomoBusinessTableAdapter(getApplicationContext());
		ModelBusiness modelBusiness = solomoBusinessTableAdapter.getBusiness(Long.valueOf(inputBusinessId));
		if(modelBusiness!=null){
			try{
				JSONArray jaExistingBlogs = new JSONArray(modelBusiness.getBlogs());
				int count = jaExistingBlogs.length();
				if(count>0){
					for(int idx=0;idx<count;idx++){
						JSONObject jsonObject = jaExistingBlogs.getJSONObject(idx);
						String examinedBlogId = jsonObject.getString("id");
						if(examinedBlogId.equals(inputBlogId)){
							//do the delete
							JSONArray jaNewBlogs = new JSONArray();
							// The copy skips the matched index only. For example, [b1, b2] with b1
							// deleted becomes [b2].
							for(int inneridx=0;inneridx<count;inneridx++){
								if(inneridx!=idx){
									jaNewBlogs.put(jaExistingBlogs.get(inneridx));
								}
							}

							String newBlogsList = jaNewBlogs.toString();
							modelBusiness.setBlogs(newBlogsList);
							if(solomoBusinessTableAdapter.updateBusiness("_id", String.valueOf(modelBusiness.getId()), modelBusiness)){
								Log.i("BusinessFeedService", "updated");
							}
							resultUpdate = true;
							break;
						}
					}
				}
			}catch(Exception exc){
				exc.printStackTrace();
				ExceptionReportingService.startActionReport(getApplicationContext(), getClass().toString(), true);
			}

		}
		return resultUpdate;
	}

	private void handleActionBusinessBlogDelete(String inputBlogId,HashMap<String, String> inputParameters){
		SolomoApiBusinessBlogDestroy solomoApiBusinessBlogDestroy = new SolomoApiBusinessBlogDestroy();
		EventDestroyBlogFinished eventDestroyBlogFinished = new EventDestroyBlogFinished();
		eventDestroyBlogFinished.mOKFlag = false;
		eventDestroyBlogFinished.mBusinessId = inputParameters.get("business_id");
		eventDestroyBlogFinished.mBlogId = inputBlogId;
		// The blog id is written into the map under "id" before sending, because
		// startActionDeleteBlog's map path leaves it out of the parameters.
		inputParameters.put("id", inputBlogId);
		JSONObject jsonResult = solomoApiBusinessBlogDestroy.execute(inputBlogId, inputParameters);
		if(jsonResult!=null){
			try{
				if(jsonResult.has("success")){
					if(jsonResult.getString("success").equals("true")){
						// Arguments are passed blog id first, matching deleteBlogLocally's own
						// order.
						deleteBlogLocally(eventDestroyBlogFinished.mBlogId,eventDestroyBlogFinished.mBusinessId);
						eventDestroyBlogFinished.mOKFlag = true;
					}
				}
			}catch(Exception exc){
				exc.printStackTrace();
				ExceptionReportingService.startActionReport(getApplicationContext(), getClass().toString(), true);
			}

		}

		EventBus.getDefault().post(eventDestroyBlogFinished);
	}

	/**
	 * Writes the server's featured photo value into the local business row that has this id. There
	 * is no null check on the model, so a missing row throws inside the caller's try.
	 */
	private void updateBusinessFeaturedPhoto(String inputBusinessId,String inputNewFeaturedPhoto){
		SolomoBusinessTableAdapter solomoBusinessTableAdapter = new SolomoBusinessTableAdapter(getApplicationContext());
		ModelBusiness modelBusiness = solomoBusinessTableAdapter.getBusiness(Long.valueOf(inputBusinessId));
		modelBusiness.setFeaturedPhoto(inputNewFeaturedPhoto);
		solomoBusinessTableAdapter.updateBusiness("mi_id", modelBusiness.getMiId(), modelBusiness);
	}

	private void handleActionSetFeaturedPhoto(HashMap<String, String> inputParameters){
		SolomoApiBusinessSetFeaturedPhotoRequest  solomoApiBusinessSetFeaturedPhotoRequest = new SolomoApiBusinessSetFeaturedPhotoRequest();
		EventBusinessSetFeaturedPhotoFinished eventBusinessSetFeaturedPhotoFinished = new EventBusinessSetFeaturedPhotoFinished();
		eventBusinessSetFeaturedPhotoFinished.mFlagOK = false;
		try{
			JSONObject jsonResult = solomoApiBusinessSetFeaturedPhotoRequest.execute(inputParameters);
			if(jsonResult!=null){
				if(jsonResult.has("success")){
					String result = jsonResult.getString("success");
					if(result.equals("true")){
						// The flag is set before the local update. If updateBusinessFeaturedPhoto
						// then throws, the catch reports it, but the event still says success.
						eventBusinessSetFeaturedPhotoFinished.mFlagOK = true;
						if(jsonResult.has("featured")){
							// The business id is taken from the map's "id" entry, which the
							// dispatcher copied from the intent.
							updateBusinessFeaturedPhoto(inputParameters.get("id"),jsonResult.getString("featured"));
						}
					}
				}
			}
		}
		catch(Exception exc){
			exc.printStackTrace();
			ExceptionReportingService.startActionReport(getApplicationContext(), getClass().toString(), true);
		}
		EventBus.getDefault().post(eventBusinessSetFeaturedPhotoFinished);
	}

	private void handleActionRemovePhoto(HashMap<String, String> inputParameters){
		SolomoApiBusinessRemovePhotoRequest solomoApiBusinessRemovePhotoRequest = new SolomoApiBusinessRemovePhotoRequest();
		EventBusinessRemovePhotoFinished eventBusinessRemovePhotoFinished = new EventBusinessRemovePhotoFinished();
		eventBusinessRemovePhotoFinished.mFlagOK = false;
		try{
			JSONObject jsonResult = solomoApiBusinessRemovePhotoRequest.execute(inputParameters);
			if(jsonResult!=null){
				if(jsonResult.has("success")){
					String result = jsonResult.getString("success");
					if(result.equals("true")){
						// After server success the local photos list is filtered to match. The
						// flag is already true, so a local failure is only reported.
						eventBusinessRemovePhotoFinished.mFlagOK = true;
						SolomoBusinessTableAdapter solomoBusinessTableAdapter = new SolomoBusinessTableAdapter(getApplicationContext());
						ModelBusiness modelBusiness = solomoBusinessTableAdapter.getBusiness(Long.valueOf(inputParameters.get("id")));
						JSONArray jsonPhotos = new JSONArray(modelBusiness.getPhotos());
						int length = jsonPhotos.length();
						String deletedPhotoId = inputParameters.get("photo_id");
						JSONArray newPhotosArray = new JSONArray();
						// Every photo whose id equals the removed one is skipped, not just the
						// first. For example, [p1, p2, p3] with p2 removed becomes [p1, p3].
						for(int idx=0;idx<length;idx++){
							JSONObject examinedPhoto = jsonPhotos.getJSONObject(idx);
							String subPhotoId = examinedPhoto.getString("id");
							if(!subPhotoId.equals(deletedPhotoId)){
								newPhotosArray.put(examinedPhoto);
							}
						}
						// The server may name a new featured photo after a removal. When it does,
						// the local row takes it too.
						if(jsonResult.has("featured")){
							modelBusiness.setFeaturedPhoto(jsonResult.getString("featured"));
						}
						modelBusiness.setPhotos(newPhotosArray.toString());
						solomoBusinessTableAdapter.updateBusiness("mi_id", modelBusiness.getMiId(), modelBusiness);
					}
				}
			}
		}catch(Exception exc){
			exc.printStackTrace();
			ExceptionReportingService.startActionReport(getApplicationContext(), getClass().toString(), true);
		}
		EventBus.getDefault().post(eventBusinessRemovePhotoFinished);
	}

	private void handleActionGetNewBusinessCategories(){
		SolomoApiNewBusinessCategoriesRequest solomoApiNewBusinessCategoriesRequest = new SolomoApiNewBusinessCategoriesRequest();
		try{
			// This request takes no session data. On "OK" the raw categories string is kept in
			// SharedPreferences for later readers, and no event is posted.
			JSONObject jsonResult = solomoApiNewBusinessCategoriesRequest.execute();
			if(jsonResult!=null){
				if(jsonResult.has("result")){
					String result = jsonResult.getString("result");
					if(result.equals("OK")){
						String stringCategories = jsonResult.getString("categories");
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
						prefs.edit().putString("solomo.new_business_categories", stringCategories).commit();
					}
				}
			}
		}catch(Exception exc){
			exc.printStackTrace();
			ExceptionReportingService.startActionReport(getApplicationContext(), getClass().toString(), true);
		}

	}

	private void handleActionGoogleBusinessSearch(String inputUserId,String inputToken,String inputLatitude,String inputLongitude,String inputRadius,String inputKeyword){
		GoogleApiPlaces googleApiPlaces = new GoogleApiPlaces();
		EventGoogleSearchFinished eventGoogleSearchFinished = new EventGoogleSearchFinished();
		eventGoogleSearchFinished.mFlagOK = false;
		try{
			JSONObject jsonObject = googleApiPlaces.executePlacesWrapper(inputUserId, inputToken, inputLatitude, inputLongitude, inputRadius, inputKeyword);
			if(jsonObject!=null){
				Log.i("BusinessFeedService", jsonObject.toString());
				if(jsonObject.has("status")){
					// The status is compared ignoring case, so "OK" and "ok" both count as
					// success.
					if(jsonObject.getString("status").equalsIgnoreCase("ok")){
						eventGoogleSearchFinished.mFlagOK = true;
						if(jsonObject.has("merged_list")){
							Log.i("BusinessFeedService", "test");
						}
					}
					else{
						Log.i("BusinessFeedService", jsonObject.toString());
					}
				}
			}
		}catch(Exception exc){
			exc.printStackTrace();
			ExceptionReportingService.startActionReport(getApplicationContext(), getClass().toString(), true);
		}
		EventBus.getDefault().post(eventGoogleSearchFinished);
	}

	private void handleActionFetchBusinessAnalytics(String inputBusinessId,
													String inputToken,
													String inputPeriod) {

		EventAnalyticsRequestFinished eventAnalyticsRequestFinished = new EventAnalyticsRequestFinished();
		eventAnalyticsRequestFinished.mFlagOK = false;

		SolomoApiBusinessAnalytics solomoApiBusinessAnalytics = new SolomoApiBusinessAnalytics();
		try{
			// The business id, token and period go to SolomoApiBusinessAnalytics.execute in that
			// order.
			JSONObject jsonResult = solomoApiBusinessAnalytics.execute(inputBusinessId,inputToken,inputPeriod);
			if(jsonResult!=null){
				if(jsonResult.has("success")){
					String result = jsonResult.getString("success");
					if(result.equals("true")){
						eventAnalyticsRequestFinished.mPhotos = jsonResult.getJSONArray("photos");
						// chatTotal arrives as a string and must parse as an Integer. Every
						// getJSONArray below throws if its key is missing, which leaves mFlagOK
						// false.
						eventAnalyticsRequestFinished.mChatTotal = Integer.valueOf(jsonResult.getString("chatTotal"));
						eventAnalyticsRequestFinished.mWebVisits = jsonResult.getJSONArray("visits_web");
						eventAnalyticsRequestFinished.mEvents = jsonResult.getJSONArray("events");
						eventAnalyticsRequestFinished.mMobileVisits = jsonResult.getJSONArray("visits_mobile");
						eventAnalyticsRequestFinished.mLabels = jsonResult.getJSONArray("labels");
						eventAnalyticsRequestFinished.mBusinessId = jsonResult.getString("business_id");
						eventAnalyticsRequestFinished.mProducts = jsonResult.getJSONArray("products");
						eventAnalyticsRequestFinished.mDeals = jsonResult.getJSONArray("deals");
						eventAnalyticsRequestFinished.mWebImpressions = jsonResult.getJSONArray("impressions_web");
						eventAnalyticsRequestFinished.mMobileImpressions = jsonResult.getJSONArray("impressions_mobile");
						eventAnalyticsRequestFinished.mChatDealShares = jsonResult.getJSONArray("deal_shares");
						eventAnalyticsRequestFinished.mChatEventShares = jsonResult.getJSONArray("event_shares");
						eventAnalyticsRequestFinished.mChatBlogShares = jsonResult.getJSONArray("blog_shares");
						eventAnalyticsRequestFinished.mChatPhotoShares = jsonResult.getJSONArray("photo_shares");
						eventAnalyticsRequestFinished.mChatBizShares = jsonResult.getJSONArray("biz_shares");
						eventAnalyticsRequestFinished.mChatRatingShares = jsonResult.getJSONArray("rating_shares");
						eventAnalyticsRequestFinished.mInChatPhotoViews = jsonResult.getJSONArray("photo_drills");
						eventAnalyticsRequestFinished.mInChatEventViews = jsonResult.getJSONArray("event_drills");
						eventAnalyticsRequestFinished.mInChatBizViews = jsonResult.getJSONArray("biz_drills");
						eventAnalyticsRequestFinished.mInChatBlogViews = jsonResult.getJSONArray("blog_drills");
						eventAnalyticsRequestFinished.mInChatDealViews = jsonResult.getJSONArray("deal_drills");
						eventAnalyticsRequestFinished.mInChatRatingViews = jsonResult.getJSONArray("rating_drills");
						eventAnalyticsRequestFinished.mChatRoutingRequests = jsonResult.getJSONArray("chat_routing_requests");
						eventAnalyticsRequestFinished.mChatRoutingAnswers = jsonResult.getJSONArray("chat_routing_answers");
						eventAnalyticsRequestFinished.mChatRoutingUnanswered = jsonResult.getJSONArray("chat_routing_unanswered");
						eventAnalyticsRequestFinished.mChatEmployeeMessages = jsonResult.getJSONArray("chat_employee_messages");
						eventAnalyticsRequestFinished.mChatCustomerMessages = jsonResult.getJSONArray("chat_customer_messages");

						// The flag is set only after every field has been read, so a partially
						// filled event is never reported as successful.
						eventAnalyticsRequestFinished.mFlagOK = true;
					}
				}
			}
		}catch(Exception exc){
			exc.printStackTrace();
			ExceptionReportingService.startActionReport(getApplicationContext(), getClass().toString(), true);
		}
		EventBus.getDefault().post(eventAnalyticsRequestFinished);
	}

	private void handleActionRecordBusinessAnalytics(String inputBusinessId,String inputToken,String objectType,String objectId){
		EventAnalyticsRequestFinished eventAnalyticsRequestFinished = new EventAnalyticsRequestFinished();
		eventAnalyticsRequestFinished.mFlagOK = false;
		SolomoApiAnalyticsAdd solomoApiAnalyticsAdd = new SolomoApiAnalyticsAdd();
		try{
			// Note the argument order: token first, then business id, object type and object id.
			JSONObject jsonResult = solomoApiAnalyticsAdd.execute(inputToken,inputBusinessId,objectType,objectId);
			if(jsonResult!=null){
				if(jsonResult.has("success")){
					String result = jsonResult.getString("success");
					if(result.equals("true")){
						// On success the method returns at once. Failures and exceptions fall
						// through to a single log line, and no event is posted on any path.
						return;
					}
				}
			}
		}catch(Exception exc){
			exc.printStackTrace();
			ExceptionReportingService.startActionReport(getApplicationContext(), getClass().toString(), true);
		}
		Log.i("BusinessFeedService", "analytics send failed");
	}







    /**
     * Handle action Like in the provided background thread with the provided
     * parameters.
     */
    private void handleActionLike(String mi_user_id, String mi_token, String chat_user_id, String chat_user_type, String object_id, String object_type) {
        // The event names the liked object before the request so listeners can match it. It stays
        // unsuccessful unless "success" is "true".
        EventLikeObjectFinished event = new EventLikeObjectFinished();
        event.mObjectId = object_id;
        event.mObjectType = object_type;
        event.mFlagOK = false;

        try {

            //Define a new HTTP Request
            SolomoApiLikeObjectRequest request = new SolomoApiLikeObjectRequest();

            //Get Result
            JSONObject jsonResult = request.execute(mi_token,mi_user_id,chat_user_id,chat_user_type,object_id,object_type);

            if(jsonResult!=null){
                if(jsonResult.has("success")){
                    //Notify UI Thread
                    if(jsonResult.getString("success").equals("true")){
                        event.mFlagOK = true;
                        // The like count is passed on as the string from "likes", and only when
                        // the reply includes it.
                        if(jsonResult.has("likes")){
                            String like_count = jsonResult.getString("likes");
                            event.mLikeCount = like_count;
                        }
                    }
                }
            }

        } catch (Exception exc) {
            exc.printStackTrace();

            ExceptionReportingService
                    .startActionReport(getApplicationContext(),
                            this.getClass().toString(), true);
        }
        EventBus.getDefault().post(event);
    }


    private void handleActionGetEmployeeList(String business_id){
        // The employee list uses the "id" preference for the user, like the review handlers,
        // rather than "last_login_user_id".
        String remember_token = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("remember_token", null);
        String mi_user_id = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("id",null);
        SolomoApiGetEmployeeListRequest solomoApiGetEmployeeListRequest = new SolomoApiGetEmployeeListRequest();
        JSONObject jsonObject = solomoApiGetEmployeeListRequest.execute(mi_user_id,remember_token,business_id);
        if(jsonObject!=null){
            Log.i("temp",jsonObject.toString());
        }
    }


    /**
     * Handle action Search in the provided background thread with the provided
     * parameters.
     */
    private void handleActionEventSearch(String query, String mi_token, String mi_user_id,String latitude,String longitude) {

        // The flag is set true as soon as a reply arrives, before parsing. A reply without
        // "search_results" therefore posts with the flag true and mList unset.
        EventEventSearchFinished eventEventSearchFinished = new EventEventSearchFinished();
        try {

            //Define a new HTTP Request
            SolomoApiSearchRequest request = new SolomoApiSearchRequest();

            //Get Result
            JSONObject jsonResult = request.executeEventSearch(mi_token,mi_user_id, query,latitude,longitude);

            if(jsonResult!=null){
                eventEventSearchFinished.mFlagOK = true;
                //Define a new array
                JSONArray auxResult = null;
                //Place all events in array
                auxResult = jsonResult.getJSONObject("search_results").getJSONArray("events");

                //Join the inner event objects into one JSON array string
                String objetoEventosGlobal_aux = "";
                // Each result's inner "event" object is joined into one JSON array string. For
                // example, two results E1 and E2 give "[E1" then "[E1,E2", and the closing bracket
                // added below makes "[E1,E2]".
                for(int i=0;i<auxResult.length();i++){
                    JSONObject obj = auxResult.getJSONObject(i);
                    JSONObject evento = obj.getJSONObject("event");

                    //Just to stored as a whole
                    if(i!=0){
                        objetoEventosGlobal_aux = objetoEventosGlobal_aux+","+evento.toString();
                    }else{
                        objetoEventosGlobal_aux = objetoEventosGlobal_aux +"["+evento.toString();
                    }

                }

                //Open the array when there were no events
                if(auxResult.length()==0){
                    // With no results the string is set to "[", so the closing bracket below
                    // yields "[]" and the parse succeeds.
                    objetoEventosGlobal_aux = "[";
                }

                //Add last bracket
                    objetoEventosGlobal_aux = objetoEventosGlobal_aux +"]";


                //Parse the string back into a JSON array
                JSONArray arrayResult = new JSONArray(objetoEventosGlobal_aux);
                eventEventSearchFinished.mList = arrayResult;

                eventEventSearchFinished.mFlagOK = true;
                //Store this result as default for the event search
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("last_event_search_v1",objetoEventosGlobal_aux).putString("last_event_search_query_v1",query).commit();
            }

        } catch (Exception exc) {
            exc.printStackTrace();

            ExceptionReportingService
                    .startActionReport(getApplicationContext(),
                            this.getClass().toString(), true);
        }

        EventBus.getDefault().post(eventEventSearchFinished);
    }


    /**
     * To search for deals
     */
    private void handleActionDealSearch(String query, String mi_token, String mi_user_id,String latitude,String longitude) {

        EventDealSearchFinished eventDealSearchFinished = new EventDealSearchFinished();
        try {

            //Define a new HTTP Request
            SolomoApiSearchRequest request = new SolomoApiSearchRequest();

            //Get Result
            JSONObject jsonResult = request.executeDealSearch(mi_token,mi_user_id, query,latitude,longitude);

            if(jsonResult!=null){
                //Get the deals as a string
                String rawResult = jsonResult.getString("search_results_v2");

                //Parse the string into a JSON array
                JSONArray arrayResult = new JSONArray(rawResult);
                eventDealSearchFinished.mFlagOK = true;
                eventDealSearchFinished.mList = arrayResult;

                //Store this result as default for the deal search
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("last_deal_search_v1",rawResult).putString("last_deal_search_query_v1",query).commit();
            }

        } catch (Exception exc) {
            exc.printStackTrace();

            ExceptionReportingService
                    .startActionReport(getApplicationContext(),
                            this.getClass().toString(), true);
        }

        EventBus.getDefault().post(eventDealSearchFinished);
    }

    /**
     * Fetches the curated lists and stores their businesses in the local database
     */
    private void handleActionGetCuratedList(String mi_token, String mi_user_id,String latitude,String longitude) {

        EventGetCuratedListsFinished eventGetCuratedListsFinished = new EventGetCuratedListsFinished();
        eventGetCuratedListsFinished.mFlagOK = false;

        //Define the request
        SolomoApiDiscoverRequest solomoApiDiscoverRequest = new SolomoApiDiscoverRequest();
        JSONObject jsonReturn;
        // The anonymous getCuratedLists overload is used only when both the user id and the token
        // are null. Any other combination uses the session overload.
        if(mi_user_id==null&&mi_token==null){
            jsonReturn = solomoApiDiscoverRequest.getCuratedLists(latitude,longitude);
        }else{
            jsonReturn = solomoApiDiscoverRequest.getCuratedLists(mi_user_id,mi_token,latitude,longitude);
        }
        try {


            if(jsonReturn!=null&&jsonReturn.has("lists")){
                //Get the lists
                eventGetCuratedListsFinished.mLists = jsonReturn.getJSONArray("lists");
                eventGetCuratedListsFinished.mFlagOK = true;
                // The lists are cached as a string in SharedPreferences before the businesses are
                // stored, so a later failure in the loop still leaves the cache written.
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("curated_lists_blob_v2",eventGetCuratedListsFinished.mLists.toString()).commit();

                SolomoBusinessTableAdapter solomoBusinessTableAdapter;
                solomoBusinessTableAdapter = new SolomoBusinessTableAdapter(getApplicationContext());
                //Traverse
                int dim = eventGetCuratedListsFinished.mLists.length();
                for(int i =0;i<dim;i++){
                    //Get Current list object
                    JSONObject jsonListEntity = eventGetCuratedListsFinished.mLists.getJSONObject(i);
                    //Extract the array of businesses
                    JSONArray arrayBusinesses = jsonListEntity.getJSONArray("businesses");
                    //Traverse though each business in this current list and store as sqlite in db
                    int bizDim = arrayBusinesses.length();
                    // Each business comes from its "biz_v2" object and is inserted as a new row. A
                    // list entry without "businesses" or "biz_v2" throws, which stops the
                    // remaining inserts and is only printed.
                    for(int k = 0;k<bizDim;k++){
                        //Get the business
                        JSONObject jsonBizEntity = arrayBusinesses.getJSONObject(k);
                        //Get mapped json object
                        JSONObject innerBusinessObject = jsonBizEntity.getJSONObject("biz_v2");
                        //Model the object
                        ModelBusiness mb = new ModelBusiness(innerBusinessObject);
                        //Store in DB
                        solomoBusinessTableAdapter.insertBusiness(mb);
                    }

                }
                //End of storing in sqlite
            }

        } catch (Exception e) {
            e.printStackTrace();
        }


        //Post event
        EventBus.getDefault().post(eventGetCuratedListsFinished);
    }


    /**
     * Attempts to claim for business
     */
    private void handleActionClaimBusiness(String mi_user_id,String remember_token,String business_id){

        //Define api request
        SolomoApiBusinessRequest businessRequest = new SolomoApiBusinessRequest();
        //Define output event
        EventBusinessClaimFinished eventBusinessClaimFinished = new EventBusinessClaimFinished();

        //execute api call
        JSONObject result = businessRequest.executeClaim(mi_user_id,remember_token,business_id);

        // mFlagOK becomes true only for a "result" of "OK". The description is optional and copied
        // when present.
        if(result!=null&&result.has("result")){
            try {
                if(result.getString("result").equals("OK")){
                    if(result.has("description")){
                        String description = result.getString("description");
                        eventBusinessClaimFinished.mDescription = description;
                    }
                    eventBusinessClaimFinished.mFlagOK = true;

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        EventBus.getDefault().post(eventBusinessClaimFinished);
    }

    /**
     * Handles fetching a list customers for a given business/company
     */
    private void handleActionCustomerListGet(String business_id){
        //Get Session data
        String remember_token = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("remember_token",null);

        //Declarations
        SolomoApiBusinessCustomerGetList httpRequest;
        // The token is read from SharedPreferences, and the request sends the business id and that
        // token.
        JSONObject result;

        //Init
        httpRequest = new SolomoApiBusinessCustomerGetList();

        //Get json data
        result = httpRequest.execute(business_id,remember_token);

        if(result!=null&&result.has("result")){
            try {
                String result_text = result.getString("result");
                if(result_text.equals("OK")){
                    //Nothing is done with a successful result
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Handles creation of a new customer for a given business/company
     */
    private void handleActionCustomerCreate(String business_id,String customer_name,String customer_email,String customer_phone,String customer_notes,String mi_user_id_hint){

        //Get Session data
        String remember_token = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("remember_token",null);

        //Declarations
        SolomoApiBusinessCustomerCreate httpRequest;
        JSONObject result;
        HashMap<String,String>mapData;

        //Init
        httpRequest = new SolomoApiBusinessCustomerCreate();
        // The business id is sent under "id", and the customer fields under name, phone, email and
        // notes. Null values are still put into the HashMap.
        mapData= new HashMap<String, String>();
        mapData.put("id",business_id);
        mapData.put("token",remember_token);
        mapData.put("name",customer_name);
        mapData.put("phone",customer_phone);
        mapData.put("email",customer_email);
        mapData.put("notes",customer_notes);

        //If necessary hint
        if(mi_user_id_hint!=null){
            //There is a hint, include
            mapData.put("suggested_mi_user_id",mi_user_id_hint);
        }
        //Get json data
        result = httpRequest.execute(mapData);

        if(result!=null&&result.has("result")){
            try {
                String result_text = result.getString("result");
                if(result_text.equals("OK")){
                    //Nothing is done with a successful result
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void handleActionCustomerDelete(String business_id,String customer_id){
        //Get Session data
        String remember_token = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("remember_token",null);

        //Declarations
        SolomoApiBusinessCustomerDelete httpRequest;
        // Deletion sends the business id, customer id and token as separate arguments instead of a
        // map.
        JSONObject result;

        //Init
        httpRequest = new SolomoApiBusinessCustomerDelete();


        //Get json data
        result = httpRequest.execute(business_id,customer_id,remember_token);
        if(result!=null&&result.has("result")){
            try {
                String result_text = result.getString("result");
                if(result_text.equals("OK")){
                    //Nothing is done with a successful result
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    private void handleActionCustomerUpdate(String business_id,String customer_mi_user_id,String customer_name,String customer_phone,String customer_email,String customer_notes,String mi_user_id_hint){
        //Get Session data
        String remember_token = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("remember_token",null);

        //Declarations
        SolomoApiBusinessCustomerUpdate httpRequest;
        JSONObject result;
        HashMap<String,String>mapData;

        //Init
        httpRequest = new SolomoApiBusinessCustomerUpdate();
        // Only the business id, token and customer_id are always present; the other fields are
        // added only when non-null. The customer_mi_user_id parameter is the customer id sent
        // under "customer_id".
        mapData= new HashMap<String, String>();
        mapData.put("id",business_id);
        mapData.put("token",remember_token);
        mapData.put("customer_id",customer_mi_user_id);

        if(customer_name!=null){
            mapData.put("name",customer_name);
        }

        if(customer_email!=null){
            mapData.put("email",customer_email);
        }

        if(customer_phone!=null){
            mapData.put("phone",customer_phone);
        }

        if(customer_notes!=null){
            mapData.put("notes",customer_notes);
        }

        //If necessary hint
        if(mi_user_id_hint!=null){
            //There is a hint, include
            mapData.put("suggested_mi_user_id",mi_user_id_hint);
        }
        //Get json data
        result = httpRequest.execute(mapData);

        if(result!=null&&result.has("result")){
            try {
                String result_text = result.getString("result");
                if(result_text.equals("OK")){
                    //Nothing is done with a successful result
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }



    private void handleActionEventSearchV2(String query,String location){

        // The token comes from SharedPreferences and may be null. There is no fallback in this
        // handler.
        String session_key = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("remember_token",null);

        SolomoApiEventSearch httpRequest = new SolomoApiEventSearch();
        //Define the generic outgoing event
        EventEventsSearchFinished eventEventsSearchFinished = new EventEventsSearchFinished();
        //Default message to failure
        eventEventsSearchFinished.mFlagOk = false;

        JSONObject result = httpRequest.execute(session_key,query,location);
        if(result!=null&&result.has("success")){

            try {

                // getBoolean in org.json accepts a JSON boolean or the strings "true" and "false",
                // so either form of "success" is read.
                if(result.getBoolean("success")){

                    eventEventsSearchFinished.mFlagOk = true;
                    // The events are copied into an ArrayList in server order. A reply without
                    // "search_results" throws after mFlagOk has already been set.
                    JSONArray events = result.getJSONObject("search_results").getJSONArray("events");

                    ArrayList<JSONObject>arrayEvents = new ArrayList<JSONObject>();
                    int dim = events.length();
                    for(int i =0;i<dim;i++){
                        arrayEvents.add(events.getJSONObject(i));
                    }
                    eventEventsSearchFinished.arrayEvents = arrayEvents;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }


        }

        EventBus.getDefault().post(eventEventsSearchFinished);

    }

    private void handleActionProductSearch(String query,String lat,String lng,String class_name){

        String mi_token = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("remember_token",null);

        // Only the token has a fallback here. The product search sends no user id.
        if(mi_token==null){
            mi_token = "GUEST_SESSION_TOKEN";
        }

        SolomoApiProductSearch httpRequest = new SolomoApiProductSearch();
        //Define the generic outgoing event
        EventProductSearchFinished eventProductSearchFinished = new EventProductSearchFinished();
        //Default message to failure
        eventProductSearchFinished.mFlagOk = false;
        eventProductSearchFinished.mClass = class_name;

        JSONObject result = httpRequest.execute(mi_token,query,lat,lng);
        if(result!=null&&result.has("success")){

            try {

                if(result.getBoolean("success")){

                    eventProductSearchFinished.mFlagOk = true;
                    JSONArray results = result.getJSONArray("products");

                    ArrayList<JSONObject>arrayProducts = new ArrayList<JSONObject>();
                    int dim = results.length();
                    for(int i =0;i<dim;i++){
                        arrayProducts.add(results.getJSONObject(i));
                    }
                    eventProductSearchFinished.arrayProducts = arrayProducts;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }


        }

        EventBus.getDefault().post(eventProductSearchFinished);

    }



    /*EXPERIENCE STUFF*/

    /**
     * Handles experience listing, "Experience era"
     */
    private void handleActionExperienceList(String category,String page){

        String mi_token = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("remember_token",null);
        String mi_user_id = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("last_login_user_id",null);

        // Either missing value replaces both, giving the fixed token paired with user id "2098".
        if(mi_token==null||mi_user_id==null){
            mi_token = "GUEST_SESSION_TOKEN";
            mi_user_id = "2098";
        }

        SolomoApiExperienceList httpRequest = new SolomoApiExperienceList();
        //Define the generic outgoing event
        EventExperienceListFinished eventExperienceListFinished = new EventExperienceListFinished();
        //Default message to failure
        eventExperienceListFinished.mFlagOk = false;

        JSONObject result;
        // An empty category selects the three-argument executeGetExperiences call that sends no
        // category.
        if(category.equals("")){
            result = httpRequest.executeGetExperiences(mi_user_id,mi_token,page);
        }else{
            result = httpRequest.executeGetExperiences(mi_user_id,mi_token,category,page);
        }
        if(result!=null&&result.has("success")){

            try {

                if(result.getBoolean("success")){

                    // The flag is set before the arrays are read. A reply lacking "categories",
                    // "collection" or "total_entries" therefore throws after the flag is already
                    // true.
                    eventExperienceListFinished.mFlagOk = true;
                    JSONArray categories = result.getJSONArray("categories");
                    JSONArray experiences = result.getJSONArray("collection");
                    int total = result.getInt("total_entries");

                    ArrayList<ModelExperience>arrayExperiences = new ArrayList<ModelExperience>();
                    // The experiences are built from "collection" and the categories from
                    // "categories", each in server order.
                    int dim = experiences.length();
                    for(int i =0;i<dim;i++){
                        arrayExperiences.add(new ModelExperience(experiences.getJSONObject(i)));
                    }

                    ArrayList<ModelExperienceCategory> arrayCategories = new ArrayList<ModelExperienceCategory>();
                    int dim2 =categories.length();
                    for(int i =0;i<dim2;i++){
                        arrayCategories.add(new ModelExperienceCategory(categories.getJSONObject(i)));
                    }

                    eventExperienceListFinished.total = total;
                    eventExperienceListFinished.mCategories = arrayCategories;
                    eventExperienceListFinished.mExperiences = arrayExperiences;

                }
            } catch (Exception e) {
                e.printStackTrace();
            }


        }

        EventBus.getDefault().post(eventExperienceListFinished);

    }


    private void handleActionSearchExperience(String query,String category,String sort,String dir,String page){

        String mi_token = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("remember_token",null);
        String mi_user_id = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("last_login_user_id",null);

        if(mi_token==null||mi_user_id==null){
            mi_token = "GUEST_SESSION_TOKEN";
            mi_user_id = "2098";
        }

        SolomoApiExperienceList httpRequest = new SolomoApiExperienceList();
        //Define the generic outgoing event
        EventExperienceSearchFinished eventExperienceSearchFinished = new EventExperienceSearchFinished();
        //Default message to failure
        eventExperienceSearchFinished.mFlagOk = false;

        JSONObject result = httpRequest.executeSearchExperiences(mi_user_id,mi_token,query,category,sort,dir,page);
        // Here success means the reply contains "experiences". The total is read from "total", not
        // "total_entries".
        if(result!=null&&result.has("experiences")){

            try {

                if(result.has("experiences")){

                    eventExperienceSearchFinished.mFlagOk = true;
                    JSONArray experiences = result.getJSONArray("experiences");
                    int total = result.getInt("total");

                    ArrayList<ModelExperience>arrayExperiences = new ArrayList<ModelExperience>();
                    int dim = experiences.length();
                    for(int i =0;i<dim;i++){
                        arrayExperiences.add(new ModelExperience(experiences.getJSONObject(i)));
                    }

                    eventExperienceSearchFinished.total = total;
                    eventExperienceSearchFinished.mExperiences = arrayExperiences;

                }
            } catch (Exception e) {
                e.printStackTrace();
            }


        }

        EventBus.getDefault().post(eventExperienceSearchFinished);

    }

    private void handleActionExperienceDetailRequest(String experience_id){
        String mi_token = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("remember_token",null);
        String mi_user_id = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("last_login_user_id",null);


        if(mi_token==null||mi_user_id==null){
            mi_token = "GUEST_SESSION_TOKEN";
            mi_user_id = "2098";
        }

        SolomoApiExperienceRequest httpRequest = new SolomoApiExperienceRequest();
        //Define the generic outgoing event
        EventExperienceDetailsFinished eventExperienceDetailsFinished = new EventExperienceDetailsFinished();
        //Default message to failure
        eventExperienceDetailsFinished.mFlagOk = false;

        JSONObject result = httpRequest.execute(mi_user_id,mi_token,experience_id);
        if(result!=null&&result.has("status")){

            try {

                if(result.getBoolean("status")){

                    eventExperienceDetailsFinished.mFlagOk = true;

                    ModelExperience experience;
                    // The detail reply has two shapes. With "first_review" the four-argument
                    // ModelExperience constructor is used, taking the review, "reviews_count" and
                    // the likes value. Otherwise the constructor with the true flag is used.
                    if(result.has("first_review")){
                        // The likes value defaults to 100 when the reply has no "likes" field.
                        int this_current_user_like = 100;
                        if(result.has("likes")){
                            this_current_user_like = result.getInt("likes");
                        }
                        experience = new ModelExperience(result.getJSONObject("result"),result.getJSONObject("first_review"),result.getInt("reviews_count"),this_current_user_like);
                    }else{
                        experience = new ModelExperience(result.getJSONObject("result"),true);
                    }

                    eventExperienceDetailsFinished.mExperience = experience;

                }
            } catch (Exception e) {
                e.printStackTrace();
            }


        }

        EventBus.getDefault().post(eventExperienceDetailsFinished);
    }


    private void handleActionExperienceDetailSlugRequest(String experience_id){
        String mi_token = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("remember_token",null);
        String mi_user_id = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("last_login_user_id",null);


        if(mi_token==null||mi_user_id==null){
            mi_token = "GUEST_SESSION_TOKEN";
            mi_user_id = "2098";
        }

        SolomoApiExperienceRequest httpRequest = new SolomoApiExperienceRequest();
        //Define the generic outgoing event
        EventExperienceDetailsFinished eventExperienceDetailsFinished = new EventExperienceDetailsFinished();
        //Default message to failure
        eventExperienceDetailsFinished.mFlagOk = false;

        // The slug path differs from the id path only in calling executeSlug. The status check and
        // the model building match the detail request above.
        JSONObject result = httpRequest.executeSlug(mi_user_id,mi_token,experience_id);
        if(result!=null&&result.has("status")){

            try {

                if(result.getBoolean("status")){

                    eventExperienceDetailsFinished.mFlagOk = true;

                    ModelExperience experience;
                    if(result.has("first_review")){
                        int this_current_user_like = 100;
                        if(result.has("likes")){
                            this_current_user_like = result.getInt("likes");
                        }
                        experience = new ModelExperience(result.getJSONObject("result"),result.getJSONObject("first_review"),result.getInt("reviews_count"),this_current_user_like);
                    }else{
                        experience = new ModelExperience(result.getJSONObject("result"),true);
                    }

                    eventExperienceDetailsFinished.mExperience = experience;

                }
            } catch (Exception e) {
                e.printStackTrace();
            }


        }

        EventBus.getDefault().post(eventExperienceDetailsFinished);
    }


    private void handleActionExperienceBlogRequest(String blog_url){


        SolomoApiExperienceRequest httpRequest = new SolomoApiExperienceRequest();
        //Define the generic outgoing event
        EventExperienceBlogFinished eventExperienceBlogFinished = new EventExperienceBlogFinished();
        //Default message to failure
        eventExperienceBlogFinished.mFlagOk = false;

        // The blog reply is a JSON array, and only its first object becomes the ExperienceBlog.
        JSONArray result = httpRequest.executeBlog(blog_url);
        if(result!=null){

            try {

                // The flag is set before the first element is read, so an empty array throws with
                // the flag already true and mBlog unset.
                eventExperienceBlogFinished.mFlagOk = true;
                eventExperienceBlogFinished.mBlog = new ExperienceBlog(result.getJSONObject(0));


            } catch (Exception e) {
                e.printStackTrace();
            }


        }

        EventBus.getDefault().post(eventExperienceBlogFinished);

    }



// The handlers that run each background action: they call the remote API, read
// the JSON reply, and post an event on the event bus with the outcome.

    private void handleActionDealList(String type, String page) {
        // The token and user id come from SharedPreferences, with the same paired fallback that
        // the experience handlers use.
        String inputToken = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("remember_token", null);
        String inputId = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("last_login_user_id", null);

        // Fall back to a guest session when nobody is logged in
        if(inputToken == null || inputId == null){
            inputToken = "YOUR_GUEST_SESSION_TOKEN";
            inputId = "2098";
        }

        SolomoApiDealList httpRequest = new SolomoApiDealList();

        EventDealListFinished eventDealListFinished = new EventDealListFinished();
        eventDealListFinished.mFlagOk = false;

        // The type and page strings are forwarded unchanged to executeGetListsHome.
        JSONObject result = httpRequest.executeGetListsHome(inputId, inputToken, type, page);

        if(result != null && result.has("success"))
        {
            try {
                if(result.getBoolean("success"))
                {
                    eventDealListFinished.mFlagOk = true;
                    // Each entry of "collection" becomes a ModelDeal, and "total_entries" gives
                    // the overall count for paging.
                    JSONArray deals = result.getJSONArray("collection");
                    int total = result.getInt("total_entries");

                    ArrayList<ModelDeal> arrayDeals = new ArrayList<>();
                    for(int i = 0; i < deals.length(); i++)
                    {
                        arrayDeals.add(new ModelDeal(deals.getJSONObject(i)));
                    }
                    eventDealListFinished.total = total;
                    eventDealListFinished.mDeals = arrayDeals;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        EventBus.getDefault().post(eventDealListFinished);
    }

    private void handleActionBookingCreate(String inputId, String inputToken, String objectId, String objectType, String bookingDate, String guests) {
        SolomoApiBookingRequest httpRequest = new SolomoApiBookingRequest();

        EventBookingFinished eventBookingFinished = new EventBookingFinished();
        eventBookingFinished.mFlagOK = false;

        // The booking fields are sent as strings. A null reply sets a fixed Spanish error message,
        // and mFlagOK stays false.
        JSONObject result = httpRequest.executeCreate(inputId, inputToken, objectId, objectType, bookingDate, guests);
        if(result != null)
        {
            if(result.has("success"))
            {
                try {
                    if(result.getBoolean("success"))
                    {
                        ModelReservation reservation = new ModelReservation();
                        JSONObject objReservation = result.getJSONObject("object");

                        // A reply with a user token wraps the booking in its own object
                        if(objReservation.has("user_token")){
                            JSONObject objBooking = objReservation.getJSONObject("booking");
                            reservation.setId(objBooking.getString("id"));
                            reservation.setUserId(objBooking.getString("user_id"));
                            reservation.setCreated(objBooking.getString("created_at"));
                            reservation.setReservationDate(objBooking.getString("booking_date"));
                            reservation.setObjectId(objBooking.getString("trackable_id"));
                            reservation.setObjectType(objBooking.getString("trackable_type"));
                            reservation.setGuests(objBooking.getString("guests"));
                            reservation.setStatus(objBooking.getString("status"));

                            eventBookingFinished.userToken = objReservation.getString("user_token");
                        }
                        else
                        {
                            reservation.setId(objReservation.getString("id"));
                            reservation.setUserId(objReservation.getString("user_id"));
                            reservation.setCreated(objReservation.getString("created_at"));
                            reservation.setReservationDate(objReservation.getString("booking_date"));
                            reservation.setObjectId(objReservation.getString("trackable_id"));
                            reservation.setObjectType(objReservation.getString("trackable_type"));
                            reservation.setGuests(objReservation.getString("guests"));
                            reservation.setStatus(objReservation.getString("status"));
                        }

                        eventBookingFinished.mFlagOK = true;
                        eventBookingFinished.mReservation = reservation;
                    }
                    else
                    {
                        // On failure the server's "message" is used when present, or else the
                        // fixed Spanish message.
                        if(result.has("message"))
                        {
                            eventBookingFinished.mMessage = result.getString("message");
                        }
                        else
                        {
                            eventBookingFinished.mMessage = "Ocurrió un error, intenta de nuevo más tarde";
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        else
        {
            // A reply that has no "success" key gets no message, unlike a null reply.
            eventBookingFinished.mMessage = "Ocurrió un error, intenta de nuevo más tarde";
        }

        EventBus.getDefault().post(eventBookingFinished);
    }

    private void handleActionBookingDelete(String inputId, String inputToken, String objectId) {
        SolomoApiBookingRequest httpRequest = new SolomoApiBookingRequest();

        EventBookingDeleteFinished eventBookingFinished = new EventBookingDeleteFinished();
        eventBookingFinished.mFlagOK = false;

        // Deletion succeeds only on a boolean-readable "success" of true. The event carries no
        // other data.
        JSONObject result = httpRequest.executeDelete(inputId, inputToken, objectId);
        if(result != null && result.has("success"))
        {
            try {
                if(result.getBoolean("success"))
                {
                    eventBookingFinished.mFlagOK = true;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        EventBus.getDefault().post(eventBookingFinished);
    }
    private void handleActionGetBookings(String inputId, String inputToken, String objectId, String objectType) {
        SolomoApiBookingList httpRequest = new SolomoApiBookingList();

        EventBookingListFinished eventBookingListFinished = new EventBookingListFinished();
        eventBookingListFinished.mFlagOK = false;

        JSONObject result = httpRequest.execute(inputId, inputToken, objectId, objectType);

        if(result != null && result.has("success"))
        {
            try {
                if(result.getBoolean("success"))
                {
                    // The total count and the raw "collection" array are passed on; no model
                    // objects are built here.
                    eventBookingListFinished.mFlagOK = true;
                    eventBookingListFinished.entries = result.getInt("total_entries");
                    eventBookingListFinished.mReservations = result.getJSONArray("collection");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        EventBus.getDefault().post(eventBookingListFinished);
    }
    private void handleActionBookingPaymentCredits(String inputId, String inputToken, String objectId, String total, String giftEmail) {
        SolomoApiBookingRequest httpRequest = new SolomoApiBookingRequest();

        EventBookingPaymentFinished eventBookingPaymentFinished = new EventBookingPaymentFinished();
        eventBookingPaymentFinished.mFlagOK = false;

        JSONObject result = httpRequest.executePayCredits(inputId, inputToken, objectId, total, giftEmail);
        if(result != null)
        {
            try {
                // Payment replies come in two shapes: a top-level "success", or a nested "payment"
                // object with its own "success" and "message". A reply with neither leaves the
                // flag false and no message.
                if (result.has("success")) {
                    if (result.getBoolean("success")) {
                        eventBookingPaymentFinished.mFlagOK = true;
                    } else {
                        if (result.has("message")) {
                            eventBookingPaymentFinished.mMessage = result.getString("message");
                        } else {
                            eventBookingPaymentFinished.mMessage = "Ha ocurrido un error, intenta de nuevo más tarde";
                        }
                    }
                } else if(result.has("payment")){
                    JSONObject objPayment = result.getJSONObject("payment");
                    if(objPayment.has("success")){
                        if (objPayment.getBoolean("success")) {
                            eventBookingPaymentFinished.mFlagOK = true;
                        } else {
                            if (objPayment.has("message")) {
                                eventBookingPaymentFinished.mMessage = objPayment.getString("message");
                            } else {
                                eventBookingPaymentFinished.mMessage = "Ha ocurrido un error, intenta de nuevo más tarde";
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        EventBus.getDefault().post(eventBookingPaymentFinished);
    }
    private void handleActionBookingPayment(String inputId, String inputToken, String objectId, String total, String cardToken, String giftEmail) {
        SolomoApiBookingRequest httpRequest = new SolomoApiBookingRequest();

        EventBookingPaymentFinished eventBookingPaymentFinished = new EventBookingPaymentFinished();
        eventBookingPaymentFinished.mFlagOK = false;

        // Card payment uses the same two-shape check as payment with credits. The card token goes
        // out as the fifth argument.
        JSONObject result = httpRequest.executePay(inputId, inputToken, objectId, total, cardToken, giftEmail);

        if(result != null)
        {
            try {
                if (result.has("success")) {
                    if (result.getBoolean("success")) {
                        eventBookingPaymentFinished.mFlagOK = true;
                    } else {
                        if (result.has("message")) {
                            eventBookingPaymentFinished.mMessage = result.getString("message");
                        } else {
                            eventBookingPaymentFinished.mMessage = "Ha ocurrido un error, intenta de nuevo más tarde";
                        }
                    }
                }else if(result.has("payment")){
                    JSONObject objPayment = result.getJSONObject("payment");
                    if(objPayment.has("success")){
                        if (objPayment.getBoolean("success")) {
                            eventBookingPaymentFinished.mFlagOK = true;
                        } else {
                            if (objPayment.has("message")) {
                                eventBookingPaymentFinished.mMessage = objPayment.getString("message");
                            } else {
                                eventBookingPaymentFinished.mMessage = "Ha ocurrido un error, intenta de nuevo más tarde";
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        EventBus.getDefault().post(eventBookingPaymentFinished);
    }
    private void handleActionBookingQuickPayment(String inputId, String inputToken, String objectId, String total, String cardToken, String holder, String giftEmail){
        SolomoApiBookingRequest httpRequest = new SolomoApiBookingRequest();

        EventBookingPaymentFinished eventBookingPaymentFinished = new EventBookingPaymentFinished();
        eventBookingPaymentFinished.mFlagOK = false;

        // Quick pay adds the holder argument, which carries the starter's comment, and otherwise
        // handles the reply just like executePay.
        JSONObject result = httpRequest.executeQuickPay(inputId, inputToken, objectId, total, cardToken, holder, giftEmail);

        if(result != null)
        {
            try {
                if(result.has("success")) {
                    if (result.getBoolean("success")) {
                        eventBookingPaymentFinished.mFlagOK = true;
                    } else {
                        if (result.has("message")) {
                            eventBookingPaymentFinished.mMessage = result.getString("message");
                        } else {
                            eventBookingPaymentFinished.mMessage = "Ha ocurrido un error, intenta de nuevo más tarde";
                        }
                    }
                }else if(result.has("payment")){
                    JSONObject objPayment = result.getJSONObject("payment");
                    if(objPayment.has("success")){
                        if (objPayment.getBoolean("success")) {
                            eventBookingPaymentFinished.mFlagOK = true;
                        } else {
                            if (objPayment.has("message")) {
                                eventBookingPaymentFinished.mMessage = objPayment.getString("message");
                            } else {
                                eventBookingPaymentFinished.mMessage = "Ha ocurrido un error, intenta de nuevo más tarde";
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        EventBus.getDefault().post(eventBookingPaymentFinished);
    }
    private void handleActionBookingNewUserPayment(String inputId, String inputToken, String objectId, String total, String cardToken, String holder, String email, String phone, String zip, boolean saveCard, String giftEmail){
        SolomoApiBookingRequest httpRequest = new SolomoApiBookingRequest();

        EventBookingPaymentFinished eventBookingPaymentFinished = new EventBookingPaymentFinished();
        eventBookingPaymentFinished.mFlagOK = false;
        // The message starts as the fixed error text and stays set even after a success. Listeners
        // should read mFlagOK before showing mMessage.
        eventBookingPaymentFinished.mMessage = "Ha ocurrido un error, intenta de nuevo más tarde";

        JSONObject result = httpRequest.executeNewUserPay(inputId, inputToken, objectId, total, cardToken, holder, email, phone, zip, saveCard, giftEmail);

        if(result != null)
        {
            try {
                if(result.has("success")) {
                    if (result.getBoolean("success")) {
                        eventBookingPaymentFinished.mFlagOK = true;
                    } else {
                        if (result.has("message")) {
                            eventBookingPaymentFinished.mMessage = result.getString("message");
                        } else {
                            eventBookingPaymentFinished.mMessage = "Ha ocurrido un error, intenta de nuevo más tarde";
                        }
                    }
                }else{
                    // A new account comes back with its generated password
                    if(result.has("password")){
                        if(result.getJSONObject("payment").getBoolean("success")){
                            eventBookingPaymentFinished.mFlagOK = true;
                            eventBookingPaymentFinished.mPassword = result.getString("password");
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        EventBus.getDefault().post(eventBookingPaymentFinished);
    }
    private void handleActionBookingPaymentOxxoNew(String inputId, String inputToken, String objectId, String total, String holder, String email, String phone, String zip, String giftEmail){
        SolomoApiBookingRequest httpRequest = new SolomoApiBookingRequest();

        EventBookingPaymentFinished eventBookingPaymentFinished = new EventBookingPaymentFinished();
        eventBookingPaymentFinished.mFlagOK = false;

        JSONObject result = httpRequest.executePayOxxoNewUser(inputId, inputToken, objectId, total, holder, email, phone, zip, giftEmail);

        if(result != null)
        {
            try {
                if(result.has("success")) {
                    if (result.getBoolean("success")) {
                        eventBookingPaymentFinished.mFlagOK = true;
                    } else {
                        if (result.has("message")) {
                            eventBookingPaymentFinished.mMessage = result.getString("message");
                        } else {
                            eventBookingPaymentFinished.mMessage = "Ha ocurrido un error, intenta de nuevo más tarde";
                        }
                    }
                }else if(result.has("payment")){
                    JSONObject objPayment = result.getJSONObject("payment");
                    if(objPayment.has("success")){
                        if (objPayment.getBoolean("success")) {
                            eventBookingPaymentFinished.mFlagOK = true;
                            // On a successful nested payment, the "reference_oxxo" value is copied
                            // into oxxoReference when present. The top-level success shape never
                            // sets it.
                            if(objPayment.has("reference_oxxo"))
                                eventBookingPaymentFinished.oxxoReference = objPayment.getString("reference_oxxo");
                        } else {
                            if (objPayment.has("message")) {
                                eventBookingPaymentFinished.mMessage = objPayment.getString("message");
                            } else {
                                eventBookingPaymentFinished.mMessage = "Ha ocurrido un error, intenta de nuevo más tarde";
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        EventBus.getDefault().post(eventBookingPaymentFinished);
    }
    private void handleActionBookingPaymentOxxo(String inputId, String inputToken, String objectId, String total, String giftEmail) {
        SolomoApiBookingRequest httpRequest = new SolomoApiBookingRequest();

        EventBookingPaymentFinished eventBookingPaymentFinished = new EventBookingPaymentFinished();
        eventBookingPaymentFinished.mFlagOK = false;

        JSONObject result = httpRequest.executePayOxxo(inputId, inputToken, objectId, total, giftEmail);

        if(result != null)
        {
            try {
                if(result.has("success")) {
                    if (result.getBoolean("success")) {
                        eventBookingPaymentFinished.mFlagOK = true;
                    } else {
                        if (result.has("message")) {
                            eventBookingPaymentFinished.mMessage = result.getString("message");
                        } else {
                            eventBookingPaymentFinished.mMessage = "Ha ocurrido un error, intenta de nuevo más tarde";
                        }
                    }
                }else if(result.has("payment")){
                    JSONObject objPayment = result.getJSONObject("payment");
                    if(objPayment.has("success")){
                        if (objPayment.getBoolean("success")) {
                            eventBookingPaymentFinished.mFlagOK = true;
                            // The same reference capture as the new-user variant. The reference
                            // comes only from the nested payment object.
                            if(objPayment.has("reference_oxxo"))
                                eventBookingPaymentFinished.oxxoReference = objPayment.getString("reference_oxxo");
                        } else {
                            if (objPayment.has("message")) {
                                eventBookingPaymentFinished.mMessage = objPayment.getString("message");
                            } else {
                                eventBookingPaymentFinished.mMessage = "Ha ocurrido un error, intenta de nuevo más tarde";
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        EventBus.getDefault().post(eventBookingPaymentFinished);
    }
    private void handleActionLikeCreate(String inputId, String inputToken, String objectId, String objectType, String value) {
        SolomoApiLikeRequest httpRequest = new SolomoApiLikeRequest();

        EventLikeFinished eventBookingPaymentFinished = new EventLikeFinished();
        eventBookingPaymentFinished.mFlagOK = false;

        // The like result is read from a boolean "status" key, not "success". The event variable
        // here holds an EventLikeFinished.
        JSONObject result = httpRequest.executeCreate(inputId, inputToken, objectId, objectType, value);
        if(result != null)
        {
            try {
                if (result.has("status")) {
                    if (result.getBoolean("status")) {
                        eventBookingPaymentFinished.mFlagOK = true;
                    } else {
                        if (result.has("message")) {
                            eventBookingPaymentFinished.mMessage = result.getString("message");
                        } else {
                            eventBookingPaymentFinished.mMessage = "Ha ocurrido un error, intenta de nuevo más tarde";
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        EventBus.getDefault().post(eventBookingPaymentFinished);
    }
    private void handleActionReviewCreate(String inputId, String inputToken, String objectId, String objectType, String value, String like) {
        SolomoApiReviewRequest httpRequest = new SolomoApiReviewRequest();

        EventReviewCreateFinished eventBookingPaymentFinished = new EventReviewCreateFinished();
        eventBookingPaymentFinished.mFlagOK = false;

        // Review creation sets a message for a null reply and for a reply without "status", so
        // every failure path except an exception carries text.
        JSONObject result = httpRequest.executeCreate(inputId, inputToken, objectId, objectType, value, like);
        if(result != null)
        {
            try {
                if (result.has("status")) {
                    if (result.getBoolean("status")) {
                        eventBookingPaymentFinished.mFlagOK = true;
                    } else {
                        if (result.has("message")) {
                            eventBookingPaymentFinished.mMessage = result.getString("message");
                        } else {
                            eventBookingPaymentFinished.mMessage = "Ha ocurrido un error, intenta de nuevo más tarde";
                        }
                    }
                }else{
                    eventBookingPaymentFinished.mMessage = "Ha ocurrido un error, intenta de nuevo más tarde";
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        else
        {
            eventBookingPaymentFinished.mMessage = "Ha ocurrido un error, intenta de nuevo más tarde";
        }
        EventBus.getDefault().post(eventBookingPaymentFinished);
    }
    private void handleActionReviewList(String inputId, String inputToken, String objectId, String objectType, String page, boolean order) {
        // A missing token or user id replaces both with the fixed pair before the request.
        if(inputToken == null || inputId == null){
            inputToken = "YOUR_GUEST_SESSION_TOKEN";
            inputId = "2098";
        }

        SolomoApiReviewRequest httpRequest = new SolomoApiReviewRequest();

        EventReviewListFinished eventDealListFinished = new EventReviewListFinished();
        eventDealListFinished.mFlagOK = false;

        JSONObject result;

        // When order is true, the extra "1" argument is added. Otherwise the five-argument
        // executeGetList is used.
        if(order)
            result = httpRequest.executeGetList(inputId, inputToken, objectId, objectType, page, "1");
        else
            result = httpRequest.executeGetList(inputId, inputToken, objectId, objectType, page);

        if(result != null && result.has("status"))
        {
            try {
                if(result.getBoolean("status"))
                {
                    eventDealListFinished.mFlagOK = true;
                    JSONArray deals = result.getJSONArray("collection");
                    // The total comes from "count", and each "collection" entry becomes a
                    // ModelReview.
                    int total = result.getInt("count");

                    ArrayList<ModelReview> arrayDeals = new ArrayList<>();
                    for(int i = 0; i < deals.length(); i++)
                    {
                        arrayDeals.add(new ModelReview(deals.getJSONObject(i)));
                    }
                    eventDealListFinished.total = total;
                    eventDealListFinished.mReviews = arrayDeals;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        EventBus.getDefault().post(eventDealListFinished);
    }
    private void handleActionPhotoList(String inputId, String inputToken, String objectId) {
        if(inputToken == null || inputId == null){
            inputToken = "YOUR_GUEST_SESSION_TOKEN";
            inputId = "2098";
        }

        SolomoApiExperienceRequest httpRequest = new SolomoApiExperienceRequest();

        EventReviewListFinished eventDealListFinished = new EventReviewListFinished();
        eventDealListFinished.mFlagOK = false;

        // The photos come from executePhotos, but each entry is built as a ModelReview and posted
        // in EventReviewListFinished, with the total again read from "count".
        JSONObject result = httpRequest.executePhotos(inputId, inputToken, objectId);

        if(result != null && result.has("status"))
        {
            try {
                if(result.getBoolean("status"))
                {
                    eventDealListFinished.mFlagOK = true;
                    JSONArray deals = result.getJSONArray("collection");
                    int total = result.getInt("count");

                    ArrayList<ModelReview> arrayDeals = new ArrayList<>();
                    for(int i = 0; i < deals.length(); i++)
                    {
                        arrayDeals.add(new ModelReview(deals.getJSONObject(i)));
                    }
                    eventDealListFinished.total = total;
                    eventDealListFinished.mReviews = arrayDeals;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        EventBus.getDefault().post(eventDealListFinished);
    }
}
