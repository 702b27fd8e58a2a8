/*
 * Holds one ArrayList of category strings, null until assigned.
 */
package com.wellano.android.solomo.app.Events;

import java.util.ArrayList;

public class EventStickyNewBusinessCategories {
    public ArrayList<String> categories;
}
