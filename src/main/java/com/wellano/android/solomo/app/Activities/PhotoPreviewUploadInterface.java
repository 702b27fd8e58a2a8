package com.wellano.android.solomo.app.Activities;

/**
 * Told when the person cancels a photo being shared into a chat, with the pending message's local
 * id, so that the caller can drop that message.
 */
public interface PhotoPreviewUploadInterface {
    /**
     * The id is the pending message's local row id written as a string.
     */
    void userCancelled(String localMsgId);
}
