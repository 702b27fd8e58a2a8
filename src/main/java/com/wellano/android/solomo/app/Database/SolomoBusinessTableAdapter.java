/*
 * Maps rows of the "business" SQLite table to and from ModelBusiness objects. JSON arrays are
 * turned into models and written by first trying an update keyed on mi_id and inserting only when
 * no row changed, so each mi_id keeps a single row. The plain save path also replaces the
 * business's stored reviews through SolomoReviewTableAdapter. The search save path stamps each
 * model with its position, a batch number one above the highest stored local_search_index, the
 * term and a time in seconds, so queryLastSearchBusinesses can read a batch back in order. Reads
 * return a BusinessCursor, which the caller must close.
 */
package com.wellano.android.solomo.app.Database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteDatabase;

import com.wellano.android.solomo.app.Models.ModelBusiness;
import com.wellano.android.solomo.app.Models.ModelRating;

import java.util.ArrayList;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONObject;

public class SolomoBusinessTableAdapter extends SolomoAbstractDatabaseAdapter {

    /**
     * Column names shared by getModelBusiness and setContent; the _id and mi_id columns are
     * written as literals in the code instead of having constants here.
     */
    private static final String COLUMN_UUID = "uuid";
    private static final String COLUMN_LISTING_ID = "listing_id";
    private static final String COLUMN_VALID = "valid";
    private static final String COLUMN_RATING_AVERAGE = "rating_average";
    private static final String COLUMN_RATING_COUNT = "rating_count";
    private static final String COLUMN_PHONE1 = "phone1";
    private static final String COLUMN_NAME = "name";
    private static final String COLUMN_CITY = "city";
    private static final String COLUMN_STATE = "state";
    private static final String COLUMN_POSTAL_CODE = "postal_code";
    private static final String COLUMN_ADDRESS1 = "address1";
    private static final String COLUMN_BOROUGH = "borough";
    private static final String COLUMN_DESCRIPTION = "description";
    private static final String COLUMN_LATITUDE = "latitude";
    private static final String COLUMN_LONGITUDE = "longitude";
    private static final String COLUMN_HOURS = "hours";
    private static final String COLUMN_FEATURED_TEXT = "featured";
    private static final String COLUMN_FEATURED_PHOTO = "featured_photo";
    private static final String COLUMN_SMALL_PHOTO = "small_photo";
    private static final String COLUMN_MEDIUM_PHOTO = "medium_photo";
    private static final String COLUMN_LARGE_PHOTO = "large_photo";
    private static final String COLUMN_UPDATED_AT = "updated_at";
    private static final String COLUMN_PUBLIC_CHAT = "public_chat_id";
    private static final String COLUMN_LOCAL_ORDER = "local_order";
    private static final String COLUMN_SEARCH_INDEX = "local_search_index";
    private static final String COLUMN_SUBCATEGORY = "subcategory";
    private static final String COLUMN_RAW_TAGS = "raw_tags";
    private static final String COLUMN_CATEGORY_STRING = "category_string";
    private static final String COLUMN_SEARCH_TERM = "search_term_used";
    private static final String COLUMN_SEARCH_TIME = "search_time";
    private static final String COLUMN_PUBLIC_LOBBY_FLAG = "public_lobby";
    private static final String COLUMN_CHAT_FEEDS = "chat_feeds";
    private static final String COLUMN_CATEGORIES = "categories";
    private static final String COLUMN_SA_URL = "sa_url";
    private static final String COLUMN_DEALS = "deals";
    private static final String COLUMN_PHOTOS = "photos";
    private static final String COLUMN_EVENTS = "events";
    private static final String COLUMN_BLOGS = "blogs";
    private static final String COLUMN_RATINGS = "raw_ratings";

    public SolomoBusinessTableAdapter(Context c) {
        super(c);
    }

    /**
     * Wraps a raw cursor so callers can read each row as a ModelBusiness; being static, it keeps
     * no reference to the adapter.
     */
    public static class BusinessCursor extends CursorWrapper {

