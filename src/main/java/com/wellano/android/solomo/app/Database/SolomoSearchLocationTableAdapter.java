/*
 * Keeps a history of searched locations in the search_location_history table: one row per location
 * name, holding a use count, the latest coordinates and a last-updated time in Unix seconds.
 * searchLocationAdd is the entry point. It looks the name up, then either bumps the existing row
 * through updateSearchQuery or adds a new one through insertSearchQuery. setContent and
 * SearchQueryCursor convert between ModelSearchLocation and rows using the same column constants.
 */
package com.wellano.android.solomo.app.Database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.provider.BaseColumns;

import com.wellano.android.solomo.app.Models.ModelSearchLocation;

public class SolomoSearchLocationTableAdapter extends SolomoAbstractDatabaseAdapter {

    private static final String COLUMN_COUNT = "count";
    private static final String COLUMN_LOCATION_QUERY = "location";
    private static final String COLUMN_LATITUDE = "latitude";
    private static final String COLUMN_LONGITUDE = "longitude";
    private static final String COLUMN_UPDATED_AT = "updated_at";

    public SolomoSearchLocationTableAdapter(Context c) {
        super(c);
    }

    /**
     * _ID is written only for a nonzero id, so a new entry leaves the id to the table and an
     * update does not change the stored id.
     */
    public ContentValues setContent(ModelSearchLocation inputLocation) {
        ContentValues cv = new ContentValues();
        if (inputLocation.getId() != 0)
            cv.put(BaseColumns._ID, inputLocation.getId());
        cv.put(COLUMN_COUNT, inputLocation.getCount());
        cv.put(COLUMN_LATITUDE, inputLocation.getLatitude());
        cv.put(COLUMN_LONGITUDE, inputLocation.getLongitude());
        cv.put(COLUMN_LOCATION_QUERY, inputLocation.getLocationName());
        cv.put(COLUMN_UPDATED_AT, inputLocation.getUpdatedAt());
        return cv;
    }

    /**
     * Works as an upsert keyed by exact location name. For example, if a row for the name holds
     * count 3, searching that name again sets count to 4, replaces latitude and longitude, and
     * stamps updated_at with the current time. A name with no row gets a new row with count 1.
     */
    public void searchLocationAdd(String locationName, String latitude, String longitude) {
        String sqlQuery = "select * from search_location_history where " + COLUMN_LOCATION_QUERY + " = ? ";
        String[] whereArgs = {locationName};
        Cursor cursor = readableDb().rawQuery(sqlQuery, whereArgs);
        SearchQueryCursor dumpCursor = new SearchQueryCursor(cursor);
        // Dividing milliseconds by 1000 gives whole Unix seconds, the unit stored in updated_at.
        long unixTime = System.currentTimeMillis() / 1000L;
        if (dumpCursor != null) {
            if (dumpCursor.getCount() > 0) {
                // Only the first matching row is read, but the update that follows matches by
                // name, so it writes the new values to every row with that name.
                dumpCursor.moveToFirst();
                ModelSearchLocation temp = dumpCursor.getSearchLocation();
                if (temp != null) { // Found one
                    int temp_count = temp.getCount();
                    temp.setCount(temp_count + 1);
                    temp.setUpdatedAt(unixTime);
                    temp.setLatitude(latitude);
                    temp.setLongitude(longitude);
                    updateSearchQuery(temp);
                    // The cursor is closed on this path and on the fall-through path below, before
                    // the method returns or inserts.
                    dumpCursor.close();
                    return;
                }
            }
            dumpCursor.close();
        }
        // Reached only when no row had this name, so the new entry starts at count 1.
        ModelSearchLocation newQuery = new ModelSearchLocation();
        newQuery.setUpdatedAt(unixTime);
        newQuery.setCount(1);
        newQuery.setLocationName(locationName);
        newQuery.setLatitude(latitude);
        newQuery.setLongitude(longitude);
        insertSearchQuery(newQuery);
    }

    public long insertSearchQuery(ModelSearchLocation inputSearchLocation) {
        ContentValues cv = setContent(inputSearchLocation);
        return openDb().insert("search_location_history", null, cv);
    }

    public boolean updateSearchQuery(String whereClause, String[] whereArgs, ModelSearchLocation inputSearchLocation) {
        ContentValues cv = setContent(inputSearchLocation);
        return (openDb().update("search_location_history", cv, whereClause, whereArgs) != 0);
    }

    /**
     * Matches on location name alone, so every row with that name receives the new values. Returns
     * false when no such row exists, and nothing is inserted.
     */
    public boolean updateSearchQuery(ModelSearchLocation clause) {
        String where = COLUMN_LOCATION_QUERY + " = ? ";
        String[] whereArgs = {clause.getLocationName()};
        return updateSearchQuery(where, whereArgs, clause);
    }

    /**
     * Wraps a query cursor over search_location_history and builds a ModelSearchLocation from the
     * current row, reading columns by name.
     */
    public static class SearchQueryCursor extends CursorWrapper {
        public SearchQueryCursor(Cursor cursor) {
            super(cursor);
        }

        public ModelSearchLocation getSearchLocation() {
            // Returns null when the cursor is not on a row, for example before moveToFirst has
            // been called.
            if (isBeforeFirst() || isAfterLast())
                return null;

            ModelSearchLocation s = new ModelSearchLocation();

            long _id = getLong(getColumnIndex(BaseColumns._ID));
            s.setId(_id);

            int count = getInt(getColumnIndex(COLUMN_COUNT));
            s.setCount(count);

            String locationQuery = getString(getColumnIndex(COLUMN_LOCATION_QUERY));
            s.setLocationName(locationQuery);

            String lat = getString(getColumnIndex(COLUMN_LATITUDE));
            s.setLatitude(lat);

            String lng = getString(getColumnIndex(COLUMN_LONGITUDE));
            s.setLongitude(lng);

            int update = getInt(getColumnIndex(COLUMN_UPDATED_AT));
            s.setUpdatedAt(update);

            return s;
        }
    }
}
