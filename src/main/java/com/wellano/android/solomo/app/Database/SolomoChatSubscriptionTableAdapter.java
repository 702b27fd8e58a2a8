/*
 * Stores and reads chat subscription rows in the chat_subscription table, where a subscription is
 * found by user id, user type and channel id. setContent turns a ModelChatSubscription into
 * ContentValues for the insert and update paths, and every query wraps its raw cursor in
 * ChatSubscriptionCursor, whose getModelChatSubscription maps the current row back into a model.
 * The update paths first read the matching row, take its _id, and then rewrite the whole row by
 * that _id. Callers own the returned cursors and must move them onto a row before reading, since
 * reading before the first row or after the last gives null.
 */
package com.wellano.android.solomo.app.Database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.util.Log;

import com.wellano.android.solomo.app.Models.ModelChatSubscription;

public class SolomoChatSubscriptionTableAdapter extends SolomoAbstractDatabaseAdapter
{

	private static final String COLUMN_CHANNEL_ID =
			"channel_id";

	private static final String COLUMN_NAME =
			"name";

	private static final String COLUMN_USER_ID =
			"user_id";

	private static final String COLUMN_USER_TYPE =
			"user_type";

	private static final String COLUMN_MI_ID =
			"mi_id";

	private static final String COLUMN_ACTIVE_FLAG =
			"active_flag";

	private static final String COLUMN_LEFT_TIME =
			"left_channel";

	private static final String COLUMN_LAST_VIEWED_LOCAL =
			"last_viewed_local";

	private static final String COLUMN_LAST_VIEWED_LOCAL_MSG_ID =
			"last_viewed_msg_id";

	private static final String COLUMN_LAST_VIEWED_SERVER =
			"last_viewed_server";

	private static final String COLUMN_LAST_UPDATED_FROM_SERVER =
			"last_updated_from_server";

	/**
	 * Column list for the queries that join chat_stream, so the result holds only
	 * chat_subscription columns and getColumnIndex in ChatSubscriptionCursor finds _id and mi_id
	 * without clashing with chat_stream columns. Its leading and trailing spaces matter:
	 * queryChatSubscriptionsAllActive appends "from" with no space of its own.
	 */
	final String ColumnNames = " chat_subscription._id, chat_subscription.mi_id, chat_subscription.channel_id,"
			                           + " chat_subscription.name,"
			                           + " chat_subscription.user_id, chat_subscription.user_type,"
			                           + " chat_subscription.active_flag, chat_subscription.left_channel, chat_subscription.last_viewed_local,"
			                           + " chat_subscription.last_viewed_msg_id, chat_subscription.last_viewed_server, chat_subscription.last_updated_from_server ";

	public SolomoChatSubscriptionTableAdapter(final Context context)
	{
		super(context);
	}

	/**
	 * Walks the whole table from the first row, using getCount as the loop bound, and logs each
	 * row that maps to a model.
	 */
	public void debugDumpEntireTable()
	{
		ChatSubscriptionCursor cursor = queryChatSubscriptionsAll();

		if (cursor != null)
		{
			int count = cursor.getCount();
			cursor.moveToFirst();
			for (int i = 0; i < count; ++i)
			{
				ModelChatSubscription mcs = cursor.getModelChatSubscription();
				if(mcs!=null)
				{
					Log.i("chat subscription", mcs.toString());
				}
				cursor.moveToNext();
			}
		}
	}

