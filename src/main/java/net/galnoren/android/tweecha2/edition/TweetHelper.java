/*
 * Static helpers that connect the timeline screens to the Twitter API through twitter4j.
 * fetchTweets picks an API call or search query by a substring of the timeline's position key,
 * wraps the returned statuses, users or messages as TweetData and puts each into StatusCache.
 * loadTweets then merges the received keys into the stored key list, adds a read-more row when a
 * gap remains, saves to the database and clears notification counts. The tweet actions (favorite,
 * retweet, reply, quote, share) first resolve a retweet to its original, then run a background
 * task, hand off to another app or start TweetActivity, with optional confirmation dialogs. Nested
 * types turn Twitter errors into dialog messages, route list clicks and show the API rate limits,
 * while shared state sits in preferences, StatusCache and DialogUtils.icon.
 */
package net.galnoren.android.tweecha2.edition;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import net.galnoren.ObjectMap;
import net.galnoren.android.common.AlarmUtils;
import net.galnoren.android.common.AppUtils;
import net.galnoren.android.common.DialogUtils;
import net.galnoren.android.common.DialogUtils.DialogType;
import net.galnoren.android.common.DialogUtils.ErrorLevel;
import net.galnoren.android.common.FavoonLauncher;
import net.galnoren.android.common.PrefUtils;
import net.galnoren.android.util.media.MediaLauncher;
import net.galnoren.android.media.ImageUtils;
import net.galnoren.android.model.ListPosition;
import net.galnoren.android.model.TimelineSettings;
import net.galnoren.android.model.TweetData;
import net.galnoren.android.model.TweetData.TweetType;
import net.galnoren.android.model.TwitterSession;
import net.galnoren.android.model.TwitterUtils;
import net.galnoren.android.model.UserInfo;
import net.galnoren.android.task.CompatAsyncTask;
import net.galnoren.android.tweecha.lite.R;
import net.galnoren.android.tweecha.theme.ThemeSettings;
import net.galnoren.android.tweecha2.CrashReporter;
import net.galnoren.android.tweecha2.activity.ItemDetailActivity;
import net.galnoren.android.tweecha2.activity.RetweetedByActivity;
import net.galnoren.android.tweecha2.activity.SubActivity;
import net.galnoren.android.tweecha2.activity.TweetActivity;
import net.galnoren.android.tweecha2.a.TimelineAdapter;
import net.galnoren.android.tweecha2.cache.StatusCache;
import net.galnoren.android.tweecha2.database2.DatabaseHelper;
import net.galnoren.android.tweecha2.edition.AppPreferences.ImageQuality;
import net.galnoren.android.tweecha2.edition.AppPreferences.LikeIconType;
import net.galnoren.android.tweecha2.edition.AppPreferences.PostClient;
import net.galnoren.android.tweecha2.edition.AppPreferences.SeeWhoFavoriteAction;
import net.galnoren.android.tweecha2.edition.NotificationHelper.NotificationType;
import net.galnoren.android.tweecha2.model.Timeline;
import net.galnoren.android.tweecha2.task.FavoriteTask;
import net.galnoren.android.tweecha2.task.FavoriteTask.FavoriteListener;
import net.galnoren.android.tweecha2.task.RetweetAndFavoriteTask;
import net.galnoren.android.tweecha2.task.RetweetAndFavoriteTask.RetweetAndFavoriteListener;
import net.galnoren.android.tweecha2.task.RetweetTask;
import net.galnoren.android.tweecha2.task.RetweetTask.RetweetListener;
import net.galnoren.android.tweecha2.task.UpdateTweetTask;
import net.galnoren.text.DateUtils;
import net.galnoren.text.TextUtils;
import net.ralvidor.android.tweechaimageviewer.ImageViewerLauncher;

import twitter4j.DirectMessage;
import twitter4j.IDs;
import twitter4j.PagableResponseList;
import twitter4j.Paging;
import twitter4j.Query;
import twitter4j.QueryResult;
import twitter4j.RateLimitStatus;
import twitter4j.ResponseList;
import twitter4j.Status;
import twitter4j.TwitterException;
import twitter4j.URLEntity;
import twitter4j.User;
import twitter4j.Twitter;

public final class TweetHelper {
	public static List<ResolveInfo> resolveInfoList = new ArrayList<ResolveInfo>();

	/**
	 * Get the consumer key for API.
	 */
	public static String getConsumerKey(Context context) {
		// Finds the app variant by this context's package and returns what its getCipherKey gives;
		// getConsumerSecret pairs it with getCipherIv, and initAccount passes both values into the
		// account's access store.
		return EditionUtils.AppVariant.findByPackage(context).getCipherKey(context);
	}

	/**
	 * Get the consumer secret for API.
	 */
	public static String getConsumerSecret(Context context) {
		return EditionUtils.AppVariant.findByPackage(context).getCipherIv(context);
	}

	/**
	 * Get the value of "number_of_tweets_per_request".
	 */
	public static int getTweetsPerRequest(Context context) {
		// The count is stored as text, so a stored value that is not a decimal integer makes
		// Integer.valueOf throw NumberFormatException; with nothing stored the result is 200.
		return Integer.valueOf(PrefUtils.getString(context, "number_of_tweets_per_request", "200"));
	}

	/**
	 * Get the Twitter-information-object of the current account.
	 */
	public static TwitterSession getTwitterInfo(Context context) {
		// This variant fails loudly: a missing account, or an account without an access store,
		// raises IllegalStateException instead of returning null.
		final UserInfo account = AccountHelper.requireAccount(context);
		if (account == null) {
			throw new IllegalStateException("accountData is null.");
		}

		if (account.accessStore == null) {
			throw new IllegalStateException("twitterInfo is null.");
		}

		return account.accessStore;
	}

