/*
 * Describes one timeline request and holds its results. Constructors fix the account's Twitter
 * client, the list position, the page size, id bounds and settings. load and fetchCount then hand
 * the object to TweetHelper, which fills tweets, receivedIds or unreadCount. The five constructors
 * cover mode-based timelines (optionally with min and max ids), a since-id request of 100, a
 * source-key request with a max id kept in settings, and a quoted-tweets search. loadReplies and
 * loadSearch build a Timeline, load it, write the tweets to the database and return them.
 * loadSearch first removes tweets that do not link to a given status.
 */
package net.galnoren.android.tweecha2.model;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import net.galnoren.android.model.ListPosition;
import net.galnoren.android.model.TimelineSettings;
import net.galnoren.android.model.TweetData;
import net.galnoren.android.model.TwitterUtils;
import net.galnoren.android.tweecha2.database2.DatabaseHelper;
import net.galnoren.android.tweecha2.edition.AccountHelper;
import net.galnoren.android.tweecha2.edition.AppPreferences;
import net.galnoren.android.tweecha2.edition.TweetHelper;
import net.galnoren.text.TextUtils;

import twitter4j.TwitterException;
import twitter4j.RateLimitStatus;
import twitter4j.Twitter;

public class Timeline implements Serializable {

  /**
   * Starts empty, and load replaces the list.
   */
  public List<TweetData> tweets;
  /**
   * Null until load extracts ids from the tweets.
   */
  public List<String> receivedIds;
  /**
   * No code here ever sets this.
   */
  public RateLimitStatus paging;
  public int unreadCount;
  public final Context context;
  public final boolean isMainTimeline;
  public final Twitter twitter;
  public final String targetScreenName;
  public final ListPosition listPosition;
  public final long sinceId;
  /**
   * Holds the mode argument. -2 also selects a page size of 20.
   */
  public final int insertIndex;
  public final int count;
  public final TimelineSettings params;
  public final long minId;
  public final long maxId;

  /**
   * Shared by every instance and read by clampCount.
   */
  public static int maxCount = 50;

  public Timeline(Context context, Boolean cached, String keyword,
      ListPosition source, int mode, TimelineSettings params) {
    this.tweets = new ArrayList<TweetData>();
    this.receivedIds = null;
    this.paging = null;
    this.unreadCount = 0;
    this.context = context;
    this.isMainTimeline = cached.booleanValue();
    this.twitter = AccountHelper.getAccountSettings(context).getTwitter();
    this.targetScreenName = keyword;
    this.listPosition = source;
    this.sinceId = -1;
    this.insertIndex = mode;
    // Mode -2 gives 20, which clampCount raises to 21.
    this.count = clampCount(context, pageSizeFor(context, mode));
    this.params = params;
    this.minId = 0;
    this.maxId = 0;
  }

  public Timeline(Context context, Boolean cached, String keyword, ListPosition source, int mode,
      TimelineSettings params, long minId, long maxId) {
    this.tweets = new ArrayList<TweetData>();
    this.receivedIds = null;
    this.paging = null;
    this.unreadCount = 0;
    this.context = context;
    this.isMainTimeline = cached.booleanValue();
    this.twitter = AccountHelper.getAccountSettings(context).getTwitter();
    this.targetScreenName = keyword;
    this.listPosition = source;
    this.sinceId = -1;
    this.insertIndex = mode;
    this.count = clampCount(context, pageSizeFor(context, mode));
    this.params = params;
    this.minId = minId;
    this.maxId = maxId;
  }

  public Timeline(Context context, long sinceId) {
    this.tweets = new ArrayList<TweetData>();
    this.receivedIds = null;
    this.paging = null;
    this.unreadCount = 0;
    this.context = context;
    this.isMainTimeline = false;
    this.twitter = AccountHelper.getAccountSettings(context).getTwitter();
    this.targetScreenName = null;
    this.listPosition = null;
    this.sinceId = sinceId;
    this.insertIndex = 0;
    // This fixed 100 skips clampCount.
    this.count = 100;
    this.params = null;
    this.minId = 0;
    this.maxId = 0;
  }

  public Timeline(Context context, String sourceKey, String keyword, long maxId, int pageSize) {
    this.tweets = new ArrayList<TweetData>();
    this.receivedIds = null;
    this.paging = null;
    this.unreadCount = 0;
    // The max id goes into the settings, and the maxId field stays 0.
    this.params = new TimelineSettings();
    this.params.setMaxId(maxId);
    this.context = context;
    this.isMainTimeline = false;
    this.twitter = AccountHelper.getAccountSettings(context).getTwitter();
    this.targetScreenName = keyword;
    this.listPosition = new ListPosition(null, sourceKey, null);
    this.sinceId = 0;
    this.insertIndex = 0;
    this.count = pageSize;
    this.minId = 0;
    this.maxId = 0;
  }

