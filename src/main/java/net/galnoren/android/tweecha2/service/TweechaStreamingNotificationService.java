/*
 * Keeps a user stream open and turns stream events about the stored account into notifications.
 * onStart cancels any pending restart alarm. It shuts down completely when stream notifications
 * are disabled, and it stops the current stream when the saved screen name has changed. Otherwise
 * it starts streaming on a new thread, unless a stream is already running. The service implements
 * UserStreamListener and passes itself to streamConnection.start. Each handler first checks its
 * own preference flag and that the event concerns screenName. Retweets, favorites, follows and
 * list additions are then inserted into the database as TweetData, and every accepted event is
 * reported through NotificationHelper. A failed start or a stream exception schedules a repeating
 * alarm that starts the service again.
 */
package net.galnoren.android.tweecha2.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import net.galnoren.android.common.AlarmUtils;
import net.galnoren.android.model.TweetData;
import net.galnoren.android.tweecha2.TweetStreamService;
import net.galnoren.android.tweecha2.database2.DatabaseHelper;
import net.galnoren.android.tweecha2.edition.AppPreferences;
import net.galnoren.android.tweecha2.edition.NotificationHelper;
import net.galnoren.text.TextUtils;

import twitter4j.DirectMessage;
import twitter4j.StallWarning;
import twitter4j.Status;
import twitter4j.StatusDeletionNotice;
import twitter4j.TwitterException;
import twitter4j.User;
import twitter4j.UserList;
import twitter4j.UserMentionEntity;
import twitter4j.UserStreamListener;

public class TweechaStreamingNotificationService extends Service implements UserStreamListener {

    /**
     * Used as the log tag and as the name of the streaming thread.
     */
    public static String TAG = "Tweecha_Streaming_Notification_Service";

    /**
     * userId and screenName are filled in by startStreaming. Every account check and notification
     * below reads them, so they hold 0 and null until the first start.
     */
    private long userId = 0;
    private String screenName = null;

    /**
     * One connection object lives as long as the service. Stopping and restarting reuse it rather
     * than replacing it.
     */
    TweetStreamService streamConnection = new TweetStreamService(this);

    private Runnable startTask = new Runnable() {
        @Override
        public void run() {
            startStreaming();
        }
    };

    public void startStreaming() {
        Log.d(TAG, "started:");
        // The account fields are set before the stream starts, so the first callbacks already see
        // the current account.
        userId = AppPreferences.getUserId(this);
        screenName = AppPreferences.getScreenName(this);

        // If start succeeds, nothing more is needed here. If it fails, a restart alarm is
        // scheduled instead.
        if (streamConnection.start(this)) {
            return;
        }

        scheduleRestart();
    }

    public void scheduleRestart() {
        // The alarm starts this service again, which leads to onStart. onStart cancels the alarm
        // first, so the repeat ends once a start is handled.
        AlarmUtils.scheduleRepeating(this, 15, 0.5, TweechaStreamingNotificationService.class);
    }

    /**
     * When deactivate is false, only the stream stops and the service stays alive, which is needed
     * after an account change or a stream exception. When it is true, the service itself also
     * stops.
     */
    public void stopStreaming(boolean deactivate, String reason) {

        if (streamConnection.isRunning()) {
            streamConnection.stop();
            Log.d(TAG, "stopped:" + reason);
        }

        if (deactivate) {

            this.stopSelf(); // サービス終了
        }

    }

