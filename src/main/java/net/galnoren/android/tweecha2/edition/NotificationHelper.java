/*
 * Keeps a per-account notification counter for each kind of event in preferences and turns new
 * timeline tweets, mentions, quotes, direct messages, stream events and favorite-user posts into
 * system notifications. Each notify method formats a one-line info string. All of them except
 * notifyFavorite then update the stored counter before calling showNotification. showNotification
 * reads that counter into the title, picks a vibration pattern, LED color and target view for the
 * type, and posts the result through createNotification and buildNotification. Because the counter
 * is written first, the title always shows the updated total. The clear methods reset the counters
 * to zero.
 */
package net.galnoren.android.tweecha2.edition;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;

import net.galnoren.android.common.NotificationChannels;
import net.galnoren.android.common.PrefUtils;
import net.galnoren.android.tweecha.lite.R;
import net.galnoren.android.tweecha2.activity.MainActivity;
import net.galnoren.android.tweecha2.cache.UserIdCache;
import net.galnoren.android.tweecha2.database2.DatabaseHelper;
import net.galnoren.android.model.TweetData;

import twitter4j.DirectMessage;
import twitter4j.Status;
import twitter4j.TwitterException;
import twitter4j.User;

@SuppressWarnings("deprecation")
public final class NotificationHelper {
  /**
   * The value is the notification id and the PendingIntent request code in showNotification. A new
   * notification of the same type therefore replaces the previous one. FavoriteUsers overrides
   * this with an id derived from the posting user.
   */
  public static enum NotificationType {
    Timeline(0),
    Mentions(1),
    DirectMessages(2),
    Retweets(3),
    StreamNotifications(4),
    FavoriteUsers(5),
    QuotedTweets(6);
    
    public final int value;
    NotificationType(int value) {
      this.value = value;
    }
  }
  
  /**
   * Keeps each account's counters apart in shared preferences. For example, userId 42 and
   * "static_notify_dm_count" give the key "42:static_notify_dm_count".
   */
  public static String prefixedKey(long userId, String value) {
    return String.valueOf(userId) + ":" + value;
  }

  /**
   * Each getter returns 0 when no value was ever stored for that account and key.
   */
  public static long getTimelineCount(final Context context, final long userId) {
    return PrefUtils.getLong(context, 
        prefixedKey(userId, "static_notify_timeline_count"), 0L);
  }

  public static long getMentionCount(final Context context, final long userId) {
    return PrefUtils.getLong(context, 
        prefixedKey(userId, "static_notify_mention_count"), 0L);
  }

  public static long getQuotedTweetCount(final Context context, final long userId) {
    return PrefUtils.getLong(context, 
        prefixedKey(userId, "static_notify_quoted_tweet_count"), 0L);
  }

  public static long getDmCount(final Context context, final long userId) {
    return PrefUtils.getLong(context, 
        prefixedKey(userId, "static_notify_dm_count"), 0L);
  }

  public static long getRetweetedCount(final Context context, final long userId) {
    return PrefUtils.getLong(context, 
        prefixedKey(userId, "static_notify_retweeted_count"), 0L);
  }

  public static long getStreamNotificationCount(final Context context, final long userId) {
    return PrefUtils.getLong(context, 
        prefixedKey(userId, "static_notify_stream_notification_count"), 0L);
  }

  /**
   * Setters overwrite the stored value. Callers that accumulate read the old value first and add
   * to it.
   */
  public static void setTimelineCount(final Context context, final long userId, final long count) {
    PrefUtils.putLong(context, 
        prefixedKey(userId, "static_notify_timeline_count"), count);
  }

  public static void setMentionCount(final Context context, final long userId, final long count) {
    PrefUtils.putLong(context, 
        prefixedKey(userId, "static_notify_mention_count"), count);
  }

  public static void setQuotedTweetCount(final Context context, final long userId, final long count) {
    PrefUtils.putLong(context, 
        prefixedKey(userId, "static_notify_quoted_tweet_count"), count);
  }

  public static void setDmCount(final Context context, final long userId, final long count) {
    PrefUtils.putLong(context, 
        prefixedKey(userId, "static_notify_dm_count"), count);
  }

