/*
 * Bundles public strings for a message's type and body, channel, user and token, chat-user
 * details, a UUID and share attributes, plus a long local id.
 */
package com.wellano.android.solomo.app.Events;

public class EventSendMessageCommand {
    public String mMessageType;
    public String mMessageBody;

    public String mChannelId;
    public String mUserId;
    public String mToken;

    public String mChatUserId;
    public String mChatUserName;
    public String mChatUserType;
    public String mChatUserProfile;

    public String mUUID;

    // Share objects.
    public String mShareType;
    public String mShareUUID;
    public String mShareId;
    public String mShareImgUrl;
    public String mShareParam1;
    public String mShareParam2;
    public String mShareParam3;
    public String mShareParam4;
    public String mShareParam5;
    public String mShareDesc;
    /**
     * Defaults to 0 when unset, while every string field above defaults to null.
     */
    public long mLocalId;
}
