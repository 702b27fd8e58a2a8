/*
 * Every 30 seconds, checks the photo-upload table and restarts a queued upload when none is in
 * progress. Creating the service schedules a TimerTask on a static Timer. Destroying the service
 * cancels the task and purges it from the Timer. Each run queries queued and in-progress uploads.
 * If at least one is queued and none is active, it marks the first queued row in progress. It then
 * bumps that photo's journal retry count, adds a note, and executes an upload request for it. Runs
 * happen on the Timer's own thread, not the main thread.
 */
package com.wellano.android.solomo.app;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.wellano.android.solomo.app.Database.SolomoPhotoJournalTableAdapter;
import com.wellano.android.solomo.app.Database.SolomoPhotoUploadTableAdapter;
import com.wellano.android.solomo.app.Models.ModelPhotoJournal;
import com.wellano.android.solomo.app.Models.ModelPhotoUpload;
import com.wellano.android.solomo.app.SolomoApi.SolomoApiPhotoUploadRequest;

import java.util.Timer;
import java.util.TimerTask;

public class WatchdogService extends Service {
    private final String TAG = "WatchdogService";
    private final int MS_PER_SECOND = 1000;
    /**
     * Static, so every instance of this service shares one Timer and its single thread. Cancelling
     * a task stops only that task, never the Timer.
     */
    private final static Timer mTimer = new Timer();
    private TimerTask mTask;
    private Context mContext;

    public WatchdogService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The timer task reaches the service through this field to open the upload table adapter.
        mContext = this;

        startService();
    }

    @Override
    public void onDestroy() {
        // cancel() stops future runs of this task. purge() then drops cancelled tasks from the
        // shared Timer's queue.
        if( mTask != null ) {
            mTask.cancel();
            mTask = null;
        }
        mTimer.purge();
        super.onDestroy();
    }

    private void startService() {
        mTask = new MyTimerTask();
        // The first run starts at once, with a delay of 0. After that it runs every 30 × 1000 =
        // 30000 ms. At a fixed rate, runs that were delayed are made up in quick succession.
        mTimer.scheduleAtFixedRate(mTask, 0, 30 * MS_PER_SECOND);
    }

    private class MyTimerTask extends TimerTask {

        @Override
        public void run() {

            // look for upload that is queued
            SolomoPhotoUploadTableAdapter sputa = new SolomoPhotoUploadTableAdapter(mContext);
            SolomoPhotoUploadTableAdapter.PhotoUploadCursor cursorQueue = sputa.queryPhotoUploads(SolomoPhotoUploadTableAdapter.UPLOAD_STATUS_QUEUED);

            if( cursorQueue != null ) {
                if( cursorQueue.getCount() > 0 ) {
                    // look for uploads with flag_uploading
                    SolomoPhotoUploadTableAdapter.PhotoUploadCursor cursorActive = sputa.queryPhotoUploads(SolomoPhotoUploadTableAdapter.UPLOAD_STATUS_IN_PROGRESS);
                    if( cursorActive != null ) {
                        // Any active upload makes this tick do nothing, so the task starts at most
                        // one upload per run.
                        if( cursorActive.getCount() > 0 ) {
                            Log.i(TAG, "uploads active now, waiting till next update");
                        } else {
                            // none active, restart the first queued upload
                            cursorQueue.moveToFirst();
                            ModelPhotoUpload mpu = cursorQueue.getPhotoUpload();
                            // The upload runs only if the status change to in-progress reports
                            // success. Marking the row first means the next tick finds it active
                            // and waits.
                            if( sputa.updateUploadingNow(mpu.getUUID(), SolomoPhotoUploadTableAdapter.UPLOAD_STATUS_IN_PROGRESS) ) {
                                SolomoApiPhotoUploadRequest request = new SolomoApiPhotoUploadRequest();

                                SolomoPhotoJournalTableAdapter solomoPhotoJournalTableAdapter = new SolomoPhotoJournalTableAdapter(getApplicationContext());
                                ModelPhotoJournal modelPhotoJournal = solomoPhotoJournalTableAdapter.find(mpu.getUUID());
                                if( modelPhotoJournal != null ) {
                                    // The incremented count is set on the model, then passed with
                                    // a note appended to its past errors to updatePhotoJournal.
                                    modelPhotoJournal.setRetryCount( modelPhotoJournal.getRetryCount() + 1);
                                    request.updatePhotoJournal( modelPhotoJournal, mpu.getUUID(), modelPhotoJournal.getCumulativeErrors() + "(retrying from watchdog timer");
                                }

                                // The request runs whether or not a journal entry was found for
                                // this photo's UUID.
                                request.execute(mpu);
                                Log.i(TAG, "retrying upload now");
                            }
                        }
                        cursorActive.close();
                    }
                }
                // The queued cursor is closed even when the active-upload query returned null.
                cursorQueue.close();
            }
        }

    }
}
