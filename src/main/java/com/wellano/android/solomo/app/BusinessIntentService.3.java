package com.wellano.android.solomo.app;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;
import java.util.HashMap;

// Reads the extras of each incoming intent by action name and forwards them to the matching handler.
public class BusinessIntentService extends IntentService {

    /**
     * Runs on the IntentService worker thread, so each handler below may block; intents are
     * handled one at a time in arrival order.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored without logging.
        if (intent != null) {
            final String action = intent.getAction();
            // The string-equals order matters: the null-safe form is used for the earlier actions,
            // so a missing action falls through these checks rather than throwing.
            if ("BUSINESS_SEARCH_REQUEST".equals(action)) {
                final String[] param1 = intent.getStringArrayExtra("business.SEARCH_PARAM1");
                // Absent int extras default to 0, so a caller that omits the page or offset gets 0
                // rather than an error.
                final int param3 = intent.getIntExtra("business.SEARCH_PARAM3", 0);
                final String latitude = intent.getStringExtra("business.SEARCH_LATITUDE");
                final String longitude = intent.getStringExtra("business.SEARCH_LONGITUDE");
                // The flag read from the featured key is passed on as the analytics argument.
                final boolean analytics = intent.getBooleanExtra("business.FEATURED_FLAG", false);
                final boolean dealsOnly = intent.getBooleanExtra("business.DEALS_FLAG", false);
                final String sortOrder = intent.getStringExtra("business.SORT_ORDER");
                // A radius of 0 is what the handler receives when the caller sets none.
                final int radius = intent.getIntExtra("business.SEARCH_RADIUS", 0);
                // The sender class name lets the handler know which screen asked, so replies can
                // be routed back to it.
                final String senderClass = intent.getStringExtra("object.class");

                handleActionBusinessSearchRequest(param1, latitude, longitude,
                        radius, param3, analytics, sortOrder, dealsOnly, senderClass);
            } else if ("biz_search_discover".equals(action)) {
                final String[] param1 = intent.getStringArrayExtra("business.SEARCH_PARAM1");
                final int param3 = intent.getIntExtra("business.SEARCH_PARAM3", 0);
                final String latitude = intent.getStringExtra("business.SEARCH_LATITUDE");
                final String longitude = intent.getStringExtra("business.SEARCH_LONGITUDE");
                final boolean analytics = intent.getBooleanExtra("business.FEATURED_FLAG", false);
                intent.getBooleanExtra("business.DEALS_FLAG", false);
                final String sortOrder = intent.getStringExtra("business.SORT_ORDER");
                final int radius = intent.getIntExtra("business.SEARCH_RADIUS", 0);
                // When no count is supplied, the discover search asks for 5 results.
                final int results = intent.getIntExtra("business.RESULTS", 5);
                final String senderClass = intent.getStringExtra("object.class");

                // This call takes an int count as its eighth argument, so it resolves to a
                // different overload than the boolean deals-only call above.
                handleActionBusinessSearchRequest(param1, latitude, longitude,
                        radius, param3, analytics, sortOrder, results, senderClass);
            } else if ("BUSINESS_REVIEW_REQUEST".equals(action)) {
                final String bid = intent.getStringExtra("business.REVIEW_ID");
                final String rtext = intent.getStringExtra("business.REVIEW_TEXT");
                final int rating = intent.getIntExtra("business.REVIEW_RATING", 0);

                handleActionReviewRequest(bid, rtext, rating);
            } else if ("PRODUCT_REVIEW_REQUEST".equals(action)) {
                // Product reviews reuse the business review keys, so the id extra here carries a
                // product id.
                final String bid = intent.getStringExtra("business.REVIEW_ID");
                final String rtext = intent.getStringExtra("business.REVIEW_TEXT");
                final int rating = intent.getIntExtra("business.REVIEW_RATING", 0);

                handleActionProductReviewRequest(bid, rtext, rating);
            } else if ("BUSINESS_CATEGORIES_REQUEST".equals(action)) {
                // The same user-id and token keys are shared by most authenticated actions below.
                final String uid = intent.getStringExtra("business.USER_ID");
                final String token = intent.getStringExtra("business.TOKEN");

                handleActionCategoriesRequest(uid, token);
            } else if ("DEAL_DETAILS_REQUEST".equals(action)) {
                final String uid = intent.getStringExtra("business.USER_ID");
                final String token = intent.getStringExtra("business.TOKEN");
                final String did = intent.getStringExtra("deal.DEAL_ID");

                handleActionDealDetailsRequest(uid, token, did);
            } else if ("EVENT_DETAILS_REQUEST".equals(action)) {
                final String uid = intent.getStringExtra("business.USER_ID");
                final String token = intent.getStringExtra("business.TOKEN");
                final String eid = intent.getStringExtra("event.EVENT_ID");

                handleActionEventDetailsRequest(uid, token, eid);
            } else if ("PRODUCT_DETAILS_REQUEST".equals(action)) {
                final String uid = intent.getStringExtra("business.USER_ID");
                final String token = intent.getStringExtra("business.TOKEN");
                final String pid = intent.getStringExtra("product.PRODUCT_ID");

                // This handler's name is spelled as shown and must match its declaration.
                handleActionPrductDetailsRequest(uid, token, pid);
            } else if ("deal_redeem".equals(action)) {
                final String uid = intent.getStringExtra("business.USER_ID");
                final String token = intent.getStringExtra("business.TOKEN");
                final String did = intent.getStringExtra("deal.DEAL_ID");

                handleActionDealRedeem(uid, token, did);
            } else if ("REVIEW_DETAILS_REQUEST".equals(action)) {
                final String uid = intent.getStringExtra("business.USER_ID");
                final String token = intent.getStringExtra("business.TOKEN");
                // The rating id key is read as the review identifier.
                final String rid = intent.getStringExtra("review.RATING_ID");

                handleActionReviewDetailsRequest(uid, token, rid);
            } else if ("BUSINESS_TOGGLE_LOBBY_REQUEST".equals(action)) {
                final String uid = intent.getStringExtra("business.USER_ID");
                final String token = intent.getStringExtra("business.TOKEN");
                final String bid = intent.getStringExtra("business.BUSINESS_ID");

                handleActionTogglePublicLobby(uid, token, bid);
            } else if ("BUSINESS_SHORTCUTS_GET".equals(action)) {
                final String uid = intent.getStringExtra("business.USER_ID");
                final String token = intent.getStringExtra("business.TOKEN");
                final String bid = intent.getStringExtra("business.BUSINESS_ID");

                handleActionGetShortcuts(uid, token, bid);
            } else if ("BUSINESS_UPDATE".equals(action)) {
                final String uid = intent.getStringExtra("business.USER_ID");
                final String token = intent.getStringExtra("business.TOKEN");
                final String bid = intent.getStringExtra("business.BUSINESS_ID");
                final String name = intent.getStringExtra("update.name");
                final String desc = intent.getStringExtra("update.description");
                final String hours = intent.getStringExtra("update.hours");
                final String address = intent.getStringExtra("update.address1");
                final String url = intent.getStringExtra("update.url");
                final String phone = intent.getStringExtra("update.phone");
                final String latitude = intent.getStringExtra("update.latitude");
                final String longitude = intent.getStringExtra("update.longitude");
                final String city = intent.getStringExtra("update.city");
                final String neighborhood = intent.getStringExtra("update.borough");
                final String state = intent.getStringExtra("update.state");

                // Every field is put even when its extra is absent, so the map can hold null
                // values for these keys.
                HashMap<String, String> values = new HashMap<String, String>();
                values.put("name", name);
                values.put("description", desc);
                values.put("address1", address);
                values.put("hours", hours);
                values.put("phone1", phone);
                values.put("url", url);
                values.put("latitude", latitude);
                values.put("longitude", longitude);
                values.put("city", city);
                // The neighborhood value is sent under the borough key.
                values.put("borough", neighborhood);
                values.put("state", state);

                handleActionBusinessUpdate(uid, token, bid, values);
            } else if ("DEAL_CREATE_REQUEST".equals(action)) {
                // The deal actions read the business id from a plain key rather than the prefixed
                // one used by other actions.
                final String token = intent.getStringExtra("business.TOKEN");
                final String dname = intent.getStringExtra("deal_name");
                final String bid = intent.getStringExtra("business_id");
                final String dsdesc = intent.getStringExtra("short_desc");
                final String imgurl = intent.getStringExtra("img_url");
                final String sdate = intent.getStringExtra("start_date");
                final String edate = intent.getStringExtra("end_date");
                final String quantity = intent.getStringExtra("quantity");
                final String perCustomer = intent.getStringExtra("one_per_customer");
                final String hasQuantity = intent.getStringExtra("has_quantity");

                // The token travels inside the map for deal creation, not as a separate argument.
                HashMap<String, String> values = new HashMap<String, String>();
                values.put("token", token);
                values.put("business_id", bid);
                values.put("deal_name", dname);
                values.put("short_desc", dsdesc);
                values.put("img_url", imgurl);
                values.put("quantity", quantity);
                values.put("one_per_customer", perCustomer);
                values.put("has_quantity", hasQuantity);

                // The photo id is added only when the extra exists, so a deal without a photo
                // sends no photo key at all.
                if (intent.hasExtra("photo_id")) {
                    final String photoID = intent.getStringExtra("photo_id");
                    values.put("photo_id", photoID);
                }
                // Start and end dates are put even when null.
                values.put("start_date", sdate);
                values.put("end_date", edate);
                // Do the call to create the deal
                handleActionCreateDeal(values);
            } else if ("SHORTCUT_CREATE_REQUEST".equals(action)) {
                final String shortcut = intent.getStringExtra("shortcut_text");
                final String token = intent.getStringExtra("business.TOKEN");
                final String bid = intent.getStringExtra("business.BUSINESS_ID");

                HashMap<String, String> values = new HashMap<String, String>();
                values.put("token", token);
                values.put("business_id", bid);
                // The shortcut text is sent under a short key that differs from the extra name.
                values.put("sctext", shortcut);

                handleActionCreateShortcut(values);
            } else if ("DEAL_DELETE_REQUEST".equals(action)) {
                final String did = intent.getStringExtra("deal.DEAL_ID");
                final String token = intent.getStringExtra("business.TOKEN");
                final String bid = intent.getStringExtra("business.BUSINESS_ID");

                HashMap<String, String> params = new HashMap<String, String>();
                params.put("token", token);
                // For deletion the business id appears twice: as an argument and inside the params
                // map under a different key.
                params.put("associated_business_id", bid);

                handleActionDeleteDeal(bid, did, params);
            } else if ("DEAL_UPDATE_REQUEST".equals(action)) {
                final String token = intent.getStringExtra("business.TOKEN");
                final String dname = intent.getStringExtra("deal_name");
                final String bid = intent.getStringExtra("business_id");
                final String dsdesc = intent.getStringExtra("short_desc");
                final String imgurl = intent.getStringExtra("img_url");
                final String sdate = intent.getStringExtra("start_date");
                final String edate = intent.getStringExtra("end_date");
                // Update reads the deal id from the prefixed key while the other deal fields use
                // plain keys.
                final String did = intent.getStringExtra("deal.DEAL_ID");
                final String quantity = intent.getStringExtra("quantity");
                final String perCustomer = intent.getStringExtra("one_per_customer");
                final String hasQuantity = intent.getStringExtra("has_quantity");

                HashMap<String, String> values = new HashMap<String, String>();
                values.put("token", token);
                values.put("business_id", bid);
                values.put("deal_name", dname);
                values.put("short_desc", dsdesc);
                values.put("img_url", imgurl);
                if (intent.hasExtra("photo_id")) {
                    final String photoID = intent.getStringExtra("photo_id");
                    values.put("photo_id", photoID);
                }
                values.put("start_date", sdate);
                values.put("end_date", edate);
                values.put("quantity", quantity);
                values.put("one_per_customer", perCustomer);
                values.put("has_quantity", hasQuantity);

                handleActionUpdateDeal(did, values);
            } else if ("SHORTCUT_DELETE_REQUEST".equals(action)) {
                // The shortcut id is passed separately from the map, which carries only token and
                // business id.
                final String shortcut = intent.getStringExtra("business.shortcut_id");
                final String token = intent.getStringExtra("business.TOKEN");
                final String bid = intent.getStringExtra("business.BUSINESS_ID");

                HashMap<String, String> values = new HashMap<String, String>();
                values.put("token", token);
                values.put("business_id", bid);

                handleActionDeleteShortcut(shortcut, values);
            } else if ("EVENT_CREATE_REQUEST".equals(action)) {
                final String token = intent.getStringExtra("business.TOKEN");
                // Despite its local name, this value is read from the business id key and sent as
                // business_id.
                final String bname = intent.getStringExtra("business_id");
                final String ename = intent.getStringExtra("name");
                final String phone = intent.getStringExtra("phone");
                final String sdesc = intent.getStringExtra("short_description");
                final String start = intent.getStringExtra("start");
                final String eduration = intent.getStringExtra("duration");
                final String price = intent.getStringExtra("price");
                final String photoID = intent.getStringExtra("photo_id");

                HashMap<String, String> values = new HashMap<String, String>();
                values.put("token", token);
                values.put("business_id", bname);
                values.put("name", ename);
                values.put("phone", phone);
                values.put("short_description", sdesc);
                values.put("start", start);
                values.put("duration", eduration);
                values.put("price", price);
                // Events check the photo for null, so a photo extra present but null is also left
                // out.
                if (photoID != null) {
                    values.put("photo_id", photoID);
                }
                handleActionCreateEvent(values);
            } else if ("EVENT_DELETE_REQUEST".equals(action)) {
                final String token = intent.getStringExtra("business.TOKEN");
                final String bid = intent.getStringExtra("business_id");
                final String eid = intent.getStringExtra("id");

                // Argument order here is business id, event id, then token.
                handleActionDeleteEvent(bid, eid, token);
            } else if ("EVENT_UPDATE_REQUEST".equals(action)) {
                final String token = intent.getStringExtra("business.TOKEN");
                final String bname = intent.getStringExtra("business_id");
                final String eid = intent.getStringExtra("id");
                final String ename = intent.getStringExtra("name");
                final String phone = intent.getStringExtra("phone");
                final String sdesc = intent.getStringExtra("short_description");
                final String start = intent.getStringExtra("start");
                final String eduration = intent.getStringExtra("duration");
                final String price = intent.getStringExtra("price");
                final String photoID = intent.getStringExtra("photo_id");

                HashMap<String, String> values = new HashMap<String, String>();
                values.put("token", token);
                values.put("business_id", bname);
                // Updates send the event id inside the map and also as a separate argument.
                values.put("id", eid);
                values.put("name", ename);
                values.put("phone", phone);
                values.put("short_description", sdesc);
                values.put("start", start);
                values.put("duration", eduration);
                values.put("price", price);
                if (photoID != null) {
                    values.put("photo_id", photoID);
                }
                handleActionUpdateEvent(bname, eid, values);
            } else if ("BUSINESS_CREATE_REQUEST".equals(action)) {
                // Business creation uses bare keys such as token, lat and lng instead of the
                // prefixed ones.
                final String token = intent.getStringExtra("token");
                final String name = intent.getStringExtra("name");
                final String address1 = intent.getStringExtra("address1");
                final String latitude = intent.getStringExtra("lat");
                final String longitude = intent.getStringExtra("lng");
                String desc = null;
                // Each optional field is read only when present and added only when non-null, so
                // the map holds no null values for optionals.
                if(intent.hasExtra("long_description")){
                    desc = intent.getStringExtra("long_description");
                }
                String phone = null;
                if(intent.hasExtra("phone1")){
                    phone = intent.getStringExtra("phone1");
                }
                String city = null;
                if(intent.hasExtra("city")){
                    city = intent.getStringExtra("city");
                }
                String state = null;
                if(intent.hasExtra("state")){
                    state = intent.getStringExtra("state");
                }
                String country = null;
                if(intent.hasExtra("country")){
                    country = intent.getStringExtra("country");
                }
                String address2 = null;
                if(intent.hasExtra("address2")){
                    address2 = intent.getStringExtra("address2");
                }
                String hours = null;
                if(intent.hasExtra("hours")){
                    hours = intent.getStringExtra("hours");
                }

                // The required fields are put unconditionally and may be null if the caller
                // omitted them.
                HashMap<String, String> values = new HashMap<String, String>();
                values.put("token", token);
                values.put("name", name);
                values.put("address1", address1);
                values.put("lat", latitude);
                values.put("lng", longitude);
                // Optionals
                if(phone != null){
                    values.put("phone1", phone);
                }
                if(desc != null){
                    values.put("long_description", desc);
                }
                if(city != null){
                    values.put("city", city);
                }
                if(state != null){
                    values.put("state", state);
                }
                if(country != null){
                    values.put("country", country);
                }
                if(address2 != null){
                    values.put("address2", address2);
                }
                if(hours != null){
                    values.put("hours", hours);
                }
                // The categories extra must be both present and non-null to be sent.
                if (intent.hasExtra("categories_v2")) {
                    final String categories = intent.getStringExtra("categories_v2");
                    if (categories != null) {
                        values.put("categories_v2", categories);
                    }
                }

                handleActionBusinessCreate(values);
            } else if ("BUSINESS_GET_REQUEST".equals(action)) {
                final String token = intent.getStringExtra("business.TOKEN");
                final String bid = intent.getStringExtra("business.BUSINESS_ID");

                // Argument order is business id first, then token.
                handleActionBusinessGetDetails(bid, token);
            } else if ("BLOG_CREATE_REQUEST".equals(action)) {
                final String token = intent.getStringExtra("business.TOKEN");
                final String bid = intent.getStringExtra("business_id");
                final String desc = intent.getStringExtra("long_description");
                final String title = intent.getStringExtra("title");
                final String url = intent.getStringExtra("official_url");
                final String photo = intent.getStringExtra("photo_id");
                final String tags = intent.getStringExtra("raw_tags");

                // Title and description are always sent; url, photo and tags are added only when
                // non-null.
                HashMap<String, String> values = new HashMap<String, String>();
                values.put("token", token);
                values.put("business_id", bid);
                values.put("long_description", desc);
                values.put("title", title);
                // Optionals
                if (url != null) {
                    values.put("official_url", url);
                }
                if (photo != null) {
                    values.put("photo_id", photo);
                }
                if (tags != null) {
                    values.put("raw_tags", tags);
                }
                // Do the request to create Blog
                handleActionBusinessBlogCreate(values);
            } else if ("BLOG_UPDATE_REQUEST".equals(action)) {
                // Here the blog id comes from the id key and the owning business from business_id.
                final String bid = intent.getStringExtra("id");
                final String token = intent.getStringExtra("business.TOKEN");
                final String sbid = intent.getStringExtra("business_id");
                final String desc = intent.getStringExtra("long_description");
                final String title = intent.getStringExtra("title");
                final String url = intent.getStringExtra("official_url");
                final String photo = intent.getStringExtra("photo_id");
                final String tags = intent.getStringExtra("raw_tags");

                HashMap<String, String> values = new HashMap<String, String>();
                values.put("token", token);
                values.put("business_id", sbid);
                values.put("long_description", desc);
                values.put("title", title);
                // Optionals
                if (url != null) {
                    values.put("official_url", url);
                }
                if (photo != null) {
                    values.put("photo_id", photo);
                }
                if (tags != null) {
                    values.put("raw_tags", tags);
                }
                // Do the request to update Blog
                handleActionBusinessBlogUpdate(bid, values);
            } else if ("BLOG_DELETE_REQUEST".equals(action)) {
                final String token = intent.getStringExtra("business.TOKEN");
                final String sbid = intent.getStringExtra("business_id");
                final String bid = intent.getStringExtra("id");

                HashMap<String, String> values = new HashMap<String, String>();
                values.put("token", token);
                values.put("business_id", sbid);

                // Only token and business id go in the map; the blog id is a separate argument.
                handleActionBusinessBlogDelete(bid, values);
            } else if ("SET_FEATURED_PHOTO".equals(action)) {
                // Photo actions use bare token and id keys, where id holds the business id.
                final String pid = intent.getStringExtra("photo_id");
                final String token = intent.getStringExtra("token");
                final String bid = intent.getStringExtra("id");

                HashMap<String, String> values = new HashMap<String, String>();
                values.put("token", token);
                values.put("id", bid);
                values.put("photo_id", pid);

                handleActionSetFeaturedPhoto(values);
            } else if ("REMOVE_PHOTO".equals(action)) {
                final String pid = intent.getStringExtra("photo_id");
                final String token = intent.getStringExtra("token");
                final String bid = intent.getStringExtra("id");

                HashMap<String, String> values = new HashMap<String, String>();
                values.put("token", token);
                values.put("id", bid);
                values.put("photo_id", pid);

                handleActionRemovePhoto(values);
            } else if ("GET_NEW_BUSINESS_CATEGORIES".equals(action)) {
                // This action needs no extras.
                handleActionGetNewBusinessCategories();
            } else if ("GOOGLE_BIZ_SEARCH".equals(action)) {
                final String latitude = intent.getStringExtra("business.SEARCH_LATITUDE");
                final String longitude = intent.getStringExtra("business.SEARCH_LONGITUDE");
                // For this search the radius is read as a string from the first search parameter
                // key and the keywords from the second.
                final String radius = intent.getStringExtra("business.SEARCH_PARAM1");
                final String keywords = intent.getStringExtra("business.SEARCH_PARAM2");
                final String token = intent.getStringExtra("business.TOKEN");
                final String userId = intent.getStringExtra("business.USER_ID");

                handleActionGoogleBusinessSearch(userId, token, latitude, longitude, radius, keywords);
            } else if (action.equals("BIZ_ANALYTICS")) {
                final String bid = intent.getStringExtra("business.BUSINESS_ID");
                final String token = intent.getStringExtra("business.TOKEN");
                final String period = intent.getStringExtra("analytic.period");

                handleActionFetchBusinessAnalytics(bid, token, period);
            } else if (action.equals("ANALYTICS_RECORD")) {
                final String bid = intent.getStringExtra("business.BUSINESS_ID");
                final String token = intent.getStringExtra("business.TOKEN");
                final String opType = intent.getStringExtra("object.type");
                final String oId = intent.getStringExtra("object.id");

                handleActionRecordBusinessAnalytics(bid, token, opType, oId);
            } else if (action.equals("like")) {
                final String token = intent.getStringExtra("business.TOKEN");
                final String uid = intent.getStringExtra("business.USER_ID");
                // The chat user id and type identify the other party; object id and type identify
                // what is liked.
                final String oId = intent.getStringExtra("chat_user_id");
                final String oType = intent.getStringExtra("chat_user_type");
                final String id = intent.getStringExtra("object.id");
                final String type = intent.getStringExtra("object.type");

                handleActionLike(uid, token, oId, oType, id, type);
            } else if (action.equals("get_employee_list")) {
                final String bid = intent.getStringExtra("business.BUSINESS_ID");

                // Only the business id is read; no token is passed.
                handleActionGetEmployeeList(bid);
            } else if (action.equals("event_search")) {
                String token = intent.getStringExtra("business.TOKEN");
                String uid = intent.getStringExtra("business.USER_ID");
                final String query = intent.getStringExtra("query");
                final String latitude = intent.getStringExtra("update.latitude");
                final String longitude = intent.getStringExtra("update.longitude");

                // If either the token or user id is missing, both are replaced together so the
                // search runs as a guest.
                if ((token == null) || (uid == null)) {
                    token = "YOUR_GUEST_TOKEN"; // Dummy Token
                    uid = "2098"; // Dummy User
                }

                handleActionEventSearch(query, token, uid, latitude, longitude);
            } else if (action.equals("deal_search")) {
                String token = intent.getStringExtra("business.TOKEN");
                String uid = intent.getStringExtra("business.USER_ID");
                final String query = intent.getStringExtra("query");
                final String latitude = intent.getStringExtra("update.latitude");
                final String longitude = intent.getStringExtra("update.longitude");

                // Same guest substitution as event search: a missing token or user id replaces
                // both.
                if ((token == null) || (uid == null)) {
                    token = "YOUR_GUEST_TOKEN"; // Dummy Token
                    uid = "2098"; // Dummy User
                }

                handleActionDealSearch(query, token, uid, latitude, longitude);
            } else if (action.equals("curated_lists")) {
                String token = intent.getStringExtra("business.TOKEN");
                String uid = intent.getStringExtra("business.USER_ID");
                final String latitude = intent.getStringExtra("update.latitude");
                final String longitude = intent.getStringExtra("update.longitude");

                // Unlike the searches above, curated lists pass token and user id through even
                // when null.
                handleActionGetCuratedList(token, uid, latitude, longitude);
            } else if (action.equals("claim_business")) {
                String token = intent.getStringExtra("business.TOKEN");
                String uid = intent.getStringExtra("business.USER_ID");
                final String bid = intent.getStringExtra("business.BUSINESS_ID");

                handleActionClaimBusiness(uid, token, bid);
            } else if (action.equals("customer_list_get")) {
                final String bid = intent.getStringExtra("business.BUSINESS_ID");

                handleActionCustomerListGet(bid);
            } else if (action.equals("customer_create")) {
                final String bid = intent.getStringExtra("business.BUSINESS_ID");
                final String cname = intent.getStringExtra("customer_name");
                final String cemail = intent.getStringExtra("customer_email");
                final String cphone = intent.getStringExtra("customer_phone");
                final String cnotes = intent.getStringExtra("customer_notes");

                // The linked user id stays null unless the extra is present.
                String uid = null;
                if (intent.hasExtra("customer_mi_user_id")) {
                    uid = intent.getStringExtra("customer_mi_user_id");
                }

                handleActionCustomerCreate(bid, cname, cemail, cphone, cnotes, uid);
            } else if (action.equals("customer_delete")) {
                final String bid = intent.getStringExtra("business.BUSINESS_ID");
                final String cid = intent.getStringExtra("customer_id");

                handleActionCustomerDelete(bid, cid);
            } else if (action.equals("customer_update")) {
                final String bid = intent.getStringExtra("business.BUSINESS_ID");
                final String cid = intent.getStringExtra("customer_id");

                // Each customer field stays null when its extra is absent, so the handler can tell
                // unset fields from empty ones.
                String cname = null;
                if (intent.hasExtra("customer_name")) {
                    cname = intent.getStringExtra("customer_name");
                }

                String cemail = null;
                if (intent.hasExtra("customer_email")) {
                    cemail = intent.getStringExtra("customer_email");
                }

                String cphone = null;
                if (intent.hasExtra("customer_phone")) {
                    cphone = intent.getStringExtra("customer_phone");
                }

                String cnotes = null;
                if (intent.hasExtra("customer_notes")) {
                    cnotes = intent.getStringExtra("customer_notes");
                }

                String cuid = null;
                if (intent.hasExtra("customer_mi_user_id")) {
                    cuid = intent.getStringExtra("customer_mi_user_id");
                }

                // Phone is passed before email here, the reverse of the create call.
                handleActionCustomerUpdate(bid, cid, cname, cphone, cemail, cnotes, cuid);
            } else if (action.equals("event_searchv2")) {
                final String query = intent.getStringExtra("query");
                final String location = intent.getStringExtra("location");

                handleActionEventSearchV2(query, location);
            } else if (action.equals("product_search")) {
                final String query = intent.getStringExtra("query");
                final String latitude = intent.getStringExtra("update.latitude");
                final String longitude = intent.getStringExtra("update.longitude");
                final String senderClass = intent.getStringExtra("object.class");

                handleActionProductSearch(query, latitude, longitude, senderClass);
            } else if (action.equals("experience_search")) {
                final String type = intent.getStringExtra("object.type");
                final String page = intent.getStringExtra("page");

                handleActionExperienceList(type, page);
            } else if (action.equals("experience_details")) {
                final String eid = intent.getStringExtra("event.EVENT_ID");

                handleActionExperienceDetailRequest(eid);
            } else if (action.equals("experience_details_slug")) {
                // The slug is read from the event id key.
                final String slug = intent.getStringExtra("event.EVENT_ID");

                handleActionExperienceDetailSlugRequest(slug);
            } else if (action.equals("experience_blog")) {
                // The blog slug is read from the url key.
                final String slug = intent.getStringExtra("update.url");

                handleActionExperienceBlogRequest(slug);
            } else if (action.equals("deal_home_list")) {
                final String type = intent.getStringExtra("object.type");
                final String page = intent.getStringExtra("page");

                handleActionDealList(type, page);
            } else if (action.equals("booking.create")) {
                String uid = intent.getStringExtra("business.USER_ID");
                String token = intent.getStringExtra("business.TOKEN");
                String id = intent.getStringExtra("object.id");
                final String type = intent.getStringExtra("object.type");
                final String date = intent.getStringExtra("booking.date");
                final String guests = intent.getStringExtra("booking.guests");

                handleActionBookingCreate(uid, token, id, type, date, guests);
            } else if (action.equals("booking.list")) {
                String uid = intent.getStringExtra("business.USER_ID");
                String token = intent.getStringExtra("business.TOKEN");
                String id = intent.getStringExtra("object.id");
                final String type = intent.getStringExtra("object.type");

                handleActionGetBookings(uid, token, id, type);
            } else if (action.equals("booking.delete")) {
                String uid = intent.getStringExtra("business.USER_ID");
                String token = intent.getStringExtra("business.TOKEN");
                String id = intent.getStringExtra("object.id");

                handleActionBookingDelete(uid, token, id);
            } else if (action.equals("booking.pay")) {
                String uid = intent.getStringExtra("business.USER_ID");
                String token = intent.getStringExtra("business.TOKEN");
                String oid = intent.getStringExtra("object.id");
                final String total = intent.getStringExtra("booking.total");
                final String card = intent.getStringExtra("booking.card");
                // The gift email is optional; without it the handler receives null.
                String email = intent.getStringExtra("booking.gift_email");

                handleActionBookingPayment(uid, token, oid, total, card, email);
            } else if (action.equals("booking.quickpay")) {
                String uid = intent.getStringExtra("business.USER_ID");
                String token = intent.getStringExtra("business.TOKEN");
                String oid = intent.getStringExtra("object.id");
                final String total = intent.getStringExtra("booking.total");
                final String card = intent.getStringExtra("booking.card");
                final String holder = intent.getStringExtra("booking.holder");
                String email = intent.getStringExtra("booking.gift_email");

                handleActionBookingQuickPayment(uid, token, oid, total, card, holder, email);
            } else if (action.equals("booking.newuser.pay")) {
                String uid = intent.getStringExtra("business.USER_ID");
                String token = intent.getStringExtra("business.TOKEN");
                String oid = intent.getStringExtra("object.id");
                final String total = intent.getStringExtra("booking.total");
                final String card = intent.getStringExtra("booking.card");
                final String holder = intent.getStringExtra("booking.holder");
                final String email = intent.getStringExtra("booking.email");
                final String phone = intent.getStringExtra("booking.phone");
                final String zip = intent.getStringExtra("booking.zip");
                // The express flag defaults to false, so card details are not saved unless the
                // caller asks.
                final boolean save = intent.getBooleanExtra("booking.express", false);
                String giftEmail = intent.getStringExtra("booking.gift_email");

                handleActionBookingNewUserPayment(uid, token, oid, total, card, holder, email, phone, zip, save, giftEmail);
            } else if (action.equals("booking.pay.oxxo")) {
                String uid = intent.getStringExtra("business.USER_ID");
                String token = intent.getStringExtra("business.TOKEN");
                String oid = intent.getStringExtra("object.id");
                final String total = intent.getStringExtra("booking.total");
                String giftEmail = intent.getStringExtra("booking.gift_email");

                handleActionBookingPaymentOxxo(uid, token, oid, total, giftEmail);
            } else if (action.equals("booking.pay.oxxo.newuser")) {
                String uid = intent.getStringExtra("business.USER_ID");
                String token = intent.getStringExtra("business.TOKEN");
                String oid = intent.getStringExtra("object.id");
                final String total = intent.getStringExtra("booking.total");
                String holder = intent.getStringExtra("booking.holder");
                String email = intent.getStringExtra("booking.email");
                String phone = intent.getStringExtra("booking.phone");
                String zip = intent.getStringExtra("booking.zip");
                String giftEmail = intent.getStringExtra("booking.gift_email");

                handleActionBookingPaymentOxxoNew(uid, token, oid, total, holder, email, phone, zip, giftEmail);
            } else if (action.equals("booking.pay.credits")) {
                String uid = intent.getStringExtra("business.USER_ID");
                String token = intent.getStringExtra("business.TOKEN");
                String oid = intent.getStringExtra("object.id");
                final String total = intent.getStringExtra("booking.total");
                String giftEmail = intent.getStringExtra("booking.gift_email");

                handleActionBookingPaymentCredits(uid, token, oid, total, giftEmail);
            } else if (action.equals("like.create")) {
                final String uid = intent.getStringExtra("business.USER_ID");
                final String token = intent.getStringExtra("business.TOKEN");
                final String oId = intent.getStringExtra("object.id");
                final String oType = intent.getStringExtra("object.type");
                final String value = intent.getStringExtra("value");

                handleActionLikeCreate(uid, token, oId, oType, value);
            } else if (action.equals("review.create")) {
                final String uid = intent.getStringExtra("business.USER_ID");
                final String token = intent.getStringExtra("business.TOKEN");
                final String oId = intent.getStringExtra("object.id");
                final String oType = intent.getStringExtra("object.type");
                final String value = intent.getStringExtra("value");
                final String lid = intent.getStringExtra("like");

                handleActionReviewCreate(uid, token, oId, oType, value, lid);
            } else if (action.equals("review.get")) {
                final String uid = intent.getStringExtra("business.USER_ID");
                final String token = intent.getStringExtra("business.TOKEN");
                final String oId = intent.getStringExtra("object.id");
                final String oType = intent.getStringExtra("object.type");
                final String page = intent.getStringExtra("page");
                // The order flag defaults to true, so the list is treated as reviews unless the
                // caller sets it false.
                final boolean isReview = intent.getBooleanExtra("order", true);

                handleActionReviewList(uid, token, oId, oType, page, isReview);
            } else if (action.equals("experience.photo.get")) {
                String uid = intent.getStringExtra("business.USER_ID");
                String token = intent.getStringExtra("business.TOKEN");
                String id = intent.getStringExtra("object.id");

                handleActionPhotoList(uid, token, id);
            } else if (action.equals("experience_search_query")) {
                // In this search the three search parameter keys carry query, categories and
                // order, all as strings.
                final String query = intent.getStringExtra("business.SEARCH_PARAM1");
                final String categories = intent.getStringExtra("business.SEARCH_PARAM2");
                final String order = intent.getStringExtra("business.SEARCH_PARAM3");
                final String sortOrder = intent.getStringExtra("business.SORT_ORDER");
                final String page = intent.getStringExtra("page");

                handleActionSearchExperience(query, categories, order, sortOrder, page);
            } else {
                // Unknown actions are only logged; no handler runs and nothing is sent back.
                Log.i("BusinessFeedService", "invalid parameter");
            }
        }
    }

}
