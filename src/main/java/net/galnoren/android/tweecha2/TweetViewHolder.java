/*
 * Caches references to the child views of one list row, each looked up once from the root view
 * given to the constructor so that binding code can reach it without further lookups. One row
 * holds several alternative sections: a normal tweet, a detail block, a read-more bar, a spacer
 * and a user row. applyViewType hides all of them and then shows the one for the requested
 * ViewType. Accessors that take a TweetViewBinder.ViewMode choose which section's view to return,
 * and those that take a Context choose between two-line and one-line name variants from the
 * AppPreferences one-line-name setting. That setting is read on every call, so updateNameLayout
 * and these accessors agree only while it stays unchanged.
 */
package net.galnoren.android.tweecha2;

import android.content.Context;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import net.galnoren.android.tweecha.lite.R;
import net.galnoren.android.tweecha2.edition.AppPreferences;

public class TweetViewHolder {

    /**
     * Chooses which section applyViewType shows. Tweet has no case of its own and falls to the
     * default branch, which reveals the four normal tweet views through setVisibility. It is a
     * separate enum from TweetViewBinder.ViewMode, which the accessors below take.
     */
    public enum ViewType {
        Tweet,
        Detail,
        ReadMore,
        ReadMoreAtBottom,
        RetweetedBy,
        ListMember,
        Spacer
    }

    /**
     * Public mutable flag that starts as false. No method in this class reads or writes it, so
     * callers decide what it means.
     */
    public boolean selected = false;

    /**
     * Kept as a plain View with no cast, so the layout may use any widget type here. setVisibility
     * toggles it together with recentlyLayout, iconLayout and iconLayout2.
     */
    public final View tweetLayout;
    /**
     * Top-level alternative sections that applyViewType switches between. Any of them is null when
     * the inflated layout has no view with that id, because findViewById returns null for a
     * missing id.
     */
    public final LinearLayout moreLayout;
    public final LinearLayout spacerLayout;
    public final LinearLayout detailLayout;
    public final LinearLayout userLayout;
    /**
     * applyViewType shows this for ReadMoreAtBottom and hides it for ReadMore. That is the only
     * difference between those two cases.
     */
    public final TextView readMoreSpacerTextView;

    public final View recentlyLayout;
    public final RelativeLayout additionLayout;
    /**
     * Bound to the id retweetsAndFavoritesLayout, not to an id named countsLayout. Search the
     * layout by that id.
     */
    public final LinearLayout countsLayout;
    public final RelativeLayout retweetedByLayout;
    public final RelativeLayout favoritedLayout;
    public final RelativeLayout thumbnailRelativeLayout;
    /**
     * Two-line name block. updateNameLayout shows it when the one-line-name preference is off and
     * hides it with GONE when the preference is on.
     */
    public final RelativeLayout nameLayout;
    /**
     * One-line name block, the counterpart of nameLayout. When the preference is off it is made
     * INVISIBLE rather than GONE.
     */
    public final RelativeLayout nameLayout2;

    /**
     * Each notification layout here pairs with the TextView of the same prefix declared just below
     * it.
     */
    public final RelativeLayout retweetNotificationLayout;
    public final RelativeLayout favoriteNotificationLayout;
    public final RelativeLayout followNotificationLayout;
    public final RelativeLayout listNotificationLayout;
    public final RelativeLayout quotNotificationLayout;
    public final TextView retweetNotificationTextView;
    public final TextView favoriteNotificationTextView;
    public final TextView followNotificationTextView;
    public final TextView listNotificationTextView;
    public final TextView quotNotificationTextView;
    public final ImageView favoriteNotificationImageView;

    /**
     * Plain Views, toggled as a group with tweetLayout by setVisibility.
     */
    public final View iconLayout;
    public final View iconLayout2;
    /**
     * Bound to iconImageView and iconImageView2. The reply icons below are bound to
     * inReplyFromUserIconImageView and inReplyToUserIconImageView and their 2 variants.
     */
    public final ImageView userIcon;
    public final ImageView userIcon2;
    public final ImageView replyUserIcon;
    public final ImageView replyUserIcon2;
    public final ImageView replyToIcon;
    public final ImageView replyToIcon2;
    /**
     * Bound to labelView and labelView2, uncast, so any View type works.
     */
    public final View colorLabel;
    public final View colorLabel2;
    /**
     * getUserNameTextView returns this for every mode that is neither a user-row mode nor Detail.
     * Unlike the screen name, lock and favorite views, it has no one-line counterpart.
     */
    public final TextView nameTextView;
    public final ImageView verifiedImageView;
    /**
     * The two-line variant. getScreenNameTextView(Context) returns screenNameTextView2 instead
     * when the one-line-name preference is on.
     */
    public final TextView screenNameTextView;
    public final ImageView lockImageView;
    public final ImageView favoriteImageView;
    /**
     * getTimestampTextView(ViewMode) returns this in normal modes whatever the preference. It has
     * no one-line alternative.
     */
    public final TextView timestampTextView;
    /**
     * The two-line absolute-time view. With the one-line preference on, timeTextView takes its
     * place in getTimestampTextView(Context).
     */
    public final TextView createdAtTextView;
    public final TextView tweetTextView;
    /**
     * One-line variants returned by the Context accessors when AppPreferences.isShowOneLineName is
     * true.
     */
    public final TextView screenNameTextView2;
    public final ImageView lockImageView2;
    public final ImageView favoriteImageView2;
    /**
     * Pairs with createdAtTextView, not with timestampTextView, in getTimestampTextView(Context).
     */
    public final TextView timeTextView;
    public final ImageView tweechaImageView;
    public final TextView additionTextView;
    public final ImageView retweetedByImageView;
    public final TextView retweetedByTextView;
    public final ImageView favoritedImageView;
    public final TextView favoritedTextView;

