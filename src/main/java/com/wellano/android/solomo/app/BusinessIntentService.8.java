package com.wellano.android.solomo.app;

import android.app.IntentService;
import android.preference.PreferenceManager;
import com.wellano.android.solomo.app.Events.EventBookingDeleteFinished;
import com.wellano.android.solomo.app.Events.EventBookingFinished;
import com.wellano.android.solomo.app.Events.EventBookingListFinished;
import com.wellano.android.solomo.app.Events.EventBookingPaymentFinished;
import com.wellano.android.solomo.app.Events.EventDealListFinished;
import com.wellano.android.solomo.app.Events.EventLikeFinished;
import com.wellano.android.solomo.app.Events.EventReviewCreateFinished;
import com.wellano.android.solomo.app.Events.EventReviewListFinished;
import com.wellano.android.solomo.app.Models.ModelDeal;
import com.wellano.android.solomo.app.Models.ModelReservation;
import com.wellano.android.solomo.app.Models.ModelReview;
import com.wellano.android.solomo.app.SolomoApi.SolomoApiBookingList;
import com.wellano.android.solomo.app.SolomoApi.SolomoApiBookingRequest;
import com.wellano.android.solomo.app.SolomoApi.SolomoApiDealList;
import com.wellano.android.solomo.app.SolomoApi.SolomoApiExperienceRequest;
import com.wellano.android.solomo.app.SolomoApi.SolomoApiLikeRequest;
import com.wellano.android.solomo.app.SolomoApi.SolomoApiReviewRequest;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

// The handlers that run each background action: they call the remote API, read
// the JSON reply, and post an event on the event bus with the outcome.
public class BusinessIntentService extends IntentService {

