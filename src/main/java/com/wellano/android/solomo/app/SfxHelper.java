/*
 * Requests sound effects by posting an EventPlaySfx on the default EventBus; each method sets a
 * different fixed id from 1 to 6. No sound is played here. A subscriber on the bus must map each
 * id to a sound, so an id changed here must also change there, and with no subscriber registered a
 * post has no audible effect.
 */
package com.wellano.android.solomo.app;

import com.wellano.android.solomo.app.Events.EventPlaySfx;

import de.greenrobot.event.EventBus;

public class SfxHelper {

    public static void playButtonClick() {
        EventPlaySfx mEvent = new EventPlaySfx();

        mEvent.mSoundId = 1;

        EventBus.getDefault().post(mEvent);
    }

    public static void playIncomingMsg() {
        EventPlaySfx mEvent = new EventPlaySfx();

        mEvent.mSoundId = 2;

        EventBus.getDefault().post(mEvent);
    }

    public static void playTyping() {
        EventPlaySfx mEvent = new EventPlaySfx();

        mEvent.mSoundId = 3;

        EventBus.getDefault().post(mEvent);
    }


    public static void playNetworkOperationFinished() {
        EventPlaySfx mEvent = new EventPlaySfx();

        mEvent.mSoundId = 4;

        EventBus.getDefault().post(mEvent);
    }

    public static void playShakingDetected() {
        EventPlaySfx mEvent = new EventPlaySfx();

        mEvent.mSoundId = 5;

        EventBus.getDefault().post(mEvent);
    }

    public static void playCashRegister() {
        EventPlaySfx mEvent = new EventPlaySfx();

        mEvent.mSoundId = 6;

        EventBus.getDefault().post(mEvent);
    }
}
