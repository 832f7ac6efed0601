/*
 * Retweets a tweet and then favorites the tweet held in the status cache, treating the "already
 * retweeted" and "already favorited" API errors as soft outcomes. The background step makes the
 * two calls in that order with a short pause between them, and a hard retweet error returns before
 * the favorite is tried. handleResult reports a retweet error and stops. Otherwise it records the
 * retweet, stores the screen name and notifies the listener with false. It then either reports a
 * favorite error, or marks the tweet favorited in the cache and the database, shows a toast and
 * notifies the listener again with true. The retweet uses tweetId, while the favorite uses the
 * cached tweet's ID.
 */
package net.galnoren.android.tweecha2.task;

import android.app.ProgressDialog;
import android.content.Context;

import net.galnoren.android.tweecha.lite.R;
import net.galnoren.android.tweecha2.cache.StatusCache;
import net.galnoren.android.tweecha2.database2.DatabaseHelper;
import net.galnoren.android.tweecha2.edition.AccountHelper;
import net.galnoren.android.tweecha2.edition.AppPreferences;
import net.galnoren.android.tweecha2.edition.TweetHelper;
import net.galnoren.android.common.DialogUtils;
import net.galnoren.android.model.TweetData;
import net.galnoren.android.task.CompatAsyncTask;

import twitter4j.TwitterException;

public class RetweetAndFavoriteTask extends CompatAsyncTask<Void, Void, Boolean> {

    private ProgressDialog progressDialog = null;
    /**
     * Kept apart so handleResult can tell a failure before any action from one that came after the
     * retweet went through.
     */
    private Exception retweetError = null;
    private Exception favoriteError = null;

    private Context context = null;
    private long tweetId = 0;
    private String screenName = null;
    private RetweetAndFavoriteListener listener = null;
    private String accountKey = "";
    private TweetData tweet = null;
    private String retweetMessage = null;
    private String favoriteMessage = null;
    /**
     * True only when the API call itself succeeded; the soft already-done cases leave these false,
     * which makes the overall result false.
     */
    private boolean retweeted = false;
    private boolean favorited = false;

    public static interface RetweetAndFavoriteListener {
        public abstract void onRetweetAndFavorite(boolean isFavorited);
    }

    public RetweetAndFavoriteTask(Context context, String accountKey, long tweetId, String screenName,
            RetweetAndFavoriteListener listener) {
        super();
        this.context = context;
        this.tweetId = tweetId;
        this.screenName = screenName;
        this.listener = listener;
        this.accountKey = accountKey;
        tweet = StatusCache.get(this.context, this.accountKey);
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
            retweetMessage = context.getString(R.string.info_retweet);
            retweeted = true;
        } catch (TwitterException e) {
            // An already-retweeted error is not treated as a failure: its message is kept and the
            // method goes on to the favorite step.
            if (TweetHelper.TwitterApiError.already_retweeted.code == e.getErrorCode()) {
                retweetMessage = context.getString(R.string.twitter_error_already_retweeted);
            } else {
                retweetError = e;
                e.printStackTrace();
                return false;
            }
        }

        // お気に入り登録前に少しSleep
        try {
            // Pauses 100 ms before the second API call; an interruption is only logged, and the
            // favorite is still attempted.
            Thread.sleep(100);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }

        try {
            // ツイートお気に入り実行
            AccountHelper.getAccountSettings(context).getTwitter().createFavorite(tweet.getId());
            favoriteMessage = context.getString(R.string.info_favorite);
            favorited = true;
        } catch (TwitterException e) {
            if (TweetHelper.TwitterApiError.already_favorited.code == e.getErrorCode()) {
                favoriteMessage = context.getString(R.string.info_already_favorited);
            } else {
                favoriteError = e;
                e.printStackTrace();
                return false;
            }
        }
        // True only when both calls newly succeeded; for example, a tweet that was already
        // retweeted but is newly favorited yields false.
        return (retweeted && favorited);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        handleResult(result);
    }

    protected void handleResult(Boolean result) {
        DialogUtils.dismissDialog(progressDialog);
        if (retweetError != null) {
            TweetHelper.showErrorDialog(context, retweetError, null);
            return;
        }
        // recording retweet and screen name
        if (retweeted) {
            TweetHelper.recordRetweet(context);
        }
        // Stored even when the retweet had already been done, because only retweetError returns
        // above.
        AppPreferences.setRetweetedScreenName(context, screenName);

        // This is the first listener call, made after the retweet step; the second call, with
        // true, follows only when no favorite error occurred.
        listener.onRetweetAndFavorite(false);

        if (favoriteError != null) {
            TweetHelper.showErrorDialog(context, favoriteError, null);
            return;
        }

        // Also set when the tweet was already favorited, which matches the server state in that
        // case.
        tweet.setFavorited(true);
        StatusCache.put(accountKey, tweet);
        DatabaseHelper.getInstance(context).insertTweets(new TweetData[] {tweet});

        // Show completion message
        if (!result) {
            // A false result here means at least one step hit an already-done case, so both
            // per-step messages are joined on two lines, for example the already-retweeted text
            // above the favorite text.
            DialogUtils.showToast(context, retweetMessage + "\n" + favoriteMessage);
        } else {
            DialogUtils.showToast(context, context.getString(R.string.info_retweet_and_favorite));
        }

        listener.onRetweetAndFavorite(true);
    }

}
