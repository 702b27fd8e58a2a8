/*
 * Switches an employee relationship between active and inactive by POSTing token, user id and
 * relationship id to employee/activate or employee/inactivate. The server reply is parsed into a
 * JSONObject, and any I/O or parse error is logged under TAG and yields null.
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

public class SolomoApiEmployeeAvailabilityToggleRequest extends
		SolomoApiBaseRequest
{

	private static final String TAG = "EmpAvailToggleRequest";

	public JSONObject execute(String inputUserId, String inputToken,
			String inputEmployeeId, boolean flagActiveStatus)
	{
		// The flag picks the path segment: true keeps activate, false gives getBaseUrl() +
		// employee/inactivate.
		String ep_type = "activate";

		if (!flagActiveStatus)
		{
			ep_type = "inactivate";
		}

		String url = getBaseUrl() + "employee/" + ep_type;
		String result = null;

		Uri.Builder builder = Uri.parse(url).buildUpon();

		// now that we have our params, lets actually do the call
		ArrayList<NameValuePair> nvp = new ArrayList<NameValuePair>();
		nvp.add(new BasicNameValuePair("apikey", "YOUR_API_KEY"));
		nvp.add(new BasicNameValuePair("ver", "a.0.9.8.08.20.2016"));
		nvp.add(new BasicNameValuePair("format", "json"));
		nvp.add(new BasicNameValuePair("token", inputToken));
		nvp.add(new BasicNameValuePair("user_id", inputUserId));
		nvp.add(new BasicNameValuePair("employee_relationship_id",
				inputEmployeeId));

		// The builder adds nothing, so url is the endpoint itself and all parameters go in the
		// POST body.
		url = builder.build().toString();
		try
		{
			result = postUrl(url, nvp, false);
		}
		catch (IOException ioe)
		{
			// catch it, we'll handle it below
			Log.i(TAG, "exception " + ioe);
		}

		JSONObject resultJson = null;

		// now, parse result
		try
		{
			// A body that is not a JSON object, or does not parse, is caught here and null is
			// returned.
			resultJson = (JSONObject) new JSONTokener(result).nextValue();
		}
		catch (Exception je)
		{
			Log.i(TAG, "exception is " + je.toString());
		}

		return resultJson;
	}
}
