/*
 * Reads and writes the app's saved settings and account data as typed values. Each static accessor
 * maps one string key onto PrefUtils and supplies a default for when nothing is stored. Many
 * getters combine a stored flag with a gate. The gate is either a master switch (mute settings,
 * acceleration, stream notifications, color settings) or the subscription check in isPro, which
 * forces a feature on or off for non-subscribers. Enum-valued settings are saved by constant name
 * and turned back into constants, mostly through parse helpers that fall back to a fixed constant.
 * Two settings pack small collections into one string: per-user list data joined with a separator,
 * and favorite users kept as bracketed entries that are checked and edited by substring.
 */
package net.galnoren.android.tweecha2.edition;

import android.content.Context;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import net.galnoren.android.common.PrefUtils;
import net.galnoren.android.media.ImageLoadTask.DisplayMode;
import net.galnoren.android.model.TwitterList;
import net.galnoren.android.tweecha.lite.R;
import net.galnoren.android.tweecha2.edition.ThemeHelper.ThemeColor;
import net.galnoren.android.tweecha2.edition.TweetHelper.QuoteStyle;
import net.galnoren.text.DateUtils;
import net.galnoren.text.TextUtils;

/**
 * Holds no fields, so every call goes back to the preference store and sees the latest write. The
 * Context argument is only passed on to the store and to helper checks.
 */
public final class AppPreferences {

    public static long getUserId(Context context) {
        // Passes 0 as the default; setUserId writes the same key with putLong, so the two must
        // keep matching key names and types.
        return PrefUtils.getLong(context, "user_id", 0l);
    }

    public static void setUserId(Context context, long accountId) {
        PrefUtils.putLong(context, "user_id", accountId);
    }

    /**
     * アカウント情報の取得
     */
    public static String getScreenName(Context context) {
        return PrefUtils.getString(context, "screen_name", "");
    }

    /**
     * アカウント情報の設定
     */
    public static void setScreenName(Context context, String value) {
        PrefUtils.putString(context, "screen_name", value);
    }

    /**
     * アクセストークンの取得
     */
    public static String getAccessToken(Context context) {
        // Unlike the screen name and photo URI, which default to an empty string, the token and
        // its secret default to null, so an unset credential reaches callers as null.
        return PrefUtils.getString(context, "access_token", null);
    }

    /**
     * アクセストークンの設定
     */
    public static void setAccessToken(Context context, String value) {
        PrefUtils.putString(context, "access_token", value);
    }

    /**
     * アクセストークン・シークレットの取得
     */
    public static String getAccessTokenSecret(Context context) {
        return PrefUtils.getString(context, "access_token_secret", null);
    }

    /**
     * アクセストークン・シークレットの設定
     */
    public static void setAccessTokenSecret(Context context, String value) {
        PrefUtils.putString(context, "access_token_secret", value);
    }

    /**
     * 画像URIの取得
     */
    public static String getPhotoUri(Context context) {
        return PrefUtils.getString(context, "photo_uri", "");
    }

    /**
     * 画像URIの設定
     */
    public static void setPhotoUri(Context context, String value) {
        PrefUtils.putString(context, "photo_uri", value);
    }

    /**
     * 「デフォルトで開く画面」の取得
     */
    public static String getDefaultView(Context context) {
        return PrefUtils.getString(context, "default_view", "sys:timeline");
    }

    /**
     * 「スパム報告とブロック」の取得
     */
    public static boolean isBlockAndReportForSpam(Context context) {
        return PrefUtils.getBoolean(context, "block_and_report_for_spam", true);
    }


    public static boolean isAutoRefreshOnStartup(Context context) {
        return PrefUtils.getBoolean(context, "auto_refresh_on_startup", false);
    }

    public static boolean isDetailViewCloseAfterAction(Context context) {
        return PrefUtils.getBoolean(context, "detail_view_close_after_action", true);
    }

    public static String getTitleBackgroundColor(Context context) {
        // The color is returned as the stored string; this class does not check that it is a valid
        // color, so parsing and any failure on bad input happen where the caller uses it.
        return PrefUtils.getString(context, "title_background_color", "#057ED0");
    }

    public static boolean isTransparentBackgroundOfButtons(Context context) {
        return PrefUtils.getBoolean(context, "transparent_background_of_buttons", true);
    }

    public static boolean isShowMyIconToTheRightOnConversation(Context context) {
        return PrefUtils.getBoolean(context, "show_my_icon_to_the_right_on_conversation", true);
    }

    public static boolean isScrollPositionShowOnColumnTitle(Context context) {
        return PrefUtils.getBoolean(context, "scroll_position_show_on_column_title", true);
    }

    public static boolean isScrollPositionShowInColumnMenu(Context context) {
        return PrefUtils.getBoolean(context, "scroll_position_show_in_column_menu", true);
    }

    public static String getBackgroundColorToMe(Context context) {
        // These background settings hold color names rather than color values and are returned
        // unvalidated; each of the four uses its own default name.
        return PrefUtils.getString(context, "background_color_to_me", "skyblue");
    }

    public static String getBackgroundColorOfMe(Context context) {
        return PrefUtils.getString(context, "background_color_of_me", "red2");
    }

    public static String getBackgroundColorOfRetweets(Context context) {
        return PrefUtils.getString(context, "background_color_of_retweets", "gray2");
    }

    public static String getBackgroundColorOfQuotedTweets(Context context) {
        return PrefUtils.getString(context, "background_color_of_quoted_tweets", "blue2");
    }

    public static QuoteStyle getQuoteStyle(Context context) {
        // The setting is stored by constant name with the name of link_to_tweet as default, and
        // converting the string back into a constant is left to QuoteStyle.parseQuoteStyle.
        return QuoteStyle.parseQuoteStyle(PrefUtils.getString(context, "quote_style", QuoteStyle.link_to_tweet.name()));
    }

