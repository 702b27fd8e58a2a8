/*
 * Holds a public success flag and business id, with no methods.
 */
package com.wellano.android.solomo.app.Events;

public class EventAddBizToFaveListFinished {
    public boolean                      mFlagOK;
    public String                       mBusinessId;
}
