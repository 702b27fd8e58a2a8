package com.wellano.android.solomo.app;

import android.app.IntentService;
import android.preference.PreferenceManager;
import android.util.Log;

import com.wellano.android.solomo.app.Database.SolomoBusinessTableAdapter;
import com.wellano.android.solomo.app.Database.SolomoCategoryTableAdapter;
import com.wellano.android.solomo.app.Database.SolomoReviewTableAdapter;
import com.wellano.android.solomo.app.Database.SolomoSearchQueryTableAdapter;
import com.wellano.android.solomo.app.Events.EventBusinessPublicLobbyToggleFinished;
import com.wellano.android.solomo.app.Events.EventBusinessSearchFinished;
import com.wellano.android.solomo.app.Events.EventDealDetailsRetrieved;
import com.wellano.android.solomo.app.Events.EventEventDetailsRetrieved;
import com.wellano.android.solomo.app.Events.EventGetCategoriesFinished;
import com.wellano.android.solomo.app.Events.EventReviewDone;
import com.wellano.android.solomo.app.Models.ModelBusiness;
import com.wellano.android.solomo.app.Models.ModelCategory;
import com.wellano.android.solomo.app.Models.ModelRating;
import com.wellano.android.solomo.app.SolomoApi.SolomoApiBusinessTogglePublicChat;
import com.wellano.android.solomo.app.SolomoApi.SolomoApiCategoriesRequest;
import com.wellano.android.solomo.app.SolomoApi.SolomoApiDealRequest;
import com.wellano.android.solomo.app.SolomoApi.SolomoApiEventRequest;
import com.wellano.android.solomo.app.SolomoApi.SolomoApiReviewSetRequest;
import com.wellano.android.solomo.app.SolomoApi.SolomoApiSearchRequest;

import de.greenrobot.event.EventBus;

import org.json.JSONArray;
import org.json.JSONObject;

public class BusinessIntentService extends IntentService {

    private void handleActionTogglePublicLobby(String last_login_user_id,
                                               String sessionToken, String bizIdLong) {
        SolomoApiBusinessTogglePublicChat request = new SolomoApiBusinessTogglePublicChat();
        EventBusinessPublicLobbyToggleFinished eventFinished = new EventBusinessPublicLobbyToggleFinished();
        // Starts as failed; only a matched and saved business row in the database turns it true.
        eventFinished.mFlagOK = false;
        try {
            JSONObject jsonObject = request.execute(last_login_user_id, sessionToken, bizIdLong);
            if (jsonObject != null) {
                boolean okResult = false;
                if (jsonObject.has("success")){
                    String results = jsonObject.getString("success");
                    // Success is compared as the string "true", so a reply that lacks the flag or
                    // carries anything else is taken as a failure.
                    if (results.equals("true")) {
                        okResult = true;
                    }
                }
                if (okResult){
                    //check contents
                    JSONObject jsonBusiness = jsonObject.getJSONObject("business");
                    String crosscheckId = jsonBusiness.getString("id");
                    // The server's reply is applied only when it echoes back the same business id
                    // that was sent, so a reply for another business never overwrites this row.
                    if (crosscheckId.equals(bizIdLong)) {
                        //okay, ready to save
                        String chatStreamId = jsonBusiness.getString("chat_stream_id");
                        String lobbyStatus = jsonBusiness.getString("public_lobby");
                        int lobbyIntStatus = 0;
                        eventFinished.mChatEnabledFlag = false;
                        // Any public_lobby value other than the string "true" is stored as 0 and
                        // reported as chat disabled.
                        if (lobbyStatus.equals("true")){
                            lobbyIntStatus = 1;
                            eventFinished.mChatEnabledFlag = true;
                        }
                        //update database
                        SolomoBusinessTableAdapter solomoBusinessTableAdapter = new SolomoBusinessTableAdapter(getApplicationContext());
                        // Long.valueOf throws on a non-numeric id, and the catch reports it. A
                        // missing row leaves mFlagOK false even though the server accepted the
                        // toggle.
                        SolomoBusinessTableAdapter.BusinessCursor bc = solomoBusinessTableAdapter.queryBusiness(Long.valueOf(bizIdLong));
                        if (bc != null) {
                            if (bc.getCount() > 0) {
                                bc.moveToFirst();
                                ModelBusiness mb = bc.getModelBusiness();
                                mb.setPublicLobbyFlag(lobbyIntStatus);
                                mb.setChatStreamId(chatStreamId);
                                // Rows are matched on the mi_id column, using the id read back
                                // from the stored model.
                                solomoBusinessTableAdapter.updateBusiness("mi_id", mb.getMiId(), mb);
                                eventFinished.mFlagOK = true;
                            }
                            bc.close();
                        }
               }

                }
            }
        } catch (Exception error){
            error.printStackTrace();
            ExceptionReportingService.startActionReport(getApplicationContext(), getClass().toString(), true);
        } finally {
            // Posted from finally, so the listener hears back even when parsing or the database
            // step throws.
            EventBus.getDefault().post(eventFinished);
        }
    }