	/**
	 * The _id is added only for real ids, so an insert of a new model (id 0 or -1) lets SQLite
	 * assign one. The name column is neither written here nor read by ChatSubscriptionCursor.
	 */
	public ContentValues setContent(ModelChatSubscription inputSubscription)
	{
		ContentValues lCV = new ContentValues();

		lCV.put(COLUMN_CHANNEL_ID, inputSubscription.getChannelId());

		lCV.put(COLUMN_MI_ID, inputSubscription.getMiId());

		lCV.put(COLUMN_LEFT_TIME, inputSubscription.getLeftChannel());

		lCV.put(COLUMN_USER_ID, inputSubscription.getUserId());

		lCV.put(COLUMN_USER_TYPE, inputSubscription.getUserType());

		lCV.put(COLUMN_ACTIVE_FLAG, inputSubscription.getActiveFlag());

		// do not set the id if it is -1 or 0
		if(inputSubscription.getId() != -1 && inputSubscription.getId() != 0)
		{
			lCV.put("_id", inputSubscription.getId());
		}

		lCV.put(COLUMN_LAST_VIEWED_SERVER, inputSubscription.getLastViewedServer());

		lCV.put(COLUMN_LAST_UPDATED_FROM_SERVER, inputSubscription.getLastUpdatedFromServer());

		// last_viewed_local is merged rather than copied: a local value older than the last server
		// update is replaced by the server's last viewed value. Example: local 100, last updated
		// 150, server 120 stores 120, while local 200 with last updated 150 stores 200.
		boolean serverHasLastViewed = false;

		if (inputSubscription.getLastViewedServer() != 0)
		{
			serverHasLastViewed = true;
		}

		if (inputSubscription.getLastViewedLocal() != 0)
		{
			if (inputSubscription.getLastUpdatedFromServer() > inputSubscription.getLastViewedLocal())
			{
				lCV.put(COLUMN_LAST_VIEWED_LOCAL, inputSubscription.getLastViewedServer());
			}
			else
			{
				lCV.put(COLUMN_LAST_VIEWED_LOCAL, inputSubscription.getLastViewedLocal());
			}
		}
		else if(serverHasLastViewed)
		{
			lCV.put(COLUMN_LAST_VIEWED_LOCAL, inputSubscription.getLastViewedServer());
		}

		lCV.put(COLUMN_LAST_VIEWED_LOCAL_MSG_ID, inputSubscription.getLastViewedLocalMsgId());

		return (lCV);
	}

	/**
	 * Returns the new row id, or -1 if SQLiteDatabase.insert fails. No check for an existing row
	 * is made, so insertOrUpdateChatSubscription is the path that avoids duplicates.
	 */
	public long insertChatSubscription(ModelChatSubscription inputSubscription)
	{
		ContentValues lCV = setContent(inputSubscription);

		return (openDb().insert("chat_subscription", null,
				lCV));

	}

	/**
	 * Finds the row for the model's user id, user type and channel id. Only the first match is
	 * used. Returns false when nothing matches or no row changes.
	 */
	public boolean updateChatSubscription(ModelChatSubscription inputSubscription)
	{
		String sql = "select c_s.* from "
				             + "chat_subscription" + " as c_s " + "    "
				             + "where "
				             + " c_s."
				             + COLUMN_USER_ID + " = ? AND" + " c_s."
				             + COLUMN_USER_TYPE + " = ? AND" + " c_s."
				             + COLUMN_CHANNEL_ID + " = ?";

		String[] whereArgs = new String[]{inputSubscription.getUserId(),
				                                 inputSubscription.getUserType(),
				                                 inputSubscription.getChannelId()};

		Cursor lCursor = readableDb().rawQuery(sql, whereArgs);

		ChatSubscriptionCursor lSubCursor = new ChatSubscriptionCursor(
				lCursor);

		if (lSubCursor == null)
		{
			lCursor.close();
			return(false);
		}

		// From the before-first position this lands on the first match. On an empty result it goes
		// past the end, so getModelChatSubscription returns null and the method falls through to
		// return false.
		lSubCursor.moveToNext();

		ModelChatSubscription mcs = lSubCursor.getModelChatSubscription();

		if (mcs != null)
		{
			// Copies the stored _id onto the caller's model, which changes the caller's object, so
			// the rewritten row keeps its key.
			inputSubscription.setId( mcs.getId() );

			ContentValues lCV = setContent(inputSubscription);

			// The read cursor is closed before the write.
			lSubCursor.close();

			long l = openDb().update("chat_subscription",
					lCV, "_id" + " = " + mcs.getId(),
					null);

			return (l != 0);
		}

		lSubCursor.close();

		return (false);
	}

