/*
 * Maps ModelChatMessage objects to and from rows of the chat_message table: setContent turns a
 * model into ContentValues for every insert and update, and ChatMessageCursor turns the current
 * cursor row back into a model. Outgoing messages are first stored locally by saveOutgoingMessage
 * with an empty mi_id, a fresh UUID and the confirmation flag set. They are later tied to a server
 * id by updateChatMessage(localId, serverId), or merged with a server copy by
 * insertOrUpdateChatMessage. safeSaveIncomingChatMsg uses the stream, user and subscription
 * adapters to resolve the channel and sender of an incoming message, then either confirms a
 * matching pending row or inserts a new one. The query methods return ChatMessageCursor objects
 * that the caller must close.
 */
package com.wellano.android.solomo.app.Database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.util.Log;

import com.wellano.android.solomo.app.Events.EventSendMessageCommand;
import com.wellano.android.solomo.app.MessageTimeSanityCheck;
import com.wellano.android.solomo.app.Models.ModelChatMessage;
import com.wellano.android.solomo.app.Models.ModelChatSubscription;
import com.wellano.android.solomo.app.Models.ModelChatUser;

import java.util.Date;
import java.util.HashMap;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds on the readableDb() and openDb() handles and the mContext field inherited from the base
 * adapter; mContext is used to create the sibling table adapters.
 */
public class SolomoChatMessageTableAdapter extends SolomoAbstractDatabaseAdapter
{
  public SolomoChatMessageTableAdapter(Context context)
  {
    super(context);
  }

  /**
   * Column names shared by the read path (ChatMessageCursor) and the write path (setContent); the
   * _id and mi_id columns are written as string literals instead.
   */
  private static final String COLUMN_CONTENT_BODY = "body";
  private static final String COLUMN_CONTENT_TYPE = "type";
  private static final String COLUMN_SERVER_TIMESTAMP = "server_time_stamp";
  private static final String COLUMN_LOCAL_TIMESTAMP = "local_time_stamp";
  private static final String COLUMN_SENDER_ID = "sender_id";
  private static final String COLUMN_SENDER_TYPE = "sender_type";
  private static final String COLUMN_CHANNEL_ID = "channel_id";
  private static final String COLUMN_CONFIRMATION = "confirmation_wait";
  private static final String COLUMN_PROVIDER_ID = "provider_id";

  /**
   * Share columns describe a message attachment; setContent writes them only when the message has
   * both a share id and a share type.
   */
  public static final String COLUMN_SHARE_ID = "share_id";
  public static final String COLUMN_SHARE_TYPE = "share_type";
  public static final String COLUMN_SHARE_DESC = "share_desc";
  public static final String COLUMN_SHARE_IMG = "share_img_url";
  public static final String COLUMN_SHARE_FIELD1 = "share_field1";
  public static final String COLUMN_SHARE_FIELD2 = "share_field2";
  public static final String COLUMN_SHARE_FIELD3 = "share_field3";
  public static final String COLUMN_SHARE_FIELD4 = "share_field4";
  public static final String COLUMN_SHARE_FIELD5 = "share_field5";
  private static final String COLUMN_SHARE_PENDING_UPLOAD = "share_pending_upload";
  private static final String COLUMN_UUID = "uuid";
  public static final String COLUMN_SHARE_UUID = "share_uuid";
  public static final String COLUMN_OUTGOING_STATE = "outgoing_state";

  /**
   * Reads every column by name, so the wrapped cursor must come from a query that selects all
   * chat_message columns (the methods here use select *); getColumnIndex returns -1 for a column
   * that is absent.
   */
  public static class ChatMessageCursor extends CursorWrapper
  { public ChatMessageCursor(Cursor c){ super(c); } //delegate constructor

