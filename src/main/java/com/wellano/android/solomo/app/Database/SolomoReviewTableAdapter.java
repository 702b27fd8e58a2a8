/*
 * Maps ModelRating objects to and from rows of the review table. setContent flattens a rating into
 * ContentValues for inserts and updates, and ReviewCursor rebuilds a rating from the current row
 * of a query. Writes and deletes pick rows in one of two ways: by a where clause the caller
 * supplies, or by the pair of reviewable id and reviewable type, which serves as the lookup key
 * for a reviewed item. The query methods return cursors that start before the first row, so
 * callers must move the cursor before calling getRating.
 */
package com.wellano.android.solomo.app.Database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.provider.BaseColumns;
import android.util.Log;

import com.wellano.android.solomo.app.Models.ModelRating;

/**
 * Every SQL statement here targets the table named review. The column constants are shared with
 * ReviewCursor, so reads and writes use the same column names.
 */
public class SolomoReviewTableAdapter extends SolomoAbstractDatabaseAdapter {

	private static final String COLUMN_RATING_VALUE = "rating";
	private static final String COLUMN_REVIEW_TEXT = "review_text";
	private static final String COLUMN_REVIEWABLE_ID = "reviewable_id";
	private static final String COLUMN_REVIEWABLE_TYPE = "reviewable_type";
	private static final String COLUMN_USER_ID = "user_id";
	private static final String COLUMN_USER_BIO = "user_bio";
	private static final String COLUMN_USER_PROFILE = "user_profile";
	private static final String COLUMN_USER_NAME = "user_name";
    private static final String COLUMN_USER_EMAIL = "user_email";
	private static final String COLUMN_UUID = "uuid";

	
	public SolomoReviewTableAdapter(Context c) {
		super(c);
	}
	
	/**
	 * An id of 0 means the rating has no stored row yet, so _ID is left out of the values: an
	 * insert then leaves the id to the table, and an update keeps the _ID of each matched row.
	 * Every other field is written even when it is null, so an update overwrites all of these
	 * columns in the matched rows.
	 */
	public ContentValues setContent(ModelRating inputRating) {
        ContentValues cv = new ContentValues();

        if (inputRating.getId() != 0)
        	cv.put(BaseColumns._ID, inputRating.getId());
        
        cv.put(COLUMN_RATING_VALUE, inputRating.getRatingValue());
        cv.put(COLUMN_REVIEW_TEXT, inputRating.getReviewText());
        cv.put(COLUMN_REVIEWABLE_ID, inputRating.getReviewableId());
        cv.put(COLUMN_REVIEWABLE_TYPE, inputRating.getReviewableType());
        cv.put(COLUMN_USER_ID,inputRating.getUserId());
        cv.put(COLUMN_USER_BIO, inputRating.getUserBio());
        cv.put(COLUMN_USER_PROFILE, inputRating.getUserProfile());
        cv.put(COLUMN_USER_NAME, inputRating.getUserName());
        cv.put(COLUMN_USER_EMAIL, inputRating.getUserEmail());
        // The review id is stored in the literal column mi_id, and getRating reads it back from
        // the same name.
        cv.put("mi_id", inputRating.getReviewId());
        cv.put(COLUMN_UUID, inputRating.getUUID());
        return cv;
    }
	
	/**
	 * Logs each row through getRating. On an empty table the count is 0, so the loop body never
	 * runs even though moveToFirst has nothing to move to.
	 */
	public void debugDumpEntireTable() {
		Log.i("review", "dumping");
		ReviewCursor dumpCursor = queryReviews();
		if (dumpCursor != null) {
			dumpCursor.moveToFirst();
			for (int i = 0; i < dumpCursor.getCount(); i++) {
				ModelRating temp = dumpCursor.getRating();
				// getRating returns null only when the cursor is off the rows, which the
				// count-bounded loop is not expected to reach.
				if (temp != null)
					Log.i("review",temp.toString());
				else
					Log.i("review", "somehow count wrong?");
				dumpCursor.moveToNext();
			}
		}
	}
	
	/**
	 * Returns the new row id from SQLiteDatabase.insert, which is -1 when the insert fails.
	 */
	public long insertReview(ModelRating inputRating) {
        ContentValues cv = setContent(inputRating);
        return openDb().insert("review", null, cv);
    }

    public boolean updateReview(String whereClause, String[] whereArgs, ModelRating inputRating) {
        ContentValues cv = setContent(inputRating);
        // Returns true when at least one row changed; the where clause may match several rows, and
        // all of them are overwritten with the same values.
        return (openDb().update("review", cv, whereClause, whereArgs) != 0);
    }
	
