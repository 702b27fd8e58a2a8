package com.wellano.android.solomo.app;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * IntentService handles each started intent on one worker thread, one at a time in arrival order.
 * Every startAction* helper only builds an explicit intent for this class and returns right away;
 * the work happens later, away from the caller's thread.
 */
public class BusinessIntentService extends IntentService{

	// Actions
	private static final String ACTION_LIKE_GET = "like.get";
	private static final String ACTION_LIKE_CREATE = "like.create";	
	private static final String ACTION_REVIEW_GET = "review.get";
	private static final String ACTION_REVIEW_CREATE = "review.create";
	private static final String ACTION_BOOKING_LIST = "booking.list";
	private static final String ACTION_BOOKING_CREATE = "booking.create";
	private static final String ACTION_BOOKING_DELETE = "booking.delete";
	private static final String ACTION_BOOKING_PAY_OXXO = "booking.pay.oxxo";
	private static final String ACTION_BOOKING_PAY_CREDITS = "booking.pay.credits";
	private static final String ACTION_BOOKING_PAY_OXXO_NEW = "booking.pay.oxxo.newuser";
	private static final String ACTION_BOOKING_PAY = "booking.pay";
	private static final String ACTION_BOOKING_QUICK_PAY = "booking.quickpay";
	private static final String ACTION_BOOKING_NEW_USER_PAY = "booking.newuser.pay";
	private static final String ACTION_CUSTOMER_LIST = "customer_list_get";
	private static final String ACTION_CUSTOMER_CREATE = "customer_create";
	private static final String ACTION_CUSTOMER_UPDATE = "customer_update";	
	private static final String ACTION_CUSTOMER_DELETE = "customer_delete";	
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
	private static final String ACTION_EXPERIENCE_DETAILS_SLUG_REQUEST = "experience_details_slug";
	
	// Keys for passing data into intent extras for search services
	private static final String BUSINESS_SEARCH_PARAM1 = "business.SEARCH_PARAM1";
	private static final String BUSINESS_SEARCH_PARAM2 = "business.SEARCH_PARAM2";
	private static final String BUSINESS_SEARCH_PARAM3 = "business.SEARCH_PARAM3";
	private static final String BUSINESS_SEARCH_RESULTS = "business.RESULTS";
	private static final String BUSINESS_SEARCH_PARAM_LATITUDE = "business.SEARCH_LATITUDE";
	private static final String BUSINESS_SEARCH_PARAM_LONGITUDE = "business.SEARCH_LONGITUDE";
	private static final String BUSINESS_SEARCH_RADIUS_TYPE = "business.SEARCH_RADIUS";
	private static final String BUSINESS_SEARCH_FEATURED_FLAG = "business.FEATURED_FLAG";
	private static final String BUSINESS_SEARCH_DEALS_FLAG = "business.DEALS_FLAG";
	private static final String BUSINESS_SEARCH_SORT_ORDER = "business.SORT_ORDER";
	
	// Keys for passing data into intent extras for review services
	private static final String BUSINESS_REVIEW_SUBJECT_ID = "business.REVIEW_ID";
	private static final String BUSINESS_REVIEW_RATING = "business.REVIEW_RATING";
	private static final String BUSINESS_REVIEW_TEXT = "business.REVIEW_TEXT";
	
	// Keys for passing data into intent extras for other data
	private static final String PARAM_QUERY = "query";
	private static final String PARAM_ORDER = "order";
	private static final String PARAM_TOKEN = "business.TOKEN";
	private static final String PARAM_USER_ID = "business.USER_ID";
	private static final String PARAM_BUSINESS_ID = "business.BUSINESS_ID";
	private static final String PARAM_REVIEW_ID = "review.RATING_ID";
	private static final String PARAM_DEAL_ID = "deal.DEAL_ID";
	private static final String PARAM_EVENT_ID = "event.EVENT_ID";
	/**
	 * This holds the same key string as PARAM_EVENT_ID, so an intent can carry only one of the two
	 * ids under it. A later put of either one replaces the earlier value.
	 */
	private static final String PARAM_EXPERIENCE_ID = "event.EVENT_ID";
	private static final String PARAM_PRODUCT_ID = "product.PRODUCT_ID";
	private static final String PARAM_SHORTCUT_ID = "business.shortcut_id";
	private static final String PARAM_SHORTCUT = "shortcut_text";
	private static final String PARAM_OBJECT_ID = "object.id";	
	private static final String PARAM_OBJECT_LIKE = "like";
	private static final String PARAM_OBJECT_TYPE = "object.type";
	private static final String PARAM_OBJECT_VALUE = "value";
	private static final String PARAM_CHAT_USER_TYPE = "chat_user_type";
	private static final String PARAM_CHAT_USER_ID = "chat_user_id";
	private static final String PARAM_CUSTOMER_NAME = "customer_name";
	private static final String PARAM_CUSTOMER_EMAIL = "customer_email";
	private static final String PARAM_CUSTOMER_PHONE = "customer_phone";
	private static final String PARAM_CUSTOMER_NOTES = "customer_notes";
	private static final String PARAM_CUSTOMER_ID = "customer_id";
	private static final String PARAM_CUSTOMER_MI_USER_ID_HINT = "customer_mi_user_id";
	private static final String PARAM_PERIOD = "analytic.period";
	private static final String PARAM_PAGE = "page";
	private static final String PARAM_CLASS = "object.class";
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
	private static final String PARAM_LOCATION = "location";
	private static final String PARAM_BOOKING_HOLDER = "booking.holder";
	private static final String PARAM_BOOKING_PHONE = "booking.phone";
	private static final String PARAM_BOOKING_EMAIL = "booking.email";
	private static final String PARAM_BOOKING_ZIP = "booking.zip";
	private static final String PARAM_BOOKING_GIFT_EMAIL = "booking.gift_email";
	private static final String PARAM_BOOKING_DATE = "booking.date";
	private static final String PARAM_BOOKING_GUESTS = "booking.guests";
	private static final String PARAM_BOOKING_CARD = "booking.card";
	private static final String PARAM_BOOKING_TOTAL = "booking.total";
	private static final String PARAM_BOOKING_SAVE = "booking.express";
	/**
	 * The log tag and the worker thread name are both "BusinessFeedService", not the class name.
	 */
	private final String TAG = "BusinessFeedService";
	// The result keys for the service JSON in return
	final String JSON_KEY_FIELD_RESULT = "success";
	final String JSON_KEY_FIELD_FEATURED = "featured";

