package com.wellano.android.solomo.app.Events;

//------------------------------------------------------------------------------------------------------------------
// event:  BusinessRemovePhotoStarted
//------------------------------------------------------------------------------------------------------------------
public class EventBusinessRemovePhotoStarted {
}
