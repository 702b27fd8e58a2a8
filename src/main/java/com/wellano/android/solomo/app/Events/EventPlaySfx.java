/*
 * Holds one int sound id, which defaults to zero.
 */
package com.wellano.android.solomo.app.Events;

public class EventPlaySfx {
    public int mSoundId;
}
