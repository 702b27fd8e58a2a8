/*
 * Carries one public business id string, null until a sender assigns it.
 */
package com.wellano.android.solomo.app.Events;

public class EventAddBizToFaveListStarted {
    public String       mBusinessId;
}
