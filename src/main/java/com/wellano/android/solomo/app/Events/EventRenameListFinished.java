/*
 * Holds only a success boolean, false by default.
 */
package com.wellano.android.solomo.app.Events;

public class EventRenameListFinished {
    public boolean mFlagOK;
}
