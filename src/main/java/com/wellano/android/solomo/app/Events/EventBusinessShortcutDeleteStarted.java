package com.wellano.android.solomo.app.Events;

//------------------------------------------------------------------------------------------------------------------
// event:   BusinessShortcutDeleteStarted
//------------------------------------------------------------------------------------------------------------------
public class EventBusinessShortcutDeleteStarted {
}
