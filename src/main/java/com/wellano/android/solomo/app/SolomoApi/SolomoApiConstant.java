/*
 * Holds the fixed keys, values and numeric codes that the request classes put into their HTTP
 * requests and that parsing code looks up in server replies. Every request class shown sends the
 * same five base pairs: apikey, ver, format, token and user_id. The POST classes send them as body
 * pairs, and the GET classes send them as query parameters. The reply is then read as JSON.
 */
package com.wellano.android.solomo.app.SolomoApi;

/**
 * Has only static final members, so it is used by its class name and never needs an instance.
 */
public class SolomoApiConstant {
	
	// Mi-API-specific constants
	public static final String miApiKey = "YOUR_MI_API_KEY";
	/**
	 * Every request class sends this under the "ver" key, so changing it changes what all of those
	 * requests report.
	 */
	public static final String currentAppVersion = "a.0.9.8.08.20.2016";  // version of the app to backend
	
	// Universal constants
	public static final String PARAM_FIELD_FORMAT = "format";
	/**
	 * The request classes parse each reply with JSONTokener and cast the result to JSONObject, so
	 * that parsing relies on this value.
	 */
	public static final String PARAM_VALUE_FORMAT = "json";
	public static final String PARAM_FIELD_API_KEY = "apikey";
	public static final String PARAM_FIELD_APP_VERSION = "ver";
	public static final String PARAM_FIELD_HARDWARE = "hw";
	public static final String PARAM_VALUE_HARDWARE = "android";
	public static final String PARAM_FIELD_TOKEN = "token";
	public static final String PARAM_FIELD_DEVICE_VERSION = "device_version";
	public static final String PARAM_FIELD_USER_ID = "user_id";
	public static final String PARAM_FIELD_DEVICE_UUID = "device_uuid";
	public static final String PARAM_FIELD_DEVICE_TYPE = "device_type";
	
	// For ApiDeleteNonMiContact operation
	public static final String PARAM_FIELD_CHAT_STREAM_ID = "chat_stream_id";
	public static final String PARAM_EXPUNGEE_CHAT_USER_TYPE = "expungee_chat_user_type";
	public static final String PARAM_EXPUNGEE_CHAT_USER_ID = "expungee_chat_user_id";
	
	// Photo operation
	public static final String PARAM_FIELD_CHAT_USER_TYPE = "chat_user_type";
	public static final String PARAM_FIELD_CHAT_USER_ID = "chat_user_id";
	public static final String PARAM_FIELD_PHOTO_UUID = "uuid";
	public static final String PARAM_FIELD_PHOTO_DEBUG_EXTRA = "photo_debug_extra";
	public static final String PARAM_FIELD_PHOTO_INPUT_TYPE = "input_type";
	/**
	 * These are int codes, while every parameter value in the request classes is a String, so a
	 * caller has to convert them before sending.
	 */
	public static final int PHOTO_FRESH_CAMERA_VALUE = 0;
	public static final int PHOTO_FROM_LIBRARY_VALUE = 1;	
	public static final String PHOTO_TYPE_PLAIN = "jp";
	public static final String PHOTO_TYPE_PROFILE = "pr";
	public static final String PHOTO_TYPE_BIZ = "b";
	public static final String PHOTO_TYPE_BLOG = "blg";
	public static final String PHOTO_TYPE_EVENT = "e";
	public static final String PHOTO_TYPE_DEAL = "d";
	public static final String PHOTO_TYPE_EXPERIENCE = "ex";
	public static final String PHOTO_TYPE_SHARE = "ci";
	public static final String PARAM_FIELD_LOCAL_FILE_NAME = "local_filename";
	public static final String PAYLOAD_SUCCESS_KEY = "success";
	public static final String PAYLOAD_SUCCESS_RESULT = "true";
	/**
	 * The request key here is "local_msg_id", but the JSON key below is "local_id", so the two
	 * constants cannot stand in for each other.
	 */
	public static final String PARAM_FIELD_LOCAL_CHAT_MSG = "local_msg_id";  // same local id field as used for chat
	public static final String JSON_LOCAL_MSG_ID = "local_id";
	public static final String JSON_SERVER_MSG_ID = "msg_id";

	/**
	 * These are seven distinct codes, numbered 0 through 6 with no gaps, so a new code added here
	 * should take 7 to keep them unique.
	 */
	public static final int ApiChatHistory = 0;
	public static final int ApiChatSave = 1;
	public static final int ApiChatInvite = 2;
	public static final int ApiContactList = 3;
	public static final int ApiChatLeave = 4;
	public static final int ApiChatInviteResponse = 5;
	public static final int ApiChatJoinBusinessGroup = 6;

