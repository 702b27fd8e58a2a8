/*
 * Represents a chat participant: a plain user, a business, or an employee tied to a business. It
 * is built either from a server JSON object or field by field through setters. The string user
 * type is kept next to an int code (EZ_TYPE_*), and the string user id next to its int parse. The
 * JSON constructor and setChatUserId/setChatUserType fill both sides, while the int setters change
 * only the int side. Contact details are held twice, once as sent by the server and once from the
 * local address book, and equality looks only at the string id and string type.
 */
package com.wellano.android.solomo.app.Models;

import android.util.Log;

import org.json.JSONObject;

public class ModelChatUser {
    private static final String TAG = "ModelChatUser";

    /**
     * JSON keys read by the JSON constructor; business_id is read only when the type is
     * "EmployeeRelationship".
     */
    private static final String JSON_FIELD_CHAT_USER_TYPE = "type";
    private static final String JSON_FIELD_CONTACT_STATUS = "status";
    private static final String JSON_FIELD_CHAT_USER_ID = "id";
    private static final String JSON_FIELD_NAME = "name";
    private static final String JSON_FIELD_PROFILE_URL = "img_url";
    private static final String JSON_FIELD_LOCAL_ID = "local_id";
    private static final String JSON_FIELD_EMAIL = "email";
    private static final String JSON_FIELD_PHONE = "phone_number";
    private static final String JSON_FIELD_BUSINESS_ID = "business_id";
    private static final String JSON_FIELD_BIO = "bio";

    /**
     * Codes stored in mIntChatUserType: "Business" maps to 1 and "EmployeeRelationship" to 2,
     * while any other string, and null, map to EZ_TYPE_USER.
     */
    public static final int EZ_TYPE_USER = 0;
    public static final int EZ_TYPE_BUSINESS = 1;
    public static final int EZ_TYPE_EMPLOYEE = 2;

    private String mServerPhone;
    private String mServerEmail;
    private String mLocalPhone;
    private String mLocalEmail;
    private String mName;
    private String mProfileUrl;
    /**
     * Separate from mChatUserId; neither constructor sets it, and it appears only as "mid" in
     * toString.
     */
    private String mId;
    private String mContactStatus;
    private String mChatUserType;
    private String mChatUserId;
    private String mLocalAddressBookId;
    private String mServerSearchQueryMatch;
    private String mBusinessId;
    private String mBio;
    private int mIntChatUserType;
    private int mIntChatUserId;

