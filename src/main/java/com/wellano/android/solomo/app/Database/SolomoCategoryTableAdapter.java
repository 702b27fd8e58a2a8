/*
 * Stores category entries, each a keyword, an image and a search term, in the "category" table and
 * reads them back through CategoryCursor, which builds a ModelCategory from the current row.
 * Inserts go through setContent, clear empties the table, and each query returns a cursor the
 * caller must close.
 */
package com.wellano.android.solomo.app.Database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.wellano.android.solomo.app.Models.ModelCategory;

public class SolomoCategoryTableAdapter extends SolomoAbstractDatabaseAdapter {

    private static final String COLUMN_KEYWORD = "keyword";
    private static final String COLUMN_IMG = "img";
    private static final String COLUMN_SEARCH_TERM = "search";

    public SolomoCategoryTableAdapter(Context c) {
        super(c);
    }

    // **** BEGIN CURSOR
    public static class CategoryCursor extends CursorWrapper {
        public CategoryCursor(Cursor c) {
            super(c);
        }

        /**
         * Returns null unless the cursor is on a row, so it must be positioned before the call.
         */
        public ModelCategory getModelCategory() {
            if (isBeforeFirst() || isAfterLast())
                return null;

            ModelCategory modelCategory = new ModelCategory();

            long localId = getLong(getColumnIndex("_id"));
            modelCategory.setId(localId);

            String keyword = getString(getColumnIndex(COLUMN_KEYWORD));
            modelCategory.setKeyword(keyword);

            String image = getString(getColumnIndex(COLUMN_IMG));
            modelCategory.setImage(image);

            String term = getString(getColumnIndex(COLUMN_SEARCH_TERM));
            modelCategory.setSearchTerm(term);

            return modelCategory;
        }
    }
    // **** END CURSOR;

    public ContentValues setContent(ModelCategory inputCategory) {
        // _id is put only when the model's id is not 0, so a new model gets a database-assigned id
        // while a model with an id keeps it.
        ContentValues cv = new ContentValues();
        if (inputCategory.getId() != 0)
            cv.put("_id", inputCategory.getId());
        cv.put(COLUMN_SEARCH_TERM, inputCategory.getSearchTerm());
        cv.put(COLUMN_KEYWORD, inputCategory.getKeyword());
        cv.put(COLUMN_IMG, inputCategory.getImage());
        return cv;
    }

    public long insertCategory(ModelCategory inputCategory) {
        ContentValues cv = setContent(inputCategory);
        SQLiteDatabase db = openDb();
        return db.insert("category", null, cv);
    }

    /**
     * Logs the keyword of each row under the tag "category", stepping the cursor once per counted
     * row, and then closes it.
     */
    public void debugDumpEntireTable() {
        CategoryCursor cc = queryCategories();
        if (cc != null) {
            if (cc.getCount() > 0) {
                cc.moveToFirst();
                for (int ix = 0; ix < cc.getCount(); ix++) {
                    Log.i("category", cc.getModelCategory().getKeyword());
                    cc.moveToNext();
                }
            }
            cc.close();
        }
    }

    public void clear() {
        SQLiteDatabase db = openDb();
        // Deletes every row whose _id is greater than 0.
        db.delete("category", "_id > ?", new String[]{"0"});
    }

    public CategoryCursor queryCategories() {
        String sql = "select * from category ";

        String[] sqlSelectionArgs = new String[]{};

        SQLiteDatabase db = readableDb();

        Cursor cursor =
                db.rawQuery(sql, sqlSelectionArgs);

        return new CategoryCursor(cursor);
    }

    /**
     * Returns at most one row, so a count above 0 tells the caller that at least one category is
     * stored.
     */
    public CategoryCursor queryCategoriesExist() {
        String sql = "select * from category limit 1";

        String[] sqlSelectionArgs = new String[]{};

        SQLiteDatabase db = readableDb();

        Cursor cursor = db.rawQuery(sql, sqlSelectionArgs);

        return new CategoryCursor(cursor);
    }
}