	/**
	 * Writes by the model's own id with no lookup, so the model must carry the _id of an existing
	 * row, as the two last-time updaters ensure by reading the row first.
	 */
	private boolean quickUpdateChatSubscription(ModelChatSubscription inputSubscription)
	{
		ContentValues lCV = setContent(inputSubscription);

		long l = openDb().update("chat_subscription", lCV,
				"_id" + " = " + inputSubscription.getId(),
				null);

		return (l != 0);
	}

	/**
	 * Tries an update first and inserts only when no existing row changed.
	 */
	public void insertOrUpdateChatSubscription(ModelChatSubscription inputSubscription)
	{
		if (!updateChatSubscription(inputSubscription))
		{
			insertChatSubscription(inputSubscription);
		}
	}

	/**
	 * The channel is the first parameter but is bound last, matching the order of the placeholders
	 * in the query.
	 */
	public ChatSubscriptionCursor getSubscriptionbyUserIdType(String inputChannel, String userId, String userType)
	{
		String sql = "select c_s.* from " + "chat_subscription" + " as c_s " + "     "
		             + "where " + " c_s."
		             + COLUMN_USER_ID + " = ? AND" + " c_s."
		             + COLUMN_USER_TYPE + " = ?  AND" + " c_s."
		             + COLUMN_CHANNEL_ID + " = ?";

		String[] whereArgs = new String[]{userId, userType, inputChannel};

		Cursor lCursor = readableDb().rawQuery(sql, whereArgs);

		ChatSubscriptionCursor chatSubscriptionCursor = new ChatSubscriptionCursor(
				lCursor);

		return (chatSubscriptionCursor);
	}

	/**
	 * Joins chat_user on both user id and user type to find the user by display name. Only
	 * subscription columns are selected, so the cursor can still map rows.
	 */
	public ChatSubscriptionCursor getSubscriptionbyUsername(String inputChannel, String inputName)
	{
		String sql =
				"select c_s.* from " + "chat_subscription" + " as c_s "
						+ " join " + "chat_user"
						+ " as c_u "
						+ " on ( c_s."+COLUMN_USER_ID+" = c_u." + "user_id" +
						" AND c_s."+COLUMN_USER_TYPE+" = c_u." + "user_type" + " )"
						+ "   "
		             + "where "	+ " c_u." + "name"
					 + " =  ? AND c_s." + COLUMN_CHANNEL_ID + " = ?";

		String[] whereArgs = new String[]{inputName, inputChannel};

		Cursor lCursor = readableDb().rawQuery(sql, whereArgs);

		ChatSubscriptionCursor chatSubscriptionCursor = new ChatSubscriptionCursor(
				lCursor);

		return (chatSubscriptionCursor);
	}

	/**
	 * Runs caller-written SQL. The select must return every column that getModelChatSubscription
	 * reads.
	 */
	public ChatSubscriptionCursor queryChatSubscriptions(
			String inputSqlQuery, String[] inputSelectionVariables)
	{
		Cursor lCursor = readableDb().rawQuery(inputSqlQuery, inputSelectionVariables);

		ChatSubscriptionCursor chatSubscriptionCursor = new ChatSubscriptionCursor(
				lCursor);

		return (chatSubscriptionCursor);
	}

