/*
 * Binds one tweet to a reused view holder and answers the clicks on the views it wires up.
 * bindTweet fills the holder's views according to the view mode: it hides muted rows, picks a left
 * or right icon layout, sets the background color, counts, timestamps, text and client label, and
 * then starts thumbnail loading. For a retweet, displayTweet is swapped to the cached retweeted
 * status partway through binding, while originalTweet keeps the wrapper. Everything after the
 * swap, and the click handlers that read view tags set during binding, therefore see the retweeted
 * content. Sub-actions act on originalTweet. The thumbnail grid is sized from the frame width, and
 * the layout is retried through a posted runnable until the frame has been measured.
 */
package net.galnoren.android.tweecha2;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.text.Html;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.TreeMap;

import net.galnoren.android.media.BitmapLoadTask;
import net.galnoren.android.media.GetThumbnailTask;
import net.galnoren.android.media.MediaLinkExtractor;
import net.galnoren.android.media.MediaType;
import net.galnoren.android.model.TweetData;
import net.galnoren.android.model.UserInfo;
import net.galnoren.android.common.AppUtils;
import net.galnoren.android.common.FavoonLauncher;
import net.galnoren.android.common.DialogUtils;
import net.galnoren.android.common.ImageLoaderHelper;
import net.galnoren.android.common.PrefUtils;
import net.galnoren.android.util.media.MediaLauncher;
import net.galnoren.android.log.DebugLog;
import net.galnoren.text.TextUtils;
import net.galnoren.android.tweecha.lite.R;
import net.galnoren.android.tweecha.theme.ThemeSettings;
import net.galnoren.android.tweecha2.activity.ListMemberActivity;
import net.galnoren.android.tweecha2.activity.SubActivity;
import net.galnoren.android.tweecha2.cache.ColumnCache;
import net.galnoren.android.tweecha2.cache.StatusCache;
import net.galnoren.android.tweecha2.model.Column;
import net.galnoren.android.tweecha2.model.Source;
import net.galnoren.android.tweecha2.database2.DatabaseHelper;
import net.galnoren.android.tweecha2.edition.AccountHelper;
import net.galnoren.android.tweecha2.edition.AppPreferences;
import net.galnoren.android.tweecha2.edition.EditionUtils.AppVariant;
import net.galnoren.android.tweecha2.edition.ThemeHelper;
import net.galnoren.android.tweecha2.edition.TweetHelper;
import net.galnoren.android.tweecha2.task.FavoriteTask;
import net.galnoren.android.tweecha2.task.ImageLoadTask;
import net.galnoren.android.tweecha2.task.RetweetAndFavoriteTask;
import net.galnoren.android.tweecha2.task.RetweetTask;
import net.galnoren.android.ui2.ClickableLinkMovement;

/**
 * Each instance ties one tweet to one view holder and registers itself as the click, long-click
 * and link listener on the views it binds. Clicks on those views therefore reach whichever binder
 * last ran bindTweet for that holder.
 */
public final class TweetViewBinder implements View.OnClickListener, View.OnLongClickListener, ClickableLinkMovement.OnLinkClickListener {

	/**
	 * Chooses which holder views bindTweet fills. Timeline and Conversation use the list-row views
	 * and Detail uses the detail views. RetweetedBy, ListMember and ListMemberOthers use the
	 * user-row views, and binding stops after the timestamp.
	 */
	public static enum ViewMode {
		Timeline,
		Detail,
		Conversation,
		RetweetedBy,
		ListMember,
		ListMemberOthers;
	}

	/**
	 * isMuted switches on this value to pick the mute preference that applies. DirectMessages,
	 * TweetDetil, Others and OtherFunction have no case there, so they never mute. OtherFunction
	 * also keeps the sub-action button hidden.
	 */
	public static enum TimelineType {
		Timeline,
		Lists,
		Conversation,
		Mentions,
		DirectMessages,
		Search,
		TweetDetil,
		Others,
		OtherFunction;
	}

	/**
	 * The display screen name is compared against tweets to find own tweets and mentions and to
	 * place the conversation icon on the right. It is also used as half of the color-label column
	 * key.
	 */
	public final UserInfo account;
	public final TweetViewHolder viewHolder;
	public final View backgroundView;
	/**
	 * Keeps the tweet that was passed in, even after a retweet swap. The favorited icon and every
	 * sub-action in handleAction read this field.
	 */
	public TweetData originalTweet;
	/**
	 * Starts as the same object as originalTweet. bindTweet replaces it with the retweeted status
	 * from StatusCache, so later binding steps and the click handlers work on that status.
	 */
	public TweetData displayTweet;
	public final ViewMode viewMode;
	public final TimelineType timelineType;
	public final boolean isDetailMode;
	public final ListView listView;
	public final Activity activity;
	/**
	 * Drawable shown in the user and retweeter icons until BitmapLoadTask replaces it.
	 */
	public final int placeholderIconRes;
	/**
	 * Fetched once in the constructor and reused by every isMuted call on this binder.
	 */
	public final TreeMap<String, Source> muteFilters;

	/**
	 * Both tweet fields begin on the same object. The mute filters are read through DatabaseHelper
	 * here, once per binder.
	 */
	public TweetViewBinder(final Activity activity, final UserInfo account, final ListView listView, final View backgroundView, final TweetViewHolder viewHolder, final TweetData tweetData, final ViewMode viewMode, final TimelineType timelineType, final int placeholderIconRes) {
		this.activity = activity;
		this.account = account;
		this.listView = listView;
		this.backgroundView = backgroundView;
		this.viewHolder = viewHolder;
		this.originalTweet = tweetData;
		this.displayTweet = this.originalTweet;
		this.viewMode = viewMode;
		this.timelineType = timelineType;
		this.muteFilters = DatabaseHelper.getInstance(activity).getMutes();
		this.placeholderIconRes = placeholderIconRes;
		this.isDetailMode = ViewMode.Detail == viewMode;
	}
	
	/**
	 * Tests substrings in a fixed order and returns the first match. For example, "sys:search/foo"
	 * gives Search, and both "sys:timeline" and "sys:streaming" give Timeline. Ids that match none
	 * give Others. It never returns Conversation, TweetDetil or OtherFunction. A null id throws
	 * NullPointerException at the first contains call.
	 */
	public static TimelineType parseTimelineType(final String columnId) {
		if (columnId.contains("sys:timeline")) {
			return TimelineType.Timeline;
		} else if (columnId.contains("sys:search")) {
			return TimelineType.Search;
		} else if (columnId.contains("@lists:")) {
			return TimelineType.Lists;
		} else if (columnId.contains("sys:mentions")) {
			return TimelineType.Mentions;
		} else if (columnId.contains("sys:direct_messages")) {
			return TimelineType.DirectMessages;
		} else if (columnId.contains("sys:streaming")) {
			return TimelineType.Timeline;
		} else {
			return TimelineType.Others;
		}
	}

	/**
	 * These two modes share the list-row layout, so bindTweet handles them in one branch.
	 */
	public static boolean isTimelineOrConversation(final ViewMode viewMode) {
		return ViewMode.Timeline == viewMode || ViewMode.Conversation == viewMode;
	}

