/*
 * Holds the request keys for blog post fields; the blog create and destroy requests extend it, and
 * it adds no methods to SolomoApiBaseRequest.
 */
package com.wellano.android.solomo.app.SolomoApi;

public class SolomoApiBusinessBlogShared extends SolomoApiBaseRequest {
    public static final String PARAM_BUSINESS_ID = "business_id";
    /**
     * The post's own id uses the bare key "id", which is separate from business_id.
     */
    public static final String PARAM_BLOG_ID = "id";
    public static final String PARAM_TITLE = "title";
    public static final String PARAM_LONG_DESCRIPTION = "long_description";
    public static final String PARAM_TAG_LIST = "raw_tags";
    public static final String PARAM_PHOTO_ID = "photo_id";
    public static final String PARAM_OFFICIAL_URL = "official_url";
}