	/**
	 * Reads the row, changes only last_updated_from_server and writes the whole row back by _id;
	 * false when no row matches. The cursor is closed before returning.
	 */
	public boolean updateChatSubscriptionLastUpdated(String chatUserId,
	                                                 String chatUserType, String miChatStreamId,
	                                                 long newTime)
	{
		String sqlQuery = "select * from "
				                  + "chat_subscription" + " where "
				                  + COLUMN_USER_ID + " = ? AND "
				                  + COLUMN_USER_TYPE + " = ? AND "
				                  + COLUMN_CHANNEL_ID + " = ?";

		String[] whereValues = new String[]{chatUserId, chatUserType,
				                                   miChatStreamId};

		ChatSubscriptionCursor csCursor = queryChatSubscriptions(sqlQuery,
				whereValues);

		ModelChatSubscription lChatSubscription = null;

		// Only the first matching row is changed.
		if (csCursor != null && csCursor.getCount() > 0)
		{
			csCursor.moveToFirst();

			lChatSubscription = csCursor.getModelChatSubscription();

			if(lChatSubscription != null)
			{
				// The row goes back through setContent, so its merge rule applies. Raising this
				// time above last_viewed_local makes the stored last_viewed_local become
				// last_viewed_server. Example: local 100, server 120, new time 150 stores 120.
				lChatSubscription.setLastUpdatedFromServer(newTime);

				csCursor.close();

				return(quickUpdateChatSubscription(lChatSubscription) );
			}
		}

		csCursor.close();

		return(false);
	}

	/**
	 * Same read-modify-write path as the last-updated variant, but it sets last_viewed_local.
	 * Through setContent, the new value survives only if it is not older than
	 * last_updated_from_server. Example: last updated 150, new time 140, server 120 stores 120.
	 */
	public boolean updateChatSubscriptionLastViewed(String chatUserId,
	                                                String chatUserType, String miChatStreamId,
	                                                long newTime)
	{
		String sqlQuery = "select * from "
				                  + "chat_subscription" + " where "
				                  + COLUMN_USER_ID + " = ? AND "
				                  + COLUMN_USER_TYPE + " = ? AND "
				                  + COLUMN_CHANNEL_ID + " = ?";

		String[] whereValues = new String[]{chatUserId, chatUserType,
				miChatStreamId};

		ChatSubscriptionCursor csCursor = queryChatSubscriptions(sqlQuery,
				whereValues);

		ModelChatSubscription lChatSubscription = null;

		if (csCursor != null && csCursor.getCount() > 0)
		{
			csCursor.moveToFirst();

			lChatSubscription = csCursor.getModelChatSubscription();

			if(lChatSubscription != null)
			{
				lChatSubscription.setLastViewedLocal(newTime);

				csCursor.close();

				return(quickUpdateChatSubscription(lChatSubscription) );
			}
		}

		csCursor.close();

		return(false);
	}

	/**
	 * Every subscription for the channel, whatever its active flag.
	 */
	public ChatSubscriptionCursor getSubscriptions(String inputChannel)
	{
		Cursor lCursor = readableDb().query("chat_subscription", null,
				COLUMN_CHANNEL_ID + " = ?", new String[]{inputChannel},
				null, null, null, null);

		ChatSubscriptionCursor chatSubscriptionCursor = new ChatSubscriptionCursor(
				lCursor);

		return (chatSubscriptionCursor);
	}

	/**
	 * Active subscriptions of one user whose stream's sub_type is at most 500, with the 500 bound
	 * as the first argument. The inner join drops subscriptions with no matching chat_stream row.
	 */
	public ChatSubscriptionCursor queryChatSubscriptions(String inputChatUserId, String inputChatUserType)
	{
		String sql = "select "+ColumnNames
		             + " from " + "chat_subscription"
		             + "     inner join " + "chat_stream"
		             + "   on ( " + "chat_subscription." + COLUMN_CHANNEL_ID + " = " + "chat_stream.mi_id" + " )"
		             + "     where " + " " + "chat_subscription." + COLUMN_ACTIVE_FLAG
		             + " > 0 AND " + "chat_stream.sub_type" + " <= ? AND " + "chat_subscription." + COLUMN_USER_ID
		             + " = " + " ? AND " + "chat_subscription." + COLUMN_USER_TYPE + " = ?";

		String[] whereArgs = new String[]{"500", inputChatUserId, inputChatUserType};

		Cursor lCursor = readableDb().rawQuery(sql, whereArgs);

		ChatSubscriptionCursor chatSubscriptionCursor = new ChatSubscriptionCursor(lCursor);

		return (chatSubscriptionCursor);
	}