  public static void setRetweetedCount(final Context context, final long userId, final long count) {
    PrefUtils.putLong(context, 
        prefixedKey(userId, "static_notify_retweeted_count"), count);
  }

  public static void setStreamNotificationCount(final Context context, final long userId, final long count) {
    PrefUtils.putLong(context, 
        prefixedKey(userId, "static_notify_stream_notification_count"), count);
  }

  /**
   * Reads nothing from the preference counters. It asks the database for the id of the first item
   * in the stored list for this screen name and column.
   */
  public static long getCounter(Context context, String screenName, String columnId) {
    return DatabaseHelper.getInstance(context).getTweetListFirstItemId(
        screenName, columnId);
  }

  /**
   * The column ids here match the viewName strings that showNotification sends to MainActivity.
   */
  public static long getMentionCountForColumn(Context context, String screenName) {
    return getCounter(context, screenName, "sys:mentions");
  }

  public static long getQuotedCountForColumn(Context context, String screenName) {
    return getCounter(context, screenName, "sys:quoted_tweets");
  }

  /**
   * Resetting to zero makes the next notification title count only events that arrive after the
   * reset.
   */
  public static void clearTimelineCount(final Context context, final long userId) {
    setTimelineCount(context, userId, 0L);
  }

  public static void clearMentionCount(final Context context, final long userId) {
    setMentionCount(context, userId, 0L);
  }

  public static void clearQuotedTweetCount(final Context context, final long userId) {
    setQuotedTweetCount(context, userId, 0L);
  }

  public static void clearDmCount(final Context context, final long userId) {
    setDmCount(context, userId, 0L);
  }

  public static void clearRetweetedCount(final Context context, final long userId) {
    setRetweetedCount(context, userId, 0L);
  }

  @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
  public static Notification buildNotification(
      Context context, 
      String channelId, 
      PendingIntent contentIntent, 
      String contentTitle, 
      String contentText, 
      String tickerText, 
      long[] vibratePattern,
      int ledColor,
      String soundUri) {
    Notification result;

    NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
    builder.setAutoCancel(true);
    // Clearing the default flags keeps the system's default sound, vibration and lights from
    // overriding the explicit pattern, LED and sound set below.
    builder.setDefaults(0);
    builder.setSmallIcon(EditionUtils.getEditionIconRes(context));
    builder.setContentTitle(contentTitle);
    builder.setContentText(contentText);
    builder.setTicker(tickerText);
    // Vibration and LED both count as enabled when the preference was never set.
    if (PrefUtils.getBoolean(context, "notification_vibrate", true)) {
      builder.setVibrate(vibratePattern);
    }
    if (PrefUtils.getBoolean(context, "notification_led", true)) {
      // The LED blinks 500 ms on and 2000 ms off in the given color.
      builder.setLights(ledColor, 500, 2000);
    }

    // Each type reuses one notification id. With this preference off, updating an existing
    // notification stays silent, and only the first one for that id sounds and vibrates.
    if (!AppPreferences.isSoundAndVibeReNotification(context)) {
      builder.setOnlyAlertOnce(true);
    }

    // A null URI falls back to the system's default notification sound. Otherwise the stored
    // string is parsed as a URI.
    if (null == soundUri) {
      builder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);
    } else {
      builder.setSound(Uri.parse(soundUri));
    }

    builder.setContentIntent(contentIntent);
    result = builder.build();
    // Clears defaults again on the built object, so no default flag survives the build step.
    result.defaults = 0;

