/*
 * Runs one background pass that checks for new mentions and new quoted tweets and posts
 * notifications, then stops the service. onStart starts a thread for fetchTask, which calls
 * checkNewItems and then stopSelf. checkNewItems loads the client and reads its user id and screen
 * name, then runs the mention check before the quoted-tweet check. Each check compares the fetched
 * item count with a count stored by NotificationHelper and posts one notification carrying the
 * difference. A TwitterException from the mention check ends the pass before the quoted-tweet
 * check runs.
 */
package net.galnoren.android.tweecha2.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.List;

import net.galnoren.android.log.DebugLog;
import net.galnoren.android.model.TweetData;
import net.galnoren.android.tweecha2.edition.AppPreferences;
import net.galnoren.android.tweecha2.edition.NotificationHelper;
import net.galnoren.android.tweecha2.edition.TweetHelper;
import net.galnoren.android.tweecha2.model.Timeline;

import twitter4j.Paging;
import twitter4j.ResponseList;
import twitter4j.Status;
import twitter4j.Twitter;
import twitter4j.TwitterException;

public class TweechaService extends Service {

    /**
     * stopSelf runs after checkNewItems returns by any path, because checkNewItems catches every
     * Exception itself.
     */
    private Runnable fetchTask = new Runnable() {
        @Override
        public void run() {
            checkNewItems();
            stopSelf();
        }
    };

    public void fetchMentions(Twitter client, long userId, String screenName)
            throws TwitterException {
        if (!AppPreferences.isNotificationMentions(TweechaService.this)) {
            return;
        }

        // Asks for page 1 with up to 50 mentions, so ms.size() and the derived new count can never
        // exceed 50.
        Paging p = new Paging(1, 50);
        long mentionCountForColumn = NotificationHelper.getMentionCountForColumn(TweechaService.this, screenName);
        // The stored per-screen-name value becomes the since id only when it is positive; at zero
        // the request has no lower bound and returns the newest page.
        if (0 < mentionCountForColumn) {
            p.setSinceId(mentionCountForColumn);
        }

        ResponseList<Status> ms = client.getMentionsTimeline(p);
        long mentionCount = NotificationHelper.getMentionCount(TweechaService.this, userId);
        // Notifies only when the page holds more mentions than the stored count. For example, 7
        // fetched with 4 stored gives newMentionCount 3, and ms.get(0) is the status shown. With a
        // stored count of 0, an empty page fails the test, so get(0) is never reached.
        if (mentionCount < ms.size()) {
            int newMentionCount = ms.size() - (int)mentionCount;
            NotificationHelper.notifyMention(TweechaService.this, userId, screenName, ms.get(0),
                    newMentionCount);
        }
    }

    public void fetchDirectMessages(Twitter client, long userId, String screenName) {
        // Both the column flag and the notification flag for quoted tweets must be on before any
        // search is made.
        if (!AppPreferences.isColumnQuotedTweets(TweechaService.this)) {
            return;
        }

        if (!AppPreferences.isNotificationQuotedTweets(TweechaService.this)) {
            return;
        }

        long quotedCountForColumn = NotificationHelper.getQuotedCountForColumn(TweechaService.this, screenName);
        List<TweetData> loaded = null;
        try {
            // A failed search is logged and ends only this check, so checkNewItems goes on
            // normally.
            loaded = Timeline.loadSearch(getApplicationContext(), screenName, 0,
                    quotedCountForColumn, 50, true);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        int quotedTweetCount = (int) NotificationHelper.getQuotedTweetCount(
                TweechaService.this, userId);
        // For example, 12 loaded with 10 stored gives count 2, reported with loaded.get(0). A
        // count of zero or less returns early, which also keeps get(0) off an empty list when the
        // stored count is not negative.
        int count = loaded.size() - quotedTweetCount;

        if (!(0 < count)) {
            return;
        }

        TweetData latest = loaded.get(0);
        NotificationHelper.notifyQuotedTweet(TweechaService.this, userId, screenName, latest, count);
    }

    // 通知が必要な項目があれば通知する。
    public void checkNewItems() {
        // loadTwitterInfo is called a second time below, so this null check must stay in front of
        // the getTwitter() call.
        if (TweetHelper.loadTwitterInfo(this) == null) {
            return;
        }

        Twitter client = TweetHelper.loadTwitterInfo(this).getTwitter();
        if (client == null) {
            return;
        }

        // Any exception from the user lookups or the mention check is only logged, and the
        // quoted-tweet check below is skipped.
        try {
            // ユーザ情報取得
            long userId = client.getId();
            String screenName = client.getScreenName();

            // メンション取得
            fetchMentions(client, userId, screenName);

            // 引用ツイート取得
            fetchDirectMessages(client, userId, screenName);
        } catch (TwitterException e) {
            DebugLog.warn("tweecha", e.getMessage());
            e.printStackTrace();
        } catch (Exception e) {
            DebugLog.warn("tweecha", e.getMessage());
            e.printStackTrace();
        }

    }

    @Override
    public void onStart(Intent intent, int startId) {
        // Network work runs on its own thread, so onStart returns right away on the main thread.
        Thread thread = new Thread(null, fetchTask, "Tweecha_Service");
        thread.start();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is started only, never bound.
        return null;
    }

}