	/**
	 * Same as the query above but without the sub_type limit.
	 */
	public ChatSubscriptionCursor queryChatSubscriptionsAllActive(String inputChatUserId, String inputChatUserType)
	{
		String sql = "select "+ColumnNames
				             + "from " + "chat_subscription"
				             + "     inner join " + "chat_stream"
				             + "  on ( " + "chat_subscription." + COLUMN_CHANNEL_ID + " = " + "chat_stream.mi_id" + " )"
				             + "     where " + " " + "chat_subscription." + COLUMN_ACTIVE_FLAG
				             + " > 0 "
				             + " AND " + "chat_subscription." + COLUMN_USER_ID + " = " + " ? AND "
				             + "chat_subscription." + COLUMN_USER_TYPE + " = ?";

		String[] whereArgs = new String[]{inputChatUserId, inputChatUserType};

		Cursor lCursor = readableDb().rawQuery(sql, whereArgs);

		ChatSubscriptionCursor chatSubscriptionCursor = new ChatSubscriptionCursor(lCursor);

		return (chatSubscriptionCursor);
	}

	/**
	 * Only streams whose sub_type is exactly 500. Unlike the other join queries, the active flag
	 * is not checked.
	 */
	public ChatSubscriptionCursor queryConciergeChatSubscription(String inputChatUserId, String inputChatUserType)
	{
		String sQuery = "select c_sub.* from "+ "chat_subscription" + " as c_sub"
				+ "    join "+"chat_stream" + " as c_stream"
				+ "  on ( c_sub."+COLUMN_CHANNEL_ID+" = c_stream."+ "mi_id" +" )"
				+ "     where "
				+ "  c_stream."+"sub_type"+" = 500 AND c_sub."+COLUMN_USER_ID
		             + " =  ? AND c_sub."+COLUMN_USER_TYPE+" = ?";

		String[] whereArgs = new String[]{inputChatUserId, inputChatUserType};

		Cursor lCursor = readableDb().rawQuery(sQuery, whereArgs);

		ChatSubscriptionCursor chatSubscriptionCursor = new ChatSubscriptionCursor(lCursor);

		return(chatSubscriptionCursor);
	}
	/**
	 * Other users' subscriptions in one channel with active_flag exactly 0. The NOT clause removes
	 * the given user's own row.
	 */
	public ChatSubscriptionCursor queryChatSubscriptionsExcludeMeInactive(String inputChatStreamId,
	                                                                      String inputChatUserId,
	                                                                      String inputChatUserType)
	{
		String sql = "select * from "+ "chat_subscription"
		             + "       where  " + COLUMN_CHANNEL_ID
		             + " = ? AND " + COLUMN_ACTIVE_FLAG
		             + " = " + "0 AND NOT (" + COLUMN_USER_ID
		             + " = ? AND " + COLUMN_USER_TYPE
		             + " = ?)";

		String[] whereArgs = new String[]{inputChatStreamId, inputChatUserId, inputChatUserType};

		Cursor lCursor = readableDb().rawQuery(sql, whereArgs);

		ChatSubscriptionCursor chatSubscriptionCursor = new ChatSubscriptionCursor(lCursor);

		return (chatSubscriptionCursor);
	}

	/**
	 * Matches active_flag equal to 1 exactly, so a flag above 1, which counts as active in the ">
	 * 0" queries, is left out here.
	 */
	public ChatSubscriptionCursor queryChatSubscriptionsExcludeMeActive(String inputChatStreamId,
	                                                                    String inputChatUserId,
	                                                                    String inputChatUserType)
	{
		String sql = "select * from "+ "chat_subscription"
		             + "       where  "	 + COLUMN_CHANNEL_ID
		             + " = ?  AND " + COLUMN_ACTIVE_FLAG
		             + " = " + "1 AND NOT (" + COLUMN_USER_ID
		             + " = ? AND " + COLUMN_USER_TYPE
		             + " = ?)";

		String[] whereArgs = new String[]{inputChatStreamId, inputChatUserId, inputChatUserType};

		Cursor lCursor = readableDb().rawQuery(sql, whereArgs);

		ChatSubscriptionCursor chatSubscriptionCursor = new ChatSubscriptionCursor(lCursor);

		return (chatSubscriptionCursor);
	}

