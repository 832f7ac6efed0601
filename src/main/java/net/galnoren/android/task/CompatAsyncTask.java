/*
 * A base task that runs on the parallel thread pool where executeOnExecutor exists (API 11 and
 * later), and falls back to plain execute on GINGERBREAD_MR1 and older. Subclasses may use the
 * context and exception fields.
 */
package net.galnoren.android.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

public abstract class CompatAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
    protected Context context;
    protected Exception exception;

    public AsyncTask<Params, Progress, Result> executeCompat(Params... params) {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
            return super.execute(params);
        } else {
            return super.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        }
    }

}
