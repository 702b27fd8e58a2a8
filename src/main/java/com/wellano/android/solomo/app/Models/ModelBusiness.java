/*
 * Holds one business record read from a server JSON object, keeping nearly every value as a raw
 * string, including the deals, ratings, photos, events and blogs collections, which are kept as
 * their JSON text. The JSON constructor fills the fields and, when both the deal and rating counts
 * were read, computes a content total. The Parcel constructor and writeToParcel move the same
 * fields through an Android Parcel in one fixed order, so a new field must be added at the same
 * position in both. The two feed builders parse the stored JSON text again on each call into lists
 * that the feed getters return; those lists stay null until the matching builder has run.
 */
package com.wellano.android.solomo.app.Models;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * DESC: Container for Business Data.
 *
 */
public class ModelBusiness implements Parcelable {
	/**
	 * These two key names are public, while every other key below is private to this class.
	 */
	public static final String JSON_FIELD_UUID			= "uuid";
	public static final String JSON_FIELD_RATINGS		= "ratings";
	//JSON field names of a business object.
	private static final String JSON_FIELD_POSTAL_CODE 	= "postalcode";
	private static final String JSON_FIELD_STATE 		= "state";
	private static final String JSON_FIELD_ADDRESS1		= "address1";
	private static final String JSON_FIELD_PHONE1		= "phone1";
	private static final String JSON_FIELD_CITY			= "city";
	private static final String JSON_FIELD_MI_ID		= "id";
	private static final String JSON_FIELD_DESCRIPTION	= "description";
	private static final String JSON_FIELD_BOROUGH		= "borough";
	private static final String JSON_FIELD_NAME			= "name";
	private static final String JSON_FIELD_HOURS		= "hours";
    private static final String JSON_FIELD_LISTING_ID   = "listing_id";
	private static final String JSON_FIELD_UPDATED_AT	= "updated_at";
	private static final String JSON_FIELD_LATITUDE		= "latitude";
	private static final String JSON_FIELD_LONGITUDE	= "longitude";
	private static final String JSON_FIELD_SUBCATEGORY	= "subcategory";
	private static final String JSON_FIELD_CATEGORY_STRING	= "category_string";
    private static final String JSON_FIELD_FEATURED_PHOTO = "featured_photo";
	/**
	 * These three keys are looked up in the first element of the photos array, not in the business
	 * object itself.
	 */
	private static final String JSON_FIELD_SMALL_PHOTO 	= "smallImageURL";
	private static final String JSON_FIELD_MEDIUM_PHOTO	= "mediumImageURL";
	private static final String JSON_FIELD_LARGE_PHOTO	= "largeImageURL";
	/**
	 * channel_id is read from inside the public_chat_stream object, not from the top level of the
	 * business object.
	 */
	private static final String JSON_FIELD_PUBLIC_CHAT_ID = "channel_id";
	private static final String JSON_FIELD_PUBLIC_CHAT_CONTAINER = "public_chat_stream";
	private static final String JSON_FIELD_FEATURED		= "featured";
	private static final String JSON_FIELD_CHAT_FEED	= "chat_feed";
	private static final String JSON_FIELD_URL			= "url";
	private static final String JSON_FIELD_CATEGORIES 	= "categories";
	private static final String JSON_FIELD_TAGS			= "raw_tags";
	private static final String JSON_FIELD_DEALS		= "deals";
	private static final String JSON_FIELD_DEAL_COUNT	= "deal_count";
    private static final String JSON_FIELD_VALID        = "valid";
    private static final String JSON_FIELD_RATING_AVERAGE    = "rating_average";
    private static final String JSON_FIELD_RATING_COUNT      = "rating_count";
	private static final String JSON_FIELD_PHOTOS		= "photos";
	private static final String JSON_FIELD_PUBLIC_LOBBY	= "public_lobby";
	private static final String JSON_FIELD_EVENTS		= "events";
	private static final String JSON_FIELD_BLOGS		= "blogs";

	//Internal ID for this object, -1 when not set
	private long mId;
	
	//Field members, storing any / all data fields of this Model
	private String mPostalCode, mState, mName,
                   mAddress1, mPhone1, mCity, mMiId,
                   mDescription, mBorough, mHours, mListingId,
                   mUpdatedAt, mLatitude, mLongitude, mFeaturedPhoto,
                   mSmallPhoto, mMediumPhoto, mLargePhoto, mChatStreamId,
                   mFeaturedFlag, mSubCategory, mChatFeed, mUrl,
                   mCategories, mCategoryString, mTags, mDeals, mValidFlag, mRatingAverage, mRatingCount,
                   mDealCount, mPhotos, mEvents, mBlogs, mUUID, mRatings;

    //Local search index of this set
    private int mLocalSearchIndex, mPublicLobbyFlag, mLocalOrder;

    /**
     * Search term and search time are set only through their setters; the JSON constructor leaves
     * them unset, but the parcel carries them.
     */
    private String mSearchTermUsed;
    private long mSearchTime;
    /**
     * Filled by defineTotalContent at the end of the JSON constructor only when both the deal
     * count and the rating count were read; otherwise it stays 0 until setTotalContent is called.
     */
    private int mTotalContent;