	/**
	 * The platform needs a public no-argument constructor to create the service from its manifest
	 * entry. The name given to super names the worker thread.
	 */
	public BusinessIntentService(){
		super("BusinessFeedService");
	}

	/**
	 * The name given here names the IntentService worker thread.
	 */
	public BusinessIntentService(String name) {
		super(name);
	}
	
	/**
	 * These are the values sent under BUSINESS_SEARCH_PARAM3 to tell which screen started the
	 * search.
	 */
	public static final int SOURCE_TEXT_SEARCH = 0;
	public static final int SOURCE_MAP_SEARCH = 1;
	public static final int SOURCE_CATEGORIES_SEARCH = 2;
    /**
     * Radius choices are sent as ordinal indexes 0 to 5. Reordering or renumbering them changes
     * which radius an already built intent asks for.
     */
    public static final int DISTANCE_AUTO = 0;
    public static final int DISTANCE_POINT_3 = 1;
    public static final int DISTANCE_1 = 2;
    public static final int DISTANCE_3 = 3;
    public static final int DISTANCE_5 = 4;
    public static final int DISTANCE_25 = 5;
    /**
     * These are the allowed values for the sortOrder argument, stored under
     * BUSINESS_SEARCH_SORT_ORDER.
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
		 	Intent intent = new Intent(context, BusinessIntentService.class);
		 	intent.setAction(ACTION_BUSINESS_SEARCH_REQUEST);
		 	// The query array is stored as a String[] extra, and null is allowed as an extra
		 	// value. sourceMode is expected to be one of the SOURCE_* constants, and radiusType
		 	// one of the DISTANCE_* constants.
		 	intent.putExtra(BUSINESS_SEARCH_PARAM1, query);
		 	intent.putExtra(BUSINESS_SEARCH_PARAM3, sourceMode);
		 	intent.putExtra(BUSINESS_SEARCH_PARAM_LATITUDE, latitude);
		 	intent.putExtra(BUSINESS_SEARCH_PARAM_LONGITUDE, longitude);
		 	intent.putExtra(BUSINESS_SEARCH_FEATURED_FLAG, sortFeatured);
		 	intent.putExtra(BUSINESS_SEARCH_DEALS_FLAG, dealsOnly);
		 	// sortOrder is expected to be one of the SEARCH_ORDER_* strings. It is passed through
		 	// without being checked.
		 	intent.putExtra(BUSINESS_SEARCH_SORT_ORDER, sortOrder);
		 	// radiusType is sent as an int index (DISTANCE_AUTO = 0 through DISTANCE_25 = 5), not
		 	// as a distance value.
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
		 	Intent intent = new Intent(context, BusinessIntentService.class);
		 	intent.setAction(ACTION_BIZ_SEARCH_DISCOVER);
		 	intent.putExtra(BUSINESS_SEARCH_PARAM1, query);
		 	intent.putExtra(BUSINESS_SEARCH_PARAM3, sourceMode);
		 	intent.putExtra(BUSINESS_SEARCH_PARAM_LATITUDE, latitude);
		 	intent.putExtra(BUSINESS_SEARCH_PARAM_LONGITUDE, longitude);
		 	intent.putExtra(BUSINESS_SEARCH_FEATURED_FLAG, sortFeatured);
		 	// Only the discover variant sets BUSINESS_SEARCH_RESULTS. It does not set
		 	// BUSINESS_SEARCH_DEALS_FLAG, so a reader of that extra gets its default value.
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
		 	Intent intent = new Intent(context, BusinessIntentService.class);
		 	intent.setAction(ACTION_BUSINESS_REVIEW_REQUEST);
		 	// The subject id goes under BUSINESS_REVIEW_SUBJECT_ID. The product review helper uses
		 	// the same three keys and differs only in its action.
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
		 	// This uses the same extras as the business review helper, so the action alone tells
		 	// the two requests apart.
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
		 	Intent intent = new Intent(context, BusinessIntentService.class);
		 	intent.setAction(ACTION_LIKE);
		 	intent.putExtra(PARAM_TOKEN, token);
		 	intent.putExtra(PARAM_USER_ID, userId);
		 	// The liker id and type go under the chat user keys, separate from PARAM_USER_ID, so
		 	// the user who sends the request and the one who likes can differ.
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
		 	Intent intent = new Intent(context, BusinessIntentService.class);
		 	intent.setAction(ACTION_PRODUCT_DETAILS_REQUEST);
		 	intent.putExtra(PARAM_USER_ID, userId);
		 	intent.putExtra(PARAM_TOKEN, token);
		 	// The id passed as eventId is stored under PARAM_PRODUCT_ID, not PARAM_EVENT_ID.
		 	intent.putExtra(PARAM_PRODUCT_ID, eventId);
		 	context.startService(intent);
	 }
	 
	 /**
	 * Starts this service to redeem a deal. 
	 * @see IntentService
	 */
	 public static void startActionRedeemDeal(Context context, 
			 String userId, String token, String dealId) {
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
		 	Intent intent = new Intent(context, BusinessIntentService.class);
		 	intent.setAction(ACTION_BUSINESS_UPDATE);
		 	// Every field is put even when it is null, so the handler gets one extra per parameter
		 	// and must treat a null value itself.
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
		 	Intent intent = new Intent(context, BusinessIntentService.class);
		 	intent.setAction(ACTION_SHORTCUT_CREATE_REQUEST);
		 	// This request sends no PARAM_USER_ID, only the token.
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
		 	Intent intent = new Intent(context, BusinessIntentService.class);
		 	intent.setAction(ACTION_DEAL_CREATE_REQUEST);
		 	intent.putExtra(PARAM_TOKEN, token);
		 	Iterator<Map.Entry<String,String>> iter = queryMap.entrySet().iterator();
		 	while(iter.hasNext()){
		 		// Each map entry becomes a String extra under its own key, after the token, so a
		 		// map key equal to PARAM_TOKEN replaces the token. A null map throws
		 		// NullPointerException before the service is started. An empty map sends only the
		 		// action and the token.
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
		 	Intent intent = new Intent(context, BusinessIntentService.class);
		 	intent.setAction(ACTION_DEAL_UPDATE_REQUEST);
		 	intent.putExtra(PARAM_TOKEN, token);
		 	intent.putExtra(PARAM_DEAL_ID, dealId);
		 	Iterator<Map.Entry<String,String>> iter = queryMap.entrySet().iterator();
		 	// Map entries are written after PARAM_TOKEN and PARAM_DEAL_ID, so a map key equal to
		 	// either of those strings replaces the value set above. HashMap iteration order is
		 	// unspecified, but each key appears only once, so the order does not change the
		 	// result.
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
		 	Intent intent = new Intent(context, BusinessIntentService.class);
		 	intent.setAction(ACTION_DEAL_DELETE_REQUEST);
		 	// The deal delete request carries the business id as well as the deal id. It sends no
		 	// user id.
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
		 	Intent intent = new Intent(context, BusinessIntentService.class);
		 	intent.setAction(ACTION_SHORTCUT_DELETE_REQUEST);
		 	// Unlike the other requests, this one uses the lowercase key PARAM_SHORTCUT_ID,
		 	// "business.shortcut_id".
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
		 	Intent intent = new Intent(context, BusinessIntentService.class);
		 	intent.setAction(ACTION_EVENT_CREATE_REQUEST);
		 	intent.putExtra(PARAM_TOKEN, token);
		 	Iterator<Map.Entry<String,String>> iter = queryMap.entrySet().iterator();
		 	// Entries are copied after the token, so a map key of "business.TOKEN" would replace
		 	// it. Keys are used as given, so they must match what the handler of
		 	// EVENT_CREATE_REQUEST reads.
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
		 	Intent intent = new Intent(context, BusinessIntentService.class);
		 	intent.setAction(ACTION_EVENT_DELETE_REQUEST);
		 	intent.putExtra(PARAM_TOKEN, token);
		 	// These extras use literal keys rather than the PARAM_* constants, so the handler of
		 	// this action must read "business_id" and "id", not PARAM_BUSINESS_ID or
		 	// PARAM_EVENT_ID.
		 	intent.putExtra("business_id", businessId);
		 	intent.putExtra("id", eventId);
		 	context.startService(intent);
	 }
	 
	
}
