/*
 * Holds one chat message and builds it from one of three inputs: a JSON entry from a fetched
 * message list (time as ISO text), a JSON entry pushed in real time (time already in epoch
 * seconds, channel passed in), or a shared item turned into an outgoing message by a numeric type
 * code. Shared content travels as a share type string plus loose share fields. autosetEasyMsgType
 * keeps the integer mEasyMsgType in step with that string. prepShareExtras, prepShareJSON and the
 * lazy map getters decode the share fields after construction. Outgoing progress sits in
 * mOutgoingState as bit flags that collapse into one completion value.
 */
package com.wellano.android.solomo.app.Models;

import android.util.Base64;
import android.util.Log;

import com.wellano.android.solomo.app.MessageTimeSanityCheck;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.apache.http.util.EncodingUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ModelChatMessage extends ModelBase {

    private static final String TAG = "ModelChatMessage";

    /**
     * Local row id; both JSON constructors set it to -1, and only the list constructor replaces
     * it, from local_id when present.
     */
    private long mId;
    private String mSenderId;
    private String mSenderType;
    private String mProviderId;
    private String mType;
    private String mBody;
    /**
     * Seconds since the epoch: the list constructor and setDateBasedOnField divide parsed
     * milliseconds by 1000, while the real-time constructor stores t_s unchanged; stays 0 when
     * parsing fails.
     */
    private long mServerTimeStamp;
    //this is used before it's uploaded to the server
    private long mLocalTimeStamp;
    private int mConfirmationWait;
    private String mChannelId;
    private String mShareId;
    private String mShareType;
    private String mShareDesc;
    private String mShareImgUrl;
    private String mShareField1;
    private String mShareField2;
    private String mShareField3;
    private String mShareUUID;
    private String mSharePendingUpload;
    //this is the id from mi
    private String mMiId;
    private String mUUID;
    // 1 = photo, 2 = deal
    private int mEasyMsgType;
    /**
     * Share keys shared by both JSON constructors; the public ones can also be used by callers
     * building payloads with the same names.
     */
    public static final String JSON_FIELD_SHARE_TYPE = "share_type";
    public static final String JSON_FIELD_SHARE_ID = "share_id";
    public static final String JSON_FIELD_SHARE_UUID = "share_uuid";
    public static final String JSON_FIELD_SHARE_DESC = "share_desc";
    public static final String JSON_FIELD_SHARE_IMG_LINK = "share_img_url";
    public static final String JSON_FIELD_SHARE_MISC1 = "share_field1";
    public static final String JSON_FIELD_SHARE_MISC2 = "share_field2";
    public static final String JSON_FIELD_SHARE_MISC3 = "share_field3";
    public static final String JSON_FIELD_SHARE_MISC4 = "share_field4";
    public static final String JSON_FIELD_SHARE_MISC5 = "share_field5";
    public static final String JSON_FIELD_LOCAL_ID = "local_id";
    /**
     * Key names for the real-time payload, which differ from the fetched-list keys read in the
     * first JSON constructor.
     */
    private static final String JSON_FIELD_MI_ID = "id";
    private static final String JSON_FIELD_USER_ID = "send_id";
    private static final String JSON_FIELD_USER_TYPE = "send_type";
    private static final String JSON_FIELD_CONTENT_BODY = "body";
    private static final String JSON_FIELD_CONTENT_TYPE = "type";
    private static final String JSON_FIELD_TIMESTAMP = "t_s";
    private static final String JSON_FIELD_UUID = "uuid";
    private String mFormattedTimeDateStamp;
    private String mShareField4;
    private String mShareField5;
    private JSONObject mJSONShare;
    /**
     * Set by the first prepShareExtras call, so the base64 share fields are decoded at most once
     * per instance.
     */
    private boolean mShareProcessedFlag;
    /**
     * Null until a lazy map getter decodes share field 1; the two values are filled together.
     */
    private String mLazyMapLatitude;
    private String mLazyMapLongitude;

    /**
     * Distinct bits 1 and 2 so they can be OR'ed; setOutgoingState turns the combined value 3 into
     * STATE_OUTGOING_COMPLETE.
     */
    public static int STATE_SAVED_LOCALLY = 1;
    public static int STATE_SENT_TO_MI = 2;
    public static int STATE_OUTGOING_COMPLETE = 128;


    /**
     * -1 after either JSON constructor; the share constructor leaves the Java default of 0.
     */
    private int mOutgoingState;

    /**
     * Maps the share type string to its numeric code, e.g. "Map" gives 6 and "Member" gives 9; an
     * unknown string leaves mEasyMsgType as it was. mShareType must not be null, because a switch
     * on a null String throws NullPointerException; setShareType checks this before calling.
     */
    public void autosetEasyMsgType() {

        switch (mShareType){

            case "Photo":
                mEasyMsgType = 1;
                break;
            case "Map":
                mEasyMsgType = 6;
                break;
            case "Business":
                mEasyMsgType = 3;
                break;
            case "Rating":
                mEasyMsgType = 5;
                break;
            case "Event":
                mEasyMsgType = 4;
                break;
            case "Deal":
                mEasyMsgType = 2;
                break;
            case "Product":
                mEasyMsgType = 7;
                break;
            case "BizBlogPost":
                mEasyMsgType = 8;
                break;
            case "Member":
                mEasyMsgType = 9;
                break;
            default:
                break;
        }
    }

    public ModelChatMessage() {}

    //constructor for json received from Solomo with GET messages
    public ModelChatMessage(JSONObject inputObject) throws JSONException {
        // Each getString/getInt here throws JSONException when its key is missing, so
        // content_body, content_type, created_at, chat_messageable_id, chat_messageable_type, id
        // and chat_stream_id are all required.
        mBody = inputObject.getString("content_body");
        mType = inputObject.getString("content_type");
        String stringTimeStamp = inputObject.getString("created_at");
        // The pattern has no zone part, so the trailing Z is stripped and the GMT zone set below
        // supplies it instead.
        stringTimeStamp = stringTimeStamp.replace("Z", "");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
        try {
            //this is just the date parser
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
            Date testdate = sdf.parse(stringTimeStamp);
            // Milliseconds to whole seconds; integer division drops the .SSS part.
            long currentUTCTime = testdate.getTime()/1000;
            mServerTimeStamp = currentUTCTime;
        }catch (Exception ex){
            ex.printStackTrace();
        }
        // The sender id must be numeric for getInt, then is kept as a String.
        String tempint = String.valueOf(inputObject.getInt("chat_messageable_id"));
        mSenderId = tempint;
        mSenderType = inputObject.getString("chat_messageable_type");
        mMiId = inputObject.getString("id");
        mChannelId = inputObject.getString("chat_stream_id");
        //derivative values
        mId = -1;
        mConfirmationWait = 0;
        mProviderId = "";
        mEasyMsgType = 0;
        mOutgoingState = -1;
        if (inputObject.has(JSON_FIELD_UUID)) {
            mUUID = inputObject.getString(JSON_FIELD_UUID);
        }

        // Share fields are read only when both share_id and share_type exist; after that desc,
        // image url and all five misc fields are required, and a missing one throws out of the
        // constructor.
        if (inputObject.has(JSON_FIELD_SHARE_ID)&&inputObject.has(JSON_FIELD_SHARE_TYPE)){
            mShareType = inputObject.getString(JSON_FIELD_SHARE_TYPE);
            mShareId = inputObject.getString(JSON_FIELD_SHARE_ID);
            mShareDesc = inputObject.getString(JSON_FIELD_SHARE_DESC);
            mShareImgUrl = inputObject.getString(JSON_FIELD_SHARE_IMG_LINK);
            mShareField1 = inputObject.getString(JSON_FIELD_SHARE_MISC1);
            mShareField2 = inputObject.getString(JSON_FIELD_SHARE_MISC2);
            mShareField3 = inputObject.getString(JSON_FIELD_SHARE_MISC3);
            mShareField4 = inputObject.getString(JSON_FIELD_SHARE_MISC4);
            mShareField5 = inputObject.getString(JSON_FIELD_SHARE_MISC5);

            // share_uuid is optional here and left null when absent.
            if (inputObject.has(JSON_FIELD_SHARE_UUID)) {
                mShareUUID = inputObject.getString(JSON_FIELD_SHARE_UUID);
            }else{
                mShareUUID = null;
            }

            mSharePendingUpload = "";
            // Runs after mShareType is assigned, because the switch reads that field.
            autosetEasyMsgType();
        }
        if (inputObject.has(JSON_FIELD_LOCAL_ID)){
            // local_id is read as text and parsed with Integer.valueOf, so a non-numeric value
            // throws NumberFormatException rather than JSONException.
            mId = Integer.valueOf(inputObject.getString(JSON_FIELD_LOCAL_ID));
        }
    }

    //constructor for json received from Solomo with real time messages
    public ModelChatMessage(JSONObject inputObject, String inChannel) throws JSONException {
        // Real-time keys: body, type, t_s, send_id, send_type and id are required. The channel
        // comes from the caller. local_id is not read, so mId stays -1, and share_uuid is not
        // read, so mShareUUID stays null.
        mBody = inputObject.getString(JSON_FIELD_CONTENT_BODY);
        mType = inputObject.getString(JSON_FIELD_CONTENT_TYPE);
        mServerTimeStamp = inputObject.getLong(JSON_FIELD_TIMESTAMP);
        String tempint = String.valueOf(inputObject.getInt(JSON_FIELD_USER_ID));
        mSenderId = tempint;
        mSenderType = inputObject.getString(JSON_FIELD_USER_TYPE);
        mMiId = inputObject.getString(JSON_FIELD_MI_ID);
        mChannelId = inChannel;
        //derivative values
        mId = -1;
        mConfirmationWait = 0;
        mProviderId = "";
        mEasyMsgType = 0;
        mOutgoingState = -1;

        if (inputObject.has(JSON_FIELD_UUID)) {
            mUUID = inputObject.getString(JSON_FIELD_UUID);
        }

        if (inputObject.has(JSON_FIELD_SHARE_ID)&&inputObject.has(JSON_FIELD_SHARE_TYPE)){
            mShareType = inputObject.getString(JSON_FIELD_SHARE_TYPE);
            // Called as soon as mShareType is set; the share fields that follow are still required
            // and throw if missing.
            autosetEasyMsgType();
            mShareId = inputObject.getString(JSON_FIELD_SHARE_ID);
            mShareDesc = inputObject.getString(JSON_FIELD_SHARE_DESC);
            mShareImgUrl = inputObject.getString(JSON_FIELD_SHARE_IMG_LINK);
            //don't do UUID okay

            mSharePendingUpload = "";

            mShareField1 = inputObject.getString(JSON_FIELD_SHARE_MISC1);
            mShareField2 = inputObject.getString(JSON_FIELD_SHARE_MISC2);
            mShareField3 = inputObject.getString(JSON_FIELD_SHARE_MISC3);
            mShareField4 = inputObject.getString(JSON_FIELD_SHARE_MISC4);
            mShareField5 = inputObject.getString(JSON_FIELD_SHARE_MISC5);
        }
    }

    /**
     * Parses the named field the same way as the list constructor and stores seconds in
     * mServerTimeStamp; a missing field or bad format is only printed and leaves the timestamp
     * unchanged.
     */
    public void setDateBasedOnField(JSONObject rawData, String fieldName){
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
        try {
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
            String inputFieldValue = rawData.getString(fieldName);
            inputFieldValue = inputFieldValue.replace("Z", "");
            Date testdate = sdf.parse(inputFieldValue);
            long currentUTCTime = testdate.getTime()/1000;
            mServerTimeStamp = currentUTCTime;
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Builds an outgoing message from a shared item: easyType decides which keys are read and
     * which share type is set, and inputString is kept in mShareField5 for most codes. Everything
     * sits in one try block, so a missing key stops filling the remaining fields but the object is
     * still built. The server timestamp comes from the item's own date field, e.g. "start" for an
     * event.
     */
    public ModelChatMessage(int easyType, JSONObject inputObject, String inputString){
        mEasyMsgType = easyType;
        mSenderType = "User";
        mSenderId = "";
        mType = "s";
        mId = -1;
        mConfirmationWait = 0;
        mProviderId = "";
        mMiId = "0";
        // Empty unless the item carries its own uuid just below.
        mUUID = "";

        try {

            if (inputObject.has(JSON_FIELD_UUID)) {
                mUUID = inputObject.getString(JSON_FIELD_UUID);
            }

            switch (easyType) {
                case 1:
                    mShareType = "Photo";
                    mShareId = inputObject.getString("id");
                    mShareImgUrl = inputObject.getString("largeImageURL");
                    setDateBasedOnField(inputObject,"timestamp");
                    mShareField5 = inputString;
                    break;
                case 2:
                    mShareType = "Deal";
                    setDateBasedOnField(inputObject,"timestamp");
                    mShareId = inputObject.getString("id");
                    // A featured photo takes priority; otherwise business_photo is required.
                    if (inputObject.has("featured_photo")) {
                        mShareImgUrl = inputObject.getString("featured_photo");
                    }else{
                        mShareImgUrl = inputObject.getString("business_photo");
                    }
                    mShareDesc = inputObject.getString("short_description");
                    mShareField5 = inputString;
                    break;
                case 3:
                    //this should never reach messenger service
                    Log.i(TAG, "odd error");
                    mShareType = "Business";


                    break;
                case 4:
                    mShareType = "Event";
                    mShareField5 = inputString;
                    mShareImgUrl = inputObject.getString("photo");
                    mShareId = inputObject.getString("id");
                    mShareDesc = inputObject.getString("short_description");
                    setDateBasedOnField(inputObject,"start");
                    break;
                case 5:
                    mShareType = "Rating";
                    mShareId = inputObject.getString("review_id");
                    mBody = inputObject.getString("review_text");
                    setDateBasedOnField(inputObject,"created_at");
                    mShareField5 = inputString;
                    // For ratings the sender is the reviewing user from the nested user object,
                    // and mShareField4 holds the user value read as text.
                    mSenderId = inputObject.getJSONObject("user").getString("id");
                    mShareField4 = inputObject.getString("user");
                    break;
                case 6:
                    Log.i(TAG, "odd error");
                    mType = "Map";
                    break;
                case 7:
                    Log.i(TAG, "not yet implemented");
                    mShareType = "Product";
                    mShareField5 = inputString;

                    break;
                case 8:
                    mShareType = "BizBlogPost";
                    mShareId = inputObject.getString("id");
                    mShareImgUrl = inputObject.getString("photo");
                    mShareDesc = inputObject.getString("title");
                    mShareField5 = inputString;
                    setDateBasedOnField(inputObject,"date");
                    break;
                // An unknown code leaves every share field null and mShareType unset.
                default:
                    Log.i(TAG, "odd error");
                    break;
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }
    @Override
    public String toString() {
        // Debug text only; null fields print as "null" and the optional share parts are added only
        // when non-null.
        String returnValue =":(s_type)"+mSenderType+":(s_id)"+mSenderId+ ":"+ mType +  ":" + mBody +
                ":"+mChannelId+
                ":(id)"+String.valueOf(mId)+
                ":(miid)"+mMiId+
                ":(wait)"+String.valueOf(mConfirmationWait)+
                ":(t_ls)"+String.valueOf(mLocalTimeStamp)+
                ":(t_ss)"+String.valueOf(mServerTimeStamp)+" "+mFormattedTimeDateStamp;
        if (mShareImgUrl!=null) {
            returnValue += " share_url:" + mShareImgUrl;
        }

        if (mShareId!=null) {
            returnValue += " share_url:" + mShareId;
        }
        if (mShareField4!=null) {
            returnValue += " share4:" + mShareField4;
        }
        if (mShareField5!=null) {
            returnValue += " share5:" + mShareField5;
        }


        return returnValue+" outgoingstate:"+String.valueOf(mOutgoingState);
    }

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    public String getChannelId() {
        return mChannelId;
    }

    public void setChannelId(String mChannelId) {
        this.mChannelId = mChannelId;
    }

    public String getSenderId() {
        return mSenderId;
    }

    public void setSenderId(String userId) {
        mSenderId = userId;
    }

    public String getSenderType() {
        return mSenderType;
    }

    public void setSenderType(String inputType) {
        mSenderType = inputType;
    }

    public String getType() {
        return mType;
    }

    public void setType(String mType) {
        this.mType = mType;
    }

    public String getBody() {
        return mBody;
    }

    public void setBody(String mBody) {
        this.mBody = mBody;
    }

    public long getServerTimeStamp() {
        return mServerTimeStamp;
    }

    public void setServerTimeStamp(long timeStamp) {
        // Zero skips the check, so a timestamp can be reset to 0 without validation.
        if (timeStamp!=0){
            MessageTimeSanityCheck.validateRecentMessageServerTime(timeStamp);
        }
        mServerTimeStamp = timeStamp;
    }

    public long getLocalTimeStamp() {
        return mLocalTimeStamp;
    }

    public void setLocalTimeStamp(long timeStamp) {
        // Same rule as setServerTimeStamp, but checked with the local-time validator.
        if (timeStamp!=0){
            MessageTimeSanityCheck.validateRecentMessageTime(timeStamp);
        }
        mLocalTimeStamp = timeStamp;
    }

    public int getConfirmationWait() {
        return mConfirmationWait;
    }

    public void setConfirmationWait(int confirmationWait) {
        mConfirmationWait = confirmationWait;
    }

    public String getShareId() {
        return mShareId;
    }

    public void setShareId(String shareId) {
        mShareId = shareId;
    }

    public String getShareType() {
        return mShareType;
    }

    public void setShareType(String shareType) {
        mShareType = shareType;
        // A null or empty type is stored without remapping, so mEasyMsgType keeps its previous
        // code.
        if (shareType!=null && shareType.length()>0){
            autosetEasyMsgType();
        }
    }

    public String getShareDesc() {
        return mShareDesc;
    }

    public void setShareDesc(String shareDesc) {
        mShareDesc = shareDesc;
    }

    public String getShareImgUrl() {
        return mShareImgUrl;
    }

    public void setShareImgUrl(String shareImgUrl) {
        mShareImgUrl = shareImgUrl;
    }

    public String getShareField1() {
        return mShareField1;
    }

    public void setShareField1(String shareField1) {
        mShareField1 = shareField1;
    }

    public String getShareField2() {
        return mShareField2;
    }

    public void setShareField2(String shareField2) {
        mShareField2 = shareField2;
    }

    public String getShareField3() {
        return mShareField3;
    }

    public void setShareField3(String shareField3) {
        mShareField3 = shareField3;
    }

    public String getSharePendingUpload() {
        return mSharePendingUpload;
    }

    public void setSharePendingUpload(String sharePendingUpload) {
        mSharePendingUpload = sharePendingUpload;
    }

    public String getMiId() {
        return mMiId;
    }

    public void setMiId(String mMiId) {
        this.mMiId = mMiId;
    }

    public String getProviderId() {
        return mProviderId;
    }

    public void setProviderId(String providerId) {
        mProviderId = providerId;
    }

    public String getUUID() {
        return mUUID;
    }

    public void setUUID(String UUID) {
        mUUID = UUID;
    }

    public int getEasyMsgType() {
        return mEasyMsgType;
    }

    public void setEasyMsgType(int easyMsgType) {
        mEasyMsgType = easyMsgType;
    }

    public int getOutgoingState() {
        return mOutgoingState;
    }

    public void setOutgoingState(int outgoingState) {
        //both flags set means the outgoing message is complete
        if (outgoingState==(STATE_SAVED_LOCALLY|STATE_SENT_TO_MI)){
            outgoingState = STATE_OUTGOING_COMPLETE;
        }
        mOutgoingState = outgoingState;
    }

    public String getFormattedTimeDateStamp() {
        return mFormattedTimeDateStamp;
    }

    public void setFormattedTimeDateStamp(String formattedTimeDateStamp) {
        this.mFormattedTimeDateStamp = formattedTimeDateStamp;
    }

    public String getShareField4() {
        return mShareField4;
    }

    public void setShareField4(String shareField4) {
        this.mShareField4 = shareField4;
    }

    public String getShareField5() {
        return mShareField5;
    }

    public void setShareField5(String shareField5) {
        this.mShareField5 = shareField5;
    }

    public String getShareUUID() {
        return mShareUUID;
    }

    public void setShareUUID(String inputShareUUID) {
        this.mShareUUID = inputShareUUID;
    }

    public JSONObject getJSONShare() {
        return mJSONShare;
    }

    public void setJSONShare(JSONObject jsonEntireShare) {
        this.mJSONShare = jsonEntireShare;
    }

    public void prepShareJSON() {
        // Parses mShareField5 as JSON once and caches it. A parse failure leaves mJSONShare null,
        // so the next call tries again. For the codes prepShareExtras decodes, call that first, or
        // the still-base64 text is parsed.
        if (mJSONShare == null && mShareField5!=null) {
            try {
                //return the stuff stored in shareMisc5 as a json object
                mJSONShare = new JSONObject(mShareField5);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public void prepShareExtras(){

        // Codes 2, 3, 4, 5, 7 and 8 carry base64 in share fields 4 and 5, decoded here to UTF-8
        // text; codes 1, 6, 9 and 0 are left as they are.
        if (!mShareProcessedFlag) {
            switch (mEasyMsgType) {
                case 2:
                case 3:
                case 4:
                case 5:
                case 7:
                case 8:
                    try {
                        if (mShareField4!=null && mShareField4.length()>0) {
                            byte[] mBase64Share5 = Base64.decode(mShareField4, Base64.DEFAULT);
                            mShareField4 = EncodingUtils.getString(mBase64Share5, "UTF-8");
                        }
                        if (mShareField5!=null && mShareField5.length()>0) {
                            byte[] mBase64Share5 = Base64.decode(mShareField5, Base64.DEFAULT);
                            mShareField5 = EncodingUtils.getString(mBase64Share5, "UTF-8");
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    break;
            }
        }

        // Set even when no case matched, so a share type assigned later never triggers decoding.
        mShareProcessedFlag = true;

    }

    private void decodeLatitudeLongitude(){
        // Only "Map" shares decode: share field 1 is base64 of ASCII JSON with lat and lon
        // strings. Any other type leaves both values null.
        if (getShareType().equals("Map")) {
            byte[] data = Base64.decode(getShareField1(), Base64.DEFAULT);
            String nextStage = EncodingUtils.getAsciiString(data);
            JSONObject test;
            try {
                // The cast throws if the text is not a JSON object; that is caught with the other
                // errors and leaves the values null.
                test = (JSONObject) new JSONTokener(nextStage).nextValue();
                mLazyMapLatitude = test.getString("lat");
                mLazyMapLongitude = test.getString("lon");
            }catch (Exception ex){
                ex.printStackTrace();
            }
        }
    }

    //decoded lazily on first access
    public String getLazyMapLatitude(){
        // The null check repeats decoding on every call until it succeeds, so a non-map message
        // redoes the type check each time.
        if (mLazyMapLatitude==null){
            decodeLatitudeLongitude();
        }
        return mLazyMapLatitude;
    }

    public String getLazyMapLongitude(){
        if (mLazyMapLongitude==null){
            decodeLatitudeLongitude();
        }
        return mLazyMapLongitude;
    }


}