    public static boolean isUseTwitlonger(Context context) {
        return PrefUtils.getBoolean(context, "use_twitlonger", true);
    }

    public static PostClient getPostTweetOn(Context context) {
        // PostClient.parse maps a missing or unknown name to tweecha_app, so this setting and the
        // detail-screen one below resolve to tweecha_app unless another constant name was saved.
        return PostClient.parse(PrefUtils.getString(context, "post_tweet_on", PostClient.tweecha_app.name()));
    }

    public static PostClient getShowTweetDetailOn(Context context) {
        return PostClient.parse(PrefUtils.getString(context, "show_tweet_detail_on", PostClient.tweecha_app.name()));
    }

    public static boolean isConfirmationRetweet(Context context) {
        return PrefUtils.getBoolean(context, "confirmation_retweet", true);
    }

    public static boolean isConfirmationFavorite(Context context) {
        return PrefUtils.getBoolean(context, "confirmation_favorite", true);
    }

    public static boolean isConfirmOnExit(Context context) {
        return PrefUtils.getBoolean(context, "confirm_on_exit", false);
    }

    public static boolean isShowMentionsButton(Context context) {
        return PrefUtils.getBoolean(context, "show_mentions_button", true);
    }

    public static boolean isShowListButton(Context context) {
        return PrefUtils.getBoolean(context, "show_list_button", true);
    }

    public static boolean isShowRefreshButton(Context context) {
        return PrefUtils.getBoolean(context, "show_refresh_button", false);
    }

    public static boolean isShowsMenuButtonOnDetailScreen(Context context) {
        return PrefUtils.getBoolean(context, "shows_menu_button_on_detail_screen", true);
    }

    public static boolean isKeywordSearchNow(Context context) {
        return PrefUtils.getBoolean(context, "keyword_search_now", true);
    }

    public static boolean isNotification(Context context) {
        return PrefUtils.getBoolean(context, "notification", true);
    }

    public static boolean isDisplayOriginalInReply(Context context) {
        return PrefUtils.getBoolean(context, "display_original_in_reply", true);
    }

    public static boolean isMuteSettingsEnabled(Context context) {
        // Master switch for the five per-screen mute getters that follow; its own default is true.
        return PrefUtils.getBoolean(context, "mute_settings_enabled", true);
    }

    public static boolean isMuteTimeline(Context context) {
        // Each per-screen mute flag counts only while mute_settings_enabled is on. With the switch
        // off, this and the four sibling getters return false without reading their own keys,
        // because && short-circuits.
        return isMuteSettingsEnabled(context) && PrefUtils.getBoolean(context, "mute_timeline", true);
    }

    public static boolean isMuteLists(Context context) {
        return isMuteSettingsEnabled(context) && PrefUtils.getBoolean(context, "mute_lists", true);
    }

    public static boolean isMuteConversation(Context context) {
        return isMuteSettingsEnabled(context) && PrefUtils.getBoolean(context, "mute_conversation", true);
    }

    public static boolean isMuteMentions(Context context) {
        return isMuteSettingsEnabled(context) && PrefUtils.getBoolean(context, "mute_mentions", true);
    }

    public static boolean isMuteSearchResults(Context context) {
        return isMuteSettingsEnabled(context) && PrefUtils.getBoolean(context, "mute_search_results", true);
    }

    public static boolean isEnableAcceleration(Context context) {
        // Master switch, default false: the four getters after it return false while it is off,
        // whatever their own keys hold.
        return PrefUtils.getBoolean(context, "enable_accelaration", false);
    }

    public static boolean isDisableTheMute(Context context) {
        return isEnableAcceleration(context) && PrefUtils.getBoolean(context, "disable_the_mute", false);
    }

    public static boolean isDisableColorLabel(Context context) {
        return isEnableAcceleration(context) && PrefUtils.getBoolean(context, "disable_color_label", false);
    }

    public static boolean isSimpleTweet(Context context) {
        return isEnableAcceleration(context) && PrefUtils.getBoolean(context, "simple_tweet", false);
    }

    public static boolean isHideAbsoluteTime(Context context) {
        return isEnableAcceleration(context) && PrefUtils.getBoolean(context, "hide_absolute_time", false);
    }

    public static boolean isAdvancedSettings(Context context) {
        // isAdvancedFeatureEnabled always returns true, so this result depends only on
        // advanced_settings. isAdvancedViewSettings then adds a second level on top of it.
        return isAdvancedFeatureEnabled(context) && PrefUtils.getBoolean(context, "advanced_settings", false);
    }

    public static boolean isAdvancedViewSettings(Context context) {
        return isAdvancedSettings(context) && PrefUtils.getBoolean(context, "advanced_vew_settings", false);
    }

    public static boolean isShowName(Context context) {
        // The gate is inverted, so the name shows unless advanced view settings are active and
        // show_name is false. For example advanced_settings true, advanced_vew_settings true and
        // show_name false give false; every other combination gives true.
        return !isAdvancedViewSettings(context) || PrefUtils.getBoolean(context, "show_name", true);
    }

    public static boolean isPro(Context context) {
        // Asks BillingHelper on each call. The getters below use it in two patterns: isPro && flag
        // keeps an option off for non-subscribers, while !isPro || flag keeps it on for them.
        return BillingHelper.isSubscribed(context);
    }

    public static boolean isEnableColorSettingsForPro(Context context) {
        // Despite its key name this flag does not consult isPro; it gates the main and sub color
        // sets and the three ambient getters.
        return PrefUtils.getBoolean(context, "enable_color_settings_for_pro", true);
    }

    public static boolean isGetRepliesAutomatically(Context context) {
        return PrefUtils.getBoolean(context, "get_replies_automatically", true);
    }

