/*
 * Reports a shortcut deletion as an OK flag and the shortcut id, so a receiver can tell which
 * shortcut the result concerns.
 */
package com.wellano.android.solomo.app.Events;

//------------------------------------------------------------------------------------------------------------------
// event:   BusinessShortcutDeleteFinished
//------------------------------------------------------------------------------------------------------------------
public class EventBusinessShortcutDeleteFinished {
    public boolean                  mOKFlag;
    public String                   mShortcutId;
}
