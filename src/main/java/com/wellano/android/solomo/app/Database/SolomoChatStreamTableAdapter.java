/*
 * Keeps chat streams in the "chat_stream" table, where a row can be found either by its mi_id or
 * by its external_id. setContent maps a ModelChatStream to ContentValues for insertChatStream and
 * updateChatStream. insertOrUpdateChatStream first tries an update keyed on mi_id and inserts only
 * if no row changed. Reads wrap raw cursors in ChatStreamCursor: methods that return a single
 * value or model close their cursor themselves, while methods that return ChatStreamCursor leave
 * closing to the caller.
 */
package com.wellano.android.solomo.app.Database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.util.Log;

import com.wellano.android.solomo.app.Models.ModelChatStream;

public class SolomoChatStreamTableAdapter
extends SolomoAbstractDatabaseAdapter {

    /**
     * Column names shared by setContent and ChatStreamCursor, so the same names are used for
     * writing and for reading.
     */
    private static final String COLUMN_NAME 		   = "name";
    private static final String COLUMN_EXTERNAL_ID 	   = "external_id";
    private static final String COLUMN_SUB_TYPE 	   = "sub_type";
    private static final String COLUMN_SUBSCRIPTION_ID = "subscription_id";
    private static final String COLUMN_COMMENTABLE_ID  = "commentable_id";
    private static final String COLUMN_COMMENTABLE_TYPE= "commentable_type";
    private static final String COLUMN_MI_ID           = "mi_id";

    /**
     * Holds the newest message time as a long; getModelChatStream reads it with getLong.
     */
    private static final String COLUMN_NEWEST_MESSAGE_TIMESTAMP = "newest_message_time_stamp";

    public SolomoChatStreamTableAdapter(final Context context)
    {
        super(context);
    }

    /**
     * Logs the toString of every stream, ordered by mi_id ascending, using the cursor from
     * queryChatStreams.
     */
    public void debugDumpEntireTableX3()
    {
        ChatStreamCursor cursor = queryChatStreams();
        if(cursor != null)
        {
            int count = cursor.getCount();
            cursor.moveToFirst();
            ModelChatStream mcs;
            for(int i=0; i < count; i++)
            {
                mcs = cursor.getModelChatStream();
                if(mcs != null)
                    Log.i("chat stream", mcs.toString());
                cursor.moveToNext();
            }
        }
    }

    /**
     * Tries the update first. Example: with no row for mi_id "s1", update changes 0 rows and
     * returns false, so the stream is inserted. With a row already there, that row is overwritten
     * and nothing is inserted.
     */
    public void insertOrUpdateChatStream(ModelChatStream inputChatStream)
    {
        if(! updateChatStream(COLUMN_MI_ID+" = ? ",new String [] {inputChatStream.getMiId()},inputChatStream ) )
        {
            insertChatStream(inputChatStream);
        }
    }

    /**
     * Never puts _id, so an insert gets a new row id from SQLite and an update keeps the existing
     * one.
     */
    private ContentValues setContent(ModelChatStream inputStream)
    {
        final ContentValues cv = new ContentValues();

        cv.put(COLUMN_EXTERNAL_ID,      inputStream.getExternalId());
        cv.put(COLUMN_MI_ID, 	         inputStream.getMiId());
        cv.put(COLUMN_SUB_TYPE, 	     inputStream.getSubType());
        cv.put(COLUMN_SUBSCRIPTION_ID,  inputStream.getChatSubscriptionId());
        cv.put(COLUMN_NAME, 		     inputStream.getName());
        cv.put(COLUMN_NEWEST_MESSAGE_TIMESTAMP, inputStream.getNewestMessageTimeStamp());
        cv.put(COLUMN_COMMENTABLE_ID,   inputStream.getCommentableId());
        cv.put(COLUMN_COMMENTABLE_TYPE, inputStream.getCommentableType());

        return cv;
    }

    /**
     * Returns the new row id, or -1 when SQLiteDatabase.insert fails.
     */
    public long insertChatStream(ModelChatStream inputStream)
    {
        final ContentValues cv = setContent(inputStream);

        long rowId = openDb().insert("chat_stream", null, cv);
        return rowId;
    }

    /**
     * Returns true when at least one row matching the caller's where clause changed.
     */
    public boolean updateChatStream(String whereClause, String[] whereArgs, ModelChatStream inputStream)
    {
        final ContentValues cv = setContent(inputStream);

        boolean changes = openDb().update("chat_stream", cv, whereClause, whereArgs) != 0;
        return changes;
    }

    /**
     * Maps an mi_id to the stream's external_id. Only the first matching row is read, and null is
     * returned when no row matches.
     */
    public String getProviderIdFromMiChatId(String miChatId)
    {
        String selectClause = COLUMN_MI_ID+" = ?";
        Cursor wrapped = readableDb().query("chat_stream", null, selectClause,
                        new String[] {miChatId}, null, null, null, "1"); // limit "1" means 1 only
        ChatStreamCursor cursor = new ChatStreamCursor(wrapped);
        ModelChatStream mcs;
        if(cursor != null)
        {
            // With no match, moveToFirst leaves the cursor off any row, getModelChatStream returns
            // null, and the method closes the cursor and falls through to return null.
            cursor.moveToFirst();
            mcs = cursor.getModelChatStream();
            if(mcs != null)
            {
                String id = mcs.getExternalId();
                cursor.close();
                return id;
            }
            cursor.close();
        }
        // not found!
        return null;
    }

    /**
     * The reverse of getProviderIdFromMiChatId: looks up by external_id and returns the first
     * matching row's mi_id, or null when none matches.
     */
    public String getMiChatIdFromProviderId( String inputProviderChannelId)
    {
        String selectClause = COLUMN_EXTERNAL_ID+" = ?";
        Cursor wrapped = readableDb().query("chat_stream", null, selectClause,
                new String[] {inputProviderChannelId}, null, null, null, "1"); // limit "1" means 1 only
        ChatStreamCursor cursor = new ChatStreamCursor(wrapped);
        ModelChatStream mcs;
        if(cursor != null)
        {
            cursor.moveToFirst();
            mcs = cursor.getModelChatStream();
            if(mcs != null)
            {
                String id = mcs.getMiId();
                cursor.close();
                return id;
            }
            cursor.close();
        }
        // not found!
        return null;
    }

    /**
     * Returns every stream ordered by mi_id ascending, as an open cursor the caller must close.
     */
    public ChatStreamCursor queryChatStreams()
    {
        Cursor wrapped 			= readableDb().query("chat_stream", null, null, null, null, null, "mi_id asc");
        return new ChatStreamCursor(wrapped);
    }

    /**
     * Returns an open cursor over the streams with this mi_id.
     */
    public ChatStreamCursor queryChatStreams(String miId)
    {
        String myRawQuery 		= "select * from chat_stream" +
                                  "   where "+
                                  COLUMN_MI_ID + " = ?  ";

        String[] myParameters 	= new String[1];
        myParameters[0] 		= miId;
        Cursor wrapped 			= readableDb().rawQuery(myRawQuery, myParameters);
        return new ChatStreamCursor(wrapped);
    }

    /**
     * Returns an open cursor over the streams with the given sub_type, passed as the bound text
     * argument.
     */
    public ChatStreamCursor queryChatStreamsBySubType(String subType)
    {
        String myRawQuery 		= "select * from chat_stream" +
                                  "   where "+
                                  COLUMN_SUB_TYPE + " = ?  ";

        String[] myParameters 	= new String[1];
        myParameters[0] 		= subType;
        Cursor wrapped 			= readableDb().rawQuery(myRawQuery, myParameters);
        return new ChatStreamCursor(wrapped);
    }

    /**
     * Returns the first stream with this external_id, or null when none exists; unlike the cursor
     * queries, it closes its own cursor.
     */
    public ModelChatStream queryChatStreamsByExternalId(String externalId)
    {
        String myRawQuery 		= "select * from chat_stream" +
                                  "   where "+
                                  COLUMN_EXTERNAL_ID + " = ?  ";

        String[] myParameters 	= new String[1];
        myParameters[0] 		= externalId;
        Cursor wrapped 			= readableDb().rawQuery(myRawQuery, myParameters);
        ChatStreamCursor chatStreamCursor =  new ChatStreamCursor(wrapped);
        ModelChatStream mcs = null;
        if(chatStreamCursor != null)
        {
            if (chatStreamCursor.getCount() > 0)
            {
                chatStreamCursor.moveToFirst();
                mcs = chatStreamCursor.getModelChatStream();
            }
            chatStreamCursor.close();
        }

        return mcs;
    }

    /**
     * Deletes every stream row whose external_id equals externalId.
     */
    public void deleteChatStream(String externalId)
    {
        openDb().delete("chat_stream",
                COLUMN_EXTERNAL_ID + " = ? ",
                new String[]{externalId});
    }

    public static class ChatStreamCursor
    extends CursorWrapper{

        public ChatStreamCursor(Cursor c){
            super(c);
        }

        /**
         * Returns null when the cursor is not on a row. Otherwise it fills every model field from
         * the current row, with sub_type read as an int and the newest message time read as a
         * long.
         */
        public ModelChatStream getModelChatStream()
        {
            ModelChatStream modelChatStream;
            if (isBeforeFirst() || isAfterLast())
                return null;

            modelChatStream = new ModelChatStream();

            long id = getLong(getColumnIndex("_id"));
            modelChatStream.setId(id);

            String name = getString(getColumnIndex(COLUMN_NAME));
            modelChatStream.setName(name);

            String externalId = getString(getColumnIndex(COLUMN_EXTERNAL_ID));
            modelChatStream.setExternalId(externalId);

            int subType = getInt(getColumnIndex(COLUMN_SUB_TYPE));
            modelChatStream.setSubType(subType);

            String miId = getString(getColumnIndex(COLUMN_MI_ID));
            modelChatStream.setMiId(miId);

            String chatChannelId = getString(getColumnIndex(COLUMN_SUBSCRIPTION_ID));
            modelChatStream.setChatSubscriptionId(chatChannelId);

            String commentableId = getString(getColumnIndex(COLUMN_COMMENTABLE_ID));
            modelChatStream.setCommentableId(commentableId);

            String commentableType = getString(getColumnIndex(COLUMN_COMMENTABLE_TYPE));
            modelChatStream.setCommentableType(commentableType);

            long msgTimeStamp = getLong(getColumnIndex(COLUMN_NEWEST_MESSAGE_TIMESTAMP));
            modelChatStream.setNewestMessageTimeStamp(msgTimeStamp);

            return modelChatStream;
        }
    }
}
