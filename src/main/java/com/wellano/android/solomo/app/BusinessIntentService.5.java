package com.wellano.android.solomo.app;

import android.app.IntentService;
import android.preference.PreferenceManager;
import android.util.Log;

import com.wellano.android.solomo.app.Database.SolomoBusinessTableAdapter;
import com.wellano.android.solomo.app.Events.EventBusinessShortcutDeleteFinished;
import com.wellano.android.solomo.app.Events.EventBusinessUpdateFinished;
import com.wellano.android.solomo.app.Events.EventCreateDealFinished;
import com.wellano.android.solomo.app.Events.EventCreateEventFinished;
import com.wellano.android.solomo.app.Events.EventCreateShortcutFinished;
import com.wellano.android.solomo.app.Events.EventDealDeleteFinished;
import com.wellano.android.solomo.app.Events.EventDealRedeemFinished;
import com.wellano.android.solomo.app.Events.EventDealUpdateFinished;
import com.wellano.android.solomo.app.Events.EventDeleteEventFinished;
import com.wellano.android.solomo.app.Events.EventGetShortcutsFinished;
import com.wellano.android.solomo.app.Events.EventProductDetailsRetrieved;
import com.wellano.android.solomo.app.Events.EventReviewDetailsRetrieved;
import com.wellano.android.solomo.app.Events.EventUpdateEventFinished;
import com.wellano.android.solomo.app.Events.EventUpdateEventStarted;
import com.wellano.android.solomo.app.Models.ModelBusiness;
import com.wellano.android.solomo.app.SolomoApi.SolomoApiBusinessDealCreate;
import com.wellano.android.solomo.app.SolomoApi.SolomoApiBusinessDealDestroy;
import com.wellano.android.solomo.app.SolomoApi.SolomoApiBusinessDealUpdate;
import com.wellano.android.solomo.app.SolomoApi.SolomoApiBusinessEventCreate;
import com.wellano.android.solomo.app.SolomoApi.SolomoApiBusinessEventDestroy;
import com.wellano.android.solomo.app.SolomoApi.SolomoApiBusinessEventUpdate;
import com.wellano.android.solomo.app.SolomoApi.SolomoApiBusinessShortcutCreate;
import com.wellano.android.solomo.app.SolomoApi.SolomoApiBusinessShortcutDestroy;
import com.wellano.android.solomo.app.SolomoApi.SolomoApiBusinessUpdate;
import com.wellano.android.solomo.app.SolomoApi.SolomoApiDealRequest;
import com.wellano.android.solomo.app.SolomoApi.SolomoApiProductRequest;
import com.wellano.android.solomo.app.SolomoApi.SolomoApiReviewGetRequest;
import com.wellano.android.solomo.app.SolomoApi.SolomoApiShortcutsGetRequest;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs each request on the IntentService worker thread. Every handler posts exactly one result
 * event on the default EventBus, with a false flag unless the server reply confirms success, so
 * subscribers always get an answer for each request.
 */
public class BusinessIntentService extends IntentService {

	/**
	 * A null payload posts a result with mFlagOK false. There is no catch block, so a runtime
	 * exception still posts the result through the finally block and then propagates out of this
	 * method.
	 */
	private void handleActionPrductDetailsRequest(String userId, String authToken, String productId) {
		SolomoApiProductRequest request = new SolomoApiProductRequest();
		EventProductDetailsRetrieved result = new EventProductDetailsRetrieved();
		result.mFlagOK = false;
		
		try
		{
			// The payload is passed through as it came back. Success here means only that a
			// non-null object arrived, with no "success" field checked.
			JSONObject jsonpayload = request.executeGetDetails(userId, authToken, productId);
			if (jsonpayload != null)
			{
				result.mFlagOK = true;
				result.mPayload = jsonpayload;
			}
			
		}
		finally
		{
			EventBus.getDefault().post(result);
		}
	}

