/*
 * Toggles the favorite state of the tweet held in the status cache for an account and reports the
 * new state to a listener. The constructor captures the cached tweet and its current favorited
 * flag. The background step calls destroyFavorite when the tweet was favorited and createFavorite
 * otherwise, and it flips the flag only when the call succeeds. handleResult writes the new flag
 * into the tweet, puts it back in the cache, saves it to the database, shows a matching toast and
 * passes the new state to the listener. On failure it shows an error dialog and makes none of
 * those changes.
 */
package net.galnoren.android.tweecha2.task;

import android.app.ProgressDialog;
import android.content.Context;

import net.galnoren.android.tweecha.lite.R;
import net.galnoren.android.tweecha2.cache.StatusCache;
import net.galnoren.android.tweecha2.database2.DatabaseHelper;
import net.galnoren.android.tweecha2.edition.AccountHelper;
import net.galnoren.android.tweecha2.edition.TweetHelper;
import net.galnoren.android.common.DialogUtils;
import net.galnoren.android.model.TweetData;
import net.galnoren.android.task.CompatAsyncTask;

import twitter4j.TwitterException;

public class FavoriteTask extends CompatAsyncTask<Void, Void, Boolean> {

    private ProgressDialog progressDialog = null;
    private Exception error = null;

    private Context context = null;
    private String accountKey = "";
    private TweetData tweet = null;
    /**
     * Starts as the state before the toggle and becomes the state after it once the API call
     * succeeds; for example, true becomes false after destroyFavorite.
     */
    private Boolean favorited = null;
    private FavoriteListener listener = null;

    /**
     * Receives the favorited state after a successful toggle and is never called on failure.
     */
    public static interface FavoriteListener {
        public abstract void onFavoriteChanged(boolean isFavorited);
    }

    public FavoriteTask(Context context, String accountKey, FavoriteListener listener) {
        super();
        this.context = context;
        this.accountKey = accountKey;
        tweet = StatusCache.get(this.context, this.accountKey);
        favorited = tweet.isFavorited();
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        progressDialog = DialogUtils.showProgress(context, context.getString(R.string.info_connecting));
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            // ツイートお気に入り実行
            if (favorited) {
                AccountHelper.getAccountSettings(context).getTwitter().destroyFavorite(tweet.getId());
            } else {
                AccountHelper.getAccountSettings(context).getTwitter().createFavorite(tweet.getId());
            }
            // Skipped when either call throws, so on failure the flag still holds the old state.
            favorited = !favorited;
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
            TweetHelper.showErrorDialog(context, error, null);
            // Returning here leaves the tweet, the cache, the database and the listener unchanged
            // after a failed call.
            return;
        }
        if (!result) return;

        // The object, the cache and the database are all updated before the listener runs, so the
        // listener sees consistent state.
        tweet.setFavorited(favorited);
        StatusCache.put(accountKey, tweet);
        DatabaseHelper.getInstance(context).insertTweets(new TweetData[] {tweet});
        if (favorited) {
            DialogUtils.showToast(context, context.getString(R.string.info_favorite));
        } else {
            DialogUtils.showToast(context, context.getString(R.string.info_unfavorite));
        }
        listener.onFavoriteChanged(favorited);
    }

}
