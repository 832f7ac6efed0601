/*
 * Shows the profile screen for the user that MainActivity currently holds, and handles its
 * buttons. onCreateView inflates and themes the layout, routes each tappable view to onClick, then
 * calls updateFollowButton and bindProfile. bindProfile fills the text and images and starts
 * RelationshipTask for another user's profile, or FollowerRequestCountTask for the account's own
 * protected profile. The fields followState, followsYou, relationship and followerRequestCount are
 * shared state: the tasks fill them, updateFollowButton and updateMessageButton render them, and
 * RefreshTask clears the two cached ones before reloading the user and binding again. A tag on the
 * root view marks a refresh in progress, so refresh() will not start a second one.
 */
package net.galnoren.android.tweecha2.profile;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.method.LinkMovementMethod;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;

import net.galnoren.android.common.AppUtils;
import net.galnoren.android.common.DialogUtils;
import net.galnoren.android.common.ImageLoaderHelper;
import net.galnoren.android.common.PrefUtils;
import net.galnoren.android.common.SinLogger;
import net.galnoren.android.log.DebugLog;
import net.galnoren.android.media.BitmapLoadTask;
import net.galnoren.android.model.TwiccaIntents;
import net.galnoren.android.model.TwitterUtils;
import net.galnoren.android.model.UserInfo;
import net.galnoren.android.task.CompatAsyncTask;
import net.galnoren.android.tweecha.lite.R;
import net.galnoren.android.tweecha2.activity.AddToListActivity;
import net.galnoren.android.tweecha2.activity.EditProfileActivity;
import net.galnoren.android.tweecha2.activity.MainActivity;
import net.galnoren.android.tweecha2.activity.OAuthActivity;
import net.galnoren.android.tweecha2.activity.TweetActivity;
import net.galnoren.android.tweecha2.cache.FriendshipCache;
import net.galnoren.android.tweecha2.cache.UserCache;
import net.galnoren.android.tweecha2.edition.AccountHelper;
import net.galnoren.android.tweecha2.edition.AppPreferences;
import net.galnoren.android.tweecha2.edition.ThemeHelper;
import net.galnoren.android.tweecha2.edition.TweetHelper;
import net.galnoren.text.DateUtils;
import net.galnoren.text.TextUtils;

import twitter4j.IDs;
import twitter4j.Relationship;
import twitter4j.TwitterException;

/**
 * Every interactive view reports to this one listener, so all taps pass through onClick's dispatch
 * on view id. getUser reads the host's current user on every call, so the fragment must be
 * attached to a MainActivity.
 */
public class UserFragment extends Fragment implements View.OnClickListener, View.OnLongClickListener {

	/**
	 * Starts as Loading, for which isFollowable is false, so follow taps are ignored until
	 * RelationshipTask sets Following, NotFollowing or NotWorked.
	 */
	private FollowState followState = FollowState.Loading;
	/**
	 * Taken from the fetched relationship; together with followState == Following it decides
	 * whether the message button is shown.
	 */
	private Boolean followsYou = false;
	private Relationship relationship = null;
	/**
	 * Null means not fetched yet. FollowerRequestCountTask skips the request when this is
	 * non-null, and RefreshTask resets it to null.
	 */
	private Integer followerRequestCount = null;
	/**
	 * Gallery handed to the image viewer from both the icon and the header. Index 0 is the
	 * original avatar URL; index 1 is the widened banner URL, present only when the header is
	 * shown. It is rebuilt on every bindProfile.
	 */
	private ArrayList<String> imageUrls = new ArrayList<String>();

	/**
	 * The cast is unchecked, so the host must be a MainActivity; once the fragment is detached
	 * this returns null, which fetchRelationship and the banner failure callback check for.
	 */
	public MainActivity getMainActivity() {
		return (MainActivity)getActivity();
	}

	/**
	 * No user object is kept in the fragment; each call reads MainActivity's current user, so
	 * after RefreshTask calls setCurrentUser the next bindProfile shows the new data.
	 */
	public UserInfo getUser() {
		return getMainActivity().getCurrentUser();
	}