    public ModelChatMessage getModelChatMessage()
    {
      // An empty result leaves the cursor both before first and after last even after moveToFirst,
      // so callers such as getChatMessage get null for a missing row instead of an exception.
      if (isBeforeFirst() || isAfterLast())
        return null;

      ModelChatMessage msg = new ModelChatMessage();

      // Get the local id number.
      long lId = getLong(getColumnIndex("_id"));
      msg.setId(lId);

      String msgBody = getString(getColumnIndex(COLUMN_CONTENT_BODY));
      msg.setBody(msgBody);

      String msgType = getString(getColumnIndex(COLUMN_CONTENT_TYPE));
      msg.setType(msgType);

      long serverTimeStamp = getLong(getColumnIndex(COLUMN_SERVER_TIMESTAMP));
      msg.setServerTimeStamp(serverTimeStamp);

      long localTimeStamp = getLong(getColumnIndex(COLUMN_LOCAL_TIMESTAMP));
      msg.setLocalTimeStamp(localTimeStamp);

      String senderId = getString(getColumnIndex(COLUMN_SENDER_ID));
      msg.setSenderId(senderId);

      String senderType = getString(getColumnIndex(COLUMN_SENDER_TYPE));
      msg.setSenderType(senderType);

      String channelId = getString(getColumnIndex(COLUMN_CHANNEL_ID));
      msg.setChannelId(channelId);

      // Confirmation flag: saveOutgoingMessage stores 1 (waiting), and the incoming path sets it
      // to 0 once a matching message arrives.
      int confirmation = getInt(getColumnIndex(COLUMN_CONFIRMATION));
      msg.setConfirmationWait(confirmation);

      String provider_id = getString(getColumnIndex(COLUMN_PROVIDER_ID));
      msg.setProviderId(provider_id);

      String mi_id = getString(getColumnIndex("mi_id"));
      msg.setMiId(mi_id);

      String share_type = getString(getColumnIndex(COLUMN_SHARE_TYPE));
      msg.setShareType(share_type);

      String share_id = getString(getColumnIndex(COLUMN_SHARE_ID));
      msg.setShareId(share_id);

      String share_desc = getString(getColumnIndex(COLUMN_SHARE_DESC));
      msg.setShareDesc(share_desc);

      String share_img = getString(getColumnIndex(COLUMN_SHARE_IMG));
      msg.setShareImgUrl(share_img);

      String share_extra1 = getString(getColumnIndex(COLUMN_SHARE_FIELD1));
      msg.setShareField1(share_extra1);

      String share_extra2 = getString(getColumnIndex(COLUMN_SHARE_FIELD2));
      msg.setShareField2(share_extra2);

      String share_extra3 = getString(getColumnIndex(COLUMN_SHARE_FIELD3));
      msg.setShareField3(share_extra3);

      String share_extra4 = getString(getColumnIndex(COLUMN_SHARE_FIELD4));
      msg.setShareField4(share_extra4);

      String share_extra5 = getString(getColumnIndex(COLUMN_SHARE_FIELD5));
      msg.setShareField5(share_extra5);

      String share_pending_upload = getString(getColumnIndex(COLUMN_SHARE_PENDING_UPLOAD));
      msg.setSharePendingUpload(share_pending_upload);

      String uuid = getString(getColumnIndex(COLUMN_UUID));
      msg.setUUID(uuid);

      String share_uuid = getString(getColumnIndex(COLUMN_SHARE_UUID));
      msg.setShareUUID(share_uuid);

      int outgoingState = getInt(getColumnIndex(COLUMN_OUTGOING_STATE));
      msg.setOutgoingState(outgoingState);

      return msg;
    }
  }