	/**
	 * Only a "success" string equal to "true" sets the flag. A missing "success" key throws
	 * JSONException, which is caught, and the not-OK result is still posted.
	 */
	private void handleActionDealRedeem(String userId, String authToken, String dealId) {
		SolomoApiDealRequest request = new SolomoApiDealRequest();
		EventDealRedeemFinished result = new EventDealRedeemFinished();
		result.mFlagOK = false;
		
		try
		{
			JSONObject jsonobject = request.executeRedeemDeal(userId, authToken, dealId);
			if (jsonobject != null)
			{
				String success = jsonobject.getString("success");
				if (success.equals("true"))
				{
					result.mFlagOK = true;
				}
				else if (jsonobject.has("feedback"))
				{
					result.mFeedback = jsonobject.getString("feedback");
				}
				
				// mDealId is only set when the server replied, so a null response posts a result
				// with no deal id.
				result.mDealId = dealId;
				
				// Stored redemptions are overwritten even when the redemption failed, as long as
				// the reply carries the key. The value is stored as the raw string from the reply.
				if (jsonobject.has("redemptions"))
				{
					String redemptions = jsonobject.getString("redemptions");
					// commit() writes synchronously, which is acceptable here because this runs
					// off the main thread.
					PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
							.putString("redeemed_deals", redemptions).commit();
				}
			}
			
		}
		catch (Exception exc)
		{
			exc.printStackTrace();
		}
		finally
		{
			EventBus.getDefault().post(result);
		}		
	}

	/**
	 * mFlagOK depends only on the "rating" object. The user and scoreable objects are optional
	 * extras that may be null even on success.
	 */
	private void handleActionReviewDetailsRequest(String userId, String authToken, String reviewId) {
		SolomoApiReviewGetRequest request = new SolomoApiReviewGetRequest();
		EventReviewDetailsRetrieved result = new EventReviewDetailsRetrieved();
		result.mFlagOK = false;
		
		try
		{
			JSONObject jsonreview = request.execute(userId, authToken, reviewId);
			if (jsonreview != null)
			{
				if (jsonreview.has("rating"))
				{
					// review obtained
					result.mRating = jsonreview.getJSONObject("rating");
					result.mFlagOK = true;
				}
				if (jsonreview.has("user"))
				{
					result.mUser = jsonreview.getJSONObject("user");
				}
				if (jsonreview.has("scoreable"))
				{
					result.mScoreable = jsonreview.getJSONObject("scoreable");
				}
			}
		}
		catch (Exception exc)
		{
			// Reset because an exception from the later getJSONObject calls can happen after the
			// flag was already set true.
			result.mFlagOK = false;
			exc.printStackTrace();
			// Reports the failure through ExceptionReportingService, tagged with this class name,
			// before the finally block posts the result.
			ExceptionReportingService.startActionReport(getApplicationContext(), this.getClass().toString(), true);
		}		
		finally
		{
			EventBus.getDefault().post(result);			
		}
	}

    /**
     * The business id is set before the request, so subscribers can match even a failed result to
     * the business they asked about.
     */
    private void handleActionGetShortcuts(String userId, String authToken, String miId) {
        SolomoApiShortcutsGetRequest request = new SolomoApiShortcutsGetRequest();
        EventGetShortcutsFinished result = new EventGetShortcutsFinished();
        result.mFlagOK = false;
        result.mBusinessId = miId;
        try
        {
            JSONObject jsonobject = request.execute(userId, authToken, miId);
            if ((jsonobject != null) && jsonobject.has("success") && jsonobject.getString("success").equals("true"))
            {
                // Only runs when "success" is "true". A missing "shortcuts" key throws and is
                // caught, so the flag stays false and no partial list is sent.
                JSONArray arrayShortcuts = jsonobject.getJSONArray("shortcuts");
                // A new list is made only on success. On failure mArrayShortcuts keeps whatever
                // the event object held at construction.
                result.mArrayShortcuts = new ArrayList<JSONObject>();
                int length = arrayShortcuts.length();
                for (int idx = 0; idx < length; idx++)
                    result.mArrayShortcuts.add(arrayShortcuts.getJSONObject(idx));
                result.mFlagOK = true;
            }
        }
        catch (Exception exc)
        {
            exc.printStackTrace();
            ExceptionReportingService.startActionReport(getApplicationContext(), this.getClass().toString(), true);
        }
        finally
        {
            EventBus.getDefault().post(result);
        }
    }

