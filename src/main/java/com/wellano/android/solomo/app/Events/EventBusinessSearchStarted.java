/*
 * Carries one int starter code, which Java sets to 0 when the sender leaves it unset.
 */
package com.wellano.android.solomo.app.Events;

public class EventBusinessSearchStarted {
    //----------------------------------------------------------------------------------------
    // message parameters:
    //----------------------------------------------------------------------------------------
    public int                         mStarterCode;
}
