/*
 * Keeps the signed-in account in a static cache and builds the tab lists for an account's timeline
 * screen. getAccount loads the account by the screen name saved in preferences and caches it
 * through setAccount. requireAccount and findAccount reuse that lookup but differ in how failure
 * is reported. createTimelineTabs fills three caller-supplied containers with fixed system tabs,
 * then hands them to addUserLists, which appends the user's lists. The file also holds small
 * preference helpers for keywords, screen-name masking, theme choice and process-wide TLS
 * settings.
 */
package net.galnoren.android.tweecha2.edition;

import android.app.Activity;
import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import net.galnoren.android.common.AppUtils;
import net.galnoren.android.common.DialogUtils;
import net.galnoren.android.common.PrefUtils;
import net.galnoren.android.model.ListPosition;
import net.galnoren.android.model.TwitterList;
import net.galnoren.android.model.TwitterSession;
import net.galnoren.android.model.TwitterUtils;
import net.galnoren.android.model.UserInfo;
import net.galnoren.android.tweecha.lite.R;
import net.galnoren.android.tweecha2.ImageViewPagerActivity;
import net.galnoren.android.tweecha2.activity.OAuthActivity;
import net.galnoren.android.tweecha2.database2.DatabaseHelper;
import net.galnoren.text.TextUtils;

import twitter4j.PagableResponseList;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.UserList;

public final class AccountHelper {

    /**
     * Process-wide cache shared by every method below; it is set only through setAccount and
     * cleared by resetAccount.
     */
    private static UserInfo account;

    public static void setAccount(Context context, UserInfo account) {
        // TweetHelper is initialised with the account before the cache is filled, so the cache
        // never holds an account that TweetHelper has not been set up for.
        TweetHelper.initAccount(context, account);
        AccountHelper.account = account;
    }

    /**
     * A lookup returns the cached account if there is one; otherwise it loads the accounts
     * matching the last saved screen name. It returns null when no name is saved or when the
     * database yields zero or several matches.
     */
    public static UserInfo getAccount(Context context) throws IOException, ClassNotFoundException {
        if (account != null) {
            return account;
        }
        final String lastScreenName = AppPreferences.getScreenName(context);
        if (!TextUtils.isEmpty(lastScreenName)) {
            final List<UserInfo> accounts = new ArrayList<UserInfo>();
            DatabaseHelper.getInstance(context).loadAccounts(lastScreenName, accounts);
            // The account is accepted only when the name matches exactly one stored account; a
            // duplicate leaves the cache empty.
            if (1 == accounts.size()) {
                setAccount(context, accounts.get(0));
            }
        }
        return account;
    }

    /**
     * Clearing the cache first makes the next lookup go back to preferences and the database, for
     * example after the saved screen name has changed.
     */
    public static UserInfo resetAccount(Context context) throws IOException, ClassNotFoundException {
        account = null;
        return getAccount(context);
    }

    /**
     * Same lookup as getAccount, but a missing screen name or a match count other than one throws
     * IllegalStateException instead of returning null.
     */
    public static UserInfo requireAccount(Context context) {
        if (account != null) {
            return account;
        }
        final String lastScreenName = AppPreferences.getScreenName(context);
        if (TextUtils.isEmpty(lastScreenName)) {
            throw new IllegalStateException("screenName is not defined.");
        }
        final List<UserInfo> accounts = new ArrayList<UserInfo>();
        DatabaseHelper.getInstance(context).loadAccounts(lastScreenName, accounts);
        if (1 == accounts.size()) {
            setAccount(context, accounts.get(0));
        } else {
            throw new IllegalStateException("Account size error: " + String.valueOf(accounts.size()));
        }
        return account;
    }

    /**
     * Turns the checked exceptions of getAccount into an error dialog, so callers only have to
     * deal with a null result.
     */
    public static UserInfo findAccount(Context context) {
        try {
            return getAccount(context);
        } catch (IOException e) {
            DialogUtils.showErrorAlert(context, e, null);
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            DialogUtils.showErrorAlert(context, e, null);
            e.printStackTrace();
        }
        return null;
    }

    public static TwitterSession getAccountSettings(Context context) {
        return TweetHelper.loadTwitterInfo(context);
    }

