/*
 * Reads and writes chat users in the chat_user table, where one row can hold both a chat identity
 * (user id plus user type) and a local address-book contact. All writes go through setContent,
 * which leaves out optional fields that are null, so an update keeps the stored values for them.
 * insertOrUpdateChatUser and saveChatUsers both try an update first and insert only when no row
 * changed. Queries return ChatUserCursor, whose getModelChatUser maps the current row to a model,
 * and callers own and close those cursors.
 */
package com.wellano.android.solomo.app.Database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.util.Log;

import com.wellano.android.solomo.app.Models.ModelChatUser;

import org.json.JSONArray;
import org.json.JSONObject;

public class SolomoChatUserTableAdapter extends SolomoAbstractDatabaseAdapter
{
	private static final String COLUMN_USER_ID =
			"user_id";

	private static final String COLUMN_USER_TYPE =
			"user_type";

	private static final String COLUMN_BIO =
			"bio";

	private static final String COLUMN_EMPLOYEE_BUSINESS_ID =
			"employee_business_id";

	private static final String COLUMN_CONTACT_STATUS =
			"contact_status";

	public static final String COLUMN_LOCAL_ADDRESS_BOOK_ID =
			"local_contact_id";

	// if this field is set, then they were found on server query.  the most recent query
	// should be the only query number set
	private static final String COLUMN_SERVER_SEARCH_QUERY =
			"server_search_query_match";

	private static final String COLUMN_SERVER_PHONE =
			"server_phone";

	private static final String COLUMN_SERVER_EMAIL =
			"server_email";

	private static final String COLUMN_LOCAL_EMAIL =
			"local_email";

	private static final String COLUMN_LOCAL_PHONE =
			"local_phone";

	private static final String COLUMN_NAME =
			"name";

	private static final String COLUMN_PROFILE_URL =
			"profile_photo";

	// this is a contact that has been offered
	// and is known only on the server, we found them via query and have
	// not accepted them as being part of our contacts
	private static final String CONTACT_FRIEND_STATUS =
			"0";

	public SolomoChatUserTableAdapter(final Context context)
	{
		super(context);

	}

	/**
	 * The lookup runs in order: first by user id and type; then, if the model has an address-book
	 * id, by local_contact_id, which writes the chat identity onto the stored contact row; only
	 * when both change nothing is a new row inserted.
	 */
	public void insertOrUpdateChatUser(ModelChatUser inputUser)
	{
		String sql = "user_id = ? AND user_type = ? ";

		String[] whereArgs = new String[]{inputUser.getChatUserId(), inputUser.getChatUserType()};

		// if we already have this chat user, update the information
		if (!updateChatUser(sql, whereArgs, inputUser) )
		{
			// if we have an address book id, and it matched, don't add them
			if(inputUser.getLocalAddressBookId() != null)
			{
				String whereSql = "local_contact_id = ? ";

				String[] whereArguments = new String[]{inputUser.getLocalAddressBookId()};

				if (updateChatUser(whereSql, whereArguments, inputUser))
				{
					return;
				}
			}
			insertChatUser(inputUser);
		}
	}

	/**
	 * moveToNext from the before-first position lands on the first row, and the loop then visits
	 * each row once.
	 */
	public void debugDumpEntireTable()
	{
		ChatUserCursor cursor = queryChatUsers();

		if (cursor.getCount() > 0)
		{
			cursor.moveToNext();

			for (int n = 0; n < cursor.getCount(); ++n)
			{
				ModelChatUser chatUser = cursor.getModelChatUser();
				Log.i("chat user", chatUser.toString());

				cursor.moveToNext();
			}
		}
	}


	/**
	 * User type, bio, contact status, name and user id are always written, so a null there clears
	 * the stored column on update. The other fields are added only when non-null, so a null leaves
	 * the stored value alone.
	 */
	private ContentValues setContent(ModelChatUser inputUser)
	{
		ContentValues lCV = new ContentValues();

		lCV.put(COLUMN_USER_TYPE, inputUser.getChatUserType());
		lCV.put(COLUMN_BIO, inputUser.getBio());
		lCV.put(COLUMN_CONTACT_STATUS, inputUser.getContactStatus());
		lCV.put(COLUMN_NAME, inputUser.getName());
		lCV.put(COLUMN_USER_ID, inputUser.getChatUserId());

		if (inputUser.getProfileUrl() != null)
		{
			lCV.put(COLUMN_PROFILE_URL, inputUser.getProfileUrl());
		}

		if (inputUser.getLocalEmail() != null)
		{
			lCV.put(COLUMN_LOCAL_EMAIL, inputUser.getLocalEmail());
		}

		if (inputUser.getLocalPhone() != null)
		{
			lCV.put(COLUMN_LOCAL_PHONE, inputUser.getLocalPhone());
		}

		if (inputUser.getLocalAddressBookId() != null)
		{
			lCV.put(COLUMN_LOCAL_ADDRESS_BOOK_ID, inputUser.getLocalAddressBookId());
		}

		// if this is set, we want to update it, otherwise, do not update the field
		if (inputUser.getServerSearchQueryMatch() != null)
		{
			lCV.put(COLUMN_SERVER_SEARCH_QUERY, inputUser.getServerSearchQueryMatch());
		}

		if (inputUser.getServerPhone() != null)
		{
			lCV.put(COLUMN_SERVER_PHONE, inputUser.getServerPhone());
		}

		if (inputUser.getServerEmail() != null)
		{
			lCV.put(COLUMN_SERVER_EMAIL, inputUser.getServerEmail());
		}

		if (inputUser.getEmployeeBusinessId() != null)
		{
			lCV.put(COLUMN_EMPLOYEE_BUSINESS_ID, inputUser.getEmployeeBusinessId());
		}
		return(lCV);
	}