	// Typing indicator flag
	public static final String TYPINGINDICATOR_PACKET_KEY = "kTypingIndicatorPacketKey";
	public static final String TYPINGINDICATOR_IS_TYPING = "kTypingIndicatorIsTyping";
	public static final String TYPINGINDICATOR_IS_NOT_TYPING = "kTypingIndicatorIsNotTyping";
	public static final String TYPINGINDICATOR_HAS_ENTERED_TEXT = "kTypingIndicatorHasEnteredText";
	/**
	 * No unit for this number is stated anywhere in the code shown.
	 */
	public static final int TIMEFRAME_ISTYPINGTO_ENTEREDTEXT = 30;
	
	// Chat helpers
	public static final String CHAT_TYPE_PLAIN_TEXT = "text";
	public static final String CHAT_TYPE_SHARE = "s";

	// JSON-specific constants
	public static final String PAYLOAD_RESULT_KEY = "result";
	public static final String PAYLOAD_OK_RESULT = "OK";

	// Push specific constants
	public static final String JSON_FIELD_CHAT_STREAM_ID = "chat_stream_id";
	public static final String JSON_APNS_SUBTYPE = "sub_type";

	// Google Maps constants
	public static final String GOOGLE_STATIC_MAPS_WEB_BASE = "https://maps.googleapis.com";
	/**
	 * Appended to the base host above to form the full request address, which is why the base has
	 * no trailing slash.
	 */
	public static final String GOOGLE_STATIC_MAPS_WEB_ADD = "/maps/api/staticmap";
	public static final String GOOGLE_WEB_API_KEY = "YOUR_GOOGLE_WEB_API_KEY";
	public static final String GOOGLE_SIGNING_SECRET_FOR_STATIC_MAPS = "YOUR_GOOGLE_STATIC_MAPS_SIGNING_SECRET";

	// Map-specific constants
	public static final String JSON_MAP_LATITUDE = "lat";
	public static final String JSON_MAP_LONGITUDE = "lon";

	// Deal-specific data constants
	public static final String JSON_FIELD_DEAL_NAME = "name";
	public static final String JSON_FIELD_DEAL_SHORT_DESC = "short_description";
	public static final String JSON_FIELD_DEAL_PHOTO_URL = "featured_photo";
	public static final String JSON_FIELD_DEAL_IMG_URL = "img_url";
	public static final String JSON_FIELD_DEAL_START_DATE = "start";
	public static final String JSON_FIELD_DEAL_END_DATE = "end";

	// APNS subtypes
	public static final int CHANNEL_SUBTYPE_APNS_SERVER_TO_CLIENT = 1000;
	public static final int CHANNEL_SUBTYPE_CONCIERGE = 500;
	public static final int CHANNEL_SUBTYPE_CONTROL_ROUTING_MESSAGE = 900;
	public static final int CHANNEL_SUBTYPE_SERVER_TO_CLIENT = 5000;

	/**
	 * Has the same value, 500, as CHANNEL_SUBTYPE_CONCIERGE. The user-group and business codes
	 * below (2, 10, 12, 13) are under it, while 900, 1000 and 5000 are above it.
	 */
	public static final int CHANNEL_SUBTYPE_VISIBLE_TO_USER_MAX = 500;

	public static final int CHANNEL_SUBTYPE_USER_GROUP = 2;
	public static final int CHANNEL_SUBTYPE_PUBLIC_BUSINESS = 10;
	public static final int CHANNEL_SUBTYPE_BUSINESS_TO_USER_WITH_ROUTING = 12;
	public static final int CHANNEL_SUBTYPE_USER_COMMENTING = 13;

	// concierge business id
	public static final String CONCIERGE_BUSINESS_ID = "80260";

	// Concierge routing request subtypes
	public static final int CHANNEL_SUBTYPE_ROUTING_REQUEST = 8001;
	public static final int CHANNEL_SUBTYPE_ROUTING_RESPONSE = 8002;
	public static final int CHANNEL_ROUTING_ONE_EMPLOYEE_ALL_IN_ONE_TYPE = 8003;

	// Server-side control message packet (HARVEST)
	public static final int CHANNEL_SUBTYPE_NEW_SUBSCRIPTION_ANNOUNCEMENT = 9001;
	public static final int CHANNEL_SUBTYPE_NEW_CONTACT_ADDED_YOU = 9002;
	public static final int CHANNEL_SUBTYPE_CURRENT_CONTACT_ADDED_APP = 9003;
	public static final int CHANNEL_SUBTYPE_SILENT_REMOVED_AS_CONTACT = 9004;
	public static final int CHANNEL_SUBTYPE_DIAGNOSTIC_REQUEST = 9005;

	// Side channel message (sent by server)
	public static final int CONTROL_TYPE_CHAT_CHANNEL_BECAME_UNHIDDEN = 9006;
	
