package com.wellano.android.solomo.app;

import android.util.Log;

public class ChannelIdSanityCheck {
    public static void validateChannelId(String inputChannelID) {

        // Logs when the channel ID is null or below 10000
        if (inputChannelID == null) {
            Log.i("sanity check", " something wrong here 1");

        } else if (Integer.valueOf(inputChannelID) < 10000) {
            Log.i("sanity check", " something wrong here 2");
        }

    }
}