    public static boolean isShowTheReplyNumber(Context context) {
        // Off for non-subscribers whatever is stored; subscribers default to on.
        return isPro(context) && PrefUtils.getBoolean(context, "show_the_reply_number", true);
    }

    public static boolean isShowOneLineName(Context context) {
        return PrefUtils.getBoolean(context, "show_one_line_name", false);
    }

    public static boolean isShowClientName(Context context) {
        // Non-subscribers always see the client name; only a subscriber's stored false hides it.
        // The same shape applies to the following show getters.
        return !isPro(context) || PrefUtils.getBoolean(context, "show_client_name", true);
    }

    public static boolean isShowRetweetsAndFavoritesName(Context context) {
        return !isPro(context) || PrefUtils.getBoolean(context, "show_retweets_and_favorites_name", true);
    }

    public static boolean isShowFollowersCount(Context context) {
        return !isPro(context) || PrefUtils.getBoolean(context, "show_followers_count", true);
    }

    public static boolean isShowProfileHeader(Context context) {
        return !isPro(context) || PrefUtils.getBoolean(context, "show_profile_header", true);
    }

    public static boolean isScrollBarEnabled(Context context) {
        return PrefUtils.getBoolean(context, "is_scroll_bar_enabled", true);
    }

    public static boolean isScrollBarLeftSide(Context context) {
        return PrefUtils.getBoolean(context, "is_scroll_bar_left_side", false);
    }

    public static boolean isColumnTitleTappingEnabled(Context context) {
        return PrefUtils.getBoolean(context, "is_column_title_tapping_enabled", true);
    }

    public static int getNumberOfLogsOnTimeline(Context context) {
        // Only the prime package reads the stored count, and every other package gets a fixed 300.
        // The value is saved as a string, so stored text that is not an integer makes
        // Integer.parseInt throw NumberFormatException.
        if (EditionUtils.isPrimePackage(context)) {
            return Integer.parseInt(PrefUtils.getString(context, "number_of_logs_on_timeline", "300"));
        }
        else {
            return 300;
        }
    }

    public static boolean isShowTitleBar(Context context) {
        return !isPro(context) || PrefUtils.getBoolean(context, "show_title_bar", true);
    }


    public static boolean isDisplaysReplyAvatar(Context context) {
        return !isPro(context) || PrefUtils.getBoolean(context, "displays_reply_avatar", true);
    }

    public static boolean isDisplaysQuotedTweets(Context context) {
        return !isPro(context) || PrefUtils.getBoolean(context, "displays_quoted_tweets", true);
    }

    public static boolean isFullScreen(Context context) {
        return isPro(context) && PrefUtils.getBoolean(context, "full_screen", false);
    }

    public static boolean isWideThumbnails(Context context) {
        return PrefUtils.getBoolean(context, "wide_thumbnails", false);
    }

    public static DisplayMode getLoadingAnimationType(Context context) {
        // Non-subscribers always get invisible. For subscribers the stored name goes straight to
        // DisplayMode.valueOf with no fallback, so a name that is not a DisplayMode constant
        // throws IllegalArgumentException.
        return !isPro(context) ? DisplayMode.invisible : DisplayMode.valueOf(PrefUtils.getString(context, "loading_animation_type", DisplayMode.invisible.name()));
    }


    public static boolean isInitTweets(Context context) {
        return PrefUtils.getBoolean(context, "init_tweets", false);
    }

    public static void setInitTweets(Context context, boolean value) {
        PrefUtils.putBoolean(context, "init_tweets", value);
    }

    public static String getSeeWhoFavorite(Context context) {
        // Returns a constant name as a string rather than an enum. Non-subscribers get dont_use,
        // and subscribers with nothing stored get open_official_twitter.
        return !isPro(context) ? SeeWhoFavoriteAction.dont_use.name() : PrefUtils.getString(context, "see_who_favorite2", SeeWhoFavoriteAction.open_official_twitter.name());
    }

    public static boolean isUseFavstar(Context context) {
        return isPro(context) && PrefUtils.getBoolean(context, "use_favstar", true);
    }

    public static boolean isUseTwicaPlugins(Context context) {
        return isPro(context) && PrefUtils.getBoolean(context, "use_twicca_plugins", true);
    }

    public static boolean isEnableColorLabelToRetweetedBy(Context context) {
        return isPro(context) && PrefUtils.getBoolean(context, "enable_color_label_to_retweeted_by", true);
    }

    public static boolean isForceGpuRendering(Context context) {
        return PrefUtils.getBoolean(context, "force_gpu_rendering4", true);
    }

    public static boolean isReadMoreUpTo50(Context context) {
        return PrefUtils.getBoolean(context, "read_more_up_to_50_3", false);
    }

    /**
     * 言語設定を取得
     */
    public static String getLanguage(Context context) {
        return PrefUtils.getString(context, "language", "");
    }

    /**
     * ユーザーのリストを設定
     */
    public static void setTwitterLists(Context context, long userId, List<TwitterList> value) {
        // Writes one of three states: a null list stores null, an empty list stores the empty
        // string, and a non-empty list stores each item's serialize() output joined by the
        // separator </>.
        String str = null;
        if (value != null) {
            if (value.size() == 0) {
                str = "";
            }
            else {
                StringBuilder b = new StringBuilder();
                Iterator<TwitterList> i = value.iterator();
                while (i.hasNext()) {
                    TwitterList list = i.next();
                    // Every item gets the three-character separator in front, and substring(3)
                    // then drops the first one. For lists A and B the builder holds </>A</>B and
                    // the stored value is A</>B.
                    b.append("</>" + list.serialize());
                }
                str = b.substring(3);
            }
        }
        // The key embeds the user id, for example twitter_lists:42, so each account keeps its own
        // lists and null or empty states.
        PrefUtils.putString(context, "twitter_lists:" + String.valueOf(userId), str);
    }

