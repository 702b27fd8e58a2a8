/*
 * Wraps the deal favorite-list endpoints and the deals feed, one public method per server call,
 * each built from the inherited base URL plus a fixed path. The two reads send everything in the
 * query string through the inherited getUrl. The six list mutations keep only format=json in the
 * URL and pass the other fields as a list to the inherited postUrl. Every method ends the same
 * way: it logs failures and returns null, or returns the body parsed by JSONTokener and cast to
 * JSONObject. Calls share no state beyond the field-name constants.
 */
package com.wellano.android.solomo.app.SolomoApi;

import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SolomoApiDealList extends SolomoApiBaseRequest {

    /**
     * Form field for a list's display name, posted by executeCreateList and executeRenameList.
     */
    private String PARAM_FIELD_LIST_NAME = "name" ;

    /**
     * Form field naming the target list, posted by every mutation except executeCreateList.
     */
    private String PARAM_FIELD_LIST_ID = "list_id" ;

    /**
     * Form field naming the deal, posted only by executeAddToList and executeRemoveFromList,
     * always after the list id.
     */
    private String PARAM_FIELD_DEAL_ID = "deal_id" ;

    /**
     * Query parameter used only by executeGetListsHome, and only when its type argument is not
     * empty.
     */
    private String PARAM_FIELD_TYPE = "type" ;

    /**
     * Query parameter carrying the page argument of executeGetListsHome, sent on both of its
     * branches.
     */
    private String PARAM_FIELD_PAGE = "page" ;

    /**
     * Log tag shared by every failure message in this class.
     */
    private static final String TAG = "DealListApi";

    /**
     * GETs the favorite_list_get endpoint with apikey, ver, format, token and user_id in the query
     * string. Returns the parsed object, or null on any failure.
     */
    public JSONObject executeGetLists (String inputUserId, String inputToken) {

        String url = getBaseUrl();
        url += "deals/favorite_list_get";

        final String myUrl;
        // appendQueryParameter percent-encodes each key and value, so characters such as & or =
        // inside a token cannot split it into extra parameters.
        myUrl = Uri.parse(url)
                .buildUpon()
                .appendQueryParameter("apikey", "YOUR_API_KEY")
                .appendQueryParameter("ver",    "a.0.9.8.08.20.2016")
                .appendQueryParameter("format", "json")
                .appendQueryParameter("token",  inputToken)
                .appendQueryParameter("user_id", inputUserId)
                .build()
                .toString();

        String jsonString = null;
        try {
            // An IOException is only logged; jsonString stays null, and the check below returns
            // null.
            jsonString = getUrl(myUrl, false) ;
        } catch(IOException ioe) {
            Log.i(TAG, "exception " + ioe);
        }

        // prepare return object
        JSONObject jString = null;

        // A null body means either getUrl threw, as logged above, or it returned null itself; both
        // cases stop here without parsing.
        if( jsonString == null ) {
            Log.i(TAG, "null result from query");
            return null;
        } else {
           // convert string to JSONObject
            try {
                // A reply that is a JSON array or a bare value fails the cast; that
                // ClassCastException is caught below along with JSONException.
                JSONObject jObject = (JSONObject) new JSONTokener(jsonString).nextValue();
                jString = jObject ;
            } catch(Exception je) {
                Log.i(TAG, "exception is " + je.toString());
                return null;
            }

        }

        return jString;
    }


    /**
     * Creates a list called name by POSTing it under PARAM_FIELD_LIST_NAME after the apikey, ver,
     * token and user_id credentials.
     */
    public JSONObject executeCreateList (String userId, String token, String name) {
        String url = getBaseUrl();
        url += "deals/favorite_list_create";

        Uri.Builder EndpointBuilder = Uri.parse(url).buildUpon() ;
        // Only format travels in the URL query; every other field goes through the parameter list
        // passed to postUrl.
        EndpointBuilder.appendQueryParameter("format", "json");

        ArrayList<NameValuePair> urlParameters = new ArrayList<NameValuePair>();

        urlParameters.add(new BasicNameValuePair("apikey", "YOUR_API_KEY"));
        urlParameters.add(new BasicNameValuePair("ver",    "a.0.9.8.08.20.2016"));
        urlParameters.add(new BasicNameValuePair("token",  token));
        urlParameters.add(new BasicNameValuePair("user_id",  userId));
        urlParameters.add(new BasicNameValuePair(PARAM_FIELD_LIST_NAME,  name));
        // url is rebuilt from the builder, so it becomes the base URL plus
        // deals/favorite_list_create?format=json.
        url =  EndpointBuilder.build().toString();

        String jsonString = null;
        try {
            // A failed post is only logged, leaving jsonString null for the check below.
            jsonString = postUrl(url, urlParameters, false) ;
        } catch(IOException ioe) {
            Log.i(TAG, "exception " + ioe);
        }


        // prepare return object
        JSONObject jString = null;

        if( jsonString == null ) {
            Log.i(TAG, "null result from query");
            return null;
        } else {
            // convert string to JSONObject
            try {
                JSONObject jObject = (JSONObject) new JSONTokener(jsonString).nextValue();
                jString = jObject ;
            } catch(Exception je) {
                Log.i(TAG, "exception is " + je.toString());
                return null;
            }

        }

        return jString;
    }


    /**
     * Deletes the list named by listId; same as executeCreateList except for the path and the
     * list_id field in place of name.
     */
    public JSONObject executeDeleteList (String userId, String token, String listId) {
        String url = getBaseUrl();
        url += "deals/favorite_list_delete";

        Uri.Builder EndpointBuilder = Uri.parse(url).buildUpon() ;
        EndpointBuilder.appendQueryParameter("format", "json");

        ArrayList<NameValuePair> urlParameters = new ArrayList<NameValuePair>();

        urlParameters.add(new BasicNameValuePair("apikey", "YOUR_API_KEY"));
        urlParameters.add(new BasicNameValuePair("ver",    "a.0.9.8.08.20.2016"));
        urlParameters.add(new BasicNameValuePair("token",  token));
        urlParameters.add(new BasicNameValuePair("user_id",  userId));
        urlParameters.add(new BasicNameValuePair(PARAM_FIELD_LIST_ID,  listId));
        url =  EndpointBuilder.build().toString();

        String jsonString = null;
        try {
            jsonString = postUrl(url, urlParameters, false) ;
        } catch(IOException ioe) {
            Log.i(TAG, "exception " + ioe);
        }


        // prepare return object
        JSONObject jString = null;

        if( jsonString == null ) {
            Log.i(TAG, "null result from query");
            return null;
        } else {
            // convert string to JSONObject
            try {
                JSONObject jObject = (JSONObject) new JSONTokener(jsonString).nextValue();
                jString = jObject ;
            } catch(Exception je) {
                Log.i(TAG, "exception is " + je.toString());
                return null;
            }

        }

        return jString;
    }

    /**
     * Adds dealId to listId. Both ids are posted after the credentials, list_id first and then
     * deal_id.
     */
    public JSONObject executeAddToList (String userId, String token, String listId, String dealId) {
        String url = getBaseUrl() ;

        url += "deals/favorite_list_add_deal";

        Uri.Builder EndpointBuilder = Uri.parse(url).buildUpon() ;
        EndpointBuilder.appendQueryParameter("format", "json");

        ArrayList<NameValuePair> urlParameters = new ArrayList<NameValuePair>();

        urlParameters.add(new BasicNameValuePair("apikey", "YOUR_API_KEY"));
        urlParameters.add(new BasicNameValuePair("ver",    "a.0.9.8.08.20.2016"));
        urlParameters.add(new BasicNameValuePair("token",  token));
        urlParameters.add(new BasicNameValuePair("user_id",  userId));
        urlParameters.add(new BasicNameValuePair(PARAM_FIELD_LIST_ID,  listId));
        urlParameters.add(new BasicNameValuePair(PARAM_FIELD_DEAL_ID,  dealId));

        // The URL carries format=json only; the ids travel in the POST body built above.
        url =  EndpointBuilder.build().toString();

        String jsonString = null;
        try {
            jsonString = postUrl(url, urlParameters, false) ;
        } catch(IOException ioe) {
            Log.i(TAG, "exception " + ioe);
        }


        // prepare return object
        JSONObject jString = null;

        if( jsonString == null ) {
            Log.i(TAG, "null result from query");
            return null;
        } else {
            // convert string to JSONObject
            try {
                JSONObject jObject = (JSONObject) new JSONTokener(jsonString).nextValue();
                jString = jObject ;
            } catch(Exception je) {
                Log.i(TAG, "exception is " + je.toString());
                return null;
            }

        }

        return jString;


    }

    /**
     * Same as executeAddToList, against the favorite_list_remove_deal path, with the same four
     * fields in the same order.
     */
    public JSONObject executeRemoveFromList (String userId, String token, String listId, String dealId) {
        String url = getBaseUrl();
        url += "deals/favorite_list_remove_deal";

        Uri.Builder EndpointBuilder = Uri.parse(url).buildUpon() ;
        EndpointBuilder.appendQueryParameter("format", "json");

        ArrayList<NameValuePair> urlParameters = new ArrayList<NameValuePair>();

        urlParameters.add(new BasicNameValuePair("apikey", "YOUR_API_KEY"));
        urlParameters.add(new BasicNameValuePair("ver",    "a.0.9.8.08.20.2016"));
        urlParameters.add(new BasicNameValuePair("token",  token));
        urlParameters.add(new BasicNameValuePair("user_id",  userId));
        urlParameters.add(new BasicNameValuePair(PARAM_FIELD_LIST_ID,  listId));
        urlParameters.add(new BasicNameValuePair(PARAM_FIELD_DEAL_ID,  dealId));
        url =  EndpointBuilder.build().toString();

        String jsonString = null;
        try {
            jsonString = postUrl(url, urlParameters, false) ;
        } catch(IOException ioe) {
            Log.i(TAG, "exception " + ioe);
        }


        // prepare return object
        JSONObject jString = null;

        if( jsonString == null ) {
            Log.i(TAG, "null result from query");
            return null;
        } else {
            // convert string to JSONObject
            try {
                JSONObject jObject = (JSONObject) new JSONTokener(jsonString).nextValue();
                jString = jObject ;
            } catch(Exception je) {
                Log.i(TAG, "exception is " + je.toString());
                return null;
            }

        }

        return jString;
    }


    /**
     * Renames listId to listName by posting list_id and then name; name is the same field
     * executeCreateList uses.
     */
    public JSONObject executeRenameList (String userId, String token, String listId, String listName) {
        String url = getBaseUrl();
        url += "deals/favorite_list_rename";

        Uri.Builder EndpointBuilder = Uri.parse(url).buildUpon() ;
        EndpointBuilder.appendQueryParameter("format", "json");

        ArrayList<NameValuePair> urlParameters = new ArrayList<NameValuePair>();

        urlParameters.add(new BasicNameValuePair("apikey", "YOUR_API_KEY"));
        urlParameters.add(new BasicNameValuePair("ver",    "a.0.9.8.08.20.2016"));
        urlParameters.add(new BasicNameValuePair("token",  token));
        urlParameters.add(new BasicNameValuePair("user_id",  userId));
        urlParameters.add(new BasicNameValuePair(PARAM_FIELD_LIST_ID,  listId));
        urlParameters.add(new BasicNameValuePair(PARAM_FIELD_LIST_NAME,  listName));
        url =  EndpointBuilder.build().toString();

        String jsonString = null;
        try {
            jsonString = postUrl(url, urlParameters, false) ;
        } catch(IOException ioe) {
            Log.i(TAG, "exception " + ioe);
        }


        // prepare return object
        JSONObject jString = null;

        if( jsonString == null ) {
            Log.i(TAG, "null result from query");
            return null;
        } else {
            // convert string to JSONObject
            try {
                JSONObject jObject = (JSONObject) new JSONTokener(jsonString).nextValue();
                jString = jObject ;
            } catch(Exception je) {
                Log.i(TAG, "exception is " + je.toString());
                return null;
            }

        }

        return jString;
    }


    /**
     * Follows listId; apart from the path, the request is identical to executeDeleteList.
     */
    public JSONObject executeFollowList (String userId, String token, String listId) {
        String url = getBaseUrl();
        url += "deals/favorite_list_follow";

        Uri.Builder EndpointBuilder = Uri.parse(url).buildUpon() ;
        EndpointBuilder.appendQueryParameter("format", "json");

        ArrayList<NameValuePair> urlParameters = new ArrayList<NameValuePair>();

        urlParameters.add(new BasicNameValuePair("apikey", "YOUR_API_KEY"));
        urlParameters.add(new BasicNameValuePair("ver",    "a.0.9.8.08.20.2016"));
        urlParameters.add(new BasicNameValuePair("token",  token));
        urlParameters.add(new BasicNameValuePair("user_id",  userId));
        urlParameters.add(new BasicNameValuePair(PARAM_FIELD_LIST_ID,  listId));
        url =  EndpointBuilder.build().toString();

        String jsonString = null;
        try {
            jsonString = postUrl(url, urlParameters, false) ;
        } catch(IOException ioe) {
            Log.i(TAG, "exception " + ioe);
        }

        // prepare return object
        JSONObject jString = null;

        if( jsonString == null ) {
            Log.i(TAG, "null result from query");
            return null;
        } else {
            // convert string to JSONObject
            try {
                JSONObject jObject = (JSONObject) new JSONTokener(jsonString).nextValue();
                jString = jObject ;
            } catch(Exception je) {
                Log.i(TAG, "exception is " + je.toString());
                return null;
            }

        }

        return jString;
    }

    /**
     * Reverses executeFollowList with the same fields against the favorite_list_unfollow path.
     */
    public JSONObject executeUnfollowList (String userId, String token, String listId) {
        String url = getBaseUrl();
        url += "deals/favorite_list_unfollow";

        Uri.Builder EndpointBuilder = Uri.parse(url).buildUpon() ;
        EndpointBuilder.appendQueryParameter("format", "json");

        ArrayList<NameValuePair> urlParameters = new ArrayList<NameValuePair>();

        urlParameters.add(new BasicNameValuePair("apikey", "YOUR_API_KEY"));
        urlParameters.add(new BasicNameValuePair("ver",    "a.0.9.8.08.20.2016"));
        urlParameters.add(new BasicNameValuePair("token",  token));
        urlParameters.add(new BasicNameValuePair("user_id",  userId));
        urlParameters.add(new BasicNameValuePair(PARAM_FIELD_LIST_ID,  listId));
        url =  EndpointBuilder.build().toString();

        String jsonString = null;
        try {
            jsonString = postUrl(url, urlParameters, false) ;
        } catch(IOException ioe) {
            Log.i(TAG, "exception " + ioe);
        }

        // prepare return object
        JSONObject jString = null;

        if( jsonString == null ) {
            Log.i(TAG, "null result from query");
            return null;
        } else {
            // convert string to JSONObject
            try {
                JSONObject jObject = (JSONObject) new JSONTokener(jsonString).nextValue();
                jString = jObject ;
            } catch(Exception je) {
                Log.i(TAG, "exception is " + je.toString());
                return null;
            }

        }

        return jString;
    }

    /**
     * GETs one page of the deals endpoint. Unlike executeGetLists, it sends neither ver nor
     * format. type must not be null, because equals is called on it before any try block and the
     * exception would escape. An empty type drops the type filter.
     */
    public JSONObject executeGetListsHome (String inputUserId, String inputToken, String type, String page) {

        String url = getBaseUrl();
        url += "deals";

        final String myUrl;

        // For type "" and page "2", the URL is base + deals?apikey=…&token=…&user_id=…&page=2. For
        // type "x", &type=x is inserted before page, following the order of the append calls.
        if( type.equals("")) {
            myUrl = Uri.parse(url)
                    .buildUpon()
                    .appendQueryParameter("apikey", "YOUR_API_KEY")
                    .appendQueryParameter("token",  inputToken)
                    .appendQueryParameter("user_id", inputUserId)
                    .appendQueryParameter(PARAM_FIELD_PAGE, page)
                    .build()
                    .toString();
        } else {
            myUrl = Uri.parse(url)
                    .buildUpon()
                    .appendQueryParameter("apikey", "YOUR_API_KEY")
                    .appendQueryParameter("token",  inputToken)
                    .appendQueryParameter("user_id", inputUserId)
                    .appendQueryParameter(PARAM_FIELD_TYPE, type)
                    .appendQueryParameter(PARAM_FIELD_PAGE, page)
                    .build()
                    .toString();
        }

        String jsonString = null;
        try {
            // From here on the method ends exactly like executeGetLists: a logged IOException, a
            // null check, then a parse and cast that return null on failure.
            jsonString = getUrl(myUrl, false) ;
        } catch(IOException ioe) {
            Log.i(TAG, "exception " + ioe);
        }

        // prepare return object
        JSONObject jString = null;

        if( jsonString == null ) {
            Log.i(TAG, "null result from query");
            return null;
        } else {
            // convert string to JSONObject
            try {
                JSONObject jObject = (JSONObject) new JSONTokener(jsonString).nextValue();
                jString = jObject ;
            } catch(Exception je) {
                Log.i(TAG, "exception is " + je.toString());
                return null;
            }

        }

        return jString;
    }


}
