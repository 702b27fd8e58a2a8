/*
 * Keeps a journal of photo uploads in the SQLite table "photo_journal": one row per upload UUID,
 * with its send status, start and end ticks, retry count and accumulated error text. upsert
 * creates an entry the first time a UUID is seen, using find and insertPhotoJournal. updateJournal
 * rewrites an entry keyed on its UUID, and deleteNewerThan removes sent entries up to a given id.
 * setContent maps a model to column values for insert and update, and PhotoJournalCursor maps rows
 * back to models.
 */
package com.wellano.android.solomo.app.Database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.wellano.android.solomo.app.Models.ModelPhotoJournal;

public class SolomoPhotoJournalTableAdapter extends SolomoAbstractDatabaseAdapter {

    private static final String COLUMN_START_TIME = "start_time";
    private static final String COLUMN_END_TIME = "end_time";
    private static final String COLUMN_SEND_FLAG = "send_status";
    private static final String COLUMN_UUID = "uuid";
    private static final String COLUMN_RETRY_COUNT = "retry_count";
    private static final String COLUMN_CUMULATIVE_ERRORS = "cumulative_errors";

    public SolomoPhotoJournalTableAdapter(Context context) {
        super(context);

    }

    /**
     * _id is put only when non-zero, so a new model lets SQLite assign the id on insert. The error
     * text is stored only when non-empty, cut to its first 500 characters: a 730-character string
     * is saved as characters 0 to 499, while a 200-character one is stored whole. When the text is
     * null or empty the column is left out, so an update keeps the earlier text.
     */
    public ContentValues setContent(ModelPhotoJournal inputPhotoJournal) {

        ContentValues cv = new ContentValues();

        if (inputPhotoJournal.getId() != 0) {
            cv.put("_id", inputPhotoJournal.getId());
        }

        cv.put(COLUMN_START_TIME, inputPhotoJournal.getStartTicks() );
        cv.put(COLUMN_END_TIME, inputPhotoJournal.getEndTicks() );
        cv.put(COLUMN_SEND_FLAG, inputPhotoJournal.getSendStatus() );

        cv.put(COLUMN_UUID, inputPhotoJournal.getUUID());
        cv.put(COLUMN_RETRY_COUNT, inputPhotoJournal.getRetryCount());

        if (inputPhotoJournal.getCumulativeErrors() != null && inputPhotoJournal.getCumulativeErrors().length() > 0) {
            String toSave = inputPhotoJournal.getCumulativeErrors();
            //keep at most the first 500 characters
            toSave = toSave.substring(0, Math.min(toSave.length(), 500) );
            cv.put(COLUMN_CUMULATIVE_ERRORS, toSave);
        }

        return cv;
    }

    /**
     * Logs the entries returned by queryJournals (at most 1000, newest first), then closes the
     * cursor.
     */
    public void debugDumpEntireTable() {
        Log.i("photo_journal", "dumping");
        PhotoJournalCursor cmc = queryJournals();

        if (cmc != null) {
            cmc.moveToFirst();

            for (int iMessage = 0; iMessage < cmc.getCount(); iMessage++) {
                ModelPhotoJournal mcm = cmc.getPhotoJournal();

                if (mcm != null) {

                    Log.i("photo_journal", "errors" + mcm.getCumulativeErrors() + " retry count" + String.valueOf(mcm.getRetryCount()));

                } else {
                    Log.i("photo_journal", "somehow invalid journal entry?");
                }

                cmc.moveToNext();

            }

            cmc.close();
        }

    }



    public long insertPhotoJournal(ModelPhotoJournal inputPhotoJournal) {
        ContentValues cv = setContent(inputPhotoJournal);
        return openDb().insert("photo_journal", null, cv);
    }

    /**
     * Returns true when at least one row matched the bound where clause and was rewritten.
     */
    public boolean updatePhotoJournal(String query, String[] parameters, ModelPhotoJournal inputPhotoJournal) {
        ContentValues cv = setContent(inputPhotoJournal);

        return (openDb().update("photo_journal", cv, query, parameters) != 0);
    }

    /**
     * Locates the row by UUID, so the model's UUID must be set. Every column that setContent
     * writes takes the model's value.
     */
    public boolean updateJournal(ModelPhotoJournal inputPhotoJournal) {
        String query = COLUMN_UUID + " = ? ";
        String[] parameters = {inputPhotoJournal.getUUID()};

        return updatePhotoJournal(query, parameters, inputPhotoJournal);
    }

    public static class PhotoJournalCursor extends CursorWrapper {
        public PhotoJournalCursor(Cursor c) {
            super(c);
        }

