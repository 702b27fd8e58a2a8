/*
 * Two static timestamp hooks taking a long; their bodies do no work.
 */
package com.wellano.android.solomo.app;

public class MessageTimeSanityCheck {

    public static void validateRecentMessageTime(long _argMessageTime) {
    }
    public static void validateRecentMessageServerTime(long _argMessageTime) {
    }

}
