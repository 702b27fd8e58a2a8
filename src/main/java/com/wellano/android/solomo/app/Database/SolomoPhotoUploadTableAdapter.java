/*
 * Stores queued photo uploads in the SQLite table "photo_upload" and reads them back. setContent
 * maps a ModelPhotoUpload to column values for insert and update, and PhotoUploadCursor rebuilds a
 * model from the current row of any query. Each upload carries a UUID, which generateUUID picks so
 * it is not already in the table. It also carries an uploading_now state (the UPLOAD_STATUS
 * constants), which updateUploadingNow changes by finding the row by UUID and rewriting it by _id.
 * Queries return cursors that the caller positions and closes.
 */
package com.wellano.android.solomo.app.Database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.wellano.android.solomo.app.Models.ModelPhotoUpload;

import java.util.UUID;

public class SolomoPhotoUploadTableAdapter extends SolomoAbstractDatabaseAdapter {

    private static final String COLUMN_UUID = "uuid";
    private static final String COLUMN_USER_ID = "user_id";
    private static final String COLUMN_TOKEN = "token";
    private static final String COLUMN_LOCAL_FILE_NAME = "local_filename";
    private static final String COLUMN_COMPRESSED_FILE_NAME = "compressed_filename";
    private static final String COLUMN_UPLOAD_TYPE = "upload_type";
    private static final String COLUMN_LATITUDE = "latitude";
    private static final String COLUMN_LONGITUDE = "longitude";
    private static final String COLUMN_CHANNEL_ID = "channel_id";
    private static final String COLUMN_CHAT_USER_ID = "chat_user_id";
    private static final String COLUMN_CHAT_USER_TYPE = "chat_user_type";
    private static final String COLUMN_LOCAL_MSG_ID = "local_msg_id";
    private static final String COLUMN_BUSINESS_ID = "business_id";
    private static final String COLUMN_USER_SPECIFIED_ROTATION = "user_specified_rotation";
    private static final String COLUMN_FROM_LIBRARY = "from_library";
    private static final String COLUMN_UPLOADING_NOW = "uploading_now";
    //1 = true, 0 = false (everything defaults until being made active)
    public static final int UPLOAD_STATUS_QUEUED = 0;
    public static final int UPLOAD_STATUS_IN_PROGRESS = 1;

    public SolomoPhotoUploadTableAdapter(Context context) {
        super(context);
    }


    /**
     * Moves to the first of up to 100 rows and logs one line per counted row, advancing after
     * each. The null branch is taken only if the position runs off the rows.
     */
    public void debugDumpEntireTable() {
        Log.i("photo_upload", "dumping");
        PhotoUploadCursor cmc = queryPhotoUploads();

        if (cmc != null) {
            cmc.moveToFirst();

            for (int iUpload = 0; iUpload < cmc.getCount(); iUpload++) {
                ModelPhotoUpload mcm = cmc.getPhotoUpload();

                if (mcm != null) {

                    Log.i("photo_upload", mcm.toString());

                } else {
                    Log.i("photo_upload", "somehow count wrong?");
                }

                cmc.moveToNext();

            }
        }

    }

    /**
     * Returns the 100 lowest-id uploads, with no filter on state.
     */
    public PhotoUploadCursor queryPhotoUploads() {

        String query = "select * from photo_upload ";
        query += "order by _id ASC LIMIT 100 ";

        String[] parameters = new String[0];

        SQLiteDatabase db = readableDb();
        Cursor c;
        c = db.rawQuery(query, parameters);

        return  new PhotoUploadCursor(c);
    }

    /**
     * Returns up to 10 of the lowest-id uploads whose uploading_now equals uploadState. For
     * example, UPLOAD_STATUS_QUEUED gives the next 10 waiting uploads, with the state bound as the
     * string "0".
     */
    public PhotoUploadCursor queryPhotoUploads(int uploadState) {

        String query = "select * from photo_upload where uploading_now = ?   ";
        query += "order by _id ASC LIMIT 10 ";

        String[] parameters = new String[1];
        parameters[0] = String.valueOf(uploadState);

        Cursor c;
        c = readableDb().rawQuery(query, parameters);

        return  new PhotoUploadCursor(c);
    }



    /**
     * Row UUIDs come from generateUUID, which rejects any UUID already stored, so this usually
     * yields zero or one row.
     */
    public PhotoUploadCursor queryPhotoByUUID(String uuid) {
        String query = "select * from photo_upload where uuid = ?";

        String[] parameters = new String[1];
        parameters[0] = uuid;

        Cursor c;
        c = readableDb().rawQuery(query, parameters);

        return  new PhotoUploadCursor(c);
    }




