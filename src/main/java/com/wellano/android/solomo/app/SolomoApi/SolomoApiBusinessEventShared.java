/*
 * String constants only, with no state or methods, giving the keys under which event fields are
 * sent.
 */
package com.wellano.android.solomo.app.SolomoApi;

// system constants used for creating and updating events
public class SolomoApiBusinessEventShared {
    // event details
    public static final String PARAM_FIELD_EVENT_NAME = "name";
    public static final String PARAM_FIELD_EVENT_PRICE = "price";
    public static final String PARAM_FIELD_EVENT_PHONE = "phone";
    public static final String PARAM_FIELD_EVENT_DURATION = "duration";

    public static final String PARAM_FIELD_EVENT_SHORT_DESCRIPTION = "short_description";
    /**
     * The event id goes under the bare key id, the same key the customer requests use for a
     * business id.
     */
    public static final String PARAM_FIELD_EVENT_ID = "id";
    public static final String PARAM_FIELD_VENUE_ID = "venue_id";
    // event related to a biz
    public static final String PARAM_FIELD_BUSINESS_ID = "business_id";
    public static final String PARAM_FIELD_EVENT_START = "start";
    /**
     * The photo link is sent under photo, while its id uses photo_id.
     */
    public static final String PARAM_FIELD_PHOTO_URL = "photo";
    public static final String PARAM_FIELD_PHOTO_ID = "photo_id";
    public static final String PARAM_FIELD_TOKEN = "token";
}