        public BusinessCursor(Cursor c) {
            super(c);
        }

        /**
         * Builds a model from the row the cursor is on, or returns null when it is before the
         * first or after the last row, so callers must position it first, e.g. with moveToFirst.
         * Each column is found by name, so the query must return all columns, as every query
         * method here does.
         */
        public ModelBusiness getModelBusiness() {
            if (isBeforeFirst() || isAfterLast())
                return null;

            ModelBusiness modelBusiness = new ModelBusiness();

            long localId = getLong(getColumnIndex("_id"));
            modelBusiness.setId(localId);

            String miId = getString(getColumnIndex("mi_id"));
            modelBusiness.setMiId(miId);

            String name = getString(getColumnIndex(COLUMN_NAME));
            modelBusiness.setName(name);

            String address1 = getString(getColumnIndex(COLUMN_ADDRESS1));
            modelBusiness.setAddress1(address1);

            String latitude = getString(getColumnIndex(COLUMN_LATITUDE));
            modelBusiness.setLatitude(latitude);

            String longitude = getString(getColumnIndex(COLUMN_LONGITUDE));
            modelBusiness.setLongitude(longitude);

            String featuredPhoto = getString(getColumnIndex(COLUMN_FEATURED_PHOTO));
            modelBusiness.setFeaturedPhoto(featuredPhoto);

            String featured = getString(getColumnIndex(COLUMN_FEATURED_TEXT));
            modelBusiness.setFeaturedFlag(featured);

            String ratingAverage = getString(getColumnIndex(COLUMN_RATING_AVERAGE));
            modelBusiness.setRatingAverage(ratingAverage);

            String ratingCount = getString(getColumnIndex(COLUMN_RATING_COUNT));
            modelBusiness.setRatingCount(ratingCount);

            String listingId = getString(getColumnIndex(COLUMN_LISTING_ID));
            modelBusiness.setListingId(listingId);

            String valid = getString(getColumnIndex(COLUMN_VALID));
            modelBusiness.setValidFlag(valid);

            String postalCode = getString(getColumnIndex(COLUMN_POSTAL_CODE));
            modelBusiness.setPostalCode(postalCode);

            String state = getString(getColumnIndex(COLUMN_STATE));
            modelBusiness.setState(state);

            String phone1 = getString(getColumnIndex(COLUMN_PHONE1));
            modelBusiness.setPhone1(phone1);

            String city = getString(getColumnIndex(COLUMN_CITY));
            modelBusiness.setCity(city);

            String description = getString(getColumnIndex(COLUMN_DESCRIPTION));
            modelBusiness.setDescription(description);

            String hours = getString(getColumnIndex(COLUMN_HOURS));
            modelBusiness.setHours(hours);

            String borough = getString(getColumnIndex(COLUMN_BOROUGH));
            modelBusiness.setBorough(borough);

            String updated_at = getString(getColumnIndex(COLUMN_UPDATED_AT));
            modelBusiness.setUpdatedAt(updated_at);

            String small_photo = getString(getColumnIndex(COLUMN_SMALL_PHOTO));
            modelBusiness.setSmallPhoto(small_photo);

            String medium_photo = getString(getColumnIndex(COLUMN_MEDIUM_PHOTO));
            modelBusiness.setMediumPhoto(medium_photo);

            String large_photo = getString(getColumnIndex(COLUMN_LARGE_PHOTO));
            modelBusiness.setLargePhoto(large_photo);

            String chat_stream = getString(getColumnIndex(COLUMN_PUBLIC_CHAT));
            modelBusiness.setChatStreamId(chat_stream);

            String subCategory = getString(getColumnIndex(COLUMN_SUBCATEGORY));
            modelBusiness.setSubCategory(subCategory);

            // Read as ints: the row's position in its search results and its search batch number,
            // both written by saveSearchBusinesses.
            int localOrder = getInt(getColumnIndex(COLUMN_LOCAL_ORDER));
            modelBusiness.setLocalOrder(localOrder);

            int localSearchIndex = getInt(getColumnIndex(COLUMN_SEARCH_INDEX));
            modelBusiness.setLocalSearchIndex(localSearchIndex);

            String chatFeed = getString(getColumnIndex(COLUMN_CHAT_FEEDS));
            modelBusiness.setChatFeed(chatFeed);

            // The public lobby flag is stored as an integer column, not as text like the featured
            // and valid flags.
            int publicLobby = getInt(getColumnIndex(COLUMN_PUBLIC_LOBBY_FLAG));
            modelBusiness.setPublicLobbyFlag(publicLobby);

            String url = getString(getColumnIndex(COLUMN_SA_URL));
            modelBusiness.setUrl(url);

            String categories = getString(getColumnIndex(COLUMN_CATEGORIES));
            modelBusiness.setCategories(categories);

            String category_string = getString(getColumnIndex(COLUMN_CATEGORY_STRING));
            modelBusiness.setCategoryString(category_string);

            String tags = getString(getColumnIndex(COLUMN_RAW_TAGS));
            modelBusiness.setTags(tags);

            String deals = getString(getColumnIndex(COLUMN_DEALS));
            modelBusiness.setDeals(deals);

            String events = getString(getColumnIndex(COLUMN_EVENTS));
            modelBusiness.setEvents(events);

            String photos = getString(getColumnIndex(COLUMN_PHOTOS));
            modelBusiness.setPhotos(photos);

            String ratings = getString(getColumnIndex(COLUMN_RATINGS));
            modelBusiness.setRatings(ratings);

            String blogs = getString(getColumnIndex(COLUMN_BLOGS));
            modelBusiness.setBlogs(blogs);

            String uuid = getString(getColumnIndex(COLUMN_UUID));
            modelBusiness.setUUID(uuid);

            return modelBusiness;
        }
    }

