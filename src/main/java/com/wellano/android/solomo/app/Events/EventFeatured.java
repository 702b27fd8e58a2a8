/*
 * Holds a single public string field named mParam1.
 */
package com.wellano.android.solomo.app.Events;

public class EventFeatured {
    public String mParam1;
}
