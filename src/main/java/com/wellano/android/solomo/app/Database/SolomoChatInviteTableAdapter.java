/*
 * Keeps chat invites in the "chat_invite" table and reads them back as ModelChatInvite objects.
 * Every write goes through setContent, which turns a model into ContentValues for
 * insertChatInvite, updateChatInvite and safeSaveChatInvite; these write through openDb(). Every
 * read runs on readableDb() and wraps the raw Cursor in ChatInviteCursor, which builds a model
 * from the current row. The query methods hand the open cursor back, so the caller must move it
 * onto a row before reading and must close it afterwards.
 */
package com.wellano.android.solomo.app.Database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.util.Log;

import com.wellano.android.solomo.app.Models.ModelChatInvite;

public class SolomoChatInviteTableAdapter extends SolomoAbstractDatabaseAdapter {

    /**
     * Column names used both by setContent and by ChatInviteCursor, so renaming one changes both
     * writing and reading; "_id" and "mi_id" appear as literals instead.
     */
    private static final String COLUMN_FROM_USER_ID 		= "from_user_id";
    private static final String COLUMN_FROM_USER_TYPE 	    = "from_user_type";
    private static final String COLUMN_TO_USER_ID 		    = "to_user_id";
    private static final String COLUMN_TO_USER_TYPE 	    = "to_user_type";
    private static final String COLUMN_INBOUND_FLAG 	    = "inbound";
    /**
     * Holds the chat stream id that setContent takes from getChatStreamId, and
     * queryChatInvitesByChannel filters on it.
     */
    private static final String COLUMN_ON_CHANNEL 	        = "on_chat_stream";


    public SolomoChatInviteTableAdapter(final Context context)
    {
        super(context);
    }

    /**
     * Builds a fresh ContentValues on each call; both insert and update use it, so an update
     * always rewrites all seven invite columns, not only the ones that changed.
     */
    public ContentValues setContent(ModelChatInvite inputInvite) {

        final ContentValues cv = new ContentValues();

        cv.put("mi_id",                         inputInvite.getMiId());
        cv.put(COLUMN_FROM_USER_ID, 		    inputInvite.getFromUserId());
        cv.put(COLUMN_FROM_USER_TYPE, 	        inputInvite.getFromUserType());
        cv.put(COLUMN_TO_USER_ID, 		        inputInvite.getToUserId());
        cv.put(COLUMN_TO_USER_TYPE, 	        inputInvite.getToUserType());
        cv.put(COLUMN_INBOUND_FLAG, 	        inputInvite.getInboundFlag());
        cv.put(COLUMN_ON_CHANNEL, 	            inputInvite.getChatStreamId());

        // include the local row id only when it is known
        if(inputInvite.getId() !=  -1){
            cv.put("_id", inputInvite.getId());
        }
        return cv;
    }

    /**
     * Logs every invite under the tag "chat_invite", newest row id first, for debugging.
     */
    public void debugDumpEntireTable()
    {
        Log.i("chat_invite", "dumping");
        String myRawQuery 		= "select * from chat_invite" +
                                  "   ORDER BY _id DESC";

        // The query has no placeholders, so it binds an empty argument array.
        String[] myParameters 	= new String[0];

        Cursor wrapped 			= readableDb().rawQuery(myRawQuery, myParameters);
        ChatInviteCursor cmc 		= new ChatInviteCursor(wrapped);

        if (cmc != null)
        {
            // On an empty table moveToFirst finds no row, getCount is 0, and the loop body never
            // runs.
            cmc.moveToFirst();

            for (int i = 0; i < cmc.getCount(); i++)
            {
                ModelChatInvite mcm = cmc.getModelChatInvite();

                // getModelChatInvite returns null only when the cursor is not on a row, so
                // reaching the else branch means the position ran past the rows.
                if (mcm != null)
                {
                    Log.i("chat_invite",
                          "chat_stream_id:"+ mcm.getChatStreamId()+
                          " fromuserid:" + mcm.getFromUserId() +
                          " fromusertype:" + mcm.getFromUserType() +
                          " touserid:" + mcm.getToUserId() +
                          " to  usertype:" + mcm.getToUserType()+
                          "inviteid: " + mcm.getMiId());
                }
                else
                {
                    Log.i("chat_invite", "somehow count wrong?");
                }

                cmc.moveToNext();
            }
        }

        wrapped.close();
    }

    /**
     * Deletes every row whose mi_id equals miId; when nothing matches, the call changes nothing.
     */
    public void deleteChatInvite(String miId)
    {
        openDb().delete("chat_invite",
                        "mi_id = ?",
                        new String[] {miId});

    }

    /**
     * Returns the new row id from SQLiteDatabase.insert, which is -1 when the insert fails.
     */
    public long insertChatInvite(ModelChatInvite inputInvite)
    {
        final ContentValues cv = setContent(inputInvite);
        long rowId = openDb().insert("chat_invite", null, cv);
        return rowId;
    }

    /**
     * The caller supplies the where clause with ? placeholders plus the matching arguments; the
     * result is true when at least one row changed.
     */
    public boolean updateChatInvite(String whereClause, String[] whereArgs, ModelChatInvite inputInvite)
    {
        final ContentValues cv = setContent(inputInvite);
        boolean changes = openDb().update("chat_invite", cv, whereClause, whereArgs) != 0;
        return changes;
    }