    /**
     * Builds the values used by both insert and update. _id is never put, so the database assigns
     * it on insert and an update never changes it. The chat feed, search term and search time are
     * put only when present, so an update from a model that lacks them leaves the stored values as
     * they were, e.g. a business saved after a search keeps that search's term.
     */
    private ContentValues setContent(ModelBusiness inputBusiness) {
        ContentValues cv = new ContentValues();
        cv.put("mi_id", inputBusiness.getMiId());
        cv.put(COLUMN_NAME, inputBusiness.getName());
        cv.put(COLUMN_ADDRESS1, inputBusiness.getAddress1());
        cv.put(COLUMN_BOROUGH, inputBusiness.getBorough());
        cv.put(COLUMN_CITY, inputBusiness.getCity());
        cv.put(COLUMN_DESCRIPTION, inputBusiness.getDescription());
        cv.put(COLUMN_FEATURED_PHOTO, inputBusiness.getFeaturedPhoto());
        cv.put(COLUMN_HOURS, inputBusiness.getHours());
        cv.put(COLUMN_FEATURED_TEXT, inputBusiness.getFeaturedFlag());
        cv.put(COLUMN_LATITUDE, inputBusiness.getLatitude());
        cv.put(COLUMN_LONGITUDE, inputBusiness.getLongitude());
        cv.put(COLUMN_LISTING_ID, inputBusiness.getListingId());
        cv.put(COLUMN_PHONE1, inputBusiness.getPhone1());
        cv.put(COLUMN_SMALL_PHOTO, inputBusiness.getSmallPhoto());
        cv.put(COLUMN_MEDIUM_PHOTO, inputBusiness.getMediumPhoto());
        cv.put(COLUMN_LARGE_PHOTO, inputBusiness.getLargePhoto());
        cv.put(COLUMN_VALID, inputBusiness.getValidFlag());
        cv.put(COLUMN_RATING_AVERAGE, inputBusiness.getRatingAverage());
        cv.put(COLUMN_RATING_COUNT, inputBusiness.getRatingCount());
        cv.put(COLUMN_POSTAL_CODE, inputBusiness.getPostalCode());
        cv.put(COLUMN_STATE, inputBusiness.getState());
        cv.put(COLUMN_UPDATED_AT, inputBusiness.getUpdatedAt());
        cv.put(COLUMN_PUBLIC_CHAT, inputBusiness.getChatStreamId());
        cv.put(COLUMN_LOCAL_ORDER, inputBusiness.getLocalOrder());
        cv.put(COLUMN_SEARCH_INDEX, inputBusiness.getLocalSearchIndex());
        cv.put(COLUMN_SUBCATEGORY, inputBusiness.getSubCategory());
        cv.put(COLUMN_CATEGORY_STRING, inputBusiness.getCategoryString());
        if (inputBusiness.getChatFeed() != null)
            cv.put(COLUMN_CHAT_FEEDS, inputBusiness.getChatFeed());
        cv.put(COLUMN_PUBLIC_LOBBY_FLAG, inputBusiness.getPublicLobbyFlag());

        cv.put(COLUMN_CATEGORIES, inputBusiness.getCategories());
        cv.put(COLUMN_SA_URL, inputBusiness.getUrl());
        cv.put(COLUMN_RAW_TAGS, inputBusiness.getTags());
        cv.put(COLUMN_DEALS, inputBusiness.getDeals());
        cv.put(COLUMN_PHOTOS, inputBusiness.getPhotos());
        cv.put(COLUMN_BLOGS, inputBusiness.getBlogs());
        cv.put(COLUMN_EVENTS, inputBusiness.getEvents());
        cv.put(COLUMN_RATINGS, inputBusiness.getRatings());

        // NOTE: for searches, we write the term
        if (inputBusiness.getSearchTermUsed() != null) {
            // Search time is written only together with the term, keeping the pair from the same
            // search.
            cv.put(COLUMN_SEARCH_TERM, inputBusiness.getSearchTermUsed());
            cv.put(COLUMN_SEARCH_TIME, inputBusiness.getSearchTime());
        }

        cv.put(COLUMN_UUID, inputBusiness.getUUID());

        return cv;
    }

