/*
 * Caches UserInfo by numeric user id in a static map, with no database behind it. get only reads
 * the map, ignoring its context. getOrFetch calls showUser by id on a miss and stores the result.
 */
package net.galnoren.android.tweecha2.cache;

import android.content.Context;

import java.util.HashMap;

import net.galnoren.android.model.UserInfo;
import net.galnoren.android.tweecha2.edition.AccountHelper;

import twitter4j.TwitterException;

public final class UserIdCache {
  private static HashMap<Long, UserInfo> usersById = new HashMap<Long, UserInfo>();

  public static UserInfo get(Context context, long id) {
    // The long id is autoboxed to Long for the lookup.
    UserInfo entry = usersById.get(id);
    return entry;
  }

  public static UserInfo getOrFetch(Context context, long id) throws TwitterException {
    UserInfo entry = get(context, id);
    if (null == entry) {
      entry = fetchAndCache(context, id);
    }
    return entry;
  }

  public static UserInfo fetchAndCache(Context context, long id) throws TwitterException {
    UserInfo entry = fetchFromApi(context, id);
    put(id, entry);
    return entry;
  }

  public static UserInfo fetchFromApi(Context context, long id) throws TwitterException {
    return new UserInfo(AccountHelper.getAccountSettings(context).getTwitter().showUser(id));
  }

  public static void put(long id, UserInfo account) {
    usersById.put(id, account);
  }
}