    /**
     * Eight normal-mode thumbnail slots. Frame N, image view N and play image view N are collected
     * into three arrays at the same index N-1, so callers can walk them in parallel.
     */
    public final RelativeLayout thumbnailFrame1;
    public final RelativeLayout thumbnailFrame2;
    public final RelativeLayout thumbnailFrame3;
    public final RelativeLayout thumbnailFrame4;
    public final RelativeLayout thumbnailFrame5;
    public final RelativeLayout thumbnailFrame6;
    public final RelativeLayout thumbnailFrame7;
    public final RelativeLayout thumbnailFrame8;
    public final ImageView thumbnailImageView1;
    public final ImageView thumbnailImageView2;
    public final ImageView thumbnailImageView3;
    public final ImageView thumbnailImageView4;
    public final ImageView thumbnailImageView5;
    public final ImageView thumbnailImageView6;
    public final ImageView thumbnailImageView7;
    public final ImageView thumbnailImageView8;
    public final ImageView thumbnailPlayImageView1;
    public final ImageView thumbnailPlayImageView2;
    public final ImageView thumbnailPlayImageView3;
    public final ImageView thumbnailPlayImageView4;
    public final ImageView thumbnailPlayImageView5;
    public final ImageView thumbnailPlayImageView6;
    public final ImageView thumbnailPlayImageView7;
    public final ImageView thumbnailPlayImageView8;

    /**
     * Public, while the two image arrays below are protected. getLoadingIndicators returns it
     * typed as View[].
     */
    public final RelativeLayout[] thumbnailContainers;
    /**
     * Returned by reference from getThumbnailImageViews, so writing to an element of the returned
     * array changes this array.
     */
    protected final ImageView[] thumbnailImageViews;
    protected final ImageView[] thumbnailPlayImageViews;

    /**
     * Detail-mode counterparts of the eight thumbnail slots. Their frames are bound to
     * detailThumbnailRelativeLayoutN ids, not to ...FrameLayoutN ids as in the normal set.
     */
    public final RelativeLayout detailThumbnailFrame1;
    public final RelativeLayout detailThumbnailFrame2;
    public final RelativeLayout detailThumbnailFrame3;
    public final RelativeLayout detailThumbnailFrame4;
    public final RelativeLayout detailThumbnailFrame5;
    public final RelativeLayout detailThumbnailFrame6;
    public final RelativeLayout detailThumbnailFrame7;
    public final RelativeLayout detailThumbnailFrame8;
    public final ImageView detailThumbnailImageView1;
    public final ImageView detailThumbnailImageView2;
    public final ImageView detailThumbnailImageView3;
    public final ImageView detailThumbnailImageView4;
    public final ImageView detailThumbnailImageView5;
    public final ImageView detailThumbnailImageView6;
    public final ImageView detailThumbnailImageView7;
    public final ImageView detailThumbnailImageView8;
    public final ImageView detailThumbnailPlayImageView1;
    public final ImageView detailThumbnailPlayImageView2;
    public final ImageView detailThumbnailPlayImageView3;
    public final ImageView detailThumbnailPlayImageView4;
    public final ImageView detailThumbnailPlayImageView5;
    public final ImageView detailThumbnailPlayImageView6;
    public final ImageView detailThumbnailPlayImageView7;
    public final ImageView detailThumbnailPlayImageView8;

    /**
     * Index-aligned with detailThumbnailImageViews and detailThumbnailPlayImageViews, like the
     * normal-mode arrays.
     */
    public final RelativeLayout[] detailThumbnailFrames;
    protected final ImageView[] detailThumbnailImageViews;
    protected final ImageView[] detailThumbnailPlayImageViews;

    /**
     * Bound to menuMoreButtonBaseImage and menuMoreButtonImage respectively.
     */
    public final ImageView subActionButton;
    public final ImageView subActionIcon;