        /**
         * Returns null unless the cursor is positioned on a row; the cursor is never moved here.
         */
        public ModelPhotoJournal getPhotoJournal() {

            if (isBeforeFirst() || isAfterLast()) {
                return null;
            }

            ModelPhotoJournal modelPhotoJournal = new ModelPhotoJournal();

            long localId = getLong(getColumnIndex("_id"));
            modelPhotoJournal.setId(localId);

            int sendStatus = getInt(getColumnIndex(COLUMN_SEND_FLAG));
            modelPhotoJournal.setSendStatus( sendStatus );

            long startTicks = getLong(getColumnIndex(COLUMN_START_TIME));
            modelPhotoJournal.setStartTicks( startTicks );

            long endTicks =  getLong(getColumnIndex(COLUMN_END_TIME));
            modelPhotoJournal.setEndTicks( endTicks );

            int retryCount = getInt(getColumnIndex(COLUMN_RETRY_COUNT));
            modelPhotoJournal.setRetryCount(retryCount);

            String uuid = getString( getColumnIndex(COLUMN_UUID));
            modelPhotoJournal.setUUID(uuid);

            String errors = getString(getColumnIndex(COLUMN_CUMULATIVE_ERRORS));
            modelPhotoJournal.setCumulativeErrors(errors);

            return modelPhotoJournal;
        }

    }

    /**
     * Returns the first row with this UUID, or null when there is none; on an empty result
     * getPhotoJournal finds no current row. Exceptions are printed and also give null. The cursor
     * is closed before returning.
     */
    public ModelPhotoJournal find(String inputUUID) {
        String queryEscape = "select * from photo_journal   ";
        queryEscape += "where  uuid = ? ";

        String[] parameters = new String[1];
        parameters[0] = inputUUID;

        ModelPhotoJournal uploadJournal = null;

        Cursor c;

        try {
            SQLiteDatabase db = readableDb();
            c = db.rawQuery(queryEscape, parameters);

            if (c != null) {
                PhotoJournalCursor journalCursor = new SolomoPhotoJournalTableAdapter.PhotoJournalCursor( c );

                if (journalCursor != null) {
                    journalCursor.moveToFirst();
                    uploadJournal = journalCursor.getPhotoJournal();
                }

                c.close();
            }

        } catch (Exception x) {
            x.printStackTrace();
            uploadJournal = null;
        }

        return uploadJournal;
    }

    //guarantee that a journal entry exists for this photo upload
    public void upsert(Context context, String uuid) {

        //open the journal table
        SolomoPhotoJournalTableAdapter mcta = new SolomoPhotoJournalTableAdapter(context);

        // The lookup and insert go through a separate adapter built from the given context, not
        // through this instance.
        ModelPhotoJournal uploadJournal = mcta.find(uuid);

        // An entry is inserted only when none is found. An existing entry is left untouched
        // whatever its status, so repeated calls for one UUID add no further rows.
        if (uploadJournal == null) {
            //we didn't find it in the journal, so save an entry noting that we want to perform this upload
            ModelPhotoJournal newJournal = new ModelPhotoJournal();
            newJournal.setSendStatus(ModelPhotoJournal.STARTED_UPLOAD);
            newJournal.setUUID(uuid);
            newJournal.setEndTicks(0);
            // Start time is stored in whole seconds; integer division drops the milliseconds, so
            // 12345 ms becomes 12.
            newJournal.setStartTicks(System.currentTimeMillis() / 1000);
            mcta.insertPhotoJournal(newJournal);
        }

    }

    /**
     * Deletes every entry with _id at or below lastIdSent whose send_status is 1. The id is
     * appended into the SQL text, so lastIdSent 40 gives a statement ending in "_id <= 40 AND
     * send_status = 1". Rows with larger ids or any other status stay.
     */
    public void deleteNewerThan( long lastIdSent ) {

        String from = "photo_journal";
        String where =  " where _id <= ";
        where += " " + lastIdSent + " AND send_status = 1";

        String sqlToRunStatement = "delete from " + from + where;

        openDb().execSQL(sqlToRunStatement);
    }

    /**
     * Returns at most 1000 rows with the highest ids first; the caller must close the cursor.
     */
    public PhotoJournalCursor queryJournals() {

        String query = "select * from photo_journal  ";
        query += "ORDER BY _id DESC LIMIT  1000";

        String[] parameters = new String[0];

        SQLiteDatabase db = readableDb();
        Cursor c;
        c = db.rawQuery(query, parameters);

        return  new PhotoJournalCursor(c);
    }



}
