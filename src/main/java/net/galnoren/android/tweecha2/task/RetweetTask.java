/*
 * Retweets one tweet by ID and, on success, records the retweet, remembers the screen name and
 * notifies a listener. The background step calls retweetStatus and captures any TwitterException.
 * handleResult dismisses the progress dialog, then either shows an error dialog tagged with the
 * retweet action or performs the success steps with a toast. The listener is called only on
 * success.
 */
package net.galnoren.android.tweecha2.task;

import android.app.ProgressDialog;
import android.content.Context;

import net.galnoren.ObjectMap;
import net.galnoren.android.tweecha.lite.R;
import net.galnoren.android.tweecha2.edition.AccountHelper;
import net.galnoren.android.tweecha2.edition.AppPreferences;
import net.galnoren.android.tweecha2.edition.TweetHelper;
import net.galnoren.android.common.DialogUtils;
import net.galnoren.android.task.CompatAsyncTask;

import twitter4j.TwitterException;

public class RetweetTask extends CompatAsyncTask<Void, Void, Boolean> {

    private ProgressDialog progressDialog = null;
    private Exception error = null;

    private Context context = null;
    private long tweetId = 0;
    private String screenName = null;
    private RetweetListener listener = null;

    public static interface RetweetListener {
        public abstract void onRetweeted();
    }

    public RetweetTask(Context context, long tweetId, String screenName, RetweetListener listener) {
        super();
        this.context = context;
        this.tweetId = tweetId;
        this.screenName = screenName;
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        progressDialog = DialogUtils.showProgress(context, context.getString(R.string.info_connecting));
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            // リツイート実行
            AccountHelper.getAccountSettings(context).getTwitter().retweetStatus(tweetId);
        } catch (TwitterException e) {
            error = e;
            e.printStackTrace();
            return false;
        }
        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        handleResult(result);
    }

    protected void handleResult(Boolean result) {
        DialogUtils.dismissDialog(progressDialog);
        if (error != null) {
            // The action tag is passed to showErrorDialog along with the error; the other tasks
            // pass null in this position.
            ObjectMap data = new ObjectMap();
            data.put("action", (Object) "retweet");
            TweetHelper.showErrorDialog(context, error, data);
            return;
        }
        if (!result) return;

        // recording retweet and screen name
        TweetHelper.recordRetweet(context);
        // Runs only after a successful call, so a failed retweet leaves the stored screen name
        // unchanged.
        AppPreferences.setRetweetedScreenName(context, screenName);
        DialogUtils.showToast(context, context.getString(R.string.info_retweet));

        listener.onRetweeted();
    }

}
