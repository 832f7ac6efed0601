/*
 * Caches twitter4j Relationship results between two user ids in a static map whose key is
 * "source-target". get only reads the map and returns null on a miss. getOrFetch always calls
 * showFriendship for the account from AccountHelper, stores the result, then reads it back through
 * get.
 */
package net.galnoren.android.tweecha2.cache;

import android.content.Context;

import java.util.HashMap;

import net.galnoren.android.tweecha2.edition.AccountHelper;

import twitter4j.Relationship;
import twitter4j.TwitterException;

public final class FriendshipCache {
  private static HashMap<String, Relationship> friendships = new HashMap<String, Relationship>();

  public static Relationship get(long sourceId, long targetId) {
    Relationship result = null;
    String key = buildKey(sourceId, targetId);
    result = friendships.get(key);
    return result;
  }

  public static Relationship getOrFetch(Context context, long sourceId, long targetId) throws TwitterException {
    // The map is not checked first, so every call makes a request. A TwitterException propagates
    // before put and leaves the map unchanged.
    Relationship entry = fetchFromApi(context, sourceId, targetId);
    put(sourceId, targetId, entry);
    return get(sourceId, targetId);
  }

  public static Relationship fetchFromApi(Context context, long sourceId, long targetId) throws TwitterException {
    return AccountHelper.getAccountSettings(context).getTwitter().showFriendship(sourceId, targetId);
  }

  /**
   * Ids 12 and 34 give "12-34". Order matters: (34, 12) is a separate entry.
   */
  public static String buildKey(long sourceId, long targetId) {
    return new StringBuilder()
        .append(Long.toString(sourceId))
        .append("-")
        .append(Long.toString(targetId))
        .toString();
  }

  public static void put(long sourceId, long targetId, Relationship friendship) {
    friendships.put(buildKey(sourceId, targetId), friendship);
  }
}
