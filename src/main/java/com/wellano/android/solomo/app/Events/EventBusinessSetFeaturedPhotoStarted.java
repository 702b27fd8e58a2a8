package com.wellano.android.solomo.app.Events;

//------------------------------------------------------------------------------------------------------------------
// event:  BusinessSetFeaturedPhotoStarted
//------------------------------------------------------------------------------------------------------------------
public class EventBusinessSetFeaturedPhotoStarted {
}