    private void handleActionReviewRequest(String businessReviewedId,
                                           String review, int rating) {
        SolomoApiReviewSetRequest reviewSetRequest = new SolomoApiReviewSetRequest();
        EventReviewDone eventReviewDone = new EventReviewDone();
        eventReviewDone.mRating = rating;
        eventReviewDone.mReview = review;
        eventReviewDone.mReviewSubjectId = businessReviewedId;
        eventReviewDone.mReviewSubjectType = "Business";
        //get token and user id
        String sessionToken = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("remember_token", null);
        String last_login_user_id = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("id", null);
        eventReviewDone.flagOK = false;
        // Without both a stored token and a user id, no request is made and a failure event is
        // posted right away.
        if ((sessionToken != null) && (last_login_user_id != null)){
            JSONObject jsonObject = reviewSetRequest.execute(last_login_user_id, sessionToken, businessReviewedId, eventReviewDone.mReviewSubjectType, review, String.valueOf(rating));
            if (jsonObject == null){
                EventBus.getDefault().post(eventReviewDone);
            } else {
                //check for an error
                String JSON_KEY_RATING_ID = "id";
                String PAYLOAD_REVIEW_KEY = "rating_saved";
                if (jsonObject.has("result")){
                    try {
                        String result = jsonObject.getString("result");
                        if (result.equals("OK")){
                            if (jsonObject.has(PAYLOAD_REVIEW_KEY)){
                                //in this interval save rating info to database and notify the ui
                                JSONObject jsonSaved = jsonObject.getJSONObject(PAYLOAD_REVIEW_KEY);
                                SolomoReviewTableAdapter srta = new SolomoReviewTableAdapter(getApplicationContext());
                                // The lookup is by user only, not by reviewed subject. Any stored
                                // review by this user is the one that gets overwritten here.
                                SolomoReviewTableAdapter.ReviewCursor rc = srta.queryReviewByUser(last_login_user_id);
                                if (rc != null){
                                    ModelRating ratingLocalCopy;
                                    if (rc.getCount() > 0){
                                        rc.moveToFirst();
                                        ratingLocalCopy = rc.getRating();
                                        //review already existed. let's update contents
                                        ratingLocalCopy.setReviewId(jsonSaved.getString(JSON_KEY_RATING_ID));
                                        String score = jsonSaved.getString("score");
                                        String review_text = jsonSaved.getString("review_text");
                                        // Integer.valueOf throws on a score that is not a plain
                                        // integer. The catch below then reports it, and the event
                                        // goes out with flagOK still false.
                                        ratingLocalCopy.setRatingValue(Integer.valueOf(score));
                                        ratingLocalCopy.setReviewText(review_text);
                                        // The id is reset to zero before the update. What
                                        // updateReview does with a zero id is decided inside the
                                        // adapter.
                                        ratingLocalCopy.setId(0L);
                                        //update
                                        if (!srta.updateReview(ratingLocalCopy)){
                                            Log.i("BusinessFeedService", "failed to update review");
                                        }
                                    } else {
                                        ratingLocalCopy = new ModelRating();
                                        ratingLocalCopy.setReviewId(jsonSaved.getString(JSON_KEY_RATING_ID));
                                        ratingLocalCopy.setReviewableId(eventReviewDone.mReviewSubjectId);
                                        ratingLocalCopy.setReviewableType(eventReviewDone.mReviewSubjectType);
                                        ratingLocalCopy.setRatingValue(eventReviewDone.mRating);
                                        ratingLocalCopy.setReviewText(eventReviewDone.mReview);
                                        ratingLocalCopy.setUserId(last_login_user_id);
                                        // A new local review takes its name and photo from the
                                        // stored preferences and may hold null when either is
                                        // unset.
                                        String userName = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("username", null);
                                        String userProfile = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("profile_photo", null);
                                        ratingLocalCopy.setUserName(userName);
                                        ratingLocalCopy.setUserProfile(userProfile);
                                        srta.insertReview(ratingLocalCopy);
                                    }
                                    rc.close();
                                    //now make sure the business has it too
                                    SolomoBusinessTableAdapter sbta = new SolomoBusinessTableAdapter(getApplicationContext());
                                    SolomoBusinessTableAdapter.BusinessCursor businessCursor = sbta.queryBusiness(Long.valueOf(businessReviewedId));
                                    boolean updateBusinessFlag = false;
                                    if (businessCursor != null){
                                        // The cursor is moved without checking its count. When no
                                        // row matches, getModelBusiness decides what comes back,
                                        // and a null skips the ratings update.
                                        businessCursor.moveToFirst();
                                        ModelBusiness modelBusinessToUpdate = businessCursor.getModelBusiness();
                                        if (modelBusinessToUpdate != null){
                                            //check for previous existing ratings
                                            String bizRatings = modelBusinessToUpdate.getRatings();
                                            // A business with no stored ratings string is left as
                                            // it is; the saved rating goes only into the review
                                            // table.
                                            if (bizRatings != null){
                                                JSONArray arrayRatings = new JSONArray(bizRatings);
                                                int bizRatingsCount = arrayRatings.length();
                                                int bizRatingsIndex;
                                                int replaceIndex = -1;
                                                for (bizRatingsIndex=0; bizRatingsIndex < bizRatingsCount; bizRatingsIndex++){
                                                    JSONObject jsonRating = arrayRatings.getJSONObject(bizRatingsIndex);
                                                    String jsonRatingId = jsonRating.getString(JSON_KEY_RATING_ID);
                                                    if (jsonRatingId.equals(ratingLocalCopy.getReviewId())){
                                                        replaceIndex = bizRatingsIndex;
                                                        break;
                                                    }
                                                }
                                                // When the array already holds an entry with the
                                                // saved rating's id, it is rebuilt without that
                                                // entry; the server copy is then appended at the
                                                // end. For example, ids [a, b, c] with b saved again
                                                // become [a, c, b].
                                                if (replaceIndex != -1){
                                                    //drop the earlier copy of this rating
                                                    JSONArray arrayNew = new JSONArray();
                                                    int idx;
                                                    for (idx=0; idx<bizRatingsCount; idx++){
                                                        if (idx != replaceIndex) {
                                                            arrayNew.put(arrayRatings.getJSONObject(idx));
                                                        }
                                                    }
                                                    arrayRatings = arrayNew;
                                                }

                                                // This append runs whether or not an earlier copy
                                                // was found, so a first rating for this business
                                                // just grows the array by one.
                                                arrayRatings.put(jsonSaved);
                                                modelBusinessToUpdate.setRatings(arrayRatings.toString());
                                                updateBusinessFlag = true;
                                            }
                                        }
                                        // The cursor is closed before the update, and the update
                                        // uses the model that was already read into memory.
                                        businessCursor.close();
                                        if (updateBusinessFlag){
                                            sbta.updateBusiness("mi_id", modelBusinessToUpdate.getMiId(), modelBusinessToUpdate);
                                        }
                                    }
                                }

                            }
                            // Success is set even when "rating_saved" is missing or the review
                            // cursor is null, because the server already answered "OK".
                            eventReviewDone.flagOK = true;
                        }
                    } catch (Exception error){
                        error.printStackTrace();
                        ExceptionReportingService.startActionReport(getApplicationContext(), getClass().toString(), true);
                    }
                    // Every path through this method posts the event exactly once, so a listener
                    // always gets an answer, failures included.
                    EventBus.getDefault().post(eventReviewDone);
                } else {
                    EventBus.getDefault().post(eventReviewDone);
                }
            }
        } else {
            EventBus.getDefault().post(eventReviewDone);
        }
	}