    /**
     * Returns the model's own getId() after an update, even if that id is -1, or -1 when the
     * update changed no row; after an insert it returns the new row id. Example: stored mi_id "a7"
     * with id 5 gives 5 on update.
     */
    public long safeSaveChatInvite (ModelChatInvite inputInvite)
    {
        // updates the invite with the same mi_id if one exists, otherwise inserts it
        String myRawQuery 		= "select * from chat_invite" +
                                  " where "+
                                  "mi_id = ? ";

        String[] myParameters 	= new String[1];
        myParameters[0]         = String.valueOf(inputInvite.getMiId());
        Cursor wrapped = readableDb().rawQuery(myRawQuery, myParameters);
        ChatInviteCursor cursor = new ChatInviteCursor(wrapped);

        long id;
        // A count above zero means at least one row already holds this mi_id; each branch closes
        // the lookup cursor before returning.
        if((cursor != null) && (cursor.getCount() > 0))
        {
            boolean result = updateChatInvite("mi_id = ? ", new String[] {inputInvite.getMiId()},inputInvite);

            cursor.close();
            id = (result)? inputInvite.getId() : -1;
        }
        else
        {
            id = insertChatInvite(inputInvite);
            if(cursor != null)
                cursor.close();
        }

        return id;
    }

    /**
     * Lists every invite sent to the given user id and user type, newest first; the caller closes
     * the returned cursor.
     */
    public ChatInviteCursor queryChatInvites(String chatUserId, String chatUserType)
    {
        String myRawQuery 		= "select * from chat_invite" +
                                  " where "+
                                  COLUMN_TO_USER_ID + " = ? AND "+
                                  COLUMN_TO_USER_TYPE + " = ? "+
                                  " ORDER BY _id DESC";
        String[] myParameters 	= new String[2];
        myParameters[0]    	 	= chatUserId;
        myParameters[1]    	 	= chatUserType;
        Cursor wrapped 			= readableDb().rawQuery(myRawQuery, myParameters);
        return new ChatInviteCursor(wrapped);
    }

    /**
     * Same filter as queryChatInvites, limited further to rows whose inbound column matches the
     * bound value "1".
     */
    public ChatInviteCursor queryChatInboundInvites(String chatUserId, String chatUserType)
    {
        String myRawQuery 		= "select * from chat_invite" +
                                  " where "+
                                  COLUMN_TO_USER_ID + " = ? AND "+
                                  COLUMN_TO_USER_TYPE + " = ? AND "+
                                  COLUMN_INBOUND_FLAG + " = ? "+
                                  " ORDER BY _id DESC";
        String[] myParameters 	= new String[3];
        myParameters[0]    	 	= chatUserId;
        myParameters[1]    	 	= chatUserType;
        myParameters[2]    	 	= "1"; // inbound = true
        Cursor wrapped 			= readableDb().rawQuery(myRawQuery, myParameters);
        return new ChatInviteCursor(wrapped);
    }

    /**
     * Lists every invite on one chat stream; the query has no ORDER BY, so row order is not fixed.
     */
    public ChatInviteCursor queryChatInvitesByChannel(String inputChannelId)
    {
        String myRawQuery 		= "select * from chat_invite" +
                                  " where "+
                                  COLUMN_ON_CHANNEL + " = ?";

        String[] myParameters      = new String[1];
        myParameters[0]    	 	   = inputChannelId;

        Cursor wrapped 			   = readableDb().rawQuery(myRawQuery, myParameters);
        return new ChatInviteCursor(wrapped);
    }

    // Cursor that maps the current row to a ModelChatInvite
    public static class ChatInviteCursor
    extends CursorWrapper
    {
        public ChatInviteCursor(Cursor c){
            super(c);
        }

        /**
         * Returns null when the cursor is before the first row or after the last, which covers
         * every empty result. Columns are found by name, so this works with the select * queries
         * above.
         */
        public ModelChatInvite getModelChatInvite()
        {
            ModelChatInvite modelChatInvite;
            if(isBeforeFirst() || isAfterLast())
                return null;

            modelChatInvite = new ModelChatInvite();
            long id = getLong(getColumnIndex("_id"));
            modelChatInvite.setId(id);

            String miId = getString(getColumnIndex("mi_id"));
            modelChatInvite.setMiId(miId);

            String fromUserId = getString(getColumnIndex(COLUMN_FROM_USER_ID));
            modelChatInvite.setFromUserId(fromUserId);

            String fromUserType = getString(getColumnIndex(COLUMN_FROM_USER_TYPE));
            modelChatInvite.setFromUserType(fromUserType);

            String toUserId = getString(getColumnIndex(COLUMN_TO_USER_ID));
            modelChatInvite.setToUserId(toUserId);

            String toUserType = getString(getColumnIndex(COLUMN_TO_USER_TYPE));
            modelChatInvite.setToUserType(toUserType);

            // The inbound flag is read as an int, matching the value setContent stores from
            // getInboundFlag.
            int inboundFlag = getInt(getColumnIndex(COLUMN_INBOUND_FLAG));
            modelChatInvite.setInboundFlag(inboundFlag);

            String chatStreamId = getString(getColumnIndex(COLUMN_ON_CHANNEL));
            modelChatInvite.setChatStreamId(chatStreamId);

            return modelChatInvite;
        }
    }
}
