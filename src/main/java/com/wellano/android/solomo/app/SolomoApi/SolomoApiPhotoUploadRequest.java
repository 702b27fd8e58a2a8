/*
 * Uploads a photo file, together with metadata taken from a ModelPhotoUpload. execute posts to
 * photos/upload through postUploadV2, with location, filename and uuid plus optional business,
 * channel, chat user and local message fields. executeExperience posts to an experience's photos
 * path through postExperienceUpload with a smaller set of fields. Both pass the file named by
 * getCompressedFilename. Exceptions from the upload calls are logged and printed rather than
 * thrown to the caller.
 */
package com.wellano.android.solomo.app.SolomoApi;

import android.net.Uri;
import android.util.Log;

import com.wellano.android.solomo.app.Models.ModelPhotoUpload;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Makes a web request to /photos/upload to either upload a photo to gallery or
 * to a chat channel, or to /experiences/{id}/photos for experience photos
 */

public class SolomoApiPhotoUploadRequest extends SolomoApiBaseRequest {


    final static String TAG="PhotoUploadRequest";
    /**
     * PARAM_FIELD_IMAGE_USER is sent by executeExperience alongside the plain user_id field,
     * carrying the same user id.
     */
    final private static String PARAM_FIELD_IMAGE_USER = "photo[user_id]";
    final private static String PARAM_FIELD_IMAGE_TITLE = "photo[title]";
    final private static String PARAM_FIELD_IMAGE_DESC = "photo[description]";
    /**
     * In executeExperience this key carries the business id from the model.
     */
    final private static String PARAM_FIELD_EXP_ID = "experience_id";

    public SolomoApiPhotoUploadRequest(){
    }

    public JSONObject execute(ModelPhotoUpload modelPhotoUpload) {
        JSONObject jsOutput=null;

        // format=json is already part of this path, and it is also sent as a form field below.
        String apiUrl="photos/upload?format=json";

        String urlString = getBaseUrl() + apiUrl;
        Uri.Builder uriBuilder = Uri.parse(urlString).buildUpon();
        // No query parameters are appended here; everything except the format in the path travels
        // in the form body passed to postUploadV2.
        urlString=uriBuilder.build().toString();

        ArrayList<NameValuePair> nvp =new ArrayList<NameValuePair>();

        nvp. add(new BasicNameValuePair("user_id",modelPhotoUpload.getUserId()));
        nvp.add(new BasicNameValuePair("token", modelPhotoUpload.getToken()));
        nvp.add(new BasicNameValuePair("apikey", "YOUR_API_KEY"));
        nvp.add(new BasicNameValuePair("ver", "a.0.9.8.08.20.2016"));
        nvp.add(new BasicNameValuePair("format","json"));
        nvp.add(new BasicNameValuePair("hw","android"));
        // Latitude, longitude, local filename and uuid are added without null checks, unlike the
        // optional fields that follow.
        nvp.add(new BasicNameValuePair("lat",modelPhotoUpload.getLatitude()));
        nvp.add(new BasicNameValuePair("lng",modelPhotoUpload.getLongitude()));
        nvp.add(new BasicNameValuePair("local_filename",modelPhotoUpload.getLocalFilename()));
        nvp.add(new BasicNameValuePair("uuid",modelPhotoUpload.getUUID()));

        if (modelPhotoUpload.getBusinessId()!=null) {
            nvp.add(new BasicNameValuePair("associated_business_id",modelPhotoUpload.getBusinessId()));
        }
        // inline_chat_flag is 1 when a channel id is present, and chat_stream_id is sent with it;
        // otherwise the flag is 0. So the flag is always sent.
        if (modelPhotoUpload.getChannelId()!=null) {
            nvp.add(new BasicNameValuePair("chat_stream_id",modelPhotoUpload.getChannelId()));
            nvp.add(new BasicNameValuePair("inline_chat_flag","1"));
        } else {
            nvp.add(new BasicNameValuePair("inline_chat_flag","0"));
        }
        if (modelPhotoUpload.getChatUserId()!=null) {
            nvp.add(new BasicNameValuePair("chat_user_id",modelPhotoUpload.getChatUserId()));
        }
        if (modelPhotoUpload.getChatUserType()!=null) {
            nvp.add(new BasicNameValuePair("chat_user_type",modelPhotoUpload.getChatUserType()));
        }
        if (modelPhotoUpload.getLocalMsgId()!=null) {
            nvp.add(new BasicNameValuePair("local_msg_id",modelPhotoUpload.getLocalMsgId()));
        }

        // A missing upload type is only logged; the upload still goes ahead without an input_type
        // field.
        if (modelPhotoUpload.getUploadType()!=null) {
            nvp.add(new BasicNameValuePair("input_type", modelPhotoUpload.getUploadType()));
        } else {
            Log.i(TAG,"invalid photoType");
        }

        try {
            // The file to send is named separately from the form fields. Catching Exception means
            // any failure here is logged and printed, and execute still returns normally.
            postUploadV2(urlString, nvp, modelPhotoUpload.getCompressedFilename());

        } catch (Exception ioe) {
            Log.i(TAG,"exception " + ioe);
            ioe.printStackTrace();
        }
        return jsOutput;
    }

    public JSONObject executeExperience(ModelPhotoUpload modelPhotoUpload) {

        JSONObject jsOutput=null;

        // The business id from the model forms the path. For example, id 17 gives
        // experiences/17/photos, and a null id gives experiences/null/photos.
        String apiUrl="experiences/" + modelPhotoUpload.getBusinessId() + "/photos";

        String urlString = getBaseUrl() + apiUrl;

        Uri.Builder uriBuilder = Uri.parse(urlString).buildUpon();
        urlString=uriBuilder.build().toString();

        ArrayList<NameValuePair> nvp =new ArrayList<NameValuePair>();

        nvp. add(new BasicNameValuePair("user_id", modelPhotoUpload.getUserId()));
        nvp.add(new BasicNameValuePair("token", modelPhotoUpload.getToken()));
        // Unlike execute, this request sends no ver, format, location or chat fields, and
        // input_type is fixed to ex.
        nvp.add(new BasicNameValuePair("apikey", "YOUR_API_KEY"));

        nvp.add(new BasicNameValuePair(PARAM_FIELD_IMAGE_USER,modelPhotoUpload.getUserId()));
        nvp.add(new BasicNameValuePair("uuid",modelPhotoUpload.getUUID()));
        nvp.add(new BasicNameValuePair("input_type","ex"));


        // experience_id is added only for a non-null business id, but associated_business_id is
        // added in every case with that same value.
        if (modelPhotoUpload.getBusinessId()!=null) {
            nvp.add(new BasicNameValuePair(PARAM_FIELD_EXP_ID, modelPhotoUpload.getBusinessId()));
        }
        nvp.add(new BasicNameValuePair("associated_business_id",modelPhotoUpload.getBusinessId()));

        try {
            // This uses the separate postExperienceUpload helper with the same file source as
            // execute. Failures are logged and printed rather than thrown.
            postExperienceUpload(urlString, nvp, modelPhotoUpload.getCompressedFilename());

        } catch (Exception ioe) {
            Log.i(TAG,"exception " + ioe);
            ioe.printStackTrace();
        }
        return jsOutput;
    }
}
