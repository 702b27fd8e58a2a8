/*
 * Holds one experience listing built from a server JSON object, using one of three constructors: a
 * short list form, a detail form, and a detail form that also takes review data from the caller.
 * Each JSON constructor reads its keys in a fixed order inside a single try block. On the first
 * failing key the exception is printed and swallowed, so the caller still gets an object, with
 * only the fields read before that key filled. Only nine fields cross a Parcel, and writeToParcel
 * and the Parcel constructor must keep the same order. Getters and setters expose most fields.
 */
package com.wellano.android.solomo.app.Models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class ModelExperience implements Parcelable {

    /**
     * JSON key strings read by the constructors; some constant names differ from their keys, e.g.
     * JSON_KEY_NAME reads "title" and JSON_KEY_LIKES reads "likes".
     */
    private static final String JSON_KEY_ID = "id";
    private static final String JSON_KEY_NAME = "title";
    private static final String JSON_KEY_PRICE = "price";
    private static final String JSON_KEY_COVER = "cover";
    private static final String JSON_KEY_PHOTOS = "photos";
    private static final String JSON_KEY_CATEGORIES = "categories";
    private static final String JSON_KEY_SUBTITLE = "sub_title";
    private static final String JSON_KEY_HOST = "host_description";
    private static final String JSON_KEY_ACTIVITY = "activity_description";
    private static final String JSON_KEY_WHERE = "where_description";
    private static final String JSON_KEY_AMENITIES = "amenities_description";
    private static final String JSON_KEY_NOTES = "notes";
    private static final String JSON_KEY_REQUIREMENTS = "guest_requirements";
    private static final String JSON_KEY_CANCELATION = "cancellation_policy";
    private static final String JSON_KEY_GUESTS = "max_guests_per_booking";
    private static final String JSON_KEY_DURATION = "duration_in_minutes";
    private static final String JSON_KEY_PRIVACY = "privacy_policy";
    private static final String JSON_KEY_LATITUDE = "lat";
    private static final String JSON_KEY_LONGITUDE = "lng";
    private static final String JSON_KEY_REVIEW_COUNT = "reviews_count";
    private static final String JSON_KEY_REVIEW = "first_review";
    private static final String JSON_KEY_LIKES = "likes";
    private static final String JSON_KEY_MIN_GUESTS = "min_guests_per_booking";
    private static final String JSON_KEY_WHEN = "schedules";
    private static final String JSON_KEY_TYPE = "experience_type";
    private static final String JSON_KEY_VIDEO = "video_url";
    private static final String JSON_KEY_BLOG = "blog_url";
    private static final String JSON_KEY_CITY = "city";
    private static final String JSON_KEY_STATE = "state";
    private static final String JSON_KEY_COUNTRY = "country";


    private int mId;
    private String mName;
    private double mPrice;
    private String mCover;
    private String[] mPhotos;
    private int[] mCategories;
    private String mSubTitle;
    private String mHost;
    private String mActivity;
    private String mWhere;
    private String mAmenities;
    private String mNotes;
    private String mRequirements;
    private String mCancelation;
    private int mGuests;
    private int mMinGuests;
    private int mDuration;
    private String mPrivacy;
    /**
     * Read from "lng" and "lat" only by the two detail forms, so the list form leaves both at 0.0;
     * both travel through the parcel.
     */
    private double longitude;
    private double latitude;
    /**
     * Text of the "schedules" value, left null when the key is absent.
     */
    private String when;
    /**
     * Zero in the detail form; the review form takes it from the caller.
     */
    private int reviewCount;
    private ModelReview review;
    /**
     * Only the list form reads this from JSON, and it may replace a zero with a random value.
     */
    private int likePercentage;
    private String type;
    private String video;
    private String blog;
    private String mCity;
    private String mState;
    private String mCountry;

    /**
     * List form: reads id, title, price, cover, activity, likes, type, photos and categories in
     * that order. A missing key stops the sequence there, e.g. no "likes" leaves mPhotos and
     * mCategories null.
     */
    public ModelExperience(JSONObject data) {
        try {
            mId = data.getInt(JSON_KEY_ID);
            mName = data.getString(JSON_KEY_NAME);
            mPrice = data.getDouble(JSON_KEY_PRICE);
            mCover = data.getString(JSON_KEY_COVER);
            mActivity = data.getString(JSON_KEY_ACTIVITY);
            likePercentage = data.getInt(JSON_KEY_LIKES);
            // Default used when the JSON has no "experience_type" key.
            type = "general";
            if (data.has(JSON_KEY_TYPE)) {
                type = data.getString(JSON_KEY_TYPE);
            }
            // A zero like count becomes 85 plus nextInt(13), which is 0..12, so the result is
            // 85..97. Each construction draws again, so the same listing can show different
            // numbers.
            if (likePercentage == 0) {
                Random random = new Random();
                likePercentage = 85 + random.nextInt(13);
            }
            // Both arrays are sized from the JSON lengths, so an empty JSON array yields a
            // zero-length array rather than null.
            JSONArray photos = data.getJSONArray(JSON_KEY_PHOTOS);
            JSONArray categories = data.getJSONArray(JSON_KEY_CATEGORIES);
            mPhotos = new String[photos.length()];
            mCategories = new int[categories.length()];
            for (int k = 0; k < photos.length(); k++) {
                mPhotos[k] = photos.getString(k);
            }
            for (int k = 0; k < categories.length(); k++) {
                mCategories[k] = categories.getInt(k);
            }
        } catch (Exception e) {
            // The exception is only printed; fields after the failing key keep their defaults of
            // null, 0 or 0.0.
            e.printStackTrace();
        }

    }

    /**
     * Detail form: reads the list fields except likes, then the description texts, guest limits,
     * duration, links, coordinates and schedule. likePercentage stays 0 here, with no random fill.
     */
    public ModelExperience(JSONObject data, boolean complete) {
        try {
            mId = data.getInt(JSON_KEY_ID);
            mName = data.getString(JSON_KEY_NAME);
            mPrice = data.getDouble(JSON_KEY_PRICE);
            mCover = data.getString(JSON_KEY_COVER);
            JSONArray photos = data.getJSONArray(JSON_KEY_PHOTOS);
            JSONArray categories = data.getJSONArray(JSON_KEY_CATEGORIES);
            mPhotos = new String[photos.length()];
            mCategories = new int[categories.length()];
            for (int k = 0; k < photos.length(); k++) {
                mPhotos[k] = photos.getString(k);
            }
            for (int k = 0; k < categories.length(); k++) {
                mCategories[k] = categories.getInt(k);
            }
            // These reads follow the arrays, so a missing "sub_title" leaves photos and categories
            // filled but every later text, count and coordinate unset.
            mSubTitle = data.getString(JSON_KEY_SUBTITLE);
            mHost = data.getString(JSON_KEY_HOST);
            mActivity = data.getString(JSON_KEY_ACTIVITY);
            mWhere = data.getString(JSON_KEY_WHERE);
            mAmenities = data.getString(JSON_KEY_AMENITIES);
            mNotes = data.getString(JSON_KEY_NOTES);
            mRequirements = data.getString(JSON_KEY_REQUIREMENTS);
            mCancelation = data.getString(JSON_KEY_CANCELATION);
            mGuests = data.getInt(JSON_KEY_GUESTS);
            mMinGuests = data.getInt(JSON_KEY_MIN_GUESTS);
            mDuration = data.getInt(JSON_KEY_DURATION);
            mPrivacy = data.getString(JSON_KEY_PRIVACY);
            type = "general";
            if (data.has(JSON_KEY_TYPE)) {
                type = data.getString(JSON_KEY_TYPE);
            }
            // The literal text "null" is how an absent URL arrives through getString. Only the
            // part after the first "v=" is kept, e.g. "...watch?v=abc" gives "abc". An empty
            // string or a URL without "v=" leaves the video unset and parsing continues.
            if (data.has(JSON_KEY_VIDEO)) {
                String videoURL = data.getString(JSON_KEY_VIDEO);
                if (!videoURL.equals("null")) {
                    String[] videoParts = videoURL.split("v=");
                    if (videoParts.length > 1) {
                        video = videoParts[1];
                    }
                }
            }
            if (data.has(JSON_KEY_BLOG)) {
                String blogURL = data.getString(JSON_KEY_BLOG);
                if (!blogURL.equals("null")) {
                    blog = blogURL;
                }
            }
            // getDouble requires both coordinates; if either is missing, the schedule read and the
            // reviewCount assignment below are skipped.
            latitude = data.getDouble(JSON_KEY_LATITUDE);
            longitude = data.getDouble(JSON_KEY_LONGITUDE);
            if (data.has(JSON_KEY_WHEN)) {
                when = data.getString(JSON_KEY_WHEN);
            }

            reviewCount = 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Full form with review data supplied by the caller. Unlike the detail form, empty blog
     * strings are skipped instead of being stored.
     */
    public ModelExperience(JSONObject data, JSONObject review, int reviewCount, int likePercentage) {
        // Same parsing order as the detail form. The caller's review values are assigned only
        // after every required JSON key has parsed, so a failure leaves reviewCount and
        // likePercentage at 0 and review null.
        try {
            mId = data.getInt(JSON_KEY_ID);
            mName = data.getString(JSON_KEY_NAME);
            mPrice = data.getDouble(JSON_KEY_PRICE);
            mCover = data.getString(JSON_KEY_COVER);
            JSONArray photos = data.getJSONArray(JSON_KEY_PHOTOS);
            JSONArray categories = data.getJSONArray(JSON_KEY_CATEGORIES);
            mPhotos = new String[photos.length()];
            mCategories = new int[categories.length()];
            for (int k = 0; k < photos.length(); k++) {
                mPhotos[k] = photos.getString(k);
            }
            for (int k = 0; k < categories.length(); k++) {
                mCategories[k] = categories.getInt(k);
            }
            mSubTitle = data.getString(JSON_KEY_SUBTITLE);
            mHost = data.getString(JSON_KEY_HOST);
            mActivity = data.getString(JSON_KEY_ACTIVITY);
            mWhere = data.getString(JSON_KEY_WHERE);
            mAmenities = data.getString(JSON_KEY_AMENITIES);
            mNotes = data.getString(JSON_KEY_NOTES);
            mRequirements = data.getString(JSON_KEY_REQUIREMENTS);
            mCancelation = data.getString(JSON_KEY_CANCELATION);
            mGuests = data.getInt(JSON_KEY_GUESTS);
            mMinGuests = data.getInt(JSON_KEY_MIN_GUESTS);
            mDuration = data.getInt(JSON_KEY_DURATION);
            mPrivacy = data.getString(JSON_KEY_PRIVACY);
            type = "general";
            if (data.has(JSON_KEY_TYPE)) {
                type = data.getString(JSON_KEY_TYPE);
            }
            if (data.has(JSON_KEY_VIDEO)) {
                String videoURL = data.getString(JSON_KEY_VIDEO);
                // An empty value is rejected before split, so it never reaches the "v=" indexing.
                // A non-empty URL without "v=" leaves the video unset.
                if (!videoURL.equals("null") && !videoURL.equals("")) {
                    String[] videoParts = videoURL.split("v=");
                    if (videoParts.length > 1) {
                        video = videoParts[1];
                    }
                }
            }
            if (data.has(JSON_KEY_BLOG)) {
                String blogURL = data.getString(JSON_KEY_BLOG);
                if (!blogURL.equals("null") && !blogURL.equals("")) {
                    blog = blogURL;
                }
            }
            latitude = data.getDouble(JSON_KEY_LATITUDE);
            longitude = data.getDouble(JSON_KEY_LONGITUDE);
            if (data.has(JSON_KEY_WHEN)) {
                when = data.getString(JSON_KEY_WHEN);
            }
            // Taken from the parameters as given; unlike the list form, a likePercentage of 0
            // stays 0.
            this.reviewCount = reviewCount;
            this.likePercentage = likePercentage;
            // A null review argument leaves getReview returning null.
            if (review != null)
                this.review = new ModelReview(review, true);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Reads in exactly the order writeToParcel writes: int, string, double, string, string, int,
     * int, double, double. Photos, categories, texts, min guests, review, likes, type, video and
     * blog come back null or zero after a round trip.
     */
    public ModelExperience(Parcel in) {
        mId = in.readInt();
        mName = in.readString();
        mPrice = in.readDouble();
        mCover = in.readString();
        when = in.readString();
        mGuests = in.readInt();
        mDuration = in.readInt();
        latitude = in.readDouble();
        longitude = in.readDouble();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Any field added here must be read at the same position in the Parcel constructor, or
        // every later read shifts.
        parcel.writeInt(mId);
        parcel.writeString(mName);
        parcel.writeDouble(mPrice);
        parcel.writeString(mCover);
        parcel.writeString(when);
        parcel.writeInt(mGuests);
        parcel.writeInt(mDuration);
        parcel.writeDouble(latitude);
        parcel.writeDouble(longitude);
    }

    /**
     * Android finds this public static field by the name CREATOR when rebuilding the object from a
     * Parcel.
     */
    public static final Creator CREATOR
            = new Creator() {
        public ModelExperience createFromParcel(Parcel in) {
            return new ModelExperience(in);
        }

        public ModelExperience[] newArray(int size) {
            return new ModelExperience[size];
        }
    };

    public int getId() {
        return mId;
    }

    public void setId(int mId) {
        this.mId = mId;
    }

    public String getName() {
        return mName;
    }

    public void setName(String mName) {
        this.mName = mName;
    }

    public double getPrice() {
        return mPrice;
    }

    public void setPrice(double mPrice) {
        this.mPrice = mPrice;
    }

    public String getCover() {
        return mCover;
    }

    public void setCover(String mCover) {
        this.mCover = mCover;
    }

    /**
     * Returns the stored array itself, so changes the caller makes to it change this object.
     */
    public String[] getPhotos() {
        return mPhotos;
    }

    public void setPhotos(String[] mPhotos) {
        this.mPhotos = mPhotos;
    }

    public int[] getCategories() {
        return mCategories;
    }

    public void setCategories(int[] mCategories) {
        this.mCategories = mCategories;
    }

    public String getSubTitle() {
        return mSubTitle;
    }

    public void setSubTitle(String mSubTitle) {
        this.mSubTitle = mSubTitle;
    }

    public String getHost() {
        return mHost;
    }

    public void setHost(String mHost) {
        this.mHost = mHost;
    }

    public String getActivity() {
        return mActivity;
    }

    public void setActivity(String mActivity) {
        this.mActivity = mActivity;
    }

    public String getWhere() {
        return mWhere;
    }

    public void setWhere(String mWhere) {
        this.mWhere = mWhere;
    }

    public String getAmenities() {
        return mAmenities;
    }

    public void setAmenities(String mAmenities) {
        this.mAmenities = mAmenities;
    }

    public String getNotes() {
        return mNotes;
    }

    public void setNotes(String mNotes) {
        this.mNotes = mNotes;
    }

    public String getRequirements() {
        return mRequirements;
    }

    public void setRequirements(String mRequirements) {
        this.mRequirements = mRequirements;
    }

    public String getCancelation() {
        return mCancelation;
    }

    public void setCancelation(String mCancelation) {
        this.mCancelation = mCancelation;
    }

    public int getGuests() {
        return mGuests;
    }

    public void setGuests(int mGuests) {
        this.mGuests = mGuests;
    }

    public int getMinGuests() {
        return mMinGuests;
    }

    public void setMinGuests(int mMinGuests) {
        this.mMinGuests = mMinGuests;
    }

    public int getDuration() {
        return mDuration;
    }

    public void setDuration(int mDuration) {
        this.mDuration = mDuration;
    }

    public String getPrivacy() {
        return mPrivacy;
    }

    public void setPrivacy(String mPrivacy) {
        this.mPrivacy = mPrivacy;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public String getWhen() {
        return when;
    }

    public void setWhen(String when) {
        this.when = when;
    }

    public int getReviewCount() {
        return reviewCount;
    }

    public void setReviewCount(int reviewCount) {
        this.reviewCount = reviewCount;
    }

    public ModelReview getReview() {
        return review;
    }

    public void setReview(ModelReview review) {
        this.review = review;
    }

    /**
     * From the list form this is the server value, or 85..97 when the server sent 0; from the
     * review form it is the caller's value.
     */
    public int getLikePercentage() {
        return likePercentage;
    }

    public void setLikePercentage(int likePercentage) {
        this.likePercentage = likePercentage;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Holds only the text after the first "v=" in the URL, not the full URL; null when the key is
     * absent or has no "v=".
     */
    public String getVideo() {
        return video;
    }

    public void setVideo(String video) {
        this.video = video;
    }

    /**
     * Null when the key is absent or holds the text "null".
     */
    public String getBlog() {
        return blog;
    }

    public void setBlog(String blog) {
        this.blog = blog;
    }
}