    //Distance b/w business coordinates and me
    private double mDistance;
	
	//Filtered feeds, built by the hack*Feed methods.
	private ArrayList<ModelChatMessage> mFilteredChatFeed;
    /**
     * Both lists are null until their builder runs, and each builder call replaces its list with a
     * new one rather than appending to the old one.
     */
    private ArrayList<ModelActivity> mFilteredActivityFeed;
	
	private final static String TAG 	= "ModelBusiness";
	
	//Public filter types
	public static final int ACTIVITY_FILTER_ALL 			= 0;
	/**
	 * The builders compare the mask with ==, so a section is selected only by exactly one of these
	 * values or by ACTIVITY_FILTER_ALL; a sum such as 3 (deals plus photos) matches no section.
	 */
	public static final int ACTIVITY_DEALS					= 1;
	public static final int ACTIVITY_PHOTOS					= 2;
	public static final int ACTIVITY_EVENTS					= 4;
	public static final int ACTIVITY_RATINGS                = 8;
	public static final int ACTIVITY_BLOGS					= 16;


	/**
	 * 
	 * DESC: describeContents()
	 * 
	 */
	@Override
	public int describeContents() {
		// Zero means the parcel holds no file descriptors or other special objects.
		return 0;
	}
	
	/**
	 * 
	 * DESC: write the current ModelBusiness to a package.
	 * 
	 */
	@Override
	public void writeToParcel(Parcel parcel, int arg1) {
		//Write variables in a simple order, matching the exact order of the Constructor below.
		parcel.writeLong(mId);
		// Strings, ints, longs and a double are interleaved in this sequence (mId first, three
		// ints after mUUID, then a long, an int and a double at the end), so the constructor must
		// use the matching read call at each position. The two filtered feed lists are not
		// written.
		parcel.writeString(mMiId);
		parcel.writeString(mName);
		parcel.writeString(mAddress1);
		parcel.writeString(mLatitude);
		parcel.writeString(mLongitude);
		parcel.writeString(mFeaturedPhoto);
		parcel.writeString(mFeaturedFlag);
		parcel.writeString(mRatingAverage);
		parcel.writeString(mRatingCount);
		parcel.writeString(mDealCount);
		parcel.writeString(mValidFlag);
		parcel.writeString(mListingId);
		parcel.writeString(mPostalCode);
		parcel.writeString(mState);
		parcel.writeString(mPhone1);
		parcel.writeString(mCity);
		parcel.writeString(mDescription);
		parcel.writeString(mBorough);
		parcel.writeString(mHours);
		parcel.writeString(mUpdatedAt);
		parcel.writeString(mSmallPhoto);
		parcel.writeString(mMediumPhoto);
		parcel.writeString(mLargePhoto);
		parcel.writeString(mChatStreamId);
		parcel.writeString(mSubCategory);
		parcel.writeString(mChatFeed);
		parcel.writeString(mUrl);
		parcel.writeString(mCategories);
		parcel.writeString(mCategoryString);
		parcel.writeString(mTags);
		parcel.writeString(mDeals);
		parcel.writeString(mBlogs);
		parcel.writeString(mUUID);
		// These three ints sit between string fields; moving one without moving its read in the
		// constructor shifts every later value.
		parcel.writeInt(mPublicLobbyFlag);
		parcel.writeInt(mLocalSearchIndex);
        parcel.writeInt(mLocalOrder);
		parcel.writeString(mPhotos);
		parcel.writeString(mEvents);
		parcel.writeString(mRatings);
		parcel.writeString(mSearchTermUsed);
		parcel.writeLong(mSearchTime);
        parcel.writeInt(mTotalContent);
		parcel.writeDouble(mDistance);
	}

	/**
	 * 
	 * DESC: ModelBusiness parcel constructor. Inflates the current object using the parcel stream
	 * 
	 */
	public ModelBusiness(Parcel parcel) {
		//Parcel input is sequential; requires same order as reading/writing the object to the queue. 
		mId = parcel.readLong();
		// Reads must mirror writeToParcel type by type and position by position; one mismatch
		// shifts every following field. The filtered feeds are not restored, so call a builder
		// again after unparceling.
		mMiId = parcel.readString();
		mName = parcel.readString();
		mAddress1 = parcel.readString();
		mLatitude = parcel.readString();
		mLongitude = parcel.readString();
		mFeaturedPhoto = parcel.readString();
		mFeaturedFlag = parcel.readString();
		mRatingAverage = parcel.readString();
		mRatingCount = parcel.readString();
		mDealCount = parcel.readString();
		mValidFlag = parcel.readString();
		mListingId = parcel.readString();
		mPostalCode = parcel.readString();
		mState = parcel.readString();
		mPhone1 = parcel.readString();
		mCity = parcel.readString();
		mDescription = parcel.readString();
		mBorough = parcel.readString();
		mHours = parcel.readString();
		mUpdatedAt = parcel.readString();
		mSmallPhoto = parcel.readString();
		mMediumPhoto = parcel.readString();
		mLargePhoto = parcel.readString();
		mChatStreamId = parcel.readString();
		mSubCategory = parcel.readString();
		mChatFeed = parcel.readString();
		mUrl = parcel.readString();
		mCategories = parcel.readString();
		mCategoryString = parcel.readString();
		mTags = parcel.readString();
		mDeals = parcel.readString();
		mBlogs = parcel.readString();
		mUUID = parcel.readString();
		mPublicLobbyFlag = parcel.readInt();
		mLocalSearchIndex = parcel.readInt();
        mLocalOrder = parcel.readInt();
		mPhotos = parcel.readString();
		mEvents = parcel.readString();
		mRatings = parcel.readString();
		mSearchTermUsed = parcel.readString();
		mSearchTime = parcel.readLong();
        mTotalContent = parcel.readInt();
		mDistance = parcel.readDouble();
	}
	