    /**
     * ユーザーのリストを取得
     */
    public static List<TwitterList> getTwitterLists(Context context, long userId, boolean allowsNull) {
        String lists = PrefUtils.getString(context, "twitter_lists:" + String.valueOf(userId), null);
        List<TwitterList> twLists = new ArrayList<TwitterList>();
        // A missing key means nothing was ever saved. allowsNull lets the caller tell this apart
        // from a saved empty list; without it, both cases give an empty list.
        if (lists == null) {
            if (allowsNull) return null;
            return twLists;
        }
        // The empty string written by setTwitterLists for an empty list comes back as an empty
        // list, not as one blank item.
        if (TextUtils.equalsNullSafe("", lists)) return twLists;
        else {
            // String.split takes a regular expression, but none of the characters in </> is
            // special, so this splits on the literal separator. Each piece is parsed into a fresh
            // TwitterList, keeping the saved order.
            String[] tmp = lists.split("</>");
            for (String item : tmp) {
                TwitterList list = new TwitterList();
                list.parse(item);
                twLists.add(list);
            }
        }
        return twLists;
    }

    public static List<TwitterList> getTwitterLists(Context context, long userId) {
        // Uses allowsNull false, so this overload never returns null.
        return getTwitterLists(context, userId, false);
    }

    public static boolean isNotificationMentions(Context context) {
        return PrefUtils.getBoolean(context, "notification_mentions", true);
    }

    public static boolean isNotificationQuotedTweets(Context context) {
        return PrefUtils.getBoolean(context, "notification_quoted_tweets", true);
    }

    public static boolean isColumnTweets(Context context) {
        return isPro(context) && PrefUtils.getBoolean(context, "column_tweets", false);
    }

    public static boolean isColumnTweetsAndReplies(Context context) {
        return !isPro(context) || PrefUtils.getBoolean(context, "column_tweets_and_replies", true);
    }

    public static boolean isColumnQuotedTweets(Context context) {
        return !isPro(context) || PrefUtils.getBoolean(context, "column_quoted_tweets", true);
    }

    public static boolean isColumnFavorites(Context context) {
        return !isPro(context) || PrefUtils.getBoolean(context, "column_favorites", true);
    }

    public static boolean isColumnRetweetedByMeAndRt(Context context) {
        return !isPro(context) || PrefUtils.getBoolean(context, "column_retweeted_by_me_and_rt", true);
    }

    public static boolean isColumnWhoRetweeted(Context context) {
        return !isPro(context) || PrefUtils.getBoolean(context, "column_who_retweeted", true);
    }

    public static boolean isColumnRetweets(Context context) {
        return !isPro(context) || PrefUtils.getBoolean(context, "column_retweets", true);
    }

    public static boolean isColumnTrends(Context context) {
        return !isPro(context) || PrefUtils.getBoolean(context, "column_trends", true);
    }

    public static String getTrendsLocation(Context context) {
        return PrefUtils.getString(context, "trends_location", null);
    }

    public static void setTrendsLocation(Context context, String value) {
        PrefUtils.putString(context, "trends_location", value);
    }

    public static void setRetweetsLimitTime(Context context, Date value) {
        // Dates are stored as text through DateUtils.formatSeconds and read back with
        // parseSeconds.
        PrefUtils.putString(context, "retweets_limit_time", DateUtils.formatSeconds(value));
    }

    public static Date getRetweetsLimitTime(Context context) {
        // With nothing stored, the null default is handed straight to DateUtils.parseSeconds,
        // whereas getGiftDatetime returns null before parsing.
        return DateUtils.parseSeconds(PrefUtils.getString(context, "retweets_limit_time", null));
    }

    public static void setRetweetsLimitCount(Context context, long value) {
        PrefUtils.putLong(context, "retweets_limit_count", value);
    }

    public static long getRetweetsLimitCount(Context context) {
        return PrefUtils.getLong(context, "retweets_limit_count", 0l);
    }

    public static void setGiftDatetime(Context context, Date value) {
        // Only moves the stored gift time forward. With 10:00 stored, a value of 09:00 is ignored,
        // while 11:00 or exactly 10:00 is written, since compareTo gives 0 for equal dates and
        // only a positive result returns early.
        Date lastDt = getGiftDatetime(context);
        if (lastDt != null) {
            if (lastDt.compareTo(value) > 0) return;
        }
        PrefUtils.putString(context, "gift_datetime", DateUtils.formatSeconds(value));
    }

    public static Date getGiftDatetime(Context context) {
        String val = PrefUtils.getString(context, "gift_datetime", null);
        // A missing key returns null without calling the parser.
        if (val == null) return null;
        return DateUtils.parseSeconds(val);
    }

    public static String getShowAccountList(Context context) {
        return PrefUtils.getString(context, "show_account_list", "right");
    }


    public static boolean isNotificationShowContentsOnStatusBar(Context context) {
        return PrefUtils.getBoolean(context, "notification_show_contents_on_status_bar", true);
    }

    public static boolean isSoundAndVibeReNotification(Context context) {
        return PrefUtils.getBoolean(context, "sound_and_vibe_re_notification", true);
    }

    public static int getSizeIcon(Context context) {
        // Sizes are stored as numeric strings and parsed on every call. Stored text that is not an
        // integer makes Integer.parseInt throw NumberFormatException, the same as in the five
        // sibling size getters.
        return Integer.parseInt(PrefUtils.getString(context, "size_icon", "48"));
    }

    public static int getSizeName(Context context) {
        return Integer.parseInt(PrefUtils.getString(context, "size_name", "12"));
    }

