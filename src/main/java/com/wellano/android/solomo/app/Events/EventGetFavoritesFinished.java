/*
 * Holds only a success boolean, which defaults to false.
 */
package com.wellano.android.solomo.app.Events;

public class EventGetFavoritesFinished {
    public boolean mFlagOK;
}