    private void handleActionProductReviewRequest(String productReviewedId,
                                                  String review, int rating) {
        SolomoApiReviewSetRequest reviewSetRequest = new SolomoApiReviewSetRequest();
        EventReviewDone eventReviewDone = new EventReviewDone();
        eventReviewDone.mRating = rating;
        eventReviewDone.mReview = review;
        eventReviewDone.mReviewSubjectId = productReviewedId;
        eventReviewDone.mReviewSubjectType = "Product";
        //get token and user id
        String sessionToken = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("remember_token", null);
        String last_login_user_id = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("id", null);
        eventReviewDone.flagOK = false;
        // The same login check as for business reviews applies here: without a token and user id,
        // no request is sent.
        if ((sessionToken != null) && (last_login_user_id != null)){
            JSONObject jsonObject = reviewSetRequest.execute(last_login_user_id, sessionToken, productReviewedId, eventReviewDone.mReviewSubjectType, review, String.valueOf(rating));
            if (jsonObject == null){
                EventBus.getDefault().post(eventReviewDone);
            } else {
                //check for an error
                String JSON_KEY_RATING_ID = "id";
                String PAYLOAD_REVIEW_KEY = "rating_saved";
                if (jsonObject.has("result")){
                    try {
                        String result = jsonObject.getString("result");
                        if (result.equals("OK")){
                            if (jsonObject.has(PAYLOAD_REVIEW_KEY)){
                                //in this interval save rating info to database and notify the ui
                                JSONObject jsonSaved = jsonObject.getJSONObject(PAYLOAD_REVIEW_KEY);
                                SolomoReviewTableAdapter srta = new SolomoReviewTableAdapter(getApplicationContext());
                                // Only the review table is touched for products. No business row
                                // is updated with the rating.
                                SolomoReviewTableAdapter.ReviewCursor rc = srta.queryReviewByUser(last_login_user_id);
                                if (rc != null){
                                    ModelRating ratingLocalCopy;
                                    if (rc.getCount() > 0){
                                        rc.moveToFirst();
                                        ratingLocalCopy = rc.getRating();
                                        //review already existed. let's update contents
                                        ratingLocalCopy.setReviewId(jsonSaved.getString(JSON_KEY_RATING_ID));
                                        String score = jsonSaved.getString("score");
                                        String review_text = jsonSaved.getString("review_text");
                                        ratingLocalCopy.setRatingValue(Integer.valueOf(score));
                                        ratingLocalCopy.setReviewText(review_text);
                                        ratingLocalCopy.setId(0L);
                                        //update
                                        if (!srta.updateReview(ratingLocalCopy)){
                                            Log.i("BusinessFeedService", "failed to update review");
                                        }
                                    } else {
                                        ratingLocalCopy = new ModelRating();
                                        ratingLocalCopy.setReviewId(jsonSaved.getString(JSON_KEY_RATING_ID));
                                        ratingLocalCopy.setReviewableId(eventReviewDone.mReviewSubjectId);
                                        ratingLocalCopy.setReviewableType(eventReviewDone.mReviewSubjectType);
                                        ratingLocalCopy.setRatingValue(eventReviewDone.mRating);
                                        ratingLocalCopy.setReviewText(eventReviewDone.mReview);
                                        ratingLocalCopy.setUserId(last_login_user_id);
                                        String userName = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("username", null);
                                        String userProfile = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("profile_photo", null);
                                        ratingLocalCopy.setUserName(userName);
                                        ratingLocalCopy.setUserProfile(userProfile);
                                        srta.insertReview(ratingLocalCopy);
                                    }
                                    rc.close();
                                }

                            }
                            // As in the business variant, success depends only on the server's
                            // "OK" result and not on the local save.
                            eventReviewDone.flagOK = true;
                        }
                    } catch (Exception error){
                        error.printStackTrace();
                        ExceptionReportingService.startActionReport(getApplicationContext(), getClass().toString(), true);
                    }
                    EventBus.getDefault().post(eventReviewDone);
                } else {
                    EventBus.getDefault().post(eventReviewDone);
                }
            }
        } else {
            EventBus.getDefault().post(eventReviewDone);
        }
    }