	/**
	 * Load the Twitter-information-Object of the current account.
	 */
	public static TwitterSession loadTwitterInfo(Context context) {
		// Reading the stored account can fail with IOException or ClassNotFoundException; both are
		// printed and turn into a null result, so callers of this method must handle null.
		try {
			final UserInfo account = AccountHelper.getAccount(context);
			return account.accessStore;
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Initialize the specified account with the API keys.
	 */
	public static void initAccount(Context context, UserInfo account) {
		// The access store is created from the key pair returned by the two getters above, read
		// for the variant matching this context's package.
		account.createAccessStore(context, getConsumerKey(context), getConsumerSecret(context));
	}

	/**
	 * Extracts the keys of the specified tweets.
	 */
	public static List<String> extractIds(List<TweetData> tweetDataList) {
		// A null input gives an empty list rather than null; the keys keep the input order and
		// duplicates are kept.
		List<String> result = new ArrayList<String>();

		if (tweetDataList == null) {
			return result;
		}

		for (TweetData tweetData : tweetDataList) {
			result.add(tweetData.getKey());
		}

		return result;
	}

	/**
	 * Merges the received ids into the list position and saves the tweets.
	 * 
	 * @return the number of received ids without an inserted read-more entry.
	 * @throws TwitterException
	 */
	public static int loadTweets(Timeline timeline) throws TwitterException {
		// ids is the timeline's stored key list and is changed in place below; _ids holds the keys
		// fetchTweets received, in the order it produced them, and is trimmed before being merged.
		final String position = timeline.listPosition.getKey();
		List<String> ids = timeline.listPosition.getIds();
		final List<TweetData> tweets = timeline.tweets;
		final List<String> _ids = timeline.receivedIds;
		// These flags track read-more rows: removedLastReadMore for a load from index -1,
		// removesReadMore when the entry at insertIndex is not the last one, insertedReadMore when
		// a new row was added, which is later left out of the returned count.
		boolean removedLastReadMore = false;
		boolean removesReadMore = false;
		boolean insertedReadMore = false;

		// Merging only happens when keys are already stored and insertIndex is -1 or greater; a
		// smaller index or an empty stored list goes to the else branch, which replaces the whole
		// list.
		if (ids.size() > 0 && -1 <= timeline.insertIndex) {
			// An insertIndex of -1 means a load at the head: every stored tweet still flagged
			// unread is marked read and saved in the background, and the new keys are later
			// inserted at index 0.
			if (-1 == timeline.insertIndex) {
				removedLastReadMore = true;

				// Clear the unread marks of the current timeline.
				final List<TweetData> _tweets = new ArrayList<TweetData>();
				for (String id : ids) {
					final TweetData tweetData = StatusCache.find(timeline.context, id);
					if ((tweetData != null) && tweetData.isUnread()) {
						tweetData.setUnread(false);
						_tweets.add(tweetData);
					}
				}
				new DatabaseHelper.TweetsSaveTask(timeline.context, _tweets.toArray(new TweetData[] {})).executeCompat();
			} else if (ids.size() - 1 != timeline.insertIndex) {
				removesReadMore = true;
			}

			// Only the mid-list case removes an entry. Example: ids of size 10 with insertIndex 4
			// lose entry 4, and the received keys are inserted at index 4.
			if ((removedLastReadMore || removesReadMore) && removesReadMore) {
				ids.remove(timeline.insertIndex);
			}

			// Trim the received ids at both ends.
			if (position.contains("sys:following") || //
					position.contains("sys:followers")) {
				// NOP.
			} else {
				// Follow and follower lists skip both trims. getMaxId is the lower bound that
				// fetchTweets sends as since_id. Walking from the tail, received keys with an id
				// at or below it are dropped, and finding one means the page reaches the stored
				// tweets. Example: maxId 100 with received ids 130, 120, 100 drops 100 and adds no
				// read-more; received 130, 120, 110 drops nothing and gets a read-more row
				// appended.
				if (0 < timeline.params.getMaxId()) {
					final long maxId = timeline.params.getMaxId();

					boolean insertReadMore = false;
					for (int i = _ids.size() - 1; i >= 0; i--) {
						if (maxId >= TweetData.parseKeyId(_ids.get(i))) {
							_ids.remove(i);
							insertReadMore = true;
						} else {
							break;
						}
					}

					if (_ids.size() > 0 && !insertReadMore) {
						final TweetData readMore = new TweetData(timeline.twitter.getScreenName(), timeline.context
								.getString(R.string.label_read_more));
						_ids.add(StatusCache.putByTweet(readMore));
						insertedReadMore = true;
					}
				}

				// getSinceId is the upper bound that fetchTweets sends as max_id. Tail entries
				// whose id is at or above it are removed until the first smaller id. The walk
				// starts at the last entry, which may be the read-more key appended just above.
				if (0 < timeline.params.getSinceId()) {
					final long sinceId = timeline.params.getSinceId();

					for (int i = _ids.size() - 1; i >= 0; i--) {
						if (sinceId <= TweetData.parseKeyId(_ids.get(i))) {
							_ids.remove(i);
						} else {
							break;
						}
					}
				}
			}

			// Remove a duplicate ID.
			if ((timeline.insertIndex > 0) && (_ids.size() > 0)) {
				// Only the front of the received keys is checked: if it equals the stored entry
				// just above the insertion point, that one duplicate is dropped.
				final String lastId = ids.get(timeline.insertIndex - 1);
				final String firstReceivedId = _ids.get(0);

				if (lastId.equals(firstReceivedId)) {
					_ids.remove(0);
				}
			}

			if (_ids.size() > 0) {
				// A head load (-1) inserts at 0; any other index inserts where the removed entry
				// was, so the stored order around it is kept.
				int cursor = timeline.insertIndex < 0 ? 0 : timeline.insertIndex;
				ids.addAll(cursor, _ids);
			}
		} else {
			// With nothing to merge into, a non-empty result gets a read-more row appended. User
			// searches append a user key for the current account instead. If reading that account
			// fails, the entry is skipped and not counted as inserted.
			if (_ids.size() > 0) {
				final TweetData readMore = new TweetData(timeline.twitter.getScreenName(), timeline.context
						.getString(R.string.label_read_more));
				readMore.setKeyId(readMore.createKeyId());

				// Insert a read-more keyword into ids list.
				if ("search_user".equals(timeline.params.getSearchType())) {
					try {
						_ids.add(StatusCache.createUserKey(AccountHelper.getAccount(timeline.context).getScreenName()));
						insertedReadMore = true;
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					_ids.add(StatusCache.putByTweet(readMore));
					insertedReadMore = true;
				}
			}

			// Replace the ids list with new id list.
			ids.clear();
			ids.addAll(_ids);
		}

		// Only main timelines save the list position together with the tweets and touch
		// notifications; other timelines save the tweets alone.
		if (timeline.isMainTimeline) {
			new DatabaseHelper.TweetsAndListsSaveTask(timeline.context, tweets.toArray(new TweetData[] {}),
					new ListPosition[] { timeline.listPosition }).executeCompat();

			// Counts are cleared only when at least one real entry arrived, not counting the
			// read-more row. The checks form three independent groups (mentions; quoted, DM or
			// retweeted; timeline or stream), so one key could clear counts in more than one
			// group.
			if ((_ids.size() - (insertedReadMore ? 1 : 0)) > 0) {
				if (position.contains("sys:mentions")) {
					NotificationHelper.clearMentionCount(timeline.context, timeline.minId);
				}

				if (position.contains("sys:quoted_tweets")) {
					NotificationHelper.clearQuotedTweetCount(timeline.context, timeline.minId);
				} else if (position.contains("sys:direct_messages")) {
					NotificationHelper.clearDmCount(timeline.context, timeline.minId);
				} else if (position.contains("sys:who_retweeted")) {
					NotificationHelper.clearRetweetedCount(timeline.context, timeline.minId);
				}

				if (position.contains("sys:timeline")) {
					NotificationHelper.clearTimelineCount(timeline.context, timeline.minId);
				} else if (position.contains("sys:stream_notifications")) {
					NotificationHelper.setStreamNotificationCount(timeline.context, timeline.minId, 0l);
				}
			}

			// Unlike the counts, the shown notification is cancelled on every main-timeline load,
			// even one with nothing new, and only for the first key fragment that matches in this
			// order.
			if (position.contains("sys:mentions")) {
				AlarmUtils.cancelNotification(timeline.context, NotificationType.Mentions.value);
			} else if (position.contains("sys:quoted_tweets")) {
				AlarmUtils.cancelNotification(timeline.context, NotificationType.QuotedTweets.value);
			} else if (position.contains("sys:direct_messages")) {
				AlarmUtils.cancelNotification(timeline.context, NotificationType.DirectMessages.value);
			} else if (position.contains("sys:who_retweeted")) {
				AlarmUtils.cancelNotification(timeline.context, NotificationType.Retweets.value);
			} else if (position.contains("sys:timeline")) {
				AlarmUtils.cancelNotification(timeline.context, NotificationType.Timeline.value);
			} else if (position.contains("sys:stream_notifications")) {
				AlarmUtils.cancelNotification(timeline.context, NotificationType.StreamNotifications.value);
			}
		} else {
			new DatabaseHelper.TweetsSaveTask(timeline.context, tweets.toArray(new TweetData[] {})).executeCompat();
		}

		// Example: six entries left in _ids, including an appended read-more row, return 5.
		return _ids.size() - (insertedReadMore ? 1 : 0);
	}

	/**
	 * Fetch new tweets.
	 * 
	 * @throws Exception
	 */
	public static List<TweetData> fetchTweets(Timeline timeline) throws Exception {
		final List<String> cursorIds = new ArrayList<String>();
		List<TweetData> cache = new ArrayList<TweetData>();
		ResponseList<Status> results = null;
		ResponseList<User> users = null;
		ResponseList<DirectMessage> messages = null;
		QueryResult cursorTwitter = null;
		IDs ids = null;
		final ArrayList<User> hydratedUsers = new ArrayList<User>();
		final String account = timeline.twitter.getScreenName();
		final String position = timeline.listPosition.getKey();

		// These are process-wide system properties, so they remain set after this call for every
		// later connection that reads them, not only for this fetch.
		System.setProperty("http.keepAlive", "false");
		System.setProperty("https.keepAlive", "false");
		// Page 1 with timeline.count items; the bounds set below on this Paging are used by the
		// timeline, favorites, list, direct message and retweets-of-me calls.
		final Paging paging = new Paging(1, timeline.count);
		// bG comes from the avoid-read-more preference. When it is on, no lower bound goes to the
		// API for Paging calls, and the status and message loops below cut the result locally
		// instead.
		final boolean bG = AppPreferences.isAvoidReadMoreIssue(timeline.context);

		if (0 < timeline.params.getMaxId()) {
			if (position.contains("sys:following") || //
					position.contains("sys:followers")) {
				paging.setSinceId(timeline.params.getMaxId());
			} else {
				if (!bG) {
					// params.maxId becomes the API's since_id. When params.enabled is true, one is
					// subtracted so the tweet with id maxId itself comes back and loadTweets can
					// see the overlap. Example: maxId 500 sends since_id 499.
					final long actualMaxId = timeline.params.enabled ? timeline.params.getMaxId() - 1 : timeline.params.getMaxId();
					paging.setSinceId(actualMaxId);
				}
			}
		}
		if (0 < timeline.params.getSinceId()) {
			// params.sinceId is sent as max_id, the upper bound of the page.
			paging.setMaxId(timeline.params.getSinceId());
		}

		// For list members, params.sinceId holds a paging cursor, and -2 is the value stored once
		// no next page exists; it ends loading with an empty result.
		if (position.contains("sys:list_member")) {
			long nextCursor = timeline.params.getSinceId();

			if (-2 == nextCursor) {
				return new ArrayList<TweetData>();
			}

			// The loop body runs once per call. It passes timeline.maxId as the list argument,
			// adds one page of members and stores the next cursor, or -2 after the last page, back
			// into params for the next call.
			for (int i = 0; i < 1; i++) {
				final PagableResponseList<User> members = timeline.twitter.getUserListMembers(timeline.maxId, nextCursor);
				hydratedUsers.addAll(members);
				if (members.hasNext()) {
					nextCursor = members.getNextCursor();
				} else { // Next-cursor doesn't exist.
					nextCursor = -2;
					break;
				}
			}

			timeline.params.setSinceId(nextCursor);
		} else if (position.contains("sys:search")) {
			// Search pages are capped at 100 items: a count of 200 becomes 100, while a count of
			// 40 stays 40. The other search-based branches below use the same cap.
			int count = 100 >= timeline.count ? timeline.count : 100;

			if ("search_keyword".equals(timeline.params.getSearchType())) {
				final Query query = new Query(timeline.params.getSearchKeyword());
				query.setCount(count);
				if (0 < timeline.params.getMaxId()) {
					// Search queries always send since_id as maxId minus one, whatever
					// params.enabled holds, so the boundary tweet is included.
					query.setSinceId(timeline.params.getMaxId() - 1);
				}
				if (0 < timeline.params.getSinceId()) {
					query.setMaxId(timeline.params.getSinceId());
				}
				cursorTwitter = timeline.twitter.search(query);
			} else if ("search_user".equals(timeline.params.getSearchType())) {
				// Search users
				int page = 1;
				// User search reads at most ten pages. It stops early when a page begins with a
				// user already collected (compared with User.equals), or when a page holds fewer
				// than 20 users.
				for (; page <= 10; page++) {
					users = timeline.twitter.searchUsers(timeline.params.getSearchKeyword(), page);

					if ((users.size() > 0) && hydratedUsers.contains(users.get(0))) {
						break;
					}
					hydratedUsers.addAll(users);

					if (20 > users.size()) {
						break;
					}
				}
			} else {
				// An unknown search type ends the fetch with an exception whose message includes
				// that type.
				throw new Exception(timeline.context.getString(R.string.error_unknown_access_with_code,
						timeline.params.getSearchType()));
			}
		} else if (position.contains("sys:timeline")) {
			results = timeline.twitter.getHomeTimeline(paging);
		} else if (position.contains("sys:tweets_with_images")) {
			int count = 100 >= timeline.count ? timeline.count : 100;
			// The query drops retweets by the target user and requires one of a fixed set of image
			// and video host names in the tweet.
			final String keyword = "-RT from:" + timeline.targetScreenName + " "
					+ "( pic.twitter.com OR twimg.com OR twitpic.com OR flickr.com OR flic.kr OR moby.to OR yfrog.com OR movapic.com OR f.hatena.ne.jp OR img.ly OR twitgoo.com OR imgur.com OR youtube.com OR youtu.be OR ow.ly/i OR instagram.com OR instagr.am OR photozou.jp/photo OR p.twipple.jp) ";
			final Query query = new Query(keyword);
			query.setCount(count);
			if (0 < timeline.params.getMaxId()) {
				query.setSinceId(timeline.params.getMaxId() - 1);
			}
			if (0 < timeline.params.getSinceId()) {
				query.setMaxId(timeline.params.getSinceId());
			}
			cursorTwitter = timeline.twitter.search(query);
		} else if (position.contains("sys:replies")) {
			int count = 100 >= timeline.count ? timeline.count : 100;
			final String keyword = "to:" + timeline.targetScreenName;
			// The whole to: query, including the screen name, is lower-cased.
			final Query query = new Query(keyword.toLowerCase());
			query.setCount(count);
			if (0 < timeline.params.getMaxId()) {
				query.setSinceId(timeline.params.getMaxId() - 1);
			}
			if (0 < timeline.params.getSinceId()) {
				query.setMaxId(timeline.params.getSinceId());
			}
			cursorTwitter = timeline.twitter.search(query);
		} else if (position.contains("sys:retweets_by_me_and_rt")) {
			int count = 100 >= timeline.count ? timeline.count : 100;
			final String keyword = "RT from:" + timeline.targetScreenName;
			final Query query = new Query(keyword);
			query.setCount(count);
			if (0 < timeline.params.getMaxId()) {
				query.setSinceId(timeline.params.getMaxId() - 1);
			}
			if (0 < timeline.params.getSinceId()) {
				query.setMaxId(timeline.params.getSinceId());
			}
			cursorTwitter = timeline.twitter.search(query);
		} else if (position.contains("sys:stream_notifications")) {
			// Notifications are read from the local database.
			cache = DatabaseHelper.getInstance(timeline.context).getTweetsPage(timeline.targetScreenName, paging);
		} else if (position.contains("sys:quoted_tweets")) {
			int count = 100 >= timeline.count ? timeline.count : 100;
			final String keyword = TwitterUtils.buildQuotedTweetsQuery(timeline.targetScreenName, 0L);
			final Query query = new Query(keyword);
			query.setCount(count);
			if (0 < timeline.params.getMaxId()) {
				query.setSinceId(timeline.params.getMaxId() - 1);
			}
			if (0 < timeline.params.getSinceId()) {
				query.setMaxId(timeline.params.getSinceId());
			}
			cursorTwitter = timeline.twitter.search(query);
		} else if (position.contains("sys:who_retweeted")) {
			int count = 100 >= timeline.count ? timeline.count : 100;
			// The query matches text containing RT @name while excluding tweets sent to or posted
			// by the target.
			final String keyword = "RT @" + timeline.targetScreenName + " -to:" + timeline.targetScreenName + " -from:"
					+ timeline.targetScreenName;
			final Query query = new Query(keyword);
			query.setCount(count);
			if (0 < timeline.params.getMaxId()) {
				query.setSinceId(timeline.params.getMaxId() - 1);
			}
			if (0 < timeline.params.getSinceId()) {
				query.setMaxId(timeline.params.getSinceId());
			}
			cursorTwitter = timeline.twitter.search(query);
		} else if (position.contains("sys:mentions")) {
			// The main mentions timeline uses the mentions endpoint with Paging; other mention
			// views search for @name with retweets excluded, capped at 100 items.
			if (timeline.isMainTimeline) {
				results = timeline.twitter.getMentionsTimeline(paging);
			} else {
				int count = 100 >= timeline.count ? timeline.count : 100;
				final String keyword = "exclude:retweets @" + timeline.targetScreenName;
				final Query query = new Query(keyword);
				query.setCount(count);
				if (0 < timeline.params.getMaxId()) {
					query.setSinceId(timeline.params.getMaxId() - 1);
				}
				if (0 < timeline.params.getSinceId()) {
					query.setMaxId(timeline.params.getSinceId());
				}
				cursorTwitter = timeline.twitter.search(query);
			}
		} else if (position.contains("sys:tweets_and_replies")) {
			results = timeline.twitter.getUserTimeline(timeline.targetScreenName, paging);
		} else if (position.contains("sys:tweets")) {
			results = timeline.twitter.getUserTimeline(timeline.targetScreenName, paging);
			// Replies are left out here; twitter4j sends no exclude_replies.
			for (int i = results.size() - 1; i >= 0; i--) {
				// Walking from the tail keeps the earlier indexes valid while entries are removed.
				if (0 < results.get(i).getInReplyToStatusId()) {
					results.remove(i);
				}
			}
		} else if (position.contains("sys:following") || //
				position.contains("sys:followers")) {
			// Account ids are fetched once with cursor -1 and stored in params. Later pages, where
			// params.sinceId is set, reuse the stored array, and ids stays null so this step gives
			// no rate-limit data.
			long[] paramIds = timeline.params.getAccountIds();
			int max = 0;
			if (paramIds.length > 0 && 0 < timeline.params.getSinceId()) { // If "ids" is set.
				ids = null;
			} else {
				if (position.contains("sys:following")) {
					ids = timeline.twitter.getFriendsIDs(timeline.targetScreenName, -1);
				} else {
					ids = timeline.twitter.getFollowersIDs(timeline.targetScreenName, -1);
				}

				paramIds = ids.getIDs();
				timeline.params.setAccountIds(paramIds);
			}

			int offset = 0;
			// offset starts just after the id equal to params.sinceId, the last account already
			// shown; if that id is not found, offset stays 0.
			if (0 < timeline.params.getSinceId()) {
				final long sinceId = timeline.params.getSinceId();
				for (int i = offset; i < paramIds.length; i++) {
					if (sinceId == paramIds[i]) {
						offset = i + 1;
						break;
					}
				}
			}

			int count = 100 >= timeline.count ? timeline.count : 100;
			// count is capped at 100 and at the number of ids left after offset. Example: 250 ids,
			// offset 200 and timeline.count 200 give min(100, 50) = 50.
			count = count >= paramIds.length - offset ? paramIds.length - offset : count;

			// With params.maxId set, max counts the ids from offset up to, but not including, that
			// id, limited by count. Example: ids 5,4,3,2,1 with sinceId 4 and maxId 2 give offset
			// 2, count 3 and max 1, so only id 3 is looked up.
			if (0 < timeline.params.getMaxId()) {
				final long maxId = timeline.params.getMaxId();

				for (int i = offset; i < paramIds.length; i++) {
					if (max < count) {
						if (maxId == paramIds[i]) {
							break;
						}
						max++;
					} else {
						break;
					}
				}
			} else {
				max = count;
			}

			if (max > 0) {
				final long[] tmp = new long[max];
				for (int i = 0; i < max; i++) {
					tmp[i] = paramIds[i + offset];
				}

				// The users are put in the order of tmp. Each match is removed from the response
				// so later scans are shorter, and an id with no returned user is skipped.
				users = timeline.twitter.lookupUsers(tmp);
				for (long id : tmp) {
					for (int i = 0; i < users.size(); i++) {
						if (id == users.get(i).getId()) {
							hydratedUsers.add(users.get(i));
							users.remove(i);
							break;
						}
					}
				}
			}
		} else if (position.contains("sys:favorites")) {
			results = timeline.twitter.getFavorites(timeline.targetScreenName, paging);
		} else if (position.contains("sys:direct_messages")) {
			messages = timeline.twitter.getDirectMessages(paging);
		} else if (position.contains("sys:sent_direct_messages")) {
			messages = timeline.twitter.getSentDirectMessages(paging);
		} else if (position.contains("sys:retweets_of_me")) {
			results = timeline.twitter.getRetweetsOfMe(paging);
		} else if (position.contains("sys:retweeted_by")) {
			// Nothing is fetched for this position.
		} else if (position.indexOf("@lists:") >= 0) {
			// The list id is the text after "@lists:" in the key; a suffix that is not a number
			// makes parseLong throw NumberFormatException.
			final String listIdString = position.substring(position.indexOf("@lists:") + "@lists:".length());
			final long id = Long.parseLong(listIdString);
			results = timeline.twitter.getUserListStatuses(id, paging);
		} else {
			// A key matched by none of the fragments above ends with an exception naming the key.
			throw new Exception(timeline.context.getString(R.string.error_unknown_access_with_code, position));
		}

		List<Status> tmpStatuses = null;
		// The rate-limit status comes from the first non-null result in this order; the
		// stream-notification path sets none, so timeline.paging keeps its earlier value there.
		if (cursorTwitter != null) {
			tmpStatuses = cursorTwitter.getTweets();
			timeline.paging = cursorTwitter.getRateLimitStatus();
		} else if (results != null) {
			tmpStatuses = results;
			timeline.paging = results.getRateLimitStatus();
		} else if (users != null) {
			timeline.paging = users.getRateLimitStatus();
		} else if (messages != null) {
			timeline.paging = messages.getRateLimitStatus();
		} else if (ids != null) {
			timeline.paging = ids.getRateLimitStatus();
		}

		final List<TweetData> tweets = new ArrayList<TweetData>();
		final long maxId = timeline.params.getMaxId();

		// The sources exclude each other: cached notifications first, then statuses, then users,
		// then messages; only the first non-empty one becomes tweets.
		if (cache.size() > 0) {
			tweets.addAll(cache);
		} else if (tmpStatuses != null && tmpStatuses.size() > 0) {
			final List<Status> _tmpStatuses = new ArrayList<Status>();
			final List<Long> _tmpIds = new ArrayList<Long>();
			final List<Long> hydrateIds = new ArrayList<Long>();

			for (Status status : tmpStatuses) {
				// With bG on, the list is cut at the first status older than params.maxId, and an
				// equal id is kept. Example: maxId 100 keeps 130, 120 and 100 and stops at 90.
				if (bG) {
					if ((0 < maxId) && (maxId > status.getId())) {
						break;
					}
				}

				_tmpStatuses.add(status);
				_tmpIds.add(status.getId());

				// Statuses are fetched again through lookup when they link to their own "/photo/1"
				// url (getMediaEntities already holds the extended entities). Each replacement keeps
				// its original position, and statuses that lookup does not return stay as
				// received.
				if (status.getURLEntities().length > 0) {
					for (URLEntity entity : status.getURLEntities()) {
						if (entity.getExpandedURL().contains(status.getId() + "/photo/1")) {
							hydrateIds.add(status.getId());
							break;
						}
					}
				}
			}

			// All marked ids go into one lookup call, and each returned status replaces the entry
			// at its id's index in _tmpIds.
			if (hydrateIds.size() > 0) {
				final long[] tmp = new long[hydrateIds.size()];
				for (int i = 0; i < hydrateIds.size(); i++) {
					tmp[i] = hydrateIds.get(i);
				}

				for (Status status : timeline.twitter.lookup(tmp)) {
					final int i = _tmpIds.indexOf(status.getId());

					if (i >= 0) {
						_tmpStatuses.set(i, status);
					}
				}
			}

			for (Status status : _tmpStatuses) {
				// createTweetData also caches the retweeted status, if any, and may take a longer
				// media url list from the stored copy of the tweet.
				tweets.add(createTweetData(timeline.context, account, status));
			}
		} else if (hydratedUsers.size() > 0) {
			for (User user : hydratedUsers) {
				tweets.add(new TweetData(timeline.context, account, user));
			}
		} else if (messages != null && messages.size() > 0) {
			for (DirectMessage message : messages) {
				// Messages are cut the same way as statuses when bG is on, comparing message ids
				// with params.maxId.
				if (bG) {
					if ((0 < maxId) && (maxId > message.getId())) {
						break;
					}
				}

				tweets.add(new TweetData(timeline.context, account, message));
			}
		}

		// Every built tweet is put into StatusCache here, so loadTweets and the list adapter can
		// later turn the keys back into tweets.
		for (TweetData tweet : tweets) {
			cursorIds.add(StatusCache.putByTweet(tweet));
		}

		return tweets;
	}

	/**
	 * Builds the "via source" text plus an optional reply-to part. With no source, the separator
	 * is dropped so the reply-to text stands alone: source empty and reply-to x give only the
	 * reply-to string, while both set give via text, separator, then reply-to text.
	 */
	public static String buildViaText(Context context, TweetData tweetData, String separator) {
		String via = tweetData.getSource();
		String replyTo = tweetData.getInReplyToScreenName();

		if (!TextUtils.isEmpty(via)) {
			via = context.getString(R.string.twitter_via, via);
		} else {
			separator = "";
		}

		return via + (TextUtils.isEmpty(replyTo) ? "" : separator + context.getString(R.string.twitter_reply_to, replyTo));
	}

	/**
	 * Returns a link to the status or to the user, with a leading newline when hasHeader is set so
	 * it can follow other text; any other tweet type gives an empty string.
	 */
	public static String buildCopyText(TweetData tweetData, boolean hasHeader) {
		String text = "";

		switch (tweetData.getType()) {
		case status:
			text = (hasHeader ? "\n" : "") + TwitterUtils.getStatusUrl(tweetData.getScreenName(), tweetData.getStatusId());
			break;
		case user:
			text = (hasHeader ? "\n" : "") + TwitterUtils.getUserUrl(tweetData.getScreenName());
			break;
		default:
			break;
		}

		return text;
	}

	/**
	 * Move the specified list to the specified position.
	 */
	public static void restoreScrollPosition(Context context, ListView listView, int firstVisibleItem, //
			int firstVisibleView, int totalLoadedTweets, int totalUnreadTweets) {
		// The default "bottom" mode selects unread plus loaded minus one when something was
		// loaded. Example: 5 loaded and 10 unread select row 14; with 0 loaded it selects row 10.
		String moveOnRefresh = PrefUtils.getString(context, "move_on_refresh", "bottom");
		if ("bottom".equals(moveOnRefresh)) {
			listView.setSelection(totalUnreadTweets - (totalLoadedTweets > 0 ? 1 : 0) + totalLoadedTweets);
		} else if ("top".equals(moveOnRefresh)) {
			// "top" selects row totalLoadedTweets, or row 1 when nothing was loaded.
			if (totalLoadedTweets > 0) {
				listView.setSelection(totalLoadedTweets);
			} else {
				listView.setSelection(1);
			}
		} else {
			// Any other value keeps the view in place: the old first visible item moves down by
			// the unread count and keeps its pixel offset.
			listView.setSelectionFromTop(firstVisibleItem + totalUnreadTweets, firstVisibleView);
		}
	}

	/**
	 * Build the paging information.
	 */
	public static TimelineSettings createPagingRange(Context context, ListView listView, int position, String query,
			String title, long[] accountIds) {
		final TimelineSettings tmpParams = new TimelineSettings();
		tmpParams.setQuery(query);
		tmpParams.setTitle(title);
		tmpParams.setAccountIds(accountIds);

		if (listView != null) {
			final TimelineAdapter timelineAdapter = (TimelineAdapter) AppUtils.getAdapter(listView);
			// The row below position, if it exists, gives params.maxId, the lower bound that
			// fetchTweets sends as since_id. Position -1 reads row 0; the last row has no row
			// below and sets nothing.
			if (-1 <= position && timelineAdapter.getCount() - 1 > position) {
				final TweetData next = StatusCache.getTweet(context, timelineAdapter.getItem(position + 1));
				final long sinceId = next.getStatusId();
				if (0 < sinceId) {
					tmpParams.setMaxId(sinceId);
				}
			}
			// The row above gives params.sinceId, the upper bound. If that row has a positive
			// index and two rows lie above, the row two above minus one is used instead; ids of 0
			// or less are not stored.
			if (1 <= position) {
				final TweetData prev = StatusCache.getTweet(context, timelineAdapter.getItem(position - 1));
				long maxId = prev.getStatusId();

				if (0 < prev.index && 2 <= position) {
					maxId = StatusCache.getTweet(context, timelineAdapter.getItem(position - 2)).getStatusId() - 1;
				}

				if (0 < maxId) {
					tmpParams.setSinceId(maxId);
				}
			}
		}

		return tmpParams;
	}

	/**
	 * Build the paging information.
	 */
	public static TimelineSettings createPagingRange(Context context, ListView listView, int position, String query,
			String title) {
		return createPagingRange(context, listView, position, query, title, null);
	}

	/**
	 * Build the paging information.
	 */
	public static TimelineSettings createPagingRange(Context context, ListView listView, int position, long[] accountIds) {
		return createPagingRange(context, listView, position, null, null, accountIds);
	}

	/**
	 * Show the specified error-dialog.
	 */
	public static AlertDialog showErrorDialog(Context context, Throwable throwable, ObjectMap extras) {
		// create() builds the message and shows it at once; this path starts from the Error dialog
		// type and title level.
		return new ErrorDialogBuilder(context, DialogType.Error, ErrorLevel.Error, throwable, extras).create();
	}

	/**
	 * Show the specified warning-dialog.
	 */
	public static AlertDialog showWarningDialog(Context context, Throwable throwable, ObjectMap extras) {
		// The warning path starts as a toast; setAlertType keeps a toast, so later branches can
		// change the message but never turn it into a dialog.
		return new ErrorDialogBuilder(context, DialogType.Toast, ErrorLevel.Warning, throwable, extras).create();
	}

	/**
	 * Opens the camera to capture a photo into the specified file.
	 */
	public static void startCameraCapture(Activity activity, int requestCode, String filename) {
		// Open camera.
		final Uri photoUri = ImageUtils.createImageUri(activity, filename);
		// The target URI is saved to preferences before the camera starts, because the result
		// intent may carry no data; resolveImageUri reads it back in that case.
		AppPreferences.setPhotoUri(activity, photoUri.toString());
		final Intent capture = new Intent();
		capture.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
		capture.addCategory(Intent.CATEGORY_DEFAULT);
		capture.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
		activity.startActivityForResult(capture, requestCode);
	}

	/**
	 * Resolves an image URI from the result of camera capturing.
	 */
	public static Uri resolveImageUri(Context context, Intent data) {
		// A null intent, or one without data, falls back to the saved URI; Uri.parse gets whatever
		// string that preference holds.
		if (data == null || data.getData() == null) {
			final String photoUri = AppPreferences.getPhotoUri(context);
			return Uri.parse(photoUri);
		} else {
			return data.getData();
		}
	}

	/**
	 * Set the background image.
	 */
	public static void setBackgroundImage(AppCompatActivity activity) {
		final ImageView infoImageView = (ImageView) activity.findViewById(R.id.backgroundImageView);

		// This boolean preference overrides everything with a fixed drawable and skips all theme
		// handling.
		if (PrefUtils.getBoolean(activity, "konami_command")) {
			infoImageView.setImageResource(R.drawable.gradius_pichan);
			return;
		}

		// A theme drawable comes first; only without one is the ambient overlay applied, and only
		// when the layout has that view.
		final Drawable drawable = ThemeSettings.getBackgroundDrawable(activity);
		if (drawable != null) {
			infoImageView.setImageDrawable(drawable);
		} else {
			final ImageView overlayView = (ImageView) activity.findViewById(R.id.ambientOverlayImageView);
			if (overlayView != null) {
				ThemeHelper.applyAmbientOverlay(activity, overlayView);
			}
		}
	}

	/**
	 * Loads the specified drawable and keeps it as the dialog icon.
	 */
	public static Drawable loadDrawable(Context context, int resId) {
		// The drawable is also stored in the static DialogUtils.icon, so later dialogs use the
		// icon loaded last through this method.
		DialogUtils.icon = ThemeSettings.loadDrawable(context, resId);
		return DialogUtils.icon;
	}

	/**
	 * @return StatusCache ID of the retweeted status, or null when the status is not a retweet.
	 */
	public static String buildRetweetSource(Context context, String account, Status status) {
		if (status == null) {
			return null;
		}

		if (status.getRetweetedStatus() == null) {
			return null;
		}

		// The retweeted status is cached as its own TweetData, and createTweetData passes the
		// returned key into the TweetData wrapping the retweet.
		return StatusCache.putByTweet(new TweetData(context, account, status.getRetweetedStatus(), null));
	}

	/**
	 * Copy the cached media urls to the new media urls.
	 */
	public static void fillCachedEntities(Context context, TweetData newTweetData) {
		// Only a tweet with at least one media url is compared, and the cached list is used only
		// when it has more entries.
		if (newTweetData.mediaUrls.size() <= 0) {
			return;
		}

		{
			final DatabaseHelper databaseHelper = DatabaseHelper.getInstance(context);
			// Only the first stored row for the key is compared. Example: a new tweet with 1 media
			// url whose stored copy has 4 takes the stored list; 4 against 4 keeps its own.
			final List<TweetData> cacheTweetDataList = databaseHelper.getTweetsByKey(newTweetData.getKey());

			if (cacheTweetDataList.size() <= 0) {
				return;
			}

			final TweetData cacheTweetData = cacheTweetDataList.get(0);
			if (newTweetData.mediaUrls.size() >= cacheTweetData.mediaUrls.size()) {
				return;
			}

			// A direct assignment, so both tweets now share the same list object.
			newTweetData.mediaUrls = cacheTweetData.mediaUrls;
		}
	}

	/**
	 * Create the TweetData instance for a tweet.
	 */
	public static TweetData createTweetData(Context context, String account, Status status) {
		// The retweeted status is cached before the tweet is built, and the media urls are filled
		// in afterwards.
		final TweetData tweetData = new TweetData(context, account, status, buildRetweetSource(context, account, status));
		fillCachedEntities(context, tweetData);

		return tweetData;
	}

	/**
	 * Apply the specified background to buttons layout.
	 */
	public static void applyButtonsBackground(final Activity activity, boolean darkTheme) {
		final LinearLayout buttonsView = (LinearLayout) activity.findViewById(R.id.buttonsLayout);
		// The theme helper comes first; the preference-based background applies only when it
		// returns false, with light themes getting the light drawable or light system color.
		if (!ThemeHelper.applyButtonsBackground(activity, darkTheme, buttonsView)) {
			if (AppPreferences.isTransparentBackgroundOfButtons(activity)) {
				buttonsView.setBackgroundResource(AppUtils.isLightTheme(activity).booleanValue()
						? R.drawable.button_transparent_light : R.drawable.button_transparent);
			} else {
				buttonsView.setBackgroundColor(activity.getResources().getColor(
						AppUtils.isLightTheme(activity).booleanValue() ? android.R.color.background_light
								: android.R.color.background_dark));
			}
		}
	}

	/**
	 * Handle the favorite-button clicks. And then display the confirmation dialog.
	 */
	public static void favoriteTweet(final Activity activity, final TweetData tweetData,
			final FavoriteListener favoriteListener, boolean confirmTask) {
		// When posting is set to another client, the favorite goes to it by status id and no task
		// or dialog runs here.
		if (PostClient.tweecha_app != AppPreferences.getPostTweetOn(activity)) {
			TwitterUtils.openFavorite(activity, tweetData.getStatusId());
			return;
		}

		// Without confirmation, the task starts at once, and errors while creating or starting it
		// are shown, not rethrown. The confirmation text asks to unfavorite when the tweet is
		// already favorited.
		if (!confirmTask) {
			try {
				new FavoriteTask(activity, tweetData.getKey(), favoriteListener).executeCompat();
			} catch (Exception e) {
				DialogUtils.showError(activity, e, null);
			}
		} else {
			DialogUtils.showConfirm(
					activity,
					activity.getString(tweetData.isFavorited().booleanValue() ? R.string.dialog_confirm_unfavorite
							: R.string.dialog_confirm_favorite), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// Only the positive button starts the task; any other button just
							// closes the dialog.
							if (DialogInterface.BUTTON_POSITIVE == which) {
								try {
									new FavoriteTask(activity, tweetData.getKey(), favoriteListener).executeCompat();
								} catch (Exception e) {
									DialogUtils.showError(activity, e, null);
								}
							}
						}
					});
		}
	}

	/**
	 * Handle the favorite-button clicks. And then display the confirmation dialog.
	 */
	public static void favoriteTweet(final Activity activity, final TweetData tweetData,
			final FavoriteListener favoriteListener) {
		// Whether to confirm follows the favorite-confirmation preference.
		favoriteTweet(activity, tweetData, favoriteListener, AppPreferences.isConfirmationFavorite(activity));
	}

	/**
	 * Handle the retweet-button clicks. And then display the confirmation dialog.
	 */
	public static void retweetTweet(final Activity activity, final TweetData tweetData, final RetweetListener retweetListener,
			boolean confirmTask) {
		if (PostClient.tweecha_app != AppPreferences.getPostTweetOn(activity)) {
			TwitterUtils.openRetweet(activity, tweetData.getStatusId());
			return;
		}

		// A retweet is resolved to its original; if the original is not in StatusCache, nothing
		// happens. The protected check and the retweet limit apply to that original.
		final TweetData retweetTarget = getOriginalTweet(activity, tweetData);

		if (null == retweetTarget) {
			return;
		}

		if (retweetTarget.isProtected()) {
			DialogUtils.showInfoToast(activity, activity.getString(R.string.info_cannot_retweet));
			return;
		}

		// checkRetweetLimit shows its own toast when it returns true.
		if (checkRetweetLimit(activity)) {
			return;
		}

		if (!confirmTask) {
			// The task gets the clicked tweet's status id but the original author's screen name.
			new RetweetTask(activity, tweetData.getStatusId(), retweetTarget.getScreenName(), retweetListener).executeCompat();
		} else {
			DialogUtils.showConfirm(activity, activity.getString(R.string.dialog_confirm_retweet),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							if (DialogInterface.BUTTON_POSITIVE == which) {
								new RetweetTask(activity, tweetData.getStatusId(), retweetTarget.getScreenName(),
										retweetListener).executeCompat();
							}
						}
					});
		}
	}

	/**
	 * Handle the retweet-button clicks. And then display the confirmation dialog.
	 */
	public static void retweetTweet(final Activity activity, final TweetData tweetData, RetweetListener retweetListener) {
		retweetTweet(activity, tweetData, retweetListener, AppPreferences.isConfirmationRetweet(activity));
	}

	/**
	 * Handle the retweet-and-favorite clicks. And then display the confirmation dialog.
	 */
	public static void retweetAndFavorite(final Activity activity, final TweetData tweetData,
			final RetweetAndFavoriteListener retweetAndFavoriteListener, boolean confirmTask) {
		// Unlike retweetTweet, the post-client preference is not checked, so this runs the in-app
		// task or dialog.
		final TweetData retweetTarget = getOriginalTweet(activity, tweetData);

		if (null == retweetTarget) {
			return;
		}

		if (retweetTarget.isProtected()) {
			DialogUtils.showInfoToast(activity, activity.getString(R.string.info_cannot_retweet));
			return;
		}

		if (checkRetweetLimit(activity)) {
			return;
		}

		if (!confirmTask) {
			try {
				new RetweetAndFavoriteTask(activity, tweetData.getKey(), tweetData.getStatusId(), retweetTarget.getScreenName(),
						retweetAndFavoriteListener).executeCompat();
			} catch (Exception e) {
				DialogUtils.showError(activity, e, null);
			}
		} else {
			DialogUtils.showConfirm(activity, activity.getString(R.string.conf_retweet_and_favorite),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();

							// Any button other than the positive one returns after closing the
							// dialog.
							if (DialogInterface.BUTTON_POSITIVE != which) {
								return;
							}

							try {
								new RetweetAndFavoriteTask(activity, tweetData.getKey(), tweetData.getStatusId(),
										retweetTarget.getScreenName(), retweetAndFavoriteListener).executeCompat();
							} catch (Exception e) {
								DialogUtils.showError(activity, e, null);
							}
						}
					});
		}
	}

	/**
	 * Handle the retweet-and-favorite clicks. And then display the confirmation dialog.
	 */
	public static void retweetAndFavorite(final Activity activity, final TweetData tweetData,
			RetweetAndFavoriteListener retweetAndFavoriteListener) {
		retweetAndFavorite(activity, tweetData, retweetAndFavoriteListener,
				AppPreferences.isConfirmsRetweetAndFavorite(activity));
	}

	/**
	 * Handle the reply-button clicks.
	 */
	public static void startReplyTweet(Activity activity, int requestCode, TweetData tweetData, UserInfo accountData,
			PostClient postClient) {
		// The intent is built first but only started at the end; a missing original returns before
		// anything is launched.
		final Intent intent = new Intent(activity, TweetActivity.class);
		final TweetData retweetTarget = getOriginalTweet(activity, tweetData);
		if (null == retweetTarget) {
			return;
		}

		if (TweetType.message == retweetTarget.getType()) {
			// For direct messages, the other party is the sender unless the sender is this
			// account. Example: a message this account sent replies to the name stored as
			// in-reply-to, while a received message replies to its sender.
			String opponentScreenName = retweetTarget.getSenderScreenName().equals(accountData.getScreenName())
					? retweetTarget.getInReplyToScreenName() : retweetTarget.getSenderScreenName();
			intent.putExtra("sender_screen_name", opponentScreenName);
			intent.putExtra("in_reply_to_status_id", retweetTarget.getStatusId());
			intent.putExtra("tweet_texts", "");
		} else {
			// Non-message replies with another post client open the status there and start nothing
			// here.
			if (PostClient.tweecha_app != postClient) {
				// Start reply to in twitter app with compose.
				TwitterUtils.openStatus(activity, retweetTarget.getScreenName(), retweetTarget.getStatusId());
				return;
			}

			intent.putExtra("in_reply_to_status_id", retweetTarget.getStatusId());
			intent.putExtra("in_reply_to_screen_name", retweetTarget.getScreenName());

			// Initialize the text of EditText.
			final String tweetTexts = String.format("%s ", retweetTarget.getReplyMentions(accountData.getScreenName()));
			// The draft is the reply mentions built with this account's screen name, followed by
			// one space.
			intent.putExtra("tweet_texts", tweetTexts);
		}

		activity.startActivityForResult(intent, requestCode);
	}

	/**
	 * Quote the specified tweet.
	 * 
	 * @param activity
	 *            Your activity instance.
	 * @param tweetData
	 *            Quoted tweet.
	 * @param quoteStyle
	 *            Quote style.
	 * @param postClient
	 *            Post client.
	 */
	public static void openQuoteTweet(Activity activity, int requestCode, TweetData tweetData, QuoteStyle quoteStyle,
			PostClient postClient) {
		final TweetData retweetTarget = getOriginalTweet(activity, tweetData);
		if (null == retweetTarget) {
			return;
		}

		if (retweetTarget.isProtected()) {
			DialogUtils.showInfoToast(activity, activity.getString(R.string.info_cannot_retweet));
			return;
		}

		String quoteTexts = "";
		String url = null;

		// Style order: an explicit argument wins, then the preference, then link_to_tweet.
		if (null == quoteStyle) {
			quoteStyle = AppPreferences.getQuoteStyle(activity);
			if (null == quoteStyle) {
				quoteStyle = QuoteStyle.link_to_tweet;
			}
		}

		final String prefix = quoteStyle.prefix;
		final boolean includesReplyTo = quoteStyle.includesReplyTo;
		// link_to_tweet sends only the tweet URL with empty text; the other styles build text such
		// as " QT @name: body" with a leading space and leave url null.
		if (QuoteStyle.link_to_tweet == quoteStyle) {
			url = buildCopyText(retweetTarget, false);
		} else {
			quoteTexts = String.format(" %s @%s: %s", prefix, retweetTarget.getScreenName(), retweetTarget.getText());
		}

		// The other app gets only url, which is null for the text-based styles.
		if (PostClient.twitter_app == postClient) {
			TwitterUtils.openForResult(activity, requestCode, url, 0L);
			return;
		}

		// Start compose activity
		final Intent intent = new Intent(activity, TweetActivity.class);
		intent.putExtra("tweet_texts", quoteTexts);
		intent.putExtra("quoted_tweet_url", url);
		// link_to_tweet and the two with_in_reply_to styles add the reply target;
		// rt_without_in_reply_to does not.
		if (includesReplyTo) {
			intent.putExtra("in_reply_to_status_id", retweetTarget.getStatusId());
			intent.putExtra("in_reply_to_screen_name", retweetTarget.getScreenName());
		}
		activity.startActivityForResult(intent, requestCode);
	}

	/**
	 * Quote the specified tweet, or show the quote-style menu when no style is set.
	 */
	public static void openQuoteMenu(Activity activity, int requestCode, int anchorViewId, TweetData tweetData,
			PostClient postClient, PopupMenu.OnMenuItemClickListener listener) {
		// With no stored style, a popup menu anchored on the given view offers the styles and the
		// choice goes to the listener; with a stored style, the tweet is quoted at once.
		final QuoteStyle quoteStyle = AppPreferences.getQuoteStyle(activity);
		if (null == quoteStyle) {
			final View anchorView = activity.findViewById(anchorViewId);
			AppUtils.showPopupMenu(activity, anchorView, R.menu.menu_quote_style, listener);
		} else {
			openQuoteTweet(activity, requestCode, tweetData, quoteStyle, postClient);
		}
	}

	/**
	 * Show the quote-tweet view.
	 */
	public static void openQuoteTweetView(Activity activity, int requestCode, TweetData tweetData, PostClient postClient) {
		final QuoteStyle quoteStyle = AppPreferences.getQuoteStyle(activity);
		final TweetData retweetTarget = getOriginalTweet(activity, tweetData);
		if (null == retweetTarget) {
			return;
		}

		// Without a stored style, a view stub for choosing one is inflated in place; otherwise the
		// already resolved original is quoted.
		if (null == quoteStyle) {
			AppUtils.inflateViewStub(activity, activity.findViewById(R.id.quoteTweetViewStub));
		} else {
			openQuoteTweet(activity, requestCode, retweetTarget, quoteStyle, postClient);
		}
	}

	/**
	 * Returns the original tweet,<br>
	 * or null when failed to get the original tweet.
	 */
	public static TweetData getOriginalTweet(Context context, TweetData tweetData) {
		// Only status-type retweets are looked up; getSafe may give null when the original is not
		// cached, and the callers stop then. Any other tweet is returned unchanged.
		return ((TweetType.status == tweetData.getType()) && tweetData.isRetweet().booleanValue())
				? StatusCache.getSafe(context, tweetData.getRetweetKey()) : tweetData;
	}

	/**
	 * Open the list of users who retweeted the tweet.
	 */
	public static void showRetweetedBy(Activity activity, int requestCode, TweetData tweetData) {
		final TweetData retweetTarget = getOriginalTweet(activity, tweetData);
		if (null == retweetTarget) {
			return;
		}

		// If the resolved tweet is itself still a retweet, the id parsed from its retweet key is
		// used; otherwise its own status id is used.
		final long id = retweetTarget.isRetweet().booleanValue()
				? TweetData.parseKeyId(retweetTarget.getRetweetKey()).longValue() : retweetTarget.getStatusId();

		final Intent intent = new Intent(activity, RetweetedByActivity.class);
		intent.putExtra("status_id", id);
		activity.startActivityForResult(intent, requestCode);
	}

	/**
	 * Open twitter app for displaying the tweet details.
	 */
	public static void openOfficialApp(final Activity activity, final TweetData tweetData) {
		final TweetData retweetTarget = getOriginalTweet(activity, tweetData);
		if (null == retweetTarget) {
			return;
		}

		DialogUtils.showConfirm(activity, activity.getString(R.string.you_can_only_check_this_on_the_official_app),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only the positive button opens the status; the negative one does
						// nothing.
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							TwitterUtils.openStatus(activity, retweetTarget.getScreenName(), retweetTarget.getStatusId());
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							break;
						}
					}
				});
	}

	/**
	 * Share the specified tweet with another app.
	 */
	public static void shareTweet(int menuItemId, final Activity activity, final TweetData tweetData) {
		final TweetData retweetTarget = getOriginalTweet(activity, tweetData);
		if (null == retweetTarget) {
			return;
		}

		final String text;
		// Text share gives the body plus the link on a new line, URL share gives the link only,
		// and any other id gives name, screen name label, date, body, then via text plus link,
		// each on its own line.
		if (menuItemId == R.id.menu_share_text) {
			text = retweetTarget.getText() + buildCopyText(retweetTarget, true);
		} else if (menuItemId == R.id.menu_share_url) {
			text = buildCopyText(retweetTarget, false);
		} else {
			text = String
					.format("%s %s\n%s\n%s\n%s", retweetTarget.getName(), retweetTarget.getScreenNameLabel(),
							retweetTarget.getFormattedDate(AccountHelper.getDateTimeFormat(activity)), retweetTarget.getText(),
							(TextUtils.normalize(buildViaText(activity, retweetTarget, " ")) + buildCopyText(retweetTarget, true)));
		}

		AppUtils.share(activity, null, text, null);
	}

	/**
	 * Return tag as tweetData from specified view object.
	 */
	public static TweetData getTweetFromView(Context context, View view) {
		// A null tag or a tag of another type gives null, so any view can be passed in.
		final Object tweetObject = view.getTag();
		if (tweetObject == null) {
			return null;
		}

		if (!(tweetObject instanceof TweetData)) {
			return null;
		}

		return (TweetData) tweetObject;
	}

	/**
	 * Add context menu items for a tweet.
	 */
	public static TweetData addTweetMenu(Context context, ContextMenu menu, View view) {
		final TweetData tweetData = getTweetFromView(context, view);

		if (tweetData == null) {
			return null;
		}

		// These item ids are matched by handleTweetMenuItem; changing one here requires the
		// matching case there.
		menu.add(0, 40801, 0, context.getString(R.string.label_share));
		menu.add(0, 40101, 0, context.getString(R.string.twitter_favorite));
		menu.add(0, 40201, 0, context.getString(R.string.twitter_retweet));
		menu.add(0, 40701, 0, context.getString(R.string.retweet_and_favorite));
		menu.add(0, 40301, 0, context.getString(R.string.twitter_reply));
		menu.add(0, 40401, 0, context.getString(R.string.label_quote_tweet));
		menu.add(0, 40501, 0, context.getString(R.string.twitter_who_retweeted));
		menu.add(0, 40601, 0, context.getString(R.string.label_see_who_favorite));
		menu.add(0, 40901, 0, context.getString(R.string.check_the_poll));
		menu.add(0, 41001, 0, context.getString(R.string.add_a_bookmark));

		return tweetData;
	}

	/**
	 * Handle the added menu items for a tweet.
	 */
	public static boolean handleTweetMenuItem(MenuItem item, Activity activity, TweetData tweetData, UserInfo account) {
		// The activity must implement FavoriteListener, RetweetListener and
		// RetweetAndFavoriteListener for those items, or the casts throw ClassCastException.
		// Request codes 5 and 7 come back to the activity's result handling.
		switch (item.getItemId()) {
		case 40801: {
			shareTweet(R.id.menu_share, activity, tweetData);
			return true;
		}
		case 40101: {
			favoriteTweet(activity, tweetData, (FavoriteTask.FavoriteListener) activity);
			return true;
		}
		case 40201: {
			retweetTweet(activity, tweetData, (RetweetListener) activity);
			return true;
		}
		case 40701: {
			retweetAndFavorite(activity, tweetData, (RetweetAndFavoriteListener) activity);
			return true;
		}
		case 40301: {
			startReplyTweet(activity, 5, tweetData, account, AppPreferences.getPostTweetOn(activity));
			return true;
		}
		case 40401: {
			openQuoteTweetView(activity, 5, tweetData, AppPreferences.getPostTweetOn(activity));
			return true;
		}
		case 40501: {
			showRetweetedBy(activity, 7, tweetData);
			return true;
		}
		// The see-who-liked item and the poll item below lead to the same official-app prompt.
		case 40601: {
			openOfficialApp(activity, tweetData);
			return true;
		}
		case 40901: {
			openOfficialApp(activity, tweetData);
			return true;
		}
		case 41001: {
			FavoonLauncher.shareUrl(activity, getTweetBody(activity, tweetData));
			return true;
		}
		default:
			return false;
		}
	}

	/**
	 * Returns the body of specified tweet data.
	 */
	public static String getTweetBody(Activity activity, TweetData tweetData) {
		// For a retweet, the original's body is used when it is cached; otherwise, or for a tweet
		// that is not a retweet, the tweet's own body is used.
		final TweetData original = tweetData.isRetweet().booleanValue() ? getOriginalTweet(activity, tweetData) : null;
		return original != null ? original.getBody() : tweetData.getBody();
	}

	/**
	 * Specifies the quote style.
	 */
	public static enum QuoteStyle {
		/**
		 * Constructor order is includesReplyTo, quotesOriginal, prefix. Only
		 * rt_without_in_reply_to leaves out the reply target, and link_to_tweet has an empty
		 * prefix because openQuoteTweet builds no text for it.
		 */
		link_to_tweet(true, false, ""),
		qt_with_in_reply_to(true, true, "QT"),
		rt_with_in_reply_to(true, true, "RT"),
		rt_without_in_reply_to(false, true, "RT");

		/** In-reply-to. */
		public final boolean includesReplyTo;

		/** Quote original. */
		public final boolean quotesOriginal;

		/** Prefix code of Quote-style. */
		public final String prefix;

		private QuoteStyle(boolean includesReplyTo, boolean quotesOriginal, String prefix) {
			this.includesReplyTo = includesReplyTo;
			this.quotesOriginal = quotesOriginal;
			this.prefix = prefix;
		}

		/**
		 * Parse the specified code; returns null when it is unknown.
		 */
		public static QuoteStyle parseQuoteStyle(String code) {
			// valueOf throws for unknown names and for null; both turn into null here.
			try {
				return QuoteStyle.valueOf(code);
			} catch (Exception e) {
				return null;
			}
		}
	}

	/**
	 * Add Quote-Menu-items.
	 */
	public static void addQuoteMenu(Context context, ContextMenu menu) {
		// Ids 4040101 to 4040104 map in order to the four styles in handleQuoteMenuItem.
		menu.add(0, 4040101, 0, context.getString(R.string.link_to_tweet));
		menu.add(0, 4040102, 0, context.getString(R.string.qt_with_in_reply_to));
		menu.add(0, 4040103, 0, context.getString(R.string.rt_with_in_reply_to));
		menu.add(0, 4040104, 0, context.getString(R.string.rt_without_in_reply_to));
	}

	/**
	 * Handle the Quote-Menu-items.
	 */
	public static boolean handleQuoteMenuItem(MenuItem item, Activity activity, TweetData tweetData) {
		// A null tweet gives false so the item is left unhandled; every match quotes with request
		// code 5 and the current post client.
		if (tweetData == null) {
			return false;
		}

		final PostClient postClient = AppPreferences.getPostTweetOn(activity);
		switch (item.getItemId()) {
		case 4040101: {
			openQuoteTweet(activity, 5, tweetData, QuoteStyle.link_to_tweet, postClient);
			return true;
		}
		case 4040102: {
			openQuoteTweet(activity, 5, tweetData, QuoteStyle.qt_with_in_reply_to, postClient);
			return true;
		}
		case 4040103: {
			openQuoteTweet(activity, 5, tweetData, QuoteStyle.rt_with_in_reply_to, postClient);
			return true;
		}
		case 4040104: {
			openQuoteTweet(activity, 5, tweetData, QuoteStyle.rt_without_in_reply_to, postClient);
			return true;
		}
		}

		return false;
	}

	/**
	 * Show information-dialog when twicca plugins are disabled.
	 * 
	 * @return whether twicca plugins are enabled.
	 */
	public static boolean requireTwicca(Context context) {
		// The return value is the preference itself; when it is off, the user also sees an info
		// message.
		final boolean bReturn = AppPreferences.isUseTwicaPlugins(context);
		if (!bReturn) {
			DialogUtils.showMessage(context, context.getString(R.string.info_enable_twicca));
		}

		return bReturn;
	}

	/**
	 * Open tweet compose activity.
	 */
	public static void openReplyTo(Activity activity, String replyTo, int requestCode) {
		final Intent intent = new Intent(activity, TweetActivity.class);
		intent.putExtra("in_reply_to_screen_name", replyTo);
		final String tweetTexts = TwitterUtils.toMention(replyTo) + " ";
		intent.putExtra("tweet_texts", tweetTexts);

		// A negative requestCode starts the composer without waiting for a result; the
		// two-argument form passes -1.
		if (requestCode >= 0) {
			activity.startActivityForResult(intent, requestCode);
		} else {
			activity.startActivity(intent);
		}
	}

	/**
	 * Open tweet compose activity.
	 */
	public static void openReplyTo(Activity activity, String replyTo) {
		openReplyTo(activity, replyTo, -1);
	}

	/**
	 * Format the number value by localized string.
	 */
	public static String formatLocalizedValue(Context context, Object valueObject) {
		// The Japan edition uses the Japanese formatter, and all other editions use the default
		// one.
		if (EditionUtils.isJapanEdition(context)) {
			return TextUtils.formatJapanese(valueObject);
		} else {
			return TextUtils.formatDefault(valueObject);
		}
	}

	/**
	 * A generic method for opening links to statuses.
	 */
	public static void openTweetLink(Activity activity, String screenName, long tweetId) {
		openTweetLink(activity, screenName, tweetId, false);
	}

	/**
	 * A generic method for opening links to statuses.
	 */
	public static void openTweetLink(Activity activity, String screenName, long tweetId, boolean viaTwictter) {
		// valueOf throws IllegalArgumentException if the stored preference is not a constant name.
		// Only open_favstar looks at viaTwictter; open_official_twitter and the default both open
		// the status.
		final SeeWhoFavoriteAction action = SeeWhoFavoriteAction.valueOf(AppPreferences.getSeeWhoFavorite(activity));
		switch (action) {
		case open_favstar:
			if (viaTwictter) {
				TwitterUtils.openFavstar(activity, screenName, tweetId);
			} else {
				TwitterUtils.openStatus(activity, screenName, tweetId);
			}
			break;
		case open_browser:
			TwitterUtils.openInBrowser(true, false, activity, screenName, tweetId);
			break;
		case open_official_twitter:
			TwitterUtils.openStatus(activity, screenName, tweetId);
			break;
		default:
			TwitterUtils.openStatus(activity, screenName, tweetId);
			break;
		}
	}

	/**
	 * A generic method for opening links to statuses.
	 */
	public static void openTweetLink(Activity activity, int requestCode, String screenName, long tweetId) {
		final SeeWhoFavoriteAction action = SeeWhoFavoriteAction.valueOf(AppPreferences.getSeeWhoFavorite(activity));
		switch (action) {
		case open_browser:
		case open_favstar:
		case open_official_twitter:
		default:
			// Every action takes the same path here; the preference only matters because an
			// unknown value makes valueOf throw.
			TwitterUtils.openForResult(activity, requestCode, screenName, tweetId);
			break;
		}
	}

	/**
	 * A generic method for opening links to users.
	 */
	public static void openFollowerRequests(Fragment fragment, int requestCode, String screenName) {
		final FragmentActivity activity = fragment.getActivity();
		// Only open_browser opens the profile in the browser with status id 0; the other actions
		// start the user screen for a result through the fragment.
		final SeeWhoFavoriteAction action = SeeWhoFavoriteAction.valueOf(AppPreferences.getSeeWhoFavorite(activity));
		switch (action) {
		case open_browser:
			TwitterUtils.openInBrowser(true, false, activity, screenName, 0L);
			break;
		case open_favstar:
		case open_official_twitter:
		default:
			TwitterUtils.openUserForResult(fragment, requestCode, screenName);
			break;
		}
	}

	/**
	 * Apply the configured language.
	 */
	public static String applyLanguage(Context context) {
		final String HINT_LANG_JP = "ja";
		final String language = AppPreferences.getLanguage(context);
		// The Japan edition always passes "ja" as the hint, and others pass the configured
		// language; the configured value is returned either way.
		final String hint = EditionUtils.isJapanEdition(context) ? HINT_LANG_JP : language;

		AppUtils.setLocale(context, language, hint);
		return language;
	}

	public static void applyToolbarOption(AppCompatActivity activity, boolean hasInitializedToolbar) {
		AppUtils.setupToolbar(activity, R.id.toolbar, Boolean.valueOf(hasInitializedToolbar),
				EditionUtils.getEditionIcon(activity));
	}

	/**
	 * Initialize the activity.
	 */
	public static String initActivity(Activity activity) {
		// The crash reporter is installed before any other setup, and the locale is set before the
		// theme.
		CrashReporter.install(activity);
		final String language = applyLanguage(activity);
		AccountHelper.applyTheme(activity);
		return language;
	}

	/**
	 * Sets the content view and applies the common activity setup.
	 */
	public static void setupActivity(AppCompatActivity activity, int layoutId, int titleStringId,
			boolean hasInitializedToolbar, boolean hasActualFullScreen) {
		// setContentView comes first because the toolbar and background steps look up views by id
		// in this layout.
		activity.setContentView(layoutId);
		final boolean forceGpuRendering = AppPreferences.isForceGpuRendering(activity);
		AppUtils.setHardwareAcceleration(activity, forceGpuRendering);
		applyToolbarOption(activity, hasInitializedToolbar);
		EditionUtils.setTitleFromResource(activity, titleStringId);
		ThemeHelper.applyWindowTheme(activity, true, hasActualFullScreen, activity);
		setBackgroundImage(activity);
	}

	/**
	 * Sets the content view and applies the common activity setup.
	 */
	public static void setupActivity(AppCompatActivity activity, int layoutId, int titleStringId) {
		// Both flags default to true.
		setupActivity(activity, layoutId, titleStringId, true, true);
	}

	/**
	 * Show a message when the retweets-limit-count is reached.
	 * 
	 * @return true when the limit is reached.
	 */
	public static boolean checkRetweetLimit(Context context) {
		final Date retweetsLimitTime = AppPreferences.getRetweetsLimitTime(context);
		// The window lasts six minutes from the stored start time; outside it, retweets are not
		// limited.
		final boolean inLimitWindow = DateUtils.isWithin(retweetsLimitTime, Calendar.MINUTE, 6);

		if (!inLimitWindow) {
			return false;
		}

		boolean result = false;
		final long retweetsLimitCount = AppPreferences.getRetweetsLimitCount(context);

		// Ten or more recorded retweets inside the window block more. Example: ten recordRetweet
		// calls within six minutes make the next check show the toast and return true.
		if (10 <= retweetsLimitCount) {
			result = true;
		}

		if (result) {
			DialogUtils.showInfoToast(context, "You cannot retweet now. Please try again later.");
		}

		return result;
	}

	/**
	 * Record retweet actions by context.
	 */
	public static void recordRetweet(Context context) {
		final Date retweetsLimitTime = AppPreferences.getRetweetsLimitTime(context);
		final boolean inLimitWindow = DateUtils.isWithin(retweetsLimitTime, Calendar.MINUTE, 6);

		// Outside the window, a new one starts now with count 1; inside it, the count grows by one
		// and the window start does not move.
		if (!inLimitWindow) {
			AppPreferences.setRetweetsLimitTime(context, new Date());
			AppPreferences.setRetweetsLimitCount(context, 1L);
		} else {
			final long retweetsLimitCount = AppPreferences.getRetweetsLimitCount(context);
			AppPreferences.setRetweetsLimitCount(context, retweetsLimitCount + 1L);
		}
	}

	public static void setLikeButtonIcon(Activity activity, int likeButtonId, boolean isLiked) {
		final LikeIconType likeIconType = AppPreferences.getLikeIconType(activity);
		final ImageButton likeButton = (ImageButton) activity.findViewById(likeButtonId);
		// likeButtonId must name an ImageButton in the current layout, since the view is cast and
		// used without a null check.
		likeButton.setImageResource(isLiked ? likeIconType.onIconRes : likeIconType.offIconRes);
	}

	/**
	 * Change like icon to specified icon.<br>
	 * Display dialog when icon has changed successfully.
	 */
	public static boolean changeLikeIcon(Context context, String specifier) {
		// An unknown keyword returns false without touching preferences; a match is stored and a
		// notice is shown.
		final LikeIconType likeIconType = LikeIconType.findByKeyword(context, specifier);
		if (null == likeIconType) {
			return false;
		}

		AppPreferences.getLikeIconType(context);
		AppPreferences.setLikeIconType(context, likeIconType);
		AppPreferences.isPro(context);
		DialogUtils.showNotice(context, context.getString(R.string.changed_the_like_icon));
		return true;
	}

	/**
	 * Get the URL for the latest info.
	 */
	public static String getLatestInfoUrl(Context context) {
		// Premium editions get a "_ja" suffix before the ".txt" extension.
		final boolean isPro = EditionUtils.isPremium(context);
		return "https://updates.example/revision/latest-info" + //
				(isPro ? "_ja" : "") + ".txt";
	}

	/**
	 * Checks whether another mute can be added; shows a message when the limit is reached.
	 */
	public static boolean checkMuteLimit(Activity activity) {
		final DatabaseHelper databaseHelper = DatabaseHelper.getInstance(activity);
		final boolean isPro = EditionUtils.isPrimePackage((Context) activity);
		// The limit is 1500 mutes for the prime package and 100 otherwise, and true means there is
		// still room. Example: 100 stored mutes on the other package return false and show the
		// prime dialog.
		final int limit = isPro ? 1500 : 100;

		if (limit > databaseHelper.getMuteCount()) {
			return true;
		}

		if (isPro) {
			DialogUtils.showMessage(activity, activity.getString(R.string.reached_mute_limit));
		} else {
			EditionUtils.showPrimeDialog(activity, R.string.you_can_use_more_mute);
		}

		return false;
	}

	/**
	 * Shift to the image-fullscreen activity.
	 */
	public static void openImageViewer(Activity activity, String imageUrl, String[] mediaUrls, boolean isJumpToMode) {
		// A feature flag keyed by the enum constant's name switches to the older viewer, which
		// gets only the single image URL.
		final boolean oldImageViewer = PrefUtils.getBoolean(activity, AppPreferences.FeatureFlag.old_image_viewer.name());

		if (oldImageViewer) {
			ImageViewerLauncher.open(activity, AppPreferences.getLayoutImageViewerButtons(activity), imageUrl);
		} else {
			MediaLauncher.open(activity, imageUrl, mediaUrls, isJumpToMode);
		}
	}

	/**
	 * 指定されたアカウントのプロフィール画像 URL を取得します。
	 */
	public static String getAccountProfileImage(Context context, UserInfo accountData) {
		// "medium", also the default, maps to the bigger image, "low" to the small one, and any
		// other value to the original size.
		final String profileImage = PrefUtils.getString(context, "profile_image_on_timeline", "medium");
		return TextUtils.isEqual(ImageQuality.medium.name(), profileImage)
				? accountData.biggerProfileImageUrl
				: (TextUtils.isEqual(ImageQuality.low.name(), profileImage) ? accountData.profileImageUrl
						: accountData.originalProfileImageUrl);
	}

	/**
	 * Get the URL for profile-image of tweet.
	 */
	public static String getTweetProfileImage(Context context, TweetData tweetData) {
		// Same mapping as for the account image, applied to the tweet's icon fields.
		final String profileImage = PrefUtils.getString(context, "profile_image_on_timeline", "medium");
		return TextUtils.isEqual(ImageQuality.medium.name(), profileImage)
				? tweetData.biggerIcon
				: (TextUtils.isEqual(ImageQuality.low.name(), profileImage) ? tweetData.profileIcon
						: tweetData.originalIcon);
	}

	/**
	 * Does nothing.
	 */
	public static void doNothing(Activity activity, boolean enabled) {}

	/**
	 * Shows or hides the activity's indeterminate progress.
	 */
	public static void setProgressVisible(Activity activity, boolean visible) {
		activity.setProgressBarIndeterminateVisibility(visible);
	}

	/**
	 * Turns a throwable into a message and a dialog type and shows it through DialogUtils;
	 * building and showing both happen in create().
	 */
	public static class ErrorDialogBuilder {
		private Context context = null;
		private DialogType alertType = DialogType.Error;
		private ErrorLevel titleType = ErrorLevel.Error;
		private Throwable throwable = null;
		private ObjectMap extras = null;
		private String message = "";

		public ErrorDialogBuilder(Context context, DialogType alertType, ErrorLevel titleType, Throwable throwable,
				ObjectMap extras) {
			this.context = context;
			this.alertType = alertType;
			this.titleType = titleType;
			this.throwable = throwable;
			// Null extras become an empty map, so the getString lookups in buildMessage need no
			// null checks.
			this.extras = (extras == null ? new ObjectMap() : extras);
		}

		/**
		 * Sets the alert type; a toast type is kept once set.
		 */
		public void setAlertType(DialogType alertType) {
			// This keeps warnings, which start as toasts, from being raised to dialogs by the
			// error branches.
			if (DialogType.Toast == this.alertType) {
				return;
			}
			this.alertType = alertType;
		}

		private void buildMessage() {
			// Matching order: a known error code from TwitterErrorMessage; then, when the API
			// error message is empty, phrases in the exception message; then phrases in the API
			// message; then codes 226 and 261; and finally a generic Twitter error alert.
			if (this.throwable instanceof TwitterException) {
				TwitterException error = (TwitterException) this.throwable;
				String errorMessage = TextUtils.toSafeString(error.getErrorMessage());

				TwitterErrorMessage errorCode = TwitterErrorMessage.findByErrorCode(error.getErrorCode());
				if (errorCode != null) {
					setAlertType(errorCode.alertType, context.getString(errorCode.messageResId));
				} else if (TextUtils.isEmpty(errorMessage)) {
					String errorMessageJa = error.getMessage();
					if (TextUtils.isEmpty(errorMessageJa)) {
						// An exception with no message at all is reported as a connection failure.
						setAlertType(DialogType.Infomation, this.context.getString(R.string.error_connection_failed));
					} else if (errorMessageJa.contains("No authentication challenges found")) {
						setAlertType(DialogType.Infomation,
								this.context.getString(R.string.error_no_authentication_challenges_found));
					} else if (errorMessageJa.contains("authentication challenge is null")) {
						setAlertType(DialogType.Infomation,
								this.context.getString(R.string.error_no_authentication_challenges_found));
					} else if (errorMessageJa.contains("failed to connect")) {
						setAlertType(DialogType.Infomation, this.context.getString(R.string.error_connection_failed));
					} else if (errorMessageJa.contains("Unable to resolve")) {
						setAlertType(DialogType.Infomation, this.context.getString(R.string.error_connection_failed));
					} else if (errorMessageJa.contains("Not authorized")) { // The user's Tweets are protected.
						setAlertType(DialogType.Toast,
								this.context.getString(R.string.error_tweets_are_protected,
										this.extras.getString("screen_name", "???")));
					} else if (errorMessageJa.contains("Socket is closed")) {
						setAlertType(DialogType.Infomation, this.context.getString(R.string.error_socket_is_closed));
					} else if (errorMessageJa.toLowerCase(Locale.ENGLISH).contains("broken pipe")) {
						setAlertType(DialogType.Infomation, this.context.getString(R.string.error_broken_pipe));
					} else if (errorMessageJa.contains("but it has been refused")) {
						// A refused request reads as already tweeted when the extras mark the
						// action as a retweet, and as not allowed otherwise.
						if (extras.getString("action", "").equals("retweet")) {
							setAlertType(DialogType.Toast, this.context.getString(R.string.error_already_tweeted));
						} else {
							setAlertType(DialogType.Infomation, this.context.getString(R.string.error_not_allowed));
						}
					} else {
						setAlertType(DialogType.Infomation, this.context.getString(R.string.error_from_twitter, errorMessageJa));
					}
				} else if (errorMessage.contains("Could not find status")) {
					setAlertType(DialogType.Toast, this.context.getString(R.string.error_could_not_find_status));
				} else if (errorMessage.contains("This account is currently suspended")) {
					setAlertType(DialogType.Infomation, this.context.getString(R.string.error_account_is_suspended));
				} else if (errorMessage.contains("that page does not exist")) {
					setAlertType(DialogType.Infomation, this.context.getString(R.string.error_page_not_exist));
				} else if (errorMessage.contains("not authorized to see this status")) {
					// With a screen name in extras, a toast names the protected account; without
					// one, a general notice is shown.
					final String account = this.extras.getString("screen_name", null);
					if (TextUtils.isEmpty(account)) {
						setAlertType(DialogType.Infomation, this.context.getString(R.string.error_not_authorized_to_see_this_status));
					} else {
						setAlertType(DialogType.Toast, this.context.getString(R.string.error_account_is_protected, account));
					}
				} else if (errorMessage.contains("Not authorized")) { // The user's Tweets are protected.
					setAlertType(DialogType.Toast,
							this.context.getString(R.string.error_tweets_are_protected, this.extras.getString("screen_name", "???")));
				} else if (errorMessage.contains("Status is a duplicate")) {
					setAlertType(DialogType.Toast, this.context.getString(R.string.error_already_tweeted));
				} else if (errorMessage.contains("Rate limit exceeded")) {
					setAlertType(DialogType.Alert, this.context.getString(R.string.error_rate_limit_exceeded));
				} else if (errorMessage.contains("Connection reset by peer")) {
					setAlertType(DialogType.Alert, this.context.getString(R.string.error_connection_reset_by_peer));
				} else if (TwitterApiError.it_might_be_automated.code == error.getErrorCode()) {
					setAlertType(
							DialogType.Alert,
							this.context.getString(
									R.string.error_from_twitter,
									this.context.getString(R.string.please_check_the_latest_information, errorMessage)));
				} else if (TwitterApiError.application_cannot_perform_write_actions.code == error.getErrorCode()) {
					setAlertType(
							DialogType.Alert,
							this.context.getString(
									R.string.error_from_twitter,
									this.context.getString(R.string.please_check_the_latest_information, errorMessage)));
				} else {
					setAlertType(DialogType.Alert, this.context.getString(R.string.error_from_twitter, errorMessage));
				}
			} else {
				// Other throwables get a log-style message built from the title level, the
				// throwable and the optional "addition" extra, and the alert type stays as given.
				this.message = DialogUtils.buildLogMessage(this.context, this.titleType, this.throwable,
						this.extras.getString("addition", null));
			}
		}

		/**
		 * Raw customization method for alert message.
		 */
		public void setAlertType(DialogType alertType, String customMessage) {
			// The type change follows the toast rule, but the message is always replaced.
			setAlertType(alertType);
			this.message = customMessage;
		}

		/**
		 * Builds the message and shows the dialog.
		 */
		public AlertDialog create() {
			buildMessage();
			// buildMessage runs on every call, so each call to create builds and shows the dialog
			// again.
			return (AlertDialog) DialogUtils.showDialog(this.alertType, this.context, this.message, null);
		}
	}

	/**
	 * Numeric codes compared with TwitterException.getErrorCode().
	 */
	public static enum TwitterApiError {
		dm_already_sent(151),
		user_has_been_suspended(63),
		your_account_is_suspended(64),
		you_have_been_blocked(162),
		missing_or_invalid_parameter(195),
		already_retweeted(327),
		already_favorited(139),
		it_might_be_automated(226),
		application_cannot_perform_write_actions(261),
		could_not_authenticate_you(32);

		private TwitterApiError(int code) {
			this.code = code;
		}

		public final int code;
	}

	/**
	 * Maps some codes to a dialog type and message resource; codes without an entry here, such as
	 * 226, 261 and 139, fall through to the later checks in buildMessage.
	 */
	public static enum TwitterErrorMessage {
		dm_already_sent(TwitterApiError.dm_already_sent, DialogType.Infomation, R.string.error_dm_already_sent,
				"There was an error sending your message: Whoops! You already said that."),
		user_has_been_suspended(TwitterApiError.user_has_been_suspended, DialogType.Infomation,
				R.string.twitter_error_user_has_been_suspended, "User has been suspended."),
		your_account_is_suspended(TwitterApiError.your_account_is_suspended, DialogType.Infomation,
				R.string.twitter_error_your_account_is_suspended,
				"Your account is suspended and is not permitted to acces this feature."),
		you_have_been_blocked(TwitterApiError.you_have_been_blocked, DialogType.Infomation,
				R.string.twitter_error_you_have_been_blocked,
				"You have been blocked from following this account at the request of the user."),
		missing_or_invalid_parameter(TwitterApiError.missing_or_invalid_parameter, DialogType.Infomation,
				R.string.twitter_error_missing_or_invalid_url_parameter, "Missing or invalid url parameter."),
		could_not_authenticate_you(TwitterApiError.could_not_authenticate_you, DialogType.Infomation,
				R.string.twitter_error_could_not_authenticate_you, "Could not authenticate you."),
		already_retweeted(TwitterApiError.already_retweeted, DialogType.Infomation,
				R.string.twitter_error_already_retweeted, "You have already retweeted this tweet.");

		private TwitterErrorMessage(TwitterApiError code, DialogType alertType, int messageResId, String fallbackMessage) {
			this.errorCode = code;
			this.alertType = alertType;
			this.messageResId = messageResId;
			this.fallbackMessage = fallbackMessage;
		}

		public final TwitterApiError errorCode;
		public final DialogType alertType;
		public final int messageResId;
		public final String fallbackMessage;

		public static TwitterErrorMessage findByErrorCode(int errorCode) {
			for (TwitterErrorMessage errorMessage : values()) {
				// A linear scan over the constants in which the first match wins, and null means
				// there is no entry.
				if (errorMessage.errorCode.code == errorCode) {
					return errorMessage;
				}
			}

			return null;
		}
	}

	/**
	 * The constructor installs the ListView listener at once; the read-more listener can be set
	 * later because it is read on each click.
	 */
	public static class TimelineClickHandler {
		private ReadMoreListener clickListener;

		public final String screenName;
		public final Activity activity;
		public final View view;
		public final ListView listView;

		public TimelineClickHandler(String screenName, Activity activity, View view, ListView listView) {
			this.screenName = screenName;
			this.activity = activity;
			this.view = view;
			this.listView = listView;

			setupItemClickListener();
		}

		public void setClickListener(ReadMoreListener clickListener) {
			this.clickListener = clickListener;
		}

		/**
		 * Set the click-listener to ListView.
		 */
		public void setupItemClickListener() {
			this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					final ListView listView = (ListView) parent;

					final int realPosition = position - 1; // Skip the header row.
					// The adapter holds StatusCache keys; a key that resolves to no tweet is
					// ignored.
					final String itemKey = (String) AppUtils.getAdapter(listView).getItem(realPosition);
					final TweetData tweetData = StatusCache.getSafe(activity, itemKey);
					if (tweetData == null) {
						return;
					}

					// Read-more rows are recognised by the type name framed with colons inside the
					// key, and this check runs before the type checks below.
					if (itemKey.contains(":" + TweetType.read_more.name() + ":")) {
						// When UpdateTweetTask.setViewFlag returns false, the click is dropped and
						// the listener is not called.
						if (!UpdateTweetTask.setViewFlag(view, true)) {
							return;
						}

						if (clickListener != null) {
							clickListener.onReadMoreClick(view, realPosition, id);
						}
					} else if (TweetType.status == tweetData.getType()) {
						// Statuses open in the other app or in ItemDetailActivity with request
						// code 6, which receives the cache key rather than the tweet.
						if (PostClient.twitter_app == AppPreferences.getShowTweetDetailOn(activity)) {
							TwitterUtils.openStatus(activity, tweetData.getScreenName(), tweetData.getStatusId());
						} else {
							final Intent intent = new Intent(activity, ItemDetailActivity.class);
							intent.putExtra("tweet_data", itemKey);
							activity.startActivityForResult(intent, 6);
						}
					} else if (TweetType.user == tweetData.getType()) {
						// A user row for the handler's own screen name does nothing; any other
						// user opens SubActivity.
						if (!screenName.equals(tweetData.getScreenName())) {
							final Intent intent = new Intent(activity, SubActivity.class);
							intent.putExtra("screen_name", tweetData.getScreenName());
							activity.startActivity(intent);
						}
					}
				}
			});
		}
	}

	/**
	 * Receives the clicked view, the position with the header already subtracted, and the row id
	 * of a read-more click.
	 */
	public static interface ReadMoreListener {
		public void onReadMoreClick(View view, int position, long id);
	}

	/**
	 * Twitter-API のレートリミット情報を取得するタスクです。
	 */
	public static class RateLimitTask extends CompatAsyncTask {
		/**
		 * error is set by the background step when the request fails and is checked first when the
		 * result is shown.
		 */
		private Exception error;
		private ProgressDialog progressDialog;
		private Twitter twitter = null;
		private Map<String, RateLimitStatus> rateLimitStatuses = null;
		private Context context;

		@Override
		protected Object doInBackground(Object[] params) {
			// The Boolean returned here is what onPostExecute passes on to showRateLimit.
			return fetchRateLimit();
		}

		@Override
		protected void onPostExecute(Object result) {
			showRateLimit((Boolean) result);
		}

		public RateLimitTask(Context context, Twitter twitter) {
			this.context = context;
			this.twitter = twitter;
		}

		@Override
		protected void onPreExecute() {
			// The progress dialog opens before the request and is dismissed first thing in
			// showRateLimit, whether the request failed or not.
			this.progressDialog = DialogUtils.showProgress(this.context, this.context.getString(R.string.info_connecting));
		}

		protected Boolean fetchRateLimit(Void... params) {
			try {
				this.rateLimitStatuses = this.twitter.getRateLimitStatus();
			} catch (Exception e) {
				this.error = e;
				e.printStackTrace();
				return false;
			}

			return true;
		}

		protected void showRateLimit(Boolean isSuccessful) {
			DialogUtils.dismiss(this.progressDialog);

			if (this.error != null) {
				DialogUtils.showError(this.context, this.error, null);
				return;
			}

			if (!isSuccessful) {
				return;
			}

			// Endpoints with their full allowance left are skipped; the rest are grouped by
			// remaining calls in a TreeMap, so the lowest remaining counts come first and equal
			// counts share one entry. Example: remaining 3 and 10 list the 3 line first.
			final TreeMap<Integer, String> tree = new TreeMap<Integer, String>();
			final String seconds = this.context.getString(R.string.label_rate_second);
			for (Map.Entry<String, RateLimitStatus> map : this.rateLimitStatuses.entrySet()) {
				final RateLimitStatus rateLimit = map.getValue();
				if (rateLimit.getRemaining() == rateLimit.getLimit()) {
					continue;
				}
				// Each line starts with CR LF, and substring(2) later drops the first pair so the
				// text does not begin with a blank line.
				String limit = String.format("\r\n" + this.context.getString(R.string.format_limit), //
						map.getKey(), rateLimit.getRemaining(), rateLimit.getLimit(), rateLimit.getSecondsUntilReset(), seconds);
				final String previous = tree.get(rateLimit.getRemaining());
				tree.put(rateLimit.getRemaining(), previous == null ? limit : previous + limit);
			}

			final StringBuilder sb = new StringBuilder();
			for (Map.Entry<Integer, String> map : tree.entrySet()) {
				sb.append(map.getValue());
			}

			final String description = sb.toString();
			final String message;
			// When every endpoint still has its full allowance, the fixed all-good text is shown.
			if (TextUtils.isEmpty(description)) {
				message = "All statuses are good.";
			} else {
				// replaceAll reads each path as a regular expression; these paths use no special
				// characters, so each occurrence anywhere in the text is swapped for its readable
				// label.
				final String parsedDescription = description.substring(2) //
						.replaceAll("/account/verify_credentials",
								context.getString(R.string.label_rate_account_verify_credentials)) //
						.replaceAll("/application/rate_limit_status",
								context.getString(R.string.label_rate_application_rate_limit_status)) //
						.replaceAll("/statuses/mentions_timeline", context.getString(R.string.label_rate_statuses_mentions_timeline)) //
						.replaceAll("/statuses/home_timeline", context.getString(R.string.label_rate_statuses_home_timeline)) //
						.replaceAll("/statuses/user_timeline", context.getString(R.string.label_rate_statuses_user_timeline)) //
						.replaceAll("/statuses/retweets_of_me", context.getString(R.string.label_rate_statuses_retweets_of_me)) //
						.replaceAll("/direct_messages", context.getString(R.string.label_rate_direct_messages)) //
						.replaceAll("/friends/ids", context.getString(R.string.label_rate_friends_ids)) //
						.replaceAll("/friendships/show", context.getString(R.string.label_rate_friendships_show)) //
						.replaceAll("/users/show/:id", context.getString(R.string.label_rate_users_show_id)) //
						.replaceAll("/users/lookup", context.getString(R.string.label_rate_users_lookup)) //
						.replaceAll("/lists/list", context.getString(R.string.label_rate_lists_list)) //
						.replaceAll("/favorites/list", context.getString(R.string.label_rate_favorites_list));
				message = context.getString(R.string.label_limit) + "\r\n\r\n" + parsedDescription;
			}

			DialogUtils.showMessage(this.context, message);
		}
	}
}
