package com.wellano.android.solomo.app.Models;

import org.json.JSONObject;

/**
 * One entry of the experiences reply's "categories" array: its id and name. The ids are the
 * integers that an experience's own "categories" array lists.
 */
public class ModelExperienceCategory {

    private static final String JSON_KEY_ID = "id";
    private static final String JSON_KEY_NAME = "name";

    private int mId;
    private String mName;

    /**
     * This never throws on bad input. A missing id leaves id 0 and name null, and a missing name
     * keeps the id already read.
     */
    public ModelExperienceCategory(JSONObject jsonObject) {
        try {
            // A missing key is only printed; the fields not read keep 0 or null.
            mId = jsonObject.getInt(JSON_KEY_ID);
            mName = jsonObject.getString(JSON_KEY_NAME);
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    public int getmId() {
        return mId;
    }

    public String getmName() {
        return mName;
    }
}
