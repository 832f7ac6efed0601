/*
 * Runs a caller-supplied Callback through the AsyncTask lifecycle. call receives the execute
 * arguments on a background thread. handleResult receives call's return value back on the main
 * thread. A progress dialog is shown only when a non-empty message is given.
 */
package net.galnoren.android.task;

import android.app.ProgressDialog;
import android.content.Context;

import net.galnoren.android.common.DialogUtils;
import net.galnoren.text.TextUtils;

public class DelegatingAsyncTask extends CompatAsyncTask<Object, Object, Object> {

    public interface Callback {
        Object call(Object... params);

        void handleResult(Object o);
    }

    protected Callback callback;
    protected ProgressDialog progressDialog;
    protected String message;

    public DelegatingAsyncTask(Context context, String message, Callback callback) {
        super();
        this.context = context;
        this.callback = callback;
        this.message = message;
    }

    @Override
    protected void onPreExecute() {
        if (TextUtils.isEmpty(message)) return;
        progressDialog = DialogUtils.showProgress(context, message);
    }

    @Override
    protected Object doInBackground(Object... params) {
        return callback.call(params);
    }

    @Override
    protected void onPostExecute(Object returnValue) {
        // Runs before handleResult, so any dialog is dismissed first. When the message was empty,
        // progressDialog is still null at this point.
        DialogUtils.dismissDialog(progressDialog);

        callback.handleResult(returnValue);
    }
}