    /**
     * Detail-section views. The ViewMode accessors return them only when the mode is exactly
     * Detail.
     */
    public final LinearLayout detailUserLayout;
    public final LinearLayout detailAdditionLayout;
    public final LinearLayout detailRetweetedByLayout;
    public final LinearLayout detailFavoritedLayout;
    public final LinearLayout detailThumbnailLayout;
    public final ImageView detailIconImageView;
    public final View detailLabelView;
    public final TextView detailNameTextView;
    public final ImageView detailVerifiedImageView;
    public final TextView detailScreenNameTextView;
    public final ImageView detailLockImageView;
    public final ImageView detailFavoriteImageView;
    public final TextView detailTimestampTextView;
    public final TextView detailCreatedAtTextView;
    public final ImageView detailTwitterImageView;
    public final TextView detailMessageTextView;
    public final ImageView detailTweechaImageView;
    public final TextView detailAdditionTextView;
    public final ImageView detailRetweetedByImageView;
    public final TextView detailRetweetedByTextView;
    public final ImageView detailFavoritedImageView;
    public final TextView detailFavoritedTextView;
    /**
     * No accessor returns these four views, so callers use the fields directly. They are looked up
     * the same way in every mode.
     */
    public final LinearLayout retweetsLayout;
    public final LinearLayout favoritesLayout;
    public final TextView retweetsCountTextView;
    public final TextView favoritesCountTextView;

    /**
     * User-row views, returned by the ViewMode accessors for RetweetedBy, ListMember and
     * ListMemberOthers.
     */
    public final ImageView userIconImageView;
    public final View userLabelView;
    public final TextView userNameTextView;
    public final ImageView userVerifiedImageView;
    public final TextView userTimestampTextView;
    public final TextView userScreenNameTextView;
    public final ImageView userLockImageView;
    public final ImageView userFavoriteImageView;
    public final TextView userCreatedAtTextView;
    /**
     * applyViewType hides this for RetweetedBy. It never sets it back to VISIBLE.
     */
    public final ImageButton userRemoveImageButton;

