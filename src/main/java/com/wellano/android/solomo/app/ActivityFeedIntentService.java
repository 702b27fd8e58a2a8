package com.wellano.android.solomo.app;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.Log;

import com.wellano.android.solomo.app.Events.EventActivityFeedFinished;
import com.wellano.android.solomo.app.Events.EventActivityFeedStarted;
import com.wellano.android.solomo.app.Events.EventPhotoDetailsRequestFinished;
import com.wellano.android.solomo.app.Models.ModelActivity;
import com.wellano.android.solomo.app.SolomoApi.SolomoApiDiscoverRequest;
import com.wellano.android.solomo.app.SolomoApi.SolomoApiPhotoRequest;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p/>
 */

public class ActivityFeedIntentService extends IntentService {

    /**
     * Page number used when the intent carries no page extra; the feed handler treats only page 1
     * as a refresh that replaces the saved feed.
     */
    public final static int ACTIVITY_FEED_INITIAL_PAGE = 1;
    public final static int ACTIVITY_FEED_LIMIT = 15;

    // Actions
    private static final String ACTION_GET_ACTIVITY_FEED = ".action.get_activity_feed";
    /**
     * Unlike the other keys this one has no leading dot; senders and the handler share the
     * constant, so both must change together.
     */
    private static final String ACTION_PROCESS_ACTIVITY_FEED = "action.process_activity_feed";
    private static final String ACTION_GET_PHOTO_DETAILS = ".action.get_photo_details";


    // Arguments
    private static final String EXTRA_PHOTO_ID = ".extra.photo_id";

    /**
     * Extra keys are only read back inside this service, so any string works as long as each key
     * stays unique within the intent.
     */
    private static final String EXTRA_PARAM_USER_ID = ".user_id";
    private static final String EXTRA_PARAM_TOKEN = ".extra.token";
    private static final String EXTRA_PARAM_PAGE = "extra.page";
    private static final String EXTRA_PARAM_LIMIT = "extra.limit";

    private static final String EXTRA_PARAM_FILTER = "extra.filter";
    private static final String EXTRA_RAW_FEED = ".extra.raw_feed";

    /**
     * Posts the started event before the service runs, so listeners see it even if the service
     * later fails before posting a finished event.
     */
    public static void startActionGetFeed(Context context, String inputUserID, String inputToken, int inputPage, int inputLimit, int filterType) {

        // Send event for started action
        EventActivityFeedStarted eventActivityFeedStarted = new EventActivityFeedStarted();
        EventBus.getDefault().post(eventActivityFeedStarted);

        Intent intent = new Intent(context, ActivityFeedIntentService.class);
        intent.setAction(ACTION_GET_ACTIVITY_FEED);

        intent.putExtra(EXTRA_PARAM_USER_ID, inputUserID);
        intent.putExtra(EXTRA_PARAM_TOKEN, inputToken);
        intent.putExtra(EXTRA_PARAM_PAGE, inputPage);
        intent.putExtra(EXTRA_PARAM_LIMIT, inputLimit);

        intent.putExtra(EXTRA_PARAM_FILTER,  filterType);

        context.startService(intent);
    }

    //  We're using this for global feeds, for discover mode
    public static void startActionGetFeed(Context context, int inputPage, int inputLimit, int filterType) {

        // Send event for started action
        EventActivityFeedStarted eventActivityFeedStarted = new EventActivityFeedStarted();
        EventBus.getDefault().post(eventActivityFeedStarted);

        // No user ID or token extras are set here, so both read back as null and the handler falls
        // through to the global feed request.
        Intent intent = new Intent(context, ActivityFeedIntentService.class);
        intent.setAction(ACTION_GET_ACTIVITY_FEED);

        intent.putExtra(EXTRA_PARAM_PAGE, inputPage);
        intent.putExtra(EXTRA_PARAM_LIMIT, inputLimit);

        intent.putExtra(EXTRA_PARAM_FILTER, filterType);

        context.startService(intent);
    }