  public Timeline(Context context, String keyword, long tweetId, long maxId, int pageSize) {
    this.tweets = new ArrayList<TweetData>();
    this.receivedIds = null;
    this.paging = null;
    this.unreadCount = 0;
    this.params = new TimelineSettings();
    // A max id of 0 or below is not set, so the search is not bounded by one.
    if (0 < maxId) {
      this.params.setMaxId(maxId);
    }
    // The query marker is "search_keyword", the title carries the quoted-tweets query for keyword
    // and tweetId, and the position is "sys:search".
    this.params.setQuery("search_keyword");
    this.params.setTitle(TwitterUtils.buildQuotedTweetsQuery(keyword, tweetId));
    this.context = context;
    this.isMainTimeline = false;
    this.twitter = AccountHelper.getAccountSettings(context).getTwitter();
    this.targetScreenName = keyword;
    this.listPosition = new ListPosition(null, "sys:search", null);
    this.sinceId = 0;
    this.insertIndex = 0;
    this.count = pageSize;
    this.minId = 0;
    this.maxId = 0;
  }

  public static int pageSizeFor(Context context, int mode) {
    // -2 uses a fixed 20, and every other mode uses the tweets-per-request preference.
    return (mode == -2) ? 20 : TweetHelper.getTweetsPerRequest(context);
  }

  // Caps the count at maxCount when that preference is set, and asks for one more below 200.
  public static int clampCount(Context context, int count) {
    int size = count;
    // Zero or negative counts return the preference value as is, with no cap and no extra one.
    if (size <= 0) {
      return TweetHelper.getTweetsPerRequest(context);
    }
    if (maxCount < size && AppPreferences.isReadMoreUpTo50(context)) {
      size = maxCount;
    }
    // 100 with the read-more preference becomes 50 and then 51, 100 without it becomes 101, 200
    // stays 200, and 250 without the preference stays 250.
    if (200 > size) {
      size++;
    }
    return size;
  }

  public void load() throws Exception {
    // ids are taken from the list just fetched, so they always match tweets.
    this.tweets = TweetHelper.fetchTweets(this);
    this.receivedIds = TweetHelper.extractIds(this.tweets);
  }

  public int fetchCount() throws TwitterException {
    this.unreadCount = TweetHelper.loadTweets(this);
    return this.unreadCount;
  }

  public static List<TweetData> loadReplies(Context context, String myname, long sinceId)
      throws Exception {
    // sinceId fills the constructor's maxId parameter, which stores it through params.setMaxId.
    // The page size is 100.
    Timeline timeline = new Timeline(context, "sys:replies", myname, sinceId, 100);
    timeline.load();
    // Every loaded tweet is written before the list is returned.
    DatabaseHelper.getInstance(context).insertTweets(
        timeline.tweets.toArray(new TweetData[] {}));
    return timeline.tweets;
  }

  public static List<TweetData> loadSearch(Context context, String mediaUser, long tweetId,
      long pivotId, int pageSize, boolean reverse) throws Exception {
    Timeline timeline = new Timeline(context, mediaUser, tweetId, pivotId, pageSize);
    timeline.load();
    // Drops the pivot tweet when asked to, and every tweet that does not link to the status.
    for (int i = timeline.tweets.size() - 1; 0 <= i; i--) {
      // The walk runs from the end, so each removal leaves the unvisited lower indices unchanged.
      // With reverse true, the tweet whose id equals pivotId is dropped even if it links to the
      // status.
      if (reverse && timeline.tweets.get(i).getId() == pivotId) {
        timeline.tweets.remove(i);
      } else if (!(TextUtils
          .joinObjects(timeline.tweets.get(i).expandedUrls, " ")
          .contains(TwitterUtils.getStatusUrl(mediaUser, tweetId)))) {
        // The link test is a substring check of the status URL against all expanded URLs joined by
        // spaces.
        timeline.tweets.remove(i);
      }
    }
    // Only the tweets that survive the filter are saved and returned.
    DatabaseHelper.getInstance(context).insertTweets(
        timeline.tweets.toArray(new TweetData[] {}));
    return timeline.tweets;
  }
}
