/*
 * Holds one public URL string, null until assigned.
 */
package com.wellano.android.solomo.app.Events;

public class EventGetBetaUpgradeUrlFinished {
    public String mURL;
}
