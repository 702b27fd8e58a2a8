/*
 * Carries deal search results as a raw JSONArray plus a success flag.
 */
package com.wellano.android.solomo.app.Events;

import org.json.JSONArray;

//--------------------------------------------------------------------------------------------------
// event:   DealSearchFinished
//--------------------------------------------------------------------------------------------------
public class EventDealSearchFinished {
    //----------------------------------------------------------------------------------------
    // message parameters:
    //----------------------------------------------------------------------------------------
    public JSONArray                        mList;
    /**
     * Defaults to false, and mList stays null unless set, so reading the array without checking
     * either one can throw a NullPointerException.
     */
    public boolean                          mFlagOK;
}
