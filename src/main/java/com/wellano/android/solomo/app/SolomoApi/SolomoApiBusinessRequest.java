/*
 * Talks to two business endpoints: a GET that fetches a business's details and a POST that claims
 * a business for a user. executeGetDetails puts every field in the query string of the URL, while
 * executeClaim puts them all in the form body and posts to a URL with no query. Both pass the
 * reply text to JSONTokener and return it only if it is a JSON object. On any caught exception, a
 * null reply or a non-object reply, they log under the same tag and return null.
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

public class SolomoApiBusinessRequest extends SolomoApiBaseRequest {
	private static final String TAG = "BizShow";

	public JSONObject executeGetDetails(String inputBusinessId, String inputToken) {
		// The business id is joined into the path as plain text; only the query values added below
		// are percent-encoded by Uri.Builder.
		String apiUrl = getBaseUrl() + "business/showdetail/" + inputBusinessId;
		String resultString = null;
		JSONObject detailsJson = null;

		apiUrl = Uri.parse(apiUrl)
				.buildUpon()
				.appendQueryParameter("apikey", "YOUR_API_KEY")
				.appendQueryParameter("ver", "a.0.9.8.08.20.2016")
				.appendQueryParameter("format", "json")
				.appendQueryParameter("token", inputToken)
				.build()
				.toString();

		try {
			// The catch takes Exception, not only IOException, so runtime failures inside getUrl
			// also end as a logged null result.
			resultString = getUrl(apiUrl, false);
		} catch (Exception ioe) {
			Log.i(TAG, "exception " + ioe);
		}

		if (resultString == null) {
			Log.i(TAG, "null result from query");
		} else {
			try {
				Object json = new JSONTokener(resultString).nextValue();
				detailsJson = (JSONObject) json;
			} catch (Exception je) {
				Log.i(TAG, "exception is " + je.toString());
				detailsJson = null;
			}
		}
		return detailsJson;
	}

	public JSONObject executeClaim(String inputUserId, String inputToken, String inputBusinessId) {
		String apiUrl = getBaseUrl() + "business/claim";
		String resultString = null;
		JSONObject claimJson = null;
		Uri.Builder builder = Uri.parse(apiUrl).buildUpon();

		// Unlike executeGetDetails, the token here travels in the POST body rather than in the
		// URL.
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("ver", "a.0.9.8.08.20.2016"));
		params.add(new BasicNameValuePair("format", "json"));
		params.add(new BasicNameValuePair("apikey", "YOUR_API_KEY"));
		params.add(new BasicNameValuePair("user_id", inputUserId));
		params.add(new BasicNameValuePair("token", inputToken));
		params.add(new BasicNameValuePair("business_id", inputBusinessId));

		apiUrl = builder.build().toString();

		try {
			resultString = postUrl(apiUrl, params, false);
		} catch (IOException ioe) {
			Log.i(TAG, "exception " + ioe);
		}

		if (resultString == null) {
			Log.i(TAG, "null result from query");
			claimJson = null;
		} else {
			try {
				Object json = new JSONTokener(resultString).nextValue();
				// Empty or malformed reply text makes nextValue throw, and a non-object value
				// fails the cast; both land in the catch and give null.
				claimJson = (JSONObject) json;
			} catch (Exception je) {
				Log.i(TAG, "exception is " + je.toString());
				claimJson = null;
			}
		}
		return claimJson;
	}
}