	/**
	 * 
	 * DESC: Default constructor
	 * 
	 */
	public ModelBusiness() {
		// Every String field stays null here, unlike the JSON constructor, which fills the
		// optional ones with empty strings; the content total and both feeds are also unset.
		mId = -1;
		mLocalSearchIndex = 0;
		mDistance = 0;
	}
	
	/**
	 * 
	 * DESC: Constructor, handles the parsing from a response JSONObject.
	 * 
	 */
	public ModelBusiness(JSONObject userObject) throws JSONException {
		//Set internal ID to -1 (invalid).
		mId = -1;
		//Parse user fields every instantiation.
		mMiId = userObject.getString(JSON_FIELD_MI_ID);
		// Fields read with getString and no has check are required: a missing key throws
		// JSONException out of the constructor. Android's org.json returns non-string values such
		// as numbers as their text.
		mName = userObject.getString(JSON_FIELD_NAME);
		mAddress1 = userObject.getString(JSON_FIELD_ADDRESS1);
		mLatitude = userObject.getString(JSON_FIELD_LATITUDE);
		mLongitude = userObject.getString(JSON_FIELD_LONGITUDE);
		mFeaturedPhoto = userObject.getString(JSON_FIELD_FEATURED_PHOTO);
		mFeaturedFlag = userObject.getString(JSON_FIELD_FEATURED);
		mRatingAverage = userObject.getString(JSON_FIELD_RATING_AVERAGE);
		mRatingCount = userObject.getString(JSON_FIELD_RATING_COUNT);
		// deal_count is optional and stays null when absent, and that null later keeps
		// defineTotalContent from running.
		if(userObject.has(JSON_FIELD_DEAL_COUNT))
			mDealCount = userObject.getString(JSON_FIELD_DEAL_COUNT);
        
        // listing_id and valid are required like the fields above.
        mListingId = userObject.getString(JSON_FIELD_LISTING_ID);
        mValidFlag = userObject.getString(JSON_FIELD_VALID);

		//Optional fields default to an empty string
		if(userObject.has(JSON_FIELD_POSTAL_CODE)) {
			mPostalCode = userObject.getString(JSON_FIELD_POSTAL_CODE);
		}
		else {
			mPostalCode = new String("");
		}
		if(userObject.has(JSON_FIELD_STATE)) {
			mState = userObject.getString(JSON_FIELD_STATE);
		}
		else {
			mState = new String("");
		}
		if(userObject.has(JSON_FIELD_PHONE1)) {
			mPhone1 = userObject.getString(JSON_FIELD_PHONE1);
		}
		else {
			mPhone1 = new String("");
		}
		if(userObject.has(JSON_FIELD_CITY)) {
			mCity = userObject.getString(JSON_FIELD_CITY);  
		}
		else {
			mCity = new String("");
		}
		// description is required, unlike the optional address fields around it.
		mDescription = userObject.getString(JSON_FIELD_DESCRIPTION);
		if(userObject.has(JSON_FIELD_BOROUGH)) {
			mBorough = userObject.getString(JSON_FIELD_BOROUGH);
		}
		else {
			mBorough = new String("");
		}
		if(userObject.has(JSON_FIELD_HOURS)) {
			mHours = userObject.getString(JSON_FIELD_HOURS);
		}
		else {
			mHours = new String("");
		}
		if(userObject.has(JSON_FIELD_UPDATED_AT)) {
			mUpdatedAt = userObject.getString(JSON_FIELD_UPDATED_AT);
		}
		else {
			mUpdatedAt = new String("");
		}
		if(userObject.has(JSON_FIELD_SUBCATEGORY)) {
			mSubCategory = userObject.getString(JSON_FIELD_SUBCATEGORY);
		}
		else {
			mSubCategory = new String("");
		}
		// category_string is required; the local order starts at 0 for every parsed business.
		mCategoryString = userObject.getString(JSON_FIELD_CATEGORY_STRING); 
		mLocalOrder = 0;
		
		//Parse the public chat stream id
		mChatStreamId = "";
		if(userObject.has(JSON_FIELD_PUBLIC_CHAT_CONTAINER)) {
			JSONObject tempChatStream = userObject.getJSONObject(JSON_FIELD_PUBLIC_CHAT_CONTAINER);
			if(tempChatStream.has(JSON_FIELD_PUBLIC_CHAT_ID)) {
				mChatStreamId = tempChatStream.getString(JSON_FIELD_PUBLIC_CHAT_ID);
			}
		}
		//Parse photos; small / medium / large photos come from the first entry
		if(userObject.has(JSON_FIELD_PHOTOS)) {
			JSONArray tempArray =  userObject.getJSONArray(JSON_FIELD_PHOTOS); 
			if(tempArray != null) {
				// The whole array is kept as JSON text, parsed again later by the feed builders
				// and by defineTotalContent.
				mPhotos = userObject.getString(JSON_FIELD_PHOTOS);
				// With an empty photos array the three size fields stay null; the featured-photo
				// fallback below applies only when the photos key is missing entirely.
				if(tempArray.length() > 0) {
					JSONObject tempObject = tempArray.getJSONObject(0);
					if(tempObject.has(JSON_FIELD_SMALL_PHOTO)) {
						mSmallPhoto = tempObject.getString(JSON_FIELD_SMALL_PHOTO);  
					}
					if(tempObject.has(JSON_FIELD_MEDIUM_PHOTO)) {
						mMediumPhoto = tempObject.getString(JSON_FIELD_MEDIUM_PHOTO); 
					}
					if(tempObject.has(JSON_FIELD_LARGE_PHOTO)) {
						mLargePhoto = tempObject.getString(JSON_FIELD_LARGE_PHOTO);
					}
				}
			}
		}
		else {
			// Without a photos key, all three sizes point to the featured photo, so callers still
			// get an image URL for any size.
			mSmallPhoto = mFeaturedPhoto;
			mMediumPhoto = mFeaturedPhoto;
			mLargePhoto = mFeaturedPhoto;
		}
		// The local search index starts at 0 for a parsed business.
		mLocalSearchIndex = 0;
		
		if(userObject.has(JSON_FIELD_URL)) {
			mUrl = userObject.getString(JSON_FIELD_URL);
		}
		else {
			mUrl = new String("");
		}
		
		if(userObject.has(JSON_FIELD_CHAT_FEED)) {
			mChatFeed = userObject.getString(JSON_FIELD_CHAT_FEED);
		}
		else {
			mChatFeed = new String("");
		}
		
		if(userObject.has(JSON_FIELD_TAGS)) {
			mTags = userObject.getString(JSON_FIELD_TAGS);
		}
		else {
			mTags = new String("");
		}
		
		// Unlike the fields above, categories, blogs, deals, events and ratings stay null when
		// absent; the feed builders check for that null to skip a section.
		if(userObject.has(JSON_FIELD_CATEGORIES)) {
			mCategories = userObject.getString(JSON_FIELD_CATEGORIES);
		}
		
		// uuid is required.
		mUUID = userObject.getString(JSON_FIELD_UUID);
		
		//Blogs
		if(userObject.has(JSON_FIELD_BLOGS)) {
			mBlogs = userObject.getString(JSON_FIELD_BLOGS);
		}
		
		//Deals
		if(userObject.has(JSON_FIELD_DEALS)) {
			mDeals = userObject.getString(JSON_FIELD_DEALS);
		}
		
		//Events
		if(userObject.has(JSON_FIELD_EVENTS)) {
			mEvents = userObject.getString(JSON_FIELD_EVENTS);
		}
		
		//Ratings
		if(userObject.has(JSON_FIELD_RATINGS)) {
			mRatings = userObject.getString(JSON_FIELD_RATINGS);
		}
		
		//Flag public lobby status
		if(userObject.getString(JSON_FIELD_PUBLIC_LOBBY).equals("false")) {
			mPublicLobbyFlag = 0;
		}
		else {
			mPublicLobbyFlag = 1;
		}
        
        //Define totalContent
        if(mDealCount != null && mRatingCount != null)
            this.defineTotalContent();
	}
    
