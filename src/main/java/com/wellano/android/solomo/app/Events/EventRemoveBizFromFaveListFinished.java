/*
 * Holds only a success boolean named mOKFlag.
 */
package com.wellano.android.solomo.app.Events;

public class EventRemoveBizFromFaveListFinished {
    public boolean mOKFlag;
}
