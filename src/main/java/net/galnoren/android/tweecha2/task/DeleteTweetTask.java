/*
 * Deletes the tweet held in the status cache for an account, then drops it from a timeline list
 * and saves that list. The constructor reads the cached tweet, so the cache must hold the right
 * tweet when the task is built, not when it runs. The background step calls destroyStatus, removes
 * the tweet's key from the list's tags and writes the list through DatabaseHelper. A
 * TwitterException skips both the removal and the save. handleResult then shows an error dialog,
 * or it refreshes the adapter and shows a deletion toast.
 */
package net.galnoren.android.tweecha2.task;

import android.app.ProgressDialog;
import android.content.Context;

import net.galnoren.android.tweecha.lite.R;
import net.galnoren.android.tweecha2.a.TimelineAdapter;
import net.galnoren.android.tweecha2.cache.StatusCache;
import net.galnoren.android.tweecha2.database2.DatabaseHelper;
import net.galnoren.android.tweecha2.edition.AccountHelper;
import net.galnoren.android.tweecha2.edition.TweetHelper;
import net.galnoren.android.common.DialogUtils;
import net.galnoren.android.model.ListPosition;
import net.galnoren.android.model.TweetData;
import net.galnoren.android.task.CompatAsyncTask;

import twitter4j.Twitter;
import twitter4j.TwitterException;

public class DeleteTweetTask extends CompatAsyncTask<Void, Void, Boolean> {

    private ProgressDialog progressDialog = null;
    private Exception error = null;

    private Context context = null;
    private TimelineAdapter adapter = null;
    private ListPosition tweetList = null;
    private String accountKey = "";
    private TweetData tweet = null;

    public DeleteTweetTask(Context context, TimelineAdapter adapter, ListPosition tweetList, String accountKey) {
        super();
        this.context = context;
        this.adapter = adapter;
        this.tweetList = tweetList;
        this.accountKey = accountKey;
        // This is a snapshot taken now, so replacing the cache entry later does not change which
        // tweet is deleted.
        tweet = StatusCache.get(this.context, this.accountKey);
    }

    /**
     * Forwards the arguments to executeCompat; the background step ignores them.
     */
    public void deleteTweet(Void... params) {
        executeCompat(params);
    }

    @Override
    protected void onPreExecute() {
        progressDialog = DialogUtils.showProgress(context, context.getString(R.string.info_connecting));
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            // ツイート削除実行
            Twitter twitter = AccountHelper.getAccountSettings(context).getTwitter();
            twitter.destroyStatus(tweet.getId());

            // リストから削除してDBへ保存
            tweetList.getTags().remove(tweet.getKey());
            // The list is wrapped in a one-element array to fit the batch insert signature.
            DatabaseHelper.getInstance(context).insertTweetLists(new ListPosition[] {tweetList});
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
        // The error branch does not return, but a failed run also has a false result, so the next
        // line stops before the refresh and the toast.
        if (error != null) {
            TweetHelper.showErrorDialog(context, error, null);
        }
        if (!result) return;
        adapter.notifyDataSetChanged();
        DialogUtils.showToast(context, context.getResources().getString(R.string.info_tweet_deleted));
    }

}