    public static String getDateTimeFormat(Context context) {
        return context.getText(R.string.format_datetime).toString();
    }

    /**
     * Entries are joined with the separator "<><>", so ["a","b"] is stored as "a<><>b"; an entry
     * that itself contains the separator comes back split into two on load.
     */
    public static void saveStaticKeywords(Context context, List<String> keywords) {
        String[] array = keywords.toArray(new String[0]);
        String value = TextUtils.joinWithSeparator(array, "<><>");
        PrefUtils.putString(context, "static_keywords", value);
    }

    public static List<String> loadStaticKeywords(Context context) {
        // With nothing stored, "" splits into a one-element list holding an empty string. Trailing
        // empty entries are dropped by split: "a<><>" loads as ["a"].
        String array = PrefUtils.getString(context, "static_keywords", "");
        String[] values = array.split("<><>");
        // Arrays.asList returns a fixed-size list, so calling add or remove on the result throws
        // UnsupportedOperationException.
        return Arrays.asList(values);
    }

    /**
     * Overwrites whatever keywords are stored with four fixed entries; createTimelineTabs calls
     * this on every build.
     */
    public static void resetStaticKeywords(Context context) {
        List<String> keywords = new ArrayList<String>();
        keywords.add("example_dev");
        keywords.add("example_user");
        keywords.add("tweecha");
        keywords.add("#tweecha");
        saveStaticKeywords(context, keywords);
    }