    private void handleActionBusinessSearchRequest(String[] searchTerms,
                                                   String latitude, String longitude, int radiusType,
                                                   int starterCode, boolean flagFeatured, String sortOrder, boolean userExecuted,
                                                   String callerName) {
        SolomoApiSearchRequest miFeed = new SolomoApiSearchRequest();
        if (searchTerms != null){
            if (searchTerms.length > 0){
                // Only the first search term is recorded as the started search. A null or empty
                // array skips this step.
                SolomoSearchQueryTableAdapter solomoSearchQueryTableAdapter = new SolomoSearchQueryTableAdapter(getApplicationContext());
                solomoSearchQueryTableAdapter.startSearchFor(searchTerms[0]);
            }
        }
        String radius = null;
        // Radius codes 1 to 5 map to the radius strings 0.3, 1, 3, 5 and 25. Any other code leaves
        // radius null and passes null to the search request.
        switch (radiusType) {
            case 1:
                radius = "0.3";
                break;
            case 2:
                radius = "1";
                break;
            case 3:
                radius = "3";
                break;
            case 4:
                radius = "5";
                break;
            case 5:
                radius = "25";
                break;
            default:
                break;
        }
        //get token
        String sessionToken = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("remember_token", null);
        // This overload reads the user id from "last_login_user_id", while the review handlers
        // read it from "id".
        String last_login_user_id = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("last_login_user_id", null);
        //fall back to test defaults when no session is stored
        if (sessionToken == null || last_login_user_id == null){
            sessionToken = "YOUR_SESSION_TOKEN";
            last_login_user_id = "2098";
        }
        JSONObject jsonResult = miFeed.executeBizSearch(searchTerms, sessionToken, last_login_user_id, latitude, longitude, flagFeatured, radius, starterCode, sortOrder, userExecuted);
        EventBusinessSearchFinished es = new EventBusinessSearchFinished();
        es.mSearchTerms = searchTerms;
        es.mFlagOK = false;
        es.mStarterCode = starterCode;
        es.mClass = callerName;
        if (jsonResult == null){
            EventBus.getDefault().post(es);
        } else {
            SolomoBusinessTableAdapter sbta = new SolomoBusinessTableAdapter(getApplicationContext());
            try{
                double seconds = 0;
                if (jsonResult.has("search_time")){
                    // Double.valueOf and Integer.valueOf throw on non-numeric strings. The catch
                    // then posts the event with mFlagOK false.
                    seconds = Double.valueOf(jsonResult.getString("search_time"));
                }
                int total_count = 0;
                if (jsonResult.has("total_count")){
                    total_count = Integer.valueOf(jsonResult.getString("total_count"));
                }
                // getJSONArray throws when "businesses" is absent, so a reply without it ends up
                // in the catch and reports an exception.
                JSONArray businessArray = jsonResult.getJSONArray("businesses");
                es.mFlagOK = false;
                if (businessArray != null){
                    // searchTerms[0] is read without the null and length checks used above. A null
                    // or empty array throws here, and the catch reports it with mFlagOK still
                    // false.
                    es.mBusinesses = sbta.saveSearchBusinesses(businessArray, searchTerms[0]);
                    es.mFlagOK = true;
                    // search_time is read as seconds and stored as milliseconds. For example,
                    // "0.25" becomes 250.
                    es.mServerTime = (long)(seconds * 1000);
                    es.mTotalMatches = total_count;
                }
            } catch (Exception error){
                error.printStackTrace();
                ExceptionReportingService.startActionReport(getApplicationContext(), getClass().toString(), true);
            }
            EventBus.getDefault().post(es);
        }
    }