    /**
     * Returns the new row id from SQLiteDatabase.insert, or -1 if the insert fails.
     */
    public long insertBusiness(ModelBusiness inputBusiness) {
        ContentValues cv = setContent(inputBusiness);
        SQLiteDatabase db = openDb();
        return db.insert("business", null, cv);
    }

    /**
     * Returns true when at least one row matching the value in the given column was overwritten;
     * callers use false to decide to insert. inputColumn is pasted into the where clause, so it
     * must be a column name, while matchingValue is bound as an argument.
     */
    public boolean updateBusiness(String inputColumn, String matchingValue, ModelBusiness inputBusiness) {
        ContentValues cv = setContent(inputBusiness);
        // a null value can never match a row
        if (matchingValue == null)
            return false;
        // For example, "mi_id" gives the clause "mi_id = ?" with the value bound in place of the
        // question mark.
        String where = inputColumn + " = ?";
        return (openDb().update("business", cv, where, new String[]{matchingValue}) != 0);
    }

    /**
     * Replaces the stored reviews of one business: it first clears earlier "Business" reviews for
     * the mi_id, then inserts one ModelRating per entry in ratings.rating_array. Any exception is
     * printed and ends the method, so because the clear runs first, a failure leaves only the
     * reviews inserted before it.
     */
    private void saveReviews(ModelBusiness modelBusiness, JSONObject jsonBusiness) {
        try {
            SolomoReviewTableAdapter srta = new SolomoReviewTableAdapter(mContext);
            srta.clearPreviousReviews(modelBusiness.getMiId(), "Business");

            // reviews: save new reviews
            final String JSON_FIELD_RATINGS = "ratings";
            final String JSON_FIELD_RATING_COUNT = "count";
            final String JSON_FIELD_RATING_ARRAY = "rating_array";
            if (jsonBusiness.has(JSON_FIELD_RATINGS)) {
                JSONObject jsonRatings = jsonBusiness.getJSONObject(JSON_FIELD_RATINGS);
                if (jsonRatings != null) {
                    // count arrives as a string and drives the loop instead of the array length;
                    // with count "3" indices 0 to 2 are read, and an array shorter than count
                    // throws and ends the save.
                    String countString = jsonRatings.getString(JSON_FIELD_RATING_COUNT);
                    int count = Integer.valueOf(countString);
                    if (count > 0) {
                        JSONArray ratingsArray = jsonRatings.getJSONArray(JSON_FIELD_RATING_ARRAY);
                        for (int index = 0; index < count; index++) {
                            JSONObject jsonRating = ratingsArray.getJSONObject(index);
                            ModelRating modelRating = new ModelRating(jsonRating, "Business", modelBusiness.getMiId());
                            srta.insertReview(modelRating);
                        }
                    }
                }
            }

        }
        catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    /**
     * Saves each business in the array and then replaces its reviews. The try wraps the whole
     * loop, so the first exception stops all remaining elements from being saved.
     */
    public void saveBusinesses(JSONArray arrayBusinesses) {
        try {
            int size = arrayBusinesses.length();
            for (int idx = 0 ; idx < size ; idx++) {
                JSONObject jsonBusiness = arrayBusinesses.getJSONObject(idx);
                ModelBusiness readBusiness = new ModelBusiness(jsonBusiness);
                // Update first; when no row has this mi_id, or the mi_id is null, the business is
                // inserted instead.
                if (updateBusiness("mi_id", readBusiness.getMiId(), readBusiness) == false)
                    insertBusiness(readBusiness);

                // replace the stored reviews for the business
                saveReviews(readBusiness, jsonBusiness);

            }
        }
        catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    /**
     * Saves one search result list as a new batch and returns the models saved. Each element is
     * read as a string and parsed again, so elements may be JSON text. On an exception, the list
     * holds only the models saved before it.
     */
    public ArrayList<ModelBusiness> saveSearchBusinesses(JSONArray arrayBusinesses, String searchTerm) {
        ArrayList<ModelBusiness> mBusinessList = new ArrayList<ModelBusiness>();

        try {
            GregorianCalendar gregorianCalendar = new GregorianCalendar();
            // Milliseconds divided by 1000 give whole seconds, e.g. 1700000000123 becomes
            // 1700000000.
            long timeStamp = gregorianCalendar.getTimeInMillis() / 1000;
            // Next batch number: if the highest stored index is 4 the new batch is 5, and an empty
            // table gives 1.
            int localSearchIndex = getLastLocalSearch()+1;
            int size = arrayBusinesses.length();
            for (int idx = 0 ; idx < size ; idx++) {
                String stringBusiness = arrayBusinesses.getString(idx);
                JSONObject jsonBusiness = new JSONObject(stringBusiness);
                ModelBusiness readBusiness = new ModelBusiness(jsonBusiness);
                // The array position becomes local_order, which queryLastSearchBusinesses sorts
                // by. Because rows are updated by mi_id, a business that shows up in a new search
                // moves to the new batch and leaves its old one.
                readBusiness.setLocalOrder(idx);
                readBusiness.setLocalSearchIndex(localSearchIndex);
                readBusiness.setSearchTermUsed(searchTerm);
                readBusiness.setSearchTime(timeStamp);
                if (updateBusiness("mi_id", readBusiness.getMiId(), readBusiness) == false)
                    insertBusiness(readBusiness);
                mBusinessList.add(readBusiness);
            }
        }
        catch (Exception exc) {
            exc.printStackTrace();
        }
        return mBusinessList;
    }

    /**
     * Every business row in ascending _id order; the caller must close the cursor.
     */
    public BusinessCursor queryBusinesses() {
        SQLiteDatabase db = readableDb();
        Cursor cursor = db.query("business",
                null,
                null,
                null,
                null,
                null,
                "_id ASC");
        return new BusinessCursor(cursor);
    }

    public BusinessCursor queryBusinessesTest() {
        SQLiteDatabase db = readableDb();
        Cursor cursor = db.query("business",
            null,
        null,
        null,
        null,
        null,
                "_id ASC");
        BusinessCursor returnValue = new BusinessCursor(cursor);
        cursor.close();
        return returnValue;
    }

    // Returns 0 if the table is empty.
    public int getLastLocalSearch() {
        // Sorting local_search_index descending with LIMIT 1 leaves only the row holding the
        // highest index. Each path closes the cursor, and the value stays 0 when no row is found.
        int returnIndex = 0;
        String sql = "select * from business ORDER BY local_search_index DESC LIMIT 1 ";
        String[] sqlSelectionArgs = new String[0];
        SQLiteDatabase db = readableDb();
        Cursor cursor = db.rawQuery(sql, sqlSelectionArgs);
        if (cursor != null) {
            BusinessCursor cmc = new BusinessCursor(cursor);
            if (cmc == null)
                cursor.close();
            else {
                if (cmc.getCount() == 0)
                    cmc.close();
                else {
                    // The count check above guarantees a first row exists, so getModelBusiness
                    // sees a valid position.
                    cmc.moveToFirst();
                    ModelBusiness mb = cmc.getModelBusiness();
                    if (mb != null) {
                        try {
                            returnIndex = mb.getLocalSearchIndex();
                        } finally {
                            cmc.close();
                        }
                    }
                    else
                        cmc.close();
                }
            }
        }
        return (returnIndex);
    }

    /**
     * Rows of one search batch in their original result order, with featured descending as the
     * tie-breaker; the caller must close the cursor.
     */
    public BusinessCursor queryLastSearchBusinesses(int searchIndex) {
        String sql = "select * from business "
                + "WHERE local_search_index = ? "
                + "ORDER BY local_order ASC, "
                + " featured DESC";

        String[] sqlSelectionArgs = new String[]{String.valueOf(searchIndex)};

        SQLiteDatabase db = readableDb();

        Cursor cursor =
                db.rawQuery(sql, sqlSelectionArgs);

        return new BusinessCursor(cursor);
    }

    /**
     * Same ordering, but selected by search term. Since each mi_id has one row, only businesses
     * whose latest stored search used this term are returned.
     */
    public BusinessCursor queryLastSearchBusinesses(String searchTerm) {
        String sql = "select * from business "
                + "WHERE search_term_used = ? "
                + "ORDER BY local_order ASC, "
                + " featured DESC";

        String[] sqlSelectionArgs = new String[]{String.valueOf(searchTerm)};

        SQLiteDatabase db = readableDb();

        Cursor cursor =
                db.rawQuery(sql, sqlSelectionArgs);

        return new BusinessCursor(cursor);
    }

    /**
     * Looks up one business by mi_id and closes the cursor itself; returns null when no row
     * matches.
     */
    public ModelBusiness getBusiness(long inputMiId) {
        ModelBusiness modelBusiness = null;
        BusinessCursor cursor = queryBusiness(inputMiId);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                modelBusiness = cursor.getModelBusiness();
            }
            cursor.close();
        }
        return modelBusiness;
    }

    /**
     * The numeric id is turned into text and bound to mi_id, and the limit "1" returns at most one
     * row.
     */
    public BusinessCursor queryBusiness(long id) {

        SQLiteDatabase db = readableDb();

        Cursor cursor = db.query(
                "business",
                null, // Which columns to return
                "mi_id = ?", // Which rows to return
                new String[]{String.valueOf(id)},  // Which id
                null, // group by
                null, // having
                null, // order by
                "1");

        return new BusinessCursor(cursor);
    }
}
