/*
 * Holds an employee id with two public booleans, mOKFlag and mAvailableFlag.
 */
package com.wellano.android.solomo.app.Events;

public class EventEmployeeAvailabilityToggleFinished {
    public String mEmployeeId;

    public boolean mOKFlag;

    public boolean mAvailableFlag;
}
