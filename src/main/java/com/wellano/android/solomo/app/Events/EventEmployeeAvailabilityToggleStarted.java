/*
 * Holds one public employee id string with no other state.
 */
package com.wellano.android.solomo.app.Events;

public class EventEmployeeAvailabilityToggleStarted {
    public String mEmployeeId;
}