	/**
	 * A tweet is muted only when two gates pass. First, the preference for this binder's timeline
	 * type must be on. Second, at least one selected filter must match. A user filter compares the
	 * screen name ignoring case, so "Alice" matches "alice". An app filter needs the tag-stripped
	 * source name to be exactly equal. A text filter is a case-insensitive substring search in the
	 * clean HTML. The trace is closed in finally because the loop returns from several places.
	 */
	public boolean isMuted(final TweetData tweetData) {
		DebugLog.trace.start();
		if (this.timelineType == null) {
			return false;
		}
		try {
			boolean shouldMute = false;
			switch (this.timelineType) {
				case Timeline:
					shouldMute = AppPreferences.isMuteTimeline(this.activity);
					break;
				case Mentions:
					shouldMute = AppPreferences.isMuteMentions(this.activity);
					break;
				case Lists:
					shouldMute = AppPreferences.isMuteLists(this.activity);
					break;
				case Conversation:
					shouldMute = AppPreferences.isMuteConversation(this.activity);
					break;
				case Search:
					shouldMute = AppPreferences.isMuteSearchResults(this.activity);
					break;
			}
			if (!shouldMute) {
				return false;
			}
			if (this.muteFilters != null) {
				final String userName = tweetData.getScreenName();
				// Full-width number signs are normalized so that a text filter "#tag" also matches
				// a tweet written with "＃tag".
				final String html = tweetData.getCleanHtml().replace("＃", "#");
				// The non-greedy pattern removes each tag on its own, so "<a href=...>Client</a>"
				// becomes "Client" before it is compared with app filters.
				final String sourceName = tweetData.getSourceApp().replaceAll("<.*?>", "");
				for (final Source filter : this.muteFilters.values()) {
					if (!filter.getSelected())
						continue;
					if (TextUtils.equalsNullSafe(Source.Kind.user.name(), filter.getName())) {
						if (userName.equalsIgnoreCase(filter.getQuery())) {
							return true;
						}
					} else if (TextUtils.equalsNullSafe(Source.Kind.app.name(), filter.getName())) {
						if (TextUtils.equalsNullSafe(sourceName, filter.getQuery())) {
							return true;
						}
					} else if (TextUtils.equalsNullSafe(Source.Kind.text.name(), filter.getName())) {
						if (TextUtils.containsIgnoreCase(html, filter.getQuery())) {
							return true;
						}
					} else if (TextUtils.equalsNullSafe(Source.Kind.retwees.name(), filter.getName())
							&& tweetData.hasExtraLabel() && TextUtils.equalsNullSafe(userName, filter.getQuery())) {
						return true;
					}
				}
			}
			return false;
		} finally {
			DebugLog.trace.end();
		}
	}

	/**
	 * Returns true only when the row was hidden. Visibility is set in both directions, so a holder
	 * that was hidden for an earlier muted tweet shows again. When muting is globally disabled, or
	 * the holder has no tweetLayout, it returns false and leaves visibility untouched. A null
	 * tweet also returns false.
	 */
	public boolean updateMuteVisibility(final TweetData tweetData) {
		if (tweetData == null) return false;
		DebugLog.trace.start();

		final Activity activity = this.activity;
		if (AppPreferences.isDisableTheMute(activity)) {
			return false;
		}
		if (this.viewHolder.tweetLayout == null) {
			return false;
		}
		final boolean shouldMute = isMuted(tweetData);
		if (shouldMute) {
			this.viewHolder.recentlyLayout.setVisibility(View.GONE);
			this.viewHolder.tweetLayout.setVisibility(View.GONE);
		} else {
			this.viewHolder.recentlyLayout.setVisibility(View.VISIBLE);
			this.viewHolder.tweetLayout.setVisibility(View.VISIBLE);
		}
		DebugLog.trace.end();
		return shouldMute;
	}

	/**
	 * True only in Conversation mode and only when the preference to show the user's own icon on
	 * the right is enabled.
	 */
	public boolean isConversationEnabled() {
		DebugLog.trace.start();
		final ViewMode viewMode = this.viewMode;
		if (ViewMode.Conversation == viewMode) {
			return AppPreferences.isShowMyIconToTheRightOnConversation(this.activity);
		}
		DebugLog.trace.end();
		return false;
	}

	/**
	 * Passes the label resources for seconds, minutes and hours, plus the date format, to
	 * TweetData.formatTime. The relative flag chooses between relative and absolute output.
	 */
	public String getTimestampText(final boolean relative) {
		return this.displayTweet.formatTime(this.activity, relative, R.string.label_second, R.string.label_minute, R.string.label_hour, R.string.format_date);
	}

	/**
	 * Applies the preferred like-icon drawable to up to three image views. Any view the holder
	 * does not have for this mode is null and is skipped.
	 */
	public void refreshIcons() {
		final AppPreferences.LikeIconType type = AppPreferences.getLikeIconType(this.activity);
		final int drawable = type.onIconRes;
		final ViewMode viewMode = this.viewMode;
		final Activity activity = this.activity;
		final ImageView favoritedIcon = this.viewHolder.getFavoritedIcon(viewMode, activity);
		final ImageView favoriteIcon = this.viewHolder.getFavoriteIcon(viewMode);
		final ImageView favoritedImage = this.viewHolder.favoritedImageView;
		if (favoritedIcon != null) {
			favoritedIcon.setImageResource(drawable);
		}
		if (favoriteIcon != null) {
			favoriteIcon.setImageResource(drawable);
		}
		if (favoritedImage != null) {
			favoritedImage.setImageResource(drawable);
		}
	}

