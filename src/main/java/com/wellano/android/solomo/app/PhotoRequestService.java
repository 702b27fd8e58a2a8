/*
 * Runs photo work on a background worker: static start helpers pack arguments into an Intent with
 * an action string and extras, and onHandleIntent unpacks them and routes each action to its
 * handler. Upload handlers first call a prepareImage overload, which decodes the source file, may
 * rotate it, and writes a JPEG copy at quality 75. A null result posts EventPhotoUploadError;
 * otherwise a ModelPhotoUpload is recorded in the journal and upload tables and sent with
 * SolomoApiPhotoUploadRequest. Text update and delete actions call their API request and then post
 * a finished event on the EventBus. Two static fields carry downsampling state from one image to
 * the next, so once decoding has run out of memory, later images are decoded smaller from the
 * start.
 */
package com.wellano.android.solomo.app;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import com.wellano.android.solomo.app.Database.SolomoPhotoJournalTableAdapter;
import com.wellano.android.solomo.app.Database.SolomoPhotoUploadTableAdapter;
import com.wellano.android.solomo.app.Events.EventPhotoDeleteFinished;
import com.wellano.android.solomo.app.Events.EventPhotoUpdateFinished;
import com.wellano.android.solomo.app.Events.EventPhotoUploadError;
import com.wellano.android.solomo.app.Events.EventPhotoUploadUpdate;
import com.wellano.android.solomo.app.Models.ModelPhotoUpload;
import com.wellano.android.solomo.app.SolomoApi.SolomoApiPhotoRequest;
import com.wellano.android.solomo.app.SolomoApi.SolomoApiPhotoUpdateRequest;
import com.wellano.android.solomo.app.SolomoApi.SolomoApiPhotoUploadRequest;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import org.json.JSONObject;

/**
 * IntentService queues intents and handles them one at a time on a single worker thread, so each
 * handler runs to completion before the next intent starts. The update and delete requests return
 * their JSON reply directly on that thread.
 */
public class PhotoRequestService extends IntentService {

    private static final String TAG = "PhotoRequestService";

    /**
     * Decides the inSampleSize used under memory pressure. It is static, so it lasts across
     * intents for the life of the process. The code only ever doubles it and never lowers it: from
     * 2, three failed decodes take it to 4, 8 and then 16.
     */
    private static int mSampleFactor = 2;
    /**
     * Set once a full-size decode or a compression runs out of memory. From then on, prepareImage
     * skips the full-size attempt and decodes straight at mSampleFactor. This class never sets it
     * back to false.
     */
    private static boolean mMemoryConstrainedSystem = false;

    /**
     * Action strings tell onHandleIntent which handler to run. The cropped, experience and
     * cropped-share actions go to the prepareImage overload that never rotates; the other two
     * uploads go to the rotating one.
     */
    private static final String ACTION_PHOTO_UPLOAD = "action.photo_upload";
    private static final String ACTION_PHOTO_UPLOAD_CROPPED = "action.photo_upload_cropped";

    private static final String ACTION_EXPERIENCE_PHOTO_UPLOAD = "action.experience.photo_upload_cropped";

    private static final String ACTION_PHOTO_SHARE_UPLOAD = "action.photo_upload_share";
    private static final String ACTION_PHOTO_SHARE_UPLOAD_CROPPED = "action.photo_upload_share_cropped";

    private static final String ACTION_PHOTO_UPDATE_TEXT = "action.photo.update_text";
    private static final String ACTION_PHOTO_DELETE = "action.photo.delete";


    /**
     * Extra keys are shared by the start helpers and onHandleIntent. A key changed on only one
     * side makes the reader get null for string extras, or the default 0 for int extras.
     */
    private static final String EXTRA_LOCAL_FILE_NAME_PARAM = "photo_local_filename";
    private static final String EXTRA_PHOTO_LATITUDE = "extra.photo_latitude";
    private static final String EXTRA_PHOTO_LONGITUDE = "extra.photo_longitude";
    private static final String EXTRA_PHOTO_UPLOAD_TOKEN = "extra.photo_token";
    private static final String EXTRA_PHOTO_UPLOAD_USER_ID = "extra.photo_user_id";

    private static final String EXTRA_PHOTO_UPLOAD_CHAT_STREAM_ID = ".extra.photo_chat_stream_id";
    private static final String EXTRA_PHOTO_UPLOAD_CHAT_USER_ID = ".extra.photo_chat_user_id";
    private static final String EXTRA_PHOTO_UPLOAD_CHAT_USER_TYPE = "extra.photo_chat_user_type";
    private static final String EXTRA_PHOTO_ASSOCIATED_LOCAL_CHAT_MESSAGE = "extra_photo_chat_msg_id";

    private static final String  EXTRA_PHOTO_ASSOCIATED_BUSINESS = "extra_photo_business";
    private static final String EXTRA_PHOTO_INPUT_TYPE = "extra_photo_input_type";

    private static final String EXTRA_PHOTO_LIBRARY_SOURCE = "photo_from_library";

    /**
     * Number of quarter turns the user asked for. A nonzero value overrides EXIF data and both
     * hints; for example, 3 becomes a 270-degree rotation.
     */
    private static final String EXTRA_USER_SPECIFIED_ROTATION = "user_specified_rotation";

    private static final String EXTRA_PHOTO_ID = "photo_id";
    private static final String EXTRA_DESCRIPTION_TEXT = "description";
    private static final String EXTRA_TITLE_TEXT = "title";

    private static final String EXTRA_PHOTO_UUID = "extra.photo_uuid";

    /**
     * Display rotation (0..3 quarter turns) when the photo was taken, and an EXIF orientation
     * value remembered from an earlier upload. Both are used only when the file itself has no EXIF
     * orientation.
     */
    private static final String EXTRA_PHOTO_DISPLAY_ROTATION_HINT = "extra.photo_rotation_hint";
    private static final String EXTRA_PHOTO_ROTATION_LAST = "extra.photo_rotation_last";

    private static final String EXTRA_BITMAP = "bitmap_photo";