    /**
     * Every field is assigned exactly once here, because all of them except selected are final. A
     * missing id yields null, and a cast of null succeeds. A view whose class does not match the
     * cast throws ClassCastException while the holder is being built.
     */
    public TweetViewHolder(Context context, View view) {
        // Left uncast, so tweetLayout stays a View even if the layout changes its container type.
        tweetLayout = view.findViewById(R.id.tweetLayout);
        moreLayout = (LinearLayout) view.findViewById(R.id.moreLayout);
        spacerLayout = (LinearLayout) view.findViewById(R.id.spacerLayout);
        detailLayout = (LinearLayout) view.findViewById(R.id.detailLayout);
        userLayout = (LinearLayout) view.findViewById(R.id.userLayout);
        readMoreSpacerTextView = (TextView) view.findViewById(R.id.readMoreSpacerTextView);

        recentlyLayout = view.findViewById(R.id.recentlyLayout);
        additionLayout = (RelativeLayout) view.findViewById(R.id.additionLayout);
        // The field name and the id differ here, as they do for several fields below.
        countsLayout = (LinearLayout) view.findViewById(R.id.retweetsAndFavoritesLayout);
        retweetedByLayout = (RelativeLayout) view.findViewById(R.id.retweetedByLayout);
        favoritedLayout = (RelativeLayout) view.findViewById(R.id.favoritedLayout);
        thumbnailRelativeLayout = (RelativeLayout) view.findViewById(R.id.thumbnailRelativeLayout);
        nameLayout = (RelativeLayout) view.findViewById(R.id.nameLayout);
        nameLayout2 = (RelativeLayout) view.findViewById(R.id.nameLayout2);

        retweetNotificationLayout = (RelativeLayout) view.findViewById(R.id.retweetNotificationLayout);
        favoriteNotificationLayout = (RelativeLayout) view.findViewById(R.id.favoriteNotificationLayout);
        followNotificationLayout = (RelativeLayout) view.findViewById(R.id.followNotificationLayout);
        listNotificationLayout = (RelativeLayout) view.findViewById(R.id.listNotificationLayout);
        quotNotificationLayout = (RelativeLayout) view.findViewById(R.id.quotNotificationLayout);
        retweetNotificationTextView = (TextView) view.findViewById(R.id.retweetNotificationTextView);
        favoriteNotificationTextView = (TextView) view.findViewById(R.id.favoriteNotificationTextView);
        followNotificationTextView = (TextView) view.findViewById(R.id.followNotificationTextView);
        listNotificationTextView = (TextView) view.findViewById(R.id.listNotificationTextView);
        quotNotificationTextView = (TextView) view.findViewById(R.id.quotNotificationTextView);
        favoriteNotificationImageView = (ImageView) view.findViewById(R.id.favoriteNotificationImageView);

        iconLayout = view.findViewById(R.id.iconLayout);
        iconLayout2 = view.findViewById(R.id.iconLayout2);
        userIcon = (ImageView) view.findViewById(R.id.iconImageView);
        userIcon2 = (ImageView) view.findViewById(R.id.iconImageView2);
        replyUserIcon = (ImageView) view.findViewById(R.id.inReplyFromUserIconImageView);
        replyUserIcon2 = (ImageView) view.findViewById(R.id.inReplyFromUserIconImageView2);
        replyToIcon = (ImageView) view.findViewById(R.id.inReplyToUserIconImageView);
        replyToIcon2 = (ImageView) view.findViewById(R.id.inReplyToUserIconImageView2);
        colorLabel = view.findViewById(R.id.labelView);
        colorLabel2 = view.findViewById(R.id.labelView2);
        nameTextView = (TextView) view.findViewById(R.id.nameTextView);
        verifiedImageView = (ImageView) view.findViewById(R.id.verifiedImageView);
        screenNameTextView = (TextView) view.findViewById(R.id.screenNameTextView);
        lockImageView = (ImageView) view.findViewById(R.id.lockImageView);
        favoriteImageView = (ImageView) view.findViewById(R.id.favoriteImageView);
        timestampTextView = (TextView) view.findViewById(R.id.timestampTextView);
        createdAtTextView = (TextView) view.findViewById(R.id.createdAtTextView);
        // The main tweet body comes from the id messageTextView.
        tweetTextView = (TextView) view.findViewById(R.id.messageTextView);
        screenNameTextView2 = (TextView) view.findViewById(R.id.screenNameTextView2);
        lockImageView2 = (ImageView) view.findViewById(R.id.lockImageView2);
        favoriteImageView2 = (ImageView) view.findViewById(R.id.favoriteImageView2);
        timeTextView = (TextView) view.findViewById(R.id.timeTextView);
        tweechaImageView = (ImageView) view.findViewById(R.id.tweechaImageView);
        additionTextView = (TextView) view.findViewById(R.id.additionTextView);
        retweetedByImageView = (ImageView) view.findViewById(R.id.retweetedByImageView);
        retweetedByTextView = (TextView) view.findViewById(R.id.retweetedByTextView);
        favoritedImageView = (ImageView) view.findViewById(R.id.favoritedImageView);
        favoritedTextView = (TextView) view.findViewById(R.id.favoritedTextView);

        thumbnailFrame1 = (RelativeLayout) view.findViewById(R.id.thumbnailFrameLayout1);
        thumbnailFrame2 = (RelativeLayout) view.findViewById(R.id.thumbnailFrameLayout2);
        thumbnailFrame3 = (RelativeLayout) view.findViewById(R.id.thumbnailFrameLayout3);
        thumbnailFrame4 = (RelativeLayout) view.findViewById(R.id.thumbnailFrameLayout4);
        thumbnailFrame5 = (RelativeLayout) view.findViewById(R.id.thumbnailFrameLayout5);
        thumbnailFrame6 = (RelativeLayout) view.findViewById(R.id.thumbnailFrameLayout6);
        thumbnailFrame7 = (RelativeLayout) view.findViewById(R.id.thumbnailFrameLayout7);
        thumbnailFrame8 = (RelativeLayout) view.findViewById(R.id.thumbnailFrameLayout8);
        thumbnailImageView1 = (ImageView) view.findViewById(R.id.thumbnailImageView1);
        thumbnailImageView2 = (ImageView) view.findViewById(R.id.thumbnailImageView2);
        thumbnailImageView3 = (ImageView) view.findViewById(R.id.thumbnailImageView3);
        thumbnailImageView4 = (ImageView) view.findViewById(R.id.thumbnailImageView4);
        thumbnailImageView5 = (ImageView) view.findViewById(R.id.thumbnailImageView5);
        thumbnailImageView6 = (ImageView) view.findViewById(R.id.thumbnailImageView6);
        thumbnailImageView7 = (ImageView) view.findViewById(R.id.thumbnailImageView7);
        thumbnailImageView8 = (ImageView) view.findViewById(R.id.thumbnailImageView8);
        thumbnailPlayImageView1 = (ImageView) view.findViewById(R.id.thumbnailPlayImageView1);
        thumbnailPlayImageView2 = (ImageView) view.findViewById(R.id.thumbnailPlayImageView2);
        thumbnailPlayImageView3 = (ImageView) view.findViewById(R.id.thumbnailPlayImageView3);
        thumbnailPlayImageView4 = (ImageView) view.findViewById(R.id.thumbnailPlayImageView4);
        thumbnailPlayImageView5 = (ImageView) view.findViewById(R.id.thumbnailPlayImageView5);
        thumbnailPlayImageView6 = (ImageView) view.findViewById(R.id.thumbnailPlayImageView6);
        thumbnailPlayImageView7 = (ImageView) view.findViewById(R.id.thumbnailPlayImageView7);
        thumbnailPlayImageView8 = (ImageView) view.findViewById(R.id.thumbnailPlayImageView8);

        // Order 1 to 8 here must match the order of the image and play arrays below. The accessors
        // hand these arrays out as parallel sets.
        thumbnailContainers = new RelativeLayout[] {
                thumbnailFrame1,
                thumbnailFrame2,
                thumbnailFrame3,
                thumbnailFrame4,
                thumbnailFrame5,
                thumbnailFrame6,
                thumbnailFrame7,
                thumbnailFrame8};
        // Built from the fields just assigned, so each element is the same object as its field, or
        // null when its id is missing.
        thumbnailImageViews = new ImageView[] { thumbnailImageView1, thumbnailImageView2, thumbnailImageView3, thumbnailImageView4, thumbnailImageView5, thumbnailImageView6, thumbnailImageView7, thumbnailImageView8 };
        thumbnailPlayImageViews = new ImageView[] { thumbnailPlayImageView1, thumbnailPlayImageView2, thumbnailPlayImageView3, thumbnailPlayImageView4, thumbnailPlayImageView5, thumbnailPlayImageView6, thumbnailPlayImageView7, thumbnailPlayImageView8 };

        detailThumbnailFrame1 = (RelativeLayout) view.findViewById(R.id.detailThumbnailRelativeLayout1);
        detailThumbnailFrame2 = (RelativeLayout) view.findViewById(R.id.detailThumbnailRelativeLayout2);
        detailThumbnailFrame3 = (RelativeLayout) view.findViewById(R.id.detailThumbnailRelativeLayout3);
        detailThumbnailFrame4 = (RelativeLayout) view.findViewById(R.id.detailThumbnailRelativeLayout4);
        detailThumbnailFrame5 = (RelativeLayout) view.findViewById(R.id.detailThumbnailRelativeLayout5);
        detailThumbnailFrame6 = (RelativeLayout) view.findViewById(R.id.detailThumbnailRelativeLayout6);
        detailThumbnailFrame7 = (RelativeLayout) view.findViewById(R.id.detailThumbnailRelativeLayout7);
        detailThumbnailFrame8 = (RelativeLayout) view.findViewById(R.id.detailThumbnailRelativeLayout8);
        detailThumbnailImageView1 = (ImageView) view.findViewById(R.id.detailThumbnailImageView1);
        detailThumbnailImageView2 = (ImageView) view.findViewById(R.id.detailThumbnailImageView2);
        detailThumbnailImageView3 = (ImageView) view.findViewById(R.id.detailThumbnailImageView3);
        detailThumbnailImageView4 = (ImageView) view.findViewById(R.id.detailThumbnailImageView4);
        detailThumbnailImageView5 = (ImageView) view.findViewById(R.id.detailThumbnailImageView5);
        detailThumbnailImageView6 = (ImageView) view.findViewById(R.id.detailThumbnailImageView6);
        detailThumbnailImageView7 = (ImageView) view.findViewById(R.id.detailThumbnailImageView7);
        detailThumbnailImageView8 = (ImageView) view.findViewById(R.id.detailThumbnailImageView8);
        detailThumbnailPlayImageView1 = (ImageView) view.findViewById(R.id.detailThumbnailPlayImageView1);
        detailThumbnailPlayImageView2 = (ImageView) view.findViewById(R.id.detailThumbnailPlayImageView2);
        detailThumbnailPlayImageView3 = (ImageView) view.findViewById(R.id.detailThumbnailPlayImageView3);
        detailThumbnailPlayImageView4 = (ImageView) view.findViewById(R.id.detailThumbnailPlayImageView4);
        detailThumbnailPlayImageView5 = (ImageView) view.findViewById(R.id.detailThumbnailPlayImageView5);
        detailThumbnailPlayImageView6 = (ImageView) view.findViewById(R.id.detailThumbnailPlayImageView6);
        detailThumbnailPlayImageView7 = (ImageView) view.findViewById(R.id.detailThumbnailPlayImageView7);
        detailThumbnailPlayImageView8 = (ImageView) view.findViewById(R.id.detailThumbnailPlayImageView8);

        // Detail frames in the same 1-to-8 order as detailThumbnailImageViews and
        // detailThumbnailPlayImageViews.
        detailThumbnailFrames = new RelativeLayout[] {
                detailThumbnailFrame1,
                detailThumbnailFrame2,
                detailThumbnailFrame3,
                detailThumbnailFrame4,
                detailThumbnailFrame5,
                detailThumbnailFrame6,
                detailThumbnailFrame7,
                detailThumbnailFrame8};
        // Index-aligned with detailThumbnailFrames. Element 0 is slot 1.
        detailThumbnailImageViews = new ImageView[] { detailThumbnailImageView1, detailThumbnailImageView2, detailThumbnailImageView3, detailThumbnailImageView4, detailThumbnailImageView5, detailThumbnailImageView6, detailThumbnailImageView7, detailThumbnailImageView8 };
        detailThumbnailPlayImageViews = new ImageView[] { detailThumbnailPlayImageView1, detailThumbnailPlayImageView2, detailThumbnailPlayImageView3, detailThumbnailPlayImageView4, detailThumbnailPlayImageView5, detailThumbnailPlayImageView6, detailThumbnailPlayImageView7, detailThumbnailPlayImageView8 };

        // Typed as ImageView even though it is named as a button. Binding code should treat it as
        // an ImageView.
        subActionButton = (ImageView) view.findViewById(R.id.menuMoreButtonBaseImage);
        subActionIcon = (ImageView) view.findViewById(R.id.menuMoreButtonImage);

        detailUserLayout = (LinearLayout) view.findViewById(R.id.detailUserLayout);
        detailAdditionLayout = (LinearLayout) view.findViewById(R.id.detailAdditionLayout);
        detailRetweetedByLayout = (LinearLayout) view.findViewById(R.id.detailRetweetedByLayout);
        detailFavoritedLayout = (LinearLayout) view.findViewById(R.id.detailFavoritedLayout);
        detailThumbnailLayout = (LinearLayout) view.findViewById(R.id.detailThumbnailLayout);
        detailIconImageView = (ImageView) view.findViewById(R.id.detailIconImageView);
        detailLabelView = view.findViewById(R.id.detailLabelView);
        detailNameTextView = (TextView) view.findViewById(R.id.detailNameTextView);
        detailVerifiedImageView = (ImageView) view.findViewById(R.id.detailVerifiedImageView);
        detailScreenNameTextView = (TextView) view.findViewById(R.id.detailScreenNameTextView);
        detailLockImageView = (ImageView) view.findViewById(R.id.detailLockImageView);
        detailFavoriteImageView = (ImageView) view.findViewById(R.id.detailFavoriteImageView);
        detailTimestampTextView = (TextView) view.findViewById(R.id.detailTimestampTextView);
        detailCreatedAtTextView = (TextView) view.findViewById(R.id.detailCreatedAtTextView);
        detailTwitterImageView = (ImageView) view.findViewById(R.id.detailTwitterImageView);
        detailMessageTextView = (TextView) view.findViewById(R.id.detailMessageTextView);
        detailTweechaImageView = (ImageView) view.findViewById(R.id.detailTweechaImageView);
        detailAdditionTextView = (TextView) view.findViewById(R.id.detailAdditionTextView);
        detailRetweetedByImageView = (ImageView) view.findViewById(R.id.detailRetweetedByImageView);
        detailRetweetedByTextView = (TextView) view.findViewById(R.id.detailRetweetedByTextView);
        detailFavoritedImageView = (ImageView) view.findViewById(R.id.detailFavoritedImageView);
        detailFavoritedTextView = (TextView) view.findViewById(R.id.detailFavoritedTextView);
        retweetsLayout = (LinearLayout) view.findViewById(R.id.retweetsLayout);
        favoritesLayout = (LinearLayout) view.findViewById(R.id.favoritesLayout);
        retweetsCountTextView = (TextView) view.findViewById(R.id.retweetsCountTextView);
        favoritesCountTextView = (TextView) view.findViewById(R.id.favoritesCountTextView);

        // User-row lookups. On a layout with no user row, all of these stay null.
        userIconImageView = (ImageView) view.findViewById(R.id.userIconImageView);
        userLabelView = view.findViewById(R.id.userLabelView);
        userNameTextView = (TextView) view.findViewById(R.id.userNameTextView);
        userVerifiedImageView = (ImageView) view.findViewById(R.id.userVerifiedImageView);
        userTimestampTextView = (TextView) view.findViewById(R.id.userTimestampTextView);
        userScreenNameTextView = (TextView) view.findViewById(R.id.userScreenNameTextView);
        userLockImageView = (ImageView) view.findViewById(R.id.userLockImageView);
        userFavoriteImageView = (ImageView) view.findViewById(R.id.userFavoriteImageView);
        userCreatedAtTextView = (TextView) view.findViewById(R.id.userCreatedAtTextView);
        userRemoveImageButton = (ImageButton) view.findViewById(R.id.userRemoveImageButton);
    }