    // Parses an already downloaded raw feed instead of requesting it
    public static void startActionProcessRawFeed(Context context, String rawFeed) {

        // Send event for started action
        EventActivityFeedStarted eventActivityFeedStarted = new EventActivityFeedStarted();
        EventBus.getDefault().post(eventActivityFeedStarted);

        Intent intent = new Intent(context, ActivityFeedIntentService.class);
        intent.setAction(ACTION_PROCESS_ACTIVITY_FEED);

        intent.putExtra(EXTRA_RAW_FEED, rawFeed);

        context.startService(intent);
    }

    /**
     * Posts no started event, unlike the feed actions; only the finished photo event reaches the
     * bus.
     */
    public static void startActionGetPhotoDetails(Context context, String photoID) {

        Intent intent = new Intent(context, ActivityFeedIntentService.class);
        intent.setAction(ACTION_GET_PHOTO_DETAILS);

        intent.putExtra(EXTRA_PHOTO_ID, photoID);

        context.startService(intent);
    }

    public ActivityFeedIntentService() {
        super("ActivityFeedIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A restarted IntentService can be handed a null intent, which is ignored here.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_GET_ACTIVITY_FEED.equals(action)) {
                final String userID = intent.getStringExtra(EXTRA_PARAM_USER_ID);
                final String token = intent.getStringExtra(EXTRA_PARAM_TOKEN);

                final int inputPage = intent.getIntExtra(EXTRA_PARAM_PAGE, ACTIVITY_FEED_INITIAL_PAGE);
                final int inputLimit = intent.getIntExtra(EXTRA_PARAM_LIMIT, ACTIVITY_FEED_LIMIT);

                // Filter defaults to 0 when the extra is absent and is passed to the API
                // unchanged.
                final int filterType = intent.getIntExtra(EXTRA_PARAM_FILTER,0);

                handleActionGetActivityFeed(userID, token, inputPage, inputLimit, filterType);

            } else if (ACTION_PROCESS_ACTIVITY_FEED.equals(action)) {

                final String rawFeed =  intent.getStringExtra(EXTRA_RAW_FEED);

                handleActionProcessRawActivity(rawFeed);


            } else if (ACTION_GET_PHOTO_DETAILS.equals(action)) {
                final String photoID = intent.getStringExtra(EXTRA_PHOTO_ID);
                handleActionGetPhotoDetails(photoID);
            }
        }
    }


    /**
     * The raw feed must be a JSON array; an object, null or malformed text throws and is reported
     * instead.
     */
    private void handleActionProcessRawActivity(String rawFeed) {
        EventActivityFeedFinished eventActivityFeedFinished = new EventActivityFeedFinished();
        eventActivityFeedFinished.mOKFlag = false;

        try {


            // So simply process this
            JSONArray feedObject = (JSONArray) new JSONTokener(rawFeed).nextValue();

            // Create the collection space
            eventActivityFeedFinished.mActivityFeed = new ArrayList<>();

            // Get a count of them
            int itemCount = feedObject.length();
            Log.i("Feed", "JSON " + itemCount);

            // Loop through
            for (int i=0;i<itemCount;i++) {
                // Create the model
                ModelActivity modelActivity = new ModelActivity(feedObject.getJSONObject(i));

                // Useful to dump what we got
                Log.i("Feed", "JSON " + feedObject.getJSONObject(i).toString());


                // Add this in
                eventActivityFeedFinished.mActivityFeed.add(modelActivity);
            } // Looping through the results of the request

            // Everything ran and is OK
            eventActivityFeedFinished.mOKFlag = true;
        } catch (Exception ex) {
            ex.printStackTrace();

            // Report the error
            ExceptionReportingService.startActionReport(getApplicationContext(), getClass().toString(), true);
            // The finally block still runs after this return, so the finished event is posted with
            // the OK flag false and a feed that may be null or partly filled.
            return;
        } finally { // Send the events
            // Put an event to the bus
            EventBus.getDefault().post(eventActivityFeedFinished);
        }




    }


    /**
     * Handle action get the activity feed in the provided background thread with the provided
     * parameters.
     */
    private void handleActionGetActivityFeed(String inputUserID, String inputToken, int inputPage, int inputLimit, int filterType) {

        // Runs on the IntentService worker thread, so the blocking network call here does not
        // stall the UI.
        SolomoApiDiscoverRequest solomoApiDiscoverRequest = new SolomoApiDiscoverRequest();


        EventActivityFeedFinished eventActivityFeedFinished = new EventActivityFeedFinished();
        eventActivityFeedFinished.mOKFlag = false;

        // Saved coordinates are stored as strings and fall back to fixed defaults when no location
        // was ever saved.
        try {
            // Get the location that was saved ise this
            String latitude = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("solomo.app.current_latitude", "19.3200988");
            String longitude = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("solomo.app.current_longitude", "-99.1521845");


            JSONArray jsonArrayMasterFeed = null;


            // If the token and user are empty instead get the global feed
            if (inputUserID == null && inputToken == null) {
                // Get the global feed
                jsonArrayMasterFeed = solomoApiDiscoverRequest.getActivityFeed(latitude,longitude, inputPage, inputLimit, filterType);

            } else {
                jsonArrayMasterFeed = solomoApiDiscoverRequest.getActivityFeed(inputUserID, inputToken, latitude, longitude, inputPage, inputLimit, filterType);
            } // Global vs personal feed

            // A null response posts the finished event with the OK flag still false and no feed
            // list.
            if (jsonArrayMasterFeed != null) {
                // The freshly downloaded page
                JSONArray freshDownloadedFeed = jsonArrayMasterFeed;

                eventActivityFeedFinished.mActivityFeed = new ArrayList<>();

                // The value that we'll use to find out if there was a change
                boolean noChangeFlag = true;

                // Keep track of the amount
                int itemCount = freshDownloadedFeed.length();

                // Any page after the first one is appended to the saved feed
                if (inputPage != ACTIVITY_FEED_INITIAL_PAGE ) {



                    // Get the existing value
                    String rawFeed = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("activity_feed_raw_v2", null);

                    // Check if exists
                    if (rawFeed != null) {

                        // We have a JSON blob
                        JSONArray existingFeed = new JSONArray(rawFeed);
                        // Reverse these around
                        jsonArrayMasterFeed = existingFeed;

                        // Hash set to store all the existing IDs
                        HashSet<String> existingObjectIDs = new HashSet<>();

                        // Add in the existing ones
                        int existingItemCount = jsonArrayMasterFeed.length();
                        // Items are keyed by type plus numeric ID, e.g. type "photo" and id 42
                        // give "photo42", so equal IDs of different types stay distinct.
                        for (int i=0;i<existingItemCount;i++) {
                            JSONObject existingItem = jsonArrayMasterFeed.getJSONObject(i);

                            // Get the ID
                            int id = existingItem.getInt("id");
                            String idString = String.valueOf(id);
                            // Get the type
                            String type = existingItem.getString("type");

                            // Add this into a simple string to have a unique ID
                            existingObjectIDs.add(type + idString);
                        } // Loop over existing feed elements

                        // Check for each item if it doesn't already exist
                        for (int i=0;i<itemCount;i++) {
                            // New items are appended after the saved ones, keeping the saved order
                            // first; an item missing "id" or "type" throws and aborts the whole
                            // page.
                            JSONObject modelActivityInput = freshDownloadedFeed.getJSONObject(i);

                            // Get the ID
                            int id = modelActivityInput.getInt("id");
                            String idString = String.valueOf(id);
                            // Get the type
                            String type = modelActivityInput.getString("type");

                            // Skips items already saved, so reloading the same page leaves the
                            // stored feed unchanged and reports no change.
                            if (!existingObjectIDs.contains(type + idString)) {
                                jsonArrayMasterFeed.put(modelActivityInput);
                                // Something new was added
                                noChangeFlag = false;
                            }

                        } // Loop over input feed elements







                    } else { // We're appending to it but we didn't previously have a saved state

                        // With no saved feed, the fresh page alone becomes the stored feed, and it
                        // counts as a change only if it has at least one item.
                        Log.i("Feed", "Nothing append " + freshDownloadedFeed.length());
                        // So output the difference
                        if (itemCount > 0) {
                            noChangeFlag = false;
                        }

                    }




                } else {
                    // We're here because we did a refresh
                    noChangeFlag = false;

                    // Save a flag for the time of the refresh now
                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                            .putLong("activity_feed_last_refresh_v2", System.currentTimeMillis()).commit();
                }



                // Move this into the model and to the event
                // Get a count of them
                itemCount = jsonArrayMasterFeed.length();

                // Loop through
                for (int i=0;i<itemCount;i++) {
                    // Create the model
                    ModelActivity modelActivity = new ModelActivity(jsonArrayMasterFeed.getJSONObject(i));

                    // Add this in
                    eventActivityFeedFinished.mActivityFeed.add(modelActivity);
                } // Looping through the results of the request

                // Everything ran and is OK
                eventActivityFeedFinished.mOKFlag = true;

                // Store the feed only if it changed
                if (!noChangeFlag) {
                    // Save the state and fire off the event
                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                            .putString("activity_feed_raw_v2", jsonArrayMasterFeed.toString()).commit();

                    // The full merged feed is saved, so the next page merges against everything
                    // loaded so far; page 1 always overwrites it.
                    eventActivityFeedFinished.mNoChangeFlag = false;

                } else {
                    eventActivityFeedFinished.mNoChangeFlag = true;
                }


            }
        } catch (Exception ex) {
            ex.printStackTrace();

            // Report the error
            ExceptionReportingService.startActionReport(getApplicationContext(), getClass().toString(), true);
            // As with the raw path, finally still posts the event with the OK flag false.
            return;
        } finally { // Send the events
            // Put an event to the bus
            EventBus.getDefault().post(eventActivityFeedFinished);
        }

    }

    /**
     * Handle action get photo details
     */
    private void handleActionGetPhotoDetails(String photoID) {

        // Call the web API
        SolomoApiPhotoRequest solomoApiPhotoRequest = new SolomoApiPhotoRequest();


        // Generate the event to send back
        EventPhotoDetailsRequestFinished eventPhotoDetailsRequestFinished = new EventPhotoDetailsRequestFinished();
        eventPhotoDetailsRequestFinished.mFlagOK = false;

        try {
            // Request the photo details
            JSONObject jsonObject = solomoApiPhotoRequest.executeGetDetails(photoID);

            // A null response, a missing "success" or a value other than the string "true" all
            // leave the OK flag false.
            if (jsonObject!=null) {

                // Check if it was successful
                if (jsonObject.has("success")) {
                    // Result was success
                    if (jsonObject.getString("success").equals("true")) {
                        // Parse the result
                        eventPhotoDetailsRequestFinished.mJSONPhoto = jsonObject.getJSONObject("photo");

                        // Default to false
                        eventPhotoDetailsRequestFinished.mOwnerPhotoFlag = false;
                        // See if this was the owner who uploaded
                        if (jsonObject.has("owner_submitted")) {
                            // Owner status needs the exact string "true"; any other value keeps
                            // the default of false.
                            if (jsonObject.getString("owner_submitted").equals("true")) {
                                eventPhotoDetailsRequestFinished.mOwnerPhotoFlag = true;
                            }
                        }

                        // See if the imageable is set
                        if (jsonObject.has("imageable")) {
                            // Store the JSON object
                            eventPhotoDetailsRequestFinished.mJSONImageable = jsonObject.getJSONObject("imageable");
                        }

                        // It was a success
                        eventPhotoDetailsRequestFinished.mFlagOK = true;
                    }

                }
            }


        } catch (Exception ex) {
            // Unlike the feed handlers there is no return here, so the event is posted once after
            // the catch on both paths.
            ex.printStackTrace();

            // Report the error
            ExceptionReportingService.startActionReport(getApplicationContext(), getClass().toString(), true);
        }

        // Put an event to the bus
        EventBus.getDefault().post(eventPhotoDetailsRequestFinished);

    }


}