    /**
     * This overload takes a result count in place of the userExecuted flag and passes it straight
     * on to executeBizSearch.
     */
    private void handleActionBusinessSearchRequest(String[] searchTerms,
                                                   String latitude, String longitude, int radiusType,
                                                   int sourceCode, boolean flagFeatured, String sortOrder, int results,
                                                   String callerName) {
        SolomoApiSearchRequest miFeed = new SolomoApiSearchRequest();
        if (searchTerms != null){
            if (searchTerms.length > 0){
                SolomoSearchQueryTableAdapter solomoSearchQueryTableAdapter = new SolomoSearchQueryTableAdapter(getApplicationContext());
                solomoSearchQueryTableAdapter.startSearchFor(searchTerms[0]);
            }
        }
        String radius = null;
        switch (radiusType) {
            case 1:
                radius = "0.3";
                break;
            case 2:
                radius = "1";
                break;
            case 3:
                radius = "3";
                break;
            case 4:
                radius = "5";
                break;
            case 5:
                radius = "25";
                break;
            default:
                break;
        }
        //get token
        String sessionToken = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("remember_token", null);
        String last_login_user_id = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("last_login_user_id", null);
        //fall back to test defaults when no session is stored
        if (sessionToken == null || last_login_user_id == null){
            sessionToken = "YOUR_SESSION_TOKEN";
            last_login_user_id = "2098";
        }
        JSONObject jsonResult = miFeed.executeBizSearch(searchTerms, sessionToken, last_login_user_id, latitude, longitude, flagFeatured, radius, sourceCode, sortOrder, results);
        EventBusinessSearchFinished es = new EventBusinessSearchFinished();
        es.mSearchTerms = searchTerms;
        es.mFlagOK = false;
        es.mStarterCode = sourceCode;
        es.mClass = callerName;
        if (jsonResult == null){
            EventBus.getDefault().post(es);
        } else {
            SolomoBusinessTableAdapter sbta = new SolomoBusinessTableAdapter(getApplicationContext());
            try{
                double seconds = 0;
                if (jsonResult.has("search_time")){
                    seconds = Double.valueOf(jsonResult.getString("search_time"));
                }
                int total_count = 0;
                if (jsonResult.has("total_count")){
                    total_count = Integer.valueOf(jsonResult.getString("total_count"));
                }
                // This overload first checks for "businesses". A reply without it posts a plain
                // failure and reports no exception.
                if (jsonResult.has("businesses")) {
                    JSONArray businessArray = jsonResult.getJSONArray("businesses");
                    es.mFlagOK = false;
                    if (businessArray != null) {
                        es.mBusinesses = sbta.saveSearchBusinesses(businessArray, searchTerms[0]);
                        es.mFlagOK = true;
                        es.mServerTime = (long) (seconds * 1000);
                        es.mTotalMatches = total_count;
                    }
                }
            } catch (Exception error){
                error.printStackTrace();
                ExceptionReportingService.startActionReport(getApplicationContext(), getClass().toString(), true);
            }
            EventBus.getDefault().post(es);
        }
    }