    /**
     * Applies one visibility value to the four views that make up a normal tweet row:
     * recentlyLayout, iconLayout, iconLayout2 and tweetLayout.
     */
    public void setVisibility(int visibility) {
        // recentlyLayout acts as the marker for a layout that has a tweet section. When it is
        // absent the call does nothing. When it is present, the other three views are assumed to
        // be present too.
        if (recentlyLayout == null) return;
        recentlyLayout.setVisibility(visibility);
        iconLayout.setVisibility(visibility);
        iconLayout2.setVisibility(visibility);
        tweetLayout.setVisibility(visibility);
    }

    /**
     * Resets every section to GONE and then reveals exactly the part that viewType needs. A reused
     * holder therefore never keeps a section shown for an earlier type.
     */
    public void applyViewType(ViewType viewType) {
        // Hiding happens before the switch so that the default branch re-showing the tweet views
        // is the only thing that makes them visible.
        setVisibility(View.GONE);
        // Each section is null-checked here because a given layout may lack it. The switch below
        // then dereferences only the section for the chosen type, so that section must exist.
        if (moreLayout != null) moreLayout.setVisibility(View.GONE);
        if (spacerLayout != null) spacerLayout.setVisibility(View.GONE);
        if (detailLayout != null) detailLayout.setVisibility(View.GONE);
        if (userLayout != null) userLayout.setVisibility(View.GONE);
        // For example, Spacer leaves only spacerLayout visible. Tweet falls through to default and
        // shows the four tweet views.
        switch (viewType) {
            case ReadMore: {
                moreLayout.setVisibility(View.VISIBLE);
                // At the top, the read-more bar shows without its spacer text. ReadMoreAtBottom
                // below differs only by showing it.
                readMoreSpacerTextView.setVisibility(View.GONE);
                break;
            }
            case ReadMoreAtBottom: {
                moreLayout.setVisibility(View.VISIBLE);
                readMoreSpacerTextView.setVisibility(View.VISIBLE);
                break;
            }
            case Spacer: {
                spacerLayout.setVisibility(View.VISIBLE);
                break;
            }
            case Detail: {
                detailLayout.setVisibility(View.VISIBLE);
                break;
            }
            case RetweetedBy: {
                userLayout.setVisibility(View.VISIBLE);
                // The RetweetedBy user row drops the remove button and keeps the timestamp views
                // visible.
                userRemoveImageButton.setVisibility(View.GONE);
                break;
            }
            case ListMember: {
                userLayout.setVisibility(View.VISIBLE);
                // A ListMember row hides both time views but leaves userRemoveImageButton as it
                // was. Nothing in this method makes these views VISIBLE again.
                userTimestampTextView.setVisibility(View.GONE);
                userCreatedAtTextView.setVisibility(View.GONE);
                break;
            }
            // Reached only by ViewType.Tweet, because every other constant has its own case.
            default: {
                setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Switches between the two-line and one-line name blocks using the current AppPreferences
     * value. The getters below read that same value, so they return views from whichever block
     * this call made visible.
     */
    public void updateNameLayout(Context context) {
        if (AppPreferences.isShowOneLineName(context)) {
            nameLayout.setVisibility(View.GONE);
            nameLayout2.setVisibility(View.VISIBLE);
        } else {
            nameLayout.setVisibility(View.VISIBLE);
            // INVISIBLE rather than GONE keeps nameLayout2 taking up its layout space while it is
            // hidden. GONE on nameLayout removes that block's space in one-line mode.
            nameLayout2.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * One-line preference on gives screenNameTextView2, and off gives screenNameTextView. The lock
     * and favorite getters below follow the same rule.
     */
    public TextView getScreenNameTextView(Context context) {
        return AppPreferences.isShowOneLineName(context) ? screenNameTextView2 : screenNameTextView;
    }

    public ImageView getLockImageView(Context context) {
        return AppPreferences.isShowOneLineName(context) ? lockImageView2 : lockImageView;
    }

    public ImageView getFavoriteImageView(Context context) {
        return AppPreferences.isShowOneLineName(context) ? favoriteImageView2 : favoriteImageView;
    }

    /**
     * Takes a Context, unlike the overload that takes a ViewMode, and picks between timeTextView
     * and createdAtTextView. It is the absolute-time view and never returns timestampTextView.
     */
    public TextView getTimestampTextView(Context context) {
        return AppPreferences.isShowOneLineName(context) ? timeTextView : createdAtTextView;
    }

    /**
     * True for exactly three ViewMode constants: RetweetedBy, ListMember and ListMemberOthers.
     * Every other mode, including null, gives false, because == comparison with null is simply
     * false.
     */
    public static boolean isRetweetedByOrListMember(TweetViewBinder.ViewMode viewMode) {
        return TweetViewBinder.ViewMode.RetweetedBy == viewMode
                || TweetViewBinder.ViewMode.ListMember == viewMode
                || TweetViewBinder.ViewMode.ListMemberOthers == viewMode;
    }

    /**
     * Precedence is user-row modes first, then Detail, then the normal tweet view. For example,
     * ListMemberOthers returns userNameTextView, Detail returns detailNameTextView and any other
     * mode returns nameTextView.
     */
    public TextView getUserNameTextView(TweetViewBinder.ViewMode viewMode) {
        return isRetweetedByOrListMember(viewMode) ? userNameTextView
                : (TweetViewBinder.ViewMode.Detail == viewMode ? detailNameTextView : nameTextView);
    }

    public ImageView getVerifiedIcon(TweetViewBinder.ViewMode viewMode) {
        return isRetweetedByOrListMember(viewMode) ? userVerifiedImageView
                : (TweetViewBinder.ViewMode.Detail == viewMode ? detailVerifiedImageView : verifiedImageView);
    }

    /**
     * Despite its name, this returns the screen-name view of the chosen section. In normal modes
     * it defers to getScreenNameTextView(Context), so the preference decides between
     * screenNameTextView and screenNameTextView2.
     */
    public TextView getDisplayNameTextView(TweetViewBinder.ViewMode viewMode, Context context) {
        return isRetweetedByOrListMember(viewMode) ? userScreenNameTextView
                : (TweetViewBinder.ViewMode.Detail == viewMode ? detailScreenNameTextView : getScreenNameTextView(context));
    }

    /**
     * Same three-way choice as getDisplayNameTextView. In normal modes the lock icon follows the
     * one-line preference.
     */
    public ImageView getProtectedIcon(TweetViewBinder.ViewMode viewMode, Context context) {
        return isRetweetedByOrListMember(viewMode) ? userLockImageView
                : (TweetViewBinder.ViewMode.Detail == viewMode ? detailLockImageView : getLockImageView(context));
    }

    public ImageView getFavoritedIcon(TweetViewBinder.ViewMode viewMode, Context context) {
        return isRetweetedByOrListMember(viewMode) ? userFavoriteImageView
                : (TweetViewBinder.ViewMode.Detail == viewMode ? detailFavoriteImageView : getFavoriteImageView(context));
    }

    /**
     * Relative-time view of each section. In normal modes it always returns timestampTextView,
     * whatever the preference.
     */
    public TextView getTimestampTextView(TweetViewBinder.ViewMode viewMode) {
        return isRetweetedByOrListMember(viewMode) ? userTimestampTextView
                : (TweetViewBinder.ViewMode.Detail == viewMode ? detailTimestampTextView : timestampTextView);
    }

    /**
     * For example, with one-line names on: mode ListMember returns userCreatedAtTextView, Detail
     * returns detailCreatedAtTextView, and any other mode returns timeTextView via
     * getTimestampTextView(Context). With the preference off, that last case returns
     * createdAtTextView.
     */
    public TextView getAbsoluteTimeTextView(TweetViewBinder.ViewMode viewMode, Context context) {
        return isRetweetedByOrListMember(viewMode) ? userCreatedAtTextView
                : (TweetViewBinder.ViewMode.Detail == viewMode ? detailCreatedAtTextView : getTimestampTextView(context));
    }

    /**
     * Only Detail is singled out here. User-row modes get the normal additionLayout, as they do in
     * every accessor below.
     */
    public View getClientLayout(TweetViewBinder.ViewMode viewMode) {
        return TweetViewBinder.ViewMode.Detail == viewMode ? detailAdditionLayout : additionLayout;
    }

    public View getRetweetLayout(TweetViewBinder.ViewMode viewMode) {
        return TweetViewBinder.ViewMode.Detail == viewMode ? detailRetweetedByLayout : retweetedByLayout;
    }

    public View getFavoriteLayout(TweetViewBinder.ViewMode viewMode) {
        return TweetViewBinder.ViewMode.Detail == viewMode ? detailFavoritedLayout : favoritedLayout;
    }

    /**
     * Returns the container of all eight slots, not a single slot. The arrays below address
     * individual slots.
     */
    public View getThumbnailLayout(TweetViewBinder.ViewMode viewMode) {
        return TweetViewBinder.ViewMode.Detail == viewMode ? detailThumbnailLayout : thumbnailRelativeLayout;
    }

    public TextView getTweetTextView(TweetViewBinder.ViewMode viewMode) {
        return TweetViewBinder.ViewMode.Detail == viewMode ? detailMessageTextView : tweetTextView;
    }

    public ImageView getClientIcon(TweetViewBinder.ViewMode viewMode) {
        return TweetViewBinder.ViewMode.Detail == viewMode ? detailTweechaImageView : tweechaImageView;
    }

    public TextView getClientTextView(TweetViewBinder.ViewMode viewMode) {
        return TweetViewBinder.ViewMode.Detail == viewMode ? detailAdditionTextView : additionTextView;
    }

    public ImageView getRetweeterIcon(TweetViewBinder.ViewMode viewMode) {
        return TweetViewBinder.ViewMode.Detail == viewMode ? detailRetweetedByImageView : retweetedByImageView;
    }

    public TextView getRetweetTextView(TweetViewBinder.ViewMode viewMode) {
        return TweetViewBinder.ViewMode.Detail == viewMode ? detailRetweetedByTextView : retweetedByTextView;
    }

    public ImageView getFavoriteIcon(TweetViewBinder.ViewMode viewMode) {
        return TweetViewBinder.ViewMode.Detail == viewMode ? detailFavoritedImageView : favoritedImageView;
    }

    public TextView getFavoriteTextView(TweetViewBinder.ViewMode viewMode) {
        return TweetViewBinder.ViewMode.Detail == viewMode ? detailFavoritedTextView : favoritedTextView;
    }

    /**
     * Returns the stored array itself, index-aligned with getThumbnailPlayImageViews and
     * getLoadingIndicators for the same mode.
     */
    public ImageView[] getThumbnailImageViews(TweetViewBinder.ViewMode viewMode) {
        return TweetViewBinder.ViewMode.Detail == viewMode ? detailThumbnailImageViews : thumbnailImageViews;
    }

    public ImageView[] getThumbnailPlayImageViews(TweetViewBinder.ViewMode viewMode) {
        return TweetViewBinder.ViewMode.Detail == viewMode ? detailThumbnailPlayImageViews : thumbnailPlayImageViews;
    }

    /**
     * Returns the thumbnail frame arrays typed as View[]. Their runtime type is still
     * RelativeLayout[], so storing any other View into the returned array throws
     * ArrayStoreException.
     */
    public View[] getLoadingIndicators(TweetViewBinder.ViewMode viewMode) {
        return TweetViewBinder.ViewMode.Detail == viewMode ? detailThumbnailFrames : thumbnailContainers;
    }
}
