/*
 * Collects the field names of a deal record as string constants, with no state or behavior.
 */
package com.wellano.android.solomo.app.SolomoApi;

public class SolomoApiBusinessDealShared {
    /**
     * Constant names and sent keys can differ: the link goes under url_details and the discount
     * under discount_details.
     */
    public static final String PARAM_FIELD_URL = "url_details";
    public static final String PARAM_FIELD_HAS_QUANTITY = "has_quantity";
    public static final String PARAM_FIELD_PHOTO_ID = "photo_id";
    public static final String PARAM_FIELD_FEATURED = "featured";
    public static final String PARAM_FIELD_SHORT_DESC = "short_desc";
    public static final String PARAM_FIELD_END_DATE = "end_date";
    public static final String PARAM_FIELD_BUSINESS_ID = "business_id";
    public static final String PARAM_FIELD_IMG_URL = "img_url";
    public static final String PARAM_FIELD_LONG_DESC = "long_desc";
    public static final String PARAM_FIELD_QUANTITY = "quantity";
    public static final String PARAM_FIELD_START_DATE = "start_date";
    public static final String PARAM_FIELD_TAGS = "tags";
    /**
     * The deal's name is sent as deal_name, not as name like in the business and event field sets.
     */
    public static final String PARAM_FIELD_DEAL_NAME = "deal_name";
    public static final String PARAM_FIELD_DISCOUNT = "discount_details";
    public static final String PARAM_FIELD_ONE_PER_CUSTOMER = "one_per_customer";
    public static final String PARAM_FIELD_TOKEN = "token";
}