    @Override
    public String toString() {
        return "name:" + mName + " user_id:" + mChatUserId + " user_type:" + mChatUserType + " contact_status:" + mContactStatus + " mid:" + mId;
    }
    // for user id and userType comparison
    @Override
    public boolean equals(Object myObj) {
        // check for class
        if(myObj != null && myObj.getClass() == ModelChatUser.class) {
            final ModelChatUser other = (ModelChatUser) myObj;
            // Each side is compared null-safely, so two users whose ids are both null count as
            // equal on that side.
            if ((this.mChatUserId == null ? other.getChatUserId() == null : this.mChatUserId.equals(other.getChatUserId()))
                    && (this.mChatUserType == null ? other.getChatUserType() == null : this.mChatUserType.equals(other.getChatUserType()))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Leaves type and id null until setChatUserId and setChatUserType are called.
     */
    public ModelChatUser() {
        // Apart from mBusinessId, every string stays null and both int codes start at 0, which
        // equals EZ_TYPE_USER.
        mBusinessId = "";
    }

    /**
     * Reads fields in order inside one try block. A missing required key (name, img_url, id, type)
     * or a non-numeric id raises an exception that is only logged. Every field after the failure
     * then keeps its Java default, null or 0, including mBusinessId.
     */
    public ModelChatUser(JSONObject inputObject) {

        try {
            mName = inputObject.getString(JSON_FIELD_NAME);


            // A missing bio is replaced by the text "business" rather than left null or empty.
            if (! inputObject.has(JSON_FIELD_BIO)) {
                mBio = "business";
            } else {
                mBio = inputObject.getString(JSON_FIELD_BIO);
            }

            mProfileUrl = inputObject.getString(JSON_FIELD_PROFILE_URL);
            mChatUserId = inputObject.getString(JSON_FIELD_CHAT_USER_ID);
            // Integer.valueOf throws NumberFormatException for text such as "abc", which jumps to
            // the catch before the type is read.
            mIntChatUserId = Integer.valueOf(mChatUserId);
            mChatUserType = inputObject.getString(JSON_FIELD_CHAT_USER_TYPE);
            if (inputObject.has(JSON_FIELD_EMAIL)) {
                mServerEmail = inputObject.getString(JSON_FIELD_EMAIL);
            } else {
                mServerEmail = "";
            }

            if (inputObject.has(JSON_FIELD_CONTACT_STATUS)) {
                mContactStatus = inputObject.getString(JSON_FIELD_CONTACT_STATUS);
            } else {
                // A missing status defaults to "0". By contrast, local_id and phone_number have no
                // default and stay null when absent.
                mContactStatus = "0";
            }
            if (inputObject.has(JSON_FIELD_LOCAL_ID)) {
                mLocalAddressBookId = inputObject.getString(JSON_FIELD_LOCAL_ID);
            }

            if (inputObject.has(JSON_FIELD_PHONE)) {
                mServerPhone = inputObject.getString(JSON_FIELD_PHONE);
            }

            // set the new chat user type value
            switch (mChatUserType) {
                case "Business":
                    mIntChatUserType = EZ_TYPE_BUSINESS;
                    mBusinessId = "";
                    break;
                case "EmployeeRelationship":
                    mIntChatUserType = ModelChatUser.EZ_TYPE_EMPLOYEE;
                    mBusinessId = inputObject.getString(JSON_FIELD_BUSINESS_ID);
                    break;
                default:
                    mIntChatUserType = EZ_TYPE_USER;
                    mBusinessId = "";
            }

        } catch (Exception ex) {
            Log.i(TAG, "json decode error " + ex);
        }
    }

    public String getId() {
        return mId;
    }

    public void setId(String inputId) {
        mId = inputId;
    }

    public String getBio() {
        return mBio;
    }

    public void setBio(String inputBio) {
        mBio = inputBio;
    }

    public String getChatUserId() {
        return mChatUserId;
    }

    /**
     * Keeps the int id in step: null gives 0 and "42" gives 42. Text that is not an integer throws
     * NumberFormatException to the caller after mChatUserId has already been assigned.
     */
    public void setChatUserId(String chatUserId) {
        mChatUserId = chatUserId;
        // set the int chat user id
        if (chatUserId == null) {
            mIntChatUserId = 0;
        } else {
            mIntChatUserId = Integer.valueOf(chatUserId);
        }
    }

    public String getChatUserType() {
        return mChatUserType;
    }

    /**
     * Unlike the JSON constructor, this leaves mBusinessId unchanged; null and unrecognised
     * strings both give EZ_TYPE_USER.
     */
    public void setChatUserType(String chatUserType) {
        mChatUserType = chatUserType;
        // set the new chat user type value
        if (chatUserType == null) {
            mIntChatUserType = EZ_TYPE_USER;
        } else if (chatUserType.equals("EmployeeRelationship")) {
            mIntChatUserType = EZ_TYPE_EMPLOYEE;
        } else if (chatUserType.equals("Business")) {
            mIntChatUserType = EZ_TYPE_BUSINESS;
        } else {
            mIntChatUserType = EZ_TYPE_USER;
        }
    }

    public String getContactStatus() {
        return mContactStatus;
    }

    public void setContactStatus(String contactStatus) {
        mContactStatus = contactStatus;
    }


    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getProfileUrl() {
        return mProfileUrl;
    }

    public void setProfileUrl(String profileUrl) {
        mProfileUrl = profileUrl;
    }


    public String getLocalEmail() {
        return mLocalEmail;
    }

    public void setLocalEmail(String Email) {
        mLocalEmail = Email;
    }

    public String getLocalPhone() {
        return mLocalPhone;
    }

    public void setLocalPhone(String Phone) {
        mLocalPhone = Phone;
    }

    public String getLocalAddressBookId() {
        return mLocalAddressBookId;
    }

    public void setLocalAddressBookId(String addressBookId) {
        mLocalAddressBookId = addressBookId;
    }

    public String getServerSearchQueryMatch() { return mServerSearchQueryMatch; }

    public void setServerSearchQueryMatch(String searchQueryMatch) {  mServerSearchQueryMatch = searchQueryMatch; }

    public String getServerEmail() {
        return mServerEmail;
    }

    public void setServerEmail(String serverEmail) {
        mServerEmail = serverEmail;
    }

    public String getServerPhone() {
        return mServerPhone;
    }

    public void setServerPhone(String serverPhone) {
        mServerPhone = serverPhone;
    }

    /**
     * Holds the employer's business id for employees; the JSON constructor sets it to empty text
     * for other types.
     */
    public String getEmployeeBusinessId() {
        return mBusinessId;
    }

    public void setEmployeeBusinessId(String inputBusinessId) {
        mBusinessId = inputBusinessId;
    }

    public int getIntChatUserId() {
        return mIntChatUserId;
    }

    /**
     * Changes only the int id; mChatUserId, which equals compares, keeps its old value.
     */
    public void setIntChatUserId(int chatUserId) {
        mIntChatUserId = chatUserId;
    }

    public int getIntChatUserType() {
        return mIntChatUserType;
    }

    /**
     * Changes only the int code, so it can disagree with mChatUserType, which equals compares.
     */
    public void setIntChatUserType(int chatType) {
        mIntChatUserType = chatType;
    }
}
