package com.wellano.android.solomo.app.SolomoApi;

/**
 * The request parameters of one photo upload, collected by SolomoApiBaseRequest.setUploadParameters
 * from the posted pairs (local_filename, associated_business_id, input_type, chat_stream_id,
 * local_msg_id, uuid) so that the upload events can say which upload they belong to. A pair that
 * was not sent leaves its field null.
 */
public class PhotoUploadParameters {
    /**
     * All fields are public and mutable, so any holder of this object can change what the upload
     * events report.
     */
    public String mLocalFilename;
    public String mBusinessId;
    public String mType;
    public String mChannelId;
    public String mMessageId;
    public String mUUID;
}
