/*
 * Holds one translated text string.
 */
package com.wellano.android.solomo.app.Events;

public class EventSendTranslation {
    public String mTranslatedText;
}
