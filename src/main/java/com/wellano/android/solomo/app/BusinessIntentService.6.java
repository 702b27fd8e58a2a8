package com.wellano.android.solomo.app;

import android.app.IntentService;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.wellano.android.solomo.app.Database.SolomoBusinessTableAdapter;
import com.wellano.android.solomo.app.Events.EventAnalyticsRequestFinished;
import com.wellano.android.solomo.app.Events.EventBusinessCreateFinished;
import com.wellano.android.solomo.app.Events.EventBusinessRemovePhotoFinished;
import com.wellano.android.solomo.app.Events.EventBusinessSetFeaturedPhotoFinished;
import com.wellano.android.solomo.app.Events.EventCreateBlogFinished;
import com.wellano.android.solomo.app.Events.EventDestroyBlogFinished;
import com.wellano.android.solomo.app.Events.EventGetBusinessDetailsFinished;
import com.wellano.android.solomo.app.Events.EventGoogleSearchFinished;
import com.wellano.android.solomo.app.Events.EventUpdateBlogFinished;
import com.wellano.android.solomo.app.Models.ModelBusiness;
import com.wellano.android.solomo.app.SolomoApi.GoogleApiPlaces;
import com.wellano.android.solomo.app.SolomoApi.SolomoApiAnalyticsAdd;
import com.wellano.android.solomo.app.SolomoApi.SolomoApiBusinessAnalytics;
import com.wellano.android.solomo.app.SolomoApi.SolomoApiBusinessBlogCreate;
import com.wellano.android.solomo.app.SolomoApi.SolomoApiBusinessBlogDestroy;
import com.wellano.android.solomo.app.SolomoApi.SolomoApiBusinessBlogUpdate;
import com.wellano.android.solomo.app.SolomoApi.SolomoApiBusinessCreate;
import com.wellano.android.solomo.app.SolomoApi.SolomoApiBusinessRemovePhotoRequest;
import com.wellano.android.solomo.app.SolomoApi.SolomoApiBusinessRequest;
import com.wellano.android.solomo.app.SolomoApi.SolomoApiBusinessSetFeaturedPhotoRequest;
import com.wellano.android.solomo.app.SolomoApi.SolomoApiNewBusinessCategoriesRequest;