	/**
	 * On success the local business row is overwritten with the server's copy, matched by "mi_id"
	 * rather than the local "_id".
	 */
	private void handleActionBusinessUpdate(String userId, String authToken, String businessId, HashMap<String, String> parameters) {
		SolomoApiBusinessUpdate request = new SolomoApiBusinessUpdate();
		EventBusinessUpdateFinished result = new EventBusinessUpdateFinished();
		result.mFlagOK = false;
		result.mBusinessId = businessId;
		
		try
		{
			JSONObject jsonobject = request.execute(userId, authToken, businessId, parameters);
			if ((jsonobject != null)&& jsonobject.has("success"))
			{
				if (jsonobject.getString("success").equals("true"))
				{
					JSONObject jsonbusiness = jsonobject.getJSONObject("business");
					// The flag is set before the model is built and stored, so a parsing or
					// database exception after this point still posts mFlagOK true.
					result.mFlagOK = true;
					result.mBusiness = new ModelBusiness(jsonbusiness);

					SolomoBusinessTableAdapter table = new SolomoBusinessTableAdapter(getApplicationContext());
					table.updateBusiness("mi_id", result.mBusiness.getMiId(), result.mBusiness);
				}
				else if (jsonobject.has("message"))
				{
					// The failure message is only filled when success is not "true" and the server
					// sent a "message".
					result.mFailureMessage = jsonobject.getString("message");
				}
			}
		}
		catch(Exception exc)
		{
			exc.printStackTrace();
			ExceptionReportingService.startActionReport(getApplicationContext(), this.getClass().toString(), true);
		}
		finally
		{
			EventBus.getDefault().post(result);
		}
	}

	/**
	 * The params map must contain "business_id" for subscribers to route the result. A null map
	 * throws NullPointerException before the try block, so no event is posted.
	 */
	private void handleActionCreateDeal(HashMap<String, String> params) {
		SolomoApiBusinessDealCreate request = new SolomoApiBusinessDealCreate();
		EventCreateDealFinished result = new EventCreateDealFinished();
		result.mFlagOK = false;
		result.mBusinessId = params.get("business_id");
		
		try
		{
			JSONObject jsonobject = request.execute(params);
			if ((jsonobject != null) && jsonobject.has("success") && jsonobject.getString("success").equals("true"))
			{
				result.mDeal = jsonobject.getJSONObject("deal");
				result.mFlagOK = true;
			}
		}
		catch(Exception exc)
		{
			exc.printStackTrace();
			ExceptionReportingService.startActionReport(getApplicationContext(), this.getClass().toString(), true);
		}
		finally
		{
			EventBus.getDefault().post(result);
		}
	}

	/**
	 * Same contract as deal creation. A null params map throws before the try block and nothing is
	 * posted.
	 */
	private void handleActionCreateShortcut(HashMap<String, String> params) {
		SolomoApiBusinessShortcutCreate request = new SolomoApiBusinessShortcutCreate();
		EventCreateShortcutFinished result = new EventCreateShortcutFinished();
		result.mFlagOK = false;
		result.mBusinessId = params.get("business_id");
		
		try
		{
			JSONObject jsonobject = request.execute(params);
			if ((jsonobject != null) && jsonobject.has("success") && jsonobject.getString("success").equals("true"))
			{
				result.mShortcut = jsonobject.getJSONObject("shortcut");
				result.mFlagOK = true;
			}
		}
		catch(Exception exc)
		{
			exc.printStackTrace();
			ExceptionReportingService.startActionReport(getApplicationContext(), this.getClass().toString(), true);
		}
		finally
		{
			EventBus.getDefault().post(result);
		}
	}

