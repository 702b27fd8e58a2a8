package com.wellano.android.solomo.app.Database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

/**
 * Adapter for search_query_history, one row per distinct search text with a use count and
 * last-use time (the table comes from TABLE_CREATE_SEARCH_QUERIES).
 */
public class SolomoSearchQueryTableAdapter extends SolomoAbstractDatabaseAdapter {

    private static final String COLUMN_SEARCH = "search";
    private static final String COLUMN_COUNT = "count";
    private static final String COLUMN_UPDATED_AT = "updated_at";

    public SolomoSearchQueryTableAdapter(Context c) {
        super(c);
    }

    /**
     * Records a started search. An existing row with the same text has its count raised by one
     * and its time replaced; otherwise a row is inserted with count 1. A null text is not stored.
     */
    public void startSearchFor(String searchText) {
        if (searchText == null)
            return;
        // Time in whole seconds since the epoch, as in search_location_history.
        long unixTime = System.currentTimeMillis() / 1000L;
        // The text is bound through ?, not spliced into the SQL, so quotes in a search are matched
        // literally.
        String sqlQuery = "select " + COLUMN_COUNT + " from " + TABLE_SEARCH_QUERY_HISTORY +
                " where " + COLUMN_SEARCH + " = ? ";
        String[] whereArgs = {searchText};
        Cursor cursor = readableDb().rawQuery(sqlQuery, whereArgs);
        int count = 0;
        boolean found = false;
        // Only the first matching row is read. A null or empty cursor means not found, so a row is
        // inserted.
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                found = true;
                count = cursor.getInt(0);
            }
            cursor.close();
        }
        ContentValues cv = new ContentValues();
        cv.put(COLUMN_SEARCH, searchText);
        // For example, a stored count of 4 becomes 5, and a new text starts at 0 + 1 = 1.
        cv.put(COLUMN_COUNT, count + 1);
        cv.put(COLUMN_UPDATED_AT, unixTime);
        if (found) {
            // Every row with this text is updated, matched by the same bound argument as the
            // select.
            openDb().update(TABLE_SEARCH_QUERY_HISTORY, cv, COLUMN_SEARCH + " = ? ", whereArgs);
        } else {
            openDb().insert(TABLE_SEARCH_QUERY_HISTORY, null, cv);
        }
    }
}