	/**
	 * Returns false when the row is muted or the retweeted status cannot be loaded, and true
	 * otherwise, including the early return for user rows. The order matters. Mute checks run
	 * before any view is touched. Retweet labels are built from the wrapper before displayTweet is
	 * swapped. Counts, icons, text and thumbnails come after the swap, so they describe the
	 * retweeted status.
	 */
	public boolean bindTweet() {
		DebugLog.trace.start();
		final boolean loadProfileImage = true;
		final ViewMode viewMode = this.viewMode;
		final boolean isTimelineOrConversation = isTimelineOrConversation(viewMode);
		final boolean isListMember = ViewMode.ListMember == viewMode || ViewMode.ListMemberOthers == viewMode;
		final boolean isRetweetedBy = ViewMode.RetweetedBy == viewMode || isListMember;

		View tweetMenu = null;
		ImageView userIcon = null;
		ImageView replyUserIcon = null;
		ImageView replyFromIcon = null;
		View colorLabelView = null;

		refreshIcons();

		// Only list rows run the mute checks, icon sizing, text sizes, notification layouts and
		// the sub-action button.
		if (isTimelineOrConversation) {
			if (updateMuteVisibility(this.displayTweet)) {
				return false;
			}
			DebugLog.trace.lap("muted.");

			// RT のミュート
			if (TweetData.TweetType.status == this.displayTweet.getType() && this.displayTweet.hasExtraLabel()) {
				try {
					if (updateMuteVisibility(StatusCache.get(this.activity, this.displayTweet.getExtraLabel()))) {
						// 自分がミュートされたらなにも表示しない
						return false;
					}
				} catch (final Exception e) {
					TweetHelper.showErrorDialog(this.activity, e, null);
					return false;
				}
			}
			DebugLog.trace.lap("retweet checked");

			final TweetData status;
			status = this.displayTweet;
			DebugLog.trace.lap("shorProfileIcon status got");

			// アイコン類
			ImageLoaderHelper.cancelDisplay(this.viewHolder.userIcon);
			ImageLoaderHelper.cancelDisplay(this.viewHolder.replyUserIcon);
			ImageLoaderHelper.cancelDisplay(this.viewHolder.replyToIcon);
			ImageLoaderHelper.cancelDisplay(this.viewHolder.replyUserIcon2);
			ImageLoaderHelper.cancelDisplay(this.viewHolder.replyToIcon2);

			// Reply icons start hidden. They are shown again near the end of binding only when the
			// corresponding id is positive.
			this.viewHolder.replyUserIcon.setVisibility(View.GONE);
			this.viewHolder.replyToIcon.setVisibility(View.GONE);
			this.viewHolder.replyUserIcon2.setVisibility(View.GONE);
			this.viewHolder.replyToIcon2.setVisibility(View.GONE);
			// The right-hand set of views is used only for the user's own tweets that are not
			// retweets, and only when the conversation option is on. The chosen set feeds the icon
			// sizing, image loading and color label below.
			if (isConversationEnabled() && this.account.getDisplayScreenName().equals(status.getScreenName()) && !status.hasExtraLabel()) {
				// 対話の自分が右に
				this.viewHolder.colorLabel.setVisibility(View.GONE);
				this.viewHolder.userIcon.setVisibility(View.GONE);
				this.viewHolder.colorLabel2.setVisibility(View.VISIBLE);
				this.viewHolder.userIcon2.setVisibility(View.VISIBLE);
				tweetMenu = this.viewHolder.iconLayout2;
				userIcon = this.viewHolder.userIcon2;
				replyUserIcon = this.viewHolder.replyUserIcon2;
				replyFromIcon = this.viewHolder.replyToIcon2;
				colorLabelView = this.viewHolder.colorLabel2;
			} else {
				// 一般的な表示
				this.viewHolder.colorLabel.setVisibility(View.VISIBLE);
				this.viewHolder.userIcon.setVisibility(View.VISIBLE);
				this.viewHolder.colorLabel2.setVisibility(View.GONE);
				this.viewHolder.userIcon2.setVisibility(View.GONE);
				tweetMenu = this.viewHolder.iconLayout;
				userIcon = this.viewHolder.userIcon;
				replyUserIcon = this.viewHolder.replyUserIcon;
				replyFromIcon = this.viewHolder.replyToIcon;
				colorLabelView = this.viewHolder.colorLabel;
			}
			DebugLog.trace.lap("views shown by isMyIconToRight.");

			{
				// Sizes are in dp before conversion. The icon is the preferred size plus 3 + 3
				// wide and plus 3 tall, and each reply icon is half the size minus 2, using
				// integer division. For a size of 48, that gives 54 × 51 for the icon and 22 × 22
				// for each reply icon. For a size of 45, the reply icons get 20.
				final int roundedCornerPadding = 3;
				final int replyMarkMargin = 3;

				int width_icon = (int) AppUtils.dpToPx(this.activity, (AppPreferences.getSizeIcon(this.activity) + roundedCornerPadding + replyMarkMargin));
				int height_icon = (int) AppUtils.dpToPx(this.activity, (AppPreferences.getSizeIcon(this.activity) + roundedCornerPadding));
				ViewGroup.MarginLayoutParams params_icon = (ViewGroup.MarginLayoutParams) userIcon.getLayoutParams();
				params_icon.width = width_icon;
				params_icon.height = height_icon;

				int replyFromWidth = (int) AppUtils.dpToPx(this.activity, (AppPreferences.getSizeIcon(this.activity) / 2) - 2);
				int replyFromHeight = (int) AppUtils.dpToPx(this.activity, (AppPreferences.getSizeIcon(this.activity) / 2) - 2);
				ViewGroup.MarginLayoutParams paramsReplyFromUserIcon = (ViewGroup.MarginLayoutParams) replyUserIcon.getLayoutParams();
				paramsReplyFromUserIcon.width = replyFromWidth;
				paramsReplyFromUserIcon.height = replyFromHeight;

				int replyToWidth = (int) AppUtils.dpToPx(this.activity, (AppPreferences.getSizeIcon(this.activity) / 2) - 2);
				int replyToHeight = (int) AppUtils.dpToPx(this.activity, (AppPreferences.getSizeIcon(this.activity) / 2) - 2);
				ViewGroup.MarginLayoutParams paramsReplyToUserIcon = (ViewGroup.MarginLayoutParams) replyFromIcon.getLayoutParams();
				paramsReplyToUserIcon.width = replyToWidth;
				paramsReplyToUserIcon.height = replyToHeight;

				DebugLog.trace.lap("icon visibility set");
			}

			this.viewHolder.nameTextView.setVisibility(AppPreferences.isShowName(this.activity) ? View.VISIBLE : View.GONE);
			this.viewHolder.nameTextView.setTextSize(AppPreferences.getSizeName(this.activity));
			final int screenNameSize = AppPreferences.getSizeScreenName(this.activity);
			this.viewHolder.getScreenNameTextView(this.activity).setTextSize(screenNameSize);
			this.viewHolder.getTimestampTextView(this.activity).setTextSize(screenNameSize);
			this.viewHolder.timestampTextView.setTextSize(screenNameSize);

			final int sizeTextPx = AppPreferences.getSizeText(this.activity);
			final float lineSpacingPt = AppPreferences.getLineSpacingMenu(this.activity);

			this.viewHolder.retweetNotificationTextView.setTextSize(sizeTextPx);
			this.viewHolder.favoriteNotificationTextView.setTextSize(sizeTextPx);
			this.viewHolder.followNotificationTextView.setTextSize(sizeTextPx);
			this.viewHolder.listNotificationTextView.setTextSize(sizeTextPx);
			this.viewHolder.quotNotificationTextView.setTextSize(sizeTextPx);

			// At most one notification layout is visible, the one matching notificationType. Any
			// other type hides all five.
			this.viewHolder.retweetNotificationLayout.setVisibility(TweetData.NotificationType.retweet == this.displayTweet.notificationType ? View.VISIBLE : View.GONE);
			this.viewHolder.favoriteNotificationLayout.setVisibility(TweetData.NotificationType.favorite == this.displayTweet.notificationType ? View.VISIBLE : View.GONE);
			this.viewHolder.followNotificationLayout.setVisibility(TweetData.NotificationType.follow == this.displayTweet.notificationType ? View.VISIBLE : View.GONE);
			this.viewHolder.listNotificationLayout.setVisibility(TweetData.NotificationType.list == this.displayTweet.notificationType ? View.VISIBLE : View.GONE);
			this.viewHolder.quotNotificationLayout.setVisibility(TweetData.NotificationType.quot == this.displayTweet.notificationType ? View.VISIBLE : View.GONE);

			// Follow and list notifications hide the tweet text. A list notification instead
			// places the tweet text inside the "added you to list" label.
			if (TweetData.NotificationType.follow == this.displayTweet.notificationType) {
				this.viewHolder.tweetTextView.setVisibility(View.GONE);
			} else if (TweetData.NotificationType.list == this.displayTweet.notificationType) {
				this.viewHolder.tweetTextView.setVisibility(View.GONE);
				this.viewHolder.listNotificationTextView.setText(this.activity.getString(R.string.label_added_you_to_list, this.displayTweet.getText()));
			} else {
				this.viewHolder.tweetTextView.setVisibility(View.VISIBLE);
				this.viewHolder.tweetTextView.setTextSize(sizeTextPx);
				this.viewHolder.tweetTextView.setIncludeFontPadding(false);
				// With a multiplier of 0, each line's height is the added value alone: text size ×
				// 1.4 × the spacing preference. For example, 30 px text with a preference of 1.0
				// gives 42 px lines.
				this.viewHolder.tweetTextView.setLineSpacing(this.viewHolder.tweetTextView.getTextSize() * 1.4f * lineSpacingPt,0f);
			}

			final int sizeViaAndRetweet = AppPreferences.getSizeViaAndRetweet(this.activity);

			this.viewHolder.additionTextView.setTextSize(sizeViaAndRetweet);
			this.viewHolder.retweetedByTextView.setTextSize(sizeViaAndRetweet);
			this.viewHolder.favoritedTextView.setTextSize(sizeViaAndRetweet);
			ThemeHelper.applyThemeBackground(this.activity, true, this.viewHolder.recentlyLayout);
			ThemeHelper.applyThemeBackground(this.activity, true, replyUserIcon);
			ThemeHelper.applyThemeBackground(this.activity, true, replyFromIcon);

			// INVISIBLE rather than GONE, so a disabled tweet keeps its space in the list.
			this.viewHolder.recentlyLayout.setVisibility(this.displayTweet.getEnabled() ? View.VISIBLE : View.INVISIBLE);
			// The sub-action button is offered only on status tweets outside OtherFunction. Its
			// listeners are cleared together with hiding it, so a reused button does not keep
			// handlers from an earlier bind.
			if (isTimelineOrConversation && TweetData.TweetType.status == this.displayTweet.getType() && TimelineType.OtherFunction != this.timelineType) {
				if (AppPreferences.isTweetSubAction(this.activity)) {
					this.viewHolder.subActionIcon.setVisibility(AppPreferences.isShowSubActionButton(this.activity) ? View.VISIBLE : View.GONE);
					this.viewHolder.subActionButton.setVisibility(View.VISIBLE);
					this.viewHolder.subActionButton.setOnClickListener(this);
					this.viewHolder.subActionButton.setOnLongClickListener(this);
				} else {
					this.viewHolder.subActionIcon.setVisibility(View.GONE);
					this.viewHolder.subActionButton.setVisibility(View.GONE);
					this.viewHolder.subActionButton.setOnClickListener(null);
					this.viewHolder.subActionButton.setOnLongClickListener(null);
				}
			} else {
				this.viewHolder.subActionButton.setVisibility(View.GONE);
				this.viewHolder.subActionIcon.setVisibility(View.GONE);
			}
		} else if (ViewMode.Detail == viewMode) {
			userIcon = this.viewHolder.detailIconImageView;
			colorLabelView = this.viewHolder.detailLabelView;

			this.viewHolder.detailRetweetedByLayout.setOnClickListener(this);
			this.viewHolder.detailFavoritedLayout.setOnClickListener(this);

			final float lineSpacingPt = AppPreferences.getLineSpacingMenu(this.activity);

			this.viewHolder.detailMessageTextView.setIncludeFontPadding(false);
			this.viewHolder.detailMessageTextView.setLineSpacing(this.viewHolder.detailMessageTextView.getTextSize() * 1.4f  * lineSpacingPt, 0f);
		} else if (isRetweetedBy) {
			userIcon = this.viewHolder.userIconImageView;
			colorLabelView = this.viewHolder.userLabelView;

			ImageLoaderHelper.cancelDisplay(userIcon);
			if (ViewMode.RetweetedBy == viewMode) {
				this.viewHolder.userRemoveImageButton.setVisibility(View.GONE);
			} else if (isListMember) {
				this.viewHolder.userTimestampTextView.setVisibility(View.GONE);
				this.viewHolder.userCreatedAtTextView.setVisibility(View.GONE);
				if (ViewMode.ListMember == viewMode) {
					this.viewHolder.userRemoveImageButton.setOnClickListener(this);
					this.viewHolder.userRemoveImageButton.setTag(this.displayTweet);
				} else {
					this.viewHolder.userRemoveImageButton.setVisibility(View.GONE);
				}
			}
		}
		DebugLog.trace.lap("views properties set");

		final boolean hasExtraLabel = this.displayTweet.hasExtraLabel();

		// The first matching rule wins. A positive index selects the quoted-tweet color, then a
		// retweet, then the user's own tweet, then text containing the account's screen name as a
		// plain substring. A tweet that is both a retweet and the user's own therefore gets the
		// retweet color. A value of 0 clears the background resource.
		final int backgroundColorId;
		if (0L < this.displayTweet.index) {
			 backgroundColorId = Column.backgroundColorRes(AppPreferences.getBackgroundColorOfQuotedTweets(this.activity));
		 } else if (hasExtraLabel) {
			backgroundColorId = Column.backgroundColorRes(AppPreferences.getBackgroundColorOfRetweets(this.activity));
		} else if (this.account.getDisplayScreenName().equals(this.displayTweet.getScreenName())) {
			backgroundColorId = Column.backgroundColorRes(AppPreferences.getBackgroundColorOfMe(this.activity));
		} else if (this.displayTweet.getText().contains(this.account.getDisplayScreenName())) {
			backgroundColorId = Column.backgroundColorRes(AppPreferences.getBackgroundColorToMe(this.activity));
		} else {
			backgroundColorId = 0;
		}
		this.backgroundView.setBackgroundResource(backgroundColorId);
		DebugLog.trace.lap("background color set");

		if (!isRetweetedBy) {
			// Builds the "retweeted by" line from the wrapper tweet, showing the retweeter's name,
			// the count and the retweeter's icon. It then swaps displayTweet to the retweeted
			// status. If the status cannot be found, a warning toast is shown and binding stops
			// with false.
			if (TweetData.TweetType.status == this.displayTweet.getType() && hasExtraLabel) {
				this.viewHolder.countsLayout.setVisibility(View.VISIBLE);
				final String retweetedByText = this.activity.getString(R.string.twitter_retweeted_by_user_and_count, this.displayTweet.getDisplayName(), TweetHelper.formatLocalizedValue(this.activity, this.displayTweet.getRetweetCount()));
				this.viewHolder.getRetweetLayout(this.viewMode).setVisibility(View.VISIBLE);
				this.viewHolder.getRetweeterIcon(this.viewMode).setVisibility(View.VISIBLE);
				this.viewHolder.getRetweeterIcon(this.viewMode).setImageDrawable(this.activity.getResources().getDrawable(this.placeholderIconRes));
				{
					DebugLog.trace.lap("getRetweetedProfileImage");
					final String profileImage = TweetHelper.getTweetProfileImage(activity, this.displayTweet);
					BitmapLoadTask.load(this.activity, profileImage, this.viewHolder.getRetweeterIcon(this.viewMode), false, null);
				}

				this.viewHolder.getRetweetTextView(this.viewMode).setText(retweetedByText);
				int colorResource = Column.defaultColorRes(this.activity);
				// The retweeter's name is tinted with that user's color label when the option is
				// on and a column exists for the account and retweeter id. Otherwise it keeps the
				// default label color.
				if (AppPreferences.isEnableColorLabelToRetweetedBy(activity)) {
					final Column column = ColumnCache.get(this.activity, Column.makeKey(account.getDisplayScreenName(), this.displayTweet.getUserId()));
					if (column != null) {
						colorResource = column.getColorRes(this.activity);
					}
				}
				this.viewHolder.getRetweetTextView(this.viewMode).setTextColor(this.activity.getResources().getColor(colorResource));

				DebugLog.trace.lap("retweeted status set");

				try {
					this.displayTweet = StatusCache.get(this.activity, this.displayTweet.getExtraLabel());
					if (this.displayTweet == null) {
						DialogUtils.showWarningToast(this.activity, this.activity.getString(R.string.error_text));
						return false;
					}
				} catch (Exception e) {
					TweetHelper.showErrorDialog(this.activity, e, null);
					return false;
				}
			} else {
				// The counts row is hidden on ordinary timeline rows unless the user asked for
				// retweet and favorite names. Detail mode always shows it.
				if (!this.isDetailMode && !AppPreferences.isShowRetweetsAndFavoritesName(this.activity)) {
					// normal.
					this.viewHolder.countsLayout.setVisibility(View.GONE);
				} else {
					// big.
					this.viewHolder.countsLayout.setVisibility(View.VISIBLE);
				}

				// For non-retweets the count line reads "<count> <retweets label>" in the theme's
				// secondary text color, and no retweeter icon is shown. A count of zero hides the
				// line.
				if (0L < this.displayTweet.getRetweetCount()) {
					final String retweetsText = TweetHelper.formatLocalizedValue(this.activity, this.displayTweet.getRetweetCount()) + " " +  this.activity.getString(R.string.twitter_retweets);
					this.viewHolder.getRetweetLayout(this.viewMode).setVisibility(View.VISIBLE);
					this.viewHolder.getRetweeterIcon(this.viewMode).setVisibility(View.GONE);
					this.viewHolder.getRetweetTextView(this.viewMode).setText(retweetsText);
					final int colorResId = this.activity.getResources().getColor(AppUtils.isLightTheme(this.activity) ? android.R.color.secondary_text_light : android.R.color.secondary_text_dark);
					this.viewHolder.getRetweetTextView(this.viewMode).setTextColor(colorResId);
				} else {
					this.viewHolder.getRetweetLayout(this.viewMode).setVisibility(View.GONE);
				}
			}

			// Reads displayTweet after any swap, so a retweet row shows the retweeted status's
			// favorites. hasExtraLabel was captured before the swap. Retweet rows outside detail
			// mode therefore show only the bare number, while other rows use the full count
			// string.
			final long favorites = this.displayTweet.getFavoriteCount();
			if (0L < favorites) {
				this.viewHolder.getFavoriteLayout(this.viewMode).setVisibility(View.VISIBLE);
				String favoriteRetweetCount = null;
				if (this.isDetailMode || !hasExtraLabel) {
					favoriteRetweetCount = this.activity.getString(R.string.twitter_favorite_count, TweetHelper.formatLocalizedValue(this.activity, favorites));
				} else {
					favoriteRetweetCount = TweetHelper.formatLocalizedValue(this.activity, favorites);
				}
				this.viewHolder.getFavoriteTextView(this.viewMode).setText(favoriteRetweetCount);
			} else {
				this.viewHolder.getFavoriteLayout(this.viewMode).setVisibility(View.GONE);
			}
		}
		DebugLog.trace.lap("views end.");

		// Only the list-row branch sets tweetMenu. The tag is the possibly swapped displayTweet,
		// so tapping the icon of a retweet opens the retweeted author's profile. The view is also
		// registered for the context menu.
		if (tweetMenu != null) {
			tweetMenu.setOnClickListener(this);
			tweetMenu.setTag(this.displayTweet);
			this.activity.registerForContextMenu(tweetMenu);
		}
		DebugLog.trace.lap("icon ivent set");
		if (loadProfileImage) {
			userIcon.setImageDrawable(this.activity.getResources().getDrawable(this.placeholderIconRes));
			{
				DebugLog.trace.lap("getProfileImage");
				final String profileImage = TweetHelper.getTweetProfileImage(activity, this.displayTweet);
				BitmapLoadTask.load(this.activity, profileImage, userIcon, false, null);
			}
			// A positive sortOrder is handed to ImageLoadTask as the id to show in replyUserIcon.
			// A positive inReplyToUserId is shown in replyFromIcon when reply avatars are enabled.
			// Each icon's bitmap is cleared before it is shown so the previous image does not
			// flash.
			if (isTimelineOrConversation) {
				if (0L < this.displayTweet.sortOrder) {
					replyUserIcon.setImageBitmap(null);
					replyUserIcon.setVisibility(View.VISIBLE);
					ImageLoadTask.load(this.activity, replyUserIcon, this.displayTweet.sortOrder);
				}
				if (AppPreferences.isDisplaysReplyAvatar(this.activity) && 0L < this.displayTweet.inReplyToUserId) {
					replyFromIcon.setImageBitmap(null);
					replyFromIcon.setVisibility(View.VISIBLE);
					ImageLoadTask.load(this.activity, replyFromIcon, this.displayTweet.inReplyToUserId);
				}
			}
		}
		DebugLog.trace.lap("profile image got");

		applyColorLabel(colorLabelView, isTimelineOrConversation, isRetweetedBy);

		if (isTimelineOrConversation) {
			this.viewHolder.updateNameLayout(this.activity);
		}
		this.viewHolder.getUserNameTextView(this.viewMode).setText(this.displayTweet.getUserName()); // UserName
		this.viewHolder.getVerifiedIcon(this.viewMode).setVisibility(this.displayTweet.isVerified() ? View.VISIBLE : View.GONE); // Verified
		this.viewHolder.getDisplayNameTextView(this.viewMode, this.activity).setText(this.displayTweet.getDisplayName()); // DisplayName
		this.viewHolder.getProtectedIcon(this.viewMode, this.activity).setVisibility(this.displayTweet.isProtected() ? View.VISIBLE : View.GONE); // Protected

		// The favorited mark shows if either the wrapper or the retweeted status is favorited.
		this.viewHolder.getFavoritedIcon(this.viewMode, this.activity).setVisibility((this.originalTweet.isFavorited() || this.displayTweet.isFavorited()) ? View.VISIBLE : View.GONE); // favorited icon

		// The relative time is tagged with the tweet's title, which onClick opens as a URL. The
		// absolute time is either hidden, shown as "HH:mm" in one-line-name mode, or shown in the
		// account's date-time format.
		if (isTimelineOrConversation || ViewMode.RetweetedBy == viewMode) {
			final String timeText = getTimestampText(true);

			final TextView timestamp1TextView = this.viewHolder.getTimestampTextView(this.viewMode);
			final TextView timestamp2TextView = this.viewHolder.getAbsoluteTimeTextView(this.viewMode, this.activity);

			timestamp1TextView.setText(timeText);
			timestamp1TextView.setTag(this.displayTweet.getTitle());
			timestamp1TextView.setOnClickListener(this);

			if (AppPreferences.isHideAbsoluteTime(this.activity)) {
				timestamp2TextView.setVisibility(View.GONE);
			} else {
				final String createdAt = this.displayTweet.formatDate(AppPreferences.isShowOneLineName(this.activity) ? "HH:mm" : AccountHelper.getDateTimeFormat(this.activity));
				timestamp2TextView.setText(createdAt);
				timestamp2TextView.setVisibility(View.VISIBLE);
			}
		} else if (isDetailMode) {
			final String timeText = getTimestampText(false);
			final String createdAt = this.displayTweet.formatDate(AccountHelper.getDateTimeFormat(this.activity));
			this.viewHolder.detailCreatedAtTextView.setText(timeText); // moment
			this.viewHolder.detailTimestampTextView.setOnClickListener(new View.OnClickListener() { 
				@Override
				public void onClick(View v) {
					AppUtils.openUrlWithChooser(TweetViewBinder.this.activity, TweetViewBinder.this.displayTweet.getTitle());
				}
			});
			TextView detailTimestampText = this.viewHolder.detailTimestampTextView;
			detailTimestampText.setText(this.displayTweet.getLinkedTitle(createdAt));
		}
		DebugLog.trace.lap("timestamp set");

		// User rows have no text, thumbnails or client label, so binding ends here with success.
		if (isRetweetedBy) { return true; }

		// html text
		if (TweetData.NotificationType.list != this.displayTweet.notificationType) {
			if (!this.isDetailMode && AppPreferences.isSimpleTweet(this.activity)) {
				this.viewHolder.getTweetTextView(this.viewMode).setText(this.displayTweet.getCleanHtml());
			} else if (this.isDetailMode && TweetData.TweetType.message == this.displayTweet.getType()){
				this.viewHolder.getTweetTextView(this.viewMode).setText(this.displayTweet.getSummarySpanned());
			} else {
				this.viewHolder.getTweetTextView(this.viewMode).setText(this.displayTweet.getTextSpanned());
			}
		}
		DebugLog.trace.lap("html text set");

		// The thumbnail layout's tag is cleared before loadThumbnails starts a new load for this
		// tweet.
		this.viewHolder.getThumbnailLayout(this.viewMode).setTag(null);
		// thumbnail
		DebugLog.trace.lap("thumbnail view set gone");
		loadThumbnails(this.displayTweet.getKey());
		DebugLog.trace.lap("thumbnails got");

		// via
		final String clientNameText = TweetHelper.buildViaText(this.activity, this.displayTweet, " ");

		// The client icon starts hidden. It is shown only when the source app's display name
		// matches a known AppVariant. The preference is bypassed in detail mode.
		this.viewHolder.getClientIcon(viewMode).setVisibility(View.GONE);
		if (PrefUtils.getBoolean(this.activity, "show_client_icon", true) || isDetailMode) {
			final AppVariant kind = AppVariant.findByDisplayName(this.displayTweet.getSourceApp());
			if (kind != null) {
				this.viewHolder.getClientIcon(this.viewMode).setImageResource(kind.iconRes);
				this.viewHolder.getClientIcon(this.viewMode).setVisibility(View.VISIBLE);
			}
		}

		if (!TextUtils.isEmpty(clientNameText) && AppPreferences.isShowClientName(this.activity)) {
			this.viewHolder.getClientLayout(this.viewMode).setVisibility(View.VISIBLE);
		} else {
			this.viewHolder.getClientLayout(this.viewMode).setVisibility(View.GONE);
		}

		// In detail mode, links are handled by the movement method, which calls onLinkClick, and
		// the client text is rendered as HTML links. On rows, a touch listener runs the link
		// handling only while links-on-tweets is enabled. Returning false otherwise lets the row
		// receive the touch. Row client text has its tags stripped.
		if (this.isDetailMode) {
			this.viewHolder.getTweetTextView(this.viewMode).setMovementMethod(new ClickableLinkMovement(this.activity, this));
			this.viewHolder.getClientTextView(this.viewMode).setMovementMethod(LinkMovementMethod.getInstance());
			this.viewHolder.getClientTextView(this.viewMode).setText(Html.fromHtml(clientNameText));
		} else {
			this.viewHolder.getTweetTextView(this.viewMode).setOnTouchListener(new View.OnTouchListener() {				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (!AppPreferences.isLinkOnTweets(TweetViewBinder.this.activity)) {
						return false;
					}
					final TextView textView = TweetViewBinder.this.viewHolder.getTweetTextView(TweetViewBinder.this.viewMode);
					// A fresh ClickableLinkMovement and a SpannableString copy of the text are
					// built for each touch event, and the touch is consumed only if that call
					// returns true.
					return new ClickableLinkMovement(TweetViewBinder.this.activity, TweetViewBinder.this).onTouchEvent(textView, new SpannableString(textView.getText()), event);
				}
			});
			this.viewHolder.getClientTextView(this.viewMode).setText(TextUtils.stripTags(clientNameText));
		}

