/*
 * Holds a JSONArray contact list, null until assigned.
 */
package com.wellano.android.solomo.app.Events;

import org.json.JSONArray;

public class EventProcessContacts {
    public JSONArray mContactList;
}