    /**
     * Exact match on the compressed file name; more than one row can match.
     */
    public PhotoUploadCursor queryPhotoByCompressedFile(String compressedFilename) {
        String query = "select * from photo_upload where compressed_filename = ?";

        String[] parameters = new String[1];
        parameters[0] = compressedFilename;

        Cursor c;
        c = readableDb().rawQuery(query, parameters);

        return  new PhotoUploadCursor(c);
    }




    public static class PhotoUploadCursor extends CursorWrapper {
        public PhotoUploadCursor(Cursor c) {
            super(c);
        }

        /**
         * Returns null unless the cursor is on a row. uploading_now and from_library are read as
         * ints; every other column except the rotation is read as text.
         */
        public ModelPhotoUpload getPhotoUpload() {

            if (isBeforeFirst() || isAfterLast()) {
                return null;
            }

            ModelPhotoUpload modelPhotoUpload = new ModelPhotoUpload();

            long localId = getLong(getColumnIndex("_id"));
            modelPhotoUpload.setLocalId(localId);

            String userId = getString( getColumnIndex(COLUMN_USER_ID));
            modelPhotoUpload.setUserId(userId);

            String token = getString( getColumnIndex(COLUMN_TOKEN));
            modelPhotoUpload.setToken(token);

            String localFilename = getString( getColumnIndex(COLUMN_LOCAL_FILE_NAME));
            modelPhotoUpload.setLocalFilename(localFilename);

            String compressedFilename = getString( getColumnIndex(COLUMN_COMPRESSED_FILE_NAME));
            modelPhotoUpload.setCompressedFilename(compressedFilename);

            String latitude = getString( getColumnIndex(COLUMN_LATITUDE));
            modelPhotoUpload.setLatitude(latitude);

            String longitude = getString( getColumnIndex(COLUMN_LONGITUDE));
            modelPhotoUpload.setLongitude(longitude);

            String uploadType = getString( getColumnIndex(COLUMN_UPLOAD_TYPE));
            modelPhotoUpload.setUploadType(uploadType);

            String channelId = getString( getColumnIndex(COLUMN_CHANNEL_ID));
            modelPhotoUpload.setChannelId(channelId);

            String chatUserType = getString( getColumnIndex(COLUMN_CHAT_USER_TYPE));
            modelPhotoUpload.setChatUserType(chatUserType);

            String chatUserId = getString( getColumnIndex(COLUMN_CHAT_USER_ID));
            modelPhotoUpload.setChatUserId(chatUserId);

            String localMsgId = getString( getColumnIndex(COLUMN_LOCAL_MSG_ID));
            modelPhotoUpload.setLocalMsgId(localMsgId);

            String businessId = getString( getColumnIndex(COLUMN_BUSINESS_ID));
            modelPhotoUpload.setBusinessId(businessId);

            String uuid = getString( getColumnIndex(COLUMN_UUID));
            modelPhotoUpload.setUUID(uuid);

            int userSpecifiedRotation = getInt( getColumnIndex(COLUMN_USER_SPECIFIED_ROTATION));
            modelPhotoUpload.setUserSpecifiedRotation(userSpecifiedRotation);

            modelPhotoUpload.setUploadingNow( getInt( getColumnIndex(COLUMN_UPLOADING_NOW)));
            modelPhotoUpload.setFromLibrary( getInt( getColumnIndex(COLUMN_FROM_LIBRARY)));


            return modelPhotoUpload;
        }

    }

    /**
     * Returns the new row id, or -1 when the insert fails.
     */
    public long insert(ModelPhotoUpload inputUpload) {
        ContentValues cv = setContent(inputUpload);

        return openDb().insert("photo_upload", null, cv);
    }

    /**
     * androidId is the row's _id as text and is bound as the single argument.
     */
    public void delete(String androidId) {
        SQLiteDatabase db = openDb();
        db.delete("photo_upload", "_id = ? ", new String[]{androidId});

    }


    /**
     * The where clause is built as text from the column name and value, with no bound arguments,
     * so matchingValue must already be a valid SQL literal: update("_id", "42", m) gives "_id =
     * 42". Because setContent includes _id when it is non-zero, the matched row keeps its id.
     * Every column that setContent writes unconditionally takes the model's value, including
     * nulls.
     */
    public boolean update(String inputColumn, String matchingValue, ModelPhotoUpload modelPhotoUpload) {
        ContentValues cv = setContent(modelPhotoUpload);

        String where =  inputColumn + " = " +  matchingValue;
        String table = "photo_upload";

        return (openDb().update(table, cv, where, null) != 0);
    }

