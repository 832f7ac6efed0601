/*
 * Caches TweetData in a static ConcurrentHashMap with three sources behind it: the map, the
 * database, and the Twitter API. get checks the map and then loadFromDatabase, which tries an
 * exact key match, then a prefix match, and caches every row it finds. getOrFetch adds an API
 * fetch that splits the key into screen name, type and numeric id. Every store goes through put,
 * which copies the enabled flag from any entry already under that key, so replacing an entry keeps
 * the flag.
 */
package net.galnoren.android.tweecha2.cache;

import android.content.Context;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import net.galnoren.android.model.TweetData;
import net.galnoren.android.tweecha2.database2.DatabaseHelper;
import net.galnoren.android.tweecha2.edition.AccountHelper;
import net.galnoren.android.tweecha2.edition.TweetHelper;
import net.galnoren.text.TextUtils;

import twitter4j.TwitterException;

public final class StatusCache {
  private static ConcurrentHashMap<String, TweetData> statuses = new ConcurrentHashMap<String, TweetData>();

  public static TweetData get(Context context, String key) {
    TweetData result = null;
    // ConcurrentHashMap throws on a null key, so a null key returns null without touching the map
    // or the database.
    if (null != key) {
      result = statuses.get(key);
      if (null == result) {
        result = loadFromDatabase(context, key);
      }
    }
    return result;
  }

  public static TweetData find(Context context, String key) {
    return get(context, key);
  }

  public static TweetData getTweet(Context context, String key) {
    return get(context, key);
  }

  /**
   * Any exception from the map or database lookup is shown in an error dialog with the context,
   * and null is returned.
   */
  public static TweetData getSafe(Context context, String key) {
    TweetData result = null;
    try {
      result = get(context, key);
    } catch (Exception e) {
      TweetHelper.showErrorDialog(context, e, null);
    }
    return result;
  }

  public static TweetData loadFromDatabase(Context context, String key) {
    TweetData result = null;

    DatabaseHelper db = DatabaseHelper.getInstance(context);
    List<TweetData> tweetsList = db.getTweetsByKey(key);
    // The prefix query runs only for a non-null key whose exact query returned null or an empty
    // list.
    if (null != key && (tweetsList == null || tweetsList.size() == 0)) {
      tweetsList = db.getTweetsByKeyPrefix(key);
    }
    if (null != tweetsList && 0 < tweetsList.size()) {
      // Each row is cached under its own getKey(), which can differ from the requested key after a
      // prefix match. The first row is the one returned.
      for (TweetData tweet : tweetsList) {
        put(tweet.getKey(), tweet);
      }
      result = tweetsList.get(0);
    }
    return result;
  }

  public static TweetData getOrFetch(Context context, String key) throws TwitterException {
    TweetData entry = get(context, key);
    if (null == entry) {
      entry = fetchAndCache(context, key);
    }
    return entry;
  }

  public static TweetData fetchAndCache(Context context, String key) throws TwitterException {
    TweetData entry = fetchFromApi(context, key);
    if (null != entry) {
      put(key, entry);
    }
    return entry;
  }

  public static TweetData fetchFromApi(Context context, String key) throws TwitterException {
    TweetData entry = null;
    String[] keys = TweetData.splitKey(key);
    // Field 0 is the screen name, 1 the type and 2 the id. A non-numeric id field throws
    // NumberFormatException.
    Long id = Long.valueOf(keys[2]);
    String screenName = keys[0];
    String type = keys[1];
    // A status goes through TweetHelper.createTweetData, while user and message rows are built
    // directly. Any other type, such as spacer, returns null, and fetchAndCache then caches
    // nothing.
    if (TextUtils.equalsNullSafe(TweetData.TweetType.status.name(), type)) {
      entry = TweetHelper.createTweetData(context, screenName,
          AccountHelper.getAccountSettings(context).getTwitter().showStatus(id.longValue()));
    } else if (TextUtils.equalsNullSafe(TweetData.TweetType.user.name(), type)) {
      entry = new TweetData(context, screenName,
          AccountHelper.getAccountSettings(context).getTwitter().showUser(id.longValue()));
    } else if (TextUtils.equalsNullSafe(TweetData.TweetType.message.name(), type)) {
      entry = new TweetData(context, screenName,
          AccountHelper.getAccountSettings(context).getTwitter().showDirectMessage(id.longValue()));
    }
    return entry;
  }

  public static String buildKey(String screenName, String type, long statusId) {
    return TweetData.buildKeyWithoutSuffix(screenName, type, statusId);
  }

  // Carries the enabled flag over from an entry already cached under the same key.
  public static String put(String key, TweetData status) {
    TweetData reference = statuses.get(key);
    if (null != reference) {
      status.setEnabled(reference.getEnabled());
    }
    statuses.put(key, status);
    return key;
  }

  public static String putByTweet(TweetData tweet) {
    return put(tweet.getKey(), tweet);
  }

  /**
   * The argument fills the screen-name slot, with type spacer and id 0. An empty TweetData is
   * stored under the built key, and that key is returned.
   */
  public static String createSpacer(String key) {
    return put(buildKey(key, TweetData.TweetType.spacer.name(), 0), new TweetData());
  }

  /**
   * The closing row of a user search, which has no read-more: a spacer under the account's name.
   */
  public static String createUserKey(String screenName) {
    return createSpacer(screenName);
  }

  /**
   * The tweet is handed to a DatabaseHelper save task run with runInBackground, and then cached at
   * once. The method returns the cache key and does not report the save's outcome.
   */
  public static String saveAndCache(Context context, TweetData tweet) {
    (new DatabaseHelper.TweetsSaveTask(context, new TweetData[] { tweet })).runInBackground();
    return putByTweet(tweet);
  }
}