	/**
	 * ビューを作成します。
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		final View view = inflater.inflate(R.layout.fragment_user, container, false);

		// テーマを適用します。
		ThemeHelper.applyThemeToViewIds(getActivity(), true, true, true, view, new int[] {
			R.id.sendTweechaGiftLayout,
			R.id.followLayout,
			R.id.favoriteUserLayout,
			R.id.tweetsLayout,
			R.id.followingLayout,
			R.id.followersLayout,
			R.id.favoritesLayout,
			R.id.mentionsLayout,
			R.id.editProfileButton,
			R.id.addToListLayout,
			R.id.followerRequestsLayout,
		});

		ThemeHelper.applyThemeToViewIds(getActivity(), false, true, false, view, new int[] {
			R.id.followsYouTextView
		});

		ImageView headerImageView = (ImageView)view.findViewById(R.id.headerImageView);
		// Each listener registered below leads to onClick, which tells views apart by id; a view
		// made clickable without a matching branch there ends in showNotImplemented.
		headerImageView.setOnClickListener(this);
		view.findViewById(R.id.iconImageView).setOnClickListener(this);
		view.findViewById(R.id.followLayout).setOnClickListener(this);
		view.findViewById(R.id.favoriteUserLayout).setOnClickListener(this);
		view.findViewById(R.id.sendTweechaGiftLayout).setOnClickListener(this);
		view.findViewById(R.id.refreshImageView).setOnClickListener(this);

		view.findViewById(R.id.tweetsLayout).setOnClickListener(this);
		view.findViewById(R.id.followingLayout).setOnClickListener(this);
		view.findViewById(R.id.followersLayout).setOnClickListener(this);
		view.findViewById(R.id.favoritesLayout).setOnClickListener(this);
		view.findViewById(R.id.mentionsLayout).setOnClickListener(this);
		view.findViewById(R.id.showTweetsWithImages).setOnClickListener(this);

		view.findViewById(R.id.sendTweetButton).setOnClickListener(this);
		view.findViewById(R.id.sendMessageButton).setOnClickListener(this);
		view.findViewById(R.id.editProfileButton).setOnClickListener(this);
		view.findViewById(R.id.addToListLayout).setOnClickListener(this);

		view.findViewById(R.id.followerRequestsLayout).setOnClickListener(this);

		// プロフィールヘッダの大きさを決定します。
		final WindowManager wm = (WindowManager)getMainActivity().getSystemService(Context.WINDOW_SERVICE);
		final Display display = wm.getDefaultDisplay();
		// Sizes the header as a 3:1 box from the display width, the same ratio as the 1500x500,
		// 600x200 and 300x100 banners bindProfile requests. For example, a 1080-pixel-wide display
		// gives a 360-pixel header.
		headerImageView.getLayoutParams().height = display.getWidth() / 3;

		// デフォルトのアイコンを設定します。
		final int defaultIconResId = AppUtils.isLightTheme(getActivity()) ?
			R.color.back_default_light : R.color.back_default;
		ImageView iconImageView = (ImageView)view.findViewById(R.id.iconImageView);
		// A theme-dependent color fills the icon area until the avatar bitmap arrives.
		iconImageView.setBackgroundColor(getResources().getColor(defaultIconResId));

		// Favstar を開くボタンです。
		final Button openFavstarButton = (Button)view.findViewById(R.id.openFavstarButton);
		// The Favstar button only gets a listener when the preference is on; otherwise it is
		// removed from the layout.
		if (AppPreferences.isUseFavstar(getActivity())) {
			openFavstarButton.setOnClickListener(this);
			openFavstarButton.setVisibility(View.VISIBLE);
		} else {
			openFavstarButton.setVisibility(View.GONE);
		}

		// twiccaプラグイン起動用のボタンです。
		final Button openTwiccaPluginButton = (Button)view.findViewById(R.id.openTwiccaPluginButton);
		openTwiccaPluginButton.setOnClickListener(this);
		openTwiccaPluginButton.setVisibility(View.VISIBLE);

		final ViewTreeObserver vto = view.getViewTreeObserver();
		// Runs on every global layout pass. It returns early when the fragment has no view or the
		// width is unchanged, so the static screenWidth ends up holding the last width any
		// instance saw, and a debug line is logged only on a change.
		vto.addOnGlobalLayoutListener(
			new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					View view = getView();
					if (view == null) { return; }

					if (UserFragment.screenWidth == view.getWidth()) {
						return;
					}

					UserFragment.screenWidth = view.getWidth();

					SinLogger.debug("screenWidth changed to: " + UserFragment.screenWidth);
				}
			}
		);

		// Draws the initial Loading state before any task has run; the task that bindProfile
		// starts replaces it.
		updateFollowButton(view);
		bindProfile(view);

		return view;
	}

	/**
	 * ユーザのプロフィールをビューにバインドします。
	 */
	private void bindProfile(View view) {
		// Callers pass getView(), which is null once the view has been destroyed, for example when
		// a refresh finishes after the screen was left.
		if (view == null) return;

		Context context = this.getActivity();

		TextView updatedAtTextView = (TextView)view.findViewById(R.id.updatedAtTextView);
		ImageView iconImageView = (ImageView)view.findViewById(R.id.iconImageView);
		final ImageView headerImageView = (ImageView)view.findViewById(R.id.headerImageView);
		TextView nameTextView = (TextView)view.findViewById(R.id.nameTextView);
		ImageView verifiedImageView = (ImageView)view.findViewById(R.id.verifiedImageView);
		TextView screenNameTextView = (TextView)view.findViewById(R.id.screenNameTextView);
		final TextView followsYouTextView = (TextView)view.findViewById(R.id.followsYouTextView);
		TextView bioTextView = (TextView)view.findViewById(R.id.bioTextView);
		TextView locationTextView = (TextView)view.findViewById(R.id.locationTextView);
		TextView websiteTextView = (TextView)view.findViewById(R.id.websiteTextView);
		TextView tweetsCountTextView = (TextView)view.findViewById(R.id.tweetsCountTextView);
		TextView followingCountTextView = (TextView)view.findViewById(R.id.followingCountTextView);
		TextView followersCountTextView = (TextView)view.findViewById(R.id.followersCountTextView);
		TextView favoritesCountTextView = (TextView)view.findViewById(R.id.favoritesCountTextView);
		TextView listsCountTextView = (TextView)view.findViewById(R.id.listsCountTextView);
		ImageView lockImageView = (ImageView)view.findViewById(R.id.lockImageView);
		Button editProfileButton = (Button)view.findViewById(R.id.editProfileButton);
		LinearLayout followerRequestsLayout = (LinearLayout)view.findViewById(R.id.followerRequestsLayout);

		// Hidden on every bind so a badge from an earlier bind does not linger. RelationshipTask
		// shows it again only when the target follows the account.
		followsYouTextView.setVisibility(View.GONE);

		// Outside main mode this is another user's profile: the relationship is fetched and the
		// own-account controls are hidden. In main mode the follow row is hidden, and pending
		// follow requests are counted only for a protected account.
		if (!getMainActivity().isMainMode()) {
			// For other's account

			new RelationshipTask(context, view).executeCompat();
			editProfileButton.setVisibility(View.GONE);
			followerRequestsLayout.setVisibility(View.GONE);
		} else {
			// For your account
			view.findViewById(R.id.followLayout).setVisibility(View.GONE);

			if (getUser().getProtected() ) {
				new FollowerRequestCountTask(context, view).executeCompat();
			} else {
				followerRequestsLayout.setVisibility(View.GONE);
			}
		}

		// アイコン画像
		iconImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_action_search));
		// The search drawable set just above stays as a placeholder until loadIconImage's
		// BitmapLoadTask fills the icon. loadIconImage also makes the header view visible.
		loadIconImage(view);

		imageUrls.clear();
		imageUrls.add(getUser().originalProfileImageUrl);

		// ヘッダー画像
		final String headerImageUrl = getUser().getBannerUrl();
		final boolean hasHeaderImage = TextUtils.isNotEmpty(headerImageUrl);
		final boolean isProfileHeaderShown = AppPreferences.isShowProfileHeader(getActivity());

		// When there is no banner URL, or the header preference is off, no banner is requested and
		// imageUrls keeps only the avatar.
		if (hasHeaderImage && isProfileHeaderShown) {
			// Strips a trailing "/web" segment so a size suffix can be appended. For example
			// "…/123/web" becomes "…/123", and at medium quality "…/123/600x200". A URL that does
			// not end in /web is left unchanged.
			final String headerImageUrlWide = headerImageUrl.replaceAll("/web$", "");

			imageUrls.add(headerImageUrlWide);

			// A missing preference defaults to medium. valueOf throws IllegalArgumentException for
			// a stored string that matches no ImageQuality constant. Any constant other than high
			// or medium, such as low, falls to the 300x100 size.
			String profileBannerQuality = PrefUtils.getString(getActivity(),
					AppPreferences.FeatureFlag.profile_banner_quality.name(),
					AppPreferences.ImageQuality.medium.name());
			String thumbnailUrl;
			switch (AppPreferences.ImageQuality.valueOf(profileBannerQuality)) {
			case high:
				thumbnailUrl = headerImageUrlWide + "/1500x500";
				break;
			case medium:
				thumbnailUrl = headerImageUrlWide + "/600x200";
				break;
			default:
				thumbnailUrl = headerImageUrlWide + "/300x100";
				break;
			}

			SinLogger.debug("profile banner thumbnail: " + thumbnailUrl);

			// The listener decides which URL ends up in the header's tag, and onClick opens the
			// viewer on that URL.
			ImageLoader.getInstance().displayImage(thumbnailUrl, headerImageView, null, new ImageLoadingListener() {

				@Override
				public void onLoadingStarted(String imageUri, View view) {
				}

				@Override
				public void onLoadingFailed(String imageUri, View view,
						FailReason failReason) {
					// プロフィールヘッダの大きさを決定します。
					final Activity activity = getMainActivity();
					// This fallback runs when the sized banner fails; the fragment may be detached
					// by then, so it returns without touching the view.
					if (activity == null) { return; }

					final WindowManager wm = (WindowManager)activity.getSystemService(Context.WINDOW_SERVICE);
					final Display display = wm.getDefaultDisplay();
					// Switches the header to a 2:1 box (540 pixels on a 1080-pixel display) and
					// then loads the original, unsized banner URL.
					headerImageView.getLayoutParams().height = display.getWidth() / 2;

					ImageLoaderHelper.displayImageDefault(headerImageUrl, headerImageView);
					headerImageView.setTag(headerImageUrl);

					SinLogger.debug("old header: " + headerImageUrl);
				}

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					// On success the tag holds the widened base URL, not the sized thumbnail, so
					// the viewer opens the banner without a size suffix.
					headerImageView.setTag(headerImageUrlWide);
					SinLogger.debug("wide header: " + headerImageUrlWide);
				}

				@Override
				public void onLoadingCancelled(String imageUri, View view) {
				}
			});

		}

		updatedAtTextView.setText(DateUtils.format(getString(R.string.format_datetime), getUser().getFetchedAt()));
		nameTextView.setText(getUser().getDisplayName());
		screenNameTextView.setText(TwitterUtils.toMention(getUser().getDisplayScreenName()));

		lockImageView.setVisibility(getUser().getProtected() ? View.VISIBLE : View.GONE);

		if (TextUtils.isEmpty(getUser().getDescription())) {
			bioTextView.setVisibility(View.GONE);
		} else {
			bioTextView.setVisibility(View.VISIBLE);
			bioTextView.setText(getUser().getDescriptionSpanned());
			bioTextView.setMovementMethod(LinkMovementMethod.getInstance());
		}

		if (!getUser().getVerified()) {
			verifiedImageView.setVisibility(View.GONE);
		}

		if (TextUtils.isEmpty(getUser().getLocation())) {
			locationTextView.setVisibility(View.GONE);
		} else {
			locationTextView.setText(getUser().getLocation());
		}

		if (TextUtils.isEmpty(getUser().getUrl())) {
			websiteTextView.setVisibility(View.GONE);
		} else {
			websiteTextView.setVisibility(View.VISIBLE);
			websiteTextView.setText(getUser().getUrl());
			boolean isLightTheme = AppUtils.isLightTheme(getMainActivity());

			int urlColor = ThemeHelper.fallbackColor(getMainActivity(), isLightTheme);

			websiteTextView.setLinkTextColor(urlColor);
		}

		tweetsCountTextView.setText(TweetHelper.formatLocalizedValue(getActivity(), getUser().getStatusesCount()));
		followingCountTextView.setText(TweetHelper.formatLocalizedValue(getActivity(), getUser().getFriendsCount()));
		// The followers count is always filled in, but it stays GONE unless the
		// show-followers-count preference is on.
		int visibility = View.GONE;

		if (AppPreferences.isShowFollowersCount(getActivity())) {
			visibility = View.VISIBLE;
		}
		followersCountTextView.setVisibility(visibility);
		followersCountTextView.setText(TweetHelper.formatLocalizedValue(getActivity(), getUser().getFollowersCount()));
		favoritesCountTextView.setText(TweetHelper.formatLocalizedValue(getActivity(), getUser().getFavouritesCount()));
		listsCountTextView.setText(TweetHelper.formatLocalizedValue(getActivity(), getUser().getListedCount()));
	}

	/**
	 * アイコンをロードします。
	 */
	public void loadIconImage(View rootView) {
		// Looks views up in the given root rather than getView(), so it works during onCreateView,
		// before the fragment's view is set.
		final ImageView iconView = (ImageView)rootView.findViewById(R.id.iconImageView);
		final ImageView headerView = (ImageView)rootView.findViewById(R.id.headerImageView);
		headerView.setVisibility(View.VISIBLE);

		// アイコンの画質
		String quality = AppPreferences.getImageQualityOfAvatar(getActivity());
		// valueOf throws for a stored string that matches no constant. High uses the original-size
		// URL, low the plain URL, and any other quality (medium) the bigger variant.
		AppPreferences.ImageQuality iq = AppPreferences.ImageQuality.valueOf(quality);
		String url;
		if (AppPreferences.ImageQuality.high == iq) {
			url = getUser().originalProfileImageUrl;
		} else if (AppPreferences.ImageQuality.low == iq) {
			url = getUser().profileImageUrl;
		} else {
			url = getUser().biggerProfileImageUrl;
		}
		BitmapLoadTask.load(getActivity(), url, iconView, false, iconView);
	}

	/**
	 * ユーザ情報をあらためて取得し、ビューを更新します。
	 */
	public boolean refresh() {
		// 更新中はルートビューにタグが付いています。
		if (getView().getTag() != null) return false;

		// Returns false and starts nothing when a RefreshTask is already running: its onPreExecute
		// tags the root view and stopRefreshing clears the tag. A return of true means a new
		// refresh was started.
		new RefreshTask(getActivity(), getView()).executeCompat();
		return true;
	}

	/**
	 * Static, so one value is shared by every UserFragment. It is 0 until the first layout pass
	 * and then holds the last root-view width seen by the global layout listener.
	 */
	public static int screenWidth = 0;

	/**
	 * ユーザのフォロー関係をサーバから取得します。
	 */
	private class RelationshipTask extends CompatAsyncTask<Void, Void, Boolean> {

		/**
		 * Holds the exception from a failed fetch; handleResult shows it in an error dialog before
		 * applying the result.
		 */
		private Exception error = null;
		private Context context = null;
		private View view = null;

		public RelationshipTask(Context context, View view) {
			this.context = context;
			this.view = view;
		}

		@Override
		protected void onPreExecute() {
			// The context is cast to Activity for the progress indicator. handleResult turns the
			// indicator off as its first step, on success and on failure.
			TweetHelper.setProgressVisible((Activity)this.context, true);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			return this.fetchRelationship(params);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			this.handleResult(result);
		}

		/**
		 * フォロー関係を Twitter から取得します。
		 */
		protected Boolean fetchRelationship(Void... p) {
			// The relationship is cached per fragment instance. RefreshTask clears it, so
			// a refresh fetches it again.
			if (relationship != null) return true;

			try { // Load relationships.

				MainActivity activity = getMainActivity();

				// A detached fragment returns false with no error recorded, so the follow button
				// drops to NotWorked without a dialog.
				if (activity == null) { return false; }

				final UserInfo user = activity.getCurrentUser();

				// Source is the signed-in account's id and target is the shown user's id;
				// handleResult reads isSourceFollowedByTarget and isSourceFollowingTarget with
				// that orientation.
				relationship = FriendshipCache.getOrFetch(activity,
						AccountHelper.getAccountSettings(activity).getTwitter().getId(), user.getId());
			} catch (IllegalStateException e) {
				error = e;
				e.printStackTrace();
				return false;
			} catch (TwitterException e) {
				error = e;
				e.printStackTrace();
				return false;
			}

			return true;
		}

		/**
		 * 取得したフォロー関係をビューに表示させます。
		 */
		protected void handleResult(Boolean result) {
			TweetHelper.setProgressVisible((Activity)this.context, false);
			if (error != null) {
				DialogUtils.showError(context, error, null);
			}
			// On failure followState becomes NotWorked, which isFollowable rejects, so follow taps
			// do nothing until a refresh succeeds.
			if (!result) {
				followState = FollowState.NotWorked;
				updateFollowButton(view);
				return;
			}

			TextView followsYouTextView = (TextView)view.findViewById(R.id.followsYouTextView);

			if (relationship.isSourceFollowedByTarget()) {
				// Follow you.
				followsYouTextView.setText(R.string.twitter_follows_you);
				followsYouTextView.setVisibility(View.VISIBLE);
			}

			// followsYou must be set before updateFollowButton runs, because updateMessageButton
			// reads it together with the new followState.
			followsYou = relationship.isSourceFollowedByTarget();
			followState = relationship.isSourceFollowingTarget() ? FollowState.Following : FollowState.NotFollowing;

			try {
				updateFollowButton(view);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * ユーザのフォロワー申請の数を取得します。
	 */
	private class FollowerRequestCountTask extends CompatAsyncTask<Void, Void, Boolean> {

		private Exception error = null;
		private Context context = null;
		private View view = null;

		public FollowerRequestCountTask(Context context, View view) {
			this.context = context;
			this.view = view;
		}

		@Override
		protected void onPreExecute() {
			TweetHelper.setProgressVisible((Activity)this.context, true);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			return fetchFollowerRequestCount(params);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			this.handleResult(result);
		}

		/**
		 * フォロワー申請の数を Twitter から取得します。
		 */
		protected Boolean fetchFollowerRequestCount(Void... p) {
			// A cached count skips the request; RefreshTask nulls it so the next bind counts
			// again.
			if (followerRequestCount != null) return true;

			try {
				MainActivity activity = getMainActivity();
				if (activity == null) { return false; }
				// Cursor -1 requests the first page of incoming follow requests. Only the IDs on
				// that page are counted, so the number shown is at most one page's size.
				long cursor = -1L;
				IDs result = AccountHelper.getAccountSettings(context).getTwitter().getIncomingFriendships(cursor);
				followerRequestCount = result.getIDs().length;
			} catch (IllegalStateException e) {
				error = e;
				e.printStackTrace();
				return false;
			} catch (TwitterException e) {
				error = e;
				e.printStackTrace();
				return false;
			}

			return true;
		}

		/**
		 * 取得したフォロワー申請の数をビューに表示させます。
		 */
		protected void handleResult(Boolean result) {
			TweetHelper.setProgressVisible((Activity)this.context, false);

			if (error != null) {
				DialogUtils.showError(context, error, null);
			}

			if (!result) {
				// A failure here also sets followState to NotWorked, the same as a failed
				// RelationshipTask.
				followState = FollowState.NotWorked;
				updateFollowButton(view);
				return;
			}

			TextView followerRequestsCountText = (TextView)view.findViewById(R.id.followerRequestsCountText);
			// Shown in parentheses, so three pending requests appear as "(3)"; RefreshTask puts
			// "(?)" there while a new count is on its way.
			followerRequestsCountText.setText("(" + String.valueOf(followerRequestCount) + ")");
		}
	}

	/**
	 * ユーザ情報およびフォロワー申請の数を再取得します。
	 */
	private class RefreshTask extends CompatAsyncTask<Void, Void, Boolean> {

		private Exception error = null;
		private Context context = null;
		private View view = null;
		private ImageView refreshIcon = null;
		private RotateAnimation rotateAnimation = null;

		public RefreshTask(Context context, View view) {
			this.context = context;
			this.view = view;
		}

		@Override
		protected void onPreExecute() {
			// view is the root view that refresh() checks for a tag. The tag is set here before
			// any work starts and is cleared only in stopRefreshing.
			if (view == null) { return; }
			view.setTag("processing...");
			refreshIcon = (ImageView)view.findViewById(R.id.refreshImageView);
			// The pivot is the icon's center, so a 48x48 icon turns about (24, 24). It makes one
			// full turn every 800 ms and repeats until stopRefreshing.
			rotateAnimation = new RotateAnimation(0f, 360f,
					refreshIcon.getWidth() / 2,
					refreshIcon.getHeight() / 2);

			rotateAnimation.setDuration(800L);
			rotateAnimation.setRepeatCount(Animation.INFINITE);
			refreshIcon.startAnimation(rotateAnimation);

			// Both caches are cleared before the reload so that the bindProfile that follows a
			// successful load starts RelationshipTask or FollowerRequestCountTask against fresh
			// data instead of returning the old values.
			followerRequestCount = null;
			relationship = null;
			TextView followerRequestsCountText = (TextView)view.findViewById(R.id.followerRequestsCountText);
			followerRequestsCountText.setText("(?)");
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			return this.loadAccount(params);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			this.handleResult(result);
		}

		/**
		 * Cancellation also clears the spinner and the in-progress tag; if the tag stayed set,
		 * refresh() would keep returning false.
		 */
		@Override
		protected void onCancelled() {
			super.onCancelled();
			stopRefreshing();
		}

		/**
		 * ユーザ情報を再取得します。
		 */
		protected Boolean loadAccount(Void... p) {
			try {
				UserInfo user;
				// For the own account, the user is fetched again through OAuthActivity with the
				// stored access token pair, cast from context, so the task must be started with a
				// MainActivity. For other users it is fetched by screen name through UserCache.
				if (getMainActivity().isMainMode()) {
					user = OAuthActivity.updateUserAccount(
							context, false,
							null,
							((MainActivity)context).getAccount().getAccessToken(),
							((MainActivity)context).getAccount().getAccessTokenSecret());
				} else {
					user = UserCache.fetchAndCache(context, getUser().getScreenName());
				}
				// Replacing MainActivity's current user is what lets the following bindProfile
				// show new data. Only TwitterException is caught here.
				getMainActivity().setCurrentUser(user);
			} catch (TwitterException e) {
				error = e;
				e.printStackTrace();
				return false;
			}
			return true;
		}

		/**
		 * 再取得したユーザ情報をビューに表示させます。
		 */
		protected void handleResult(Boolean result) {

			// The finally block runs stopRefreshing even if the error dialog or bindProfile
			// throws, so the in-progress tag is released.
			try {
				if (error != null) {
					TweetHelper.showErrorDialog(context, error, null);
				}
				if (result) {
					// Uses getView() rather than the stored view, so if the fragment's view was
					// destroyed in the meantime, bindProfile receives null and returns at once.
					bindProfile(getView());
				}
			} finally {
				stopRefreshing();
			}
		}

		/**
		 * 更新ボタンのクルクル回転をやめます。
		 */
		protected void stopRefreshing() {
			// The null check lets stopRefreshing run a second time without touching the icon.
			// refreshIcon is set whenever rotateAnimation is, and both stay null if onPreExecute
			// returned early.
			if (rotateAnimation != null) {
				refreshIcon.clearAnimation();
				rotateAnimation.cancel();
				rotateAnimation = null;
			}

			try {
				if (view != null) {
					view.setTag(null);
				}
			} catch (Exception e) {
				DebugLog.error("tweecha", "ERR-RefreshTask-002: " + e.getMessage());
				DialogUtils.showErrorAlert(context, e, null);
			}
		}
	}


	/**
	 * Returns false, so the long click is reported as not consumed.
	 */
	@Override
	public boolean onLongClick(final View v) {
		v.getId();
		return false;
	}

	/**
	 * Dispatches on the clicked view's id, and ids with no branch fall through to
	 * showNotImplemented. Column keys such as "sys:tweets" are passed to
	 * MainActivity.selectColumn.
	 */
	@Override
	public void onClick(View v) {
		MainActivity activity = (MainActivity) getActivity();
		int id = v.getId();
		if (id == R.id.iconImageView) {
			// Opens the original avatar with the imageUrls gallery, which also holds the banner
			// when one was bound.
			TweetHelper.openImageViewer(activity, getUser().originalProfileImageUrl,
					this.imageUrls.toArray(new String[]{}), false);
		}

		else if (id == R.id.refreshImageView) {
			refresh();
		}

		else if (id == R.id.tweetsLayout) {
			activity.selectColumn("sys:tweets", false);
		}

		else if (id == R.id.followingLayout) {
			activity.selectColumn("sys:following", false);
		}

		else if (id == R.id.followersLayout) {
			activity.selectColumn("sys:followers", false);
		}

		else if (id == R.id.favoritesLayout) {
			activity.selectColumn("sys:favorites", false);
		}

		else if (id == R.id.mentionsLayout) {
			activity.selectColumn("sys:mentions", false);
		}

		else if (id == R.id.showTweetsWithImages) {
			activity.selectColumn("sys:tweets_with_images", false);
		}

		else if (id == R.id.followLayout) {
			// Taps in the Loading and NotWorked states are ignored. Confirmation is on when the
			// preference is missing. The dialog text is the current state's confirmRes: follow for
			// NotFollowing, unfollow for Pending and Following.
			if (!followState.isFollowable()) return;
			if (!PrefUtils.getBoolean(activity, "confirmation_follow_and_unfollow", true)) {
				// The root view is passed so that FollowTask's updateFollowButton can find
				// followLayout and the views near it with findViewById.
				new FollowTask(getActivity(), v.getRootView(), getUser()).executeCompat();

			} else {
				final View clickedView = v;
				DialogUtils.showConfirm(activity, getString(followState.confirmRes),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							if (DialogInterface.BUTTON_POSITIVE == which) {
								new FollowTask(getActivity(), clickedView.getRootView(), getUser()).executeCompat();
							}
						}
					});
			}
		}

		else if (id == R.id.favoriteUserLayout) {
			// Marking a favorite user is offered only for followed users, and the confirmation
			// text depends on whether the pair is already stored.
			if (!followState.isFollowing()) return;
			final boolean isFaffed = AppPreferences.isFavoriteUserPair(getActivity(),
					getMainActivity().account.getId(), getUser().getId());
			if (!PrefUtils.getBoolean(activity, "confirmation_follow_and_unfollow", true)) {
				toggleFavoriteUser();

			} else {
				DialogUtils.showConfirm(activity, getString(isFaffed ?
						R.string.info_remove_from_favorite_users :
						R.string.info_add_to_favorite_users),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							if (DialogInterface.BUTTON_POSITIVE == which) {
								toggleFavoriteUser();
							}
						}
					});
			}
		}

		else if (id == R.id.editProfileButton) {
			Intent intent = new Intent(getActivity(), EditProfileActivity.class);
			// Request code 1 matches onActivityResult, which refreshes only when the edit screen
			// returns RESULT_OK.
			startActivityForResult(intent, 1);
		}

		else if (id == R.id.sendTweetButton) {
			String screenName = getUser().getDisplayScreenName();
			TweetHelper.openReplyTo(getActivity(), screenName);
		}

		else if (id == R.id.sendMessageButton) {
			Intent intent = new Intent(getActivity(), TweetActivity.class);
			intent.putExtra("sender_screen_name", getUser().getDisplayScreenName());
			intent.putExtra("tweet_texts", "");
			startActivity(intent);
		}

		else if (id == R.id.addToListLayout) {
			Intent intent = new Intent(getActivity(), AddToListActivity.class);
			intent.putExtra("member_id", getUser().getId());
			startActivity(intent);
		}

		else if (id == R.id.openFavstarButton) {
			TwitterUtils.openFavstarUser(getActivity(), getMainActivity().getCurrentUser().getDisplayScreenName());
		}

		else if (id == R.id.openTwiccaPluginButton) {
			// Stops here when requireTwicca returns false.
			if (!TweetHelper.requireTwicca(getActivity())) { return; }
			TwiccaIntents.showUser(getActivity(),
					getMainActivity().getCurrentUser(),
					getMainActivity().getAccount(), getMainActivity().isMainMode());
		}

		else if (id == R.id.sendTweechaGiftLayout) {
			AppUtils.openContextMenuFor(getActivity(), v);
		}

		else if (id == R.id.followerRequestsLayout) {
			// Request code 2 matches onActivityResult, which refreshes whatever the result code
			// is.
			TweetHelper.openFollowerRequests(this, 2, getUser().getDisplayScreenName());
		}

		else if (id == R.id.headerImageView) {
			// Only bindProfile's banner listener sets this tag: the widened URL after a successful
			// sized load, or the original URL after a failure. With no tag the tap is ignored.
			String url = (String)v.getTag();

			if (!TextUtils.isNotEmpty(url)) { return; }

			TweetHelper.openImageViewer(activity, url,
					this.imageUrls.toArray(new String[]{}), false);
		}

		else {
			DialogUtils.showNotImplemented(activity);
		}
	}


	/**
	 * ユーザのフォロー関係を切り替えます。
	 */
	private class FollowTask extends CompatAsyncTask<Void, Void, Boolean> {

		private ProgressDialog progressDialog = null;
		private Exception error = null;
		private Context context = null;
		private View view = null;
		private UserInfo user = null;

		public FollowTask( Context context, View view, UserInfo user) {
			this.context = context;
			this.view = view;
			this.user = user;
		}

		@Override
		protected void onPreExecute() {
			// The progress dialog is shown before the network call and dismissed first thing in
			// handleResult.
			progressDialog = DialogUtils.showProgress(this.context, context.getString(R.string.info_connecting));
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			return this.toggleFollow(params);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			this.handleResult(result);
		}

		/**
		 * Twitter とのリレーション処理を行います。
		 */
		protected Boolean toggleFollow(Void... p) {
			try {
				// The branch depends on followState when the task runs, not when the dialog was
				// shown. NotFollowing creates the friendship, while Pending and Following both
				// destroy it. A protected target moves to Pending instead of Following.
				if (followState == FollowState.NotFollowing) {
					AccountHelper.getAccountSettings(getActivity()).getTwitter().createFriendship(user.getId());
					followState = (user.getProtected() ? FollowState.Pending : FollowState.Following);
				} else {
					AccountHelper.getAccountSettings(getActivity()).getTwitter().destroyFriendship(user.getId());
					followState = FollowState.NotFollowing;
				}
				// This runs after either direction, so following or unfollowing also drops the
				// user from the favorite-user pairs and the star starts off again.
				AppPreferences.removeFavoriteUserPair(this.context,
						getMainActivity().account.getId(), user.getId());
			} catch (TwitterException e) {
				error = e;
				e.printStackTrace();
				return false;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}

			return true;
		}

		/**
		 * フォローした結果を表示します。
		 */
		protected void handleResult(Boolean result) {
			DialogUtils.dismissDialog(progressDialog);
			if (result) {
				// messageRes belongs to the new state: Following shows info_follow, Pending shows
				// info_your_follow_request_was_sent and NotFollowing shows info_unfollow.
				DialogUtils.showToast(context, getString(followState.messageRes));
				updateFollowButton(this.view);
			}
			if (error != null) {
				TweetHelper.showErrorDialog(context, error, null);
			}
		}
	}

	/**
	 * お気に入りユーザの状態を切り替えます。
	 */
	public void toggleFavoriteUser() {
		// Flips whether the account-id/user-id pair is stored in AppPreferences and shows a toast
		// for the result; updateFollowButton then redraws the star from the stored pair.
		if (AppPreferences.isFavoriteUserPair(getActivity(),
				getMainActivity().account.getId(), getUser().getId())) {
			// Remove from your favorite users.
			AppPreferences.removeFavoriteUserPair(getActivity(),
					getMainActivity().account.getId(), getUser().getId());
			DialogUtils.showToast(getActivity(), getActivity().getString(R.string.info_removed_from_favorite_users));
		} else {
			// Add into your favorite users.
			AppPreferences.addFavoriteUserPair(getActivity(),
					getMainActivity().account.getId(), getUser().getId());
			DialogUtils.showToast(getActivity(), getActivity().getString(R.string.info_added_to_favorite_users));
		}

		updateFollowButton(getView());
	}

	/**
	 * フォローボタンの表示を更新します。
	 */
	public void updateFollowButton(View v) {
		// Returns early while the fragment has no view, for example when a task finishes after the
		// view was destroyed. Views are then looked up in v, which callers pass as either the
		// fragment root or the window root.
		if (getView() == null) return;

		LinearLayout followLayout = (LinearLayout)v.findViewById(R.id.followLayout);
		TextView followTextView = (TextView)v.findViewById(R.id.followTextView);
		LinearLayout favoriteUserLayout = (LinearLayout)v.findViewById(R.id.favoriteUserLayout);
		ImageView favoriteUserImageView = (ImageView)v.findViewById(R.id.favoriteUserImageView);
		LinearLayout sendTweechaGiftLayout = (LinearLayout)v.findViewById(R.id.sendTweechaGiftLayout);

		// The label comes from followState on every call; for example Loading shows info_loading
		// and NotWorked shows label_unknown.
		followTextView.setText(followState.labelRes);

		// When not following, the star and gift rows become INVISIBLE rather than GONE, so they
		// keep their space in the layout.
		if (!followState.isFollowing()) {
			// Not Followed.
			favoriteUserLayout.setVisibility(View.INVISIBLE);
			sendTweechaGiftLayout.setVisibility(View.INVISIBLE);
			updateMessageButton(v);

			// Uses the platform's primary text color for the current light or dark theme, in place
			// of the theme color applied in the Following branch.
			followTextView.setTextColor(getResources().getColor(
					AppUtils.isLightTheme(getActivity()) ?
							android.R.color.primary_text_light :
							android.R.color.primary_text_dark
			));

		} else {
			// Followed.
			ThemeHelper.applyThemeTextColor(getActivity(), followTextView);

			// 星のマークを変えます。
			boolean onStar = followState.isFollowing() &&
			    AppPreferences.isFavoriteUserPair(getActivity(),
				    getMainActivity().account.getId(), getUser().getId());
			// The star is on only when the account/user pair is stored as a favorite.
			int starIconResId = onStar ? R.drawable.btn_star_big_on : R.drawable.btn_star_big_off;
			favoriteUserImageView.setImageResource(starIconResId);
			favoriteUserImageView.setVisibility(View.VISIBLE);

			favoriteUserLayout.setVisibility(View.VISIBLE);
			sendTweechaGiftLayout.setVisibility(View.VISIBLE);
			// The message button is refreshed in both branches.
			updateMessageButton(v);
		}
	}

	/**
	 * メッセージ送信ボタンの表示を設定します。
	 */
	public void updateMessageButton(View v) {
		Button messageButton = (Button)v.findViewById(R.id.sendMessageButton);
		// Visible only for a mutual follow: the user follows the account (followsYou) and the
		// account follows the user (Following). Pending, Loading, NotWorked and NotFollowing all
		// hide it.
		messageButton.setVisibility((followsYou && followState.isFollowing()) ? View.VISIBLE : View.GONE);
	}

	/**
	 * アクティビティの結果を受け取ります。
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Codes 1 and 2 are the ones onClick passes for the edit-profile and follower-requests
		// screens; other codes are ignored.
		switch (requestCode) {
		case 1:
			if (Activity.RESULT_OK == resultCode) {
				refresh();
			}
			break;
		case 2:
			refresh();
			break;
		}
	}

	/**
	 * フォローステータス
	 */
	public static enum FollowState {
		/** 読み込み中 */
		Loading(R.string.info_loading,
				R.drawable.button_follow,
				R.drawable.button_follow_light, 0, 0),
		/** 読み込み失敗 */
		NotWorked(R.string.label_unknown,
				R.drawable.button_follow,
				R.drawable.button_follow_light, 0, 0),
		/** まだフォローしていない */
		NotFollowing(R.string.twitter_follow,
				R.drawable.button_follow,
				R.drawable.button_follow_light,
				R.string.info_unfollow,
				R.string.dialog_confirm_follow),
		/** 承認待ち */
		Pending(R.string.label_pending,
				R.drawable.button_follow,
				R.drawable.button_follow_light,
				R.string.info_your_follow_request_was_sent,
				R.string.dialog_confirm_unfollow),
		/** フォロー済み */
		Following(R.string.twitter_following_button,
				R.drawable.button,
				R.drawable.button_light, R.string.info_follow,
				R.string.dialog_confirm_unfollow);

		/**
		 * labelRes is the button text. messageRes is the toast FollowTask shows after reaching
		 * this state; it is 0 for Loading and NotWorked, which FollowTask never sets. confirmRes
		 * is the dialog text onClick shows before leaving this state.
		 */
		FollowState(int labelRes, int backgroundRes, int backgroundLightRes, int messageRes, int confirmRes) {
			this.labelRes = labelRes;
			this.backgroundRes = backgroundRes;
			this.backgroundLightRes = backgroundLightRes;
			this.messageRes = messageRes;
			this.confirmRes = confirmRes;
		}
		public final int labelRes;
		public final int backgroundRes;
		public final int backgroundLightRes;
		public final int messageRes;
		public final int confirmRes;

		public boolean isFollowing() {
			return Following == this;
		}

		/**
		 * True for the three states that come from a loaded relationship; false for Loading and
		 * NotWorked, which is how onClick ignores follow taps before a relationship is known.
		 */
		public boolean isFollowable() {
			return NotFollowing == this ||
				Pending == this ||
				Following == this;
		}
	};

}