    /**
     * Looks the row up by UUID, reads it, closes the cursor, then compares states. Returns false
     * when no row has this UUID or when the row is already in newUploadState. Otherwise it sets
     * the new state, rewrites the row by its _id and returns whether a row changed. For example, a
     * queued row (0) asked for 1 is updated, and a second request for 1 returns false without
     * writing.
     */
    public boolean updateUploadingNow(String uuid, int newUploadState) {
        PhotoUploadCursor pmc = queryPhotoByUUID(uuid);

        if (pmc != null && pmc.getCount() > 0) {
            pmc.moveToFirst();
            ModelPhotoUpload mpu = pmc.getPhotoUpload();
            pmc.close();
            if (mpu != null) {

                if (mpu.getUploadingNow() == newUploadState) {
                    //already in the desired upload state, nothing updated
                    return false;
                } else {
                    mpu.setUploadingNow(newUploadState);
                }

                return update("_id", String.valueOf(mpu.getLocalId()), mpu);

            }

        }

        // Reached when no row matched or the row could not be read; closes the cursor if it is
        // still open.
        if (pmc != null) {
            pmc.close();
        }
        return false;
    }

    /**
     * Draws random UUIDs until one is not found in the uuid column of photo_upload, then returns
     * it. The candidate is not inserted here; the loop repeats only on a collision.
     */
    public String generateUUID() {
        String candidateUUID;

        boolean flagContinue;

        String queryEscape = "select * from photo_upload   ";
        queryEscape += "where  uuid = ? ";

        do {
            candidateUUID = UUID.randomUUID().toString();

            String[] parameters = new String[1];
            parameters[0] = candidateUUID;

            Cursor c;

            c = readableDb().rawQuery(queryEscape, parameters);

            PhotoUploadCursor puc = new PhotoUploadCursor( c );

            flagContinue = false;

            if (puc != null) {
                puc.moveToFirst();

                ModelPhotoUpload mcx = puc.getPhotoUpload();

                // A model comes back only when moveToFirst landed on a row, which means the
                // candidate UUID is already taken.
                if (mcx != null) {
                    //collision, try again
                    flagContinue = true;
                } else {
                    //no uploads with this uuid
                    flagContinue = false;
                }

                puc.close();
            }

        } while (flagContinue);

        return candidateUUID;
    }


    /**
     * _id is put only when non-zero, so an insert lets SQLite assign one. The user, token, file
     * names, type, coordinates, UUID and rotation are always written, so a null in the model
     * stores NULL. The business, channel, chat user and local message fields are written only when
     * non-null, so an update keeps their existing values when the model has none.
     */
    public ContentValues setContent(ModelPhotoUpload inputUpload) {
        ContentValues cv = new ContentValues();

        if (inputUpload.getLocalId() != 0) {
            cv.put("_id", inputUpload.getLocalId());
        }

        cv.put(COLUMN_USER_ID, inputUpload.getUserId());
        cv.put(COLUMN_TOKEN, inputUpload.getToken());
        cv.put(COLUMN_LOCAL_FILE_NAME, inputUpload.getLocalFilename());
        cv.put(COLUMN_COMPRESSED_FILE_NAME, inputUpload.getCompressedFilename());

        cv.put(COLUMN_UPLOAD_TYPE, inputUpload.getUploadType());

        cv.put(COLUMN_LATITUDE, inputUpload.getLatitude());
        cv.put(COLUMN_LONGITUDE, inputUpload.getLongitude());
        cv.put(COLUMN_UUID, inputUpload.getUUID());

        cv.put(COLUMN_USER_SPECIFIED_ROTATION, inputUpload.getUserSpecifiedRotation());

        if (inputUpload.getBusinessId() != null) {
            cv.put( COLUMN_BUSINESS_ID, inputUpload.getBusinessId() );
        }

        if (inputUpload.getChannelId() != null) {
            cv.put(COLUMN_CHANNEL_ID, inputUpload.getChannelId());
        }

        if (inputUpload.getChatUserId() != null) {
            cv.put(COLUMN_CHAT_USER_ID, inputUpload.getChatUserId() );
        }

        if (inputUpload.getChatUserType() != null) {
            cv.put(COLUMN_CHAT_USER_TYPE, inputUpload.getChatUserType() );
        }

        if (inputUpload.getLocalMsgId() != null) {
            cv.put(COLUMN_LOCAL_MSG_ID, inputUpload.getLocalMsgId());
        }

        cv.put(COLUMN_UPLOADING_NOW, inputUpload.getUploadingNow());
        cv.put(COLUMN_FROM_LIBRARY, inputUpload.getFromLibrary());

        return cv;
    }

}
