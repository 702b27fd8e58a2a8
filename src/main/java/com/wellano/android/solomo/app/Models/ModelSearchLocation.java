package com.wellano.android.solomo.app.Models;

/**
 * Plain data holder for a saved search location; it has no parsing or checks of its own.
 */
public class ModelSearchLocation {
    private long mId;
    private String mLocationName;
    /**
     * Coordinates are kept as strings, not numbers, so callers must parse them before use.
     */
    private String mLatitude;
    private String mLongitude;
    private int mCount;
    /**
     * Update time is kept as a long; this class does not fix the unit.
     */
    private long mUpdatedAt;

    /**
     * Retrieves the id of this row.
     * @return  the row's id.
     */
    public long getId() {
        return mId;
    }

    /**
     * Sets the id of this row.
     * @param   id
     *          the row's id.
     */
    public void setId(long id) { mId = id; }

    /**
     * Retrieves the display name of this location.
     * @return location name.
     */
    public String getLocationName() {
        return mLocationName;
    }

    /**
     * Sets the display name of this location.
     * @param   locationName
     *          the location name
     */
    public void setLocationName(String locationName) {
        mLocationName = locationName;
    }

    /**
     * Retrieves the latitude of this location.
     * @return latitude.
     */
    public String getLatitude() {
        return mLatitude;
    }

    /**
     * Sets the latitude of this location.
     * @param   latitude
     *          the location latitude.
     */
    public void setLatitude(String latitude) {
        mLatitude = latitude;
    }

    /**
     * Retrieves the longitude of this location.
     * @return longitude.
     */
    public String getLongitude() {
        return mLongitude;
    }

    /**
     * Sets the longitude of this location.
     * @param   longitude
     *          the location longitude.
     */
    public void setLongitude(String longitude) {
        mLongitude = longitude;
    }

    /**
     * Retrieves the count stored for this location.
     * @return  the count.
     */
    public int getCount() {
        return mCount;
    }

    /**
     * Sets the count stored for this location.
     * @param   count
     *          the count.
     */
    public void setCount(int count) {
        mCount = count;
    }

    /**
     * Retrieves the date and time when this row was last updated.
     * @return  the update date, as a long.
     */
    public long getUpdatedAt() {
        return mUpdatedAt;
    }

    /**
     * Sets the date and time this row was last updated.
     * @param   updatedAt
     *          the update date as a long.
     */
    public void setUpdatedAt(long updatedAt) {
        mUpdatedAt = updatedAt;
    }
}