	/**
	 * All rows with active_flag 0, across all channels.
	 */
	public ChatSubscriptionCursor queryChatSubscriptionsTestAllLeavers()
	{
		String sql = "select * from "+ "chat_subscription"
		             + " where "+ COLUMN_ACTIVE_FLAG + " = 0  ";

		String[] whereArgs = new String[]{};

		Cursor lCursor = readableDb().rawQuery(sql, whereArgs);

		ChatSubscriptionCursor chatSubscriptionCursor = new ChatSubscriptionCursor(lCursor);

		return (chatSubscriptionCursor);
	}

	/**
	 * Every row, unfiltered. debugDumpEntireTable uses it.
	 */
	public ChatSubscriptionCursor queryChatSubscriptionsAll()
	{
		String sql = "select * from "+ "chat_subscription"
		             +"  ";

		String[] whereArgs = new String[]{};

		Cursor lCursor = readableDb().rawQuery(sql, whereArgs);

		ChatSubscriptionCursor chatSubscriptionCursor = new ChatSubscriptionCursor(
				lCursor);

		return (chatSubscriptionCursor);
	}

	/**
	 * Cursor wrapper that turns the current row into a ModelChatSubscription. Columns are looked
	 * up by name, so any query passed to it must return those column names.
	 */
	public static class ChatSubscriptionCursor extends CursorWrapper
	{

		public ChatSubscriptionCursor(Cursor c)
		{
			super(c);
		}

		public ModelChatSubscription getModelChatSubscription()
		{
			// Guards reading before moveToFirst or moveToNext, or after the last row, which would
			// otherwise read from an invalid position.
			if (isBeforeFirst() || isAfterLast())
			{
				return (null);
			}

			ModelChatSubscription lChatSubscription = new ModelChatSubscription();

			long id = getLong(getColumnIndex("_id"));
			lChatSubscription.setId(id);

			String strChannelId = getString(
					getColumnIndex(COLUMN_CHANNEL_ID));
			lChatSubscription.setChannelId(strChannelId);

			String strMiId = getString(
					getColumnIndex(COLUMN_MI_ID));
			lChatSubscription.setMiId(strMiId);

			String strUser = getString(
					getColumnIndex(COLUMN_USER_ID));
			lChatSubscription.setUserId(strUser);

			String strName = getString(getColumnIndex(COLUMN_USER_TYPE));
			lChatSubscription.setUserType(strName);

			int activeFlag = getInt(getColumnIndex(COLUMN_ACTIVE_FLAG));
			lChatSubscription.setActiveFlag(activeFlag);

			// left_channel and last_viewed_msg_id are read as int, while the three time columns
			// are read as long.
			int leftTime = getInt(getColumnIndex(COLUMN_LEFT_TIME));
			lChatSubscription.setLeftChannel(leftTime);

			int lastViewedMessageId = getInt(getColumnIndex(COLUMN_LAST_VIEWED_LOCAL_MSG_ID));
			lChatSubscription.setLastViewedLocalMsgId(lastViewedMessageId);

			long lastViewedServer = getLong((getColumnIndex(COLUMN_LAST_VIEWED_SERVER)));
			lChatSubscription.setLastViewedServer(lastViewedServer);

			long lastViewedLocal = getLong(getColumnIndex(COLUMN_LAST_VIEWED_LOCAL));
			lChatSubscription.setLastViewedLocal(lastViewedLocal);

			long lastUpdatedFromServer = getLong((getColumnIndex(COLUMN_LAST_UPDATED_FROM_SERVER)));
			lChatSubscription.setLastUpdatedFromServer(lastUpdatedFromServer);

			return (lChatSubscription);
		}
	}
}
