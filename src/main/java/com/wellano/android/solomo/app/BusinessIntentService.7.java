package com.wellano.android.solomo.app;

import android.app.IntentService;
import android.preference.PreferenceManager;
import android.util.Log;

import com.wellano.android.solomo.app.Database.SolomoBusinessTableAdapter;
import com.wellano.android.solomo.app.Events.EventBusinessClaimFinished;
import com.wellano.android.solomo.app.Events.EventDealSearchFinished;
import com.wellano.android.solomo.app.Events.EventEventSearchFinished;
import com.wellano.android.solomo.app.Events.EventEventsSearchFinished;
import com.wellano.android.solomo.app.Events.EventExperienceBlogFinished;
import com.wellano.android.solomo.app.Events.EventExperienceDetailsFinished;
import com.wellano.android.solomo.app.Events.EventExperienceListFinished;
import com.wellano.android.solomo.app.Events.EventExperienceSearchFinished;
import com.wellano.android.solomo.app.Events.EventGetCuratedListsFinished;
import com.wellano.android.solomo.app.Events.EventLikeObjectFinished;
import com.wellano.android.solomo.app.Events.EventProductSearchFinished;
import com.wellano.android.solomo.app.Models.ExperienceBlog;
import com.wellano.android.solomo.app.Models.ModelBusiness;
import com.wellano.android.solomo.app.Models.ModelExperience;
import com.wellano.android.solomo.app.Models.ModelExperienceCategory;
import com.wellano.android.solomo.app.SolomoApi.SolomoApiBusinessCustomerCreate;
import com.wellano.android.solomo.app.SolomoApi.SolomoApiBusinessCustomerDelete;
import com.wellano.android.solomo.app.SolomoApi.SolomoApiBusinessCustomerGetList;
import com.wellano.android.solomo.app.SolomoApi.SolomoApiBusinessCustomerUpdate;
import com.wellano.android.solomo.app.SolomoApi.SolomoApiBusinessRequest;
import com.wellano.android.solomo.app.SolomoApi.SolomoApiDiscoverRequest;
import com.wellano.android.solomo.app.SolomoApi.SolomoApiEventSearch;
import com.wellano.android.solomo.app.SolomoApi.SolomoApiExperienceList;
import com.wellano.android.solomo.app.SolomoApi.SolomoApiExperienceRequest;
import com.wellano.android.solomo.app.SolomoApi.SolomoApiGetEmployeeListRequest;
import com.wellano.android.solomo.app.SolomoApi.SolomoApiLikeObjectRequest;
import com.wellano.android.solomo.app.SolomoApi.SolomoApiProductSearch;
import com.wellano.android.solomo.app.SolomoApi.SolomoApiSearchRequest;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class BusinessIntentService extends IntentService {





    /**
     * Handle action Like in the provided background thread with the provided
     * parameters.
     */
    private void handleActionLike(String mi_user_id, String mi_token, String chat_user_id, String chat_user_type, String object_id, String object_type) {
        // The object id and type are copied into the event before the request, so listeners can
        // match the reply to the object even when the call fails.
        EventLikeObjectFinished event = new EventLikeObjectFinished();
        event.mObjectId = object_id;
        event.mObjectType = object_type;
        event.mFlagOK = false;

        try {

            //Define a new HTTP Request
            SolomoApiLikeObjectRequest request = new SolomoApiLikeObjectRequest();

            //Get Result
            JSONObject jsonResult = request.execute(mi_token,mi_user_id,chat_user_id,chat_user_type,object_id,object_type);

            if(jsonResult!=null){
                if(jsonResult.has("success")){
                    //Notify UI Thread
                    if(jsonResult.getString("success").equals("true")){
                        event.mFlagOK = true;
                        if(jsonResult.has("likes")){
                            String like_count = jsonResult.getString("likes");
                            event.mLikeCount = like_count;
                        }
                    }
                }
            }

        } catch (Exception exc) {
            exc.printStackTrace();

            // Failures are both printed and sent to the reporting service, and the event below is
            // still posted.
            ExceptionReportingService
                    .startActionReport(getApplicationContext(),
                            this.getClass().toString(), true);
        }
        // The event is posted on every path, including failures, so the UI is always told that the
        // request has ended.
        EventBus.getDefault().post(event);
    }


    private void handleActionGetEmployeeList(String business_id){
        // Both values are read from the default preferences and may be null when no user has
        // signed in.
        String remember_token = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("remember_token", null);
        String mi_user_id = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("id",null);
        SolomoApiGetEmployeeListRequest solomoApiGetEmployeeListRequest = new SolomoApiGetEmployeeListRequest();
        JSONObject jsonObject = solomoApiGetEmployeeListRequest.execute(mi_user_id,remember_token,business_id);
        if(jsonObject!=null){
            // The response is only logged. No event is posted for the employee list.
            Log.i("temp",jsonObject.toString());
        }
    }


    /**
     * Handle action Search in the provided background thread with the provided
     * parameters.
     */
    private void handleActionEventSearch(String query, String mi_token, String mi_user_id,String latitude,String longitude) {

        EventEventSearchFinished eventEventSearchFinished = new EventEventSearchFinished();
        try {

            //Define a new HTTP Request
            SolomoApiSearchRequest request = new SolomoApiSearchRequest();

            //Get Result
            JSONObject jsonResult = request.executeEventSearch(mi_token,mi_user_id, query,latitude,longitude);

            if(jsonResult!=null){
                eventEventSearchFinished.mFlagOK = true;
                //Define a new array
                JSONArray auxResult = null;
                //Place all events in array
                auxResult = jsonResult.getJSONObject("search_results").getJSONArray("events");

                //Join the inner event objects into one JSON array string
                String objetoEventosGlobal_aux = "";
                // Each array entry wraps its event under an "event" key; only the inner object is
                // kept, so the stored array holds bare events. For two entries A and B the string
                // grows as "[A" then "[A,B", and the closing bracket gives "[A,B]".
                for(int i=0;i<auxResult.length();i++){
                    JSONObject obj = auxResult.getJSONObject(i);
                    JSONObject evento = obj.getJSONObject("event");

                    //Just to stored as a whole
                    if(i!=0){
                        objetoEventosGlobal_aux = objetoEventosGlobal_aux+","+evento.toString();
                    }else{
                        objetoEventosGlobal_aux = objetoEventosGlobal_aux +"["+evento.toString();
                    }

                }

                //Open the array when there were no events
                if(auxResult.length()==0){
                    objetoEventosGlobal_aux = "[";
                }

                //Add last bracket
                    objetoEventosGlobal_aux = objetoEventosGlobal_aux +"]";


                //Parse the string back into a JSON array
                JSONArray arrayResult = new JSONArray(objetoEventosGlobal_aux);
                eventEventSearchFinished.mList = arrayResult;

                eventEventSearchFinished.mFlagOK = true;
                //Store this result as default for the event search
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("last_event_search_v1",objetoEventosGlobal_aux).putString("last_event_search_query_v1",query).commit();
            }

        } catch (Exception exc) {
            exc.printStackTrace();

            ExceptionReportingService
                    .startActionReport(getApplicationContext(),
                            this.getClass().toString(), true);
        }

        EventBus.getDefault().post(eventEventSearchFinished);
    }


    /**
     * To search for deals
     */
    private void handleActionDealSearch(String query, String mi_token, String mi_user_id,String latitude,String longitude) {

        EventDealSearchFinished eventDealSearchFinished = new EventDealSearchFinished();
        try {

            //Define a new HTTP Request
            SolomoApiSearchRequest request = new SolomoApiSearchRequest();

            //Get Result
            JSONObject jsonResult = request.executeDealSearch(mi_token,mi_user_id, query,latitude,longitude);

            // The deals come back as a string holding a JSON array, not as an array. That string
            // is parsed here and cached unchanged.
            if(jsonResult!=null){
                //Get the deals as a string
                String rawResult = jsonResult.getString("search_results_v2");

                //Parse the string into a JSON array
                JSONArray arrayResult = new JSONArray(rawResult);
                // The flag is set only after the string has parsed. A malformed string therefore
                // leaves the event marked as failed.
                eventDealSearchFinished.mFlagOK = true;
                eventDealSearchFinished.mList = arrayResult;

                //Store this result as default for the deal search
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("last_deal_search_v1",rawResult).putString("last_deal_search_query_v1",query).commit();
            }

        } catch (Exception exc) {
            exc.printStackTrace();

            ExceptionReportingService
                    .startActionReport(getApplicationContext(),
                            this.getClass().toString(), true);
        }

        EventBus.getDefault().post(eventDealSearchFinished);
    }

    /**
     * Fetches the curated lists and stores their businesses in the local database
     */
    private void handleActionGetCuratedList(String mi_token, String mi_user_id,String latitude,String longitude) {

        EventGetCuratedListsFinished eventGetCuratedListsFinished = new EventGetCuratedListsFinished();
        eventGetCuratedListsFinished.mFlagOK = false;

        //Define the request
        SolomoApiDiscoverRequest solomoApiDiscoverRequest = new SolomoApiDiscoverRequest();
        JSONObject jsonReturn;
        // The anonymous variant is used only when both the user id and the token are null. If just
        // one of them is null, the signed-in variant is called with that null value.
        if(mi_user_id==null&&mi_token==null){
            jsonReturn = solomoApiDiscoverRequest.getCuratedLists(latitude,longitude);
        }else{
            jsonReturn = solomoApiDiscoverRequest.getCuratedLists(mi_user_id,mi_token,latitude,longitude);
        }
        try {


            if(jsonReturn!=null&&jsonReturn.has("lists")){
                //Get the lists
                eventGetCuratedListsFinished.mLists = jsonReturn.getJSONArray("lists");
                eventGetCuratedListsFinished.mFlagOK = true;
                // The raw lists are cached before the businesses are written, so the cached blob
                // is kept even if a later business entry fails to parse.
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("curated_lists_blob_v2",eventGetCuratedListsFinished.mLists.toString()).commit();

                SolomoBusinessTableAdapter solomoBusinessTableAdapter;
                solomoBusinessTableAdapter = new SolomoBusinessTableAdapter(getApplicationContext());
                //Traverse
                int dim = eventGetCuratedListsFinished.mLists.length();
                // Every business of every list goes into the local table. A business that appears
                // in several lists is passed to insertBusiness once per appearance.
                for(int i =0;i<dim;i++){
                    //Get Current list object
                    JSONObject jsonListEntity = eventGetCuratedListsFinished.mLists.getJSONObject(i);
                    //Extract the array of businesses
                    JSONArray arrayBusinesses = jsonListEntity.getJSONArray("businesses");
                    //Traverse though each business in this current list and store as sqlite in db
                    int bizDim = arrayBusinesses.length();
                    for(int k = 0;k<bizDim;k++){
                        //Get the business
                        JSONObject jsonBizEntity = arrayBusinesses.getJSONObject(k);
                        //Get mapped json object
                        JSONObject innerBusinessObject = jsonBizEntity.getJSONObject("biz_v2");
                        //Model the object
                        ModelBusiness mb = new ModelBusiness(innerBusinessObject);
                        //Store in DB
                        solomoBusinessTableAdapter.insertBusiness(mb);
                    }

                }
                //End of storing in sqlite
            }

        } catch (Exception e) {
            e.printStackTrace();
        }


        //Post event
        EventBus.getDefault().post(eventGetCuratedListsFinished);
    }


    /**
     * Attempts to claim for business
     */
    private void handleActionClaimBusiness(String mi_user_id,String remember_token,String business_id){

        //Define api request
        SolomoApiBusinessRequest businessRequest = new SolomoApiBusinessRequest();
        //Define output event
        EventBusinessClaimFinished eventBusinessClaimFinished = new EventBusinessClaimFinished();

        //execute api call
        JSONObject result = businessRequest.executeClaim(mi_user_id,remember_token,business_id);

        // A missing "result" field and any value other than "OK" both leave the claim marked as
        // failed.
        if(result!=null&&result.has("result")){
            try {
                if(result.getString("result").equals("OK")){
                    // The description is optional, and a successful claim may come back without
                    // one.
                    if(result.has("description")){
                        String description = result.getString("description");
                        eventBusinessClaimFinished.mDescription = description;
                    }
                    eventBusinessClaimFinished.mFlagOK = true;

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The claim outcome is always posted, whether it succeeded or failed.
        EventBus.getDefault().post(eventBusinessClaimFinished);
    }

    /**
     * Handles fetching a list customers for a given business/company
     */
    private void handleActionCustomerListGet(String business_id){
        //Get Session data
        String remember_token = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("remember_token",null);

        //Declarations
        SolomoApiBusinessCustomerGetList httpRequest;
        JSONObject result;

        //Init
        httpRequest = new SolomoApiBusinessCustomerGetList();

        //Get json data
        result = httpRequest.execute(business_id,remember_token);

        // The customer list response is checked but produces no event and no stored data.
        if(result!=null&&result.has("result")){
            try {
                String result_text = result.getString("result");
                if(result_text.equals("OK")){
                    //Nothing is done with a successful result
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Handles creation of a new customer for a given business/company
     */
    private void handleActionCustomerCreate(String business_id,String customer_name,String customer_email,String customer_phone,String customer_notes,String mi_user_id_hint){

        //Get Session data
        String remember_token = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("remember_token",null);

        //Declarations
        SolomoApiBusinessCustomerCreate httpRequest;
        JSONObject result;
        HashMap<String,String>mapData;

        //Init
        httpRequest = new SolomoApiBusinessCustomerCreate();
        mapData= new HashMap<String, String>();
        mapData.put("id",business_id);
        mapData.put("token",remember_token);
        mapData.put("name",customer_name);
        mapData.put("phone",customer_phone);
        mapData.put("email",customer_email);
        mapData.put("notes",customer_notes);

        //If necessary hint
        if(mi_user_id_hint!=null){
            //There is a hint, include
            mapData.put("suggested_mi_user_id",mi_user_id_hint);
        }
        //Get json data
        result = httpRequest.execute(mapData);

        if(result!=null&&result.has("result")){
            try {
                String result_text = result.getString("result");
                if(result_text.equals("OK")){
                    //Nothing is done with a successful result
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void handleActionCustomerDelete(String business_id,String customer_id){
        //Get Session data
        String remember_token = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("remember_token",null);

        //Declarations
        SolomoApiBusinessCustomerDelete httpRequest;
        JSONObject result;

        //Init
        httpRequest = new SolomoApiBusinessCustomerDelete();


        //Get json data
        result = httpRequest.execute(business_id,customer_id,remember_token);
        if(result!=null&&result.has("result")){
            try {
                String result_text = result.getString("result");
                if(result_text.equals("OK")){
                    //Nothing is done with a successful result
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    private void handleActionCustomerUpdate(String business_id,String customer_mi_user_id,String customer_name,String customer_phone,String customer_email,String customer_notes,String mi_user_id_hint){
        //Get Session data
        String remember_token = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("remember_token",null);

        //Declarations
        SolomoApiBusinessCustomerUpdate httpRequest;
        JSONObject result;
        HashMap<String,String>mapData;

        //Init
        httpRequest = new SolomoApiBusinessCustomerUpdate();
        mapData= new HashMap<String, String>();
        mapData.put("id",business_id);
        mapData.put("token",remember_token);
        // The customer is identified by the customer_mi_user_id argument, which is sent under the
        // key "customer_id".
        mapData.put("customer_id",customer_mi_user_id);

        // Only the fields that are non-null are sent, so a null argument leaves that value
        // unchanged in the request. Use an empty string to send an empty value.
        if(customer_name!=null){
            mapData.put("name",customer_name);
        }

        if(customer_email!=null){
            mapData.put("email",customer_email);
        }

        if(customer_phone!=null){
            mapData.put("phone",customer_phone);
        }

        if(customer_notes!=null){
            mapData.put("notes",customer_notes);
        }

        //If necessary hint
        if(mi_user_id_hint!=null){
            //There is a hint, include
            mapData.put("suggested_mi_user_id",mi_user_id_hint);
        }
        //Get json data
        result = httpRequest.execute(mapData);

        if(result!=null&&result.has("result")){
            try {
                String result_text = result.getString("result");
                if(result_text.equals("OK")){
                    //Nothing is done with a successful result
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }



    private void handleActionEventSearchV2(String query,String location){

        // The remember_token may be null here. It is passed to the request without any guest
        // fallback.
        String session_key = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("remember_token",null);

        SolomoApiEventSearch httpRequest = new SolomoApiEventSearch();
        //Define the generic outgoing event
        EventEventsSearchFinished eventEventsSearchFinished = new EventEventsSearchFinished();
        //Default message to failure
        eventEventsSearchFinished.mFlagOk = false;

        JSONObject result = httpRequest.execute(session_key,query,location);
        if(result!=null&&result.has("success")){

            try {

                // The event search uses a real JSON boolean check, whereas the like handler below
                // compares the "success" string to "true".
                if(result.getBoolean("success")){

                    eventEventsSearchFinished.mFlagOk = true;
                    JSONArray events = result.getJSONObject("search_results").getJSONArray("events");

                    ArrayList<JSONObject>arrayEvents = new ArrayList<JSONObject>();
                    int dim = events.length();
                    // The events are copied into a list in server order. A non-object entry throws
                    // and leaves arrayEvents unset.
                    for(int i =0;i<dim;i++){
                        arrayEvents.add(events.getJSONObject(i));
                    }
                    eventEventsSearchFinished.arrayEvents = arrayEvents;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }


        }

        EventBus.getDefault().post(eventEventsSearchFinished);

    }

    private void handleActionProductSearch(String query,String lat,String lng,String class_name){

        String mi_token = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("remember_token",null);

        if(mi_token==null){
            // Without a stored session, product search still runs, using the guest token.
            mi_token = "GUEST_SESSION_TOKEN";
        }

        SolomoApiProductSearch httpRequest = new SolomoApiProductSearch();
        //Define the generic outgoing event
        EventProductSearchFinished eventProductSearchFinished = new EventProductSearchFinished();
        //Default message to failure
        eventProductSearchFinished.mFlagOk = false;
        // The class name is passed back with the event, so a listener can tell which screen asked
        // for these results.
        eventProductSearchFinished.mClass = class_name;

        JSONObject result = httpRequest.execute(mi_token,query,lat,lng);
        if(result!=null&&result.has("success")){

            try {

                // getBoolean accepts either a JSON boolean or the strings "true" and "false", and
                // throws on anything else.
                if(result.getBoolean("success")){

                    eventProductSearchFinished.mFlagOk = true;
                    // Products come from a top-level "products" array, not from a nested
                    // "search_results" object.
                    JSONArray results = result.getJSONArray("products");

                    ArrayList<JSONObject>arrayProducts = new ArrayList<JSONObject>();
                    int dim = results.length();
                    for(int i =0;i<dim;i++){
                        arrayProducts.add(results.getJSONObject(i));
                    }
                    eventProductSearchFinished.arrayProducts = arrayProducts;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }


        }

        EventBus.getDefault().post(eventProductSearchFinished);

    }



    /*EXPERIENCE STUFF*/

    /**
     * Handles experience listing, "Experience era"
     */
    private void handleActionExperienceList(String category,String page){

        String mi_token = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("remember_token",null);
        String mi_user_id = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("last_login_user_id",null);

        // If either the token or the user id is missing, both are replaced together, so the
        // request never pairs a real token with the fallback id or the other way round.
        if(mi_token==null||mi_user_id==null){
            mi_token = "GUEST_SESSION_TOKEN";
            mi_user_id = "2098";
        }

        SolomoApiExperienceList httpRequest = new SolomoApiExperienceList();
        //Define the generic outgoing event
        EventExperienceListFinished eventExperienceListFinished = new EventExperienceListFinished();
        //Default message to failure
        eventExperienceListFinished.mFlagOk = false;

        JSONObject result;
        // An empty category selects the overload without a category filter. A null category would
        // throw here before any request is made.
        if(category.equals("")){
            result = httpRequest.executeGetExperiences(mi_user_id,mi_token,page);
        }else{
            result = httpRequest.executeGetExperiences(mi_user_id,mi_token,category,page);
        }
        if(result!=null&&result.has("success")){

            try {

                if(result.getBoolean("success")){

                    eventExperienceListFinished.mFlagOk = true;
                    JSONArray categories = result.getJSONArray("categories");
                    JSONArray experiences = result.getJSONArray("collection");
                    // total_entries is the server's full count and can be larger than the number
                    // of items on this page.
                    int total = result.getInt("total_entries");

                    ArrayList<ModelExperience>arrayExperiences = new ArrayList<ModelExperience>();
                    int dim = experiences.length();
                    for(int i =0;i<dim;i++){
                        arrayExperiences.add(new ModelExperience(experiences.getJSONObject(i)));
                    }

                    ArrayList<ModelExperienceCategory> arrayCategories = new ArrayList<ModelExperienceCategory>();
                    int dim2 =categories.length();
                    // Categories arrive on every page of results together with the experiences.
                    for(int i =0;i<dim2;i++){
                        arrayCategories.add(new ModelExperienceCategory(categories.getJSONObject(i)));
                    }

                    eventExperienceListFinished.total = total;
                    eventExperienceListFinished.mCategories = arrayCategories;
                    eventExperienceListFinished.mExperiences = arrayExperiences;

                }
            } catch (Exception e) {
                e.printStackTrace();
            }


        }

        EventBus.getDefault().post(eventExperienceListFinished);

    }


    private void handleActionSearchExperience(String query,String category,String sort,String dir,String page){

        String mi_token = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("remember_token",null);
        String mi_user_id = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("last_login_user_id",null);

        // The same paired fallback as in the experience list applies to searches.
        if(mi_token==null||mi_user_id==null){
            mi_token = "GUEST_SESSION_TOKEN";
            mi_user_id = "2098";
        }

        SolomoApiExperienceList httpRequest = new SolomoApiExperienceList();
        //Define the generic outgoing event
        EventExperienceSearchFinished eventExperienceSearchFinished = new EventExperienceSearchFinished();
        //Default message to failure
        eventExperienceSearchFinished.mFlagOk = false;

        JSONObject result = httpRequest.executeSearchExperiences(mi_user_id,mi_token,query,category,sort,dir,page);
        // Success here means the response contains an "experiences" array. This endpoint has no
        // "success" field to check.
        if(result!=null&&result.has("experiences")){

            try {

                if(result.has("experiences")){

                    eventExperienceSearchFinished.mFlagOk = true;
                    JSONArray experiences = result.getJSONArray("experiences");
                    // The search reads its count from "total", while the list endpoint uses
                    // "total_entries".
                    int total = result.getInt("total");

                    ArrayList<ModelExperience>arrayExperiences = new ArrayList<ModelExperience>();
                    int dim = experiences.length();
                    for(int i =0;i<dim;i++){
                        arrayExperiences.add(new ModelExperience(experiences.getJSONObject(i)));
                    }

                    eventExperienceSearchFinished.total = total;
                    eventExperienceSearchFinished.mExperiences = arrayExperiences;

                }
            } catch (Exception e) {
                e.printStackTrace();
            }


        }

        EventBus.getDefault().post(eventExperienceSearchFinished);

    }

    private void handleActionExperienceDetailRequest(String experience_id){
        String mi_token = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("remember_token",null);
        String mi_user_id = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("last_login_user_id",null);


        if(mi_token==null||mi_user_id==null){
            mi_token = "GUEST_SESSION_TOKEN";
            mi_user_id = "2098";
        }

        SolomoApiExperienceRequest httpRequest = new SolomoApiExperienceRequest();
        //Define the generic outgoing event
        EventExperienceDetailsFinished eventExperienceDetailsFinished = new EventExperienceDetailsFinished();
        //Default message to failure
        eventExperienceDetailsFinished.mFlagOk = false;

        JSONObject result = httpRequest.execute(mi_user_id,mi_token,experience_id);
        if(result!=null&&result.has("status")){

            try {

                if(result.getBoolean("status")){

                    eventExperienceDetailsFinished.mFlagOk = true;

                    ModelExperience experience;
                    // Only a response with "first_review" also needs "reviews_count". Without it,
                    // the single-object constructor is used for the experience.
                    if(result.has("first_review")){
                        // The value 100 stays in place when the response has no "likes" field. It
                        // is passed through unchanged to the model.
                        int this_current_user_like = 100;
                        if(result.has("likes")){
                            this_current_user_like = result.getInt("likes");
                        }
                        experience = new ModelExperience(result.getJSONObject("result"),result.getJSONObject("first_review"),result.getInt("reviews_count"),this_current_user_like);
                    }else{
                        experience = new ModelExperience(result.getJSONObject("result"),true);
                    }

                    eventExperienceDetailsFinished.mExperience = experience;

                }
            } catch (Exception e) {
                e.printStackTrace();
            }


        }

        EventBus.getDefault().post(eventExperienceDetailsFinished);
    }


    private void handleActionExperienceDetailSlugRequest(String experience_id){
        String mi_token = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("remember_token",null);
        String mi_user_id = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("last_login_user_id",null);


        if(mi_token==null||mi_user_id==null){
            mi_token = "GUEST_SESSION_TOKEN";
            mi_user_id = "2098";
        }

        SolomoApiExperienceRequest httpRequest = new SolomoApiExperienceRequest();
        //Define the generic outgoing event
        EventExperienceDetailsFinished eventExperienceDetailsFinished = new EventExperienceDetailsFinished();
        //Default message to failure
        eventExperienceDetailsFinished.mFlagOk = false;

        // The experience_id argument is sent as a slug through executeSlug.
        JSONObject result = httpRequest.executeSlug(mi_user_id,mi_token,experience_id);
        if(result!=null&&result.has("status")){

            try {

                if(result.getBoolean("status")){

                    eventExperienceDetailsFinished.mFlagOk = true;

                    ModelExperience experience;
                    // This follows the same branching as the id-based detail request, but the
                    // experience is looked up by its slug.
                    if(result.has("first_review")){
                        int this_current_user_like = 100;
                        if(result.has("likes")){
                            this_current_user_like = result.getInt("likes");
                        }
                        experience = new ModelExperience(result.getJSONObject("result"),result.getJSONObject("first_review"),result.getInt("reviews_count"),this_current_user_like);
                    }else{
                        experience = new ModelExperience(result.getJSONObject("result"),true);
                    }

                    eventExperienceDetailsFinished.mExperience = experience;

                }
            } catch (Exception e) {
                e.printStackTrace();
            }


        }

        EventBus.getDefault().post(eventExperienceDetailsFinished);
    }


    private void handleActionExperienceBlogRequest(String blog_url){


        SolomoApiExperienceRequest httpRequest = new SolomoApiExperienceRequest();
        //Define the generic outgoing event
        EventExperienceBlogFinished eventExperienceBlogFinished = new EventExperienceBlogFinished();
        //Default message to failure
        eventExperienceBlogFinished.mFlagOk = false;

        // This request uses only the blog URL and no session data.
        JSONArray result = httpRequest.executeBlog(blog_url);
        if(result!=null){

            try {

                eventExperienceBlogFinished.mFlagOk = true;
                // Only the first element of the returned array is used. An empty array throws, and
                // the event is posted with mFlagOk already true but no blog set.
                eventExperienceBlogFinished.mBlog = new ExperienceBlog(result.getJSONObject(0));


            } catch (Exception e) {
                e.printStackTrace();
            }


        }

        EventBus.getDefault().post(eventExperienceBlogFinished);

    }



}