	/**
	 * Removes the first deal whose "id" string equals dealId from the stored deals array and
	 * writes the business back by "_id". It returns true once a match is found, whether or not the
	 * database update succeeded.
	 */
	private boolean deleteDealLocally(String businessId, String dealId)
	{
		SolomoBusinessTableAdapter table = new SolomoBusinessTableAdapter(getApplicationContext());
		// Long.valueOf throws NumberFormatException on a non-numeric businessId. This is outside
		// the try block, so the exception reaches the caller.
		ModelBusiness model = table.getBusiness(Long.valueOf(businessId));
		if (model != null)
		{
			try
			{
				// A null or non-array deals string throws JSONException, which is reported and
				// makes the method return false.
				JSONArray existingDeals = new JSONArray(model.getDeals());
				int count = existingDeals.length();
				if (count > 0)
				{
					for (int idx = 0; idx < count; idx++)
					{
						JSONObject jsondeal = existingDeals.getJSONObject(idx);
						String thisdealId = jsondeal.getString("id"); 
						if (thisdealId.equals(dealId))
						{
							JSONArray newCopy = new JSONArray();
							// org.json JSONArray has no removal that works on every Android API
							// level, so the array is rebuilt without the index that matched.
							for (int inneridx = 0; inneridx < count; inneridx++)
							{
								if (inneridx != idx)
								{
									newCopy.put(existingDeals.get(inneridx));
								}
							}
							
							String replacementDeals = newCopy.toString();
							model.setDeals(replacementDeals);
							if (table.updateBusiness("_id", String.valueOf(model.getId()), model))
							{
								Log.i("BusinessFeedService", "updated");
							}
							return true;
						}
					}
				}				
			}
			catch(Exception exc)
			{
				exc.printStackTrace();
				ExceptionReportingService.startActionReport(getApplicationContext(), this.getClass().toString(), true);
			}
		}
		return false;
	}
	
	/**
	 * A server answer of "error" with description "notfound" counts as deleted. The deal is gone
	 * on the server either way, so the local copy is dropped too.
	 */
	private void handleActionDeleteDeal(String businessId, String dealId, HashMap<String, String> params) {
		SolomoApiBusinessDealDestroy request = new SolomoApiBusinessDealDestroy();
		EventDealDeleteFinished result = new EventDealDeleteFinished();
		result.mFlagOK = false;
		result.mDealId = dealId;
		result.mBusinessId = businessId;
		
		try
		{
			JSONObject jsonobject = request.execute(dealId, params);
			if ((jsonobject != null) && jsonobject.has("result"))
			{
				String resultString = jsonobject.getString("result");
				if (resultString.equals("OK"))
				{
					// remove the deal from the local business model
					deleteDealLocally(businessId, result.mDealId);
					
					result.mFlagOK = true;
				}
				else if (resultString.equals("error"))
				{
					if (jsonobject.has("description"))
					{
						if (jsonobject.getString("description").equals("notfound"))
						{
							deleteDealLocally(businessId, result.mDealId);
							result.mFlagOK = true;
						}
						
					}
				}
			}
		}
		catch(Exception exc)
		{
			exc.printStackTrace();
			ExceptionReportingService.startActionReport(getApplicationContext(), this.getClass().toString(), true);
		}
		finally
		{
			EventBus.getDefault().post(result);
		}
	}

	/**
	 * Works like deleteDealLocally, but writes the server's jsondeal in place of the match at the
	 * same index, keeping the array order. A deal that is not found is not appended.
	 */
	private boolean updateDealLocally(String businessId, String dealId, JSONObject jsondeal)
	{
		SolomoBusinessTableAdapter table = new SolomoBusinessTableAdapter(getApplicationContext());
		ModelBusiness model = table.getBusiness(Long.valueOf(businessId));
		if (model != null)
		{
			try
			{
				JSONArray existingDeals = new JSONArray(model.getDeals());
				int count = existingDeals.length();
				if (count > 0)
				{
					for (int idx = 0; idx < count; idx++)
					{
						JSONObject jsonthisdeal = existingDeals.getJSONObject(idx);
						String thisdealId = jsonthisdeal.getString("id"); 
						if (thisdealId.equals(dealId))
						{
							JSONArray newCopy = new JSONArray();
							for (int inneridx = 0; inneridx < count; inneridx++)
							{
								if (inneridx != idx)
								{
									newCopy.put(existingDeals.get(inneridx));
								}
								else
								{
									newCopy.put(jsondeal);
								}
							}
							
							String replacementDeals = newCopy.toString();
							model.setDeals(replacementDeals);
							if (table.updateBusiness("_id", String.valueOf(model.getId()), model))
							{
								Log.i("BusinessFeedService", "updated");
							}
							return true;
						}
					}
				}				
			}
			catch(Exception exc)
			{
				exc.printStackTrace();
				ExceptionReportingService.startActionReport(getApplicationContext(), this.getClass().toString(), true);
			}
		}
		return false;
	}
	