import de.greenrobot.event.EventBus;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class BusinessIntentService extends IntentService {

	/**
	 * Creates a business on the server and, on success, caches it locally. The finished event is
	 * always posted; it carries the business id on success, or the server's feedback text when
	 * success is not "true".
	 */
	private void handleActionBusinessCreate(HashMap<String, String> inputParameters){
		EventBusinessCreateFinished eventBusinessCreateFinished = new EventBusinessCreateFinished();
		eventBusinessCreateFinished.mFlagOK = false;
		SolomoApiBusinessCreate solomoApiBusinessRequest = new SolomoApiBusinessCreate();
		JSONObject jsonResult = solomoApiBusinessRequest.execute(inputParameters);
		if(jsonResult!=null){
			try{
				if(jsonResult.has("success")){
					if(jsonResult.getString("success").equals("true")){
						JSONObject newBusiness = jsonResult.getJSONObject("business");
						ModelBusiness newModelBusiness = new ModelBusiness(newBusiness);
						SolomoBusinessTableAdapter solomoBusinessTableAdapter = new SolomoBusinessTableAdapter(getApplicationContext());
						solomoBusinessTableAdapter.insertBusiness(newModelBusiness);
						// The event carries the server-assigned id, taken from the model built
						// from the reply.
						eventBusinessCreateFinished.mBusinessId = newModelBusiness.getMiId();
						eventBusinessCreateFinished.mFlagOK = true;
					}else{
						if(jsonResult.has("feedback")){
							eventBusinessCreateFinished.mFeedback = jsonResult.getString("feedback");
						}
					}
				}
			}catch(Exception exc){
				exc.printStackTrace();
				ExceptionReportingService.startActionReport(getApplicationContext(), getClass().toString(), true);
			}
		}
		// Posted on every path, including exceptions, so subscribers always receive exactly one
		// completion event per request.
		EventBus.getDefault().post(eventBusinessCreateFinished);
	}

	/**
	 * Fetches one business from the server and upserts it into the local table. The event always
	 * carries the requested id, even when the fetch fails.
	 */
	private void handleActionBusinessGetDetails(String inputBusinessId,String inputToken){
		EventGetBusinessDetailsFinished event = new EventGetBusinessDetailsFinished();
		event.mFlagOK = false;
		event.mBusinessId = inputBusinessId;
		SolomoApiBusinessRequest solomoApiBusinessRequest = new SolomoApiBusinessRequest();
		JSONObject jsonObject = solomoApiBusinessRequest.executeGetDetails(inputBusinessId,inputToken);
		if(jsonObject!=null && jsonObject.has("success")){
			try{
				String result = jsonObject.getString("success");
				if(result.equals("true")){
					JSONObject jsonBusiness = jsonObject.getJSONObject("business");
					ModelBusiness modelBusiness = new ModelBusiness(jsonBusiness);

					SolomoBusinessTableAdapter sbta = new SolomoBusinessTableAdapter(getApplicationContext());
					// Looks the business up by its server id, so a business already stored locally
					// is updated in place rather than inserted a second time.
					SolomoBusinessTableAdapter.BusinessCursor businessCursor = sbta.queryBusiness(Long.valueOf(modelBusiness.getMiId()));
					boolean flagUpdateExisting = false;
					if (businessCursor != null) {
						// The return value of moveToFirst is not checked; an empty cursor relies
						// on getModelBusiness returning null so that the insert branch runs.
						businessCursor.moveToFirst();
						ModelBusiness existingBusiness = businessCursor.getModelBusiness();
						if(existingBusiness!=null){
							// Matching on "mi_id" keeps the local row keyed by the server id, so
							// repeated detail fetches replace the same row.
							sbta.updateBusiness("mi_id", modelBusiness.getMiId(), modelBusiness);
							flagUpdateExisting = true;
						}
						businessCursor.close();
					}

					// The insert runs only when no stored row was found: either the cursor was
					// null or it held no business.
					if(!flagUpdateExisting){
						sbta.insertBusiness(modelBusiness);
					}
					event.mFlagOK = true;
				}
			}catch(Exception exc){
				exc.printStackTrace();
				ExceptionReportingService.startActionReport(getApplicationContext(), getClass().toString(), true);
			}

		}

		EventBus.getDefault().post(event);
	}

	/**
	 * Creates a blog on the server, then appends it to the cached business's blogs. business_id
	 * must be numeric, because Long.valueOf throws otherwise; that exception is caught and leaves
	 * the event not OK.
	 */
	private void handleActionBusinessBlogCreate(HashMap<String, String>  inputParameters){
		SolomoApiBusinessBlogCreate solomoApiBusinessBlogCreate = new SolomoApiBusinessBlogCreate();
		JSONObject jsonResult = solomoApiBusinessBlogCreate.execute(inputParameters);
		EventCreateBlogFinished eventCreateBlogFinished = new EventCreateBlogFinished();
		eventCreateBlogFinished.mOKFlag = false;
		eventCreateBlogFinished.mBusinessId = inputParameters.get("business_id");
		if (jsonResult != null){
			try{
				if(jsonResult.has("success")){
					if(jsonResult.getString("success").equals("true")){
						JSONObject jsonBlog = jsonResult.getJSONObject("blog");
						SolomoBusinessTableAdapter solomoBusinessTableAdapter = new SolomoBusinessTableAdapter(getApplicationContext());
						SolomoBusinessTableAdapter.BusinessCursor bc = solomoBusinessTableAdapter.queryBusiness(Long.valueOf(eventCreateBlogFinished.mBusinessId));
						if (bc != null) {
							// If the business is not cached locally, the server create still
							// counts as success and only the local append is skipped.
							if (bc.getCount() > 0) {
								bc.moveToFirst();
								ModelBusiness mb = bc.getModelBusiness();
								String currentBlogs = mb.getBlogs();
								// The stored blogs column is parsed as a JSON array and the new
								// blog is appended at the end. For example, a column holding two
								// blogs becomes a three-element array, written back in full.
								JSONArray jaTmp = new JSONArray(currentBlogs);
								jaTmp.put(jsonBlog);
								mb.setBlogs(jaTmp.toString());
								solomoBusinessTableAdapter.updateBusiness("mi_id", mb.getMiId(), mb);
							}
							bc.close();
						}
						// mOKFlag reflects the server result, not whether the local copy was
						// changed.
						eventCreateBlogFinished.mOKFlag = true;
					}
				}
			}catch(Exception exc){
				exc.printStackTrace();
				ExceptionReportingService.startActionReport(getApplicationContext(), getClass().toString(), true);
			}
		}

		EventBus.getDefault().post(eventCreateBlogFinished);
	}

	/**
	 * Replaces, by id, the one cached blog matching inputBlogId with the blog returned by the
	 * server, keeping its position. Returns true only when a matching blog was found and
	 * rewritten. With no cached business, an empty array or no match, nothing is written and it
	 * returns false.
	 */
	private boolean updateBlogLocally(String inputBusinessId,String inputBlogId,JSONObject inputJsonBlog){
		boolean resultUpdate = false;
		SolomoBusinessTableAdapter solomoBusinessTableAdapter = new SolomoBusinessTableAdapter(getApplicationContext());
		ModelBusiness modelBusiness = solomoBusinessTableAdapter.getBusiness(Long.valueOf(inputBusinessId));
		if(modelBusiness!=null){
			try{
				JSONArray jaExistingBlogs = new JSONArray(modelBusiness.getBlogs());
				int count = jaExistingBlogs.length();
				if(count>0){
					for(int idx=0;idx<count;idx++){
						JSONObject jsonObject = jaExistingBlogs.getJSONObject(idx);
						String examinedBlogId = jsonObject.getString("id");
						if(examinedBlogId.equals(inputBlogId)){
							//do the update
							JSONArray jaNewBlogs = new JSONArray();
							// Rebuilds the array rather than editing it in place. Index idx gets
							// the new blog and every other entry is copied unchanged, so for blogs
							// [a, b, c] with b matched the result is [a, b', c].
							for(int inneridx=0;inneridx<count;inneridx++){
								if(inneridx!=idx){
									jaNewBlogs.put(jaExistingBlogs.get(inneridx));
								}else{
									jaNewBlogs.put(inputJsonBlog);
								}
							}

							String newBlogsList = jaNewBlogs.toString();
							modelBusiness.setBlogs(newBlogsList);
							// Unlike the other writers in this class, this one updates by the
							// local "_id" row key taken from the loaded model.
							if(solomoBusinessTableAdapter.updateBusiness("_id", String.valueOf(modelBusiness.getId()), modelBusiness)){
								Log.i("BusinessFeedService", "updated");
							}
							// Set even if the row update reports false, so the result means "a
							// match was found", not "the row changed".
							resultUpdate = true;
							// Only the first blog with a matching id is replaced.
							break;
						}
					}
				}
			}catch(Exception exc){
				exc.printStackTrace();
				ExceptionReportingService.startActionReport(getApplicationContext(), getClass().toString(), true);
			}

		}
		return resultUpdate;
	}

	/**
	 * Updates a blog on the server and then mirrors the returned blog into the local cache. The
	 * blog id and business id are echoed in the event.
	 */
	private void handleActionBusinessBlogUpdate(String inputBlogId,HashMap<String, String> inputParameters){
		SolomoApiBusinessBlogUpdate solomoApiBusinessBlogUpdate = new SolomoApiBusinessBlogUpdate();
		EventUpdateBlogFinished eventUpdateBlogFinished = new EventUpdateBlogFinished();
		eventUpdateBlogFinished.mOKFlag = false;
		eventUpdateBlogFinished.mBlogId = inputBlogId;
		eventUpdateBlogFinished.mBusinessId = inputParameters.get("business_id");
		JSONObject jsonResult = solomoApiBusinessBlogUpdate.execute(inputBlogId, inputParameters);
		if(jsonResult!=null){
			try{
				if(jsonResult.has("success")){
					if(jsonResult.getString("success").equals("true")){
						JSONObject jsonBlog = jsonResult.getJSONObject("blog");
						// The boolean result is ignored: a missing cached business or blog still
						// leaves the event marked OK, since the server accepted the update.
						updateBlogLocally(eventUpdateBlogFinished.mBusinessId,inputBlogId,jsonBlog);
						eventUpdateBlogFinished.mOKFlag = true;
					}
				}
			}catch(Exception exc){
				exc.printStackTrace();
				ExceptionReportingService.startActionReport(getApplicationContext(), getClass().toString(), true);
			}

		}

		EventBus.getDefault().post(eventUpdateBlogFinished);
	}

	/**
	 * Removes the first cached blog whose id equals inputBlogId from the business's blogs column.
	 * The argument order here is blog id then business id, the reverse of updateBlogLocally.
	 * Returns false when the business is not cached or no blog matches.
	 */
	private boolean deleteBlogLocally(String inputBlogId,String inputBusinessId){
		boolean resultUpdate = false;
		SolomoBusinessTableAdapter solomoBusinessTableAdapter = new SolomoBusinessTableAdapter(getApplicationContext());
		ModelBusiness modelBusiness = solomoBusinessTableAdapter.getBusiness(Long.valueOf(inputBusinessId));
		if(modelBusiness!=null){
			try{
				JSONArray jaExistingBlogs = new JSONArray(modelBusiness.getBlogs());
				int count = jaExistingBlogs.length();
				if(count>0){
					for(int idx=0;idx<count;idx++){
						JSONObject jsonObject = jaExistingBlogs.getJSONObject(idx);
						String examinedBlogId = jsonObject.getString("id");
						if(examinedBlogId.equals(inputBlogId)){
							//do the delete
							JSONArray jaNewBlogs = new JSONArray();
							// Copies every entry except index idx. For example, [a, b, c] with b
							// matched becomes [a, c].
							for(int inneridx=0;inneridx<count;inneridx++){
								if(inneridx!=idx){
									jaNewBlogs.put(jaExistingBlogs.get(inneridx));
								}
							}

							String newBlogsList = jaNewBlogs.toString();
							modelBusiness.setBlogs(newBlogsList);
							if(solomoBusinessTableAdapter.updateBusiness("_id", String.valueOf(modelBusiness.getId()), modelBusiness)){
								Log.i("BusinessFeedService", "updated");
							}
							resultUpdate = true;
							break;
						}
					}
				}
			}catch(Exception exc){
				exc.printStackTrace();
				ExceptionReportingService.startActionReport(getApplicationContext(), getClass().toString(), true);
			}

		}
		return resultUpdate;
	}

	/**
	 * Deletes a blog on the server and, on success, removes it from the cached business.
	 */
	private void handleActionBusinessBlogDelete(String inputBlogId,HashMap<String, String> inputParameters){
		SolomoApiBusinessBlogDestroy solomoApiBusinessBlogDestroy = new SolomoApiBusinessBlogDestroy();
		EventDestroyBlogFinished eventDestroyBlogFinished = new EventDestroyBlogFinished();
		eventDestroyBlogFinished.mOKFlag = false;
		eventDestroyBlogFinished.mBusinessId = inputParameters.get("business_id");
		eventDestroyBlogFinished.mBlogId = inputBlogId;
		// Adds the blog id to the request parameters as "id" before the call. This also changes
		// the caller's map, since the same HashMap is passed in.
		inputParameters.put("id", inputBlogId);
		JSONObject jsonResult = solomoApiBusinessBlogDestroy.execute(inputBlogId, inputParameters);
		if(jsonResult!=null){
			try{
				if(jsonResult.has("success")){
					if(jsonResult.getString("success").equals("true")){
						// The local copy is pruned only after the server confirms the delete, so a
						// failed request leaves the cache unchanged.
						deleteBlogLocally(eventDestroyBlogFinished.mBlogId,eventDestroyBlogFinished.mBusinessId);
						eventDestroyBlogFinished.mOKFlag = true;
					}
				}
			}catch(Exception exc){
				exc.printStackTrace();
				ExceptionReportingService.startActionReport(getApplicationContext(), getClass().toString(), true);
			}

		}

		EventBus.getDefault().post(eventDestroyBlogFinished);
	}

	private void updateBusinessFeaturedPhoto(String inputBusinessId,String inputNewFeaturedPhoto){
		SolomoBusinessTableAdapter solomoBusinessTableAdapter = new SolomoBusinessTableAdapter(getApplicationContext());
		ModelBusiness modelBusiness = solomoBusinessTableAdapter.getBusiness(Long.valueOf(inputBusinessId));
		modelBusiness.setFeaturedPhoto(inputNewFeaturedPhoto);
		solomoBusinessTableAdapter.updateBusiness("mi_id", modelBusiness.getMiId(), modelBusiness);
	}

	/**
	 * Sets the featured photo on the server; any exception is caught, so the event is still
	 * posted.
	 */
	private void handleActionSetFeaturedPhoto(HashMap<String, String> inputParameters){
		SolomoApiBusinessSetFeaturedPhotoRequest  solomoApiBusinessSetFeaturedPhotoRequest = new SolomoApiBusinessSetFeaturedPhotoRequest();
		EventBusinessSetFeaturedPhotoFinished eventBusinessSetFeaturedPhotoFinished = new EventBusinessSetFeaturedPhotoFinished();
		eventBusinessSetFeaturedPhotoFinished.mFlagOK = false;
		try{
			JSONObject jsonResult = solomoApiBusinessSetFeaturedPhotoRequest.execute(inputParameters);
			if(jsonResult!=null){
				if(jsonResult.has("success")){
					String result = jsonResult.getString("success");
					if(result.equals("true")){
						// OK is set as soon as the server reports success. The local
						// featured-photo update that follows is optional and depends on a
						// "featured" field in the reply.
						eventBusinessSetFeaturedPhotoFinished.mFlagOK = true;
						if(jsonResult.has("featured")){
							// The request map's "id" is used as the local business id for this
							// lookup.
							updateBusinessFeaturedPhoto(inputParameters.get("id"),jsonResult.getString("featured"));
						}
					}
				}
			}
		}
		catch(Exception exc){
			exc.printStackTrace();
			ExceptionReportingService.startActionReport(getApplicationContext(), getClass().toString(), true);
		}
		EventBus.getDefault().post(eventBusinessSetFeaturedPhotoFinished);
	}

	/**
	 * Removes a photo on the server, then drops it from the cached photo list of the business
	 * given by the "id" parameter.
	 */
	private void handleActionRemovePhoto(HashMap<String, String> inputParameters){
		SolomoApiBusinessRemovePhotoRequest solomoApiBusinessRemovePhotoRequest = new SolomoApiBusinessRemovePhotoRequest();
		EventBusinessRemovePhotoFinished eventBusinessRemovePhotoFinished = new EventBusinessRemovePhotoFinished();
		eventBusinessRemovePhotoFinished.mFlagOK = false;
		try{
			JSONObject jsonResult = solomoApiBusinessRemovePhotoRequest.execute(inputParameters);
			if(jsonResult!=null){
				if(jsonResult.has("success")){
					String result = jsonResult.getString("success");
					if(result.equals("true")){
						// Set before the local edit, so if reading or rewriting the cached photos
						// throws, the posted event still reports OK.
						eventBusinessRemovePhotoFinished.mFlagOK = true;
						SolomoBusinessTableAdapter solomoBusinessTableAdapter = new SolomoBusinessTableAdapter(getApplicationContext());
						ModelBusiness modelBusiness = solomoBusinessTableAdapter.getBusiness(Long.valueOf(inputParameters.get("id")));
						JSONArray jsonPhotos = new JSONArray(modelBusiness.getPhotos());
						int length = jsonPhotos.length();
						String deletedPhotoId = inputParameters.get("photo_id");
						JSONArray newPhotosArray = new JSONArray();
						// Keeps every photo whose id differs from photo_id, so all photos with
						// that id are dropped. If none match, the list is rewritten unchanged.
						for(int idx=0;idx<length;idx++){
							JSONObject examinedPhoto = jsonPhotos.getJSONObject(idx);
							String subPhotoId = examinedPhoto.getString("id");
							if(!subPhotoId.equals(deletedPhotoId)){
								newPhotosArray.put(examinedPhoto);
							}
						}
						// The server may also send back a new featured photo, for example when the
						// removed photo was the featured one. This is applied in the same row
						// update as the photo list.
						if(jsonResult.has("featured")){
							modelBusiness.setFeaturedPhoto(jsonResult.getString("featured"));
						}
						modelBusiness.setPhotos(newPhotosArray.toString());
						solomoBusinessTableAdapter.updateBusiness("mi_id", modelBusiness.getMiId(), modelBusiness);
					}
				}
			}
		}catch(Exception exc){
			exc.printStackTrace();
			ExceptionReportingService.startActionReport(getApplicationContext(), getClass().toString(), true);
		}
		EventBus.getDefault().post(eventBusinessRemovePhotoFinished);
	}

	/**
	 * No event is posted, so callers learn of new categories only by reading the preference.
	 */
	private void handleActionGetNewBusinessCategories(){
		SolomoApiNewBusinessCategoriesRequest solomoApiNewBusinessCategoriesRequest = new SolomoApiNewBusinessCategoriesRequest();
		try{
			JSONObject jsonResult = solomoApiNewBusinessCategoriesRequest.execute();
			if(jsonResult!=null){
				if(jsonResult.has("result")){
					String result = jsonResult.getString("result");
					// This endpoint signals success with "result" equal to "OK", not the "success"
					// field used by the other calls.
					if(result.equals("OK")){
						String stringCategories = jsonResult.getString("categories");
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
						// The raw categories JSON string is stored unparsed under this preference
						// key; readers must parse it themselves. commit() writes synchronously,
						// which is acceptable here because IntentService handlers run off the main
						// thread.
						prefs.edit().putString("solomo.new_business_categories", stringCategories).commit();
					}
				}
			}
		}catch(Exception exc){
			exc.printStackTrace();
			ExceptionReportingService.startActionReport(getApplicationContext(), getClass().toString(), true);
		}

	}

	private void handleActionGoogleBusinessSearch(String inputUserId,String inputToken,String inputLatitude,String inputLongitude,String inputRadius,String inputKeyword){
		GoogleApiPlaces googleApiPlaces = new GoogleApiPlaces();
		EventGoogleSearchFinished eventGoogleSearchFinished = new EventGoogleSearchFinished();
		eventGoogleSearchFinished.mFlagOK = false;
		try{
			JSONObject jsonObject = googleApiPlaces.executePlacesWrapper(inputUserId, inputToken, inputLatitude, inputLongitude, inputRadius, inputKeyword);
			if(jsonObject!=null){
				Log.i("BusinessFeedService", jsonObject.toString());
				if(jsonObject.has("status")){
					if(jsonObject.getString("success").equals("ok")){
						if(jsonObject.has("merged_list")){
							Log.i("BusinessFeedService", "test");
						}
					}
					else{
						Log.i("BusinessFeedService", jsonObject.toString());
					}
				}
			}
		}catch(Exception exc){
			exc.printStackTrace();
			ExceptionReportingService.startActionReport(getApplicationContext(), getClass().toString(), true);
		}
		EventBus.getDefault().post(eventGoogleSearchFinished);
	}

	/**
	 * Fetches analytics for one business and period and copies each series into the event for
	 * subscribers.
	 */
	private void handleActionFetchBusinessAnalytics(String inputBusinessId,
													String inputToken,
													String inputPeriod) {

		EventAnalyticsRequestFinished eventAnalyticsRequestFinished = new EventAnalyticsRequestFinished();
		eventAnalyticsRequestFinished.mFlagOK = false;

		SolomoApiBusinessAnalytics solomoApiBusinessAnalytics = new SolomoApiBusinessAnalytics();
		try{
			JSONObject jsonResult = solomoApiBusinessAnalytics.execute(inputBusinessId,inputToken,inputPeriod);
			if(jsonResult!=null){
				if(jsonResult.has("success")){
					String result = jsonResult.getString("success");
					if(result.equals("true")){
						// Every key below is required. A missing key makes getJSONArray throw, so
						// a partial reply is posted with mFlagOK false and only the fields read so
						// far filled in.
						eventAnalyticsRequestFinished.mPhotos = jsonResult.getJSONArray("photos");
						// chatTotal arrives as a string and is parsed to an Integer. A non-numeric
						// value throws, which skips the remaining fields and leaves mFlagOK false.
						eventAnalyticsRequestFinished.mChatTotal = Integer.valueOf(jsonResult.getString("chatTotal"));
						eventAnalyticsRequestFinished.mWebVisits = jsonResult.getJSONArray("visits_web");
						eventAnalyticsRequestFinished.mEvents = jsonResult.getJSONArray("events");
						eventAnalyticsRequestFinished.mMobileVisits = jsonResult.getJSONArray("visits_mobile");
						eventAnalyticsRequestFinished.mLabels = jsonResult.getJSONArray("labels");
						eventAnalyticsRequestFinished.mBusinessId = jsonResult.getString("business_id");
						eventAnalyticsRequestFinished.mProducts = jsonResult.getJSONArray("products");
						eventAnalyticsRequestFinished.mDeals = jsonResult.getJSONArray("deals");
						eventAnalyticsRequestFinished.mWebImpressions = jsonResult.getJSONArray("impressions_web");
						eventAnalyticsRequestFinished.mMobileImpressions = jsonResult.getJSONArray("impressions_mobile");
						eventAnalyticsRequestFinished.mChatDealShares = jsonResult.getJSONArray("deal_shares");
						eventAnalyticsRequestFinished.mChatEventShares = jsonResult.getJSONArray("event_shares");
						eventAnalyticsRequestFinished.mChatBlogShares = jsonResult.getJSONArray("blog_shares");
						eventAnalyticsRequestFinished.mChatPhotoShares = jsonResult.getJSONArray("photo_shares");
						eventAnalyticsRequestFinished.mChatBizShares = jsonResult.getJSONArray("biz_shares");
						eventAnalyticsRequestFinished.mChatRatingShares = jsonResult.getJSONArray("rating_shares");
						eventAnalyticsRequestFinished.mInChatPhotoViews = jsonResult.getJSONArray("photo_drills");
						eventAnalyticsRequestFinished.mInChatEventViews = jsonResult.getJSONArray("event_drills");
						eventAnalyticsRequestFinished.mInChatBizViews = jsonResult.getJSONArray("biz_drills");
						eventAnalyticsRequestFinished.mInChatBlogViews = jsonResult.getJSONArray("blog_drills");
						eventAnalyticsRequestFinished.mInChatDealViews = jsonResult.getJSONArray("deal_drills");
						eventAnalyticsRequestFinished.mInChatRatingViews = jsonResult.getJSONArray("rating_drills");
						eventAnalyticsRequestFinished.mChatRoutingRequests = jsonResult.getJSONArray("chat_routing_requests");
						eventAnalyticsRequestFinished.mChatRoutingAnswers = jsonResult.getJSONArray("chat_routing_answers");
						eventAnalyticsRequestFinished.mChatRoutingUnanswered = jsonResult.getJSONArray("chat_routing_unanswered");
						eventAnalyticsRequestFinished.mChatEmployeeMessages = jsonResult.getJSONArray("chat_employee_messages");
						eventAnalyticsRequestFinished.mChatCustomerMessages = jsonResult.getJSONArray("chat_customer_messages");

						// Reached only after every field above was read without an exception.
						eventAnalyticsRequestFinished.mFlagOK = true;
					}
				}
			}
		}catch(Exception exc){
			exc.printStackTrace();
			ExceptionReportingService.startActionReport(getApplicationContext(), getClass().toString(), true);
		}
		EventBus.getDefault().post(eventAnalyticsRequestFinished);
	}

	/**
	 * Fire-and-forget recording of a single analytics hit. On success it returns without posting
	 * anything. Any failure, including a null reply or a non-"true" result, only logs.
	 */
	private void handleActionRecordBusinessAnalytics(String inputBusinessId,String inputToken,String objectType,String objectId){
		EventAnalyticsRequestFinished eventAnalyticsRequestFinished = new EventAnalyticsRequestFinished();
		eventAnalyticsRequestFinished.mFlagOK = false;
		SolomoApiAnalyticsAdd solomoApiAnalyticsAdd = new SolomoApiAnalyticsAdd();
		try{
			JSONObject jsonResult = solomoApiAnalyticsAdd.execute(inputToken,inputBusinessId,objectType,objectId);
			if(jsonResult!=null){
				if(jsonResult.has("success")){
					String result = jsonResult.getString("success");
					if(result.equals("true")){
						return;
					}
				}
			}
		}catch(Exception exc){
			exc.printStackTrace();
			ExceptionReportingService.startActionReport(getApplicationContext(), getClass().toString(), true);
		}
		Log.i("BusinessFeedService", "analytics send failed");
	}


}
