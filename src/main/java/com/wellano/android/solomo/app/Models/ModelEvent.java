package com.wellano.android.solomo.app.Models;

/**
 * Snapshot of a shown event, used to add it to the calendar. Start and end are the server's
 * strings, unparsed.
 */
public class ModelEvent {

    private String mPhotoUrl;
    private String mName;
    private String mPrice;
    private String mPhone;
    private String mStart;
    private String mEnd;
    private String mDescription;
    private String mBizId;
    private String mUrl;

    /**
     * All nine values are kept as given, null included. The string parameters are told apart only
     * by position, so callers must keep this order.
     */
    public ModelEvent(String photoUrl, String name, String price, String phone, String start,
                      String end, String description, String bizId, String url) {
        mPhotoUrl = photoUrl;
        mName = name;
        mPrice = price;
        mPhone = phone;
        mStart = start;
        mEnd = end;
        mDescription = description;
        mBizId = bizId;
        mUrl = url;
    }

    public String getName() {
        return mName;
    }

    public String getStart() {
        return mStart;
    }

    public String getEnd() {
        return mEnd;
    }

    public String getDescription() {
        return mDescription;
    }
}