	/**
	 * The rating passed in is both the source of the new values and the key: every row with its
	 * reviewable id and type is overwritten. Returns false when no such row exists, and nothing is
	 * inserted in that case.
	 */
	public boolean updateReview(ModelRating clause) {
		String where = COLUMN_REVIEWABLE_ID + " = ? AND " + COLUMN_REVIEWABLE_TYPE + " = ? ";
		String[] whereArgs = {clause.getReviewableId(), clause.getReviewableType()};
		return updateReview(where, whereArgs, clause);
	}

	public void clearPreviousReviews(String reviewableId, String reviewableContainer) {
	       // Deletes every review stored for the reviewable. Any exception is printed and dropped,
	       // so callers cannot tell a failed delete from a successful one.
	       try {
	           String where = COLUMN_REVIEWABLE_ID + " = ? AND " + COLUMN_REVIEWABLE_TYPE + " = ? ";
	           String[] whereArgs = {reviewableId, reviewableContainer};
	           openDb().delete("review", where, whereArgs);
	       } catch (Exception e) {
	           e.printStackTrace();
	       }
	   }
	
	/**
	 * Reads use readableDb() while writes use openDb(). The caller owns the returned cursor and must
	 * close it.
	 */
	public ReviewCursor queryReviewByReviewable(String reviewableId, String reviewableType) {
		String sqlQuery = "select * from review where " + COLUMN_REVIEWABLE_ID + " = ? AND " + COLUMN_REVIEWABLE_TYPE + " = ? ";
		String[] whereArgs = {reviewableId, reviewableType};
		Cursor cursor = readableDb().rawQuery(sqlQuery, whereArgs);
		return new ReviewCursor(cursor);
	}

    /**
     * Returns every review written by the user, which may span many different reviewables.
     */
    public ReviewCursor queryReviewByUser(String userId) {
        String sqlQuery = "select * from review where " + COLUMN_USER_ID + " = ?";
        String[] whereArgs = {userId};
        Cursor cursor = readableDb().rawQuery(sqlQuery, whereArgs);
        return new ReviewCursor(cursor);
    }

	public ReviewCursor queryReviews() {
		String sqlQuery = "select * from review ";
		// The argument array is empty because this query has no placeholders.
		String[] whereArgs = {};
		Cursor cursor = readableDb().rawQuery(sqlQuery, whereArgs);
		return new ReviewCursor(cursor);
	}

	/**
	 * Wraps a query cursor and turns its current row into a ModelRating. getRating never moves the
	 * cursor; the caller positions it.
	 */
	public static class ReviewCursor extends CursorWrapper {

		public ReviewCursor(Cursor cursor) {
			super(cursor);
		}
		
		public ModelRating getRating() {
			// Returns null when the cursor is before the first row or past the last one, for
			// example on a fresh query cursor before moveToFirst is called.
			if (isBeforeFirst() || isAfterLast()) 
				return null;
			
			ModelRating rating = new ModelRating();
			
			// Columns are looked up by name, so the column order produced by select * does not
			// matter.
			long _id = getLong(getColumnIndex(BaseColumns._ID));
			rating.setId(_id);
			
			int ratingValue = getInt(getColumnIndex(COLUMN_RATING_VALUE));
			rating.setRatingValue(ratingValue);
			
			String text = getString(getColumnIndex(COLUMN_REVIEW_TEXT));
			rating.setReviewText(text);
			
			String reviewableId = getString(getColumnIndex(COLUMN_REVIEWABLE_ID));
			rating.setReviewableId(reviewableId);
			
			String reviewableType = getString(getColumnIndex(COLUMN_REVIEWABLE_TYPE));
			rating.setReviewableType(reviewableType);
			
			String userId = getString(getColumnIndex(COLUMN_USER_ID));
			rating.setUserId(userId);
			
			String userBio = getString(getColumnIndex(COLUMN_USER_BIO));
			rating.setUserBio(userBio);
			
			String userimgUrl = getString(getColumnIndex(COLUMN_USER_PROFILE));
			rating.setUserProfile(userimgUrl);
			
			String userName = getString(getColumnIndex(COLUMN_USER_NAME));
			rating.setUserName(userName);
			
			String userEmail = getString(getColumnIndex(COLUMN_USER_EMAIL));
			rating.setUserEmail(userEmail);
			
			String server_id = getString(getColumnIndex("mi_id")); 
			rating.setReviewId(server_id);
			
			String uuid = getString(getColumnIndex(COLUMN_UUID));
			rating.setUUID(uuid);
			
			return rating;
		}
	}
}