    public static int getSizeScreenName(Context context) {
        return Integer.parseInt(PrefUtils.getString(context, "size_screen_name", "11"));
    }

    public static int getSizeText(Context context) {
        return Integer.parseInt(PrefUtils.getString(context, "size_text", "12"));
    }

    public static int getSizeViaAndRetweet(Context context) {
        return Integer.parseInt(PrefUtils.getString(context, "size_via_and_retweet", "11"));
    }

    public static int getSizeScreenMenu(Context context) {
        return Integer.parseInt(PrefUtils.getString(context, "size_screen_menu", "16"));
    }

    public static void setRetweetedScreenName(Context context, String value) {
        PrefUtils.putString(context, "retweeted_screen_name", value);
    }

    public static String getViewTweetButton(Context context) {
        return PrefUtils.getString(context, "view_tweet_button", "right");
    }

    public static String getLayoutImageViewerButtons(Context context) {
        return PrefUtils.getString(context, "layout_image_viewer_buttons", "right");
    }

    public static long getDontAllowCount(Context context) {
        return PrefUtils.getLong(context, "dont_allow_count", 0l);
    }

    public static void setDontAllowCount(Context context, long value) {
        PrefUtils.putLong(context, "dont_allow_count", value);
    }

    public static boolean isVolumeKeyPressed(Context context) {
        return PrefUtils.getBoolean(context, "volume_key_pressed", false);
    }

    public static void setVolumeKeyPressed(Context context, boolean value) {
        PrefUtils.putBoolean(context, "volume_key_pressed", value);
    }

    public static boolean isScrollList(Context context) {
        // Off for non-subscribers; subscribers default to on. The alternately getters below follow
        // the same subscriber-only pattern but default to off.
        return isPro(context) && PrefUtils.getBoolean(context, "scroll_list", true);
    }

    public static boolean isReverseScrolling(Context context) {
        return isPro(context) && PrefUtils.getBoolean(context, "reverse_scrolling", false);
    }

    public static boolean isLinkOnTweets(Context context) {
        return PrefUtils.getBoolean(context, "link_on_tweets", true);
    }

    public static boolean isOpenImageViewer(Context context) {
        return PrefUtils.getBoolean(context, "open_image_viewer", true);
    }

    public static boolean isAlternatelyMenuOrSearch(Context context) {
        return isPro(context) && PrefUtils.getBoolean(context, "alternately_menu_or_search", false);
    }

    public static boolean isAlternatelyMentionsOrDirectMessage(Context context) {
        return isPro(context) && PrefUtils.getBoolean(context, "alternately_mentions_or_direct_message", false);
    }

    public static boolean isAlternatelyListMenuOrLastAccessedList(Context context) {
        return isPro(context) && PrefUtils.getBoolean(context, "alternately_list_menu_or_last_accessed_list", false);
    }

    public static boolean isAlternatelyTimelineOrTrends(Context context) {
        return isPro(context) && PrefUtils.getBoolean(context, "alternately_timeline_or_trends", false);
    }

    public static ThumbnailSize getThumbnailSize(Context context) {
        // Like the loading animation type, this has no fallback: a stored name that is not a
        // ThumbnailSize constant makes valueOf throw IllegalArgumentException.
        return ThumbnailSize.valueOf(PrefUtils.getString(context, "thumbnail_size", ThumbnailSize.size_1_2.name()));
    }

    public static String getImageQualityOnTimeline(Context context) {
        // Returns the ImageQuality constant name as a string, and the three image-quality getters
        // differ only in key and default.
        return PrefUtils.getString(context, "image_quality_on_timeline", ImageQuality.low.name());
    }

    public static String getImageQualityOnDetailScreen(Context context) {
        return PrefUtils.getString(context, "image_quality_on_detail_screen", ImageQuality.medium.name());
    }

    public static String getImageQualityOfAvatar(Context context) {
        return PrefUtils.getString(context, "image_quality_of_avatar", ImageQuality.medium.name());
    }

    public static boolean isStreamNotificationsEnabled(Context context) {
        // Master switch, default false. While it is off, every stream notification getter below
        // returns false, including those whose own keys default to true.
        return PrefUtils.getBoolean(context, "stream_notifications_enabled", false);
    }

    public static boolean isStreamNotificationsFavoriteUsers(Context context) {
        return isStreamNotificationsEnabled(context) && PrefUtils.getBoolean(context, "stream_notifications_favorite_users", false);
    }

    public static boolean isStreamNotificationsTimeline(Context context) {
        return isStreamNotificationsEnabled(context) && PrefUtils.getBoolean(context, "stream_notifications_timeline", false);
    }

    public static boolean isStreamNotificationsMentions(Context context) {
        return isStreamNotificationsEnabled(context) && PrefUtils.getBoolean(context, "stream_notifications_mentions", true);
    }

    public static boolean isStreamNotificationsDirectMessages(Context context) {
        return isStreamNotificationsEnabled(context) && PrefUtils.getBoolean(context, "stream_notifications_direct_messages", true);
    }

    public static boolean isStreamNotificationsRetweets(Context context) {
        return isStreamNotificationsEnabled(context) && PrefUtils.getBoolean(context, "stream_notifications_retweets", true);
    }

    public static boolean isStreamNotificationsFavorites(Context context) {
        return isStreamNotificationsEnabled(context) && PrefUtils.getBoolean(context, "stream_notifications_favorites", true);
    }

    public static boolean isStreamNotificationsNewFollowers(Context context) {
        return isStreamNotificationsEnabled(context) && PrefUtils.getBoolean(context, "stream_notifications_new_followers", true);
    }

    public static boolean isStreamNotificationsAddedToLists(Context context) {
        return isStreamNotificationsEnabled(context) && PrefUtils.getBoolean(context, "stream_notifications_added_to_lists", true);
    }