    /**
     * Starts this service to upload a photo with the given parameters. If
     * the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    public static void startActionPhotoUpload(Context context, String photoUUID, String username, String token, String localFilename, String latitude, String longitude, int lastDisplayRotationHint, int lastPhotoUploadHint, String onBehalfOfBusiness, String photoType, int fromLibraryFlag, int userSpecifiedRotation) {
        // The only non-share upload that carries rotation data, so this path goes through the
        // rotating prepareImage overload.
        Intent intent = new Intent(context, PhotoRequestService.class);
        intent.setAction(ACTION_PHOTO_UPLOAD);
        intent.putExtra(EXTRA_PHOTO_UUID, photoUUID);
        intent.putExtra(EXTRA_LOCAL_FILE_NAME_PARAM, localFilename);
        intent.putExtra(EXTRA_PHOTO_UPLOAD_USER_ID, username);
        intent.putExtra(EXTRA_PHOTO_UPLOAD_TOKEN, token);
        intent.putExtra(EXTRA_PHOTO_LATITUDE, latitude);
        intent.putExtra(EXTRA_PHOTO_LONGITUDE, longitude);
        intent.putExtra(EXTRA_PHOTO_DISPLAY_ROTATION_HINT, lastDisplayRotationHint);
        intent.putExtra(EXTRA_PHOTO_ROTATION_LAST, lastPhotoUploadHint);
        intent.putExtra(EXTRA_PHOTO_ASSOCIATED_BUSINESS, onBehalfOfBusiness);
        intent.putExtra(EXTRA_PHOTO_INPUT_TYPE, photoType);
        intent.putExtra(EXTRA_PHOTO_LIBRARY_SOURCE, fromLibraryFlag);
        intent.putExtra(EXTRA_USER_SPECIFIED_ROTATION, userSpecifiedRotation);
        // startService returns null when no matching service can be found, so the log line marks
        // only a start that was accepted.
        ComponentName cn = context.startService(intent);
        if (cn != null) {
            Log.i(TAG, "calling PhotoService");
        }
    }

    /**
     * Cropped variant: no rotation extras are sent, and the handler re-encodes the image without
     * rotating it.
     */
    public static void startActionPhotoUpload(Context context, String photoUUID, String username, String token, String localFilename, String latitude, String longitude, String onBehalfOfBusiness, String photoType, int fromLibraryFlag) {
        Intent intent = new Intent(context, PhotoRequestService.class);
        intent.setAction(ACTION_PHOTO_UPLOAD_CROPPED);
        intent.putExtra(EXTRA_PHOTO_UUID, photoUUID);
        intent.putExtra(EXTRA_LOCAL_FILE_NAME_PARAM, localFilename);
        intent.putExtra(EXTRA_PHOTO_UPLOAD_USER_ID, username);
        intent.putExtra(EXTRA_PHOTO_UPLOAD_TOKEN, token);
        intent.putExtra(EXTRA_PHOTO_LATITUDE, latitude);
        intent.putExtra(EXTRA_PHOTO_LONGITUDE, longitude);
        intent.putExtra(EXTRA_PHOTO_ASSOCIATED_BUSINESS, onBehalfOfBusiness);
        intent.putExtra(EXTRA_PHOTO_INPUT_TYPE, photoType);
        intent.putExtra(EXTRA_PHOTO_LIBRARY_SOURCE, fromLibraryFlag);
        ComponentName cn = context.startService(intent);
        if (cn != null) {
            Log.i(TAG, "calling PhotoService");
        }
    }

    /**
     * Puts the experience id under the business extra key. onHandleIntent reads it back from that
     * key for this action.
     */
    public static void startActionExperiencePhotoUpload(Context context, String photoUUID, String username, String token, String localFilename, String latitude, String longitude, String onBehalfOfExperience, String photoType, int fromLibraryFlag) {
        Intent intent = new Intent(context, PhotoRequestService.class);
        intent.setAction(ACTION_EXPERIENCE_PHOTO_UPLOAD);
        intent.putExtra(EXTRA_PHOTO_UUID, photoUUID);
        intent.putExtra(EXTRA_LOCAL_FILE_NAME_PARAM, localFilename);
        intent.putExtra(EXTRA_PHOTO_UPLOAD_USER_ID, username);
        intent.putExtra(EXTRA_PHOTO_UPLOAD_TOKEN, token);
        intent.putExtra(EXTRA_PHOTO_LATITUDE, latitude);
        intent.putExtra(EXTRA_PHOTO_LONGITUDE, longitude);
        intent.putExtra(EXTRA_PHOTO_ASSOCIATED_BUSINESS, onBehalfOfExperience);
        intent.putExtra(EXTRA_PHOTO_INPUT_TYPE, photoType);
        intent.putExtra(EXTRA_PHOTO_LIBRARY_SOURCE, fromLibraryFlag);
        ComponentName cn = context.startService(intent);
        if (cn != null) {
            Log.i(TAG, "calling PhotoService");
        }
    }

    /**
     * Chat share with rotation data. The chat stream id and local message id are copied onto the
     * update and error events that the handler posts.
     */
    public static void startActionPhotoShareUpload(Context context, String photoUUID, String username, String token, String localFilename, String latitude, String longitude, int lastDisplayRotationHint, int lastPhotoUploadHint, String chatStreamId, String chatUserId, String chatUserType, String localMsgId, int fromLibraryFlag, int userSpecifiedRotation) {
        Intent intent = new Intent(context, PhotoRequestService.class);
        intent.setAction(ACTION_PHOTO_SHARE_UPLOAD);
        intent.putExtra(EXTRA_LOCAL_FILE_NAME_PARAM, localFilename);
        intent.putExtra(EXTRA_PHOTO_UUID, photoUUID);
        intent.putExtra(EXTRA_PHOTO_UPLOAD_USER_ID, username);
        intent.putExtra(EXTRA_PHOTO_UPLOAD_TOKEN, token);
        intent.putExtra(EXTRA_PHOTO_LATITUDE, latitude);
        intent.putExtra(EXTRA_PHOTO_LONGITUDE, longitude);
        intent.putExtra(EXTRA_PHOTO_DISPLAY_ROTATION_HINT, lastDisplayRotationHint);
        intent.putExtra(EXTRA_PHOTO_ROTATION_LAST, lastPhotoUploadHint);
        intent.putExtra(EXTRA_PHOTO_UPLOAD_CHAT_STREAM_ID, chatStreamId);
        intent.putExtra(EXTRA_PHOTO_UPLOAD_CHAT_USER_ID, chatUserId);
        intent.putExtra(EXTRA_PHOTO_UPLOAD_CHAT_USER_TYPE, chatUserType);
        intent.putExtra(EXTRA_PHOTO_ASSOCIATED_LOCAL_CHAT_MESSAGE, localMsgId);
        intent.putExtra(EXTRA_PHOTO_LIBRARY_SOURCE, fromLibraryFlag);
        intent.putExtra(EXTRA_USER_SPECIFIED_ROTATION, userSpecifiedRotation);
        context.startService(intent);
    }

    /**
     * Chat share of an image that needs no rotation. Its path arrives as image and is stored under
     * the same filename extra as the other uploads.
     */
    public static void startActionPhotoShareUpload(Context context, String photoUUID, String username, String token, String image, String latitude, String longitude, String chatStreamId, String chatUserId, String chatUserType, String localMsgId, int fromLibraryFlag) {
        Intent intent = new Intent(context, PhotoRequestService.class);
        intent.setAction(ACTION_PHOTO_SHARE_UPLOAD_CROPPED);
        intent.putExtra(EXTRA_LOCAL_FILE_NAME_PARAM, image);
        intent.putExtra(EXTRA_PHOTO_UUID, photoUUID);
        intent.putExtra(EXTRA_PHOTO_UPLOAD_USER_ID, username);
        intent.putExtra(EXTRA_PHOTO_UPLOAD_TOKEN, token);
        intent.putExtra(EXTRA_PHOTO_LATITUDE, latitude);
        intent.putExtra(EXTRA_PHOTO_LONGITUDE, longitude);
        intent.putExtra(EXTRA_PHOTO_UPLOAD_CHAT_STREAM_ID, chatStreamId);
        intent.putExtra(EXTRA_PHOTO_UPLOAD_CHAT_USER_ID, chatUserId);
        intent.putExtra(EXTRA_PHOTO_UPLOAD_CHAT_USER_TYPE, chatUserType);
        intent.putExtra(EXTRA_PHOTO_ASSOCIATED_LOCAL_CHAT_MESSAGE, localMsgId);
        intent.putExtra(EXTRA_PHOTO_LIBRARY_SOURCE, fromLibraryFlag);
        context.startService(intent);
    }

