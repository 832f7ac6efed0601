/*
 * Caches UserInfo by screen name in a static map, with the database's account rows and the API's
 * showUser behind it. get reads the map, then the database. getOrFetch adds an API call on a
 * double miss. fetchAndCache stores the API result and reads it back through get, so callers
 * always receive whatever the map now holds.
 */
package net.galnoren.android.tweecha2.cache;

import android.content.Context;

import java.util.HashMap;

import net.galnoren.android.model.UserInfo;
import net.galnoren.android.tweecha2.database2.DatabaseHelper;
import net.galnoren.android.tweecha2.edition.AccountHelper;

import twitter4j.TwitterException;

public final class UserCache {
  private static HashMap<String, UserInfo> usersByName = new HashMap<String, UserInfo>();

  public static UserInfo get(Context context, String screenName) {
    UserInfo entry = usersByName.get(screenName);
    if (null == entry) {
      // A database miss returns null and is not cached.
      return loadFromDatabase(context, screenName);
    } else {
      return entry;
    }
  }

  public static UserInfo loadFromDatabase(Context context, String screenName) {
    DatabaseHelper db = DatabaseHelper.getInstance(context);
    UserInfo account = db.getAccount(screenName);
    if (null != account) {
      put(screenName, account);
    }
    return account;
  }

  public static UserInfo getOrFetch(Context context, String screenName) throws TwitterException {
    UserInfo entry = get(context, screenName);
    if (null == entry) {
      entry = fetchAndCache(context, screenName);
    }
    return entry;
  }

  public static UserInfo fetchAndCache(Context context, String screenName) throws TwitterException {
    UserInfo entry = fetchFromApi(context, screenName);
    // Storing before get means get finds the fresh entry in the map and does not query the
    // database.
    put(screenName, entry);
    return get(context, screenName);
  }

  public static UserInfo fetchFromApi(Context context, String screenName) throws TwitterException {
    // Looks up by screen name. A TwitterException propagates, and nothing is cached.
    return new UserInfo(AccountHelper.getAccountSettings(context).getTwitter().showUser(screenName));
  }

  public static void put(String screenName, UserInfo account) {
    usersByName.put(screenName, account);
  }
}