    public static String getFavoriteUsers(Context context) {
        // Holds favorite users as one string of concatenated bracketed entries, either a bare
        // [userId] or a pair [accountId:userId], for example [12][7:34]; an empty string means
        // none.
        return PrefUtils.getString(context, "favorite_users", "");
    }

    public static void setFavoriteUsers(Context context, String value) {
        PrefUtils.putString(context, "favorite_users", value);
    }

    public static String formatUserId(long userId) {
        // The brackets delimit each id so that substring checks match whole entries. [5] is not
        // found inside [15], and a bare [34] is not found inside the pair [7:34], because a colon
        // rather than a bracket comes before 34.
        return "[" + String.valueOf(userId) + "]";
    }

    public static boolean isFavoriteUser(Context context, long userId) {
        String users = getFavoriteUsers(context);
        // Matches bare entries only, so a user stored only as a pair gives false here.
        return users.contains(formatUserId(userId));
    }

    public static void removeFavoriteUser(Context context, long userId) {
        if (!isFavoriteUser(context, userId)) return;
        String users = getFavoriteUsers(context);
        String _userId = formatUserId(userId);
        // replace removes every occurrence of the bare entry, duplicates included, and leaves pair
        // entries for the same user untouched.
        users = users.replace(_userId, "");
        setFavoriteUsers(context, users);
    }

    public static String formatUserPair(long accountId, long favoriteUserId) {
        // For example, account 7 and user 34 give [7:34].
        return "[" + String.valueOf(accountId) + ":" + String.valueOf(favoriteUserId) + "]";
    }

    /**
     * Checking a pair can rewrite the stored string. If a bare "[favoriteUserId]" entry exists, it is
     * removed and replaced by "[accountId:favoriteUserId]", and true is returned whatever accountId is.
     * Callers that only test membership still change the preference.
     */
    public static boolean isFavoriteUserPair(Context context, long accountId, long favoriteUserId) {
        String users = getFavoriteUsers(context);
        String bareEntry = formatUserId(favoriteUserId);
        // ペアでない場合にペアに変換
        if (users.contains(bareEntry)) {
            // The removal must run before addFavoriteUserPair. That method calls back into this
            // one, and with the bare entry already gone the nested call goes to the pair check
            // instead of converting again, which ends the recursion.
            removeFavoriteUser(context, favoriteUserId);
            addFavoriteUserPair(context, accountId, favoriteUserId);
            return true;
        }
        // Uses the string read at the start of the call, which is still current on this path
        // because nothing has been written since.
        return users.contains(formatUserPair(accountId, favoriteUserId));
    }

    public static void addFavoriteUserPair(Context context, long accountId, long favoriteUserId) {
        // The membership check may itself convert a bare entry into this pair and return true, in
        // which case nothing is appended. Otherwise the pair goes on the end: [12] plus account 7
        // and user 34 gives [12][7:34].
        if (isFavoriteUserPair(context, accountId, favoriteUserId)) return;
        String users = getFavoriteUsers(context);
        users += formatUserPair(accountId, favoriteUserId);
        setFavoriteUsers(context, users);
    }

    public static void removeFavoriteUserPair(Context context, long accountId, long favoriteUserId) {
        if (!isFavoriteUserPair(context, accountId, favoriteUserId)) return;
        // The string has to be read again after the check, because the check may have rewritten
        // it. Starting from [34] with account 7, the check turns it into [7:34], and the replace
        // below then leaves an empty string.
        String users = getFavoriteUsers(context);
        String sId = formatUserPair(accountId, favoriteUserId);
        users = users.replace(sId, "");
        setFavoriteUsers(context, users);
    }

    public static boolean isTweetSubAction(Context context) {
        // Non-subscribers always get true; only a subscriber's stored false turns tweet
        // sub-actions off.
        return !isPro(context) || PrefUtils.getBoolean(context, "tweet_sub_action", true);
    }

    public static TweetSubAction getTweetSubAction(Context context) {
        // Non-subscribers fall into the parse branch because isTweetSubAction is true for them,
        // and only a subscriber with the setting off is forced to open_menu. With nothing stored,
        // the null default reaches TweetSubAction.parse, where valueOf throws and the catch
        // returns open_menu.
        return !isTweetSubAction(context) ? TweetSubAction.open_menu : TweetSubAction.parse(PrefUtils.getString(context, "select_sub_action", null));
    }

    public static boolean isShowSubActionButton(Context context) {
        // Non-subscribers always see the button; subscribers need both the sub-action setting and
        // show_sub_action_button.
        if (!isPro(context)) return true;
        return isTweetSubAction(context) && PrefUtils.getBoolean(context, "show_sub_action_button", true);
    }

    public static SearchSubAction getSearchSubAction(Context context) {
        // Non-subscribers get open_menu, and a subscriber with nothing stored also ends at
        // open_menu through parse's catch block.
        return !isPro(context) ? SearchSubAction.open_menu : SearchSubAction.parse(PrefUtils.getString(context, "search_sub_action", null));
    }

    public static boolean isUseSearchButton(Context context) {
        return isPro(context) && PrefUtils.getBoolean(context, "use_search_button", false);
    }

    public static long getInformationRevision(Context context) {
        // Defaults to 0 when no revision has been saved; the setter below writes the same key with
        // putLong.
        return PrefUtils.getLong(context, "information_revision", 0L);
    }

    public static void setInformationRevision(Context context, long revision) {
        PrefUtils.putLong(context, "information_revision", revision);
    }

    public static boolean isConfirmsRetweetAndFavorite(Context context) {
        return PrefUtils.getBoolean(context, "confirms_retweet_and_favorite", true);
    }


