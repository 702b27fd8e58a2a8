/*
 * Holds a business id, a success flag and an ArrayList of JSONObject shortcuts.
 */
package com.wellano.android.solomo.app.Events;

import java.util.ArrayList;

import org.json.JSONObject;

public class EventGetShortcutsFinished {
    public String mBusinessId;
    public boolean mFlagOK;
    public ArrayList<JSONObject> mArrayShortcuts;
}