	// Condensed db helper
	public static final int SOURCE_ADDED_TARGET_AS_CONTACT = 1;
	public static final int SOURCE_INSTALLED_APP_AND_SOURCE_HAS_TARGET_AS_CONTACT = 3;
	public static final int SOURCE_INSTALLED_APP_AND_TARGET_HAS_SOURCE_AS_CONTACT = 2;
	public static final int SOURCE_REMOVED_TARGET_AS_CONTACT = 4;
	
	/**
	 * This is a String and not an int, so it must be compared with equals rather than parsed as a
	 * number.
	 */
	public static final String CONTACT_STATUS_INITIAL_VALUE_FROM_HARVEST = "-99";

	// App lifecycle actions
	public static final String MA_ANDROID_UPDATE_SCREEN_PRESENTED = "MA_ANDROID_UPDATE_SCREEN_PRESENTED";
	public static final String MA_ANDROID_UPDATE_LINK_CLICKED = "MA_ANDROID_UPDATE_LINK_CLICKED";
	public static final String MA_ANDROID_ACTIVITY_LOADED = "MA_ANDROID_ACTIVITY_LOADED";
	public static final String MA_ANDROID_ISSUE_ENCOUNTERED = "MA_ANDROID_ISSUE_ENCOUNTERED";
	public static final String MA_ANDROID_USER_INVITED_OTHER_BY_EMAIL = "MA_ANDROID_USER_INVITED_OTHER_BY_EMAIL";
	public static final String MA_USER_CALLED_BIZ = "MA_USER_CALLED_BIZ";
	public static final String MA_USER_INVITED_OTHER_BY_SMS = "MA_USER_INVITED_OTHER_BY_SMS";
	
	// Object types
	public static final String OBJECT_TYPE_EMPLOYEE = "EmployeeRelationship";
	public static final String OBJECT_TYPE_USER = "User";
	/**
	 * OBJECT_TYPE_BUSINESS and SHARE_TYPE_BUSINESS are both "Business", so a string holding that
	 * value cannot show which of the two sets it came from.
	 */
	public static final String OBJECT_TYPE_BUSINESS = "Business";

	// Camera control share photo operation constants
	public static final String SHARE_TYPE_EVENT = "Event";
	public static final String SHARE_TYPE_BLOG = "BizBlogPost";
	public static final String SHARE_TYPE_REVIEW = "Rating";
	public static final String SHARE_TYPE_DEAL = "Deal";
	public static final String SHARE_TYPE_MAP = "Map";
	public static final String SHARE_TYPE_PHOTO = "Photo";
	public static final String SHARE_TYPE_PRODUCT = "Product";
	public static final String SHARE_TYPE_BUSINESS = "Business";
	public static final String SHARE_NEW_MEMBER = "Member";

	public static final String PARAM_FIELD_LATITUDE = "lat";
	public static final String PARAM_FIELD_LONGITUDE = "lng";

	// common business ID fields across API calls
	public static final String PARAM_FIELD_BUSINESS_ID = "associated_business_id";
	public static final String PARAM_FIELD_YETANOTHER_BUSINESS_ID = "business_id";

	public static final String PARAM_FIELD_EMPLOYEE_ID = "employee_relationship_id";
	public static final String PARAM_FIELD_ID = "id";
	public static final String PARAM_FIELD_INLINE_CHAT = "inline_chat_flag";
	/**
	 * Holds the same string as JSON_FIELD_DEAL_NAME. One is a request key and the other is a reply
	 * key.
	 */
	public static final String PARAM_FIELD_CUSTOMER_NAME = "name";
	public static final String PARAM_FIELD_CUSTOMER_PHONE = "phone";
	public static final String PARAM_FIELD_CUSTOMER_MI_ID_HINT = "suggested_mi_user_id";
	public static final String PARAM_FIELD_CUSTOMER_EMAIL = "email";
	public static final String PARAM_FIELD_CUSTOMER_NOTES = "notes";
	public static final String PARAM_FIELD_CUSTOMER_ID = "customer_id";
	public static final String PARAM_FIELD_ROUTING_REQUEST_ID = "chat_routing_request_id";

	/**
	 * Kept as a String so it can go straight into a BasicNameValuePair or a query parameter, the
	 * same way the other values in the request classes do.
	 */
	public static final String DEFAULT_SEARCH_RADIUS = "25";
	
	/**
	 * The quoted 'T' is a literal letter in the pattern, so it appears as-is between the date and
	 * the time.
	 */
	public static final String SERVER_DATE_FORMAT_STRING = "yyyy-MM-dd'T'HH:mm:ss.sss";
	public static final long DEFAULT_SERVER_FROM_TIME = 0L;
	
}