		DebugLog.trace.end();
		return true;
	}

	@Override
	public void onClick(final View view) {
		switch(view.getId()) {
			// Icon
			case R.id.iconLayout:
			// The tag is the tweet stored by bindTweet. Tapping the user's own icon does nothing.
			// Any other user opens SubActivity with the screen name.
			case R.id.iconLayout2: {
				// プロフィール画像
				final TweetData tag = (TweetData) view.getTag();

				if (tag == null) {
					return;
				}

				final String screenName = tag.getScreenName();
				final String accountName = this.account.getDisplayScreenName();

				if (accountName.equals(screenName)) {
					break;
				}

				final Intent intent = new Intent(this.activity, SubActivity.class);
				intent.putExtra("screen_name", screenName);
				this.activity.startActivity(intent);
			}
			break;
			case R.id.detailTwitterImageView: {
				final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/"));
				this.activity.startActivity(intent);
			}
			break;
			// Notification rows ignore the tap. The tag holds the status URL set during binding,
			// and an empty tag does nothing.
			case R.id.timestampTextView: {
				// タイムスタンプ
				// リンク先を表示
				final TweetData.TweetType tweetType =  this.displayTweet.getType() ;
				if (TweetData.TweetType.notification == tweetType) {
					return;
				}
				final String timestampUrl = TextUtils.toStringOrEmpty(view.getTag());
				if (TextUtils.isEmpty(timestampUrl)) {
					return;
				}
				AppUtils.openUrl(TweetViewBinder.this.activity, timestampUrl);
			}
			break;
			// The tweet tag's key is passed to startRemoveMember after the user confirms. The cast
			// assumes the host activity is ListMemberActivity, and the button is wired only in
			// ListMember mode.
			case R.id.userRemoveImageButton: {
				// リスト用 メンバー情報 ユーザーを削除ボタン
				final TweetData tweetData = (TweetData) view.getTag();
				if (tweetData == null) {
					return;
				}
				DialogUtils.showConfirm(TweetViewBinder.this.activity, TweetViewBinder.this.activity.getString(R.string.confirm_remove_member_from_list), new DialogInterface.OnClickListener() {					
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						dialog.dismiss();
						switch(which) {
							case DialogInterface.BUTTON_POSITIVE: {
								((ListMemberActivity)TweetViewBinder.this.activity).startRemoveMember(tweetData.getKey());
							}
						}
					}
				});
			}
			break;
			case R.id.detailRetweetedByLayout: {
				TweetHelper.showRetweetedBy(this.activity, 1, this.displayTweet);
			}
			break;
			case R.id.detailFavoritedLayout: {
				TweetHelper.openOfficialApp(this.activity, this.displayTweet);
			}
			break;
			// Tries each handler in turn: YouTube links open the URL, Vine links open the tweet,
			// and the GIF-animation service shows an informational dialog. Video and animated GIF
			// go through openMedia. Any other link is a still image. For images, the full URLs of
			// every visible still-image thumbnail are collected in slot order, and the viewer
			// opens at the tapped one. For example, slots [photo, video, photo] pass two URLs.
			case R.id.thumbnailImageView1:
			case R.id.thumbnailImageView2:
			case R.id.thumbnailImageView3:
			case R.id.thumbnailImageView4:
			case R.id.thumbnailImageView5:
			case R.id.thumbnailImageView6:
			case R.id.thumbnailImageView7:
			case R.id.thumbnailImageView8:
			case R.id.detailThumbnailImageView1:
			case R.id.detailThumbnailImageView2:
			case R.id.detailThumbnailImageView3:
			case R.id.detailThumbnailImageView4:
			case R.id.detailThumbnailImageView5:
			case R.id.detailThumbnailImageView6:
			case R.id.detailThumbnailImageView7:
			case R.id.detailThumbnailImageView8: {
				// サムネイル
				final MediaLinkExtractor.MediaLink link = (MediaLinkExtractor.MediaLink) view.getTag(R.string.tag_thumbnail_url);
				if (link == null) {
					return;
				}
				if (link.url.matches(MediaLinkExtractor.MediaService.YouTube.pattern)) {
					AppUtils.openUrl(this.activity, link.url);
				} else if (link.url.matches(MediaLinkExtractor.MediaService.Vine.pattern)) {
					TweetHelper.openTweetLink(this.activity, this.displayTweet.getScreenName(), this.displayTweet.getId());
				} else if (link.url.matches(MediaLinkExtractor.MediaService.GifAnimation.pattern)) {
					DialogUtils.showInformation(this.activity, this.activity.getString(R.string.cant_play_this_video));
				} else if (MediaType.video == link.type) {
					openMedia(link.streamUrls, MediaLauncher.MediaType.video, link.mediumUrl);
				} else if (MediaType.animated_gif == link.type) {
					openMedia(link.streamUrls, MediaLauncher.MediaType.animated_gif, link.mediumUrl);
				} else {
					final ArrayList<ImageView> thumbs = new ArrayList<ImageView>();
					if (this.isDetailMode) {
						thumbs.add(this.viewHolder.detailThumbnailImageView1);
						thumbs.add(this.viewHolder.detailThumbnailImageView2);
						thumbs.add(this.viewHolder.detailThumbnailImageView3);
						thumbs.add(this.viewHolder.detailThumbnailImageView4);
						thumbs.add(this.viewHolder.detailThumbnailImageView5);
						thumbs.add(this.viewHolder.detailThumbnailImageView6);
						thumbs.add(this.viewHolder.detailThumbnailImageView7);
						thumbs.add(this.viewHolder.detailThumbnailImageView8);
					} else {
						thumbs.add(this.viewHolder.thumbnailImageView1);
						thumbs.add(this.viewHolder.thumbnailImageView2);
						thumbs.add(this.viewHolder.thumbnailImageView3);
						thumbs.add(this.viewHolder.thumbnailImageView4);
						thumbs.add(this.viewHolder.thumbnailImageView5);
						thumbs.add(this.viewHolder.thumbnailImageView6);
						thumbs.add(this.viewHolder.thumbnailImageView7);
						thumbs.add(this.viewHolder.thumbnailImageView8);
					}
					final ArrayList<String> images = new ArrayList<String>();
					MediaLinkExtractor.MediaLink linkItem = null;
					for (final ImageView thumbView : thumbs) {
						linkItem = (MediaLinkExtractor.MediaLink) thumbView.getTag(R.string.tag_thumbnail_url);
						// Hidden slots, untagged slots, videos, animated GIFs and the three
						// special services are left out, so only still images reach the viewer.
						if (thumbView.getVisibility() != View.VISIBLE || linkItem == null || MediaType.video == linkItem.type || MediaType.animated_gif == linkItem.type || linkItem.url.matches(MediaLinkExtractor.MediaService.YouTube.pattern) || linkItem.url.matches(MediaLinkExtractor.MediaService.Vine.pattern) || linkItem.url.matches(MediaLinkExtractor.MediaService.GifAnimation.pattern)) { continue; }
						images.add(linkItem.fullUrl);
					}
					final String linkUrl = link.fullUrl;
					final String[] imageUrls = images.toArray(new String[]{});
					TweetHelper.openImageViewer(this.activity, linkUrl, imageUrls, false);
				}
			}
			break;
			case R.id.menuMoreButtonBaseImage: {
				// Subaction.
				openMoreMenu(view);
			}
			break;
			default: {
				DialogUtils.showNotImplemented(this.activity);
			}
		}
	}

	/**
	 * A missing array, an empty array or an empty first stream URL shows an explanatory alert
	 * instead of launching. Otherwise MediaLauncher receives the stream URLs, the type name and
	 * the medium URL.
	 */
	public void openMedia(final String[] streamUrls, final MediaLauncher.MediaType mediaType, final String url) {
		if (streamUrls == null || streamUrls.length == 0 || TextUtils.isEmpty(streamUrls[0])) {
			DialogUtils.showAlert(this.activity, this.activity.getString(R.string.if_you_want_to_view_the_video));
			return;
		}
		MediaLauncher.showMediaOptions(activity, streamUrls, mediaType.name(), url);
	}

	/**
	 * bindTweet passes isRetweetedBy as isLeftIconMode. Nothing is done when color labels are
	 * disabled, except in detail mode. The name color starts at the default. Link and text colors
	 * start at the theme colors. With a column for the tweet's author, the label takes the column
	 * color. The name takes it in timeline or user rows when "color_label_name" is set. Link and
	 * text take it only outside user rows and when their own preferences allow. With no column,
	 * the label turns transparent when default labels are off.
	 */
	public void applyColorLabel(final View colorLabelView, final boolean isTimeline, final boolean isLeftIconMode) {
		DebugLog.trace.start();
		if (!this.isDetailMode && AppPreferences.isDisableColorLabel(activity)) return;
		try {
			int defaultColorResId = Column.defaultColorRes(activity); // 未選択時の色コードを取得
			int linkTextColor = ThemeHelper.fallbackColor(activity, AppUtils.isLightTheme(activity));
			int foregroundColor = AppUtils.isLightTheme(activity) ? ThemeSettings.getLightTextColor(activity) : ThemeSettings.getDarkTextColor(activity);
			DebugLog.trace.lap("color settings initialized");
			final Column column = ColumnCache.get(activity, Column.makeKey(account.getDisplayScreenName(), displayTweet.getUserId())); // カラーラベルのデータを取得
			DebugLog.trace.lap("colorLabelData got");

			int labelColorResId = defaultColorResId;
			if (column != null) {
				labelColorResId = column.getColorRes(this.activity);
				if ((isTimeline || isLeftIconMode) && PrefUtils.getBoolean(activity, "color_label_name", true)) {
					defaultColorResId = labelColorResId;
				}
				if (!isLeftIconMode) {
					if (PrefUtils.getBoolean(activity, "color_label_linked", true)) {
						linkTextColor = activity.getResources().getColor(labelColorResId);
					}
					if (PrefUtils.getBoolean(activity, "color_label_text", false)) {
						foregroundColor = activity.getResources().getColor(labelColorResId);
					}
				}
			} else {
				if (!PrefUtils.getBoolean(activity, "color_label_show_default", true)) labelColorResId = R.color.transparent;
			}
			DebugLog.trace.lap("color resourceid got");

			// The width preference is stored as a string in dp, so the default "2" gives a 2 dp
			// bar. A non-numeric value throws here, and the exception is reported through the
			// error dialog below.
			final int labelWidth = (int) AppUtils.dpToPx(activity, (int) Long.valueOf(PrefUtils.getString(activity, "size_label_width", "2")).longValue());
			final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(labelWidth, LinearLayout.LayoutParams.MATCH_PARENT);
			// Timeline labels get 6 dp of vertical margin, and other modes get 4 dp of horizontal
			// margin.
			if (isTimeline) {
				params.topMargin = (int) AppUtils.dpToPx(activity, 6);
				params.bottomMargin = (int) AppUtils.dpToPx(activity, 6);
			} else {
				params.leftMargin = (int) AppUtils.dpToPx(activity, 4);
				params.rightMargin = (int) AppUtils.dpToPx(activity, 4);
			}
			colorLabelView.setLayoutParams(params);
			colorLabelView.setBackgroundColor(activity.getResources().getColor(labelColorResId));
			viewHolder.getUserNameTextView(viewMode).setTextColor(activity.getResources().getColor(defaultColorResId));
			if (!isLeftIconMode) {
				viewHolder.getTweetTextView(viewMode).setLinkTextColor(linkTextColor);
				viewHolder.getTweetTextView(viewMode).setTextColor(foregroundColor);
				if (this.isDetailMode) {
					viewHolder.getClientTextView(viewMode).setLinkTextColor(linkTextColor);
					if (AppPreferences.isEnableColorSettingsForPro(activity)) {
						viewHolder.getRetweetTextView(viewMode).setTextColor(linkTextColor);
						viewHolder.getFavoriteTextView(viewMode).setTextColor(linkTextColor);
					}
				}
			}
		} catch (Exception e) {
			DialogUtils.showError(activity, e, null);
			e.printStackTrace();
		}
		DebugLog.trace.end();
	}

	// サムネイル周辺のレイアウト
	public int layoutThumbnailGrid(final int thumbnailCount) {
		final AppPreferences.ThumbnailSize size = AppPreferences.getThumbnailSize(activity);
		final int basicColumnsRaw = AppPreferences.getThumbnailSize(activity).columnSpan;
		double width_ratio;
		double height_ratio;
		if (2 <= thumbnailCount) {
			width_ratio = 1.0d / basicColumnsRaw;
		} else {
			width_ratio = size.aspectWidth / size.aspectHeight;
		}
		if ((AppPreferences.ThumbnailSize.size_full != size && 4.0d / 8.0d == width_ratio && 3 <= thumbnailCount) || AppPreferences.isWideThumbnails(activity)) {
			height_ratio = 1.0d / 2.0d;
		} else {
			height_ratio = 1.0d;
		}
		final int frame_width = viewHolder.thumbnailRelativeLayout.getWidth();
		// A frame that has not been laid out has width 0. The count is saved and the runnable
		// re-runs this method 10 ms later, reposting until a width appears. This call returns 0
		// meanwhile. new Handler() binds to the calling thread's looper, so the method must run on
		// a thread that has one.
		if (frame_width <= 0) {
			this.pendingPosition = thumbnailCount;
			new Handler().postDelayed(this.pendingLayout, 10);
			return 0;
		}
		final int w = (int) (frame_width * width_ratio);
		final int h = (int) (w * height_ratio);
		final int measuredWidth = this.viewHolder.thumbnailContainers[0].getWidth();
		final int measuredHeight = this.viewHolder.thumbnailContainers[0].getHeight();
		// The slots are resized only when the first slot's current size differs, which avoids
		// repeated layout requests. Play marks are set to a third of the cell size.
		if (w != measuredWidth || h != measuredHeight) {
			for (final RelativeLayout thumb : this.viewHolder.thumbnailContainers) {
				thumb.getLayoutParams().width = w;
				thumb.getLayoutParams().height = h;
			}
			for (final ImageView videoMark : this.viewHolder.thumbnailPlayImageViews) {
				videoMark.getLayoutParams().width = w / 3;
				videoMark.getLayoutParams().height = h / 3;
			}
		}
		final int frames = (thumbnailCount / basicColumnsRaw) + ((thumbnailCount % basicColumnsRaw == 0) ? 0 : 1);
		return frames * h;
	}

	// サムネイルを並べ、枠の現在の高さとの差を返す
	public int measureThumbnailOverflow() {
		final int imageCount = displayTweet.getImageCount();
		final int measuredHeight1 = viewHolder.thumbnailRelativeLayout.getHeight();
		final int positionOffset;
		if (2 <= imageCount) {
			positionOffset = AppPreferences.getThumbnailSize(this.activity).columnSpan;
		} else {
			positionOffset = AppPreferences.getThumbnailSize(this.activity).rowSpan;
		}
		for (int i=0; i < viewHolder.thumbnailContainers.length; i++) {
			if (i == 0) continue;
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) viewHolder.thumbnailContainers[i].getLayoutParams();
			if (i % positionOffset == 0) {
				params.addRule(RelativeLayout.ALIGN_LEFT, viewHolder.thumbnailContainers[i - positionOffset].getId());
				params.addRule(RelativeLayout.BELOW, viewHolder.thumbnailContainers[i - positionOffset].getId());
				params.addRule(RelativeLayout.RIGHT_OF, 0);
				params.addRule(RelativeLayout.ALIGN_TOP, 0);
			} else {
				params.addRule(RelativeLayout.RIGHT_OF, viewHolder.thumbnailContainers[i - 1].getId());
				params.addRule(RelativeLayout.ALIGN_TOP, viewHolder.thumbnailContainers[i - 1].getId());
				params.addRule(RelativeLayout.ALIGN_LEFT, 0);
				params.addRule(RelativeLayout.BELOW, 0);
			}
		}
		// The first imageCount slots and their image views are shown, capped at the number of
		// slots. The result is the grid height minus the frame's current height. It is negative
		// when sizing was deferred, because layoutThumbnailGrid returned 0.
		final int measuredHeight2 = layoutThumbnailGrid(imageCount);
		for (int i = 0; i < imageCount && viewHolder.thumbnailContainers.length > i; i++) {
			viewHolder.thumbnailContainers[i].setVisibility(View.VISIBLE);
			viewHolder.thumbnailImageViews[i].setVisibility(View.VISIBLE);
		}
		return measuredHeight2 - measuredHeight1;
	}

	/**
	 * Thumbnail count saved for the deferred layoutThumbnailGrid call.
	 */
	private int pendingPosition = 0;
	private final Runnable pendingLayout = new Runnable() {
		@Override
		public void run() {
			layoutThumbnailGrid(pendingPosition);
		}
	};

	/**
	 * Every slot is reset before loading: hidden, untagged and listening to this binder. Row image
	 * views also have pending loads cancelled, their bitmaps cleared, and clickability set by the
	 * image-viewer preference. When the thumbnail feature flag is off, rows stop here with all
	 * slots hidden. Detail mode does not check the flag and skips grid measurement. Exceptions
	 * from starting GetThumbnailTask are printed and not rethrown.
	 */
	public void loadThumbnails(final String key) {
		DebugLog.trace.start();
		if (isDetailMode) {
			for (int i=0; i < viewHolder.detailThumbnailFrames.length; i++) {
				viewHolder.detailThumbnailFrames[i].setVisibility(View.GONE);
				viewHolder.detailThumbnailImageViews[i].setTag(null);
				viewHolder.detailThumbnailImageViews[i].setVisibility(View.GONE);
				viewHolder.detailThumbnailImageViews[i].setOnClickListener(this);
				viewHolder.detailThumbnailPlayImageViews[i].setVisibility(View.GONE);
			}
		} else {
			for (final RelativeLayout container: viewHolder.thumbnailContainers) {
				container.setVisibility(View.GONE);
			}
			for (int i=0; i < viewHolder.thumbnailContainers.length; i++) {
				viewHolder.thumbnailContainers[i].setVisibility(View.GONE);
				viewHolder.thumbnailPlayImageViews[i].setVisibility(View.GONE);
			}
			for (final ImageView thumbnail: viewHolder.thumbnailImageViews) {
				thumbnail.setVisibility(View.GONE);
				ImageLoaderHelper.cancelDisplay(thumbnail);
				thumbnail.setTag(null);
				thumbnail.setImageBitmap(null);
				thumbnail.setOnClickListener(this);
				if (AppPreferences.isOpenImageViewer(activity)) {
					thumbnail.setClickable(true);
				} else {
					thumbnail.setClickable(false);
				}
			}
			if (!PrefUtils.getBoolean(activity, AppPreferences.FeatureFlag.show_thumbnail_image.name(), true)) {
				return;
			}
			measureThumbnailOverflow();
		}
		try {
			final GetThumbnailTask task = new GetThumbnailTask(this.activity, this.listView, this.displayTweet, this.isDetailMode, viewHolder.getThumbnailLayout(viewMode), key, this, viewHolder.getThumbnailImageViews(viewMode), viewHolder.getThumbnailPlayImageViews(viewMode), null, AppPreferences.getLoadingAnimationType(this.activity));
			task.executeCompat(new Void[0]);
		} catch (Exception e) {
			e.printStackTrace();
		}
		DebugLog.trace.end();
	}

	/**
	 * Nothing happens unless sub-actions are enabled. Every action targets originalTweet. The
	 * casts require the activity to implement the matching listener interface. Any action not
	 * listed, including open_menu, tags the view with the tweet and opens its context menu.
	 */
	public void handleAction(final View clickedView, final AppPreferences.TweetSubAction action) {
		if (!AppPreferences.isTweetSubAction(activity)) return;
		switch(action) {
			case retweet_and_favorite:
				TweetHelper.retweetAndFavorite(activity, originalTweet, (RetweetAndFavoriteTask.RetweetAndFavoriteListener) activity);
				break;
			case favorite: 
				TweetHelper.favoriteTweet(activity, originalTweet, (FavoriteTask.FavoriteListener) activity);
				break;
			case retweet:
				TweetHelper.retweetTweet(activity, originalTweet, (RetweetTask.RetweetListener) activity);
				break;
			case reply:
				TweetHelper.startReplyTweet(activity, 5, originalTweet, account, AppPreferences.getPostTweetOn(activity));
				break;
			case quote_tweet:
				TweetHelper.openQuoteTweetView(activity, 5, originalTweet, AppPreferences.getPostTweetOn(activity));
				break;
			case who_retweeted:
				TweetHelper.showRetweetedBy(activity, 7, originalTweet);
				break;
			case see_who_favorited:
			case check_the_poll:
				TweetHelper.openOfficialApp(activity, originalTweet);
				break;
			case share:
				TweetHelper.shareTweet(R.id.menu_share, activity, originalTweet);
				break;
			case add_a_bookmark:
				FavoonLauncher.shareUrl(activity, originalTweet.getTitle());
				break;
			default: {
				// open menu
				clickedView.setTag(originalTweet);
				AppUtils.openContextMenuFor(activity, clickedView);
				break;
			}
		}
	}

	/**
	 * Runs whichever sub-action the user configured for the more button.
	 */
	public void openMoreMenu(final View clickedView) {
		final AppPreferences.TweetSubAction action =  AppPreferences.getTweetSubAction(activity);
		handleAction(clickedView, action);
	}

	/**
	 * Returns true for every view, so any long press that reaches here is consumed. On the more
	 * button it forces the context menu, which is still subject to the sub-action preference check
	 * in handleAction.
	 */
	@Override
	public boolean onLongClick(View view) {
		switch(view.getId()) {
			case R.id.menuMoreButtonBaseImage:
				// Open Menu.
				handleAction(view, AppPreferences.TweetSubAction.open_menu);
				break;
		}
		return true;
	}

	@Override
	public boolean onLinkClick(final TextView textView, final Uri link) {
		final String targetUrl = link.toString();
		String url = "";
		if (targetUrl.startsWith("user://")) {
			final String screenName = link.toString().replace("user://", "");
			final Intent intent = new Intent(activity, SubActivity.class);
			intent.putExtra("screen_name", screenName);
			activity.startActivity(intent);
			return true;
		} else if (targetUrl.startsWith("hashtag://")) {
			final String keyword = link.toString().replace("hashtag://", "");
			try {
				url = "https://twitter.com/search?q=" + URLEncoder.encode("#" + keyword, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				DebugLog.error("TweetData", "ERR-TweetData-001: " + e.toString());
				e.printStackTrace();
			}
			final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			activity.startActivity(Intent.createChooser(intent, null));
			return true;
		}
		return false;
	}

}