    @Override
    public void onStart(Intent intent, int startId) {
        // Clears any alarm set by scheduleRestart before this start is handled, whatever it
        // decides below.
        AlarmUtils.cancelService(this, TweechaStreamingNotificationService.class);

        boolean enabled = AppPreferences.isStreamNotificationsEnabled(this);
        if (!enabled) {
            // 機能無効なので無視する。
            stopStreaming(true, "stream notification disabled.");
            return;
        }

        // A different saved account stops the stream but keeps the service. The running check
        // below can then start a new thread, and that thread reloads userId and screenName.
        if (!isSameAccount(AppPreferences.getScreenName(this))) {
            stopStreaming(false, "The account changed to " + AppPreferences.getScreenName(this));
        }

        // Prevents a second connection and thread when the stream is already open.
        if (streamConnection.isRunning()) {
            return;
        }

        Thread thread = new Thread(null, startTask, TAG);
        thread.start();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public boolean isSameAccount(String name) {
        return TextUtils.equalsNullSafe(screenName, name);
    }

    public void notifyRetweet(Status status) {

        // Only retweets of this account's own tweets pass. The retweeter is stored as the user and
        // the original status as the tweet.
        if (!isSameAccount(status.getRetweetedStatus().getUser().getScreenName())) {
            return;
        }

        // 受信設定の確認
        if (!AppPreferences.isStreamNotificationsRetweets(this)) {
            return;
        }

        // リツイートしたユーザ
        User activeUser = status.getUser();

        // 通知リストにツイートを挿入する。
        TweetData tdata = new TweetData(TweechaStreamingNotificationService.this,
                TweetData.NotificationType.retweet, screenName, status.getUser(),
                status.getRetweetedStatus(), null);
        // The event is written to the notification list before the system notification is posted,
        // always with a count of 1.
        DatabaseHelper.getInstance(this).insertTweets(new TweetData[] { tdata });

        NotificationHelper.notifyStreamNotification(this, userId, screenName,
                tdata.notificationType, activeUser, 1);

    }

    public void notifyMention(Status status) {

        // 受信設定の確認
        if (!AppPreferences.isStreamNotificationsMentions(this)) {
            return;
        }

        UserMentionEntity[] ums = status.getUserMentionEntities();
        // The first mention entity that matches the account posts one notification and returns, so
        // a tweet that names the account twice gives one notification.
        for (UserMentionEntity um : ums) {
            if (isSameAccount(um.getScreenName())) {
                NotificationHelper.notifyMention(TweechaStreamingNotificationService.this, userId,
                        screenName, status, 1);
                return;
            }
        }
    }

    public void notifyNewStatus(Status status) {

        // 受信設定の確認
        if (!AppPreferences.isStreamNotificationsTimeline(this)) {
            return;
        }

        // Timeline notifications have no account filter, so every status that arrives is reported
        // while the flag is on.
        NotificationHelper.notifyTimeline(TweechaStreamingNotificationService.this, userId,
                screenName, status, 1);

    }

    public void notifyFollowedTweet(Status status) {

        // 受信設定の確認
        if (!AppPreferences.isStreamNotificationsFavoriteUsers(this)) {
            return;
        }

        // お気に入りユーザか？
        if (!AppPreferences.isFavoriteUserPair(this, userId, status.getUser().getId())) {
            return;
        }

        NotificationHelper.notifyFavorite(this, userId, screenName, status, 1);
    }

    @Override
    public void onStatus(Status status) {

        // タイムラインのツイートを通知する。
        notifyNewStatus(status);

        // お気に入りユーザのツイートを通知
        notifyFollowedTweet(status);

        if (status.isRetweet()) {
            notifyRetweet(status);
            return;
        }

        if (0 < status.getUserMentionEntities().length) {
            notifyMention(status);
        }
    }

    /**
     * Handlers with empty bodies ignore their event on purpose, and they produce no notification.
     */
    @Override
    public void onDeletionNotice(StatusDeletionNotice statusDeletionNotice) {
    }

    @Override
    public void onTrackLimitationNotice(int numberOfLimitedStatuses) {
    }

    @Override
    public void onException(Exception ex) {
        // The stream is dropped but the service stays alive. The restart alarm later brings it
        // back through onStart.
        stopStreaming(false, ex.toString());
        scheduleRestart();
    }

    @Override
    public void onDirectMessage(DirectMessage directMessage) {
        // 受信設定の確認
        if (!AppPreferences.isStreamNotificationsDirectMessages(this)) {
            return;
        }

        // Messages sent by this account are skipped, so only received messages count.
        if (directMessage.getSenderId() == userId) {
            return;
        }

        // The new total is the stored count plus one. For example, a stored 2 is reported as 3.
        long directMessageCount = NotificationHelper.getDmCount(this, userId) + 1;
        try {
            NotificationHelper.notifyDirectMessage(this, userId, screenName, directMessage,
                    directMessageCount);
        } catch (TwitterException e) {
            // A TwitterException from the notifier is logged, and that message is not retried.
            Log.w(TAG, "sender not found", e);
        }
    }

    @Override
    public void onFavorite(User source, User target, Status status) {

        // 受信設定の確認
        if (!AppPreferences.isStreamNotificationsFavorites(this)) {
            return;
        }

        // Only favorites of tweets belonging to this account pass, checked on target. The user who
        // favorited, source, is stored.
        if (!isSameAccount(target.getScreenName())) {
            return;
        }

        TweetData tdata = new TweetData(TweechaStreamingNotificationService.this,
                TweetData.NotificationType.favorite, screenName, source, status, null);
        DatabaseHelper.getInstance(TweechaStreamingNotificationService.this)
                .insertTweets(new TweetData[] { tdata });
        NotificationHelper.notifyStreamNotification(TweechaStreamingNotificationService.this,
                userId, screenName, tdata.notificationType, source, 1);
    }

    @Override
    public void onUserDeletion(long userId) {
    }

    @Override
    public void onUnfavorite(User target, User source, Status status) {

    }

    @Override
    public void onUserListMemberDeletion(User target, User source, UserList list) {
    }

    @Override
    public void onUserListMemberAddition(User source, User target, UserList list) {

        // 受信設定の確認
        if (!AppPreferences.isStreamNotificationsAddedToLists(this)) {
            return;
        }

        // The event passes when source matches the account, and target is stored and reported as
        // the user.
        if (!isSameAccount(source.getScreenName())) {
            return;
        }

        TweetData tdata = new TweetData(TweechaStreamingNotificationService.this,
                TweetData.NotificationType.list, screenName, target, null, list);
        DatabaseHelper.getInstance(TweechaStreamingNotificationService.this)
                .insertTweets(new TweetData[] { tdata });
        NotificationHelper.notifyStreamNotification(TweechaStreamingNotificationService.this,
                userId, screenName, tdata.notificationType, target, 1);
    }

    @Override
    public void onUnfollow(User source, User target) {
    }

    @Override
    public void onUserListSubscription(User target, User source, UserList list) {
    }

    @Override
    public void onBlock(User source, User target) {
    }

    @Override
    public void onUserListUnsubscription(User target, User source, UserList list) {
    }

    @Override
    public void onUnblock(User source, User target) {
    }

    /**
     * No quoted-tweet notification comes from the stream.
     */
    @Override
    public void onQuotedTweet(User target, User source, Status status) {
    }

    @Override
    public void onUserListCreation(User user, UserList list) {
    }

    @Override
    public void onUserProfileUpdate(User user) {
    }

    @Override
    public void onFollow(User source, User followedUser) {

        // 受信設定の確認
        if (!AppPreferences.isStreamNotificationsNewFollowers(this)) {
            return;
        }

        // Only follows of this account pass, and the new follower, source, is stored and reported.
        if (!isSameAccount(followedUser.getScreenName())) {
            return;
        }

        TweetData tdata = new TweetData(TweechaStreamingNotificationService.this,
                TweetData.NotificationType.follow, screenName, source, null, null);
        DatabaseHelper.getInstance(TweechaStreamingNotificationService.this)
                .insertTweets(new TweetData[] { tdata });
        NotificationHelper.notifyStreamNotification(TweechaStreamingNotificationService.this,
                userId, screenName, tdata.notificationType, source, 1);
    }

    @Override
    public void onFriendList(long[] followingUserIds) {
    }

    @Override
    public void onUserListUpdate(User user, UserList list) {
    }

    @Override
    public void onUserListDeletion(User user, UserList list) {
    }

    @Override
    public void onScrubGeo(long userId, long upToStatusId) {
    }

    @Override
    public void onStallWarning(StallWarning warning) {
    }

    @Override
    public void onUserSuspension(long userId) {
    }

    @Override
    public void onDeletionNotice(long directMessageId, long userId) {
    }

    @Override
    public void onRetweetedRetweet(User target, User source, Status status) {
    }

    @Override
    public void onFavoritedRetweet(User target, User source, Status status) {
    }
}