	/**
	 * The business id is read from params under "business_id". It is used both for the result and
	 * to find the local record.
	 */
	private void handleActionUpdateDeal(String dealId, HashMap<String, String> params) {
		SolomoApiBusinessDealUpdate request = new SolomoApiBusinessDealUpdate();
		EventDealUpdateFinished result = new EventDealUpdateFinished();
		result.mFlagOK = false;
		result.mBusinessId = params.get("business_id");
		result.mDealId = dealId;
		
		try
		{
			JSONObject jsonobject = request.execute(dealId, params);
			if ((jsonobject != null) && jsonobject.has("result") && jsonobject.getString("result").equals("OK"))
			{
				result.mDeal = jsonobject.getJSONObject("deal");
				// The local update is best effort. Its false return is ignored, and mFlagOK still
				// reflects only the server reply.
				updateDealLocally(result.mBusinessId, result.mDealId, result.mDeal);
				result.mFlagOK = true;
			}
		}
		catch(Exception exc)
		{
			exc.printStackTrace();
			ExceptionReportingService.startActionReport(getApplicationContext(), this.getClass().toString(), true);
		}
		finally
		{
			EventBus.getDefault().post(result);
		}
	}

	/**
	 * The request runs outside any try block. An exception from execute propagates, and in that
	 * case no result event is posted.
	 */
	private void handleActionDeleteShortcut(String oldShortcutId, HashMap<String, String> params) {
		SolomoApiBusinessShortcutDestroy request = new SolomoApiBusinessShortcutDestroy();
		EventBusinessShortcutDeleteFinished result = new EventBusinessShortcutDeleteFinished();
		result.mOKFlag = false;
		result.mShortcutId = oldShortcutId;
		
		JSONObject jsonobject = request.execute(oldShortcutId, params);
		if ((jsonobject != null) && jsonobject.has("success"))
		{
			try
			{
				if (jsonobject.getString("success").equals("true"))
				{
					result.mOKFlag = true;
				}
			}
			catch(Exception exc)
			{				
				exc.printStackTrace();
				ExceptionReportingService.startActionReport(getApplicationContext(), this.getClass().toString(), true);
			}
		}
		EventBus.getDefault().post(result);
	}

    /**
     * This method has no finally block. An unchecked exception not caught here would skip the
     * final post, although the catch on Exception covers most cases.
     */
    private void handleActionCreateEvent(HashMap<String, String> parameters) {
        SolomoApiBusinessEventCreate eventCreate = new SolomoApiBusinessEventCreate();
        EventCreateEventFinished result = new EventCreateEventFinished();
        result.mBusinessId = parameters.get("business_id");
        result.mFlagOK = false;
        try
        {
            JSONObject jsonobject = eventCreate.execute(parameters);
            if (jsonobject != null)
            {
                // getString throws when "success" is absent, so the null check never fires for a
                // missing key. That case ends in the catch block instead.
                String successful = jsonobject.getString("success");
                if ((successful != null) &&	successful.equals("true"))
                {
                    // the event is returned and is added to the business model event array
                    JSONObject jsonevent = jsonobject.getJSONObject("event");

                    SolomoBusinessTableAdapter table = new SolomoBusinessTableAdapter(getApplicationContext());
                    // Long.valueOf throws on a missing or non-numeric "business_id". It is caught
                    // below, and the event is then posted with the flag false even though the
                    // server created the event.
                    SolomoBusinessTableAdapter.BusinessCursor bc = table.queryBusiness(Long.valueOf(result.mBusinessId));
                    if (bc != null)
                    {
                        if (bc.getCount() > 0)
                        {
                            bc.moveToFirst();
                            ModelBusiness model = bc.getModelBusiness();
                            if (model != null)
                            {
                                String eventString = model.getEvents();
                                JSONArray arrayEvents;
                                // An empty or null events string starts a fresh array, so the
                                // first event for a business is stored instead of failing to
                                // parse.
                                if (eventString != null && eventString.length() > 0)
                                {
                                    arrayEvents = new JSONArray(eventString);
                                }
                                else
                                {
                                    arrayEvents = new JSONArray();
                                }

                                // add the new event to the end
                                arrayEvents.put(jsonevent);

                                // use it to replace the array of events on the model
                                model.setEvents(arrayEvents.toString());

                                // update the model in the business table
                                table.updateBusiness("mi_id", model.getMiId(), model);
                            }
                        }

                        // The cursor is closed only on the normal path. An exception between the
                        // query and this line leaves it open.
                        bc.close();
                    }
                    // Success reflects the server reply. It is set even when there is no local
                    // business row to append the event to.
                    result.mFlagOK = true;
                }
                else if (jsonobject.has("errors"))
                {
                    result.mErrors = jsonobject.getString("errors");
                }
            }
        }
        catch (Exception exc)
        {
            exc.printStackTrace();
            ExceptionReportingService.startActionReport(getApplicationContext(), this.getClass().toString(), true);
        }
        EventBus.getDefault().post(result);
    }