    return result;
  }

  /**
   * Passes every argument unchanged to buildNotification.
   */
  public static Notification createNotification(
      Context context, 
      String channelId, 
      PendingIntent contentIntent, 
      String contentTitle, 
      String contentText, 
      String tickerText, 
      long[] vibratePattern,
      int ledColor,
      String soundUri) {
    return buildNotification(context, channelId, contentIntent, contentTitle, contentText, tickerText, vibratePattern, ledColor, soundUri);
  }

  /**
   * status is read only for FavoriteUsers, where it must be non-null. Every other caller passes
   * null.
   */
  public static void showNotification(
      Context context, 
      NotificationType type, 
      long userId, 
      String screenName, 
      String info, 
      Status status) {
    String name = context.getString(R.string.app_name_tweecha);
    String contentTitle = "";
    String contentText;
    String infoSuffix;
    String viewName;
    // The empty pattern is only a starting value. Every handled case replaces it.
    long[] vibratePattern = new long[] {};
    String targetScreenName = "";
    // This number is both the notification id and the PendingIntent request code.
    int icon = type.value;
    int lightColor = Color.BLUE;

    // Both branches give contentText the raw info. The preference only decides whether info is
    // appended on a new line after the type label in the cases that build their own text. For
    // example, a mention with the preference on gives "<tweet label>\n@alice>hi", and with it off
    // just "<tweet label>".
    if (AppPreferences.isNotificationShowContentsOnStatusBar(context)) {
      contentText = info;
      infoSuffix = "\n" + info;
    } else {
      contentText = info;
      infoSuffix = "";
    }

    switch (type) {
      case Timeline:
        // Timeline keeps info itself as the text. The title embeds the account's stored timeline
        // counter.
        contentTitle = context.getString(R.string.info_notify_title_timeline, name, getTimelineCount(context, userId));
        vibratePattern = new long[] {0, 100};
        viewName = "sys:timeline";
        lightColor = Color.YELLOW;
        break;
      case Mentions:
        contentText = context.getString(R.string.info_notification_tweet) + infoSuffix;
        contentTitle = context.getString(R.string.info_notify_title_mentions, name, getMentionCount(context, userId));
        // Patterns alternate off and on durations in milliseconds, starting with a 0 ms delay.
        // This one gives three groups of three 100 ms pulses, with 500 ms pauses between groups.
        vibratePattern = new long[] {0, 100, 100, 100, 100, 100, 500, 100, 100, 100, 100, 100, 500, 100, 100, 100, 100, 100};
        viewName = "sys:mentions";
        break;
      case QuotedTweets:
        contentText = context.getString(R.string.notify_title_status_quoted_your_tweet) + infoSuffix;
        contentTitle = context.getString(R.string.notify_title_quoted_your_tweet, name, getQuotedTweetCount(context, userId));
        vibratePattern = new long[] {0, 100, 400, 100, 400, 100};
        viewName = "sys:quoted_tweets";
        break;
      case DirectMessages:
        lightColor = Color.MAGENTA;
        contentText = context.getString(R.string.info_notification_message) + infoSuffix;
        contentTitle = context.getString(R.string.info_notify_title_dicrect_messages, name, getDmCount(context, userId));
        vibratePattern = new long[] {0, 100, 150, 100, 50, 
            100, 150, 100, 50, 100, 1000, 100, 150, 100, 50, 100, 150, 100, 50, 100};
        viewName = "sys:direct_messages";
        break;
      case Retweets:
        lightColor = Color.CYAN;
        contentText = context.getString(R.string.info_notification_notification) + infoSuffix;
        contentTitle = context.getString(R.string.info_notify_title_retweeted, name, getRetweetedCount(context, userId));
        vibratePattern = new long[] {0, 100, 200, 100};
        viewName = "sys:who_retweeted";
        break;
      case StreamNotifications:

        contentText = context.getString(R.string.info_notification_notification) + infoSuffix;
        contentTitle = context.getString(R.string.info_notify_title_stream_notifications, name, getStreamNotificationCount(context, userId));
        vibratePattern = new long[] {0, 100, 200, 100, 50, 100};
        viewName = "sys:stream_notifications";
        lightColor = Color.WHITE;
        break;
      case FavoriteUsers:
        // Title and text name the posting user instead of a counter. The notification opens that
        // user's tweets through targetScreenName.
        contentText = context.getString(R.string.info_posted_a_new_tweet, status.getUser().getName()) + infoSuffix;
        contentTitle = context.getString(R.string.info_username, status.getUser().getName());
        vibratePattern = new long[] {0, 100, 50, 100, 200, 100, 50, 100};
        // Gives each favorite user a separate notification slot that fits in an int. For example,
        // user id 3000000000 gives 3000000000 % 2147483647 = 852516353.
        icon = (int) (status.getUser().getId() % Integer.MAX_VALUE);
        targetScreenName = status.getUser().getScreenName();
        viewName = "sys:tweets";
        lightColor = Color.YELLOW;
        break;
      default:
        return;
    }

    NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

    // When the ringtone preference was never set, the settings notification-sound URI string is
    // used.
    String soundUri = PrefUtils.getString(context, "notification_ringtone", "content://settings/system/notification_sound");

    // The extras tell MainActivity which account, which view and, for favorite users, which author
    // to open.
    Intent intent = new Intent(context, MainActivity.class);
    intent.putExtra("notify_screen_name", screenName);
    intent.putExtra("notify_target_screen_name", targetScreenName);
    intent.putExtra("notify_view_name", viewName);

    // The channel id has to exist before the builder is created, so it is fetched here using the
    // same vibration pattern.
    String channelId = NotificationChannels.createInformationChannel(context, vibratePattern);

    // FLAG_CANCEL_CURRENT with the same request code replaces an earlier PendingIntent for this
    // id, so the activity receives the current extras. info is also used as the ticker text.
    nm.notify(
        icon,
        createNotification(context,
                           channelId, 
            PendingIntent.getActivity(context, icon, intent, PendingIntent.FLAG_CANCEL_CURRENT), 
            contentTitle, 
            contentText, 
            info, 
            vibratePattern, 
            lightColor, 
            soundUri));
  }

  public static void notifyTimeline(Context context, long userId, String screenName, Status status, int index) {
    String info = String.format("@%s %s", status.getUser().getScreenName(), status.getText());
    // index is added to the stored count. For example, stored 3 and index 2 become 5, and the
    // title then shows 5.
    setTimelineCount(context, userId, getTimelineCount(context, userId) + index);
    showNotification(context, NotificationType.Timeline, userId, screenName, info, null);
  }

  public static void notifyMention(Context context, long userId, String screenName, Status status, int index) {
    String info = String.format("@%s>%s", status.getUser().getScreenName(), status.getText());
    setMentionCount(context, userId, getMentionCount(context, userId) + index);
    showNotification(context, NotificationType.Mentions, userId, screenName, info, null);
  }

  public static void notifyQuotedTweet(Context context, long userId, String screenName, TweetData tweet, int index) {
    String info = "@" + context.getString(R.string.who_quoted_your_tweet, tweet.getScreenName());
    setQuotedTweetCount(context, userId, getQuotedTweetCount(context, userId) + index);
    showNotification(context, NotificationType.QuotedTweets, userId, screenName, info, null);
  }

  /**
   * The sender's screen name is looked up through UserIdCache. A TwitterException from that lookup
   * propagates before the counter changes. Unlike the other methods, dmCount replaces the stored
   * count instead of being added to it.
   */
  public static void notifyDirectMessage(Context context, long userId, String screenName, DirectMessage message, long dmCount) throws TwitterException {
    String info = String.format("@%s:%s", UserIdCache.getOrFetch(context, message.getSenderId()).getScreenName(), TweetData.truncateForDisplay(message.getText()));

    setDmCount(context, userId, dmCount);
    showNotification(context, NotificationType.DirectMessages, userId, screenName, info, null);  
  }

  /**
   * The counters are left untouched and index is not used. showNotification builds everything from
   * status.
   */
  public static void notifyFavorite(Context context, long userId, String screenName, Status status, int index) {
    String info = status.getText();
    showNotification(context, NotificationType.FavoriteUsers, userId, screenName, info, status);
  }

  public static void notifyStreamNotification(
      Context context, 
      long userId, 
      String screenName,
      TweetData.NotificationType type,
      User user, 
      int index) {
    // This text stays only when type matches none of the five cases below.
    String text = "???";

    switch (type) {
      case retweet:
        text = context.getString(R.string.label_retweeted_you_short);
        break;
      case favorite:
        text = context.getString(R.string.label_favorited_your_tweet_short);
        break;
      case follow:
        text = context.getString(R.string.label_followed_you_short);
        break;
      case list:
        text = context.getString(R.string.label_added_you_to_list_short);
        break;
      case quot:
        text = context.getString(R.string.label_quoted_you_short);
        break;
    }

    // The middle argument is an empty string, so the result is "@bob " followed by the label, for
    // example.
    String info = String.format("@%s %s%s", user.getScreenName(), "", text);

    setStreamNotificationCount(context, userId, getStreamNotificationCount(context, userId) + index);
    showNotification(context, NotificationType.StreamNotifications, userId, screenName, info, null);
  }
}
