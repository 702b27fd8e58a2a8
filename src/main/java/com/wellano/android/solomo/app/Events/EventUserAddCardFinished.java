/*
 * Public-field holder for a success flag plus card id, last4, brand and message.
 */
package com.wellano.android.solomo.app.Events;

public class EventUserAddCardFinished {
    public boolean mFlagOK;
    public String message;
    public String cardId;
    public String last4;
    public String brand;
}