    /**
     * Every handler builds its result event with the flag false, tries to fill it from the reply,
     * and posts it exactly once at the end. Subscribers therefore always get an answer, even when
     * the request returns null or parsing throws.
     */
    private void handleActionDealList(String type, String page) {
        // The token and user id are read separately, so a stored token with no stored id still
        // counts as not logged in and takes the guest branch below.
        String inputToken = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("remember_token", null);
        String inputId = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("last_login_user_id", null);

        // Fall back to a guest session when nobody is logged in
        if(inputToken == null || inputId == null){
            inputToken = "YOUR_GUEST_SESSION_TOKEN";
            inputId = "2098";
        }

        SolomoApiDealList httpRequest = new SolomoApiDealList();

        EventDealListFinished eventDealListFinished = new EventDealListFinished();
        eventDealListFinished.mFlagOk = false;

        // A null reply or one without "success" is not an error here. The event is still posted
        // with the flag false and the list fields left unset.
        JSONObject result = httpRequest.executeGetListsHome(inputId, inputToken, type, page);

        if(result != null && result.has("success"))
        {
            try {
                if(result.getBoolean("success"))
                {
                    eventDealListFinished.mFlagOk = true;
                    JSONArray deals = result.getJSONArray("collection");
                    // "total_entries" is the server's full count, not the size of this page. With
                    // 10 deals on page 2 of 45, total is 45 while mDeals holds 10.
                    int total = result.getInt("total_entries");

                    ArrayList<ModelDeal> arrayDeals = new ArrayList<>();
                    // An empty "collection" gives an empty list with the flag true, which tells
                    // the caller there is nothing more, not that the request failed.
                    for(int i = 0; i < deals.length(); i++)
                    {
                        arrayDeals.add(new ModelDeal(deals.getJSONObject(i)));
                    }
                    eventDealListFinished.total = total;
                    eventDealListFinished.mDeals = arrayDeals;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        EventBus.getDefault().post(eventDealListFinished);
    }

    /**
     * Creates a booking and posts an EventBookingFinished. On success it carries the reservation,
     * and sometimes a user token. On failure it carries a message when one is available.
     */
    private void handleActionBookingCreate(String inputId, String inputToken, String objectId, String objectType, String bookingDate, String guests) {
        SolomoApiBookingRequest httpRequest = new SolomoApiBookingRequest();

        EventBookingFinished eventBookingFinished = new EventBookingFinished();
        eventBookingFinished.mFlagOK = false;

        JSONObject result = httpRequest.executeCreate(inputId, inputToken, objectId, objectType, bookingDate, guests);
        if(result != null)
        {
            if(result.has("success"))
            {
                try {
                    if(result.getBoolean("success"))
                    {
                        ModelReservation reservation = new ModelReservation();
                        // The reply comes in two shapes: the booking fields directly under
                        // "object", or, for a reply that also returns a user token, nested under
                        // "object.booking". Both branches must read the same keys so the
                        // reservation looks the same either way.
                        JSONObject objReservation = result.getJSONObject("object");

                        // A reply with a user token wraps the booking in its own object
                        if(objReservation.has("user_token")){
                            JSONObject objBooking = objReservation.getJSONObject("booking");
                            reservation.setId(objBooking.getString("id"));
                            reservation.setUserId(objBooking.getString("user_id"));
                            reservation.setCreated(objBooking.getString("created_at"));
                            reservation.setReservationDate(objBooking.getString("booking_date"));
                            reservation.setObjectId(objBooking.getString("trackable_id"));
                            reservation.setObjectType(objBooking.getString("trackable_type"));
                            reservation.setGuests(objBooking.getString("guests"));
                            reservation.setStatus(objBooking.getString("status"));

                            // The user token is only set in the nested shape. Subscribers must
                            // treat a null userToken as "no new session", not as a failure.
                            eventBookingFinished.userToken = objReservation.getString("user_token");
                        }
                        else
                        {
                            reservation.setId(objReservation.getString("id"));
                            reservation.setUserId(objReservation.getString("user_id"));
                            reservation.setCreated(objReservation.getString("created_at"));
                            reservation.setReservationDate(objReservation.getString("booking_date"));
                            reservation.setObjectId(objReservation.getString("trackable_id"));
                            reservation.setObjectType(objReservation.getString("trackable_type"));
                            reservation.setGuests(objReservation.getString("guests"));
                            reservation.setStatus(objReservation.getString("status"));
                        }

                        // The flag is raised only after every field has been read. Any missing key
                        // throws before this point, so the flag stays false.
                        eventBookingFinished.mFlagOK = true;
                        eventBookingFinished.mReservation = reservation;
                    }
                    else
                    {
                        // A server "message" is preferred. Otherwise a fixed Spanish fallback is
                        // shown, so a failed booking always has text to display.
                        if(result.has("message"))
                        {
                            eventBookingFinished.mMessage = result.getString("message");
                        }
                        else
                        {
                            eventBookingFinished.mMessage = "Ocurrió un error, intenta de nuevo más tarde";
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        else
        {
            // No reply at all gets the same fallback text. A reply that lacks "success" gets no
            // message and only the false flag.
            eventBookingFinished.mMessage = "Ocurrió un error, intenta de nuevo más tarde";
        }

        EventBus.getDefault().post(eventBookingFinished);
    }

    private void handleActionBookingDelete(String inputId, String inputToken, String objectId) {
        SolomoApiBookingRequest httpRequest = new SolomoApiBookingRequest();

        EventBookingDeleteFinished eventBookingFinished = new EventBookingDeleteFinished();
        eventBookingFinished.mFlagOK = false;

        // Delete only reports true or false. No message is read, so callers need their own text
        // for a failure.
        JSONObject result = httpRequest.executeDelete(inputId, inputToken, objectId);
        if(result != null && result.has("success"))
        {
            try {
                if(result.getBoolean("success"))
                {
                    eventBookingFinished.mFlagOK = true;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        EventBus.getDefault().post(eventBookingFinished);
    }
    private void handleActionGetBookings(String inputId, String inputToken, String objectId, String objectType) {
        SolomoApiBookingList httpRequest = new SolomoApiBookingList();

        EventBookingListFinished eventBookingListFinished = new EventBookingListFinished();
        eventBookingListFinished.mFlagOK = false;

        JSONObject result = httpRequest.execute(inputId, inputToken, objectId, objectType);

        if(result != null && result.has("success"))
        {
            try {
                if(result.getBoolean("success"))
                {
                    eventBookingListFinished.mFlagOK = true;
                    eventBookingListFinished.entries = result.getInt("total_entries");
                    // The bookings are handed on as the raw JSONArray, unlike deals and reviews,
                    // so subscribers must parse the entries themselves.
                    eventBookingListFinished.mReservations = result.getJSONArray("collection");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        EventBus.getDefault().post(eventBookingListFinished);
    }
    private void handleActionBookingPaymentCredits(String inputId, String inputToken, String objectId, String total, String giftEmail) {
        SolomoApiBookingRequest httpRequest = new SolomoApiBookingRequest();

        EventBookingPaymentFinished eventBookingPaymentFinished = new EventBookingPaymentFinished();
        eventBookingPaymentFinished.mFlagOK = false;

        // Payment replies come in two shapes: a top-level "success", or a nested "payment" object
        // with its own "success" and "message". Both are checked in that order, and the top-level
        // key wins when both are present.
        JSONObject result = httpRequest.executePayCredits(inputId, inputToken, objectId, total, giftEmail);
        if(result != null)
        {
            try {
                if (result.has("success")) {
                    if (result.getBoolean("success")) {
                        eventBookingPaymentFinished.mFlagOK = true;
                    } else {
                        if (result.has("message")) {
                            eventBookingPaymentFinished.mMessage = result.getString("message");
                        } else {
                            eventBookingPaymentFinished.mMessage = "Ha ocurrido un error, intenta de nuevo más tarde";
                        }
                    }
                } else if(result.has("payment")){
                    JSONObject objPayment = result.getJSONObject("payment");
                    if(objPayment.has("success")){
                        if (objPayment.getBoolean("success")) {
                            eventBookingPaymentFinished.mFlagOK = true;
                        } else {
                            if (objPayment.has("message")) {
                                eventBookingPaymentFinished.mMessage = objPayment.getString("message");
                            } else {
                                eventBookingPaymentFinished.mMessage = "Ha ocurrido un error, intenta de nuevo más tarde";
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        EventBus.getDefault().post(eventBookingPaymentFinished);
    }
    private void handleActionBookingPayment(String inputId, String inputToken, String objectId, String total, String cardToken, String giftEmail) {
        SolomoApiBookingRequest httpRequest = new SolomoApiBookingRequest();

        EventBookingPaymentFinished eventBookingPaymentFinished = new EventBookingPaymentFinished();
        eventBookingPaymentFinished.mFlagOK = false;

        // Card payment follows the same two-shape rule as the credits payment above. The card
        // token is passed straight to the API.
        JSONObject result = httpRequest.executePay(inputId, inputToken, objectId, total, cardToken, giftEmail);

        if(result != null)
        {
            try {
                if (result.has("success")) {
                    if (result.getBoolean("success")) {
                        eventBookingPaymentFinished.mFlagOK = true;
                    } else {
                        if (result.has("message")) {
                            eventBookingPaymentFinished.mMessage = result.getString("message");
                        } else {
                            eventBookingPaymentFinished.mMessage = "Ha ocurrido un error, intenta de nuevo más tarde";
                        }
                    }
                }else if(result.has("payment")){
                    JSONObject objPayment = result.getJSONObject("payment");
                    if(objPayment.has("success")){
                        if (objPayment.getBoolean("success")) {
                            eventBookingPaymentFinished.mFlagOK = true;
                        } else {
                            if (objPayment.has("message")) {
                                eventBookingPaymentFinished.mMessage = objPayment.getString("message");
                            } else {
                                eventBookingPaymentFinished.mMessage = "Ha ocurrido un error, intenta de nuevo más tarde";
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        EventBus.getDefault().post(eventBookingPaymentFinished);
    }
    private void handleActionBookingQuickPayment(String inputId, String inputToken, String objectId, String total, String cardToken, String holder, String giftEmail){
        SolomoApiBookingRequest httpRequest = new SolomoApiBookingRequest();

        EventBookingPaymentFinished eventBookingPaymentFinished = new EventBookingPaymentFinished();
        eventBookingPaymentFinished.mFlagOK = false;

        // Quick pay adds the card holder name and otherwise handles replies exactly like a card
        // payment.
        JSONObject result = httpRequest.executeQuickPay(inputId, inputToken, objectId, total, cardToken, holder, giftEmail);

        if(result != null)
        {
            try {
                if(result.has("success")) {
                    if (result.getBoolean("success")) {
                        eventBookingPaymentFinished.mFlagOK = true;
                    } else {
                        if (result.has("message")) {
                            eventBookingPaymentFinished.mMessage = result.getString("message");
                        } else {
                            eventBookingPaymentFinished.mMessage = "Ha ocurrido un error, intenta de nuevo más tarde";
                        }
                    }
                }else if(result.has("payment")){
                    JSONObject objPayment = result.getJSONObject("payment");
                    if(objPayment.has("success")){
                        if (objPayment.getBoolean("success")) {
                            eventBookingPaymentFinished.mFlagOK = true;
                        } else {
                            if (objPayment.has("message")) {
                                eventBookingPaymentFinished.mMessage = objPayment.getString("message");
                            } else {
                                eventBookingPaymentFinished.mMessage = "Ha ocurrido un error, intenta de nuevo más tarde";
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        EventBus.getDefault().post(eventBookingPaymentFinished);
    }
    private void handleActionBookingNewUserPayment(String inputId, String inputToken, String objectId, String total, String cardToken, String holder, String email, String phone, String zip, boolean saveCard, String giftEmail){
        SolomoApiBookingRequest httpRequest = new SolomoApiBookingRequest();

        EventBookingPaymentFinished eventBookingPaymentFinished = new EventBookingPaymentFinished();
        eventBookingPaymentFinished.mFlagOK = false;
        // Unlike the other payment handlers, the fallback message is set up front, so every
        // failure here, including a null reply or a thrown parse, reaches subscribers with text.
        eventBookingPaymentFinished.mMessage = "Ha ocurrido un error, intenta de nuevo más tarde";

        // saveCard is passed through to the API. This handler does not act on it.
        JSONObject result = httpRequest.executeNewUserPay(inputId, inputToken, objectId, total, cardToken, holder, email, phone, zip, saveCard, giftEmail);

        if(result != null)
        {
            try {
                if(result.has("success")) {
                    if (result.getBoolean("success")) {
                        eventBookingPaymentFinished.mFlagOK = true;
                    } else {
                        if (result.has("message")) {
                            eventBookingPaymentFinished.mMessage = result.getString("message");
                        } else {
                            eventBookingPaymentFinished.mMessage = "Ha ocurrido un error, intenta de nuevo más tarde";
                        }
                    }
                }else{
                    // A new account comes back with its generated password
                    if(result.has("password")){
                        if(result.getJSONObject("payment").getBoolean("success")){
                            eventBookingPaymentFinished.mFlagOK = true;
                            // The password is only set together with the true flag, so a non-null
                            // mPassword always means a paid booking with a new account.
                            eventBookingPaymentFinished.mPassword = result.getString("password");
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        EventBus.getDefault().post(eventBookingPaymentFinished);
    }
    private void handleActionBookingPaymentOxxoNew(String inputId, String inputToken, String objectId, String total, String holder, String email, String phone, String zip, String giftEmail){
        SolomoApiBookingRequest httpRequest = new SolomoApiBookingRequest();

        EventBookingPaymentFinished eventBookingPaymentFinished = new EventBookingPaymentFinished();
        eventBookingPaymentFinished.mFlagOK = false;

        // This is the new-user variant of the Oxxo payment. The reply handling matches
        // handleActionBookingPaymentOxxo, including the optional reference.
        JSONObject result = httpRequest.executePayOxxoNewUser(inputId, inputToken, objectId, total, holder, email, phone, zip, giftEmail);

        if(result != null)
        {
            try {
                if(result.has("success")) {
                    if (result.getBoolean("success")) {
                        eventBookingPaymentFinished.mFlagOK = true;
                    } else {
                        if (result.has("message")) {
                            eventBookingPaymentFinished.mMessage = result.getString("message");
                        } else {
                            eventBookingPaymentFinished.mMessage = "Ha ocurrido un error, intenta de nuevo más tarde";
                        }
                    }
                }else if(result.has("payment")){
                    JSONObject objPayment = result.getJSONObject("payment");
                    if(objPayment.has("success")){
                        if (objPayment.getBoolean("success")) {
                            eventBookingPaymentFinished.mFlagOK = true;
                            // The reference is copied only on a successful nested payment that
                            // includes it. Callers must allow for success with a null
                            // oxxoReference, and the top-level success shape never sets it.
                            if(objPayment.has("reference_oxxo"))
                                eventBookingPaymentFinished.oxxoReference = objPayment.getString("reference_oxxo");
                        } else {
                            if (objPayment.has("message")) {
                                eventBookingPaymentFinished.mMessage = objPayment.getString("message");
                            } else {
                                eventBookingPaymentFinished.mMessage = "Ha ocurrido un error, intenta de nuevo más tarde";
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        EventBus.getDefault().post(eventBookingPaymentFinished);
    }
    private void handleActionBookingPaymentOxxo(String inputId, String inputToken, String objectId, String total, String giftEmail) {
        SolomoApiBookingRequest httpRequest = new SolomoApiBookingRequest();

        EventBookingPaymentFinished eventBookingPaymentFinished = new EventBookingPaymentFinished();
        eventBookingPaymentFinished.mFlagOK = false;

        // Same handling as the new-user Oxxo payment, for a user who is already logged in.
        JSONObject result = httpRequest.executePayOxxo(inputId, inputToken, objectId, total, giftEmail);

        if(result != null)
        {
            try {
                if(result.has("success")) {
                    if (result.getBoolean("success")) {
                        eventBookingPaymentFinished.mFlagOK = true;
                    } else {
                        if (result.has("message")) {
                            eventBookingPaymentFinished.mMessage = result.getString("message");
                        } else {
                            eventBookingPaymentFinished.mMessage = "Ha ocurrido un error, intenta de nuevo más tarde";
                        }
                    }
                }else if(result.has("payment")){
                    JSONObject objPayment = result.getJSONObject("payment");
                    if(objPayment.has("success")){
                        if (objPayment.getBoolean("success")) {
                            eventBookingPaymentFinished.mFlagOK = true;
                            if(objPayment.has("reference_oxxo"))
                                eventBookingPaymentFinished.oxxoReference = objPayment.getString("reference_oxxo");
                        } else {
                            if (objPayment.has("message")) {
                                eventBookingPaymentFinished.mMessage = objPayment.getString("message");
                            } else {
                                eventBookingPaymentFinished.mMessage = "Ha ocurrido un error, intenta de nuevo más tarde";
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        EventBus.getDefault().post(eventBookingPaymentFinished);
    }
    private void handleActionLikeCreate(String inputId, String inputToken, String objectId, String objectType, String value) {
        SolomoApiLikeRequest httpRequest = new SolomoApiLikeRequest();

        EventLikeFinished eventBookingPaymentFinished = new EventLikeFinished();
        eventBookingPaymentFinished.mFlagOK = false;

        // Like replies use "status", not "success", so the shared parsing pattern cannot simply be
        // swapped in here.
        JSONObject result = httpRequest.executeCreate(inputId, inputToken, objectId, objectType, value);
        if(result != null)
        {
            try {
                // A reply without "status" leaves both the flag false and mMessage null.
                if (result.has("status")) {
                    if (result.getBoolean("status")) {
                        eventBookingPaymentFinished.mFlagOK = true;
                    } else {
                        if (result.has("message")) {
                            eventBookingPaymentFinished.mMessage = result.getString("message");
                        } else {
                            eventBookingPaymentFinished.mMessage = "Ha ocurrido un error, intenta de nuevo más tarde";
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        EventBus.getDefault().post(eventBookingPaymentFinished);
    }
    /**
     * Review creation also reads "status". Unlike liking, every failure path, whether a missing
     * status, a null reply or a false status, ends with a message set, except when parsing throws.
     */
    private void handleActionReviewCreate(String inputId, String inputToken, String objectId, String objectType, String value, String like) {
        SolomoApiReviewRequest httpRequest = new SolomoApiReviewRequest();

        EventReviewCreateFinished eventBookingPaymentFinished = new EventReviewCreateFinished();
        eventBookingPaymentFinished.mFlagOK = false;

        JSONObject result = httpRequest.executeCreate(inputId, inputToken, objectId, objectType, value, like);
        if(result != null)
        {
            try {
                if (result.has("status")) {
                    if (result.getBoolean("status")) {
                        eventBookingPaymentFinished.mFlagOK = true;
                    } else {
                        if (result.has("message")) {
                            eventBookingPaymentFinished.mMessage = result.getString("message");
                        } else {
                            eventBookingPaymentFinished.mMessage = "Ha ocurrido un error, intenta de nuevo más tarde";
                        }
                    }
                }else{
                    eventBookingPaymentFinished.mMessage = "Ha ocurrido un error, intenta de nuevo más tarde";
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        else
        {
            eventBookingPaymentFinished.mMessage = "Ha ocurrido un error, intenta de nuevo más tarde";
        }
        EventBus.getDefault().post(eventBookingPaymentFinished);
    }
    private void handleActionReviewList(String inputId, String inputToken, String objectId, String objectType, String page, boolean order) {
        // Reviews, photos and deals can be viewed without logging in. Either value missing
        // switches both to the guest session, so a real id is never sent with the guest token.
        if(inputToken == null || inputId == null){
            inputToken = "YOUR_GUEST_SESSION_TOKEN";
            inputId = "2098";
        }

        SolomoApiReviewRequest httpRequest = new SolomoApiReviewRequest();

        EventReviewListFinished eventDealListFinished = new EventReviewListFinished();
        eventDealListFinished.mFlagOK = false;

        JSONObject result;

        // The order flag selects the overload with an extra "1" argument. When it is false, the
        // shorter call is used and no ordering value is sent.
        if(order)
            result = httpRequest.executeGetList(inputId, inputToken, objectId, objectType, page, "1");
        else
            result = httpRequest.executeGetList(inputId, inputToken, objectId, objectType, page);

        if(result != null && result.has("status"))
        {
            try {
                if(result.getBoolean("status"))
                {
                    eventDealListFinished.mFlagOK = true;
                    JSONArray deals = result.getJSONArray("collection");
                    // Here the total comes from "count", not "total_entries" as in the deal list.
                    // Both end up in the event's total field.
                    int total = result.getInt("count");

                    ArrayList<ModelReview> arrayDeals = new ArrayList<>();
                    for(int i = 0; i < deals.length(); i++)
                    {
                        arrayDeals.add(new ModelReview(deals.getJSONObject(i)));
                    }
                    eventDealListFinished.total = total;
                    eventDealListFinished.mReviews = arrayDeals;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        EventBus.getDefault().post(eventDealListFinished);
    }
    /**
     * Photos reuse EventReviewListFinished and ModelReview. Any subscriber to that event also
     * receives photo results and cannot tell them apart from reviews by type alone.
     */
    private void handleActionPhotoList(String inputId, String inputToken, String objectId) {
        if(inputToken == null || inputId == null){
            inputToken = "YOUR_GUEST_SESSION_TOKEN";
            inputId = "2098";
        }

        SolomoApiExperienceRequest httpRequest = new SolomoApiExperienceRequest();

        EventReviewListFinished eventDealListFinished = new EventReviewListFinished();
        eventDealListFinished.mFlagOK = false;

        JSONObject result = httpRequest.executePhotos(inputId, inputToken, objectId);

        if(result != null && result.has("status"))
        {
            try {
                if(result.getBoolean("status"))
                {
                    eventDealListFinished.mFlagOK = true;
                    JSONArray deals = result.getJSONArray("collection");
                    // As with reviews, "count" is the server total and may be larger than the
                    // number of entries in this reply.
                    int total = result.getInt("count");

                    ArrayList<ModelReview> arrayDeals = new ArrayList<>();
                    for(int i = 0; i < deals.length(); i++)
                    {
                        arrayDeals.add(new ModelReview(deals.getJSONObject(i)));
                    }
                    eventDealListFinished.total = total;
                    eventDealListFinished.mReviews = arrayDeals;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        EventBus.getDefault().post(eventDealListFinished);
    }
}