    public static LatestInfoDisplay getLatestInfoView(Context context) {
        // Non-subscribers get dialog, and a subscriber with nothing stored also gets dialog,
        // because parse catches valueOf failing on null.
        return !isPro(context) ? LatestInfoDisplay.dialog : LatestInfoDisplay.parse(PrefUtils.getString(context, "latest_info_view", null));
    }

    public static ThemeColor getMainColorSet(Context context) {
        // With enable_color_settings_for_pro off, the result is ThemeColor.undefined whatever is
        // stored. Otherwise the main set defaults to turquoise and the sub set below defaults to
        // orange_yellow.
        return !isEnableColorSettingsForPro(context) ? ThemeColor.undefined : ThemeColor.parse(PrefUtils.getString(context, "main_color_set", ThemeColor.turquoise.name()));
    }

    public static ThemeColor getSubColorSet(Context context) {
        return !isEnableColorSettingsForPro(context) ? ThemeColor.undefined : ThemeColor.parse(PrefUtils.getString(context, "sub_color_set", ThemeColor.orange_yellow.name()));
    }

    public static boolean isAmbientBackgroundColor(Context context) {
        return isEnableColorSettingsForPro(context) && PrefUtils.getBoolean(context, "ambient_background_color", true);
    }

    public static boolean isAmbientBottomGradient(Context context) {
        return isEnableColorSettingsForPro(context) && PrefUtils.getBoolean(context, "ambient_bottom_gradient", true);

    }

    public static boolean isAmbientColumnTitleColor(Context context) {
        return isEnableColorSettingsForPro(context) && PrefUtils.getBoolean(context, "ambient_column_title_color", true);
    }

    public static boolean isAvoidReadMoreIssue(Context context) {
        return PrefUtils.getBoolean(context, "avoid_read_more_issue", false);
    }

    public static void setTrialPeriodLimit(Context context, Date date) {
        // Only a setter appears in this class; the limit is saved in the same seconds text format
        // as the other dates.
        PrefUtils.putString(context, "trial_period_limit", DateUtils.formatSeconds(date));
    }

    public static AdsDisplayMode getAutomaticallyDisplayAds(Context context) {
        // The getter and setter share the key automatically_display_ads2 and store the constant
        // name, which parse maps back with a fallback of manual.
        return AdsDisplayMode.parse(PrefUtils.getString(context, "automatically_display_ads2", AdsDisplayMode.manual.name()));
    }

    public static void setAutomaticallyDisplayAds(Context context, AdsDisplayMode value) {
        PrefUtils.putString(context, "automatically_display_ads2", value.name());
    }

    public static BannerAdsPosition getBannerAdsPosition(Context context) {
        // A missing key yields bottom through the default argument, while a stored name that parse
        // cannot match yields top from its catch block.
        return BannerAdsPosition.parse(PrefUtils.getString(context, "banner_ads_position", BannerAdsPosition.bottom.name()));
    }

    public static LikeIconType getLikeIconType(Context context) {
        // setLikeIconType writes value.name(), which parse reads back with valueOf; anything else
        // gives heart.
        return LikeIconType.parse(context, PrefUtils.getString(context, "like_icon_type", LikeIconType.heart.name()));
    }

    public static void setLikeIconType(Context context, LikeIconType value) {
        PrefUtils.putString(context, "like_icon_type", value.name());
    }

    public static boolean isBarusuEnabled(Context context) {
        return PrefUtils.getBoolean(context, "is_barusu_enabled", false);
    }

    public static boolean isTanitaEnabled(Context context) {
        return PrefUtils.getBoolean(context, "is_tanita_enabled", false);
    }

    public static boolean isShowRateLimit(Context context) {
        // The key is the name of the FeatureFlag constant, so renaming show_rate_limit changes
        // which stored value is read.
        return PrefUtils.getBoolean(context, FeatureFlag.show_rate_limit.name(), true);
    }

    public static float getLineSpacingMenu(Context context) {
        // The spacing is stored as text and parsed on every call, so stored text that
        // Float.parseFloat cannot read throws NumberFormatException.
        return Float.parseFloat(PrefUtils.getString(context, "line_spacing_menu", "1.0"));
    }

    public static boolean isAdvancedFeatureEnabled(Context context) {
        // Returns true unconditionally, so the isAdvancedFeatureEnabled term in isAdvancedSettings
        // always passes.
        return true;
    }


    /**
     * 投稿時のクライアント
     */
    public enum PostClient {
        tweecha_app,
        tweecha_app_twitter_app,
        twitter_app;

        /**
         * valueOf throws IllegalArgumentException for an unknown name and NullPointerException for
         * null, and catching Exception maps both to tweecha_app. Every parse method in this file
         * uses this pattern, each with its own fallback constant.
         */
        public static PostClient parse(String value) {
            try {
                return PostClient.valueOf(value);
            }
            catch (Exception e) {
                return PostClient.tweecha_app;
            }
        }
    }

    /**
     * ユーザーのフェイバリット投票のアクション
     */
    public enum SeeWhoFavoriteAction {
        /**
         * getSeeWhoFavorite returns these names as strings, so renaming a constant changes which
         * stored values match.
         */
        dont_use,
        open_browser,
        open_official_twitter,
        open_favstar,
    }

    public enum ImageQuality {
        high,
        medium,
        low,
        lowest
    }

    /**
     * Each constant carries an aspect ratio as width and height parts, plus column and row spans.
     * size_3_4, for instance, is 3 by 4 with column span 1 and row span 2, and getThumbnailSize
     * stores and reads the constant name.
     */
    public enum ThumbnailSize {
        size_full(1, 1, 1, 2),
        size_3_4(3, 4, 1, 2),
        size_1_2(1, 2, 2, 2),
        size_1_3(1, 3, 3, 3),
        size_1_4(1, 4, 4, 4);