    /**
     * Sends only the token, photo id, title and description. On success, the handler echoes the
     * title and description back in its event.
     */
    public static void startActionUpdateText(Context context, String token, String photoId, String inputTitle, String inputDescription) {
        Intent intent = new Intent(context, PhotoRequestService.class);
        intent.setAction(ACTION_PHOTO_UPDATE_TEXT);
        intent.putExtra(EXTRA_PHOTO_UPLOAD_TOKEN, token);
        intent.putExtra(EXTRA_PHOTO_ID, photoId);
        intent.putExtra(EXTRA_DESCRIPTION_TEXT, inputDescription);
        intent.putExtra(EXTRA_TITLE_TEXT, inputTitle);
        context.startService(intent);
    }

    /**
     * Only the photo id travels in the intent. The handler reads the session token and user id
     * from default shared preferences itself.
     */
    public static void startActionPhotoDelete(Context context, String photoId) {
        Intent intent = new Intent(context, PhotoRequestService.class);
        intent.setAction(ACTION_PHOTO_DELETE);
        intent.putExtra(EXTRA_PHOTO_ID, photoId);
        context.startService(intent);
    }

    /**
     * The name passed to super becomes the name of the IntentService worker thread.
     */
    public PhotoRequestService() {
        super("PhotoRequestService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // A null intent, a null action or an unlisted action is dropped without posting any event.
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null) {
                if (ACTION_PHOTO_UPLOAD.equals(action)) {
                    final String photoFileName = intent.getStringExtra(EXTRA_LOCAL_FILE_NAME_PARAM);
                    final String username = intent.getStringExtra(EXTRA_PHOTO_UPLOAD_USER_ID);
                    final String token = intent.getStringExtra(EXTRA_PHOTO_UPLOAD_TOKEN);
                    final String latitude = intent.getStringExtra(EXTRA_PHOTO_LATITUDE);
                    final String longitude = intent.getStringExtra(EXTRA_PHOTO_LONGITUDE);
                    final String photoUUID = intent.getStringExtra(EXTRA_PHOTO_UUID);
                    // Missing rotation extras default to 0, which the rotating prepareImage treats
                    // as "no hint".
                    final int lastDisplayRotationHint = intent.getIntExtra(EXTRA_PHOTO_DISPLAY_ROTATION_HINT, 0);
                    final int lastPhotoUploadHint = intent.getIntExtra(EXTRA_PHOTO_ROTATION_LAST, 0);
                    String photoType = null;
                    String onBehalfOfBusiness = null;
                    // The business id and photo type stay null when absent, and the error event
                    // then carries those nulls.
                    if (intent.hasExtra(EXTRA_PHOTO_ASSOCIATED_BUSINESS)){
                        onBehalfOfBusiness = intent.getStringExtra(EXTRA_PHOTO_ASSOCIATED_BUSINESS);
                    }
                    if (intent.hasExtra(EXTRA_PHOTO_INPUT_TYPE)) {
                        photoType = intent.getStringExtra(EXTRA_PHOTO_INPUT_TYPE);
                    }
                    // Library flag and user rotation also default to 0; a user rotation of 0
                    // leaves the choice to the EXIF data and the hints.
                    final int fromLibraryFlag = intent.getIntExtra(EXTRA_PHOTO_LIBRARY_SOURCE, 0);
                    final int userSpecifiedRotation = intent.getIntExtra(EXTRA_USER_SPECIFIED_ROTATION, 0);

                    handleActionPhotoUpload(photoFileName, photoUUID, username, token, latitude, longitude,
                            lastDisplayRotationHint, lastPhotoUploadHint, onBehalfOfBusiness,
                            photoType, fromLibraryFlag, userSpecifiedRotation);
                } else if (ACTION_PHOTO_UPLOAD_CROPPED.equals(action)) {
                    final String photoFileName = intent.getStringExtra(EXTRA_LOCAL_FILE_NAME_PARAM);
                    final String username = intent.getStringExtra(EXTRA_PHOTO_UPLOAD_USER_ID);
                    final String token = intent.getStringExtra(EXTRA_PHOTO_UPLOAD_TOKEN);
                    final String latitude = intent.getStringExtra(EXTRA_PHOTO_LATITUDE);
                    final String longitude = intent.getStringExtra(EXTRA_PHOTO_LONGITUDE);
                    final String photoUUID = intent.getStringExtra(EXTRA_PHOTO_UUID);
                    String photoType = null;
                    String onBehalfOfBusiness = null;
                    if (intent.hasExtra(EXTRA_PHOTO_ASSOCIATED_BUSINESS)) {
                        onBehalfOfBusiness = intent.getStringExtra(EXTRA_PHOTO_ASSOCIATED_BUSINESS);
                    }
                    if (intent.hasExtra(EXTRA_PHOTO_INPUT_TYPE)) {
                        photoType = intent.getStringExtra(EXTRA_PHOTO_INPUT_TYPE);
                    }
                    // No rotation extras are read for the cropped action, so the two-argument
                    // prepareImage runs.
                    final int fromLibraryFlag = intent.getIntExtra(EXTRA_PHOTO_LIBRARY_SOURCE, 0);

                    // Resolves to the nine-argument handler, which is the cropped, non-rotating
                    // path.
                    handleActionPhotoUpload(photoFileName, photoUUID, username, token, latitude, longitude, onBehalfOfBusiness, photoType, fromLibraryFlag);
                } else if (ACTION_EXPERIENCE_PHOTO_UPLOAD.equals(action)) {
                    // The experience action reads no latitude, longitude or photo type.
                    final String photoFileName = intent.getStringExtra(EXTRA_LOCAL_FILE_NAME_PARAM);
                    final String username = intent.getStringExtra(EXTRA_PHOTO_UPLOAD_USER_ID);
                    final String token = intent.getStringExtra(EXTRA_PHOTO_UPLOAD_TOKEN);
                    final String photoUUID = intent.getStringExtra(EXTRA_PHOTO_UUID);
                    String onBehalfOfExperience = null;
                    if (intent.hasExtra(EXTRA_PHOTO_ASSOCIATED_BUSINESS)) {
                        onBehalfOfExperience = intent.getStringExtra(EXTRA_PHOTO_ASSOCIATED_BUSINESS);
                    }
                    final int fromLibraryFlag = intent.getIntExtra(EXTRA_PHOTO_LIBRARY_SOURCE, 0);
                    // The experience id is passed where the business id sits in the other uploads.
                    handleActionExperiencePhotoUpload(photoFileName, photoUUID, username, token, onBehalfOfExperience, fromLibraryFlag);
                } else if (ACTION_PHOTO_SHARE_UPLOAD.equals(action)) {
                    Log.i(TAG, "in intent PhotoService share");
                    final String photoUUID = intent.getStringExtra(EXTRA_PHOTO_UUID);
                    final String photoFileName = intent.getStringExtra(EXTRA_LOCAL_FILE_NAME_PARAM);
                    final String username = intent.getStringExtra(EXTRA_PHOTO_UPLOAD_USER_ID);
                    final String token = intent.getStringExtra(EXTRA_PHOTO_UPLOAD_TOKEN);
                    final String latitude = intent.getStringExtra(EXTRA_PHOTO_LATITUDE);
                    final String longitude = intent.getStringExtra(EXTRA_PHOTO_LONGITUDE);
                    final int lastDisplayRotationHint = intent.getIntExtra(EXTRA_PHOTO_DISPLAY_ROTATION_HINT, 0);
                    final int lastPhotoUploadHint = intent.getIntExtra(EXTRA_PHOTO_ROTATION_LAST, 0);
                    final String chatStreamId = intent.getStringExtra(EXTRA_PHOTO_UPLOAD_CHAT_STREAM_ID);
                    final String chatUserId = intent.getStringExtra(EXTRA_PHOTO_UPLOAD_CHAT_USER_ID);
                    final String chatUserType = intent.getStringExtra(EXTRA_PHOTO_UPLOAD_CHAT_USER_TYPE);
                    final String localMsgId = intent.getStringExtra(EXTRA_PHOTO_ASSOCIATED_LOCAL_CHAT_MESSAGE);
                    final int fromLibraryFlag = intent.getIntExtra(EXTRA_PHOTO_LIBRARY_SOURCE, 0);
                    final int userSpecifiedRotation = intent.getIntExtra(EXTRA_USER_SPECIFIED_ROTATION, 0);

                    // Resolves to the fourteen-argument share handler, which rotates through the
                    // five-argument prepareImage.
                    handleActionPhotoShareUpload(photoFileName,photoUUID, username, token, latitude, longitude, lastDisplayRotationHint, lastPhotoUploadHint, chatStreamId, chatUserId, chatUserType, localMsgId, fromLibraryFlag, userSpecifiedRotation);
                } else if (ACTION_PHOTO_SHARE_UPLOAD_CROPPED.equals(action)) {
                    final String photoFileName = intent.getStringExtra(EXTRA_LOCAL_FILE_NAME_PARAM);
                    final String photoUUID = intent.getStringExtra(EXTRA_PHOTO_UUID);
                    final String username = intent.getStringExtra(EXTRA_PHOTO_UPLOAD_USER_ID);
                    final String token = intent.getStringExtra(EXTRA_PHOTO_UPLOAD_TOKEN);
                    final String latitude = intent.getStringExtra(EXTRA_PHOTO_LATITUDE);
                    final String longitude = intent.getStringExtra(EXTRA_PHOTO_LONGITUDE);
                    final String chatStreamId = intent.getStringExtra(EXTRA_PHOTO_UPLOAD_CHAT_STREAM_ID);
                    final String chatUserId = intent.getStringExtra(EXTRA_PHOTO_UPLOAD_CHAT_USER_ID);
                    final String chatUserType = intent.getStringExtra(EXTRA_PHOTO_UPLOAD_CHAT_USER_TYPE);
                    final String localMsgId = intent.getStringExtra(EXTRA_PHOTO_ASSOCIATED_LOCAL_CHAT_MESSAGE);
                    final int fromLibraryFlag = intent.getIntExtra(EXTRA_PHOTO_LIBRARY_SOURCE, 0);

                    // Resolves to the eleven-argument share handler, which does not rotate.
                    handleActionPhotoShareUpload(photoFileName,photoUUID, username, token, latitude, longitude, chatStreamId, chatUserId, chatUserType, localMsgId, fromLibraryFlag);
                } else if (ACTION_PHOTO_SHARE_UPLOAD_CROPPED.equals(action)) {
                    final String photoFileName = intent.getStringExtra(EXTRA_LOCAL_FILE_NAME_PARAM);
                    final String photoUUID = intent.getStringExtra(EXTRA_PHOTO_UUID);
                    final String username = intent.getStringExtra(EXTRA_PHOTO_UPLOAD_USER_ID);
                    final String token = intent.getStringExtra(EXTRA_PHOTO_UPLOAD_TOKEN);
                    final String latitude = intent.getStringExtra(EXTRA_PHOTO_LATITUDE);
                    final String longitude = intent.getStringExtra(EXTRA_PHOTO_LONGITUDE);
                    final String chatStreamId = intent.getStringExtra(EXTRA_PHOTO_UPLOAD_CHAT_STREAM_ID);
                    final String chatUserId = intent.getStringExtra(EXTRA_PHOTO_UPLOAD_CHAT_USER_ID);
                    final String chatUserType = intent.getStringExtra(EXTRA_PHOTO_UPLOAD_CHAT_USER_TYPE);
                    final String localMsgId = intent.getStringExtra(EXTRA_PHOTO_ASSOCIATED_LOCAL_CHAT_MESSAGE);
                    final int fromLibraryFlag = intent.getIntExtra(EXTRA_PHOTO_LIBRARY_SOURCE, 0);

                    handleActionPhotoShareUpload(photoFileName,photoUUID, username, token, latitude, longitude, chatStreamId, chatUserId, chatUserType, localMsgId, fromLibraryFlag);
                }  else if (action.equals(ACTION_PHOTO_UPDATE_TEXT)) {
                    // Title and description are passed on as given; a missing extra arrives as
                    // null.
                    final String token = intent.getStringExtra(EXTRA_PHOTO_UPLOAD_TOKEN);
                    final String photoId = intent.getStringExtra(EXTRA_PHOTO_ID);
                    final String titleText = intent.getStringExtra(EXTRA_TITLE_TEXT);
                    final String descriptionText = intent.getStringExtra(EXTRA_DESCRIPTION_TEXT);
                    handleActionUpdatePhotoText(token, photoId, titleText, descriptionText);
                } else if (action.equals(ACTION_PHOTO_DELETE)) {
                    final String photoId = intent.getStringExtra(EXTRA_PHOTO_ID);
                    // The delete intent carries nothing but the photo id; credentials are looked
                    // up inside the handler.
                    handleActionPhotoDelete(photoId);
                }
            }
        }
    }


    /**
     * Writes the bitmap as a JPEG at the given quality to outputFile, replacing any earlier
     * content. IOExceptions from opening, flushing or closing the stream reach the caller. The
     * readability check afterwards only logs and never throws.
     */
    private void compressImage(Bitmap bitmap, String outputFile, int qualityOn0To100) throws IOException {
        OutputStream fOut = new FileOutputStream(outputFile);
        bitmap.compress(Bitmap.CompressFormat.JPEG, qualityOn0To100, fOut);
        fOut.flush();
        fOut.close();
        File fbase = new File(outputFile);
        if (fbase.canRead()) {
            Log.i(TAG, "reading " + outputFile);
        } else {
            Log.i(TAG, "compress not able to read file!!!");
        }
    }

    /**
     * Builds a path in the shared public Pictures directory from the "sol-compressed_" prefix, a
     * yyyyMMdd_HHmmss timestamp and a random UUID. The UUID keeps two calls within the same second
     * apart. The returned path always ends in ".jpg".
     */
    private String createTempImageFilename() {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "sol-compressed_" + timeStamp + UUID.randomUUID().toString();
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        try {
            File image = File.createTempFile(imageFileName,  /* suffix */ ".jpg",  storageDir   /* directory */);
        }
        catch (Exception exc) {
            exc.printStackTrace();
            ExceptionReportingService.startActionReport(getApplicationContext(), this.getClass().toString(), true);
        }
        return(storageDir + "/" + imageFileName + ".jpg");
    }

    /**
     * Re-encodes fbase as a JPEG at quality 75 without rotating it and returns the new path. It
     * returns null when any Exception occurs after the output path is chosen.
     */
    private String prepareImage(File fbase, int fromLibraryFlag) throws IOException {

        // Check if we have a correction for this device in the shared
        // preferences registry
        try {
            // Looks up a per-device entry, keyed as MANUFACTURER-MODEL, in the JSON object stored
            // under server_photo_corrections. A missing preference skips the lookup; malformed
            // JSON or a non-integer entry is only printed and does not stop the method.
            String deviceType = Build.MANUFACTURER + "-" + Build.MODEL;
            String stringOfHash = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext()).getString("server_photo_corrections", null);
            if (stringOfHash != null) {
                JSONObject jsonHash = new JSONObject(stringOfHash);
                if (jsonHash.has(deviceType) == true) {
                    jsonHash.getInt(deviceType);
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        // The output path is chosen before decoding; any later Exception replaces it with null.
        String finalImage = createTempImageFilename();

        try {
            // Constructing ExifInterface reads the file's metadata and throws IOException for an
            // unreadable file, which the outer catch turns into a null result.
            ExifInterface exif = new ExifInterface(fbase.getAbsolutePath());
            exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            Bitmap sourceBitmap = null;

            boolean flagLowEndPhoneMemoryIssue = false;

            // Once memory has run short before, the file is decoded straight at the shared sample
            // factor. Otherwise a full-size decode is tried first, falling back through up to
            // three smaller decodes.
            if (mMemoryConstrainedSystem == true) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = mSampleFactor;
                sourceBitmap = BitmapFactory.decodeFile(fbase.getAbsolutePath(), options);
            } else {
                try {
                    sourceBitmap = BitmapFactory.decodeFile(fbase.getAbsolutePath());
                } catch (java.lang.OutOfMemoryError oem) {
                    flagLowEndPhoneMemoryIssue = true;
                    mMemoryConstrainedSystem = true;
                }

                if (flagLowEndPhoneMemoryIssue == true) {
                    BitmapFactory.Options options = new BitmapFactory.Options();

                    // Each retry doubles the shared factor before decoding, so from the initial 2
                    // the retries run at 4, 8 and then 16. With inSampleSize 4, a 4000x3000 photo
                    // decodes as 1000x750, one sixteenth of the pixels.
                    mSampleFactor *= 2;
                    options.inSampleSize = mSampleFactor;
                    flagLowEndPhoneMemoryIssue = false;
                    try {
                        sourceBitmap = BitmapFactory.decodeFile(fbase.getAbsolutePath(), options);
                    } catch (OutOfMemoryError oem) {
                        flagLowEndPhoneMemoryIssue = true;
                    }

                    if (flagLowEndPhoneMemoryIssue == true) {
                        mSampleFactor *= 2;
                        options.inSampleSize = mSampleFactor;
                        try {
                            sourceBitmap = BitmapFactory.decodeFile(fbase.getAbsolutePath(), options);
                        } catch (OutOfMemoryError oem) {
                            mSampleFactor *= 2;
                            options.inSampleSize = mSampleFactor;
                            sourceBitmap = BitmapFactory.decodeFile(fbase.getAbsolutePath(), options);
                        }
                    }
                }
            }

            // In this overload the model check only logs; the rotating overload also overrides the
            // orientation at this point.
            String model = Build.MODEL;
            if (model.equals("Nexus 6")) {
                Log.i(TAG, "this is ridiculous");
            }

            // Quality 75 on JPEG's 0-100 scale is used for every write, including retries; only
            // the resolution drops under memory pressure.
            int mQualityScale0To100 = 75;

            boolean flagRetryAtLowerQuality = false;
            try {
                // Recycling and requesting a GC right after the write release the pixel memory
                // before the next queued intent decodes another image.
                compressImage(sourceBitmap, finalImage, mQualityScale0To100);
                sourceBitmap.recycle();
                System.gc();

            } catch (OutOfMemoryError oem) {
                oem.printStackTrace();
                flagRetryAtLowerQuality = true;
            }

            // After an OutOfMemoryError while compressing, the system is marked constrained and
            // the file is decoded again at the current factor, then written once more.
            if (flagRetryAtLowerQuality == true) {
                try {

                    mMemoryConstrainedSystem = true;
                    sourceBitmap.recycle();
                    System.gc();
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = mSampleFactor;

                    sourceBitmap = BitmapFactory.decodeFile(fbase.getAbsolutePath(), options);
                    compressImage(sourceBitmap, finalImage, mQualityScale0To100);
                    sourceBitmap.recycle();
                    System.gc();
                } catch (java.lang.OutOfMemoryError oem) {
                    // A second failure doubles the shared factor so later images start smaller,
                    // then attempts the write once more.
                    mSampleFactor *= 2;
                    compressImage(sourceBitmap, finalImage, mQualityScale0To100);
                    sourceBitmap.recycle();
                    System.gc();
                }
            }
        }
        catch (Exception exc) {
            exc.printStackTrace();
            ExceptionReportingService.startActionReport(getApplicationContext(), this.getClass().toString(), true);
            finalImage = null;
        }

        return (finalImage);
    }


    /**
     * Uses the same decode and retry scheme as the other overload, but picks a rotation and
     * applies it before writing. The order of precedence is: a nonzero userSpecifiedRotation, then
     * the EXIF orientation. If EXIF is undefined, a nonzero lastPhotoUploadHint is used; if that
     * hint is 0 too, the display rotation is weighed against the bitmap's shape.
     */
    private String prepareImage(File fbase, int screenOrientation, int lastPhotoUploadHint, int fromLibraryFlag, int userSpecifiedRotation) throws IOException {

        // Check if we have a correction for this device in the shared
        // preferences registry
        try {
            // Same device-correction lookup as the non-rotating overload, with the same handling
            // of a missing or malformed preference.
            String deviceType = Build.MANUFACTURER + "-" + Build.MODEL;
            String stringOfHash = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext()).getString("server_photo_corrections", null);
            if (stringOfHash != null) {
                JSONObject jsonHash = new JSONObject(stringOfHash);
                if (jsonHash.has(deviceType) == true) {
                    jsonHash.getInt(deviceType);
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        String finalImage = createTempImageFilename();

        try {
            ExifInterface exif = new ExifInterface(fbase.getAbsolutePath());
            // ORIENTATION_UNDEFINED (0) is the default, so a file without the tag lands in the
            // hint logic below.
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

            Bitmap sourceBitmap = null;

            boolean flagLowEndPhoneMemoryIssue = false;

            if (mMemoryConstrainedSystem == true) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = mSampleFactor;
                // A constrained system decodes at the shared factor here too, and the rotation is
                // applied afterwards to the smaller bitmap.
                sourceBitmap = BitmapFactory.decodeFile(fbase.getAbsolutePath(), options);
            } else {
                try {
                    sourceBitmap = BitmapFactory.decodeFile(fbase.getAbsolutePath());
                } catch (java.lang.OutOfMemoryError oem) {
                    flagLowEndPhoneMemoryIssue = true;
                    mMemoryConstrainedSystem = true;
                }

                if (flagLowEndPhoneMemoryIssue == true) {
                    BitmapFactory.Options options = new BitmapFactory.Options();

                    mSampleFactor *= 2;
                    options.inSampleSize = mSampleFactor;
                    flagLowEndPhoneMemoryIssue = false;
                    try {
                        sourceBitmap = BitmapFactory.decodeFile(fbase.getAbsolutePath(), options);
                    } catch (OutOfMemoryError oem) {
                        flagLowEndPhoneMemoryIssue = true;
                    }

                    if (flagLowEndPhoneMemoryIssue == true) {
                        mSampleFactor *= 2;
                        options.inSampleSize = mSampleFactor;
                        try {
                            sourceBitmap = BitmapFactory.decodeFile(fbase.getAbsolutePath(), options);
                        } catch (OutOfMemoryError oem) {
                            mSampleFactor *= 2;
                            options.inSampleSize = mSampleFactor;
                            sourceBitmap = BitmapFactory.decodeFile(fbase.getAbsolutePath(), options);
                        }
                    }
                }
            }

            String model = Build.MODEL;
            if (model.equals("Nexus 6")) {
                Log.i(TAG, "this is ridiculous");
                // On this model the EXIF tag is replaced with NORMAL, so the image is written
                // unrotated unless the user asked for a rotation.
                orientation = ExifInterface.ORIENTATION_NORMAL;
            }

            int width = 0;
            int height = 0;

            // The hints are consulted only when EXIF has no orientation. A nonzero last upload
            // hint is taken as the orientation value itself, and only a hint of 0 falls through to
            // the display-rotation check.
            if (orientation == ExifInterface.ORIENTATION_UNDEFINED) {
                if (lastPhotoUploadHint == 0) {
                    width = sourceBitmap.getWidth();
                    height = sourceBitmap.getHeight();
                    // screenOrientation is the display rotation (0..3 quarter turns)
                    switch (screenOrientation) {
                        case 0:
                            if (width > height) {
                                orientation = ExifInterface.ORIENTATION_ROTATE_90;
                            }
                            break;
                        case 1:
                            if (width < height) {
                                orientation = ExifInterface.ORIENTATION_ROTATE_90;
                            }
                            break;
                        case 2:
                            if (width > height) {
                                orientation = ExifInterface.ORIENTATION_ROTATE_90;
                            }
                            break;
                        case 3:
                            if (width < height) {
                                orientation = ExifInterface.ORIENTATION_ROTATE_90;
                            }
                            break;
                    }
                } else {
                    // The hint is matched against ExifInterface constants below, so it must hold
                    // an EXIF orientation value, such as 6 for ROTATE_90, not a number of degrees.
                    orientation = lastPhotoUploadHint;
                }
            }

            int mQualityScale0To100 = 75;

            int rotationFix = 0;
            // A user rotation bypasses the orientation switch entirely, even when it is a multiple
            // of four quarter turns.
            if (userSpecifiedRotation != 0) {
                rotationFix = 90 * userSpecifiedRotation;
            } else switch (orientation) {
                // Any orientation other than the three rotations, including NORMAL, UNDEFINED and
                // the flip values, is written unrotated and returned at once. This early return
                // skips the out-of-memory retry below.
                default:
                    compressImage(sourceBitmap, finalImage, mQualityScale0To100);
                    sourceBitmap.recycle();
                    System.gc();
                    return (finalImage);

                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotationFix = 90;
                    break;

                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotationFix = 270;
                    break;

                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotationFix = 180;
                    break;
            }

            // createBitmap with this matrix sizes the result to the rotated bounds, so width and
            // height swap for 90 and 270 degrees: 4000x3000 becomes 3000x4000.
            Matrix matrix = new Matrix();
            matrix.postRotate(rotationFix);

            boolean flagRetryAtLowerQuality = false;
            try {
                // filter=true smooths the rotated pixels. The source is recycled right away, so
                // only the rotated copy is held while it is compressed.
                Bitmap rotated = Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight(), matrix, true);
                sourceBitmap.recycle();
                System.gc();
                compressImage(rotated, finalImage, mQualityScale0To100);
                rotated.recycle();
                System.gc();
            }
            catch (OutOfMemoryError oem) {
                oem.printStackTrace();
                flagRetryAtLowerQuality = true;
            }

            // After an OutOfMemoryError while rotating or compressing, the file is decoded again
            // at the current factor and rotated again with the same matrix before writing.
            if (flagRetryAtLowerQuality == true) {
                try {

                    mMemoryConstrainedSystem = true;
                    sourceBitmap.recycle();
                    System.gc();
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = mSampleFactor;

                    sourceBitmap = BitmapFactory.decodeFile(fbase.getAbsolutePath(), options);
                    Bitmap rotated = Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight(), matrix, true);

                    compressImage(rotated, finalImage, mQualityScale0To100);
                    rotated.recycle();
                    System.gc();
                } catch (java.lang.OutOfMemoryError oem) {
                    // A further failure doubles the shared factor so later images start smaller,
                    // then attempts the write once more.
                    mSampleFactor *= 2;
                    compressImage(sourceBitmap, finalImage, mQualityScale0To100);
                    sourceBitmap.recycle();
                    System.gc();
                }
            }
        }
        catch (Exception exc) {
            exc.printStackTrace();
            ExceptionReportingService.startActionReport(getApplicationContext(), this.getClass().toString(), true);
            finalImage = null;
        }

        return (finalImage);
    }

    /**
     * Upload sequence for cropped images: prepare the image, then either post
     * EventPhotoUploadError or record and send the upload. The journal row is upserted by UUID,
     * and the upload row is inserted with its status set to in progress before the request is
     * executed, so both tables hold the upload before the request starts.
     */
    private void handleActionPhotoUpload(String photoFileName, String photoUUID, String username, String token, String latitude, String longitude, String onBehalfOfBusiness, String photoType, int fromLibraryFlag) {
        Log.i(TAG, "need to check if this particular call needs database backing october");
        SolomoApiPhotoUploadRequest req = new SolomoApiPhotoUploadRequest();
        ModelPhotoUpload up = new ModelPhotoUpload();
        try {
            String compressedFileName = null;
            // The two-argument overload re-encodes the image without rotating it.
            compressedFileName = prepareImage(new File(photoFileName), fromLibraryFlag);
            if (compressedFileName == null) {
                // The error event carries the business id and type so listeners can tell which
                // upload failed; nothing is written to the tables in this case.
                EventPhotoUploadError event = new EventPhotoUploadError();
                event.mBusinessId = onBehalfOfBusiness;
                event.mPhotoType = photoType;
                EventBus.getDefault().post(event);
            } else {
                up.setUserId(username);
                up.setToken(token);
                // Both the original path and the compressed copy are stored on the model.
                up.setLocalFilename(photoFileName);
                up.setLatitude(latitude);
                up.setLongitude(longitude);
                up.setCompressedFilename(compressedFileName);
                up.setUploadType(photoType);
                up.setBusinessId(onBehalfOfBusiness);
                up.setFromLibrary(fromLibraryFlag);
                up.setUUID(photoUUID);

                Log.i(TAG, "temp debug output of upload compressed filename:" + compressedFileName);
                Log.i(TAG, "temp debug original filename:" + photoFileName);

                // These existence checks only log; a missing file does not stop the upload.
                if (compressedFileName != null) {
                    File fileTest = new File(compressedFileName);
                    if (fileTest.exists() == true) {
                        Log.i(TAG, "file exists at path");
                    }
                }

                File fileTest = new File(photoFileName);
                if (fileTest.exists() == true) {
                    Log.i(TAG, "file exists at path");
                }


                SolomoPhotoJournalTableAdapter journalAdapter = new SolomoPhotoJournalTableAdapter(getApplicationContext());
                // The journal upsert is keyed by the photo UUID, so repeating an upload with the
                // same UUID updates the same journal row.
                journalAdapter.upsert(getApplicationContext(), photoUUID);

                SolomoPhotoUploadTableAdapter sputa = new SolomoPhotoUploadTableAdapter(getApplicationContext());
                // The status must be set before insert so that the stored row already shows the
                // upload as running.
                up.setUploadingNow(SolomoPhotoUploadTableAdapter.UPLOAD_STATUS_IN_PROGRESS);
                sputa.insert(up);
                sputa.debugDumpEntireTable();

                // Sent only after both tables have been written.
                req.execute(up);
            }
        } catch (Exception exc) {
            // Exceptions from preparing the image, from the tables or from the request are
            // reported here, and no error event is posted for them.
            exc.printStackTrace();
            ExceptionReportingService.startActionReport(getApplicationContext(), this.getClass().toString(), true);
        }
    }

    /**
     * Works like the cropped handler, except that it uses the rotating prepareImage and also
     * stores userSpecifiedRotation on the model.
     */
    private void handleActionPhotoUpload(String photoFileName, String photoUUID, String username, String token, String latitude, String longitude, int localDisplayRotationHint, int lastPhotoUploadHint, String onBehalfOfBusiness, String photoType, int fromLibraryFlag, int userSpecifiedRotation) {
        Log.i(TAG, "need to check if this particular call needs database backing october");
        SolomoApiPhotoUploadRequest req = new SolomoApiPhotoUploadRequest();
        ModelPhotoUpload up = new ModelPhotoUpload();

        try {
            String compressedFileName = null;
            // The display rotation hint is passed as the screenOrientation argument that the
            // rotating overload weighs against the bitmap's shape.
            compressedFileName = prepareImage(new File(photoFileName), localDisplayRotationHint, lastPhotoUploadHint, fromLibraryFlag,userSpecifiedRotation);
            if (compressedFileName == null) {
                EventPhotoUploadError event = new EventPhotoUploadError();
                event.mBusinessId = onBehalfOfBusiness;
                event.mPhotoType = photoType;
                EventBus.getDefault().post(event);
            } else {
                up.setUserId(username);
                up.setToken(token);
                up.setLocalFilename(photoFileName);
                up.setLatitude(latitude);
                up.setLongitude(longitude);
                up.setCompressedFilename(compressedFileName);
                up.setUploadType(photoType);
                up.setBusinessId(onBehalfOfBusiness);
                up.setFromLibrary(fromLibraryFlag);
                up.setUUID(photoUUID);
                up.setUserSpecifiedRotation(userSpecifiedRotation);

                Log.i(TAG, "temp debug output of upload compressed filename:" + compressedFileName);
                Log.i(TAG, "temp debug original filename:" + photoFileName);

                if (compressedFileName != null) {
                    File fileTest = new File(compressedFileName);
                    if (fileTest.exists() == true) {
                        Log.i(TAG, "file exists at path");
                    }
                }

                File fileTest = new File(photoFileName);
                if (fileTest.exists() == true) {
                    Log.i(TAG, "file exists at path");
                }


                SolomoPhotoJournalTableAdapter journalAdapter = new SolomoPhotoJournalTableAdapter(getApplicationContext());
                journalAdapter.upsert(getApplicationContext(), photoUUID);

                SolomoPhotoUploadTableAdapter sputa = new SolomoPhotoUploadTableAdapter(getApplicationContext());
                up.setUploadingNow(SolomoPhotoUploadTableAdapter.UPLOAD_STATUS_IN_PROGRESS);
                sputa.insert(up);
                sputa.debugDumpEntireTable();

                req.execute(up);
            }
        } catch (Exception exc) {
            exc.printStackTrace();
            ExceptionReportingService.startActionReport(getApplicationContext(), this.getClass().toString(), true);
        }
    }

    /**
     * Experience upload: no latitude, longitude or upload type is set, the error event carries
     * only the experience id, and executeExperience is called instead of execute.
     */
    private void handleActionExperiencePhotoUpload(String photoFileName, String photoUUID, String username, String token, String onBehalfOfExperience, int fromLibraryFlag) {
        Log.i(TAG, "need to check if this particular call needs database backing october");
        SolomoApiPhotoUploadRequest req = new SolomoApiPhotoUploadRequest();
        ModelPhotoUpload up = new ModelPhotoUpload();
        try {
            String compressedFileName = null;
            compressedFileName = prepareImage(new File(photoFileName), fromLibraryFlag);
            if (compressedFileName == null) {
                EventPhotoUploadError event = new EventPhotoUploadError();
                event.mBusinessId = onBehalfOfExperience;
                EventBus.getDefault().post(event);
            } else {
                up.setUserId(username);
                up.setToken(token);
                up.setLocalFilename(photoFileName);
                up.setCompressedFilename(compressedFileName);
                up.setBusinessId(onBehalfOfExperience);
                up.setFromLibrary(fromLibraryFlag);
                up.setUUID(photoUUID);

                Log.i(TAG, "temp debug output of upload compressed filename:" + compressedFileName);
                Log.i(TAG, "temp debug original filename:" + photoFileName);

                if (compressedFileName != null) {
                    File fileTest = new File(compressedFileName);
                    if (fileTest.exists() == true) {
                        Log.i(TAG, "file exists at path");
                    }
                }

                File fileTest = new File(photoFileName);
                if (fileTest.exists() == true) {
                    Log.i(TAG, "file exists at path");
                }


                SolomoPhotoJournalTableAdapter journalAdapter = new SolomoPhotoJournalTableAdapter(getApplicationContext());
                journalAdapter.upsert(getApplicationContext(), photoUUID);

                SolomoPhotoUploadTableAdapter sputa = new SolomoPhotoUploadTableAdapter(getApplicationContext());
                up.setUploadingNow(SolomoPhotoUploadTableAdapter.UPLOAD_STATUS_IN_PROGRESS);
                // The row is inserted with status in progress, as in the other uploads, before the
                // experience request runs.
                sputa.insert(up);
                sputa.debugDumpEntireTable();


                req.executeExperience(up);
            }
        } catch (Exception exc) {
            exc.printStackTrace();
            ExceptionReportingService.startActionReport(getApplicationContext(), this.getClass().toString(), true);
        }
    }

    /**
     * Chat share without rotation. On success it first posts EventPhotoUploadUpdate with a file
     * URI of the compressed copy and the local message id, then records and sends the upload. Here
     * the upload row is inserted before the journal upsert. The upload type is fixed to "ci", and
     * error events carry the message and channel ids instead of a business id.
     */
    private void handleActionPhotoShareUpload(String photoFileName, String photoUUID, String username, String token, String latitude, String longitude, String chatStreamId, String chatUserId, String chatUserType, String localChatMsgId, int fromLibraryFlag) {
        SolomoApiPhotoUploadRequest req = new SolomoApiPhotoUploadRequest();
        ModelPhotoUpload up = new ModelPhotoUpload();
        try {
            String compressedFileName = null;
            compressedFileName = prepareImage(new File(photoFileName), fromLibraryFlag);
            if (compressedFileName == null) {
                EventPhotoUploadError event = new EventPhotoUploadError();
                event.mLocalMsgId = localChatMsgId;
                event.mChannelId = chatStreamId;
                event.mBusinessId = null;
                // The same fixed type is used for the error event and for the stored upload.
                event.mPhotoType = "ci";
                EventBus.getDefault().post(event);
            } else {
                EventPhotoUploadUpdate event = new EventPhotoUploadUpdate();
                event.mFilename = "file:///" + compressedFileName;
                event.mLocalMsgId = localChatMsgId;
                EventBus.getDefault().post(event);
                up.setUserId(username);
                up.setToken(token);
                up.setLocalFilename(photoFileName);
                up.setLatitude(latitude);
                up.setLongitude(longitude);
                up.setCompressedFilename(compressedFileName);
                up.setUploadType("ci");
                up.setChatUserId(chatUserId);
                up.setChatUserType(chatUserType);
                up.setChannelId(chatStreamId);
                up.setLocalMsgId(localChatMsgId);
                up.setFromLibrary(fromLibraryFlag);
                // The upload row carries the chat user, channel and local message ids so the
                // stored upload can be tied back to its chat message.
                SolomoPhotoUploadTableAdapter sputa = new SolomoPhotoUploadTableAdapter(getApplicationContext());
                up.setUUID(photoUUID);
                up.setUploadingNow(SolomoPhotoUploadTableAdapter.UPLOAD_STATUS_IN_PROGRESS);
                sputa.insert(up);
                sputa.debugDumpEntireTable();
                SolomoPhotoJournalTableAdapter journalAdapter = new SolomoPhotoJournalTableAdapter(getApplicationContext());
                journalAdapter.upsert(getApplicationContext(), photoUUID);
                // The request starts only after the row is inserted and the journal is upserted.
                req.execute(up);
            }
        } catch (Exception exc) {
            exc.printStackTrace();
            ExceptionReportingService.startActionReport(getApplicationContext(), this.getClass().toString(), true);
        }
    }

    /**
     * Works like the non-rotating share handler, except that it uses the rotating prepareImage and
     * also stores userSpecifiedRotation on the model.
     */
    private void handleActionPhotoShareUpload(String photoFileName, String photoUUID, String username, String token, String latitude, String longitude, int lastPhotoDisplayHint, int lastPhotoUploadHint, String chatStreamId, String chatUserId, String chatUserType, String localChatMsgId, int fromLibraryFlag, int userSpecifiedRotation) {
        Log.i(TAG, "calling background upload PhotoService");
        SolomoApiPhotoUploadRequest req = new SolomoApiPhotoUploadRequest();
        ModelPhotoUpload up = new ModelPhotoUpload();
        try {
            String compressedFileName = null;
            // The display hint and last upload hint are only consulted when the file has no EXIF
            // orientation.
            compressedFileName = prepareImage(new File(photoFileName), lastPhotoDisplayHint, lastPhotoUploadHint, fromLibraryFlag, userSpecifiedRotation);
            if (compressedFileName == null) {
                EventPhotoUploadError event = new EventPhotoUploadError();
                event.mLocalMsgId = localChatMsgId;
                event.mChannelId = chatStreamId;
                event.mBusinessId = null;
                event.mPhotoType = "ci";
                EventBus.getDefault().post(event);
            } else {
                // Posted before any table write or network call, so listeners get the compressed
                // file while the upload is still pending.
                EventPhotoUploadUpdate event = new EventPhotoUploadUpdate();
                event.mFilename = "file:///" + compressedFileName;
                event.mLocalMsgId = localChatMsgId;
                EventBus.getDefault().post(event);

                up.setUserId(username);
                up.setToken(token);
                up.setLocalFilename(photoFileName);
                up.setLatitude(latitude);
                up.setLongitude(longitude);
                up.setCompressedFilename(compressedFileName);
                up.setUploadType("ci");
                up.setChatUserId(chatUserId);
                up.setChatUserType(chatUserType);
                up.setChannelId(chatStreamId);
                up.setLocalMsgId(localChatMsgId);
                up.setFromLibrary(fromLibraryFlag);
                up.setUserSpecifiedRotation(userSpecifiedRotation);
                SolomoPhotoUploadTableAdapter sputa = new SolomoPhotoUploadTableAdapter(getApplicationContext());
                up.setUUID(photoUUID);
                up.setUploadingNow(SolomoPhotoUploadTableAdapter.UPLOAD_STATUS_IN_PROGRESS);
                sputa.insert(up);
                sputa.debugDumpEntireTable();
                SolomoPhotoJournalTableAdapter journalAdapter = new SolomoPhotoJournalTableAdapter(getApplicationContext());
                journalAdapter.upsert(getApplicationContext(), photoUUID);
                req.execute(up);
            }
        } catch (Exception exc) {
            exc.printStackTrace();
            ExceptionReportingService.startActionReport(getApplicationContext(), this.getClass().toString(), true);
        }
    }

    /**
     * Updates the title and description of a photo and posts the result
     * as an EventPhotoUpdateFinished.
     */
    private void handleActionUpdatePhotoText(String inputToken, String inputPhotoId, String inputTitle, String inputDescription) {
        // The event starts out as a failure and is posted in every case. Only a reply whose result
        // key holds the string OK switches it to success.
        SolomoApiPhotoUpdateRequest req = new SolomoApiPhotoUpdateRequest();
        EventPhotoUpdateFinished event = new EventPhotoUpdateFinished();
        event.mFlagOK = false;
        event.mPhotoId = inputPhotoId;
        // A null reply, a missing result key or any other value leaves mFlagOK false and the title
        // and description unset on the event.
        JSONObject jsonResult = req.execute(inputToken, inputPhotoId, inputTitle, inputDescription);
        if (jsonResult != null) {
            if (jsonResult.has("result") == true) {
                try {
                    if (jsonResult.getString("result").equals("OK")) {
                        event.mFlagOK = true;
                        event.mDescription = inputDescription;
                        event.mTitle = inputTitle;
                    }
                } catch (Exception exc) {
                    exc.printStackTrace();
                    ExceptionReportingService.startActionReport(getApplicationContext(), this.getClass().toString(), true);
                }

            }
        }
        EventBus.getDefault().post(event);
    }


    /**
     * IntentService stops itself once every queued intent has been handled, so this log marks the
     * end of a batch of intents.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "destroyed");
    }

    /**
     * Only logs; the sampling state changes only through caught OutOfMemoryErrors, not through
     * this callback.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Log.i(TAG, "Low memory");
    }

    /**
     * Deletes a photo using credentials read from default shared preferences under remember_token
     * and id. Either value is null when not stored, and both are passed to executeDelete as they
     * are. The event is posted whatever the outcome.
     */
    private void handleActionPhotoDelete(String inputPhotoId) {
        EventPhotoDeleteFinished event = new EventPhotoDeleteFinished();
        event.mPhotoId = inputPhotoId;
        String sessionToken = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("remember_token", null);
        String userId = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("id", null);
        SolomoApiPhotoRequest photoRequest = new SolomoApiPhotoRequest();
        // The reply is inspected for a success flag and an optional message.
        JSONObject jsonResult = photoRequest.executeDelete(sessionToken, userId, inputPhotoId);

        if (jsonResult != null) {
            try {
               // Success requires the success value, read with getString, to equal "true"; a JSON
               // boolean true also reads as "true" this way.
               if (jsonResult.has("success") == true) {
                    if (jsonResult.getString("success").equals("true")) {
                        event.mFlagOK = true;
                    }
               }
               // The message is copied whether or not the delete succeeded, so listeners can show
               // the server's reason.
               if (jsonResult.has("message") == true) {
                   event.mMessage = jsonResult.getString("message");
               }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // Posted even when the reply was null, so a listener always receives one event for each
        // delete request.
        EventBus.getDefault().post(event);
    }




}