    private void handleActionCategoriesRequest(String last_login_user_id,
                                               String sessionToken) {
        SolomoCategoryTableAdapter scta = new SolomoCategoryTableAdapter(getApplicationContext());
        SolomoCategoryTableAdapter.CategoryCursor cursorCategory = scta.queryCategoriesExist();
        EventGetCategoriesFinished eventGetCategoriesFinished = new EventGetCategoriesFinished();
        //seed default categories when none are stored yet
        if (cursorCategory.getCount() < 1){
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("name", "Hoteles");
                jsonObject.put("search", "Hoteles");
                jsonObject.put("img", "https://cdn.example/assets/images/mi-icon-256.png");
                ModelCategory mc = new ModelCategory(jsonObject);
                scta.insertCategory(mc);

                JSONObject jsonObject1 = new JSONObject();
                jsonObject1.put("name", "Cantinas");
                jsonObject1.put("search", "Cantinas");
                jsonObject1.put("img", "https://cdn.example/assets/images/mi-icon-256.png");
                ModelCategory mc1 = new ModelCategory(jsonObject1);
                scta.insertCategory(mc1);
            } catch (Exception error){
                // A failed seed is only printed and not reported, and the server request still
                // goes ahead.
                error.printStackTrace();
            }
        }
        cursorCategory.close();
        SolomoApiCategoriesRequest request = new SolomoApiCategoriesRequest();
        try {
            JSONObject jsonObject = request.execute(last_login_user_id, sessionToken);
            if (jsonObject != null){
                if (jsonObject.has("result")) {
                    String result = jsonObject.getString("result");
                    if (result.equals("OK")) {
                        JSONArray arrayCats = jsonObject.getJSONArray("categories");
                        int count = arrayCats.length();
                        if (count > 0) {
                            // The stored categories are cleared only when the server sends at
                            // least one, so an empty list from the server keeps what is already
                            // there.
                            scta.clear();
                            int index;
                            for (index = 0; index < count; index++) {
                                ModelCategory mc = new ModelCategory(arrayCats.getJSONObject(index));
                                scta.insertCategory(mc);
                            }
                        }
                        //get locations cache suggestions
                        JSONArray arraySuggestion = jsonObject.getJSONArray("autocomplete");
                        String downloadedSuggestions = arraySuggestion.toString();
                        String oldSuggestions = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("autocomplete_locations", null);
                        // Preferences are written only when the downloaded list differs from the
                        // stored one, which avoids a commit for every unchanged refresh.
                        if (oldSuggestions == null || !oldSuggestions.equals(downloadedSuggestions)){
                            //new set must replace old one
                            PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("autocomplete_locations", downloadedSuggestions).commit();
                        }
                    }
                }
            }
        } catch (Exception error){
            error.printStackTrace();
            ExceptionReportingService.startActionReport(getApplicationContext(), getClass().toString(), true);
        }
        // This event carries no result flag, so listeners learn only that the refresh ended, not
        // whether it worked.
        EventBus.getDefault().post(eventGetCategoriesFinished);
	}

    private void handleActionDealDetailsRequest(String last_login_user_id,
            String sessionToken, String dealId) {
        SolomoApiDealRequest request = new SolomoApiDealRequest();
        EventDealDetailsRetrieved event = new EventDealDetailsRetrieved();
        event.mFlagOK = false;
        // There is no catch here. A runtime error still posts the event through finally, and then
        // propagates out of the handler.
        try{
            JSONObject jsonObject = request.executeGetDetails(last_login_user_id, sessionToken, dealId);
            if (jsonObject != null){
                // Any non-null reply counts as success. Its contents are handed to listeners
                // unchecked inside mPayload.
                event.mFlagOK = true;
                event.mPayload = jsonObject;
            }
        } finally {
            EventBus.getDefault().post(event);
        }
    }

    private void handleActionEventDetailsRequest(String last_login_user_id,
                                               String sessionToken, String eventId) {
        SolomoApiEventRequest request = new SolomoApiEventRequest();
        EventEventDetailsRetrieved event = new EventEventDetailsRetrieved();
        event.mFlagOK = false;
        // This works the same way as the deal request: a non-null reply means success and the
        // event is always posted.
        try{
            JSONObject jsonObject = request.executeGetDetails(last_login_user_id, sessionToken, eventId);
            if (jsonObject != null){
                event.mFlagOK = true;
                event.mPayload = jsonObject;
            }
        } finally {
            EventBus.getDefault().post(event);
        }
    }

}
