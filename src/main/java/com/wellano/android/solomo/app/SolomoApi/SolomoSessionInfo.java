/*
 * Keeps the signed-in user's session in the app's default SharedPreferences and builds chat
 * identities from it. save stores the login response, including the raw JSON texts of the user's
 * businesses and jobs. The identity methods parse those texts back into models for the personal
 * profile, each owned business and each job, and some of them read or fill the local chat-user and
 * business tables. The chosen chat identity and a cycling index persist in preferences, and clear
 * removes most keys at logout. Per-channel push opt-outs are kept as one JSON object, and a static
 * app mode lives only in memory.
 */
package com.wellano.android.solomo.app.SolomoApi;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import com.wellano.android.solomo.app.Database.SolomoBusinessTableAdapter;
import com.wellano.android.solomo.app.Database.SolomoChatStreamTableAdapter;
import com.wellano.android.solomo.app.Database.SolomoChatUserTableAdapter;
import com.wellano.android.solomo.app.Events.EventClearChatProvider;
import com.wellano.android.solomo.app.Events.EventStickyProcessingChatChannelFinished;
import com.wellano.android.solomo.app.Models.ModelBusiness;
import com.wellano.android.solomo.app.Models.ModelChatUser;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SolomoSessionInfo
{
	private final static String TAG = "SessionInfo";

	public final static String SESSION_KEY_LAST_CONTACT_UPLOAD = "upload_contacts.last.v78";
	public final static String SESSION_KEY_HISTORY = "solomo.app.MapSearchKey";
	public final static String SESSION_KEY_TARGET_LANGUAGE_NAME = "user_target_language_name";
	public final static String SESSION_KEY_SOURCE_LANGUAGE_NAME = "user_source_language_name";
	public final static String SESSION_KEY_TARGET_LANGUAGE_TWO_LETTER_CODE = "user_target_language_code";
	public final static String SESSION_KEY_SOURCE_LANGUAGE_TWO_LETTER_CODE = "user_source_language_code";
	public final static String SESSION_KEY_USERNAME = "username";
	public final static String SESSION_KEY_PROFILE_PHOTO = "profile_photo";
	public final static String SESSION_KEY_FAVORITES = "favorites_blob_v2";
	public final static String SESSION_KEY_CURATED_LISTS = "curated_lists_blob_v2";
	public final static String SESSION_KEY_FOLLOWED = "followed_blob_v2";
	public final static String SESSION_KEY_LAST_EVENT_SEARCH_RESULTS = "last_event_search_v1";
	public final static String SESSION_KEY_LAST_DEAL_SEARCH_RESULTS = "last_deal_search_v1";
	public final static String SESSION_KEY_LAST_PRODUCT_SEARCH_RESULTS = "last_product_search_v1";
	public final static String SESSION_KEY_LAST_EVENT_SEARCH_QUERY = "last_event_search_query_v1";
	public final static String SESSION_KEY_LAST_DEAL_SEARCH_QUERY = "last_deal_search_query_v1";
	public final static String SESSION_KEY_LAST_PRODUCT_SEARCH_QUERY = "last_product_search_query_v1";
	public final static String SESSION_KEY_MULTI_CHAT_HISTORY_RESULTS = "last_multi_chat_history";
	public final static String SESSION_KEY_DEVELOPER_MODE = "developer_mode";
	public final static String SESSION_KEY_EMPLOYEE_BADGES = "employee_badges_v2";

	/**
	 * save uses these constants both as the JSON field names read from the login response and as
	 * the preference keys written, so renaming one changes both sides.
	 */
	public final static String SESSION_KEY_ID = "id";
	public static final String SESSION_KEY_PHONE = "phone";
	public final static String SESSION_KEY_REMEMBER_TOKEN = "remember_token";
	public final static String SESSION_KEY_CHAT_USER_ID = "chat_user_id";
	public static final String SESSION_KEY_CHAT_USER_TYPE ="chat_user_type";
	public final static String SESSION_KEY_CHAT_USER_NAME = "chat_user_name";
	public final static String SESSION_KEY_CHAT_USER_PROFILE = "chat_user_profile";
	public static final String SESSION_KEY_PERSISTENT_USER_ID = "last_login_user_id";

	/**
	 * Private, so other classes reach the stored business list only through getOwnedBusinesses,
	 * getChatIdentities and clear.
	 */
	private final static String SESSION_KEY_BUSINESSES = "businesses";
	public final static String SESSION_KEY_USER_BIZ_LIMIT = "user_biz_limit";
	public final static String SESSION_KEY_USER_BIZ_MAX = "user_biz_max";
	public final static String SESSION_KEY_USER_BIZ_OFFSET = "user_biz_offset";
	public final static String SESSION_KEY_USER_BIZ_ARRAY = "user_biz_array";
	public final static String SESSION_KEY_JOBS = "jobs";

	public final static String SESSION_KEY_USER_PHOTO_LIMIT = "user_photo_limit";
	public final static String SESSION_KEY_USER_PHOTO_MAX = "user_photo_max";
	public final static String SESSION_KEY_USER_PHOTO_OFFSET = "user_photo_offset";
	public final static String SESSION_KEY_USER_PHOTO_ARRAY = "user_photo_array";

	public final static String SESSION_KEY_USER_RATING_LIMIT = "user_rating_limit";
	public final static String SESSION_KEY_USER_RATING_MAX = "user_rating_max";
	public final static String SESSION_KEY_USER_RATING_OFFSET = "user_rating_offset";
	public final static String SESSION_KEY_USER_RATING_ARRAY = "user_rating_array";

	public final static String SESSION_KEY_CURRENT_MANAGED_BUSINESS_OFFSET = "solomo.app.current_managed_business_offset";
	public final static String SESSION_KEY_CURRENT_MANAGED_BUSINESS_ID = "solomo.app.current_managed_business_id";
	public final static String SESSION_KEY_CURRENT_DEAL_PHOTO_LINK = "solomo.api.deal.photo.link";
	public final static String SESSION_KEY_CURRENT_DEAL_PHOTO_ID = "solomo.api.deal.photo.id";
	public final static String SESSION_KEY_CURRENT_EVENT_PHOTO_LINK = "solomo.api.event.photo.link";
	public final static String SESSION_KEY_CURRENT_EVENT_PHOTO_ID = "solomo.api.event.photo.id";
	public final static String SESSION_KEY_CURRENT_BLOG_PHOTO_LINK = "solomo.api.blog.photo.link";
	public final static String SESSION_KEY_CURRENT_BLOG_PHOTO_ID = "solomo.api.blog.photo.id";

	public final static String SESSION_KEY_CURRENT_MANAGED_DEAL_ID = "solomo.app.current_deal_id";
	public final static String SESSION_KEY_CURRENT_MANAGED_BLOG_ID = "solomo.app.current_blog_id";
	public final static String SESSION_KEY_CURRENT_MANAGED_EVENT_ID = "solomo.app.current_event_id";
	public final static String SESSION_KEY_CURRENT_BLOG_SLUG = "solomo.BlogDetailActivity.BLOG_SLUG";

	public final static String SESSION_KEY_CURRENT_LATITUDE = "solomo.app.current_latitude";
	public final static String SESSION_KEY_CURRENT_LONGITUDE = "solomo.app.current_longitude";

	public final static String SESSION_KEY_EXPLORE_CATEGORIES = "solomo.experienes_categories";
	public final static String SESSION_KEY_EXPLORE_CATEGORIES_ID = "solomo.experienes_categories_ids";
	public final static String SESSION_KEY_NEW_BUSINESS_CATEGORIES = "solomo.new_business_categories";

	public final static String SESSION_KEY_CARD = "user_card_token";
	public final static String SESSION_KEY_CARD_LAST = "user_card_last";
	public final static String SESSION_KEY_CARD_BRAND = "user_card_brand";
	public final static String SESSION_KEY_RESERVATION = "user_reservation";

	public final static String SESSION_KEY_PUSH_SETTINGS = "solomo.push";

	public final static String SESSION_KEY_SELECTED_POSITION_LATITUDE = "solomo.app.selected_latitude";
	public final static String SESSION_KEY_SELECTED_POSITION_LONGITUDE = "solomo.app.selected_longitude";
	public final static String SESSION_KEY_SELECTED_POSITION_NAME = "solomo.app.selected_position_name";

	public final static String SESSION_KEY_SAW_APP_INTRO = "app_intro_viewed_v1";
	public final static String SESSION_KEY_MOBILE_STATS_UPLOAD_LAST_TIME = "mobile_stats_upload_last_v1";
	public final static String SESSION_KEY_SERVER_PHOTO_CORRECTIONS = "server_photo_corrections";

	public final static String SESSION_KEY_SEARCH_LAST_USED = "search.last";

	public final static String KEY_CHAT_PROVIDER_HISTORY_TIME_STAMP = "app.com.wellano.ChatProviderService.timestamp";
	public final static String PREFERENCE_KEY_UPGRADE_URL = "beta_upgrade_url";
	public final static String SESSION_KEY_SNAP = "snapchat";
	public final static String SESSION_KEY_INSTAGRAM = "instagram";
	public static final String SESSION_KEY_LAST_CONTACT_HISTORY_SYNC = "last_contact_history_sync";
	public static final String SESSION_KEY_LAST_UUID_MSG_VIEWED = "last_uuid_viewed";
	public static final String SESSION_KEY_LAST_BUSINESS_VIEWED_ID = "biz_last_viewed";
	public static final String SESSION_KEY_LAST_BUSINESS_SHARE_NOW_ID = "biz_share_now";
	public static final String SESSION_KEY_SEARCH_PROVIDER = "search.provider";
	public static final String SESSION_KEY_CONTACT_HISTORY = "contact_history";
	public static final String SESSION_KEY_BIO = "bio";
	public static final String SESSION_KEY_CONCIERGE_QUEUE = "concierge_queue";
	public static final String SESSION_KEY_BIRTH = "birthdate";
	public static final String SESSION_KEY_BUSINESS_FOR_SHARING = "share_business_id";
	public static final String SESSION_KEY_BUSINESS_ID_CONCIERGE_HINT = "business_to_use";
	public static final String SESSION_KEY_CHAT_ROUTING_BADGES = "chat_routing_badges";
	public static final String SESSION_KEY_SAVED_DEALS = "saved_deals";
	public static final String SESSION_KEY_REDEEMED_DEALS = "redeemed_deals";
	public static final String SESSION_KEY_USER_BADGES = "user_badges_v2";
	public static final String SESSION_KEY_BIZ_BADGES = "biz_badges_v2";
	public static final String SESSION_KEY_SEARCH_SORT_PREFERENCE = "search.sort";
	public static final String SESSION_KEY_SEARCH_DEAL_PREFERENCE = "search.deals";
	public static final String SESSION_KEY_SEARCH_DISTANCE_PREFERENCE = "search.distance";
	public static final String SESSION_KEY_AUTOCOMPLETE_LOCATIONS = "autocomplete_locations";
	public static final String SESSION_KEY_CHAT_IN_PROGRESS = "solomo_chat_in_progress";
	public static final String SESSION_ACTIVITY_FEED_RAW = "activity_feed_raw_v2";
	public static final String SESSION_ACTIVITY_FEED_FILTER = "activity_feed_filter_v1";
	public static final String SESSION_ACTIVITY_FEED_LAST_REFRESH = "activity_feed_last_refresh_v2";

	/**
	 * Stored as strings, not doubles, so callers parse them wherever numeric coordinates are
	 * needed.
	 */
	public final static String DEFAULT_LATITUDE = "19.3200988";
	public final static String DEFAULT_LONGITUDE = "-99.1521845";

	/**
	 * Field names inside each element of the stored jobs array; the bio is filled from "title" and
	 * the profile URL from "img_url".
	 */
	final static private String JSON_JOB_ACTIVE_FLAG = "active_flag";
	final static private String JSON_JOB_NAME = "name";
	final static private String JSON_JOB_ID = "id";
	final static private String JSON_JOB_BIO = "title";
	final static private String JSON_JOB_PROFILE = "img_url";
	final static private String JSON_JOB_TYPE = "type";
	/**
	 * Field names inside each element of the stored businesses array, read by getChatIdentities.
	 */
	final static private String JSON_BUSINESS_NAME = "name";
	final static private String JSON_BUSINESS_DESCRIPTION = "description";
	final static private String JSON_BUSINESS_ID = "id";
	final static private String JSON_BUSINESS_IMAGE = "featured_photo";

	final public static String KEY_NAME_PREVIOUS = "com.wellano.android.solomo.previous_name";
	final public static String KEY_EMAIL_PREVIOUS = "com.wellano.android.solomo.previous_email";
	/**
	 * Position in the cycle of user, businesses and jobs that DEPRECATEDnextInAppNextIdentity
	 * steps through; 0 always means the personal user identity.
	 */
	final private static String SESSION_KEY_IN_APP_IDENTITY_INDEX = "in_app_identity";

	/**
	 * Values for mAppMode; the shown code only stores and returns them and never checks that a
	 * value is in this range.
	 */
	final public static int AppModeUser = 0;
	final public static int AppModeBusiness = 1;
	final public static int AppModeEmployee = 2;

	
	/**
	 * Static, so it is shared by every instance and is not persisted: it holds AppModeUser again
	 * each time the class is loaded in a new process.
	 */
	private static int mAppMode = AppModeUser;

	/**
	 * Empties user content in the chat stream table only; the preferences are left alone, so
	 * logout needs both this and clear. A null context does nothing.
	 */
	public void clearPersonalDB(Context context){
		if (context != null) {
			SolomoChatStreamTableAdapter scsta = new SolomoChatStreamTableAdapter(context);
			scsta.clearUserContent();
		}		
	}
	
	/**
	 * Removes the listed keys with a synchronous commit, then signals chat components. Keys
	 * missing from the chain, such as SESSION_KEY_SAW_APP_INTRO, KEY_NAME_PREVIOUS and
	 * KEY_EMAIL_PREVIOUS, survive logout, so a new key must be added here if it should not.
	 */
	public void clear(Context context)
	{
		if (context != null)
		{
			Log.i(TAG, "clearing preferences - august debug");

			PreferenceManager.getDefaultSharedPreferences(context).edit()
					.remove(SolomoSessionInfo.SESSION_KEY_USERNAME)
					.remove(SolomoSessionInfo.SESSION_KEY_ID)

					.remove(SolomoSessionInfo.SESSION_KEY_PERSISTENT_USER_ID)
					.remove(SolomoSessionInfo.SESSION_KEY_PROFILE_PHOTO)
					.remove(SolomoSessionInfo.SESSION_KEY_REMEMBER_TOKEN)
					.remove(SolomoSessionInfo.SESSION_KEY_CHAT_USER_ID)
					.remove(SolomoSessionInfo.SESSION_KEY_CHAT_USER_TYPE)
					.remove(SolomoSessionInfo.SESSION_KEY_CHAT_USER_NAME)
					.remove(SolomoSessionInfo.SESSION_KEY_BUSINESSES)
					.remove(SolomoSessionInfo.SESSION_KEY_JOBS)
					.remove(SolomoSessionInfo.SESSION_KEY_HISTORY)

					.remove(SolomoSessionInfo.SESSION_KEY_SELECTED_POSITION_LATITUDE)
					.remove(SolomoSessionInfo.SESSION_KEY_SELECTED_POSITION_LONGITUDE)
					.remove(SolomoSessionInfo.SESSION_KEY_SELECTED_POSITION_NAME)
					.remove(SolomoSessionInfo.KEY_CHAT_PROVIDER_HISTORY_TIME_STAMP)
					.remove(SolomoSessionInfo.SESSION_KEY_CURRENT_MANAGED_BUSINESS_OFFSET)
					.remove(SolomoSessionInfo.SESSION_KEY_CURRENT_MANAGED_BUSINESS_ID)
					.remove(SolomoSessionInfo.SESSION_KEY_CURRENT_DEAL_PHOTO_LINK)
					.remove(SolomoSessionInfo.SESSION_KEY_CURRENT_DEAL_PHOTO_ID)
					.remove(SolomoSessionInfo.SESSION_KEY_CURRENT_EVENT_PHOTO_LINK)
					.remove(SolomoSessionInfo.SESSION_KEY_CURRENT_EVENT_PHOTO_ID)
					.remove(SolomoSessionInfo.SESSION_KEY_CURRENT_BLOG_PHOTO_LINK)
					.remove(SolomoSessionInfo.SESSION_KEY_CURRENT_BLOG_PHOTO_ID)

					.remove(SolomoSessionInfo.SESSION_KEY_CURRENT_MANAGED_DEAL_ID)
					.remove(SolomoSessionInfo.SESSION_KEY_CURRENT_MANAGED_EVENT_ID)
					.remove(SolomoSessionInfo.SESSION_KEY_CURRENT_MANAGED_BLOG_ID)
					.remove(SolomoSessionInfo.SESSION_KEY_IN_APP_IDENTITY_INDEX)
					.remove(SolomoSessionInfo.SESSION_KEY_PUSH_SETTINGS)
					.remove(SolomoSessionInfo.SESSION_KEY_SEARCH_PROVIDER)
					.remove(SolomoSessionInfo.SESSION_KEY_CHAT_IN_PROGRESS)
					.remove(SolomoSessionInfo.SESSION_KEY_LAST_CONTACT_UPLOAD)
					.remove(SolomoSessionInfo.SESSION_KEY_LAST_UUID_MSG_VIEWED)
					.remove(SolomoSessionInfo.SESSION_KEY_LAST_BUSINESS_VIEWED_ID)
					.remove(SolomoSessionInfo.SESSION_KEY_LAST_BUSINESS_SHARE_NOW_ID)
					.remove(SolomoSessionInfo.SESSION_KEY_CONTACT_HISTORY)
					.remove(SolomoSessionInfo.SESSION_KEY_LAST_CONTACT_HISTORY_SYNC)
					.remove(SolomoSessionInfo.SESSION_KEY_BUSINESS_ID_CONCIERGE_HINT)
					.remove(SolomoSessionInfo.SESSION_ACTIVITY_FEED_RAW)
					.remove(SolomoSessionInfo.SESSION_ACTIVITY_FEED_FILTER)
					.remove(SolomoSessionInfo.SESSION_ACTIVITY_FEED_LAST_REFRESH)

					.remove(SolomoSessionInfo.SESSION_KEY_SOURCE_LANGUAGE_NAME)
					.remove(SolomoSessionInfo.SESSION_KEY_TARGET_LANGUAGE_NAME)
					.remove(SolomoSessionInfo.SESSION_KEY_SOURCE_LANGUAGE_TWO_LETTER_CODE)
					.remove(SolomoSessionInfo.SESSION_KEY_TARGET_LANGUAGE_TWO_LETTER_CODE)
					.remove(SolomoSessionInfo.SESSION_KEY_DEVELOPER_MODE)
					.remove(SolomoSessionInfo.SESSION_KEY_FAVORITES)
					.remove(SolomoSessionInfo.SESSION_KEY_CURATED_LISTS)
					.remove(SolomoSessionInfo.SESSION_KEY_FOLLOWED)
					.remove(SolomoSessionInfo.SESSION_KEY_LAST_EVENT_SEARCH_RESULTS)
					.remove(SolomoSessionInfo.SESSION_KEY_LAST_DEAL_SEARCH_RESULTS)
					.remove(SolomoSessionInfo.SESSION_KEY_LAST_EVENT_SEARCH_QUERY)
					.remove(SolomoSessionInfo.SESSION_KEY_LAST_DEAL_SEARCH_QUERY)
					.remove(SolomoSessionInfo.SESSION_KEY_MULTI_CHAT_HISTORY_RESULTS)
					.remove(SolomoSessionInfo.SESSION_KEY_SAVED_DEALS)
					.remove(SolomoSessionInfo.SESSION_KEY_REDEEMED_DEALS)
					.remove(SolomoSessionInfo.SESSION_KEY_MOBILE_STATS_UPLOAD_LAST_TIME)
					.remove(SolomoSessionInfo.SESSION_KEY_USER_BADGES)
					.remove(SolomoSessionInfo.SESSION_KEY_EMPLOYEE_BADGES)
					.remove(SolomoSessionInfo.SESSION_KEY_BIZ_BADGES)
					.remove(SolomoSessionInfo.SESSION_KEY_CHAT_ROUTING_BADGES)
					.remove(SolomoSessionInfo.SESSION_KEY_CARD)
					.remove(SolomoSessionInfo.SESSION_KEY_CARD_BRAND)
					.remove(SolomoSessionInfo.SESSION_KEY_CARD_LAST)
					.remove(SolomoSessionInfo.SESSION_KEY_PHONE)
					.remove(SolomoSessionInfo.SESSION_KEY_BIO)
					.commit();
			
			// Posted as sticky with mOKFlag false, so even subscribers that register after logout
			// see that chat-channel processing is not in an OK state.
			EventStickyProcessingChatChannelFinished ecp = new EventStickyProcessingChatChannelFinished();
			ecp.mOKFlag = false;
			EventBus.getDefault().postSticky(ecp);

			// Plain post, not sticky: only subscribers registered at this moment receive the clear
			// request.
			EventClearChatProvider ecc = new EventClearChatProvider();
			EventBus.getDefault().post(ecc);
		}
	}

	/**
	 * Returns true only when every required field parsed. getString throws a JSONException if
	 * remember_token, id, username, profile_photo, jobs or businesses is missing, and then nothing
	 * is written. phone is optional and defaults to an empty string.
	 */
	public boolean save(Context context, JSONObject jsonResponse)
	{
		boolean success = false;

		if (context == null)
		{
			Log.i(TAG, "Sin contexto");
		}
		else
		{
			try
			{
				Log.i(TAG, "Salvando info");

				// required
				String rememberToken = jsonResponse.getString(SolomoSessionInfo.SESSION_KEY_REMEMBER_TOKEN);
				String id = jsonResponse.getString(SolomoSessionInfo.SESSION_KEY_ID);

				String username = jsonResponse.getString(SolomoSessionInfo.SESSION_KEY_USERNAME);
				String profilePhoto =jsonResponse.getString(SolomoSessionInfo.SESSION_KEY_PROFILE_PHOTO);
				String phone = "";
				if (jsonResponse.has(SolomoSessionInfo.SESSION_KEY_PHONE)){
					phone = jsonResponse.getString(SolomoSessionInfo.SESSION_KEY_PHONE);
				}
				Log.i(TAG, "saving, check here");
				// getString on an array value returns its JSON text, which the identity methods
				// later parse again with JSONTokener.
				String jobs = jsonResponse.getString(SolomoSessionInfo.SESSION_KEY_JOBS);
				String businesses = jsonResponse.getString(SolomoSessionInfo.SESSION_KEY_BUSINESSES);				
				// The id also becomes the persistent user id and the default chat identity (type
				// "User"), so a fresh login always starts chatting as the person. apply updates
				// memory at once and writes to disk in the background.
				PreferenceManager.getDefaultSharedPreferences(context).edit()
					.putString(SolomoSessionInfo.SESSION_KEY_ID, id)
					.putString(SolomoSessionInfo.SESSION_KEY_PERSISTENT_USER_ID, id)
					.putString(SolomoSessionInfo.SESSION_KEY_REMEMBER_TOKEN, rememberToken)
					.putString(SolomoSessionInfo.SESSION_KEY_PROFILE_PHOTO, profilePhoto)
					.putString(SolomoSessionInfo.SESSION_KEY_PHONE, phone)
					.putString(SolomoSessionInfo.SESSION_KEY_USERNAME, username)
					.putString(SolomoSessionInfo.SESSION_KEY_CHAT_USER_ID, id)
					.putString(SolomoSessionInfo.SESSION_KEY_CHAT_USER_TYPE, "User")
					.putString(SolomoSessionInfo.SESSION_KEY_CHAT_USER_NAME, username)
					.putString(SolomoSessionInfo.SESSION_KEY_BUSINESSES, businesses)
					.putString(SolomoSessionInfo.SESSION_KEY_JOBS, jobs)
					.apply();
				
				// Corrections are written only when the object is non-empty, so an empty or absent
				// field leaves any earlier value in place. If photo_corrections is not an object,
				// the exception returns false even though the credentials above were already
				// applied.
				if (jsonResponse.has("photo_corrections")){
					JSONObject jsonCorrections = jsonResponse.getJSONObject("photo_corrections");
					if (jsonCorrections.length() > 0){
						PreferenceManager.getDefaultSharedPreferences(context).edit()
							.putString(SolomoSessionInfo.SESSION_KEY_SERVER_PHOTO_CORRECTIONS, jsonCorrections.toString())
							.apply();
					}
				}
			}
			catch (Exception je)
			{
				Log.i(TAG, "exception is " + je);
				return false;
			}

			Log.i(TAG, "trueeee");
			success = true;
		}

		return success;
	}

	/**
	 * Looks up the personal profile in the local chat-user table by the stored id with type
	 * "User". Returns null when no one is logged in, the query yields no cursor, or no row
	 * matches; otherwise the first row is used. Each cursor is closed on both branches.
	 */
	public ModelChatUser getUserIdentity(Context context){

		ModelChatUser mUser = null;

		// default chat user identity based on user name and id
		SolomoChatUserTableAdapter scuta = new SolomoChatUserTableAdapter(context);
		String id = PreferenceManager.getDefaultSharedPreferences(context)
				.getString(SolomoSessionInfo.SESSION_KEY_ID, null);
		String type = "User";

		if (id != null)
		{
			SolomoChatUserTableAdapter.ChatUserCursor cus = scuta.queryChatUsers(id, type);
			if (cus != null)
			{
				if (cus.getCount() == 0)
				{
					cus.close();
				}
				else
				{
					cus.moveToFirst();
					mUser = cus.getModelChatUser();
					cus.close();
				}
			}
		}
		return mUser;
	}


	/**
	 * Order of the result: the personal identity first, then jobs, then businesses. The first slot
	 * holds whatever getUserIdentity returned, so it can be null.
	 */
	public ArrayList<ModelChatUser> getChatIdentities(Context context)
	{
		ArrayList<ModelChatUser> arrayIdentities = new ArrayList<ModelChatUser>();

		ModelChatUser myDefaultIdentity = getUserIdentity(context);
		arrayIdentities.add(myDefaultIdentity);

		String businessesList = PreferenceManager.getDefaultSharedPreferences(context)
				.getString(SolomoSessionInfo.SESSION_KEY_BUSINESSES, null);

		try
		{
			// employees
			ArrayList<ModelChatUser> employeeArray = getEmployeeIdentities(context);
			// Jobs are added before the business text is parsed, so a null or malformed business
			// list, which throws inside this try, still keeps the user and the jobs.
			if (employeeArray != null)
			{
				arrayIdentities.addAll(employeeArray);
			}

			// A missing key gives a null string, and JSONTokener then throws; a stored object
			// instead of an array fails the cast. Both land in the catch below.
			JSONArray jsonArray = (JSONArray) new JSONTokener(businessesList).nextValue();
			int len = jsonArray.length();

			if (len > 0)
			{
				for (int i = 0; i < len; ++i)
				{
					JSONObject jsonBusiness = jsonArray.getJSONObject(i);
					ModelChatUser mcu = new ModelChatUser();
					// Business identities take the business id as chat user id and contact status
					// "-1", the same values DEPRECATEDnextInAppNextIdentity builds from
					// ModelBusiness.
					mcu.setChatUserType("Business");
					mcu.setName(jsonBusiness.getString(JSON_BUSINESS_NAME));
					mcu.setChatUserId(jsonBusiness.getString(JSON_BUSINESS_ID));
					// Any missing field throws and ends the loop there, so businesses already
					// added stay and the later ones are dropped.
					mcu.setBio(jsonBusiness.getString(JSON_BUSINESS_DESCRIPTION));
					mcu.setProfileUrl(jsonBusiness.getString(JSON_BUSINESS_IMAGE));
					mcu.setContactStatus("-1");
					arrayIdentities.add(mcu);
				}

			}
		}
		catch (Exception je)
		{
			Log.i(TAG, "exception of " + je);
		}

		return arrayIdentities;
	}

	/**
	 * Never returns null: a missing or malformed jobs text gives an empty list. Because the try
	 * wraps the whole loop, the first job that lacks a field stops parsing, and earlier jobs are
	 * kept.
	 */
	public ArrayList<ModelChatUser> getEmployeeIdentities(Context context)
	{
		ArrayList<ModelChatUser> arrayIdentities = new ArrayList<ModelChatUser>();

		// session info
		String employeeList = PreferenceManager.getDefaultSharedPreferences(context)
				.getString(SolomoSessionInfo.SESSION_KEY_JOBS, null);

		try
		{
			JSONArray jsonArray = (JSONArray) new JSONTokener(employeeList).nextValue();

			int len = jsonArray.length();
			if (len > 0)
			{
				for (int i = 0; i < len; ++i)
				{
					ModelChatUser mcu = new ModelChatUser();
					JSONObject jsonJob = jsonArray.getJSONObject(i);
					mcu.setChatUserType(jsonJob.getString(JSON_JOB_TYPE));
					mcu.setProfileUrl(jsonJob.getString(JSON_JOB_PROFILE));
					mcu.setChatUserId(jsonJob.getString(JSON_JOB_ID));
					mcu.setBio(jsonJob.getString(JSON_JOB_BIO));
					// active_flag goes into the contact status as a string, while business
					// identities use "-1".
					String flag = jsonJob.getString(JSON_JOB_ACTIVE_FLAG);
					mcu.setContactStatus(flag);
					mcu.setEmployeeBusinessId(jsonJob.getString("biz_id"));
					mcu.setName(jsonJob.getString(JSON_JOB_NAME));
					arrayIdentities.add(mcu);
				}
			}
		}
		catch (Exception je)
		{
			Log.i(TAG, "exception of " + je);
		}

		return arrayIdentities;
	}

	/**
	 * Returns null only when the stored text cannot be parsed as an array, and an empty list when
	 * it is an empty array. Elements that lack "id", have a non-numeric id or fail to build are
	 * logged and skipped one by one.
	 */
	public ArrayList<ModelBusiness> getOwnedBusinesses(Context context)
	{
		String businessesList = PreferenceManager.getDefaultSharedPreferences(context)
				.getString(SolomoSessionInfo.SESSION_KEY_BUSINESSES, null);

		JSONArray jsonArray;
		ModelBusiness mb;
		ArrayList<ModelBusiness> returnList = new ArrayList<ModelBusiness>();

		try
		{
			jsonArray = (JSONArray) new JSONTokener(businessesList).nextValue();
		}
		catch (Exception exception)
		{
			Log.i(TAG, "exception " + exception);
			return null;
		}

		JSONObject jsonBusiness;
		SolomoBusinessTableAdapter sbta = new SolomoBusinessTableAdapter(context);

		int len = jsonArray.length();
		if (len > 0)
		{
			for (int i = 0; i < len; ++i)
			{
				try
				{
					jsonBusiness = jsonArray.getJSONObject(i);
					if (jsonBusiness.has("id"))
					{
						String mi_id = jsonBusiness.getString("id");
						// The local table wins: a row already stored under this id is returned as
						// is. Only a missing row is built from the session JSON and inserted, so a
						// call can write to the database.
						SolomoBusinessTableAdapter.BusinessCursor bc = sbta
								.queryBusiness(Long.parseLong(mi_id));
						try
						{
							if (bc != null && bc.getCount() > 0)
							{
								bc.moveToFirst();
								mb = bc.getModelBusiness();
							}
							else
							{
								mb = new ModelBusiness(jsonBusiness);
								sbta.insertBusiness(mb);
							}
						}
						finally
						{
							if (bc != null)
							{
								bc.close();
							}
						}
						returnList.add(mb);
					}
				}
				catch (Exception je)
				{
					Log.i(TAG, "exception " + je);
				}
			}
		}
		return returnList;
	}

	/**
	 * Writes the active chat identity as four keys in one synchronous commit, so readers never see
	 * a mix of old and new values.
	 */
	public void SetChatIdentity(Context context, String chatUserType, String chatUserId,
			String chatUserName, String chatUserProfile)
	{
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString(SolomoSessionInfo.SESSION_KEY_CHAT_USER_ID, chatUserId)
				.putString(SolomoSessionInfo.SESSION_KEY_CHAT_USER_TYPE, chatUserType)
				.putString(SolomoSessionInfo.SESSION_KEY_CHAT_USER_NAME, chatUserName)
				.putString(SolomoSessionInfo.SESSION_KEY_CHAT_USER_PROFILE, chatUserProfile)
				.commit();
	}

	/**
	 * Does nothing when no one is logged in. Resetting the index to 0 makes the next cycling step
	 * start from the first business or job after the user.
	 */
	public void setDefaultUserChatIdentity(Context context){
		String userId = PreferenceManager.getDefaultSharedPreferences(context)
				.getString(SolomoSessionInfo.SESSION_KEY_ID, null);
		if (userId != null)
		{
			String userName = PreferenceManager.getDefaultSharedPreferences(context)
					.getString(SolomoSessionInfo.SESSION_KEY_USERNAME, null);
			String profileUrl = PreferenceManager.getDefaultSharedPreferences(context)
					.getString(SolomoSessionInfo.SESSION_KEY_PROFILE_PHOTO, null);
			
			SetChatIdentity(context, "User", userId, userName, profileUrl);
			
			PreferenceManager.getDefaultSharedPreferences(context).edit()
					.putInt(SolomoSessionInfo.SESSION_KEY_IN_APP_IDENTITY_INDEX, 0).commit();
		}
		
	}
	
	/**
	 * The preference is written first and always; the chat-user row is rewritten only when
	 * getUserIdentity finds one, so a profile never stored in the table stays absent.
	 */
	public void updateUserProfilePhoto(Context context, String profileUrl)
	{
		PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit()
				.putString(SolomoSessionInfo.SESSION_KEY_PROFILE_PHOTO, profileUrl).commit();

		ModelChatUser mcu = getUserIdentity(context);
		if (mcu != null)
		{
			mcu.setProfileUrl(profileUrl);
			SolomoChatUserTableAdapter scuta = new SolomoChatUserTableAdapter(context);
			scuta.insertOrUpdateChatUser(mcu);
		}

	}

	/**
	 * True when there is at least one owned business or job. getOwnedBusinesses may insert
	 * business rows as a side effect, and a null from it counts as no businesses.
	 */
	public boolean hasMultipleIdentities(Context context)
	{
		boolean multi = false;

		ArrayList<ModelBusiness> businessList = getOwnedBusinesses(context);
		ArrayList<ModelChatUser> userList = getEmployeeIdentities(context);
		if (businessList != null && businessList.size() > 0)
		{
			multi = true;
		}
		else if (userList != null && userList.size() > 0)
		{
			multi = true;
		}

		return multi;
	}

	/**
	 * Ignores a null identity, for example when getUserIdentity finds no row, so the stored chat
	 * identity is left unchanged.
	 */
	private void safeSetChatIdentity(Context context, ModelChatUser mcu){
		if (mcu != null){
			SetChatIdentity(context, mcu.getChatUserType(), mcu.getChatUserId(), mcu.getName(),
					mcu.getProfileUrl());			
		}
	}
	/**
	 * Advances the stored index through 1 + businesses + jobs slots and wraps to 0. Example with 2
	 * businesses and 1 job: max is 4, and a stored 3 becomes 4, which wraps to 0, the user. With
	 * save false the stored index stays, so repeated calls return the same next identity.
	 * synchronized locks only this instance.
	 */
	public synchronized ModelChatUser DEPRECATEDnextInAppNextIdentity(Context context, boolean save)
	{
		
		
		ArrayList<ModelBusiness> businessList = getOwnedBusinesses(context);
		ArrayList<ModelChatUser> employeeList = getEmployeeIdentities(context);

		int index = PreferenceManager.getDefaultSharedPreferences(context).getInt(
				SolomoSessionInfo.SESSION_KEY_IN_APP_IDENTITY_INDEX, 0);

		int businessCount = 0;
		int employeeCount = 0;

		if (businessList != null){
			businessCount = businessList.size();
		}
		if (employeeList != null){
			employeeCount = employeeList.size();
		}
			
		int maxIdentities = 1 + businessCount + employeeCount;
		
		index++;
		if (index >= maxIdentities){
			index = 0;
		}
		
		if (save){
			PreferenceManager
				.getDefaultSharedPreferences(context)
				.edit()
				.putInt(
						SolomoSessionInfo.SESSION_KEY_IN_APP_IDENTITY_INDEX,
						index).commit();
		}

		ModelChatUser mcu = null;
		if (index == 0){
			mcu = getUserIdentity(context);
			if (save){
				safeSetChatIdentity(context, mcu);
			}
		}else{
			if (businessList != null){
				// Slots 1..businessCount map to business positions 0..businessCount-1; with 2
				// businesses, index 2 gives position 1.
				int temp = index-1;
				if (temp < businessCount){
					ModelBusiness mb = businessList.get(temp);
					mcu = new ModelChatUser();
					mcu.setChatUserType("Business");
					mcu.setName(mb.getName());
					mcu.setChatUserId(mb.getMiId());
					mcu.setBio(mb.getDescription());
					mcu.setProfileUrl(mb.getFeaturedPhoto());
					mcu.setContactStatus("-1");
					if (save){
						safeSetChatIdentity(context, mcu);
					}
					return mcu;
				}				
			}
			if (employeeList != null){
			
				// Job slots follow the businesses: with 2 businesses, index 3 gives temp 0, the
				// first job. Index values past both ranges fall through and return null.
				int temp = index-1-businessCount;
				
				if (temp < employeeCount){
					mcu = employeeList.get(temp);
					if (save){
						safeSetChatIdentity(context, mcu);
					}
					return mcu;
				}
					
			}		
		}

		return mcu;

	}


	/**
	 * An entry under the channel id means push is off whatever its value, so channels never
	 * written default to on. An unreadable settings string also counts as on.
	 */
	public boolean isPushEnabledOnChannel(Context inputContext, String inputChannelId){
		String serializedSettings = PreferenceManager
				.getDefaultSharedPreferences(inputContext).getString(
						SolomoSessionInfo.SESSION_KEY_PUSH_SETTINGS, null);

		if (serializedSettings != null){
			try{
				JSONObject jsonSettings = new JSONObject(serializedSettings);
				if (jsonSettings.has(inputChannelId)){
					return false;
				}
			}catch(Exception e){
					e.printStackTrace();
			}
		}
		
		return true;		
	}
	
	/**
	 * Writes only when the stored state actually changes. With nothing stored, enabling needs no
	 * write, because absence already means enabled; disabling creates the object. A stored string
	 * that fails to parse is left unchanged.
	 */
	public void savePushSettingForChannel(Context inputContext, String inputChannelId, boolean shouldEnableNow){
		
		boolean changedFlag = false;
		
		String serializedSettings = PreferenceManager.getDefaultSharedPreferences(inputContext).getString(SolomoSessionInfo.SESSION_KEY_PUSH_SETTINGS, null);

		if (serializedSettings != null){
			try{
				JSONObject jsonSetting = new JSONObject(serializedSettings);
				
				
				if (jsonSetting.has(inputChannelId)){
					// an entry marks the channel as disabled; enable by removing it
					if (shouldEnableNow){
						jsonSetting.remove(inputChannelId);
						changedFlag = true;
					}	
				}else{
					if (!shouldEnableNow){
						// The value 0 here and 1 below are not read back: isPushEnabledOnChannel
						// checks only whether the key is present.
						jsonSetting.put(inputChannelId, 0);
						changedFlag = true;
					}
				}

				if (changedFlag){
					String output = jsonSetting.toString();				
					PreferenceManager.getDefaultSharedPreferences(inputContext).edit()
						.putString(SolomoSessionInfo.SESSION_KEY_PUSH_SETTINGS, output).commit();					
				}
				
			}catch(Exception e){
				e.printStackTrace();
			}
			
		}
		else{
			if (!shouldEnableNow){
				JSONObject jsonSetting = new JSONObject();
				try{
					jsonSetting.put(inputChannelId, 1);
					String output = jsonSetting.toString();				
					PreferenceManager.getDefaultSharedPreferences(inputContext).edit()
						.putString(SolomoSessionInfo.SESSION_KEY_PUSH_SETTINGS, output).commit();					
				}catch(Exception e){
					e.printStackTrace();
				}
				
			}
		}
		
		
		
	}

	/**
	 * Reads the in-memory mode shared by all instances; setAppMode does no range check and is not
	 * persisted.
	 */
	public static int getAppMode(){
		return mAppMode;		
	}
	
	public static void setAppMode(int inputValue){
		mAppMode = inputValue;
	}
	
	

}
