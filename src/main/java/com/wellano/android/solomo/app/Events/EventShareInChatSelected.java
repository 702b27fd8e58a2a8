/*
 * Holds a share image URL, type, UUID, id and optional description, all strings.
 */
package com.wellano.android.solomo.app.Events;

public class EventShareInChatSelected {
    public String mShareImgUrl;
    public String mShareType;
    public String mShareUUID;
    public String mShareId;
    public String mShareOptionalDescription;
}
