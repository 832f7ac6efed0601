/*
 * Sends a direct message, retries some HTTP failures, and closes the given activity when the send
 * succeeds. Callers start the task with sendMessage, passing the recipient first and the message
 * text second; these reach doInBackground as params[0] and params[1]. The background loop calls
 * sendDirectMessage until it succeeds, is cancelled or hits a final error. handleResult dismisses
 * the dialog and shows an error dialog on failure; on success it finishes the activity and shows a
 * sent toast. Cancellation shows a cancelled toast instead.
 */
package net.galnoren.android.tweecha2.task;

import android.app.Activity;
import android.app.ProgressDialog;

import java.util.ArrayList;

import net.galnoren.android.tweecha.lite.R;
import net.galnoren.android.tweecha2.edition.TweetHelper;
import net.galnoren.android.common.DialogUtils;
import net.galnoren.android.task.CompatAsyncTask;

import twitter4j.Twitter;
import twitter4j.TwitterException;

public class SendDirectMessageTask extends CompatAsyncTask<String, Integer, Boolean> {

    private ProgressDialog progressDialog;
    private Exception error;
    private Activity activity;
    private Twitter twitter;
    private ArrayList<Long> userIds;

    private String resultMessage;


    public SendDirectMessageTask(Activity activity, Twitter twitter, ArrayList<Long> userIds) {
        super();
        this.activity = activity;
        this.twitter = twitter;
        this.userIds = userIds;
    }

    /**
     * At least two strings are required, because the background step reads the first two.
     */
    public void sendMessage(String... params) {
        executeCompat(params);
    }

    @Override
    protected void onPreExecute() {
        progressDialog = DialogUtils.showProgress(activity, activity.getString(R.string.info_connecting));
    }

    @Override
    protected Boolean doInBackground(String... params) {
        if (userIds.size() > 0) {
            long[] ids = new long[userIds.size()];
            for (int i = 0; i < userIds.size(); i++) {
                ids[i] = userIds.get(i);
            }
        }

        // 4xx/5xxエラーの場合は最大3回まで試行する
        int timeoutCount = 3;
        // Uses the same retry policy as posting: each 4xx or 5xx status counts down from three and
        // retries, so three such failures end the task with the last error, while any other status
        // fails at once.
        while (!isCancelled()) {
            try {
                twitter.sendDirectMessage(params[0], params[1]);
            } catch (TwitterException e) {
                Integer statusCode = e.getStatusCode();
                if (statusCode.toString().startsWith("5")
                        || statusCode.toString().startsWith("4")) {
                    timeoutCount--;
                    if (timeoutCount <= 0) {
                        error = e;
                        return false;
                    }
                    continue;
                } else {
                    error = e;
                    return false;
                }
            }
            // Reached only after sendDirectMessage returns normally.
            break;
        }

        resultMessage = activity.getString(R.string.info_send);
        return true;
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        if (progressDialog != null && progressDialog.isShowing()) {
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        DialogUtils.dismissDialog(progressDialog);
        showResult(false);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        handleResult(result);
    }

    protected void handleResult(Boolean result) {
        DialogUtils.dismissDialog(progressDialog);
        if (error != null) {
            TweetHelper.showErrorDialog(activity, error, null);
        }

        // A failed run has a false result, so the activity stays open after the error dialog is
        // shown.
        if (!result) return;

        activity.finish();
        showResult(result);
    }

    protected void showResult(Boolean result) {
        // The cancelled text replaces the sent text only when the run was cancelled without
        // succeeding.
        if (!result && isCancelled()) {
            resultMessage = activity.getString(R.string.info_cancelled);
        }
        // 完了メッセージ表示
        DialogUtils.showToast(activity, resultMessage);
    }

}
