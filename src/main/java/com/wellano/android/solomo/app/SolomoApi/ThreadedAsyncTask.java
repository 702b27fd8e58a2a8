package com.wellano.android.solomo.app.SolomoApi;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;

/**
 * AsyncTask that runs on the shared thread pool where the platform supports it,
 * so tasks can execute in parallel instead of serially.
 */
public abstract class ThreadedAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    public ThreadedAsyncTask() {
        super();
    }

    public AsyncTask<Params,Progress,Result> executeStart(Params... params) {
        // executeOnExecutor and THREAD_POOL_EXECUTOR exist only from API 11, so older devices fall
        // back to plain execute.
        if (Build.VERSION.SDK_INT >= 11) {
            return executePostHoneycomb(params);
        } else {
            return super.execute(params);
        }
    }

    /**
     * Kept apart so the API 11 call to executeOnExecutor stays out of executeStart, which must
     * also run on older releases.
     */
    @TargetApi(11)
    private AsyncTask<Params,Progress,Result> executePostHoneycomb(Params... params) {
        return super.executeOnExecutor(THREAD_POOL_EXECUTOR, params);
    }
}
