package com.wellano.android.solomo.app.Activities;

import org.json.JSONObject;

/**
 * Row actions of the favourite lists' horizontal business strips, handled by the hosting fragment.
 */
public interface InterfaceHorizontalScrollAdapterCallback {
    /**
     * rowNumber is the strip's row in the list.
     */
    void addBusinessToFavoritesList(int rowNumber);
    /**
     * jsonBusiness is the business the action is about.
     */
    void bringUpContextMenuForRow(int rowNumber, JSONObject jsonBusiness);
    void shareBusinessNowInChat(JSONObject jsonBusiness);
    void drillDownToBusinessFromList(int rowNumber, JSONObject jsonBusiness);
}
