/*
 * Holds a success flag, an ArrayList of product JSONObjects and the string mClass.
 */
package com.wellano.android.solomo.app.Events;

import java.util.ArrayList;

import org.json.JSONObject;

public class EventProductSearchFinished {
    public boolean mFlagOk;

    public ArrayList<JSONObject> arrayProducts;
    public String mClass;
}