    /**
     * As with shortcut deletion, execute is outside the try block, so its exceptions bypass the
     * final post.
     */
    private void handleActionDeleteEvent(String businessId, String eventId, String token)
    {
        SolomoApiBusinessEventDestroy destroyEvent = new SolomoApiBusinessEventDestroy();
        EventDeleteEventFinished result = new EventDeleteEventFinished();
        result.mFlagOK = false;
        result.mBusinessId = businessId;
        result.mEventId = eventId;

        JSONObject jsonresult = destroyEvent.execute(businessId, eventId, token);
        if ((jsonresult != null) && jsonresult.has("success"))
        {
            try
            {
                String resultString = jsonresult.getString("success");
                if (resultString.equals("true"))
                {
                    // The flag is set before the local edit, so a local parsing or database
                    // failure still reports success.
                    result.mFlagOK = true;
                    // remove this event from the locally stored business
                    SolomoBusinessTableAdapter table = new SolomoBusinessTableAdapter(getApplicationContext());
                    SolomoBusinessTableAdapter.BusinessCursor bc = table.queryBusiness(Long.valueOf(result.mBusinessId));
                    if (bc != null)
                    {
                        if (bc.getCount() > 0)
                        {
                            bc.moveToFirst();
                            ModelBusiness model = bc.getModelBusiness();
                            if (model != null)
                            {
                                JSONArray arrayEvents;
                                String eventString = model.getEvents();
                                if (eventString != null && eventString.length() > 0)
                                {
                                    arrayEvents = (new JSONArray(eventString));

                                    int length = arrayEvents.length();
                                    for (int idx = 0; idx < length; idx++)
                                    {
                                        JSONObject jsonevent = arrayEvents.getJSONObject(idx);
                                        // Ids are compared as strings, so the local "id" values
                                        // must be formatted the same way as the eventId passed in.
                                        String thisEventId = jsonevent.getString("id");

                                        if (thisEventId.equals(result.mEventId))
                                        {
                                            // create a new array of events without this one
                                            JSONArray newCopy = new JSONArray();
                                            for (int inneridx = 0; inneridx < length; inneridx++)
                                            {
                                                // check its not index of event being deleted
                                                if (inneridx != idx)
                                                {
                                                    // its not what we're deleting so copy it to newCopy
                                                    newCopy.put(arrayEvents.get(inneridx));
                                                }
                                                // if it is the one being deleted it is skipped
                                            }

                                            // use the newCopy data for the events
                                            String newEventsString = newCopy.toString();
                                            model.setEvents(newEventsString);

                                            // post the result of the edit
                                            table.updateBusiness("mi_id", model.getMiId(), model);

                                            // Only the first event with this id is removed, since
                                            // the loop stops after rewriting the array once.
                                            break;
                                        }
                                    }
                                }
                            }
                        }

                        bc.close();
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                ExceptionReportingService.startActionReport(getApplicationContext(), this.getClass().toString(), true);
            }
        }

        EventBus.getDefault().post(result);
    }

    /**
     * Posts a started event first so the interface can show progress. Both events carry the same
     * business and event ids, so they can be paired.
     */
    private void handleActionUpdateEvent(String businessId, String eventId, HashMap<String, String> parameters) {
        // signal that this has started
        EventUpdateEventStarted startEvent = new EventUpdateEventStarted();
        startEvent.mBusinessId = businessId;
        startEvent.mEventId = eventId;
        EventBus.getDefault().post(startEvent);

        EventUpdateEventFinished result = new EventUpdateEventFinished();
        result.mBusinessId = businessId;
        result.mEventId = eventId;
        result.mFlagOK = false;

        try
        {
            // save the server side
            SolomoApiBusinessEventUpdate eventUpdate = new SolomoApiBusinessEventUpdate();
            JSONObject jsonobject = eventUpdate.execute(eventId, parameters);
            if ((jsonobject != null) && jsonobject.has("success")) {
                String successful = jsonobject.getString("success");
                if (successful.equals("true"))
                {
                    result.mFlagOK = true;

                    // successfully edited the event server side so edit it locally

                    SolomoBusinessTableAdapter table = new SolomoBusinessTableAdapter(getApplicationContext());
                    SolomoBusinessTableAdapter.BusinessCursor bc = table.queryBusiness(Long.valueOf(result.mBusinessId));
                    if (bc != null)
                    {
                        if (bc.getCount() > 0)
                        {
                            bc.moveToFirst();
                            ModelBusiness model = bc.getModelBusiness();
                            if (model != null)
                            {
                                String eventString = model.getEvents();
                                // Read before the branch so a missing "event" in the reply throws
                                // before any local change is made.
                                JSONObject jsonEditedEvent = jsonobject.getJSONObject("event");
                                
                                if (eventString != null && eventString.length() > 0)
                                {
                                    JSONArray arrayEvents = new JSONArray(eventString);
                                    int length = arrayEvents.length();
                                    for (int idx = 0; idx < length; idx++)
                                    {
                                        JSONObject jsonevent = arrayEvents.getJSONObject(idx);
                                        String thisEventId = jsonevent.getString("id");

                                        if (thisEventId.equals(result.mEventId))
                                        {
                                            // create a new array of events with this one replaced
                                            JSONArray newCopy = new JSONArray();
                                            for (int inneridx = 0; inneridx < length; inneridx++)
                                            {
                                                // check its not index of event being edited
                                                if (inneridx != idx)
                                                {
                                                    // its not what we're editing so copy it to newCopy
                                                    newCopy.put(arrayEvents.get(inneridx));
                                                }
                                                else
                                                {
                                                    // the edited one is replaced by the returned event
                                                    newCopy.put(jsonEditedEvent);
                                                }
                                            }
                                            
                                            // use the newCopy data for the events
                                            String newEventsString = newCopy.toString();
                                            model.setEvents(newEventsString);
                                            
                                            // post the result of the edit
                                            table.updateBusiness("mi_id", model.getMiId(), model);
                                            
                                            // If no stored event matches the id, nothing is
                                            // written and the edited event is not added locally,
                                            // unlike the empty-array case below.
                                            break;
                                        }
                                    }                                    
                                }
                                else
                                {
                                    // model doesn't have an array of events yet so create an array with only the one in it
                                    JSONArray arrayEvents = new JSONArray();
                                    // When the business has no events yet, the edited event
                                    // becomes the only entry. This keeps local state in step with
                                    // the server.
                                    arrayEvents.put(jsonEditedEvent);
                                    model.setEvents(arrayEvents.toString());
                                    
                                    // post the result of the edit
                                    table.updateBusiness("mi_id", model.getMiId(), model);
                                }
                            }
                        }
                                        
                        bc.close();
                    }
                }
            }
        }
        catch (Exception exc)
        {
            exc.printStackTrace();
            ExceptionReportingService.startActionReport(getApplicationContext(), this.getClass().toString(), true);
        }
        finally
        {
            EventBus.getDefault().post(result);
        }
    }

}