        ThumbnailSize (double width, double height, int column, int row) {
            aspectWidth = width;
            aspectHeight = height;
            columnSpan = column;
            rowSpan = row;
        }

        public final double aspectWidth;
        public final double aspectHeight;
        public final int columnSpan;
        public final int rowSpan;
    }

    /**
     * Stored by constant name under select_sub_action, so renaming or removing a constant makes
     * saved values fall back to open_menu through parse.
     */
    public enum TweetSubAction {
        open_menu,
        favorite,
        retweet,
        retweet_and_favorite,
        reply,
        quote_tweet,
        who_retweeted,
        see_who_favorited,
        check_the_poll,
        share,
        add_a_bookmark;

        public static TweetSubAction parse(String value) {
            try {
                return TweetSubAction.valueOf(value);
            }
            catch (Exception e) {
                return TweetSubAction.open_menu;
            }
        }
    }


    /**
     * Stored by constant name under search_sub_action; parse sends unknown or missing names to
     * open_menu.
     */
    public enum SearchSubAction {
        open_menu,
        open_advanced_search,
        open_search_history,
        search_users,
        search_tweets_containing_images,
        search_tweets_containing_links,
        search_tweets_question,
        search_tweets_positive,
        search_tweets_negative,
        search_tweets_including_retweets;

        public static SearchSubAction parse(String value) {
            try {
                return SearchSubAction.valueOf(value);
            }
            catch (Exception e) {
                return SearchSubAction.open_menu;
            }
        }
    }

    public enum LatestInfoDisplay {
        /**
         * ダイアログ表示
         */
        dialog,
        /**
         * ポップアップ表示
         */
        popup;

        public static LatestInfoDisplay parse(String value) {
            try {
                return LatestInfoDisplay.valueOf(value);
            }
            catch (Exception e) {
                return LatestInfoDisplay.dialog;
            }
        }
    }

    /**
     * 画像アップロードサービスの設定
     */
    public enum ImageUploadService {
        TWITTER,
        IMG_LY,
        MOBYPICTURE,
        TWIPPLE,
        TWITPIC,
        YFROG;
    }

    /**
     * 広告の表示方法
     */
    public enum AdsDisplayMode {
        manual,
        auto;

        public static AdsDisplayMode parse(String value) {
            try {
                return AdsDisplayMode.valueOf(value);
            }
            catch (Exception e) {
                return AdsDisplayMode.manual;
            }
        }
    }

    /**
     * バナー広告の表示位置
     */
    public enum BannerAdsPosition {
        top,
        bottom;

        public static BannerAdsPosition parse(String value) {
            try {
                return BannerAdsPosition.valueOf(value);
            }
            catch (Exception e) {
                return BannerAdsPosition.top;
            }
        }
    }

    /**
     * ふぁぼアイコン
     */
    public enum LikeIconType {
        /**
         * Each constant carries the drawable for the liked and unliked states and a list of
         * |-separated keyword alternatives used by findByKeyword. isCustom is false for all eight
         * constants.
         */
        heart(false, R.drawable.like_action_on, R.drawable.like_action, "heart|like|iine|ハート|いいね"),
        star(false, R.drawable.btn_star_big_on, R.drawable.btn_star_big_off, "star|favorite|favourite|hoshi|スター|星|お気に入り|ふぁぼ"),
        pad(false, R.drawable.nikukyu, R.drawable.nikukyu_off, "pad|nikukyu|肉球"),
        teacup(false, R.drawable.yunomi, R.drawable.yunomi_off, "teacup|yunomi|ocha|湯のみ|湯飲み|お茶"),
        takoyaki(false, R.drawable.takoyaki, R.drawable.takoyaki_off, "takoyaki|たこ焼き|たこやき"),
        martian(false, R.drawable.martian, R.drawable.martian_off, "martian|kaseijin|火星人"),
        sheep(false, R.drawable.sheep, R.drawable.sheep_off, "sheep|hitsuji|hituji|ひつじ|羊"),
        senbei(false, R.drawable.senbei, R.drawable.senbei_off, "senbei|sennbei|せんべい");

        public final boolean isCustom;
        public final int onIconRes;
        public final int offIconRes;
        public final String keywords;

        LikeIconType (boolean isCustom, int onIconRes, int offIconRes, String keywords) {
            this.isCustom = isCustom;
            this.onIconRes = onIconRes;
            this.offIconRes = offIconRes;
            this.keywords = keywords;
        }

        /**
         * The context argument is not used; matching is by exact constant name only, and every
         * failure gives heart.
         */
        public static LikeIconType parse(Context context, String value) {
            try {
                return LikeIconType.valueOf(value);
            }
            catch (Exception e) {
                return LikeIconType.heart;
            }
        }

        public static LikeIconType findByKeyword(Context context, String description) {
            // Returns null unless the text contains the literal prefix tweecha likeicon followed
            // by a space, and a null description throws from contains.
            if (!description.contains("tweecha likeicon ")) return null;
            for (LikeIconType icon : LikeIconType.values()) {
                // Builds one pattern per icon from the prefix and its keyword alternatives inside
                // a group, for example tweecha likeicon (pad|nikukyu|肉球). Icons are tried in
                // declaration order, the first match that TextUtils.findPattern reports wins, and
                // null is returned when none matches.
                if (TextUtils.findPattern(description, "tweecha likeicon (" + icon.keywords + ")", 0)) {
                    return icon;
                }
            }
            return null;
        }
    }

    /**
     * isShowRateLimit reads the preference key spelled by show_rate_limit, so a constant's name is
     * also its key.
     */
    public enum FeatureFlag {
        old_image_viewer,
        use_an_external_browser,
        stop_using_the_chooser,
        auto_rotate_video,
        show_thumbnail_image,
        profile_banner_quality,
        flip_image_viewer_buttons,
        show_rate_limit
    }
}
