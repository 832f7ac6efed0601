/*
 * Shows an optional progress dialog around background work. Subclasses supply the work by
 * overriding runInBackground, whose default does nothing and returns null. Overriding
 * dismissProgress changes what happens on the main thread after the work ends.
 */
package net.galnoren.android.task;

import android.app.ProgressDialog;
import android.content.Context;

import net.galnoren.android.common.DialogUtils;
import net.galnoren.text.TextUtils;

public class ProgressAsyncTask extends CompatAsyncTask<Void, Void, Void> {

    /**
     * This field hides the context field inherited from CompatAsyncTask. The constructor fills
     * only this one, so the inherited field stays null.
     */
    protected Context context = null;
    private String message = "";
    private ProgressDialog progressDialog = null;

    public ProgressAsyncTask(Context context, String message) {
        this.context = context;
        this.message = message;
    }

    @Override
    protected void onPreExecute() {
        if (TextUtils.isEmpty(message)) return;
        progressDialog = DialogUtils.showProgress(context, message);
    }

    @Override
    protected Void doInBackground(Void... voids) {
        return runInBackground(voids);
    }

    @Override
    protected void onPostExecute(Void v) {
        dismissProgress(v);
    }

    protected void dismissProgress(Void v) {
        DialogUtils.dismissDialog(progressDialog);
    }

    protected Void runInBackground(Void... voids) {
        return null;
    }
}
