/*
 * Turns feed and detail JSON into one flat activity model, where mType, one of the ACTIVITY_TYPE_*
 * codes, decides which fields are filled. The four constructors are a placeholder carrying a type
 * and message, an explicit-type one with separate user details, a feed one that maps the item's
 * "type" string to a code, and an explicit-type one that reads everything from the item. Each JSON
 * constructor catches every exception, so a bad item gives a partly filled object: fields read
 * before the failure stay set and later ones stay null, false or 0. getSubType later derives and
 * caches an embedded type for text items from mExtra.
 */
package com.wellano.android.solomo.app.Models;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ModelActivity {
    // follwing fields signify details of a user
    // this could be either the user posting or after following etc
    // if the item is a like / comment etc this is the first party
    // if the item is a post then this is the person who made the post but depending on screen
    // etc the display could be different.
    final String JSON_KEY_UUID = "uuid";
    private String mUserId;
    private String mUserName;
    private String mUserProfile;
    private String mUserType;
    /**
     * Holds the raw string; constructors strip every "Z" from it before parsing, so a parsed item
     * returns the stripped form.
     */
    private String mTimeStamp;

    /**
     * Stays null when no timestamp was read or parsing failed, e.g. a text item built by the
     * explicit-type constructor.
     */
    private Date mDate;
    private String mChannelId;
    private String mId;
    /**
     * Kept as a string; the explicit-type constructor with user details converts integer "likes"
     * with String.valueOf, and the other paths read the value as a string.
     */
    private String mLikeCount;
    /**
     * Defaults to false, which is also the result when "userLikedThis" is missing or JSON null in
     * the explicit-type item constructor.
     */
    private boolean mUserLikes;
    /**
     * Holds the source JSON; the item constructor stores the whole item here, so getSubType reads
     * that item's own "type" key.
     */
    private JSONObject mExtra;
    private String mMessageCount;
    private String mShortcutImage;
    /**
     * An int field, so it defaults to 0, which is ACTIVITY_TYPE_TEXT; a feed item that fails
     * before the type switch therefore reads as text.
     */
    private int mType;
    // if this item is an activity (in some cases) then the following
    // are the second party details.
    private String mOtherUserName;
    private String mOtherUserType;
    private String mOtherUserId;
    private String mOtherUserProfile;
    /**
     * Set only by the feed constructor, and only when the item has a "typedata" key.
     */
    private JSONObject mTypeData;
    /**
     * Set only by the placeholder constructor or its setter.
     */
    private String mMessageEmpty;
    private String mRatingScore;
    private String mRatingText;
    private String mEventName;
    /**
     * Cache for getSubType; constructors set it equal to mType, which getSubType treats as "not
     * computed yet".
     */
    private int mSubType;
    private String mBlogTitle;
    private String mBlogContent;
    /**
     * Filled only for "chatmessage" feed items that carry "extra_extra".
     */
    private JSONObject mShare2;
    /**
     * Filled only for "chatmessage" feed items that carry "extra_msg_content".
     */
    private String mContentBody;
    private String mUUID;


    /**
     * Server "type" strings; the feed constructor and getSubType map them to ACTIVITY_TYPE_*
     * codes, and "rating" becomes ACTIVITY_TYPE_REVIEW.
     */
    private static final String TYPE_VALUE_TEXT = "text";
    private static final String TYPE_VALUE_CHAT_MESSAGE = "chatmessage";
    private static final String TYPE_VALUE_MAP = "map";
    private static final String TYPE_VALUE_BUSINESS = "business";
    private static final String TYPE_VALUE_DEAL = "deal";
    private static final String TYPE_VALUE_REVIEW = "rating";
    private static final String TYPE_VALUE_EVENT = "event";
    private static final String TYPE_VALUE_PHOTO = "photo";
    private static final String TYPE_VALUE_BLOG = "bizblogpost";

    /**
     * No JSON mapping yields ACTIVITY_TYPE_MAP's neighbour EMPTY (8); that code reaches mType only
     * through a constructor argument or setType.
     */
    public static final int ACTIVITY_TYPE_TEXT = 0 ;
    public static final int ACTIVITY_TYPE_PHOTO = 1 ;
    public static final int ACTIVITY_TYPE_MAP = 2 ;
    public static final int ACTIVITY_TYPE_BUSINESS = 3 ;
    public static final int ACTIVITY_TYPE_DEAL= 4 ;
    public static final int ACTIVITY_TYPE_REVIEW = 5 ;
    public static final int ACTIVITY_TYPE_EVENT = 6 ;
    public static final int ACTIVITY_TYPE_BLOG = 7 ;
    public static final int ACTIVITY_TYPE_EMPTY = 8 ;

    // json mapping fields
    private static final String JSON_FIELD_NAME = "sender";
    private static final String JSON_FIELD_PHOTO = "sender_photo";
    private static final String JSON_FIELD_USER_TYPE = "sender_type";
    private static final String JSON_FIELD_SENDER_ID = "sender_id";
    private static final String JSON_FIELD_ID = "id";
    /**
     * Same key as JSON_FIELD_ID, so the feed constructor gives mChannelId and mId the same value.
     */
    private static final String JSON_FIELD_CHANNEL_ID = "id";
    private static final String JSON_FIELD_CHANNEL_NAME = "channel_name";
    private static final String JSON_FIELD_TYPE = "type";
    private static final String JSON_FIELD_TIMESTAMP = "created_at";
    private static final String JSON_FIELD_LIKE_COUNT = "likes";
    private static final String JSON_FIELD_TYPE_DATA = "typedata";
    private static final String JSON_FIELD_EXTRA = "extra";

    /**
     * Placeholder item that carries only a type code and a message; every other field stays null,
     * false or 0.
     */
    public ModelActivity (int type, String messageEmpty) {
        mType = type;
        mMessageEmpty = messageEmpty;
    }

    /**
     * User fields are assigned before the try, so they survive any parse failure in the
     * type-specific part.
     */
    public ModelActivity (int type, String userName, String userId, String userType, String userPicture, JSONObject theDetails) {
        // assign the common details.
        mUserName = userName;
        mUserProfile = userPicture;
        mUserType = userType;
        mUserId = userId;
        // now the specific details
        try {
            // mType is assigned only inside the handled cases, so any other code, such as DEAL or
            // EVENT, leaves mType at 0 (TEXT). Each get* throws on a missing key and skips the
            // rest of its case.
            switch (type) {
                case ACTIVITY_TYPE_TEXT:
                    mType = ACTIVITY_TYPE_TEXT;
                    Log.i ("september", "september check");
                    break;
                case ACTIVITY_TYPE_PHOTO:
                    mType = ACTIVITY_TYPE_PHOTO;
                    mUUID = theDetails.getString (JSON_KEY_UUID);
                    mExtra = theDetails;
                    mId = theDetails.getString("id");
                    mTimeStamp = theDetails.getString("timestamp");
                    mShortcutImage = theDetails.getString("verylargeImageURL");
                    mLikeCount = String.valueOf (theDetails.getInt("likes"));
                    mUserLikes = theDetails.getBoolean("userLikedThis");
                    mMessageCount = String.valueOf (theDetails.getInt("comment_count"));
                    mExtra = theDetails;
                    break;
                case ACTIVITY_TYPE_BUSINESS:
                    // The channel id comes from the nested "public_chat_stream" object; unlike the
                    // other cases here, "likes" is read as a string.
                    mChannelId = theDetails.getJSONObject ("public_chat_stream").getString("channel_id");
                    mTimeStamp = theDetails.getString("created_at");
                    mId = theDetails.getString("id");
                    mLikeCount = theDetails.getString("likes");
                    mExtra = theDetails;
                    mType = type;
                    mShortcutImage = theDetails.getString ("featured_photo");
                    mUUID = theDetails.getString (JSON_KEY_UUID);
                    break;
                case ACTIVITY_TYPE_REVIEW:
                    mType = ACTIVITY_TYPE_REVIEW;
                    mUUID = theDetails.getString (JSON_KEY_UUID);
                    mShortcutImage = theDetails.getString ("photo");
                    mRatingText =  theDetails.getString("review_text");
                    mRatingScore =  theDetails.getString("score");
                    mId = theDetails.getString ("review_id");
                    mShortcutImage = theDetails.getString ("photo");
                    mTimeStamp = theDetails.getString("created_at");
                    // For reviews the business name is kept in mEventName, so getSubEventName
                    // returns it.
                    mEventName = theDetails.getString("business_name");
                    mLikeCount = String.valueOf (theDetails.getInt("likes"));
                    mUserLikes = theDetails.getBoolean("userLikedThis");
                    mMessageCount = String.valueOf (theDetails.getInt("comment_count"));
                    mExtra = theDetails;
                    break;
                default:
                    break;
            }
            // For TEXT, mTimeStamp is still null here; the NullPointerException lands in the
            // generic catch and mDate stays null. The pattern needs a ".SSS" fraction, so a value
            // without milliseconds fails to parse. Parsing uses the device's default time zone.
            mTimeStamp = mTimeStamp.replace("Z", "");
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
            mDate = dateFormat.parse(mTimeStamp);

        } catch (Exception exc){
            exc.printStackTrace();
        }
    }

    /**
     * The declared JSONException never leaves this constructor, because every exception is caught
     * inside. Reads run in order, so a failure at the timestamp step leaves mId, mUserId and mType
     * unset, and mType then reads as 0 (TEXT).
     */
    public ModelActivity (JSONObject item) throws JSONException {
        try {
            // set user fields
            mUserName = item.getString(JSON_FIELD_NAME);
            mUserProfile = item.getString(JSON_FIELD_PHOTO);
            mUserType = item.getString(JSON_FIELD_USER_TYPE);
            if (item.has(JSON_FIELD_TYPE_DATA)) {
                mTypeData = item.getJSONObject(JSON_FIELD_TYPE_DATA);
            }

            if (item.has(JSON_FIELD_EXTRA)) {
                // "extra" is first read as a string so that an empty value is skipped; a non-empty
                // value that is not an object makes getJSONObject throw and aborts the rest.
                String test = item.getString(JSON_FIELD_EXTRA);
                if (test.length() > 0) {
                    mExtra = item.getJSONObject(JSON_FIELD_EXTRA);
                }
            }
            mChannelId = item.getString(JSON_FIELD_CHANNEL_ID);

            mTimeStamp = item.getString(JSON_FIELD_TIMESTAMP);
            mTimeStamp = mTimeStamp.replace("Z", "");
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
            mDate = dateFormat.parse(mTimeStamp);

            // set the strings
            mId = item.getString(JSON_FIELD_ID);
            mUserId = item.getString(JSON_FIELD_SENDER_ID);
            mLikeCount = item.getString(JSON_FIELD_LIKE_COUNT);
            mChannelId = item.getString(JSON_FIELD_CHANNEL_ID);

            String stringType = item.getString(JSON_FIELD_TYPE);

            // Unknown type strings fall to TEXT, and so does "chatmessage", which also keeps its
            // share and content extras.
            switch (stringType){
                case TYPE_VALUE_TEXT :
                    mType = ACTIVITY_TYPE_TEXT ;
                    break;
                case TYPE_VALUE_CHAT_MESSAGE :
                    mType = ACTIVITY_TYPE_TEXT ;
                    if (item.has("extra_extra")) {
                        mShare2 = item.getJSONObject ("extra_extra");
                    }
                    if (item.has("extra_msg_content")) {
                        mContentBody = item.getString ("extra_msg_content");
                    }
                    break;
                case TYPE_VALUE_PHOTO :
                    mType = ACTIVITY_TYPE_PHOTO ;
                    break;
                case TYPE_VALUE_MAP :
                    mType = ACTIVITY_TYPE_MAP ;
                    break;
                case TYPE_VALUE_BUSINESS :
                    mType = ACTIVITY_TYPE_BUSINESS;
                    break;
                case TYPE_VALUE_DEAL :
                    mType = ACTIVITY_TYPE_DEAL;
                    break;
                case TYPE_VALUE_REVIEW :
                    mType = ACTIVITY_TYPE_REVIEW;
                    break;
                case TYPE_VALUE_EVENT :
                    mType = ACTIVITY_TYPE_EVENT;
                    break;
                case TYPE_VALUE_BLOG :
                    mType = ACTIVITY_TYPE_BLOG;
                    break;
                default:
                    mType = ACTIVITY_TYPE_TEXT ;
                    Log.i ("test", "test");
                    break;
            }
            // Equal values mark the subtype as not yet derived for getSubType.
            mSubType = mType;
        } catch (Exception exc){
            Log.i ("---Discover stream", "format change, app needs update") ;
            exc.printStackTrace();
            Log.i ("---Discover stream", "format change, app needs update") ;
        }
    }

    /**
     * mType and mExtra are set before the try, so they survive failures. The "uuid" read comes
     * first, so an item without it leaves every other field unset, even for types that need
     * nothing more.
     */
    public ModelActivity (JSONObject item, int type) throws JSONException {
        // copy the type to this field for future reference
        mType = type;

        mExtra = item;

        try {
            mUUID = item.getString (JSON_KEY_UUID);

            // TEXT, BUSINESS and MAP read nothing beyond the uuid, so these items have no
            // timestamp or date.
            switch (type) {
                case ACTIVITY_TYPE_TEXT:
                    Log.i ("september", "september check");
                    break;
                case ACTIVITY_TYPE_PHOTO:
                    mUserName = item.getString("source_name");
                    mUserProfile = item.getString("source_profile");
                    mId = item.getString("id");
                    mTimeStamp = item.getString("timestamp");
                    mShortcutImage = item.getString("verylargeImageURL");
                    mMessageCount = item.getString("comment_count");
                    mLikeCount = item.getString("likes");
                    if (!item.isNull("userLikedThis")) {
                        mUserLikes = item.getBoolean("userLikedThis");
                    }
                    break;
                case ACTIVITY_TYPE_BUSINESS:
                case ACTIVITY_TYPE_MAP:
                    break;
                // For deals the timestamp comes from "start". The name prefers "business" over
                // "business_name"; if neither exists, getString throws and mUserName stays "".
                case ACTIVITY_TYPE_DEAL:
                    mId = item.getString("id");
                    mShortcutImage = item.getString("featured_photo");
                    mTimeStamp = item.getString("start");
                    mUserProfile = item.getString("business_photo");
                    mUserName = "";

                    if (item.has ("business")) {
                        mUserName = item.getString("business");
                    } else {
                        mUserName = item.getString ("business_name");
                    }
                    break;
                // Reviewer name and picture come from the nested "user" object, which may give the
                // picture as "photo_url" or "photo".
                case ACTIVITY_TYPE_REVIEW:
                    // fetch the details of the review
                    mId = item.getString("review_id");
                    mRatingScore = item.getString("score");
                    mRatingText = item.getString("review_text");

                    // get the details of the reviewer with this
                    JSONObject reviewer = item.getJSONObject ("user");
                    mUserName = reviewer.getString("name");
                    if (reviewer.has ("photo_url") ) {
                        mUserProfile = reviewer.getString("photo_url");
                    } else {
                        mUserProfile = reviewer.getString("photo");
                    }

                    // Get the reviewed photo.
                    if (!item.isNull ("photo_url")) {
                        mShortcutImage = item.getString("photo_url");
                    }
                    mTimeStamp = item.getString("created_at");
                    mMessageCount = item.getString("comment_count");
                    mLikeCount = item.getString("likes");
                    if (!item.isNull("userLikedThis")) {
                        mUserLikes = item.getBoolean("userLikedThis");
                    }

                    break;
                case ACTIVITY_TYPE_EVENT:
                    mTimeStamp = item.getString("created_at");
                    // Can be photo or photo_url depending on where needed.
                    if (item.has ("photo")) {
                        mShortcutImage = item.getString("photo");
                    } else {
                        mShortcutImage = item.getString("photo_url");
                    }
                    mEventName = item.getString("name");

                    mId = item.getString("id");

                    break;
                case ACTIVITY_TYPE_BLOG:
                    mTimeStamp = item.getString("date");
                    mShortcutImage = item.getString("photo");
                    mId = item.getString("id");

                    mBlogTitle = item.getString("title");
                    mBlogContent = item.getString("long_description");
                    break;
                // Codes outside the handled cases, such as ACTIVITY_TYPE_EMPTY, keep the given
                // mType and set nothing beyond the uuid.
                default:
                    Log.i ("--business details", "issues");
                    break;
            }

            // The null check lets types without a timestamp finish without an exception, leaving
            // mDate null.
            if (mTimeStamp != null) {
                mTimeStamp = mTimeStamp.replace("Z", "");
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
                mDate = dateFormat.parse(mTimeStamp);
            }
            mSubType = mType;
        } catch (Exception exc){
            Log.i ("---Discover stream", "business format change, app needs update") ;
            exc.printStackTrace();
            Log.i ("---Discover stream", "businessformat change, app needs update") ;
        }
    }


    public String getUserName() {
        return mUserName;
    }

    public void setUserName(String userName) {
        mUserName = userName;
    }

    public String getUserProfile() {
        return mUserProfile;
    }

    public void setUserProfile(String userProfile) {
        mUserProfile = userProfile;
    }

    public int getType() {
        return mType;
    }

    public void setType(int type) {
        mType = type;
    }

    public String getUserType() {
        return mUserType;
    }

    public void setUserType(String userType) {
        mUserType = userType;
    }

    public String getUserId() {
        return mUserId;
    }

    public void setUserId(String userId) {
        mUserId = userId;
    }

    public String getChannelId() {
        return mChannelId;
    }

    public void setChannelId(String channelId) {
        mChannelId = channelId;
    }

    public String getTimeStamp() {
        return mTimeStamp;
    }

    public void setTimeStamp(String timeStamp) {
        mTimeStamp = timeStamp;
    }

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public String getLikeCount() {
        return mLikeCount;
    }

    public void setLikeCount(String likeCount) {
        mLikeCount = likeCount;
    }

    public JSONObject getTypeData() {
        return mTypeData;
    }

    public void setTypeData(JSONObject typeData) {
        mTypeData = typeData;
    }

    public Date getDate() {
        return mDate;
    }

    public void setDate(Date date) {
        mDate = date;
    }

    /**
     * Returns the stored JSONObject itself, so changes made by the caller show up inside this
     * instance.
     */
    public JSONObject getExtra() {
        return mExtra;
    }

    public String getShortcutImage() {
        return mShortcutImage;
    }

    public String getSubRatingValue() {
        return mRatingScore;
    }

    public String getSubRatingText() {
        return mRatingText;
    }

    /**
     * Holds the event name for events, but the business name for reviews built by the
     * explicit-type constructor with user details.
     */
    public String getSubEventName() {
        return mEventName;
    }

    public String getSubBlogTitle() {
        return mBlogTitle;
    }

    public String getSubBlogContent() {
        return mBlogContent;
    }

    public String getUUID() {
        return mUUID;
    }

    public String getContentBody() {
        return mContentBody;
    }

    public JSONObject getShare2() {
        return mShare2;
    }

    /**
     * Returns 0 for non-text items or when mExtra is null. Otherwise it maps mExtra's "type" once
     * and caches the result. Example: a chatmessage whose extra has type "deal" gives 4 on the
     * first call, and later calls return 4 from the cache. An unrecognised type keeps mSubType
     * equal to mType and returns that value, 0, on every call.
     */
    public int getSubType() {

        if (mType != ModelActivity.ACTIVITY_TYPE_TEXT || getExtra() == null){
            return 0;
        }

        // already got the data.
        if (mSubType != mType) {
            return mSubType;
        }

        JSONObject jsonEmbedObject = getExtra();

        if (jsonEmbedObject.has( "type" )){
            try {
                String extractedActivityType = jsonEmbedObject.getString( "type" );
                if (extractedActivityType.equals( TYPE_VALUE_EVENT  )){
                    mSubType = ACTIVITY_TYPE_EVENT ;
                } else if (extractedActivityType.equals( TYPE_VALUE_DEAL  )){
                    mSubType = ACTIVITY_TYPE_DEAL ;
                } else if (extractedActivityType.equals( TYPE_VALUE_BLOG  )){
                    mSubType = ACTIVITY_TYPE_BLOG ;
                } else if (extractedActivityType.equals( TYPE_VALUE_REVIEW  )){
                    mSubType = ACTIVITY_TYPE_REVIEW ;
                } else if (extractedActivityType.equals( TYPE_VALUE_BUSINESS  )){
                    mSubType = ACTIVITY_TYPE_BUSINESS ;
                } else if (extractedActivityType.equals( TYPE_VALUE_PHOTO  )){
                    mSubType = ACTIVITY_TYPE_PHOTO ;
                }
                return mSubType;
            } catch (Exception ex){
                ex.printStackTrace();
            }
        }

        return 0;
    }

    public String getmMessageEmpty() {
        return mMessageEmpty;
    }

    public void setmMessageEmpty(String mMessageEmpty) {
        this.mMessageEmpty = mMessageEmpty;
    }

    public String getMessageCount () {
        return mMessageCount;
    }

    /**
     * Returns the same mLikeCount value as getLikeCount.
     */
    public String getLikes () {
        return mLikeCount;
    }

    /**
     * Stays false unless a constructor read "userLikedThis" successfully.
     */
    public boolean userLikes () {
        return mUserLikes;
    }
}
