/*
 * Deletes one tweet through the Twitter API for an item detail screen and closes that screen when
 * the deletion succeeds. The pre-execute step shows a progress dialog. The background step calls
 * destroyStatus and returns any TwitterException instead of throwing it, and onPostExecute passes
 * that value to handleResult. A null result means success: the screen finishes with RESULT_OK and
 * an intent carrying the tweet's key under "tweet_data_key". A non-null result shows an error
 * dialog and leaves the screen open.
 */
package net.galnoren.android.tweecha2.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;

import java.lang.ref.WeakReference;

import net.galnoren.android.tweecha.lite.R;
import net.galnoren.android.tweecha2.activity.ItemDetailActivity;
import net.galnoren.android.tweecha2.edition.AccountHelper;
import net.galnoren.android.tweecha2.edition.TweetHelper;
import net.galnoren.android.common.DialogUtils;
import net.galnoren.android.model.TweetData;
import net.galnoren.android.task.CompatAsyncTask;

import twitter4j.Twitter;
import twitter4j.TwitterException;

public class DeleteStatusTask extends CompatAsyncTask<Void, Void, TwitterException> {

    /**
     * Held weakly so the task does not keep a closed screen alive, which means every use must cope
     * with get() returning null.
     */
    private final WeakReference<ItemDetailActivity> activityRef;
    private final TweetData tweet;

    private ProgressDialog progressDialog = null;

    public DeleteStatusTask(ItemDetailActivity activity, TweetData tweet) {
        super();
        activityRef = new WeakReference<ItemDetailActivity>(activity);
        this.tweet = tweet;
    }

    @Override
    protected void onPreExecute() {
        progressDialog = DialogUtils.showProgress(
                activityRef.get(), activityRef.get().getString(R.string.info_connecting));
    }

    @Override
    protected TwitterException doInBackground(Void... params) {
        try {
            Twitter twitter = AccountHelper.getAccountSettings(activityRef.get()).getTwitter();
            twitter.destroyStatus(tweet.getId());
        } catch (TwitterException e) {
            // Returned rather than rethrown so the failure reaches handleResult as the task's
            // result value.
            return e;
        }
        return null;
    }

    @Override
    protected void onPostExecute(TwitterException e) {
        handleResult(e);
    }

    protected void handleResult(TwitterException e) {
        // The dialog is dismissed first so it closes even when the screen is gone or the call
        // failed.
        DialogUtils.dismissDialog(progressDialog);
        ItemDetailActivity activity = activityRef.get();
        // Once the screen is gone there is nothing to report to or finish, so both the error path
        // and the success path are skipped.
        if (activity == null) {
            return;
        }
        if (e != null) {
            TweetHelper.showErrorDialog(activity, e, null);
            return;
        }
        Intent intent = new Intent();
        intent.putExtra("tweet_data_key", tweet.getKey());
        activity.setResult(Activity.RESULT_OK, intent);
        activity.finish();
    }

}
