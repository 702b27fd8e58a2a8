/*
 * Plays short sound effects in response to events posted on the app's EventBus. The service's
 * lifetime bounds a worker thread that owns a SoundPool preloaded with six clips, each keyed by
 * one of the integer constants below. The thread registers with EventBus and parks in a Looper
 * until onDestroy quits it. Then it unregisters and releases the pool. Each EventPlaySfx received
 * plays the matching clip at the current music-stream volume.
 */
package com.wellano.android.solomo.app;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.Nullable;

import com.wellano.android.solomo.app.Events.EventPlaySfx;

import de.greenrobot.event.EventBus;

import java.util.HashMap;

public class SoundSfxService extends Service {

    /**
     * Keys into the pool's id map. An EventPlaySfx must carry one of these six values for its clip
     * to be found.
     */
    public static final int SOUND_CLICK = 1;
    public static final int SOUND_INCOMING_MSG = 2;
    public static final int SOUND_TYPING = 3;
    public static final int SOUND_NETWORK_OPERATION_FINISHED = 4;
    public static final int SOUND_SHAKE_DETECTED = 5;
    public static final int SOUND_DEAL_REDEEMED = 6;

    private SoundThread mSoundThread;


    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The sound thread lives as long as the service; onDestroy stops its looper.
        mSoundThread = new SoundThread();
        mSoundThread.start();
    }

    @Override
    public void onDestroy() {
        mSoundThread.quitSounds();
        super.onDestroy();
    }

    /**
     * The Looper only keeps the thread alive so it can stay registered with EventBus. Playback
     * itself is driven by EventBus deliveries.
     */
    class SoundThread extends Thread {
        final String THREAD_TAG = "SoundThread";

        SoundPool mSoundPool;
        /**
         * Maps each SOUND_ constant to the sample id that SoundPool.load returned for its clip.
         */
        HashMap<Integer, Integer> mSoundPoolHashMap;
        /**
         * Volatile because it is written on this thread in run() and read by quitSounds() on the
         * service's thread.
         */
        volatile Looper mLooper;



        public SoundThread() {
        }

        @Override
        public synchronized void start() {
            // The pool is built and loaded here on the caller's thread, after the new thread has
            // been started.
            super.start();

            // At most three clips play at once. If a fourth is played, SoundPool stops the
            // lowest-priority stream.
            mSoundPool = new SoundPool(3, AudioManager.STREAM_MUSIC, 0);
            mSoundPoolHashMap = new HashMap<Integer, Integer>();
            mSoundPoolHashMap.put(SOUND_CLICK, mSoundPool.load(getApplicationContext(), R.raw.fs269504michorvathbuttonclick, 1));
            mSoundPoolHashMap.put(SOUND_INCOMING_MSG, mSoundPool.load(getApplicationContext(), R.raw.fs196979beep, 1));
            mSoundPoolHashMap.put(SOUND_TYPING, mSoundPool.load(getApplicationContext(), R.raw.fs52270typing, 1));
            mSoundPoolHashMap.put(SOUND_NETWORK_OPERATION_FINISHED, mSoundPool.load(getApplicationContext(), R.raw.fs263128pan14tonebeepambverb, 1));
            mSoundPoolHashMap.put(SOUND_SHAKE_DETECTED, mSoundPool.load(getApplicationContext(), R.raw.fs181863reesewong8lightsaberclash, 1));
            mSoundPoolHashMap.put(SOUND_DEAL_REDEEMED, mSoundPool.load(getApplicationContext(), R.raw.fs201159kiddparkcashregister, 1));

        }

        /**
         * EventBus calls methods named onEventBackgroundThread on one of its background threads,
         * not on this thread's Looper.
         */
        public void onEventBackgroundThread(EventPlaySfx inputPlaySfx) {
            final AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            float actualVolume = (float) audio.getStreamVolume( AudioManager.STREAM_MUSIC );
            float maxVolume = (float) audio.getStreamMaxVolume( AudioManager.STREAM_MUSIC );
            // Both channels get the same ratio. For example, stream volume 6 of a maximum of 15
            // gives 0.4 on each side.
            float leftVolume = actualVolume/maxVolume;
            float rightVolume = actualVolume/maxVolume;
            int defaultPriority = 1;
            int noLoop = 0;
            float normalPlaybackRate = 1f;
            
            mSoundPool.play(mSoundPoolHashMap.get(inputPlaySfx.mSoundId), leftVolume, rightVolume, defaultPriority, noLoop, normalPlaybackRate);
        }

        @Override
        public void run() {
            setName(THREAD_TAG);

            // Registers before the Looper starts, so events can arrive as soon as the thread runs.
            EventBus.getDefault().register(this);

            Looper.prepare();
            mLooper = Looper.myLooper();
            // Blocks here until quitSounds() calls mLooper.quit(). Only then do the cleanup lines
            // below run.
            Looper.loop();

            EventBus.getDefault().unregister(this);
            mSoundPool.release();
        }

        /**
         * Does nothing if run() has not yet reached Looper.prepare(), because mLooper is still
         * null then.
         */
        void quitSounds() {
            if (mLooper != null) {
                mLooper.quit();
            }
        }


    }
}
