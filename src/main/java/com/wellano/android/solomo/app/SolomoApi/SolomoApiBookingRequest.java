/*
 * Sends booking and payment calls to the remote service and returns each reply parsed as a JSON
 * object, or null. Every public method takes the same path: it joins getBaseUrl() with a fixed
 * path, fills a list of name/value pairs, passes both to postUrl or deleteUrl from
 * SolomoApiBaseRequest, then parses the text that comes back. The methods share no state except
 * the static key constants, so they can be called in any order. The delete and pay methods name an
 * existing booking through objectId. Failures are logged under TAG rather than thrown, so the
 * caller sees them only as a null result.
 */
package com.wellano.android.solomo.app.SolomoApi;

import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SolomoApiBookingRequest extends SolomoApiBaseRequest {

    /**
     * Plain key used only by executeDelete, which also puts the same id at the end of the URL
     * path.
     */
    private static final String PARAM_BOOKING = "booking_id";

    /**
     * Keys in the name[field] form group the values a create sends under one booking object;
     * executeCreate sends all five.
     */
    private static final String PARAM_BOOKING_USER = "booking[user_id]";
    private static final String PARAM_BOOKING_ID = "booking[trackable_id]";
    private static final String PARAM_BOOKING_TYPE = "booking[trackable_type]";
    private static final String PARAM_BOOKING_GUESTS = "booking[guests]";
    private static final String PARAM_BOOKING_DATE = "booking[booking_date]";

    /**
     * Payment keys shared by the pay methods. Each method sends only the subset that fits its
     * payment type, and the amount is always sent under payment[subtotal].
     */
    private static final String PARAM_PAYMENT_USER = "payment[user_id]";
    private static final String PARAM_PAYMENT_BOOKING = "payment[booking_id]";
    private static final String PARAM_PAYMENT_SUBTOTAL = "payment[subtotal]";
    private static final String PARAM_PAYMENT_TOTAL = "payment[total]";
    private static final String PARAM_PAYMENT_CARD = "payment[card_id]";
    private static final String PARAM_PAYMENT_TYPE = "payment[payment_type]";
    private static final String PARAM_PAYMENT_GIFT = "payment[gift]";
    private static final String PARAM_PAYMENT_GIFT_EMAIL = "payment[receiver]";
    private static final String PARAM_PAYMENT_CARD_TOKEN = "payment[card_token]";
    private static final String PARAM_PAYMENT_CARD_HOLDER = "payment[card_holder]";
    private static final String PARAM_PAYMENT_PROVIDER = "payment[provider]";

    /**
     * Contact fields sent only by the two new-user pay methods, on top of their payment fields.
     */
    private static final String PARAM_USER_NAME = "user_info[card_holder]";
    private static final String PARAM_USER_CP = "user_info[cp]";
    private static final String PARAM_USER_EMAIL = "user_info[email]";
    private static final String PARAM_USER_PHONE = "user_info[phone_number]";

    private static final String TAG = "BookingRequest";

    /**
     * Asks the server to remove booking objectId for user inputId, using session token inputToken.
     * Returns the parsed reply, or null if the request threw, gave no text, or gave text that is
     * not a JSON object.
     */
    public JSONObject executeDelete(String inputId, String inputToken, String objectId) {
        String fullUrl = SolomoApiBaseRequest.getBaseUrl() + "rollins/services/v1/bookings/" + objectId;
        String res = null;

        Uri.Builder uriBuilder = Uri.parse(fullUrl).buildUpon();

        ArrayList<NameValuePair> nvp = new ArrayList<NameValuePair>();
        nvp.add(new BasicNameValuePair("apikey", "YOUR_API_KEY"));
        nvp.add(new BasicNameValuePair("token", inputToken));
        // The user id goes under the unbracketed key "user_id" here, while create and the pay
        // methods use the bracketed booking and payment keys.
        nvp.add(new BasicNameValuePair("user_id", inputId));
        nvp.add(new BasicNameValuePair(PARAM_BOOKING, objectId));

        Uri queryUri = uriBuilder.build();
        fullUrl = queryUri.toString();

        Log.i(TAG, "Booking request started");

        // Any exception from deleteUrl is caught and logged, which leaves res null. A network
        // failure therefore reaches the caller only as a null return, and the finally block logs
        // completion on both paths.
        try {
            res = deleteUrl(fullUrl, nvp, false);
        } catch (Exception ioe) {
            Log.i(TAG, "exception " + ioe);
        } finally {
            Log.i(TAG, "Booking request finished");
        }

        JSONObject jo = null;

        try {
            // nextValue returns whichever JSON value the text starts with. A top-level array or
            // string makes the cast throw ClassCastException, and empty text makes nextValue throw
            // JSONException; both are caught below, so the method returns null.
            jo = (res == null) ? null : (JSONObject) new JSONTokener(res).nextValue();
        } catch (Exception je) {
            Log.i(TAG, "exception is " + je.toString());
        }

        return jo;

    }
    /**
     * Creates a booking for item objectId of kind objectType. bookingDate and guests are sent
     * unchanged as strings, and their format is not checked here.
     */
    public JSONObject executeCreate(String inputId, String inputToken,String objectId, String objectType, String bookingDate, String guests) {
        String fullUrl = SolomoApiBaseRequest.getBaseUrl() + "rollins/services/v1/bookings";
        String res = null;

        Uri.Builder uriBuilder = Uri.parse(fullUrl).buildUpon();

        ArrayList<NameValuePair> nvp = new ArrayList<NameValuePair>();
        nvp.add(new BasicNameValuePair("apikey", "YOUR_API_KEY"));
        // If either inputId or inputToken is null, both are sent as empty strings. For example,
        // inputId "42" with a null token still sends booking[user_id] as "", so the two values
        // never go out half filled.
        if (inputId == null || inputToken == null){
            nvp.add(new BasicNameValuePair("token", ""));
            nvp.add(new BasicNameValuePair(PARAM_BOOKING_USER, ""));
        } else {
            nvp.add(new BasicNameValuePair("token", inputToken));
            nvp.add(new BasicNameValuePair(PARAM_BOOKING_USER, inputId));
        }
        // Null values for the item, type, date or guest fields are passed into the pairs as they
        // are; nothing here replaces them.
        nvp.add(new BasicNameValuePair(PARAM_BOOKING_ID, objectId));
        nvp.add(new BasicNameValuePair(PARAM_BOOKING_TYPE, objectType));
        nvp.add(new BasicNameValuePair(PARAM_BOOKING_DATE, bookingDate));
        nvp.add(new BasicNameValuePair(PARAM_BOOKING_GUESTS, guests));

        Uri queryUri = uriBuilder.build();
        fullUrl = queryUri.toString();

        Log.i(TAG, "Booking request started");

        try {
            // Same error handling as executeDelete: an exception leaves res null, and the method
            // then returns null.
            res = postUrl(fullUrl, nvp, false);
        } catch (Exception ioe) {
            Log.i(TAG, "exception " + ioe);
        } finally {
            Log.i(TAG, "Booking request finished");
        }

        JSONObject jo = null;

        try {
            // Parsing works as in executeDelete, so a reply that is not a JSON object gives null.
            jo = (res == null) ? null : (JSONObject) new JSONTokener(res).nextValue();
        } catch (Exception je) {
            Log.i(TAG, "exception is " + je.toString());
        }

        return jo;

    }

    /**
     * Pays for booking objectId with the saved card whose id is card, using payment type "card".
     */
    public JSONObject executePay(String inputId, String inputToken, String objectId, String total, String card, String giftEmail) {
        String fullUrl = SolomoApiBaseRequest.getBaseUrl() + "rollins/services/v1/payments";
        String res = null;

        Uri.Builder uriBuilder = Uri.parse(fullUrl).buildUpon();

        ArrayList<NameValuePair> nvp = new ArrayList<NameValuePair>();
        nvp.add(new BasicNameValuePair("apikey", "YOUR_API_KEY"));
        nvp.add(new BasicNameValuePair("token", inputToken));
        nvp.add(new BasicNameValuePair(PARAM_PAYMENT_BOOKING, objectId));
        nvp.add(new BasicNameValuePair(PARAM_PAYMENT_USER, inputId));
        // The total argument is stored under payment[subtotal]; no other amount field is sent.
        nvp.add(new BasicNameValuePair(PARAM_PAYMENT_SUBTOTAL, total));
        nvp.add(new BasicNameValuePair(PARAM_PAYMENT_TYPE, "card"));
        nvp.add(new BasicNameValuePair(PARAM_PAYMENT_CARD, card));

        // giftEmail must not be null, because equals is called on it. An empty string sends
        // payment[gift]=false with no receiver. A non-empty address sends gift=true plus
        // payment[receiver] set to that address.
        if (giftEmail.equals("")) {
            nvp.add(new BasicNameValuePair(PARAM_PAYMENT_GIFT, String.valueOf(false)));
        } else {
            nvp.add(new BasicNameValuePair(PARAM_PAYMENT_GIFT, String.valueOf(true)));
            nvp.add(new BasicNameValuePair(PARAM_PAYMENT_GIFT_EMAIL, giftEmail));
        }

        Uri queryUri = uriBuilder.build();
        fullUrl = queryUri.toString();

        Log.i(TAG, "Booking payment started");

        try {
            res = postUrl(fullUrl, nvp, false);
        } catch (Exception ioe) {
            Log.i(TAG, "exception " + ioe);
        } finally {
            Log.i(TAG, "Booking payment finished");
        }

        JSONObject jo = null;

        try {
            jo = (res == null) ? null : (JSONObject) new JSONTokener(res).nextValue();
        } catch (Exception je) {
            Log.i(TAG, "exception is " + je.toString());
        }

        return jo;

    }

    /**
     * Like executePay, but with payment type "express". In place of a saved card id, card is sent
     * as payment[card_token] together with the holder name.
     */
    public JSONObject executeQuickPay(String inputId, String inputToken, String objectId, String total, String card, String holder, String giftEmail) {
        String fullUrl = SolomoApiBaseRequest.getBaseUrl() + "rollins/services/v1/payments";
        String res = null;

        Uri.Builder uriBuilder = Uri.parse(fullUrl).buildUpon();

        ArrayList<NameValuePair> nvp = new ArrayList<NameValuePair>();
        nvp.add(new BasicNameValuePair("apikey", "YOUR_API_KEY"));
        nvp.add(new BasicNameValuePair("token", inputToken));
        nvp.add(new BasicNameValuePair(PARAM_PAYMENT_BOOKING, objectId));
        nvp.add(new BasicNameValuePair(PARAM_PAYMENT_USER, inputId));
        nvp.add(new BasicNameValuePair(PARAM_PAYMENT_SUBTOTAL, total));
        nvp.add(new BasicNameValuePair(PARAM_PAYMENT_TYPE, "express"));
        nvp.add(new BasicNameValuePair(PARAM_PAYMENT_CARD_TOKEN, card));
        nvp.add(new BasicNameValuePair(PARAM_PAYMENT_CARD_HOLDER, holder));


        // Same gift rule as executePay: giftEmail must be non-null, and an empty string means not
        // a gift.
        if (giftEmail.equals("")) {
            nvp.add(new BasicNameValuePair(PARAM_PAYMENT_GIFT, String.valueOf(false)));
        } else {
            nvp.add(new BasicNameValuePair(PARAM_PAYMENT_GIFT, String.valueOf(true)));
            nvp.add(new BasicNameValuePair(PARAM_PAYMENT_GIFT_EMAIL, giftEmail));
        }

        Uri queryUri = uriBuilder.build();
        fullUrl = queryUri.toString();

        Log.i(TAG, "Booking payment started");

        try {
            // Exceptions are caught and logged as in the other methods, so a failed request ends
            // in a null return.
            res = postUrl(fullUrl, nvp, false);
        } catch (Exception ioe) {
            Log.i(TAG, "exception " + ioe);
        } finally {
            Log.i(TAG, "Booking payment finished");
        }

        JSONObject jo = null;

        try {
            jo = (res == null) ? null : (JSONObject) new JSONTokener(res).nextValue();
        } catch (Exception je) {
            Log.i(TAG, "exception is " + je.toString());
        }

        return jo;

    }


    /**
     * Express payment that also carries the payer's contact details. holder, email, phone and zip
     * go out as user_info fields alongside the express card fields.
     */
    public JSONObject executeNewUserPay(String inputId, String inputToken, String objectId, String total, String card, String holder, String email, String phone,  String zip, boolean willSave,  String giftEmail) {
        String fullUrl = SolomoApiBaseRequest.getBaseUrl() + "rollins/services/v1/payments";
        String res = null;

        Uri.Builder uriBuilder = Uri.parse(fullUrl).buildUpon();

        ArrayList<NameValuePair> nvp = new ArrayList<NameValuePair>();
        nvp.add(new BasicNameValuePair("apikey", "YOUR_API_KEY"));
        nvp.add(new BasicNameValuePair("token", inputToken));

        nvp.add(new BasicNameValuePair(PARAM_PAYMENT_BOOKING, objectId));
        nvp.add(new BasicNameValuePair(PARAM_PAYMENT_USER, inputId));
        nvp.add(new BasicNameValuePair(PARAM_PAYMENT_SUBTOTAL, total));
        nvp.add(new BasicNameValuePair(PARAM_PAYMENT_TYPE, "express"));
        nvp.add(new BasicNameValuePair(PARAM_PAYMENT_CARD_TOKEN, card));
        nvp.add(new BasicNameValuePair(PARAM_PAYMENT_CARD_HOLDER, holder));

        // holder is sent twice, once as payment[card_holder] and again as user_info[card_holder].
        nvp.add(new BasicNameValuePair(PARAM_USER_NAME, holder));
        nvp.add(new BasicNameValuePair(PARAM_USER_EMAIL, email));
        nvp.add(new BasicNameValuePair(PARAM_USER_PHONE, phone));
        nvp.add(new BasicNameValuePair(PARAM_USER_CP, zip));

        // Gift handling matches the other pay methods; a null giftEmail throws
        // NullPointerException before any request is made.
        if (giftEmail.equals("")) {
            nvp.add(new BasicNameValuePair(PARAM_PAYMENT_GIFT, String.valueOf(false)));
        } else {
            nvp.add(new BasicNameValuePair(PARAM_PAYMENT_GIFT, String.valueOf(true)));
            nvp.add(new BasicNameValuePair(PARAM_PAYMENT_GIFT_EMAIL, giftEmail));
        }

        Uri queryUri = uriBuilder.build();
        fullUrl = queryUri.toString();

        Log.i(TAG, "Booking payment started");

        try {
            res = postUrl(fullUrl, nvp, false);
        } catch (Exception ioe) {
            Log.i(TAG, "exception " + ioe);
        } finally {
            Log.i(TAG, "Booking payment finished");
        }

        JSONObject jo = null;

        try {
            jo = (res == null) ? null : (JSONObject) new JSONTokener(res).nextValue();
        } catch (Exception je) {
            Log.i(TAG, "exception is " + je.toString());
        }

        return jo;

    }


    /**
     * Pays with the payment type string set below. No card id, card token or holder is sent, only
     * the booking, user, amount and gift data.
     */
    public JSONObject executePayOxxo(String inputId, String inputToken, String objectId, String total, String giftEmail) {
        String fullUrl = SolomoApiBaseRequest.getBaseUrl() + "rollins/services/v1/payments";
        String res = null;

        Uri.Builder uriBuilder = Uri.parse(fullUrl).buildUpon();

        ArrayList<NameValuePair> nvp = new ArrayList<NameValuePair>();
        nvp.add(new BasicNameValuePair("apikey", "YOUR_API_KEY"));
        nvp.add(new BasicNameValuePair("token", inputToken));
        nvp.add(new BasicNameValuePair(PARAM_PAYMENT_BOOKING, objectId));
        nvp.add(new BasicNameValuePair(PARAM_PAYMENT_USER, inputId));
        nvp.add(new BasicNameValuePair(PARAM_PAYMENT_SUBTOTAL, total));
        nvp.add(new BasicNameValuePair(PARAM_PAYMENT_TYPE, "oxxo"));

        if (giftEmail.equals("")) {
            nvp.add(new BasicNameValuePair(PARAM_PAYMENT_GIFT, String.valueOf(false)));
        } else {
            nvp.add(new BasicNameValuePair(PARAM_PAYMENT_GIFT, String.valueOf(true)));
            nvp.add(new BasicNameValuePair(PARAM_PAYMENT_GIFT_EMAIL, giftEmail));
        }

        Uri queryUri = uriBuilder.build();
        fullUrl = queryUri.toString();

        Log.i(TAG, "Booking payment started");

        try {
            // A failure here is logged and returned as null, exactly as in the card payments.
            res = postUrl(fullUrl, nvp, false);
        } catch (Exception ioe) {
            Log.i(TAG, "exception " + ioe);
        } finally {
            Log.i(TAG, "Booking payment finished");
        }

        JSONObject jo = null;

        try {
            jo = (res == null) ? null : (JSONObject) new JSONTokener(res).nextValue();
        } catch (Exception je) {
            Log.i(TAG, "exception is " + je.toString());
        }

        return jo;

    }

    /**
     * Uses the same payment type as the method above, and adds the holder name and the user_info
     * contact fields for a payer who supplies them. No card id or card token is sent.
     */
    public JSONObject executePayOxxoNewUser(String inputId, String inputToken, String objectId, String total, String holder, String email, String phone, String zip, String giftEmail) {
        String fullUrl = SolomoApiBaseRequest.getBaseUrl() + "rollins/services/v1/payments";
        String res = null;

        Uri.Builder uriBuilder = Uri.parse(fullUrl).buildUpon();

        ArrayList<NameValuePair> nvp = new ArrayList<NameValuePair>();
        nvp.add(new BasicNameValuePair("apikey", "YOUR_API_KEY"));
        nvp.add(new BasicNameValuePair("token", inputToken));

        nvp.add(new BasicNameValuePair(PARAM_PAYMENT_BOOKING, objectId));
        nvp.add(new BasicNameValuePair(PARAM_PAYMENT_USER, inputId));
        nvp.add(new BasicNameValuePair(PARAM_PAYMENT_SUBTOTAL, total));
        nvp.add(new BasicNameValuePair(PARAM_PAYMENT_TYPE, "oxxo"));

        // The holder is sent as payment[card_holder] and again as user_info[card_holder] below,
        // even though this payment type carries no card.
        nvp.add(new BasicNameValuePair(PARAM_PAYMENT_CARD_HOLDER, holder));

        nvp.add(new BasicNameValuePair(PARAM_USER_NAME, holder));
        nvp.add(new BasicNameValuePair(PARAM_USER_EMAIL, email));
        nvp.add(new BasicNameValuePair(PARAM_USER_PHONE, phone));
        nvp.add(new BasicNameValuePair(PARAM_USER_CP, zip));

        if (giftEmail.equals("")) {
            nvp.add(new BasicNameValuePair(PARAM_PAYMENT_GIFT, String.valueOf(false)));
        } else {
            nvp.add(new BasicNameValuePair(PARAM_PAYMENT_GIFT, String.valueOf(true)));
            nvp.add(new BasicNameValuePair(PARAM_PAYMENT_GIFT_EMAIL, giftEmail));
        }

        Uri queryUri = uriBuilder.build();
        fullUrl = queryUri.toString();

        Log.i(TAG, "Booking payment started");

        try {
            res = postUrl(fullUrl, nvp, false);
        } catch (Exception ioe) {
            Log.i(TAG, "exception " + ioe);
        } finally {
            Log.i(TAG, "Booking payment finished");
        }

        JSONObject jo = null;

        try {
            jo = (res == null) ? null : (JSONObject) new JSONTokener(res).nextValue();
        } catch (Exception je) {
            Log.i(TAG, "exception is " + je.toString());
        }

        return jo;

    }


    /**
     * Pays with payment type "full_credits", sending no card fields; only the booking, user,
     * amount and gift data go out.
     */
    public JSONObject executePayCredits(String inputId, String inputToken, String objectId, String total, String giftEmail) {
        String fullUrl = SolomoApiBaseRequest.getBaseUrl() + "rollins/services/v1/payments";
        String res = null;

        Uri.Builder uriBuilder = Uri.parse(fullUrl).buildUpon();

        ArrayList<NameValuePair> nvp = new ArrayList<NameValuePair>();
        nvp.add(new BasicNameValuePair("apikey", "YOUR_API_KEY"));
        nvp.add(new BasicNameValuePair("token", inputToken));
        nvp.add(new BasicNameValuePair(PARAM_PAYMENT_BOOKING, objectId));
        nvp.add(new BasicNameValuePair(PARAM_PAYMENT_USER, inputId));
        nvp.add(new BasicNameValuePair(PARAM_PAYMENT_SUBTOTAL, total));
        nvp.add(new BasicNameValuePair(PARAM_PAYMENT_TYPE, "full_credits"));

        if (giftEmail.equals("")) {
            nvp.add(new BasicNameValuePair(PARAM_PAYMENT_GIFT, String.valueOf(false)));
        } else {
            nvp.add(new BasicNameValuePair(PARAM_PAYMENT_GIFT, String.valueOf(true)));
            nvp.add(new BasicNameValuePair(PARAM_PAYMENT_GIFT_EMAIL, giftEmail));
        }

        Uri queryUri = uriBuilder.build();
        fullUrl = queryUri.toString();

        Log.i(TAG, "Booking payment started");

        try {
            res = postUrl(fullUrl, nvp, false);
        } catch (Exception ioe) {
            Log.i(TAG, "exception " + ioe);
        } finally {
            Log.i(TAG, "Booking payment finished");
        }

        JSONObject jo = null;

        try {
            // A reply that is not a JSON object, such as an array or empty text, is caught and
            // gives null.
            jo = (res == null) ? null : (JSONObject) new JSONTokener(res).nextValue();
        } catch (Exception je) {
            Log.i(TAG, "exception is " + je.toString());
        }

        return jo;

    }

}