    /**
     * This method appends one tab per Twitter list owned by or subscribed to by screenName, adding
     * each to positions, tabMap, tabKeyList and tabExtraList. When setting is true, it first tries
     * the per-account list cache in preferences and writes fresh results back to it.
     */
    public static void addUserLists(final Context context, List<ListPosition> positions, Boolean setting, String screenName, ArrayList<String> tabKeyList, HashMap<String, ListPosition> tabMap, List<ListPosition> tabExtraList) {
        final Twitter twitter = TweetHelper.loadTwitterInfo(context).getTwitter();
        // This early return happens before the try block, so unlike every other exit it adds no
        // trailing null to tabExtraList.
        if (twitter == null) {
            return;
        }
        try {
            List<TwitterList> tmpList = null;
            UserInfo account = null;
            if (setting) {
                try {
                    account = getAccount(context);
                } catch (Exception e) {
                    DialogUtils.showErrorAlert(context, e, null);
                    // This return is inside the try, so the finally block still appends the
                    // trailing null.
                    return;
                }
                tmpList = AppPreferences.getTwitterLists(context, account.getId(), true);
                // cached lists without an owner id are fetched again
                if (tmpList != null && 0 < tmpList.size() && 0L == tmpList.get(0).ownerId) {
                    tmpList = null;
                }
            }
            if (tmpList == null) {
                tmpList = new ArrayList<TwitterList>();
                // Only the first page is requested: cursor -1 with a page size of 1000. The
                // subscribed lists are then appended to the same response list, so owned lists
                // come before subscribed ones.
                PagableResponseList<UserList> listsOwnerships = twitter.getUserListsOwnerships(screenName, 1000, -1L);
                listsOwnerships.addAll(twitter.getUserListSubscriptions(screenName, 1000, -1L));
                for (UserList list : listsOwnerships) {
                    tmpList.add(new TwitterList(list));
                }
                // Lists fetched while setting is false are used for this build only and are not
                // cached.
                if (setting) {
                    AppPreferences.setTwitterLists(context, account.getId(), tmpList);
                }
            }
            if (true) {
                final String key = Category._category_lists.name();
                final String name = context.getString(R.string.label_category_lists);
                // A lists category header goes into tabExtraList ahead of the list entries. If the
                // fetch throws, the header has already been added and no list entries follow it.
                tabExtraList.add(new ListPosition(screenName, key, name));
            }
            for (TwitterList l : tmpList) {
                // A list with listId 42 gets the key "@lists:42". This key is shared by tabMap,
                // tabKeyList and the ListPosition itself.
                final String key = "@lists:" + Long.toString(l.listId);
                final String name = l.name;
                final String description = context.getString(R.string.twitter_lists) + ":" + l.name;
                final ListPosition position = new ListPosition(context, screenName, key, name, R.drawable.btn_lists2, 1L, description, l, null);
                positions.add(position);
                tabMap.put(position.getKey(), position);
                tabKeyList.add(position.getKey());
                tabExtraList.add(position);
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
            throw e;
        } catch (TwitterException e) {
            TweetHelper.showErrorDialog(context, e, null);
            e.printStackTrace();
        } finally {
            // Every path through the try ends tabExtraList with a null entry after the list tabs.
            tabExtraList.add(null);
        }
    }

    /**
     * This method returns the ordered tab list and appends to the caller's containers without
     * clearing them. Calling it twice on the same containers duplicates the entries in tabKeyList
     * and tabExtraList, and later puts replace earlier ones in tabMap. With setting true the tabs
     * follow the column preferences. With setting false, most optional tabs are always included.
     */
    public static List<ListPosition> createTimelineTabs(Context context, Boolean setting, String screenName, ArrayList<String> tabKeyList, HashMap<String, ListPosition> tabMap, List<ListPosition> tabExtraList) {
        final AppPreferences.LikeIconType likeIconType = AppPreferences.getLikeIconType(context);

        // The stored keyword list is reset each time the tabs are built.
        resetStaticKeywords(context);

        final List<ListPosition> positions = new ArrayList<ListPosition>();

        // Each system tab is built once here and then shared between positions and tabExtraList,
        // so both lists refer to the same objects.
        final ListPosition timelinePosition = new ListPosition(context, screenName, "sys:timeline", context.getString(R.string.twitter_timeline), R.drawable.btn_home, 1L);
        final ListPosition mentionsPosition = new ListPosition(context, screenName, "sys:mentions", context.getString(R.string.twitter_mentions), R.drawable.btn_text_atmark, 1L);
        final ListPosition tweetsPosition = new ListPosition(context, screenName, "sys:tweets", context.getString(R.string.twitter_tweets), R.drawable.social_chat, 1L);
        final ListPosition tweetsAndRepliesPosition = new ListPosition(context, screenName, "sys:tweets_and_replies", context.getString(R.string.twitter_tweets_and_replies), R.drawable.social_chat, 1L);
        final ListPosition quotedTweetsPosition = new ListPosition(context, screenName, "sys:quoted_tweets", context.getString(R.string.quoted_tweets), R.drawable.retweet, 1L);
        final ListPosition tweetsWithImagesPosition = new ListPosition(context, screenName, "sys:tweets_with_images", context.getString(R.string.twitter_tweets_with_images), R.drawable.perm_group_wallpaper, 1L);
        final ListPosition followingPosition = new ListPosition(context, screenName, "sys:following", context.getString(R.string.twitter_following), R.drawable.social_forward, 1L);
        final ListPosition followersPosition = new ListPosition(context, screenName, "sys:followers", context.getString(R.string.twitter_followers), R.drawable.social_reply, 1L);
        final ListPosition retweetedPosition = new ListPosition(context, screenName, "sys:who_retweeted", context.getString(R.string.twitter_who_retweeted), R.drawable.retweet, 1L);
        final ListPosition retweetedByMePosition = new ListPosition(context, screenName, "sys:retweets_by_me_and_rt", context.getString(R.string.label_retweeted_by_me_and_rt), R.drawable.retweet, 1L);
        final ListPosition retweetsPosition = new ListPosition(context, screenName, "sys:retweets_of_me", context.getString(R.string.twitter_retweets_of_me), R.drawable.retweet, 1L);
        final ListPosition profilePosition = new ListPosition(null, screenName, "sys:profile", TwitterUtils.toMention(screenName), 0, 0L);
        final ListPosition searchPosition = new ListPosition(null, screenName, "sys:search", context.getString(R.string.label_search), R.drawable.btn_search, 0L);
        final ListPosition trendsPosition = new ListPosition(null, screenName, "sys:trends", context.getString(R.string.label_trends), R.drawable.ic_media_route_on_2_holo_dark, 0L);
        final ListPosition favoritesPosition = new ListPosition(null, screenName, "sys:favorites", context.getString(R.string.twitter_favorites), likeIconType.offIconRes, 0L);
        final ListPosition bookmarksPosition = new ListPosition(null, screenName, "sys:bookmarks", context.getString(R.string.bookmarks), R.mipmap.bookmark_100px, 0L);
        // Tab order with setting true is: trends (if enabled), search, images, profile, menu,
        // timeline, mentions, then tweets and tweets-and-replies if enabled. With setting false it
        // is: images, profile, optional tweets and tweets-and-replies, then mentions.
        if (true) {
            if (setting && AppPreferences.isColumnTrends(context)) {
                positions.add(trendsPosition);
            }
            if (setting) {
                positions.add(searchPosition);
            }
            if (true) {
                positions.add(tweetsWithImagesPosition);
            }
            if (true) {
                positions.add(profilePosition);
            }
            if (setting) {
                positions.add(new ListPosition(screenName, "sys:menu", context.getString(R.string.label_menu)));
            }
            if (setting) {
                positions.add(timelinePosition);
            }
            // tweets and replies
            if (setting) {
                positions.add(mentionsPosition);
                if (AppPreferences.isColumnTweets(context)) {
                    positions.add(tweetsPosition);
                }
                if (AppPreferences.isColumnTweetsAndReplies(context)) {
                    positions.add(tweetsAndRepliesPosition);
                }
            } else {
                if (AppPreferences.isColumnTweets(context)) {
                    positions.add(tweetsPosition);
                }
                if (AppPreferences.isColumnTweetsAndReplies(context)) {
                    positions.add(tweetsAndRepliesPosition);
                }
                positions.add(mentionsPosition);
            }
            // retweets
            if (setting && AppPreferences.isColumnQuotedTweets(context) || !setting) {
                positions.add(quotedTweetsPosition);
            }
            if (setting && AppPreferences.isColumnWhoRetweeted(context) || !setting) {
                positions.add(retweetedPosition);
            }
            if (setting && AppPreferences.isColumnRetweetedByMeAndRt(context) || !setting) {
                positions.add(retweetedByMePosition);
            }
            if (setting && AppPreferences.isColumnFavorites(context) || !setting) {
                positions.add(favoritesPosition);
            }
            // users
            positions.add(followingPosition);
            positions.add(followersPosition);
            // Retweets-of-me appears only when setting is true and its column is enabled; it is
            // never shown otherwise.
            if (setting && AppPreferences.isColumnRetweets(context)) {
                positions.add(retweetsPosition);
            }
            // Only the tabs in positions are registered in tabMap and tabKeyList. The category
            // headers and bookmarks below go only into tabExtraList.
            for (ListPosition position : positions) {
                tabMap.put(position.getKey(), position);
                tabKeyList.add(position.getKey());
            }
        }
        if (true) {
            // tabExtraList is the grouped listing: profile, then headers built from Category
            // names, each followed by the tabs of its group. Bookmarks appear only here.
            tabExtraList.add(profilePosition);
            if (true) {
                final String key = Category._category_main.name();
                final String name = context.getString(R.string.label_category_main);
                tabExtraList.add(new ListPosition(screenName, key, name));
            }
            if (setting) {
                tabExtraList.add(timelinePosition);
            }
            if (setting) {
                tabExtraList.add(mentionsPosition);
            }
            if (AppPreferences.isColumnTweets(context)) {
                tabExtraList.add(tweetsPosition);
            }
            if (AppPreferences.isColumnTweetsAndReplies(context)) {
                tabExtraList.add(tweetsAndRepliesPosition);
            }
            if (setting && AppPreferences.isColumnFavorites(context) || !setting) {
                tabExtraList.add(favoritesPosition);
            }
            if (setting) {
                tabExtraList.add(bookmarksPosition);
            }
            if (setting) {
                final String key = Category._category_utils.name();
                final String name = context.getString(R.string.label_category_utils);
                tabExtraList.add(new ListPosition(screenName, key, name));
            }
            if (setting) {
                tabExtraList.add(searchPosition);
            }
            if (setting && AppPreferences.isColumnTrends(context)) {
                tabExtraList.add(trendsPosition);
            }
            if (true) {
                tabExtraList.add(tweetsWithImagesPosition);
            }
            if (true) {
                final String key = Category._category_users.name();
                final String name = context.getString(R.string.label_category_users);
                tabExtraList.add(new ListPosition(screenName, key, name));
            }
            tabExtraList.add(followingPosition);
            tabExtraList.add(followersPosition);
            if (true) {
                final String key = Category._category_retweets.name();
                final String name = context.getString(R.string.label_category_retweets);
                tabExtraList.add(new ListPosition(screenName, key, name));
            }
            if (setting && AppPreferences.isColumnQuotedTweets(context) || !setting) {
                tabExtraList.add(quotedTweetsPosition);
            }
            if (setting && AppPreferences.isColumnWhoRetweeted(context) || !setting) {
                tabExtraList.add(retweetedPosition);
            }
            if (setting && AppPreferences.isColumnRetweetedByMeAndRt(context) || !setting) {
                tabExtraList.add(retweetedByMePosition);
            }
            if (setting && AppPreferences.isColumnRetweets(context)) {
                tabExtraList.add(retweetsPosition);
            }
        }
        // The list tabs come last, after all system tabs, in positions, tabKeyList and
        // tabExtraList.
        addUserLists(context, positions, setting, screenName, tabKeyList, tabMap, tabExtraList);
        return positions;
    }

    /**
     * The account's stored access token and secret are passed back to
     * OAuthActivity.updateUserAccount, with Boolean.FALSE as the second argument.
     */
    public static UserInfo reauthorize(Context context, UserInfo account) throws TwitterException {
        return OAuthActivity.updateUserAccount(context, Boolean.FALSE, account, account.getAccessToken(), account.getAccessTokenSecret());
    }

    /**
     * A cached or stored account is reauthorised. Otherwise tokens saved in preferences are used,
     * and null is returned when either of them is empty.
     */
    public static UserInfo loginAccount(Context context) throws TwitterException, IOException, ClassNotFoundException {
        final UserInfo account = getAccount(context);
        if (account != null) {
            // reauthorize
            return reauthorize(context, account);
        } else {
            final String accessToken = AppPreferences.getAccessToken(context);
            final String accessTokenSecret = AppPreferences.getAccessTokenSecret(context);

            if (TextUtils.isEmpty(accessToken) || TextUtils.isEmpty(accessTokenSecret)) {
                return null;
            }
            return OAuthActivity.updateUserAccount(context, Boolean.FALSE, null, accessToken, accessTokenSecret);
        }
    }

    /**
     * The preference "screen_name_at_title" selects the output: "visible" or no value returns the
     * name unchanged, "masked" hides the middle, and any other value gives an empty string.
     */
    public static String maskScreenName(Context context, String screenName) {
        String masked = PrefUtils.getString(context, "screen_name_at_title", "visible");
        if (!"visible".equals(masked)) {
            if ("masked".equals(masked)) {
                final int length = screenName.length();
                // The first and last characters are kept and the middle is starred: "alice"
                // (length 5) becomes "a***e". A two-character name like "ab" gets zero stars and
                // comes back unchanged, as does any name shorter than 2.
                masked = length < 2 ? screenName : screenName.substring(0, 1) + TextUtils.repeat("*", length - 2) + screenName.substring(length - 1);
            } else {
                // hidden
                masked = "";
            }
        } else {
            // visible
            masked = screenName;
        }
        return masked;
    }

    public static void applyTheme(Activity activity) {
        // The image viewer always gets its fixed dark style; every other activity gets the light
        // or dark theme picked by AppUtils.
        if (activity instanceof ImageViewPagerActivity) {
            activity.setTheme(R.style.AppTheme_ImageViewer_Dark);
        } else {
            AppUtils.applyTheme(activity, R.style.Theme_Light, R.style.Theme_Dark);
        }
    }

    /**
     * These are JVM-wide system properties, so they apply to the whole process rather than to one
     * connection.
     */
    public static void configureTls() {
        System.setProperty("https.cipherSuites", "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA,TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA");
        System.setProperty("https.protocols", "TLSv1.2");
    }

    /**
     * The constants' name() values serve as the keys of header entries in tabExtraList.
     */
    public enum Category {
        _category_,
        _category_main,
        _category_utils,
        _category_messages,
        _category_users,
        _category_retweets,
        _category_lists,
    }
}