	public long insertChatUser(ModelChatUser inputUser)
	{
		ContentValues lCV = setContent(inputUser);


		long id = openDb().insert("chat_user", null, lCV);

		return(id);

	}

	/**
	 * Returns true when at least one row changed. The where clause can match several rows, and all
	 * of them get the same values.
	 */
	public boolean updateChatUser(String sqlWhereClause, String[] whereArgs, ModelChatUser inputUser)
	{
		ContentValues lCV = setContent(inputUser);

		int rowsAffected = openDb().update("chat_user", lCV, sqlWhereClause, whereArgs);

		return(rowsAffected != 0);
	}

	public ChatUserCursor queryChatUsers(String inputUserId, String inputUserType)
	{
		String sql = "select * from " + "chat_user" + " where "
				             + COLUMN_USER_ID + " = ? AND " + COLUMN_USER_TYPE + " = ?";

		String[] selectionArguments = new String[]{inputUserId, inputUserType};

		Cursor lCursor = readableDb().rawQuery(sql, selectionArguments);

		ChatUserCursor lChatUserCursor = new ChatUserCursor(lCursor);

		return (lChatUserCursor);
	}

	public ChatUserCursor queryChatUsers(String inputUserName)
	{
		String sql = "select * from " + "chat_user" + " where "
				             + COLUMN_NAME + " = ? ";

		String[] selectionArguments = new String[]{inputUserName};

		Cursor lCursor = readableDb().rawQuery(sql, selectionArguments);

		ChatUserCursor lChatUserCursor = new ChatUserCursor(lCursor);

		return (lChatUserCursor);
	}

	public ChatUserCursor queryChatUsersByAddressBookId(String localAddressBookId)
	{
		String sql = "select * from " + "chat_user" + " where "
				             + COLUMN_LOCAL_ADDRESS_BOOK_ID + " = ? ";

		String[] selectionArguments = new String[]{localAddressBookId};

		Cursor lCursor = readableDb().rawQuery(sql, selectionArguments);

		ChatUserCursor lChatUserCursor = new ChatUserCursor(lCursor);

		return (lChatUserCursor);
	}

	/**
	 * Each array element is parsed and upserted by user id and type. Unlike
	 * insertOrUpdateChatUser, there is no address-book fallback. An exception stops the loop at
	 * that element, and earlier elements stay saved because there is no transaction.
	 */
	public void saveChatUsers(JSONArray arrayChatUsers)
	{
		try
		{
			for (int i = 0; i < arrayChatUsers.length(); ++i)
			{
				JSONObject obj = arrayChatUsers.getJSONObject(i);

				ModelChatUser lModel = new ModelChatUser(obj);

				// if we already have this chat user, update it, otherwise insert it
				if (!updateChatUser(COLUMN_USER_ID + " = ? AND "
						                    + COLUMN_USER_TYPE + " = ? ", new String[]{
								                                                              lModel.getChatUserId(),
								                                                              lModel.getChatUserType()},
						lModel))
				{
					insertChatUser(lModel);
				}
			}
		}catch (Exception e)
		{
			e.printStackTrace();
		}

	}

	/**
	 * All users, ordered by name with the default case-sensitive collation.
	 */
	public ChatUserCursor queryChatUsers()
	{
		Cursor lCursor = readableDb().query("chat_user",
				null, null, null, null, null, COLUMN_NAME + " asc");

		ChatUserCursor lChatUserCursor = new ChatUserCursor(lCursor);

		return (lChatUserCursor);
	}

	/**
	 * Rows with contact status "0" or "-99". Whether the column is stored as text or as a number,
	 * DESC puts "0" rows before "-99" rows, and names sort case-insensitively within each group.
	 */
	public ChatUserCursor queryContacts()
	{
		String lSql = "select * from " + "chat_user" + "  "
				            + " where " + COLUMN_CONTACT_STATUS
				            + " = ? OR " + COLUMN_CONTACT_STATUS +
				            " = ? order by "
				            + COLUMN_CONTACT_STATUS + " DESC, "
				            + COLUMN_NAME
				            + " COLLATE NOCASE ASC";

		String[] lSelectionArguments = {CONTACT_FRIEND_STATUS,
		                                "-99"};

		Cursor cursor = readableDb().rawQuery(lSql, lSelectionArguments);

		ChatUserCursor lChatUserCursor = new ChatUserCursor(cursor);

		return ( lChatUserCursor );
	}