    //Builds the activity feed for a single filter type
    public void hackV2ActivityFeed(int inputFilterMask) {
        // Each call builds a new list. With ACTIVITY_FILTER_ALL the sections are added in the
        // order deals, ratings, events, photos, blogs and the result is not sorted. Each element
        // becomes a ModelActivity tagged with its section's type.
        mFilteredActivityFeed = new ArrayList<ModelActivity>();
        
        // A parse failure in the ratings, events, photos or blogs section stops the remaining
        // sections, but items already added stay in the list; deals has its own inner catch, so a
        // deals failure does not stop the rest.
        try {

            //If "all" is set, or we have a deal obj
            if((inputFilterMask == ACTIVITY_FILTER_ALL || inputFilterMask == ACTIVITY_DEALS) && mDeals != null) {
                try {
                    // Deals text containing this exact substring is treated as an empty container:
                    // it is parsed as an object only and adds nothing. The match depends on exact
                    // spacing, so text such as "count": 0 with a space falls through to the array
                    // parse, which throws on an object and is caught below, leaving no deals.
                    if(mDeals.contains("\"count\":0,\"deal_array\":[]")) {
                        //Empty deal container, only parsed
                        new JSONObject(mDeals);
                    }
                    else {
                        // Any other deals text must be a bare JSON array of deal objects.
                        JSONArray dealJSONArray = new JSONArray(mDeals);
                 
                        for(int i = 0; i < dealJSONArray.length(); i++) {
                            // Logs each deal object at info level before converting it.
                            Log.i("MODEL Business", "deals: " + dealJSONArray.getJSONObject(i));
                            ModelActivity chatPost = new ModelActivity(dealJSONArray.getJSONObject(i), ModelActivity.ACTIVITY_TYPE_DEAL);
                            this.mFilteredActivityFeed.add(chatPost);
                        }
                    }
                } catch(JSONException e) {
                    e.printStackTrace();
                }
            }
                
            //If "all" is set, or we have a rating obj
            if((inputFilterMask == ACTIVITY_FILTER_ALL || inputFilterMask == ACTIVITY_RATINGS) && mRatings != null) {
                JSONArray dealJSONArray;
                // Logs the entire ratings text at info level; with a null check already passed,
                // the string is non-null here.
                Log.i("MODEL BUSINESS", mRatings);
                // Ratings accept two shapes: an object with a rating_array key, or a bare array.
                // The shape is chosen by searching the text for the quoted key.
                if(mRatings.contains("\"rating_array\"")) {
                    
                    JSONObject dealJSONObject = new JSONObject(mRatings);
                    dealJSONArray = dealJSONObject.getJSONArray("rating_array");
                }
                else {
                    dealJSONArray = new JSONArray(mRatings);
                }
                
                for(int i = 0; i < dealJSONArray.length(); i++) {
                    Log.i("MODEL Business", "ratings: " + dealJSONArray.getJSONObject(i));
                    ModelActivity chatPost = new ModelActivity(dealJSONArray.getJSONObject(i), ModelActivity.ACTIVITY_TYPE_REVIEW);
                    this.mFilteredActivityFeed.add(chatPost);
                }
            }
                
            //If "all" is set, or we have a event obj
            if((inputFilterMask == ACTIVITY_FILTER_ALL || inputFilterMask == ACTIVITY_EVENTS) && mEvents != null) {
                // Events, photos and blogs must each be a bare JSON array; getJSONObject(i) throws
                // if an element is not an object, which ends the whole build.
                JSONArray dealJSONArray = new JSONArray(mEvents);
                 
                for(int i = 0; i < dealJSONArray.length(); i++) {
                    Log.i("MODEL Business", "events: " + dealJSONArray.getJSONObject(i));
                    ModelActivity chatPost = new ModelActivity(dealJSONArray.getJSONObject(i), ModelActivity.ACTIVITY_TYPE_EVENT);
                    this.mFilteredActivityFeed.add(chatPost);
                }
            }
                
            //If "all" is set, or we have a photo obj
            if((inputFilterMask == ACTIVITY_FILTER_ALL || inputFilterMask == ACTIVITY_PHOTOS) && mPhotos != null) {
                // Photos is the same array text the constructor stored from the photos key.
                JSONArray dealJSONArray = new JSONArray(mPhotos);
                 
                for(int i = 0; i < dealJSONArray.length(); i++) {
                    Log.i("MODEL Business", "photos: " + dealJSONArray.getJSONObject(i));
                    ModelActivity chatPost = new ModelActivity(dealJSONArray.getJSONObject(i), ModelActivity.ACTIVITY_TYPE_PHOTO);
                    this.mFilteredActivityFeed.add(chatPost);
                }
            }
                
            //If "all" is set, or we have a blogs obj
            if((inputFilterMask == ACTIVITY_FILTER_ALL || inputFilterMask == ACTIVITY_BLOGS) && mBlogs != null) {
                // Blogs are the last section, so a failure here loses nothing already added.
                JSONArray dealJSONArray = new JSONArray(mBlogs);
                 
                for(int i = 0; i < dealJSONArray.length(); i++) {
                    Log.i("MODEL Business", "blogs: " + dealJSONArray.getJSONObject(i));
                    ModelActivity chatPost = new ModelActivity(dealJSONArray.getJSONObject(i), ModelActivity.ACTIVITY_TYPE_BLOG);
                    this.mFilteredActivityFeed.add(chatPost);
                }
            }

            
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Sums the server-side deal and rating counts with the lengths of the photo, event and blog
     * arrays. For example, 2 deals, 3 ratings, 4 photos, 1 event and 0 blogs give 10. On a
     * missing array or a parse error the total is stored as 0.
     */
    private void defineTotalContent() {
        int totalContent = 0;
        try {
            
            //Parse out content data
            JSONArray photoArray = new JSONArray(mPhotos);
            JSONArray eventArray = new JSONArray(mEvents);
            JSONArray blogArray = new JSONArray(mBlogs);
            // Integer.valueOf throws NumberFormatException on text such as "" or "3.0"; the
            // generic catch below also handles that.
            int ratings = Integer.valueOf(mRatingCount);    //Count is from server
            int deals = Integer.valueOf(mDealCount);
        
            totalContent = deals + ratings + photoArray.length() + eventArray.length() + blogArray.length();
          

        } catch(Exception e) {
            e.printStackTrace();
        }
        // Assigned outside the try, so a failure stores 0 and overwrites any earlier total.
        this.mTotalContent = totalContent;
    }
	
	/**
	 * 
	 * DESC: Builds the filtered internal chatfeed for a single filter type, newest first
	 * 
	 */
	@SuppressWarnings("deprecation")
	public void hackActivityFeedDeprecated(int inputFilterMask) {
		// Each element is passed to ModelChatMessage both as an object and as its text, with a
		// first argument that differs by section; if the message's share field 5 is set, it is
		// parsed as a JSON object and attached. The result is sorted by server timestamp.
		mFilteredChatFeed = new ArrayList<ModelChatMessage>();
		
		// The sort is inside this try, so a failure in any section leaves a partial, unsorted
		// list.
		try {

			//If "all" is set, or we have a deal obj
			if((inputFilterMask == ACTIVITY_FILTER_ALL || inputFilterMask == ACTIVITY_DEALS) && mDeals != null) {
				JSONArray dealJSONArray = new JSONArray(mDeals);
				 
				for(int i = 0; i < dealJSONArray.length(); i++) {
					ModelChatMessage chatPost = new ModelChatMessage(2,
						dealJSONArray.getJSONObject(i), dealJSONArray.getString(i));
					// Share field 5 must hold JSON object text; a parse failure goes to the outer
					// catch and stops the build.
					if(chatPost.getShareField5() != null) {
						chatPost.setJSONShare(new JSONObject(chatPost.getShareField5()));
					}
					this.mFilteredChatFeed.add(chatPost);
				}
			}
				
			//If "all" is set, or we have a rating obj
			if((inputFilterMask == ACTIVITY_FILTER_ALL || inputFilterMask == ACTIVITY_RATINGS) && mRatings != null) {
				// Unlike the newer builder, ratings here must be a bare array; the object shape
				// with rating_array makes this parse throw.
				JSONArray dealJSONArray = new JSONArray(mRatings);
				 
				for(int i = 0; i < dealJSONArray.length(); i++) {
					ModelChatMessage chatPost = new ModelChatMessage(5,
						dealJSONArray.getJSONObject(i), dealJSONArray.getString(i));
					if(chatPost.getShareField5() != null) {
						chatPost.setJSONShare(new JSONObject(chatPost.getShareField5()));
					}
					this.mFilteredChatFeed.add(chatPost);
				}
			}
				
			//If "all" is set, or we have a event obj
			if((inputFilterMask == ACTIVITY_FILTER_ALL || inputFilterMask == ACTIVITY_EVENTS) && mEvents != null) {
				JSONArray dealJSONArray = new JSONArray(mEvents);
				 
				for(int i = 0; i < dealJSONArray.length(); i++) {
					ModelChatMessage chatPost = new ModelChatMessage(4,
						dealJSONArray.getJSONObject(i), dealJSONArray.getString(i));
					if(chatPost.getShareField5() != null) {
						chatPost.setJSONShare(new JSONObject(chatPost.getShareField5()));
					}
					this.mFilteredChatFeed.add(chatPost);
				}
			}
				
			//If "all" is set, or we have a photo obj
			if((inputFilterMask == ACTIVITY_FILTER_ALL || inputFilterMask == ACTIVITY_PHOTOS) && mPhotos != null) {
				JSONArray dealJSONArray = new JSONArray(mPhotos);
				 
				for(int i = 0; i < dealJSONArray.length(); i++) {
					ModelChatMessage chatPost = new ModelChatMessage(1,
						dealJSONArray.getJSONObject(i), dealJSONArray.getString(i));
					if(chatPost.getShareField5() != null) {
						chatPost.setJSONShare(new JSONObject(chatPost.getShareField5()));
					}
					this.mFilteredChatFeed.add(chatPost);
				}
			}
				
			//If "all" is set, or we have a blogs obj
			if((inputFilterMask == ACTIVITY_FILTER_ALL || inputFilterMask == ACTIVITY_BLOGS) && mBlogs != null) {
				JSONArray dealJSONArray = new JSONArray(mBlogs);
				 
				for(int i = 0; i < dealJSONArray.length(); i++) {
					ModelChatMessage chatPost = new ModelChatMessage(8,
						dealJSONArray.getJSONObject(i), dealJSONArray.getString(i));
					if(chatPost.getShareField5() != null) {
						chatPost.setJSONShare(new JSONObject(chatPost.getShareField5()));
					}
					this.mFilteredChatFeed.add(chatPost);
				}
			}
			
			// Sorts newest first: the comparator returns 1 when o1 is older, so timestamps 100,
			// 300, 200 end up as 300, 200, 100. Collections.sort is stable, so equal timestamps
			// keep their section order.
			if(mFilteredChatFeed.size() > 0) {
				class CustomComparator implements Comparator<ModelChatMessage> 
				{
				    public int compare(ModelChatMessage o1, ModelChatMessage o2) 
				    {
				    	if(o1.getServerTimeStamp() < o2.getServerTimeStamp()) {
				    		return 1;
				    	}
				    	else if(o1.getServerTimeStamp() > o2.getServerTimeStamp()) {
				    		return -1;
				    	}
				    	return 0;
				    }
				}
				Collections.sort(mFilteredChatFeed, 
						         new CustomComparator());
			}
			
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 
	 * DESC: Debug object name overload for printables / outputs
	 * 
	 */
	public String toString() {
		// Returns null for an object from the default constructor, since the name is never set
		// there.
		return mName;
	}
	
	/**
	 * Android locates this static field by the name CREATOR to rebuild objects from a parcel.
	 */
	@SuppressWarnings("rawtypes")
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		  public ModelBusiness createFromParcel(Parcel inputParcel) {
	          // Delegates to the parcel constructor, which reads fields in writeToParcel's order.
	          return new ModelBusiness(inputParcel); 
	      }
	      
	      public ModelBusiness[] newArray(int size) {
	          // Returns an array of nulls sized for the framework to fill.
	          return new ModelBusiness[size];
	      }
	};

	//---------------------------SETTERS/GETTERS------------------------------//

	public String getPostalCode() {
		return mPostalCode;
	}

	public void setPostalCode(String mPostalCode) {
		this.mPostalCode = mPostalCode;
	}

	public String getState() {
		return mState;
	}

	public void setState(String mState) {
		this.mState = mState;
	}

	public String getPhone1() {
		return mPhone1;
	}

	public void setPhone1(String mPhone1) {
		this.mPhone1 = mPhone1;
	}

	public String getCity() {
		return mCity;
	}

	public void setCity(String mCity) {
		this.mCity = mCity;
	}

	public String getDescription() {
		return mDescription;
	}

	public void setDescription(String mDescription) {
		this.mDescription = mDescription;
	}

	public String getBorough() {
		return mBorough;
	}

	public void setBorough(String mBorough) {
		this.mBorough = mBorough;
	}

	public String getHours() {
		return mHours;
	}

	public void setHours(String mHours) {
		this.mHours = mHours;
	}

	public String getUpdatedAt() {
		return mUpdatedAt;
	}

	public void setUpdatedAt(String mUpdatedAt) {
		this.mUpdatedAt = mUpdatedAt;
	}

	/**
	 * May be null when the photos array was empty or its first element lacked the key.
	 */
	public String getSmallPhoto() {
		return mSmallPhoto;
	}

	public void setSmallPhoto(String mSmallPhoto) {
		this.mSmallPhoto = mSmallPhoto;
	}

	public String getMediumPhoto() {
		return mMediumPhoto;
	}

	public void setMediumPhoto(String mMediumPhoto) {
		this.mMediumPhoto = mMediumPhoto;
	}

	public String getLargePhoto() {
		return mLargePhoto;
	}

	public void setLargePhoto(String mLargePhoto) {
		this.mLargePhoto = mLargePhoto;
	}

	public String getListingId() {
		return mListingId;
	}

	public void setListingId(String mListingId) {
		this.mListingId = mListingId;
	}

	/**
	 * Stays -1 from the JSON and default constructors until setId is called.
	 */
	public long getId() {
		return mId;
	}

	public void setId(long mId) {
		this.mId = mId;
	}

	public String getName() {
		return mName;
	}

	public void setName(String mName) {
		this.mName = mName;
	}

	public String getAddress1() {
		return mAddress1;
	}

	public void setAddress1(String mAddress1) {
		this.mAddress1 = mAddress1;
	}

	public String getLatitude() {
		return mLatitude;
	}

	public void setLatitude(String mLatitude) {
		this.mLatitude = mLatitude;
	}

	public String getLongitude() {
		return mLongitude;
	}

	public void setLongitude(String mLongitude) {
		this.mLongitude = mLongitude;
	}

	public String getFeaturedPhoto() {
		return mFeaturedPhoto;
	}

	public void setFeaturedPhoto(String mFeaturedPhoto) {
		this.mFeaturedPhoto = mFeaturedPhoto;
	}

	public String getFeaturedFlag() {
		return mFeaturedFlag;
	}

	public void setFeaturedFlag(String mFeaturedFlag) {
		this.mFeaturedFlag = mFeaturedFlag;
	}

	public String getRatingAverage() {
		return mRatingAverage;
	}

	public void setRatingAverage(String mRatingAverage) {
		this.mRatingAverage = mRatingAverage;
	}

	public String getRatingCount() {
		return mRatingCount;
	}

	/**
	 * Changing this does not recompute the content total; call setTotalContent if it must agree.
	 */
	public void setRatingCount(String mRatingCount) {
		this.mRatingCount = mRatingCount;
	}

	/**
	 * Null when deal_count was absent from the JSON or for a default-constructed object.
	 */
	public String getDealCount() {
		return mDealCount;
	}

	/**
	 * Like setRatingCount, this leaves the stored content total unchanged.
	 */
	public void setDealCount(String mDealCount) {
		this.mDealCount = mDealCount;
	}

	public String getValidFlag() {
		return mValidFlag;
	}

	public void setValidFlag(String mValidFlag) {
		this.mValidFlag = mValidFlag;
	}
    
    public String getMiId() {
        return mMiId;
    }
    
    public void setMiId(String miId) {
        this.mMiId = miId;
    }

	public String getChatStreamId() {
		return mChatStreamId;
	}

	public void setChatStreamId(String chatStreamId) {
		this.mChatStreamId = chatStreamId;
	}

	public String getSubCategory() {
		return mSubCategory;
	}

	public void setSubCategory(String subCategory) {
		this.mSubCategory = subCategory;
	}

	/**
	 * Starts at 0 from both non-parcel constructors.
	 */
	public int getLocalSearchIndex() {
		return mLocalSearchIndex;
	}

	public void setLocalSearchIndex(int localSearchIndex) {
		this.mLocalSearchIndex = localSearchIndex;
	}

	public int getLocalOrder() {
		return mLocalOrder;
	}

	public void setLocalOrder(int localOrder) {
		this.mLocalOrder = localOrder;
	}

	/**
	 * Empty string when the chat_feed key was absent; this class stores the text without parsing
	 * it.
	 */
	public String getChatFeed() {
		return mChatFeed;
	}

	public void setChatFeed(String chatFeed) {
		this.mChatFeed = chatFeed;
	}

	public String getUrl() {
		return mUrl;
	}

	public void setUrl(String url) {
		this.mUrl = url;
	}

	public String getCategoryString() {
		return mCategoryString;
	}

	public void setCategoryString(String categoryString) {
		this.mCategoryString = categoryString;
	}

	/**
	 * Null, not empty, when the categories key was absent, unlike the chat feed and tags.
	 */
	public String getCategories() {
		return mCategories;
	}

	public void setCategories(String categories) {
		this.mCategories = categories;
	}

	public String getTags() {
		return mTags;
	}

	public void setTags(String tags) {
		this.mTags = tags;
	}
	
	/**
	 * The JSON constructor yields only 0 or 1, but the setter accepts any int.
	 */
	public int getPublicLobbyFlag() {
		return mPublicLobbyFlag;
	}
	
	public void setPublicLobbyFlag(int flag) {
		this.mPublicLobbyFlag = flag;
	}
	
	public String getDeals() {
		return mDeals;
	}
	
	/**
	 * The feed builders read this text on their next call; the content total is not updated.
	 */
	public void setDeals(String deals) {
		this.mDeals = deals;
	}
	
	public String getPhotos() {
		return mPhotos;
	}
	
	public void setPhotos(String photos) {
		this.mPhotos = photos;
	}
	
	public String getEvents() {
		return mEvents;
	}
	
	public void setEvents(String events) {
		this.mEvents = events;
	}
    
    /**
     * Required in the JSON, so a parsed business always has it; null only for a
     * default-constructed object.
     */
    public String getUUID() {
        return this.mUUID;
    }
    
    public void setUUID(String inputUUID) {
        this.mUUID = inputUUID;
    }
	
	/**
	 * Holds either an object with rating_array or a bare array; only hackV2ActivityFeed accepts
	 * both shapes.
	 */
	public String getRatings() {
		return mRatings;
	}
	
	public void setRatings(String ratings) {
		this.mRatings = ratings;
	}

	public String getSearchTermUsed() {
		return mSearchTermUsed;
	}

	public void setSearchTermUsed(String searchTermUsed) {
		this.mSearchTermUsed = searchTermUsed;
	}

	/**
	 * Zero unless set, since no constructor other than the parcel one assigns it.
	 */
	public long getSearchTime() {
		return mSearchTime;
	}

	public void setSearchTime(long searchTime) {
		mSearchTime = searchTime;
	}

	public String getBlogs() {
		return mBlogs;
	}

	public void setBlogs(String blogs) {
		this.mBlogs = blogs;
	}
	
	/**
	 * Null until hackActivityFeedDeprecated has run; it returns the stored list itself, not a
	 * copy.
	 */
	public ArrayList<ModelChatMessage> getHackFeed() {
		return this.mFilteredChatFeed;
	}
    
    /**
     * Null until hackV2ActivityFeed has run; later builder calls replace the list rather than
     * changing this one.
     */
    public ArrayList<ModelActivity> getActivityFeed() {
        return this.mFilteredActivityFeed;
    }
	
    /**
     * Returns 0 when either count was missing at parse time or parsing failed in
     * defineTotalContent.
     */
    public int getTotalContent() {
        return this.mTotalContent;
    }
	/**
	 * Zero unless set through the setter or restored from a parcel.
	 */
	public double getmDistance() {
		return mDistance;
	}

	public void setmDistance(double mDistance) {
		this.mDistance = mDistance;
	}

	/**
	 * Overrides the value computed during parsing; the new value is carried through parceling.
	 */
	public void setTotalContent(int mTotalContent) {
		this.mTotalContent = mTotalContent;
	}

	
}
