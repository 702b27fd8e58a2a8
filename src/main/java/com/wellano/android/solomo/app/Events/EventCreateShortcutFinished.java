/*
 * Holds the shortcut as a JSONObject, a business id and a success flag.
 */
package com.wellano.android.solomo.app.Events;

import org.json.JSONObject;

public class EventCreateShortcutFinished {
    public JSONObject           mShortcut;
    public String               mBusinessId;
    public boolean              mFlagOK;
}