	/**
	 * The null where clause clears the search-match column on every row. Run it before storing a
	 * new search's matches, because setContent never writes a null there.
	 */
	public void clearPreviousSearchContacts()
	{
		// clear all the ones that were there before
		ContentValues contentValues = new ContentValues();
		contentValues.put(COLUMN_SERVER_SEARCH_QUERY, (String) null);
		openDb().update("chat_user", contentValues, null, null);
	}

	/**
	 * Removes every row with that address-book id, not only the first.
	 */
	public void deleteChatUserByAddressBookId(String inputId)
	{
		openDb().delete("chat_user",
				COLUMN_LOCAL_ADDRESS_BOOK_ID + " = ?", new String[]{inputId});
	}

	/**
	 * Matches rows whose stored search-query column equals the string, or whose name contains it.
	 * Example: "ann" becomes "%ann%" and matches "Joanne". A % or _ in the input acts as a LIKE
	 * wildcard. Errors are caught, so the result can be null.
	 */
	public ChatUserCursor querySearchContacts(String queryMatchString)
	{
		String lSql = "select * from "
				+ "chat_user"
				+ "   where "

				+ " " + COLUMN_SERVER_SEARCH_QUERY
				+ " = ?  "
				+ "OR " + " "
				+ COLUMN_NAME
				+ " like ? "
				+ " order by "
				+ COLUMN_CONTACT_STATUS + " DESC, "
				+ COLUMN_NAME
				+ " COLLATE NOCASE ASC";

		ChatUserCursor lChatUserCursor = null;

		try
		{
			String likeStatement = "%"+queryMatchString+"%";

			String[] lSelectionArguments = {queryMatchString, likeStatement };

			Cursor cursor = readableDb().rawQuery(lSql, lSelectionArguments);

			lChatUserCursor = new ChatUserCursor(cursor);

		}catch (Exception e)
		{
			e.printStackTrace();
		}
		return (lChatUserCursor);
	}


	public static class ChatUserCursor extends CursorWrapper
	{
		public ChatUserCursor(Cursor c)
		{
			super(c);
		}

		/**
		 * Returns null off a valid row. The numeric _id is turned into a String because
		 * ModelChatUser stores its id that way.
		 */
		public ModelChatUser getModelChatUser()
		{
			if (isBeforeFirst() || isAfterLast())
			{
				return (null);
			}

			ModelChatUser lChatUser = new ModelChatUser();

			long id = getLong(getColumnIndex("_id"));
			lChatUser.setId(Long.toString(id));

			String strChannelId = getString(
					getColumnIndex(COLUMN_NAME));
			lChatUser.setName(strChannelId);

			String strMiId = getString(
					getColumnIndex(COLUMN_USER_ID));
			lChatUser.setChatUserId(strMiId);

			String strUser = getString(
					getColumnIndex(COLUMN_USER_TYPE));
			lChatUser.setChatUserType(strUser);

			String bio = getString(getColumnIndex(
					COLUMN_BIO));
			lChatUser.setBio(bio);

			String blockedFlag = getString(getColumnIndex(COLUMN_CONTACT_STATUS));
			lChatUser.setContactStatus(blockedFlag);

			String profileUrl = getString(getColumnIndex(COLUMN_PROFILE_URL));
			lChatUser.setProfileUrl(profileUrl);

			String email = getString(getColumnIndex(COLUMN_LOCAL_EMAIL));
			lChatUser.setLocalEmail(email);

			String phone = getString(getColumnIndex(COLUMN_LOCAL_PHONE));
			lChatUser.setLocalPhone(phone);

			String localAddressBookId = getString(getColumnIndex(COLUMN_LOCAL_ADDRESS_BOOK_ID));
			lChatUser.setLocalAddressBookId(localAddressBookId);

			String serverSearchId = getString(getColumnIndex(COLUMN_SERVER_SEARCH_QUERY));
			lChatUser.setServerSearchQueryMatch(serverSearchId);

			String serverPhone = getString(getColumnIndex(COLUMN_SERVER_PHONE));
			lChatUser.setServerPhone(serverPhone);

			String serverEmail = getString(getColumnIndex(COLUMN_SERVER_EMAIL));
			lChatUser.setServerEmail(serverEmail);

			String employeeBusinessId = getString(getColumnIndex(COLUMN_EMPLOYEE_BUSINESS_ID));
			lChatUser.setEmployeeBusinessId(employeeBusinessId);

			return (lChatUser);
		}
	}

}