  /**
   * Always puts the core columns (mi_id, type, body, confirmation, channel, sender, both
   * timestamps), even when they are null. An update therefore overwrites them. The optional
   * columns are put only when set, so an update leaves their stored values in place.
   */
  public ContentValues setContent (ModelChatMessage inputMsg)
  {
    ContentValues cv = new ContentValues();
    cv.put("mi_id", inputMsg.getMiId());
    cv.put(COLUMN_CONTENT_TYPE, inputMsg.getType());
    cv.put(COLUMN_CONTENT_BODY, inputMsg.getBody());
    cv.put(COLUMN_CONFIRMATION, inputMsg.getConfirmationWait());
    cv.put(COLUMN_CHANNEL_ID, inputMsg.getChannelId());
    cv.put(COLUMN_SENDER_ID, inputMsg.getSenderId());
    cv.put(COLUMN_SENDER_TYPE, inputMsg.getSenderType());
    cv.put(COLUMN_SERVER_TIMESTAMP, inputMsg.getServerTimeStamp());
    // A timestamp of 0 means unset, so only nonzero values are passed to the time sanity checks;
    // this method does not use their outcome.
    if (inputMsg.getServerTimeStamp() != 0)
      MessageTimeSanityCheck.validateRecentMessageServerTime(inputMsg.getServerTimeStamp());

    cv.put(COLUMN_LOCAL_TIMESTAMP, inputMsg.getLocalTimeStamp());
    if (inputMsg.getLocalTimeStamp() != 0 )
      MessageTimeSanityCheck.validateRecentMessageTime(inputMsg.getLocalTimeStamp());

    // -1 means no outgoing state, so the column is left out and an update keeps the stored state.
    if (inputMsg.getOutgoingState() != -1)
      cv.put(COLUMN_OUTGOING_STATE, inputMsg.getOutgoingState());

    if (inputMsg.getProviderId() != null)
      cv.put(COLUMN_PROVIDER_ID, inputMsg.getProviderId());

    if (inputMsg.getUUID() != null)
      cv.put(COLUMN_UUID, inputMsg.getUUID());

    //share data
    if (inputMsg.getShareId() != null && inputMsg.getShareType() != null)
    {
      cv.put(COLUMN_SHARE_ID, inputMsg.getShareId());
      cv.put(COLUMN_SHARE_TYPE, inputMsg.getShareType());

      if (inputMsg.getShareDesc() != null)
        cv.put(COLUMN_SHARE_DESC, inputMsg.getShareDesc());

      // For "Map" shares, any supplied image URL is ignored and a static map image request is
      // built from the message coordinates at zoom 11 and 200x200. If either coordinate is null,
      // or reading them throws, the exception is printed and share_img stays unset.
      if (inputMsg.getShareType().equals("Map"))
      {
        //build a static map image url from the message coordinates
        String lat = null;
        String lng = null;
        try {
          lat = inputMsg.getLazyMapLatitude();
          lng = inputMsg.getLazyMapLongitude();

          if (lat != null && lng != null) {
            String url = "https://maps.googleapis.com/maps/api/staticmap?center=" + lat + "," + lng + "&zoom=11&size=200x200&key=YOUR_GOOGLE_MAPS_API_KEY";
            cv.put(COLUMN_SHARE_IMG, url);
          }
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
      }
      else if (inputMsg.getShareImgUrl() != null)
      {
        cv.put(COLUMN_SHARE_IMG, inputMsg.getShareImgUrl());
      }
      if (inputMsg.getShareField1() != null)
        cv.put(COLUMN_SHARE_FIELD1, inputMsg.getShareField1());

      if (inputMsg.getShareField2() != null)
        cv.put(COLUMN_SHARE_FIELD2, inputMsg.getShareField2());

      if (inputMsg.getShareField3() != null)
        cv.put(COLUMN_SHARE_FIELD3, inputMsg.getShareField3());

      if (inputMsg.getShareField4() != null)
        cv.put(COLUMN_SHARE_FIELD4, inputMsg.getShareField4());

      if (inputMsg.getShareField5() != null)
        cv.put(COLUMN_SHARE_FIELD5, inputMsg.getShareField5());

      if (inputMsg.getSharePendingUpload() != null)
        cv.put(COLUMN_SHARE_PENDING_UPLOAD, inputMsg.getSharePendingUpload());

      if (inputMsg.getShareUUID() != null)
        cv.put(COLUMN_SHARE_UUID, inputMsg.getShareUUID());
    }

    return cv;
  }

  /**
   * Logs up to 1000 messages of the channel, newest first, because queryChatMessagesWithLimit
   * orders by _id descending.
   */
  public void debugDumpLastMsgs(String channelId)
  {
    ChatMessageCursor cursor = queryChatMessagesWithLimit(channelId,"1000");
    if (cursor != null) {
      if (cursor.getCount() > 0) {
        cursor.moveToFirst();
        int count = cursor.getCount();
        for (int c = 0; c < count; c++) {
          Log.i("august debug", cursor.getModelChatMessage().toString());
          cursor.moveToNext();
        }
      }
      cursor.close();
    }
  }

  /**
   * Logs every row in ascending _id order; a null model means the cursor left the row range before
   * the loop reached the count.
   */
  public void debugDumpEntireTable() {
    Log.i("chat_message", "dumping");
    ChatMessageCursor cmc = queryChatMessages();
    if (cmc != null) {
      cmc.moveToFirst();

      for (int x = 0; x < cmc.getCount(); x++) {
        ModelChatMessage mcm = cmc.getModelChatMessage();
        if (mcm != null) {
          Log.i("chat_message", mcm.toString());
        } else {
          Log.i("chat_message", "somehow count wrong?");
        }
        cmc.moveToNext();
      }
      cmc.close();
    }
  }

  /**
   * Keys the update on the model's local _id and returns true when at least one row changed.
   */
  public boolean UpdateChatMessageBasedOnLocalId(ModelChatMessage inputMessage)
  {
    String whereClause = "_id = ? ";
    String[] whereArgs = {String.valueOf(inputMessage.getId())};
    boolean lUpdateSuccess = updateChatMessage(whereClause,whereArgs,inputMessage);
    return lUpdateSuccess;
  }

  /**
   * Merges a server copy of a message in three steps. First it updates the row that already has
   * the same mi_id. If there is none, it looks for a local row with an empty mi_id that matches by
   * uuid, or, when there is no uuid, by channel, sender, type and body, and rewrites that row. If
   * that also fails, it inserts a new row.
   */
  public void insertOrUpdateChatMessage(ModelChatMessage inputMsg) {
    String whereClause = "mi_id = ? ";
    String[] whereArgs = {inputMsg.getMiId()};

    boolean lUpdateSuccess = updateChatMessage(whereClause,whereArgs,inputMsg);
    // A true result means a row already carried this mi_id, so it has just been refreshed and
    // nothing else is needed.
    if (lUpdateSuccess == true)
      return;
    //the update failed: look for a local version of this message and update that record instead

    String queryString;
    String[] parameters;

    //look for recent message with same uuid
    if (inputMsg.getUUID() != null && inputMsg.getUUID().length() > 0)
    {
      queryString = "select * from chat_message where uuid = ? ";
      parameters = new String[] {inputMsg.getUUID()};
    }
    else
    {
      Log.i("TBD", "WIP work in progress");

      // Fallback match on content: any earlier message in the same channel from the same sender
      // with the same type and body is a candidate.
      queryString = "select * from chat_message where "
          + COLUMN_CHANNEL_ID + " = ? AND "
          + COLUMN_SENDER_ID + " = ? AND "
          + COLUMN_SENDER_TYPE + " = ? AND "
          + COLUMN_CONTENT_TYPE + " = ? AND "
          + COLUMN_CONTENT_BODY + " = ?  ";

      parameters = new String[] { inputMsg.getChannelId(), inputMsg.getSenderId(), inputMsg.getSenderType(), inputMsg.getType(), inputMsg.getBody() };
    }

    Cursor c = readableDb().rawQuery(queryString, parameters);
    ChatMessageCursor cmc = new ChatMessageCursor(c);
    if (cmc != null) {
      try {
        cmc.moveToFirst();
        int count = cmc.getCount();
        for (int x = 0; x < count; x++) {
          ModelChatMessage mcm = cmc.getModelChatMessage();
          if (mcm != null)
          {
            // Only a row whose mi_id is still empty (not yet tied to a server id) is adopted; rows
            // that already have a server id are never overwritten here.
            if (mcm.getMiId().equals(""))
            {
              // Copying the local id into the input means the caller's model now points at the
              // adopted row, and the update below rewrites that row with the server data.
              inputMsg.setId(mcm.getId());

              whereClause = "_id = ? ";
              String[] updateParameters = {String.valueOf(mcm.getId())};
              updateChatMessage(whereClause,updateParameters,inputMsg);

               return;
            }
           }
          }
      }
      finally {
        if (cmc != null) cmc.close();
      }
    }

    // Reached when neither the mi_id update nor the local match found a row; the insert result is
    // not checked.
    insertChatMessage(inputMsg);
  }

  /**
   * Sets the mi_id of local row localId to the server id as text. For example, localId 42 and
   * serverId 9001 give row 42 the mi_id "9001". Returns false when the row is missing or already
   * has that mi_id, and otherwise returns the result of the update.
   */
  public boolean updateChatMessage(long localId,long serverId)
  {
    //first look up the message
    String queryString = "select * from chat_message   where  _id = ? ";
    String[] parameters = {String.valueOf(localId)};
    Cursor c = readableDb().rawQuery(queryString, parameters);

    ChatMessageCursor cmc = new ChatMessageCursor(c);

    String sNewMiId = String.valueOf(serverId);

    if (cmc != null) {
      if (cmc.getCount() > 0)
      {
        cmc.moveToFirst();
        ModelChatMessage mcx = cmc.getModelChatMessage();
        if (mcx != null)
        {
          if (!mcx.getMiId().equals(sNewMiId))
          {
            //update this version
            mcx.setMiId(sNewMiId);
            // Reuses parameters, which holds localId, as the where argument, so the rewritten
            // model replaces the same row it was read from.
            boolean result = updateChatMessage ("_id = ?", parameters, mcx);
            cmc.close();
            Log.i("augusttest","updateChatMessage with msg " + String.valueOf(mcx.getServerTimeStamp()) + ":::" +  mcx.getFormattedTimeDateStamp());
            return result;
          }
        }
      }
      cmc.close();
    }
    Log.i("augusttest","updateChatMessage failed");
    //return false if message was not found or already has this mi id
    return false;
  }

  /**
   * Returns the row with this local _id, or null when there is none.
   */
  public ModelChatMessage getChatMessage(String localId)
  {
    ModelChatMessage msg = null;
    String queryString = "select * from chat_message   where  _id = ? ";
    String[] parameters = {localId};
    Cursor c = readableDb().rawQuery(queryString, parameters);
    ChatMessageCursor cmc = new ChatMessageCursor(c);

    if (cmc != null) {
      cmc.moveToFirst();
      msg = cmc.getModelChatMessage();
      cmc.close();
    }
    return msg;
  }

  /**
   * Looks up a message by uuid. inputUUID must not be null; an empty string returns null without
   * querying, and if several rows share a uuid, whichever comes first in the cursor is returned.
   */
  public ModelChatMessage getExisting (String inputUUID)
  {
    if (inputUUID.length() > 0) {
      String queryString = "select * from chat_message   where  uuid = ? ";
      String[] parameters = {inputUUID};
      Cursor c = readableDb().rawQuery(queryString, parameters);
      ChatMessageCursor cmc = new ChatMessageCursor(c);

      if (cmc != null) {
        cmc.moveToFirst();
        ModelChatMessage mcm = cmc.getModelChatMessage();
        cmc.close();
        return mcm;
      }
    }
    return null;

  }

  /**
   * Stores a message composed locally: waiting for confirmation (1), empty mi_id, outgoing state
   * STATE_SAVED_LOCALLY, share fields copied when present, a UUID not yet in the table and the
   * local time. Returns the model with its new _id, or null when the insert fails.
   */
  public ModelChatMessage saveOutgoingMessage(EventSendMessageCommand evt)
  {
    Log.i("event","this needs some work");

    ModelChatMessage mcm = new ModelChatMessage();

    mcm.setSenderId(evt.mChatUserId);
    mcm.setSenderType(evt.mChatUserType);
    mcm.setBody(evt.mMessageBody);
    mcm.setType(evt.mMessageType);
    mcm.setChannelId(evt.mChannelId);
    mcm.setConfirmationWait(1);
    mcm.setMiId("");
    mcm.setOutgoingState(ModelChatMessage.STATE_SAVED_LOCALLY);

    if (evt.mShareId != null)
      mcm.setShareId(evt.mShareId);

    if (evt.mShareType != null)
      mcm.setShareType(evt.mShareType);

    if (evt.mShareDesc != null)
      mcm.setShareDesc(evt.mShareDesc);

    if (evt.mShareImgUrl != null)
      mcm.setShareImgUrl(evt.mShareImgUrl);

    if (evt.mShareParam1 != null)
      mcm.setShareField1(evt.mShareParam1);

    if (evt.mShareParam2 != null)
      mcm.setShareField2(evt.mShareParam2);

    if (evt.mShareParam3 != null)
      mcm.setShareField3(evt.mShareParam3);

    if (evt.mShareParam4 != null)
      mcm.setShareField4(evt.mShareParam4);

    if (evt.mShareParam5 != null)
      mcm.setShareField5(evt.mShareParam5);

    if (evt.mShareUUID != null)
      mcm.setShareUUID(evt.mShareUUID);

    //generate a UUID
    String uuid;
    // Draws a new random UUID until getExisting finds no row with it; each attempt costs one
    // query.
    do
    {
      uuid = UUID.randomUUID().toString();
    }
    while (getExisting(uuid) != null);
    mcm.setUUID(uuid);

    Date d = new Date();
    // Stores seconds, not milliseconds; for example 12,345 ms becomes 12 with integer division.
    mcm.setLocalTimeStamp(d.getTime() / 1000);

    long temp = insertChatMessage(mcm);
    // insert returns the new row id, or -1 on failure, so a non-positive result is turned into a
    // null return.
    if (temp > 0)
      mcm.setId(temp);
    else
      mcm = null;

    return mcm;
  }

  /**
   * Returns the row id from SQLiteDatabase.insert, which is -1 when the insert fails.
   */
  public long insertChatMessage(ModelChatMessage inputMsg) {
    ContentValues cv = setContent(inputMsg);

    long result = openDb().insert("chat_message", null, cv);
    return result;
  }

  /**
   * Returns true only when at least one row matched the where clause; insertOrUpdateChatMessage
   * relies on a false result to tell that no row has the mi_id.
   */
  public boolean updateChatMessage(String whereClause, String[] whereArgs, ModelChatMessage inputMsg)
  {
    ContentValues cv = setContent(inputMsg);

    int result = openDb().update("chat_message", cv, whereClause, whereArgs);
    return (result != 0);
  }

  /**
   * Same as the where-clause form, keyed on the local _id given as a string.
   */
  public boolean updateChatMessage(String localId, ModelChatMessage inputMsg) {
    ContentValues cv = setContent(inputMsg);

    int result =openDb().update("chat_message", cv, "_id = ? ",
        new String[]{localId});
    return (result != 0);
  }

  /**
   * Logs the 100 newest messages of a channel through a new adapter built from the given context;
   * the cursor is used without a null check.
   */
  public void debugDumpChannelMsgs(Context context, String inputChannelId) {
    SolomoChatMessageTableAdapter cmta = new SolomoChatMessageTableAdapter(context);
    ChatMessageCursor cursor = cmta.queryChatMessagesWithLimit(inputChannelId, "100");
    int count = cursor.getCount();
    cursor.moveToFirst();
    for (int c = 0; c < count; c++) {
      Log.i("scmta", cursor.getModelChatMessage().toString());
      cursor.moveToNext();
    }
    cursor.close();
  }

  /**
   * Removes every row of chat_message.
   */
  public void deleteAllMessages ()
  {
    final String SQL_DELETE_ALL = "delete from chat_message";
    openDb().execSQL(SQL_DELETE_ALL);
  }

  /**
   * Deletes by local _id with a bound argument; it does not report whether a row existed.
   */
  public void deleteChatMessage (String localId)
  {
    final String SQL_DELETE_ENTRIES =
        "delete from  chat_message" +
            " where " +
            "_id" +
            " = ?";

    openDb().execSQL(SQL_DELETE_ENTRIES, new Object[]{localId});
  }

  /**
   * Saves an incoming message while avoiding duplicates. A row with the same uuid hint is
   * confirmed and returned. Otherwise the external id is mapped to a stream, the sender is
   * resolved through the user and subscription tables, and a pending row with the same sender,
   * channel and body is confirmed and returned. Only when none of these is found is a new row
   * inserted. Returns null when the stream or sender cannot be resolved, when the JSON share is
   * incomplete, or when the write fails.
   */
  public ModelChatMessage safeSaveIncomingChatMsg (String inputExternalId, String senderName, String body, JSONObject jsonShare,
      String chatUserIdHint, String chatUserTypeHint, String msgUUIDHint)
  {
    ModelChatMessage mcm = null;

    //first sanity test. If msg uuid given, check existence
    if (msgUUIDHint != null)
    {
      mcm = getExisting(msgUUIDHint);
      if (mcm != null)
      {
        // A row already stored under this uuid is the same message. If it is still waiting, its
        // flag is cleared; either way it is returned without inserting.
        if (mcm.getConfirmationWait() == 1)
        {
          mcm.setConfirmationWait(0);
          String whereClause = "_id = ? ";
          String[] whereArgs = {String.valueOf(mcm.getId())};

          if (updateChatMessage(whereClause,whereArgs,mcm) == false)
            Log.i ("TODO" , "need to track this non update issue down");
        }
        return mcm;
      }
    }

    //step 1 FIGURE OUT CONVERSATION / SUBSCRIPTION it belongs to

    //get the user provider stream which all of these messages coming back should be related
    SolomoChatStreamTableAdapter scStreamta = new SolomoChatStreamTableAdapter(mContext);
    String miChatStreamId = scStreamta.getMiChatIdFromProviderId(inputExternalId);
    // With no stream for the external id, there is no channel to store the message in, so it is
    // dropped.
    if (miChatStreamId == null)
      return null;

    SolomoChatSubscriptionTableAdapter scSubscriptionta = new SolomoChatSubscriptionTableAdapter(mContext);
    SolomoChatSubscriptionTableAdapter.ChatSubscriptionCursor possibleCont = null;

    //first try to find user based on information passed in

    HashMap<String,String> chatUserTypeMapping = new HashMap<String,String>();
    chatUserTypeMapping.put("b","Business");
    chatUserTypeMapping.put("e","EmployeeRelationship");
    chatUserTypeMapping.put("u", "User");

    String type = null;
    if (chatUserIdHint != null  && chatUserTypeHint != null && chatUserTypeHint.length() > 0)
    {
      if (chatUserTypeHint.length() > 1)
        type = chatUserTypeHint;
      else
        type = chatUserTypeMapping.get(chatUserTypeHint);

      if (type != null) {
        SolomoChatUserTableAdapter scUserta = new SolomoChatUserTableAdapter(mContext);

        SolomoChatUserTableAdapter.ChatUserCursor chp = scUserta.queryChatUsers(chatUserIdHint, type);

        if (chp != null) {

          chp.moveToFirst();

          // For a known user, look up the subscription by id and type. An empty subscription
          // cursor is closed and set to null so that the name lookup below runs.
          if (chp.getModelChatUser() != null) {
            possibleCont = scSubscriptionta.getSubscriptionbyUserIdType(miChatStreamId, chatUserIdHint, type);
            if (possibleCont != null) {
              possibleCont.moveToFirst();

              if (possibleCont.getCount() <= 0) {
                possibleCont.close();
                possibleCont = null;
              }
            }
          } else {
            //unknown user: add it to the user table
            ModelChatUser mcu = new ModelChatUser();
            mcu.setBio("");
            mcu.setChatUserId(chatUserIdHint);
            mcu.setChatUserType(type);
            mcu.setName(senderName);
            scUserta.insertChatUser(mcu);
          }
          chp.close();
        }
      }
    }

    if (possibleCont == null)
    {
      // Fallback lookup by sender name; no subscription means the sender is unknown in this stream
      // and the message is dropped.
      possibleCont = scSubscriptionta.getSubscriptionbyUsername(miChatStreamId, senderName);
      //if the sender name didn't exist in the subscription table...
      if (possibleCont == null)
        return null;
    }


    possibleCont.moveToFirst();
    //step 2 - decide if message is duplicate. For now, assume no messages with same exact contents in same stream if one is waiting confirmation

    String userId;
    String userType;

    //sanity check on the sender before using it

    if (chatUserIdHint != null && chatUserIdHint.length() > 0 && type != null)
    {
      userId = chatUserIdHint;
      userType = type;
    }
    else
    {
      ModelChatSubscription msc = possibleCont.getModelChatSubscription();
      if (msc == null) {
        possibleCont.close();
        return null;
      }
      else
      {
        userId = msc.getUserId();
        userType = msc.getUserType();
      }
    }
    // Finds pending rows (confirmation 1) with the same sender, channel and body. The first such
    // row is treated as this message: its flag is cleared and it is returned, or null is returned
    // if the update fails.
    String queryString = "select * from chat_message   where  (confirmation_wait = ? " +
            "AND sender_id = ? " +
            "AND sender_type = ? " +
            "AND channel_id = ? " +
            "AND body = ?)";
    String[] parameters = {"1",userId,userType,miChatStreamId,body};
    Cursor c = readableDb().rawQuery(queryString, parameters);
    possibleCont.close(); //no longer needed

    ChatMessageCursor cmc = new ChatMessageCursor(c);

    if (cmc != null) {
      try {
        if (cmc.getCount() > 0) {
          cmc.moveToFirst();

          // is there already an entry in the table that is waiting confirmation but has exactly same text?
          // if yes, mark that message as delivered and dont insert new message.
          mcm = cmc.getModelChatMessage();
          if (mcm != null) {
            mcm.setConfirmationWait(0);
            String whereClause = "_id = ? ";
            String[] whereArgs = {String.valueOf(mcm.getId())};

            boolean result = updateChatMessage (whereClause,whereArgs,mcm);
            if (result)
              return mcm;
             else
            {
              mcm = null;
              return mcm;
            }
          }
        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
      finally
      {
        cmc.close();
      }
    }

    // A new incoming row always has content type "text", an empty mi_id and no pending
    // confirmation, even when it carries a share.
    ModelChatMessage mcx = new ModelChatMessage();
    mcx.setMiId("");
    mcx.setSenderType(userType);
    mcx.setSenderId(userId);
    mcx.setConfirmationWait(0);
    mcx.setType("text");
    mcx.setBody(body);
    mcx.setChannelId(miChatStreamId);

    if (msgUUIDHint != null)
      mcx.setUUID(msgUUIDHint);

    Date d = new Date();
    mcx.setLocalTimeStamp(d.getTime() / 1000);

    // share data from JSON
    if (jsonShare != null)
    {
      try {
        mcx.setShareId(jsonShare.getString("share_id"));
        mcx.setShareType(jsonShare.getString("share_type"));
        mcx.setShareDesc(jsonShare.getString("share_desc"));
        if (jsonShare.has("share_img_url"))
        {
          mcx.setShareImgUrl(jsonShare.getString("share_img_url"));
        }
        mcx.setShareField1(jsonShare.getString("share_field1"));
        mcx.setShareField2(jsonShare.getString("share_field2"));
        mcx.setShareField3(jsonShare.getString("share_field3"));
        if (jsonShare.has("share_field4"))
        {
          mcx.setShareField4(jsonShare.getString("share_field4"));
        }
        if (jsonShare.has("share_field5"))
        {
          mcx.setShareField5(jsonShare.getString("share_field5"));
        }
        if (jsonShare.has("share_uuid"))
        {
          mcx.setShareUUID(jsonShare.getString("share_uuid"));
        }

      } catch (JSONException e) {
        e.printStackTrace();
        return null;
      }
    }

    long result = insertChatMessage(mcx);
    if (result > 0L)
      return (mcx);
    else
      return null;
  }

  /**
   * Returns up to limit messages of the channel, newest first. The limit is joined into the SQL as
   * text, so "100" becomes LIMIT 100. The caller closes the cursor.
   */
  public ChatMessageCursor queryChatMessagesWithLimit(String inputChannelId, String limit)
  {
    String queryString =  "select * from chat_message where " + COLUMN_CHANNEL_ID + " = ?  ORDER BY _id DESC LIMIT  " + limit;

    String[] parameters = {inputChannelId};
    Cursor c = readableDb().rawQuery(queryString, parameters);

    return new ChatMessageCursor(c);
  }

  /**
   * Returns up to 100 messages of the channel, newest first, that are not from the given user,
   * have _id above biggerId, and have either timestamp above olderThan. For example, with
   * olderThan 500 a row with local time 0 and server time 600 is included.
   */
  public ChatMessageCursor queryChatMessagesExcludeMe (String inputChannelId, String chatUserType, String chatUserId, long olderThan, String biggerId)
  {
    String queryString =
        "select * from chat_message where " + COLUMN_CHANNEL_ID + " = ? " +
            "AND  "+
                "( " + COLUMN_LOCAL_TIMESTAMP + " > "+ String.valueOf(olderThan) +
            " OR " + COLUMN_SERVER_TIMESTAMP + " > " + String.valueOf(olderThan) +
            ") " +
            "AND _id  >  ?  " +
            "AND NOT ( " + COLUMN_SENDER_ID + " = ? " +
            "AND " + COLUMN_SENDER_TYPE + " = ? )" +
            " ORDER BY _id DESC  LIMIT 100 ";

    String[] parameters = {inputChannelId,biggerId,chatUserId,chatUserType};
    Cursor c = readableDb().rawQuery(queryString, parameters);

    return new ChatMessageCursor(c);
  }

  /**
   * Returns the 10 newest messages in the channel from anyone other than the given user id and
   * type.
   */
  public ChatMessageCursor queryChatMessagesNotFromMe (String inputChannelId,String chatUserId, String chatUserType)
  {
    String queryString =
            "select * from chat_message where " + COLUMN_CHANNEL_ID + " = ? " +
            "AND  " +
              "NOT (" + COLUMN_SENDER_ID + " = ? " +
                     "AND " + COLUMN_SENDER_TYPE + " = ?" +
              ") " +
            " ORDER BY _id DESC LIMIT  10";

    String[] parameters = {inputChannelId,chatUserId,chatUserType};
    Cursor c = readableDb().rawQuery(queryString, parameters);

    return new ChatMessageCursor(c);
  }

  /**
   * Returns every row in ascending _id order, with no filter or limit.
   */
  public ChatMessageCursor queryChatMessages()
  {
    Cursor c = readableDb().query("chat_message", null, null, null, null, null, "_id asc");

    return new ChatMessageCursor(c);
  }
}
