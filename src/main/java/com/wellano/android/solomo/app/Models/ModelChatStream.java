/*
 * Parses one chat subscription payload into stream fields and, as a side effect, writes its users,
 * subscriptions and messages to local tables through three adapters. It takes two payload shapes:
 * a nested chat_stream object, or flat chat_stream_* keys on the outer object. Each member and
 * leaver becomes a user row plus a subscription row, and each message is built with the real-time
 * message constructor using this stream's mMiId. Any exception is logged and swallowed, which can
 * leave a partly filled object and only some rows written.
 */
package com.wellano.android.solomo.app.Models;

import android.content.Context;
import android.util.Log;

import com.wellano.android.solomo.app.Database.SolomoChatMessageTableAdapter;
import com.wellano.android.solomo.app.Database.SolomoChatSubscriptionTableAdapter;
import com.wellano.android.solomo.app.Database.SolomoChatUserTableAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ModelChatStream {

    private static final String TAG = "ModelChatStream";
    /**
     * -1 from the no-arg constructor; the JSON constructor leaves the Java default of 0.
     */
    private long mId;
    private String mMiId;

    private int mSubType;
    private String mExternalId;
    private String mCommentableId;
    private String mCommentableType;
    private String mName;
    private String mChatSubscriptionId;
    /**
     * Largest server timestamp, in seconds, among the messages parsed here; 0 when the stream
     * array is empty.
     */
    private long mNewestMessageTimeStamp;

    private static final String JSON_FIELD_CHAT_STREAM_ID ="id";
    private static final String JSON_FIELD_STREAM ="stream";
    private static final String JSON_FIELD_MEMBERS ="members";
    private static final String JSON_FIELD_LEAVERS ="leavers";
    private static final String JSON_FIELD_NAME ="name";
    private static final String JSON_FIELD_SUB_TYPE ="sub_type";
    private static final String JSON_FIELD_COMMENTABLE_ID ="commentable_id";
    private static final String JSON_FIELD_COMMENTABLE_TYPE ="commentable_type";
    private static final String JSON_FIELD_EXTERNAL_ID ="external_name";
    private static final String JSON_FIELD_SUBSCRIPTION_ID ="chat_subscription_id";
    private static final String JSON_FIELD_LAST_VIEWED ="last_viewed";

    @Override
    public String toString(){

        return "id:"+String.valueOf(mId)+" mi_id: " +mMiId + "sub:"+mSubType + "pubnub:"+ mExternalId +"name:"+mName;

    }

    public ModelChatStream(){
        mId = -1;
    }

    /**
     * Order matters: mMiId and mChatSubscriptionId must be set before the loops, because every
     * subscription and message row is keyed by them.
     */
    public ModelChatStream(Context context, JSONObject inputObject) throws JSONException {
        SolomoChatUserTableAdapter scuta = new SolomoChatUserTableAdapter(context);
        SolomoChatMessageTableAdapter scmta = new SolomoChatMessageTableAdapter(context);
        SolomoChatSubscriptionTableAdapter scsta = new SolomoChatSubscriptionTableAdapter(context);
        try {
            JSONObject jsonChatSubscription = inputObject.getJSONObject("chat_subscription");
            if (jsonChatSubscription.has("chat_stream")) {
                JSONObject jsonChatStream = jsonChatSubscription.getJSONObject("chat_stream");
                mSubType = jsonChatStream.getInt(JSON_FIELD_SUB_TYPE);
                mExternalId = jsonChatStream.getString(JSON_FIELD_EXTERNAL_ID);
                mMiId = jsonChatStream.getString(JSON_FIELD_CHAT_STREAM_ID);
                mName = jsonChatStream.getString(JSON_FIELD_NAME);
                mCommentableId = jsonChatStream.getString(JSON_FIELD_COMMENTABLE_ID);
                mCommentableType = jsonChatStream.getString(JSON_FIELD_COMMENTABLE_TYPE);
            }else{
                // Flat shape: chat_stream_id is read from the subscription and then again from the
                // outer object, so the outer value is the one kept.
                mMiId = jsonChatSubscription.getString("chat_stream_id");
                mCommentableId = jsonChatSubscription.getString("commentable_id");
                mCommentableType = jsonChatSubscription.getString("commentable_type");
                mExternalId = inputObject.getString("chat_stream_external_id");
                // The sub type arrives as text here; a non-numeric value throws
                // NumberFormatException, which the catch below logs.
                mSubType = Integer.valueOf(inputObject.getString("chat_stream_sub_type"));
                mMiId = inputObject.getString("chat_stream_id");
                mName = inputObject.getString("chat_stream_name");
            }
            mChatSubscriptionId = inputObject.getString(JSON_FIELD_SUBSCRIPTION_ID);
            // Also parsed from text; a failure here aborts before any member, leaver or message
            // row is written.
            long longLastViewed = Long.valueOf(inputObject.getString(JSON_FIELD_LAST_VIEWED));

            //do members
            JSONArray arrayMembers = inputObject.getJSONArray(JSON_FIELD_MEMBERS);
            // members is required. Each member is saved as a user, then linked to this stream with
            // 1 and the subscription id.
            for (int i =0;i<arrayMembers.length();i++){
                ModelChatUser tempUser = new ModelChatUser(arrayMembers.getJSONObject(i));
                scuta.insertOrUpdateChatUser(tempUser);

                ModelChatSubscription tempRelationship = new ModelChatSubscription(mMiId,tempUser.getChatUserId()
                        ,tempUser.getChatUserType(),1,longLastViewed,mChatSubscriptionId);
                scsta.insertOrUpdateChatSubscription(tempRelationship);
            }
            //do leavers if they exist
            if (inputObject.has(JSON_FIELD_LEAVERS)){
                JSONArray arrayLeavers = inputObject.getJSONArray(JSON_FIELD_LEAVERS);
                for (int i =0;i<arrayLeavers.length();i++){
                    ModelChatUser tempUser = new ModelChatUser(arrayLeavers.getJSONObject(i));
                    scuta.insertOrUpdateChatUser(tempUser);

                    ModelChatSubscription tempRelationship = new ModelChatSubscription(mMiId,tempUser.getChatUserId()
                            ,tempUser.getChatUserType(),0,longLastViewed,"");
                    scsta.insertOrUpdateChatSubscription(tempRelationship);
                }
            }
            //do messages
            JSONArray arrayMsgs = inputObject.getJSONArray(JSON_FIELD_STREAM);
            // Starts at 0 so the running maximum works whatever the message order: timestamps 100,
            // 90, 120 leave 120.
            mNewestMessageTimeStamp = 0;
            for (int i =0;i<arrayMsgs.length();i++){
                ModelChatMessage tempMsg = new ModelChatMessage(arrayMsgs.getJSONObject(i),mMiId);
                //probably messages will always be in order, but checking is just a backup
                if (tempMsg.getServerTimeStamp()>mNewestMessageTimeStamp){
                    mNewestMessageTimeStamp = tempMsg.getServerTimeStamp();
                }
                scmta.insertOrUpdateChatMessage(tempMsg);
            }
        } catch (Exception je) {
            Log.i(TAG,"exception "+je);
        }
    }

    public String getMiId() {
        return mMiId;
    }

    public void setMiId(String id) {
        mMiId = id;
    }

    public int getSubType() {
        return mSubType;
    }

    public void setSubType(int subType) {
        mSubType = subType;
    }

    public String getExternalId() {
        return mExternalId;
    }

    public void setExternalId(String mExternalId) {
        this.mExternalId = mExternalId;
    }

    public String getChatSubscriptionId() {
        return mChatSubscriptionId;
    }

    public void setChatSubscriptionId(String mChatSubscriptionId) {
        this.mChatSubscriptionId = mChatSubscriptionId;
    }

    public String getCommentableId() {
        return mCommentableId;
    }

    public void setCommentableId(String commentableId) {
        mCommentableId = commentableId;
    }

    public String getCommentableType() {
        return mCommentableType;
    }

    public void setCommentableType(String commentableType) {
        mCommentableType = commentableType;
    }

    public String getName() {
        return mName;
    }

    public void setName(String Name) {
        mName = Name;
    }

    public long getId() {
        return mId;
    }

    public void setId(long Id) {
        mId = Id;
    }

    public long getNewestMessageTimeStamp() {
        return mNewestMessageTimeStamp;
    }

    public void setNewestMessageTimeStamp(long inputTimeStamp) {
        mNewestMessageTimeStamp = inputTimeStamp;
    }


}
