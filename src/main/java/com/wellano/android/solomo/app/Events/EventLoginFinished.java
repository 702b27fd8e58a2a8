/*
 * Holds a success flag, an error message and an isNew boolean.
 */
package com.wellano.android.solomo.app.Events;

public class EventLoginFinished {
    public boolean mFlagOK;
    public String errorMessage;
    public boolean isNew;
}
