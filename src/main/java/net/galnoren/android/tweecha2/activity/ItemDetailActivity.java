/*
 * Shows one status or direct message at the top of a list and surrounds it with related items: the
 * reply chain and replies for a status, the conversation for a message. onCreate resolves a cache
 * key, then either shows the cached item or runs TweetLoadTask, which ends in showTweetDetail.
 * showTweetDetail seeds the shared key list tweetIds with the current key and a trailing null
 * spacer, and binds it to TweetRowAdapter. It then starts a load task that inserts more keys into
 * that same list on the UI thread. Rows are drawn by looking each key up in StatusCache, so
 * refreshing a row only needs the cache updated and the adapter notified.
 */
package net.galnoren.android.tweecha2.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.PopupMenu;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.List;

import net.galnoren.ObjectMap;
import net.galnoren.android.common.AppUtils;
import net.galnoren.android.common.ClipboardHelper;
import net.galnoren.android.common.DialogUtils;
import net.galnoren.android.common.FavoonLauncher;
import net.galnoren.android.common.ImageLoaderHelper;
import net.galnoren.android.log.DebugLog;
import net.galnoren.android.media.MediaLinkExtractor;
import net.galnoren.android.model.TweetData;
import net.galnoren.android.model.TwitterUtils;
import net.galnoren.android.model.UserInfo;
import net.galnoren.android.task.CompatAsyncTask;
import net.galnoren.android.tweecha.lite.R;
import net.galnoren.android.tweecha2.AdBanner;
import net.galnoren.android.tweecha2.TweetViewBinder;
import net.galnoren.android.tweecha2.TweetViewHolder;
import net.galnoren.android.tweecha2.cache.StatusCache;
import net.galnoren.android.tweecha2.database2.DatabaseHelper;
import net.galnoren.android.tweecha2.edition.AccountHelper;
import net.galnoren.android.tweecha2.edition.AppPreferences;
import net.galnoren.android.tweecha2.edition.EditionUtils;
import net.galnoren.android.tweecha2.edition.TweetHelper;
import net.galnoren.android.tweecha2.edition.ThemeHelper;
import net.galnoren.android.tweecha2.model.Timeline;
import net.galnoren.android.tweecha2.task.DeleteStatusTask;
import net.galnoren.android.tweecha2.task.FavoriteTask;
import net.galnoren.android.tweecha2.task.RetweetAndFavoriteTask;
import net.galnoren.android.tweecha2.task.RetweetTask;
import net.galnoren.android.ui.image.ImageLoader;
import net.galnoren.text.TextUtils;

import twitter4j.TwitterException;
import twitter4j.Twitter;

/**
 * The activity is its own listener for popup-menu clicks, button clicks, long clicks and the
 * favorite, retweet and retweet-and-favorite task callbacks, so those results all come back here.
 */
public class ItemDetailActivity extends android.support.v7.app.AppCompatActivity implements PopupMenu.OnMenuItemClickListener,
                                                                    View.OnClickListener,
                                                                    View.OnLongClickListener,
                                                                    FavoriteTask.FavoriteListener,
                                                                    RetweetAndFavoriteTask.RetweetAndFavoriteListener,
                                                                    RetweetTask.RetweetListener {
    /**
     * Set only in onCreateOptionsMenu, and only when the menu is inflated. Used by the "more"
     * button and by physical menu-key handling to open the action_menu item.
     */
    private Menu optionsMenu = null;

    /**
     * Cache key of the item shown at the top; the adapter draws the row with this key in Detail
     * mode and disables it. TweetLoadTask may replace it with the status-form key.
     */
    private String tweetDataId = "";
    /**
     * Stays null until a cache hit in onCreate or until TweetLoadTask completes; option handlers
     * return early while it is null.
     */
    private TweetData tweet = null;

    private UserInfo account = null;

    /**
     * The view that last opened a context menu; onContextItemSelected reads its tag and passes it
     * on to the image actions.
     */
    private View contextView = null;
    private TweetRowAdapter adapter = null;
    /**
     * Key list shared by reference with the adapter and every load task. After setup its last
     * entry is null, which the adapter draws as a disabled spacer row.
     */
    private List<String> tweetIds = new ArrayList<String>();
    /**
     * The tweet picked by TweetHelper.addTweetMenu for the last context menu, used when one of its
     * items is chosen.
     */
    private TweetData contextTweet = null;

    /**
     * Set when a context-menu item was handled; the next finishOnResume call clears it and skips
     * closing the screen that one time.
     */
    private boolean suppressFinish = false;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets a recreated activity recover its key; onCreate reads this only when the intent
        // gives no "tweet_data" extra.
        outState.putString("_tweetDataId", tweetDataId);
    }

    @Override
    public void onResume() {
        // Language is applied before super.onResume, so the resumed UI uses the chosen locale.
        TweetHelper.applyLanguage(this);
        super.onResume();
    }

    /**
     * A cache miss, or an item of type tweet, goes through TweetLoadTask, which fetches or
     * converts it. Any other cached item is shown straight away.
     */
    protected void fetchOrShowTweet() {
        if (tweet == null || TweetData.TweetType.tweet == tweet.getType()) {
            new TweetLoadTask(this).executeCompat(new String[]{tweetDataId});
        } else {
            showTweetDetail();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        DebugLog.instance.setEnabled(true);
        // TweetHelper.initActivity runs before super.onCreate, so whatever it configures is in
        // place when the base activity is created.
        TweetHelper.initActivity(this);
        super.onCreate(savedInstanceState);

        ImageLoaderHelper.initImageLoaderDefault(this);

        TweetHelper.setupActivity(this, R.layout.activity_item_detail, R.string.title_activity_item_detail, true, false);
        TweetHelper.applyButtonsBackground(this, true);

        AdView adView = (AdView)findViewById(R.id.admob_banner_detail_ad_view);
        AdBanner.setupBanner(this, adView, adView);

        // init
        Bundle bundle = getIntent().getExtras();
        // The intent extra wins; saved state only fills in when the extra is missing or empty.
        if (bundle != null && !TextUtils.isEmpty(bundle.getString("tweet_data"))) {
            tweetDataId = bundle.getString("tweet_data");
        }
        if (TextUtils.isEmpty(tweetDataId) && savedInstanceState != null) {
            tweetDataId = savedInstanceState.getString("_tweetDataId");
        }

        // An empty key reaches Long.parseLong below and throws. That exception, like any other in
        // this block, ends in the warning alert and no detail is shown.
        try {
            account = AccountHelper.getAccount(this);

            // A bare status id (optionally with a query part) is turned into a full key
            if (!tweetDataId.contains(":")) {
                // Example: "1234567890?x=1" is cut to "1234567890", and a status key is then built
                // from the account's display screen name, the type "status" and that number.
                if (tweetDataId.contains("?")) {
                    tweetDataId = tweetDataId.substring(0, tweetDataId.indexOf("?"));
                }
                tweetDataId = TweetData.buildKeyWithoutSuffix(account.getDisplayScreenName(), TweetData.TweetType.status.name(), Long.parseLong(tweetDataId));
            }

            // May return null, in which case fetchOrShowTweet loads the item over TweetLoadTask.
            tweet = StatusCache.get(this, tweetDataId);
            fetchOrShowTweet();
        } catch (Exception e) {
            DialogUtils.showWarningAlert(this, e, null);
        }
    }

    @Override
    public void onWindowFocusChanged (boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Click listener for the quote style popup menu
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Each quote style opens the composer with request code 0. onActivityResult then finishes
        // this screen on RESULT_OK, if the close-after-action preference is on. Unknown ids return
        // false.
        int menuId = item.getItemId();
        AppPreferences.PostClient postTweetOn = AppPreferences.getPostTweetOn(this);
        if (menuId == R.id.link_to_tweet) {
            TweetHelper.openQuoteTweet(this, 0, tweet, TweetHelper.QuoteStyle.link_to_tweet, postTweetOn);
            return true;
        }
        if (menuId == R.id.qt_with_in_reply_to) {
            TweetHelper.openQuoteTweet(this, 0, tweet, TweetHelper.QuoteStyle.qt_with_in_reply_to, postTweetOn);
            return true;
        }
        if (menuId == R.id.rt_with_in_reply_to) {
            TweetHelper.openQuoteTweet(this, 0, tweet, TweetHelper.QuoteStyle.rt_with_in_reply_to, postTweetOn);
            return true;
        }
        if (menuId == R.id.rt_without_in_reply_to) {
            TweetHelper.openQuoteTweet(this, 0, tweet, TweetHelper.QuoteStyle.rt_without_in_reply_to, postTweetOn);
            return true;
        }
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No options menu is built for direct messages. The delete-item rule is applied only if
        // the tweet was already loaded when the menu was created.
        if (tweet == null || !TweetData.TweetType.message.equals(tweet.getType())) {
            getMenuInflater().inflate(R.menu.activity_item_detail, menu);
            menu.findItem(R.id.menu_see_who_favorited).setIcon(AppPreferences.getLikeIconType(this).onIconRes);
            this.optionsMenu = menu;

            if (tweet != null) {
                if (TweetData.TweetType.message.equals(tweet.getType())) {
                    menu.findItem(R.id.menu_share_url).setVisible(false);
                }
                // Delete stays visible only when the tweet's screen name matches the account's
                // display screen name.
                if (!account.getDisplayScreenName().equals(tweet.getScreenName())) {
                    menu.findItem(R.id.menu_delete_tweet).setVisible(false);
                }
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int menuId = item.getItemId();
        // Returning false leaves the overflow item to default handling so its submenu can open.
        if (menuId == R.id.action_menu) {
            return false;
        }
        if (tweet == null) {
            return false;
        }
        if (menuId == R.id.menu_share
            || menuId == R.id.menu_share_text
            || menuId == R.id.menu_share_url) {
            TweetHelper.shareTweet(item.getItemId(), this, tweet);
        } else if (menuId == R.id.menu_update_this_tweet) {
            // The refresh runs on a new thread and posts results back with runOnUiThread. The
            // local tweet shadows the field, which is not reassigned. The adapter redraws from
            // StatusCache, so the refreshed entry shows after notifyDataSetChanged.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        final TweetData tweet = StatusCache.fetchAndCache(getBaseContext(), tweetDataId);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (tweet == null) {
                                    DialogUtils.showToast(ItemDetailActivity.this, "Status not found.");
                                } else {
                                    adapter.notifyDataSetChanged();
                                    DialogUtils.showToast(ItemDetailActivity.this, getString(R.string.updated));
                                }
                            }
                        });
                    } catch (final Exception e) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                DialogUtils.showWarningAlert(ItemDetailActivity.this, e, null);
                            }
                        });
                    }
                }
            }).start();
        } else if (menuId == R.id.menu_open_retweeted_by) {
            // onActivityResult refreshes the list for request code 1 whatever the result code.
            TweetHelper.showRetweetedBy(this, 1, tweet); // RequestCode = 1: Mark as changed
        } else if (menuId == R.id.menu_see_who_favorited) {
            TweetHelper.openOfficialApp(this, tweet);
        } else if (menuId == R.id.menu_check_the_poll) {
            TweetHelper.openOfficialApp(this, tweet);
        } else if (menuId == R.id.menu_get_replies) {
            loadReplies(true);
        } else if (menuId == R.id.menu_retweet_and_favorite) {
            TweetHelper.retweetAndFavorite(this, tweet, (RetweetAndFavoriteTask.RetweetAndFavoriteListener) this);
        } else if (menuId == R.id.menu_add_a_bookmark) {
            FavoonLauncher.shareUrl(this, tweet.getTitle());
        } else if (menuId == R.id.menu_copy_tweet) {
            ClipboardHelper.copyToClipboard(this, tweet.getText());
            DialogUtils.showToast(this, getString(R.string.twitter_copied_to_clipboard));
        } else if (menuId == R.id.menu_delete_tweet) {
            // The task is built up front but runs only when the positive button is pressed; any
            // other button just dismisses.
            final DeleteStatusTask task = new DeleteStatusTask(this, tweet);
            DialogUtils.showConfirm(this, getString(R.string.dialog_confirm_delete_tweet), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    if (DialogInterface.BUTTON_POSITIVE == which) {
                        task.executeCompat();
                    }
                }
            });
        } else {
            // Unhandled ids show a not-implemented notice and return false.
            DialogUtils.showNotImplemented(this);
            return false;
        }
        return true;
    }

    /**
     * Click listener for buttons
     */
    @Override
    public void onClick(View view) {
        // Reads the current copy from StatusCache instead of the field. If either it or its
        // original tweet is missing, no button does anything.
        TweetData tweet = StatusCache.getSafe(this, tweetDataId);
        if (tweet == null) {
            return;
        }
        TweetData o = TweetHelper.getOriginalTweet(this, tweet);
        if (o == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.replyImageButton) {
            TweetHelper.startReplyTweet(this, 0, tweet, account, AppPreferences.getPostTweetOn(this));
        } else if (id == R.id.qtImageButton) {
            TweetHelper.openQuoteMenu(this, 0, R.id.qtImageButton, tweet, AppPreferences.getPostTweetOn(this), this);
        } else if (id == R.id.retweetImageButton) {
            TweetHelper.retweetTweet(this, tweet, (RetweetTask.RetweetListener) this);
        } else if (id == R.id.favoriteImageButton) {
            TweetHelper.favoriteTweet(this, tweet, (FavoriteTask.FavoriteListener) this);
        } else if (id == R.id.menuMoreImageButton) {
            // Opens the overflow menu as if action_menu were chosen; this button is wired up only
            // for statuses, which get an options menu.
            optionsMenu.performIdentifierAction(R.id.action_menu, 0);
        } else if (id == R.id.detailUserLayout) {
            // Tapping the author block opens SubActivity for that user, unless it is the signed-in
            // account.
            if (!account.getDisplayScreenName().equals(o.getScreenName())) {
                Intent intent = new Intent(this, SubActivity.class);
                intent.putExtra("screen_name", o.getScreenName());
                startActivity(intent);
            }
        } else {
            DialogUtils.showNotImplemented(this);
        }
    }

    @Override
    public boolean onLongClick(View view) {
        int id = view.getId();
        if (id == R.id.qtImageButton) {
            // A long press shows the quote-style popup; its clicks go to onMenuItemClick because
            // this activity is passed as the listener.
            AppUtils.showPopupMenu(this, findViewById(R.id.qtImageButton), R.menu.menu_quote_style, this);
            return true;
        }
        return false;
    }

    /**
     * Does nothing unless the close-after-action preference is on. With an intent, its
     * "key_status" extra is copied into a RESULT_OK result; with null, the screen finishes without
     * setting a result.
     */
    public void finishWithResult(Context context, Intent intent) {
        if (AppPreferences.isDetailViewCloseAfterAction(context)) {
            if (intent != null) {
                Intent data = new Intent();
                data.putExtra("key_status", intent.getStringExtra("key_status"));
                setResult(RESULT_OK, data);
            }
            finish();
        }
    }

    /**
     * Called after favorite or retweet actions; a pending suppressFinish cancels exactly one
     * close.
     */
    public void finishOnResume(Context context) {
        if (suppressFinish) {
            suppressFinish = false;
            return;
        }
        finishWithResult(context, null);
    }

    private void setFavoriteIcon(boolean isLiked) {
        TweetHelper.setLikeButtonIcon(this, R.id.favoriteImageButton, isLiked);
    }

    /**
     * Show selected status to top of detail view,
     * and load conversation(if direct messages) or reply chain(if status).
     */
    protected void showTweetDetail() {
        // Statuses get all action buttons. Every other type is treated as a direct message: only
        // reply stays usable and the rest are hidden.
        if (TweetData.TweetType.status.equals(tweet.getType())) {
            findViewById(R.id.replyImageButton).setOnClickListener(this);
            findViewById(R.id.qtImageButton).setOnClickListener(this);
            findViewById(R.id.qtImageButton).setOnLongClickListener(this);
            findViewById(R.id.retweetImageButton).setOnClickListener(this);
            findViewById(R.id.favoriteImageButton).setOnClickListener(this);
            findViewById(R.id.menuMoreImageButton).setOnClickListener(this);
            setFavoriteIcon(tweet.isFavorited());
            // The "more" button is shown or removed (GONE) according to a user preference.
            findViewById(R.id.menuMoreImageButton).setVisibility(AppPreferences.isShowsMenuButtonOnDetailScreen(this) ? View.VISIBLE :  View.GONE);
        } else {
            EditionUtils.setTitle(this, getString(R.string.twitter_direct_messages));
            findViewById(R.id.replyImageButton).setOnClickListener(this);
            findViewById(R.id.qtImageButton).setVisibility(View.INVISIBLE);
            findViewById(R.id.retweetImageButton).setVisibility(View.INVISIBLE);
            findViewById(R.id.favoriteImageButton).setVisibility(View.INVISIBLE);
            findViewById(R.id.menuMoreImageButton).setVisibility(View.GONE);
        }

        ListView detailListView = (ListView)findViewById(R.id.detailListView);
        // Tapping a row opens a new detail screen for that row's key. Disabled rows, meaning the
        // current item and the trailing spacer, are ignored.
        detailListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ListView listView = (ListView)parent;
                if (!listView.getAdapter().isEnabled(position)) {
                    return;
                }
                String item = (String)listView.getAdapter().getItem(position);

                Intent intent = new Intent(ItemDetailActivity.this, ItemDetailActivity.class);
                intent.putExtra("tweet_data", item);
                startActivity(intent);
            }
        });
        // The list starts as [current key, null]; the null is the spacer, and load tasks insert
        // their keys around these two entries.
        tweetIds.add(tweetDataId);
        tweetIds.add(null);
        adapter = new TweetRowAdapter(this, R.layout.rowset_detail, R.layout.rowset_detail, tweetIds);
        detailListView.setAdapter(adapter);

        // Messages load their conversation from the local database; statuses load their reply
        // chain. If the status is no longer in the cache, the list keeps just the current item and
        // spacer.
        if (TweetData.TweetType.message.equals(tweet.getType())) {
            new ConversationLoadTask(
                    this,
                    detailListView,
                    R.layout.rowset_detail,
                    AccountHelper.getAccountSettings(this).getTwitter(),
                    tweetIds
            ).executeCompat(new TweetData[]{tweet});
        } else if (TweetData.TweetType.status.equals(tweet.getType())) {
            TweetData status = StatusCache.getSafe(this, tweetDataId);
            if (status == null) {
                return;
            }
            new ReplyChainLoadTask(
                    this,
                    detailListView,
                    R.layout.rowset_detail,
                    AccountHelper.getAccountSettings(this).getTwitter(),
                    tweetIds
            ).executeCompat(new TweetData[]{status});
        }
    }

    /**
     * notifyIfEmpty decides whether a toast reports that no replies were found; it is true from
     * the menu and false when loading after the reply chain.
     */
    public void loadReplies(boolean notifyIfEmpty) {
        ListView detailListView = (ListView)findViewById(R.id.detailListView);
        new RepliesLoadTask(this,
                detailListView,
                R.layout.rowset_detail,
                AccountHelper.getAccountSettings(this).getTwitter(),
                tweetIds,
                notifyIfEmpty
        ).executeCompat(new TweetData[]{tweet});
    }

    public void openImageViewer(View view) {
        // The thumbnail view carries a MediaLink under this tag key; the viewer gets its URL both
        // as the current image and as a one-item list.
        MediaLinkExtractor.MediaLink link = (MediaLinkExtractor.MediaLink) view.getTag(R.string.tag_thumbnail_url);
        String imageUrl = link.url;
        TweetHelper.openImageViewer(this, imageUrl, new String[]{imageUrl}, false);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        // Remembers the source view and, for the per-tweet menu, the chosen tweet, since
        // onContextItemSelected gets neither.
        contextView = view;
        int id = view.getId();

        if (id == R.id.menuMoreButtonBaseImage) {
            contextTweet = TweetHelper.addTweetMenu(this, menu, view);
        } else if (id == R.id.quoteTweetViewStub) {
            TweetHelper.addQuoteMenu(this, menu);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // With no remembered view, or a view without a plain tag, the selection is consumed with
        // nothing done. This also covers tweet-menu items.
        if (contextView == null) {
            return true;
        }
        Object imageUrl = contextView.getTag();
        if (imageUrl == null) {
            return true;
        }

        // A handled tweet or quote item sets suppressFinish, so the next finishOnResume keeps the
        // screen open.
        if (TweetHelper.handleTweetMenuItem(item, this, contextTweet, this.account)) {
            suppressFinish = true;
            return true;
        }

        if (TweetHelper.handleQuoteMenuItem(item, this, contextTweet)) {
            suppressFinish = true;
            return true;
        }

        // Item 1 downloads the view's tag as a URL string with a progress dialog; item 2 opens the
        // image viewer from the same view.
        switch (item.getItemId()) {
            case 1:
                ImageLoader.downloadWithDialog(
                        this,
                        "tweecha",
                        TextUtils.toStringOrEmpty(imageUrl),
                        getString(R.string.info_connecting),
                        R.string.info_image_saved);
                break;
            case 2:
                openImageViewer(contextView);
                break;
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Code 0 comes from the reply and quote composers and finishes this screen only on
        // RESULT_OK. Code 1 comes from the retweeted-by screen and just redraws the rows.
        switch (requestCode) {
            case 0:
                if (RESULT_OK != resultCode) {
                    return;
                }
                finishWithResult(this, intent);
                break;
            case 1:
                adapter.notifyDataSetChanged();
                break;
            default:
                break;
        }
    }

    public void refreshFavorite(boolean isFavorited) {
        setFavoriteIcon(isFavorited);
        ListView detailListView = (ListView)findViewById(R.id.detailListView);
        // The list view's adapter is the TweetRowAdapter set in showTweetDetail; the cast fails if
        // called before that.
        TweetRowAdapter adapter = (TweetRowAdapter) detailListView.getAdapter();
        adapter.notifyDataSetChanged();
    }

    /**
     * Called when the favorite state has changed
     */
    @Override
    public void onFavoriteChanged(boolean isFavorited) {
        // The icon and rows are refreshed first, then the screen may close, depending on
        // preference and suppressFinish.
        refreshFavorite(isFavorited);
        finishOnResume(this);
    }

    @Override
    public void onRetweeted() {
        finishOnResume(this);
    }

    @Override
    public void onRetweetAndFavorite(boolean isFavorited) {
        // A result whose favorite part failed is ignored, even if the retweet succeeded.
        if (!isFavorited) {
            return;
        }
        onFavoriteChanged(true);
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Feature for physical menu key

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The menu key opens action_menu when handled there; every other key goes to normal
        // dispatch.
        if (AppUtils.handleMenuKey(optionsMenu, event, R.id.action_menu)) {
            return true;
        } else {
            return super.dispatchKeyEvent(event);
        }
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Inner classes

    public class TweetRowAdapter extends ArrayAdapter<String> implements View.OnClickListener {
        private Activity activity;

        private List<String> ids;

        private LayoutInflater inflater;

        private int layoutRes;

        public TweetRowAdapter(Activity activity, int layoutRes, int detailLayoutRes, List<String> ids) {
            super(activity, layoutRes, ids);

            this.activity = activity;

            this.layoutRes = layoutRes;

            this.ids = ids;

            inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public boolean isEnabled(int position) {
            // Example: with 5 keys, position 4 (the spacer) is disabled, as is the row whose key
            // equals tweetDataId; every other row is clickable.
            if (getCount() == position + 1) {
                return false;
            }
            return !tweetDataId.equals(getItem(position));
        }

        /**
         * Scroll-direction state carried between getView calls; when scrollDown is true the list
         * view is handed to the binder, otherwise null.
         */
        private Boolean scrollDown = false;
        private int lastFirstVisible;

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            TweetViewHolder holder;
            if (view == null) {
                // Views are inflated once and their TweetViewHolder is kept as the tag, so
                // recycled views skip the lookup.
                view = inflater.inflate(layoutRes, null);

                holder = new TweetViewHolder(getContext(), view);

                view.setTag(holder);
            } else {
                holder = (TweetViewHolder) view.getTag();
            }

            String id = ids.get(position);

            // The row's data comes only from StatusCache; for the spacer the key is null.
            TweetData tweet = StatusCache.getSafe(activity, id);

            // check scroll direction
            if (lastFirstVisible >= position) {
                scrollDown = true;
            } else if (lastFirstVisible < position) {
                scrollDown = false;
            }

            ListView listView = (ListView)parent;
            // Saved after the comparison, so the next call compares against this call's scroll
            // position.
            lastFirstVisible = listView.getFirstVisiblePosition();

            if (tweetDataId.equals(id)) {
                // The current item gets the Detail layout; taps on its author block reach the
                // activity's onClick.
                holder.applyViewType(TweetViewHolder.ViewType.Detail);

                ThemeHelper.applyThemeToViews(activity, true, true, holder.detailUserLayout);
                holder.detailUserLayout.setOnClickListener(ItemDetailActivity.this);
                holder.detailRetweetedByTextView.getPaint().setUnderlineText(true);
                holder.detailFavoritedTextView.getPaint().setUnderlineText(true);

                ImageView[] imageViews = holder.getThumbnailImageViews(TweetViewBinder.ViewMode.Detail);
                for (ImageView imageView : imageViews) {
                }

                new TweetViewBinder(
                        activity,
                        account,
                        (scrollDown ? listView : null),
                        view,
                        holder,
                        tweet, TweetViewBinder.ViewMode.Detail,
                        TweetViewBinder.TimelineType.OtherFunction,
                        R.drawable.ic_action_search).bindTweet();
            } else {
                // The last position is the spacer; it is only switched to the Spacer view type and
                // not bound to any tweet.
                if (getCount() == position + 1) {
                    holder.applyViewType(TweetViewHolder.ViewType.Spacer);
                } else {
                    holder.applyViewType(TweetViewHolder.ViewType.Tweet);

                    // Every other row is bound in Conversation mode.
                    new TweetViewBinder(
                            activity,
                            account,
                            (scrollDown ? listView : null),
                            view,
                            holder,
                            tweet, TweetViewBinder.ViewMode.Conversation,
                            TweetViewBinder.TimelineType.Conversation,
                            R.drawable.ic_action_search).bindTweet();
                }
            }
            return view;
        }

        @Override
        public void onClick(View view) {
            view.getId();
        }
    }

    /**
     * Builds a direct-message conversation from the local database alone: messages before the
     * origin go above it and messages after go below.
     */
    public class ConversationLoadTask extends CompatAsyncTask<TweetData, Void, Boolean> {
        private Context context;

        private Twitter twitter;

        private Exception error;

        private ObjectMap errorLog;

        private ListView listView;

        private List<String> before;
        private List<String> after;

        private List<String> tweetList;

        public ConversationLoadTask(Context context, ListView listView, int layout, Twitter t, List<String> tweetList) {
            this.context = context;

            this.listView = listView;

            this.twitter = t;

            this.tweetList = tweetList;

            errorLog = new ObjectMap();
        }

        @Override
        protected void onPreExecute() {
            // Paired with the false call in hideProgress, which runs on completion and on cancel.
            TweetHelper.doNothing((Activity)context, true);
        }

        @Override
        protected Boolean doInBackground(TweetData... params) {
            // Both lists are created fresh in the background and read only in onPostExecute, after
            // this method has returned.
            before = new ArrayList<String>();
            after = new ArrayList<String>();

            TweetData origin = params[0];
            List<String> ids;

            List<TweetData> tweets;
            // The flag true selects the "before" side and false the "after" side, matched by the
            // origin's screen name, in-reply-to screen name and id.
            tweets = DatabaseHelper.getInstance(context)
                    .getMentions(true, origin.getScreenName(), origin.getInReplyToScreenName(), origin.getId());
            ids = new ArrayList<String>();
            for (TweetData tweet : tweets) {
                ids.add(tweet.getKey());
            }
            before.addAll(ids);

            tweets = DatabaseHelper.getInstance(context)
                    .getMentions(false, origin.getScreenName(), origin.getInReplyToScreenName(), origin.getId());
            ids = new ArrayList<String>();
            for (TweetData tweet : tweets) {
                ids.add(tweet.getKey());
            }
            after.addAll(ids);

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            showConversation(result);
        }

        protected void showConversation(Boolean result) {
            if (error != null) {
                TweetHelper.showWarningDialog(context, error, errorLog);
            }

            // Example: tweetList [K, null]. after [A, B] goes in at index 1, giving [K, A, B,
            // null]; before [X, Y] then goes in at 0, giving [X, Y, K, A, B, null].
            if (after.size() != 0 || before.size() != 0) {
                if (after.size() > 0) {
                    tweetList.addAll(tweetList.size() - 1, after);
                }
                if (before.size() > 0) {
                    // Append before
                    tweetList.addAll(0, before);
                }
                ((TweetRowAdapter) listView.getAdapter()).notifyDataSetChanged();
                if (before.size() > 0) {
                    // Scroll page to first tweet
                    listView.post(new Runnable() {
                        @Override
                        public void run() {
                            // Posted so it runs after the list has taken the new rows. Index
                            // before.size()-1 puts the last "before" row at the top, with the
                            // current item right below it.
                            listView.setSelectionFromTop(before.size() - 1, 0);
                        }
                    });
                }
            }

            hideProgress();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            hideProgress();
        }

        protected void hideProgress() {
            try {
                TweetHelper.doNothing((Activity)context, false);
            } catch (Exception e) {
                DebugLog.error("tweecha", "ERR-ItemDetailActivity-001: " + e.getMessage());
                DialogUtils.showErrorAlert(context, e, null);
            }
        }
    }

    /**
     * Builds the status thread: replies to the origin from the local database go above it, and the
     * chain of statuses it replies to goes below it, in order from the nearest parent outwards.
     */
    public class ReplyChainLoadTask extends CompatAsyncTask<TweetData, Void, Boolean> {
        private Context context;

        private Twitter twitter;

        private Exception error;

        private ObjectMap errorLog;

        private ListView listView;

        private List<String> before;
        private List<String> after;

        private List<String> tweetList;

        public ReplyChainLoadTask(Context context, ListView listView, int layout, Twitter t, List<String> tweetList) {
            this.context = context;

            this.listView = listView;

            this.twitter = t;

            this.tweetList = tweetList;

            errorLog = new ObjectMap();
        }

        @Override
        protected void onPreExecute() {
            TweetHelper.doNothing((Activity)context, true);
        }

        @Override
        protected Boolean doInBackground(TweetData... params) {
            before = new ArrayList<String>();
            after = new ArrayList<String>();

            TweetData origin = params[0];

            // show reply chain
            String screenName = "";
            try {
                long id = 0;

                // An item with an extra label is swapped for the item stored under that label, and
                // the chain is followed from there.
                if (origin.hasExtraLabel()) {
                    origin = StatusCache.getOrFetch(context, origin.getExtraLabel());
                }

                id = origin.getId();
                screenName = origin.getInReplyToScreenName();
                long replyStatusId = origin.getInReplyToStatusId();
                // With no in-reply-to id, the chain falls back to a status id parsed from the
                // expanded URLs; a result of zero or less means there is no parent.
                if (0 >= replyStatusId) {
                    replyStatusId = TwitterUtils.parseStatusId((String[])origin.expandedUrls.toArray(new String[0]));
                }

                if (before.size() <= 0) {
                    List<TweetData> tweets = DatabaseHelper.getInstance(context).getRepliesTo(account.getDisplayScreenName(), origin.getScreenName(), id);
                    List<String> ids = new ArrayList<String>();
                    for (TweetData tweet : tweets) {
                        ids.add(tweet.getKey());
                    }
                    before.addAll(ids);
                }
                // At most this many uncached statuses are fetched from the network
                int remaining = 10;
                if (after.size() <= 0) { // load from internet
                    // Stops when no parent id is left, when the budget is spent, or when
                    // showStatus returns null.
                    while (0 < replyStatusId) {
                        TweetData tweet = StatusCache.get(context, TweetData.buildKeyWithoutSuffix(twitter.getScreenName(), TweetData.TweetType.status.name(), replyStatusId));
                        if (tweet == null) {
                            if (remaining <= 0) {
                                break;
                            }
                            remaining--;

                            twitter4j.Status status = AccountHelper.getAccountSettings(context).getTwitter().showStatus(replyStatusId);
                            if (status == null) {
                                break;
                            }
                            tweet = TweetHelper.createTweetData(context, twitter.getScreenName(), status);

                            // A fetched status is stored in both the database and the cache, so
                            // the adapter can draw it and later loads find it without the network.
                            DatabaseHelper.getInstance(context).insertTweets(new TweetData[]{tweet});
                            StatusCache.putByTweet(tweet);
                        }
                        after.add(tweet.getKey());

                        // The in-reply-to screen name is tracked so a failure can report the last
                        // user the chain reached.
                        replyStatusId = tweet.getInReplyToStatusId();
                        screenName = tweet.getInReplyToScreenName();
                        if (0 >= replyStatusId) {
                            replyStatusId = TwitterUtils.parseStatusId((String[])tweet.expandedUrls.toArray(new String[0]));
                        }
                    }
                }
            } catch (Exception e) {
                this.error = e;
                errorLog.put("screen_name", (Object) screenName);
                e.printStackTrace();
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            showChain(result);
        }

        protected void showChain(Boolean result) {
            if (error != null) {
                TweetHelper.showWarningDialog(context, error, errorLog);
            }

            if (after.size() != 0 || before.size() != 0) {
                if (after.size() > 0) {
                    // after goes just before the trailing null and before goes at the head, as in
                    // the conversation example above.
                    tweetList.addAll(tweetList.size() - 1, after);
                }
                if (before.size() > 0) {
                    // Append before
                    tweetList.addAll(0, before);
                }
                ((TweetRowAdapter) listView.getAdapter()).notifyDataSetChanged();
                if (before.size() > 0) {
                    // Scroll page to first tweet
                    listView.post(new Runnable() {
                        @Override
                        public void run() {
                            listView.setSelectionFromTop(before.size() - 1, 0);
                        }
                    });
                }
            }

            hideProgress();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            hideProgress();
        }

        /**
         * Besides ending the progress state, this also loads replies quietly when the
         * automatic-replies preference is on, on cancel as well as on completion.
         */
        protected void hideProgress() {
            try {
                TweetHelper.doNothing((Activity)context, false);

                if (AppPreferences.isGetRepliesAutomatically(context)) {
                    loadReplies(false);
                }
            } catch (Exception e) {
                DebugLog.error("tweecha", "ERR-ItemDetailActivity-001: " + e.getMessage());
                DialogUtils.showErrorAlert(context, e, null);
            }
        }
    }

    /**
     * Fetches replies to the item from the network, reads them back from the database, and puts
     * them above the item in place of whatever was there before.
     */
    public class RepliesLoadTask extends CompatAsyncTask<TweetData, Void, Boolean> {
        private Context context;

        private TweetData tweet;

        private Exception error;

        private ObjectMap errorLog;

        private ListView listView;

        private List<String> replies;

        private boolean notifyIfEmpty;

        private List<String> tweetList;

        public RepliesLoadTask(Context context, ListView listView, int layout, Twitter t, List<String> tweetList, boolean notifyEmpty) {
            this.context = context;

            this.listView = listView;

            this.tweetList = tweetList;

            this.notifyIfEmpty = notifyEmpty;

            errorLog = new ObjectMap();
        }

        @Override
        protected void onPreExecute() {
            TweetHelper.doNothing((Activity)context, true);
        }

        @Override
        protected Boolean doInBackground(TweetData... params) {
            TweetData origin = params[0];
            // The item as passed in is kept, before any extra-label swap, because its key is what
            // showReplies looks for in tweetList.
            tweet = origin;
            try {
                if (origin.hasExtraLabel()) {
                    origin = StatusCache.getOrFetch(context, origin.getExtraLabel());
                }

                long id = origin.getId();
                // Both network loads come before the database read, so the read below can include
                // what they loaded.
                Timeline.loadReplies(context, origin.getScreenName(), id);
                Timeline.loadSearch(context, origin.getScreenName(), id, id, 100, true);
                replies = new ArrayList<String>();
                List<TweetData> replyList = DatabaseHelper.getInstance(context).getRepliesTo(account.getDisplayScreenName(), origin.getScreenName(), id);
                List<String> ids = new ArrayList<String>();
                for (TweetData t : replyList) {
                    ids.add(t.getKey());
                }
                replies.addAll(ids);
            } catch (Exception e) {
                this.error = e;
                // An error here skips the merge; showReplies only shows the warning dialog.
                errorLog.put("screen_name", (Object) origin.getScreenName());
                e.printStackTrace();
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            showReplies(result);
        }

        /**
         * The finally block ends the progress state even if the merge throws.
         */
        protected void showReplies(Boolean result) {
            try {
                if (error != null) {
                    TweetHelper.showWarningDialog(context, error, errorLog);
                } else if (replies.size() <= 0) {
                    if (notifyIfEmpty) {
                        DialogUtils.showToast(context, context.getString(R.string.info_no_replies));
                    }
                } else {
                    // Remove replies
                    boolean found = false;
                    // Walks from the end toward the start; once the item's key is found, every
                    // entry above it is removed. Example: [R1, R2, K, A, null] becomes [K, A,
                    // null]. If the key is absent, nothing is removed.
                    for (int i = tweetList.size() - 1; 0 <= i; i--) {
                        if (found) {
                            tweetList.remove(i);
                        } else if (TextUtils.equalsNullSafe(tweetList.get(i), tweet.getKey())) {
                            found = true;
                        }
                    }
                    // Append replies
                    if (replies.size() > 0) {
                        // The new replies take the place of the removed entries above the item.
                        tweetList.addAll(0, replies);
                    }
                    ((TweetRowAdapter) listView.getAdapter()).notifyDataSetChanged();

                    // Scroll page to first tweet
                    listView.post(new Runnable() {
                        @Override
                        public void run() {
                            // Puts the last reply at the top so the current item sits right below
                            // it.
                            listView.setSelectionFromTop(replies.size() - 1, 0);
                        }
                    });
                    if (AppPreferences.isShowTheReplyNumber(context)) {
                        // The toast reports how many replies were merged, only if the reply-count
                        // preference is on.
                        DialogUtils.showToast(context, context.getString(R.string.info_new_replies, replies.size()));
                    }
                }
            } finally {
                hideProgress();
            }
        }


        @Override
        protected void onCancelled() {
            super.onCancelled();
            hideProgress();
        }

        protected void hideProgress() {
            try {
                TweetHelper.doNothing((Activity)context, false);
            } catch (Exception e) {
                DebugLog.error("tweecha", "ERR-ItemDetailActivity-001: " + e.getMessage());
                DialogUtils.showErrorAlert(context, e, null);
            }
        }
    }

    /**
     * Loads the top item behind a progress dialog, stores it on the activity, and on success calls
     * showTweetDetail.
     */
    public class TweetLoadTask extends CompatAsyncTask<String, Void, Boolean> {
        private Context context;

        private TweetData tweet;

        private Exception error;

        private ProgressDialog progress;

        private String screenName;

        /**
         * The cached item and screen name are read here, on the UI thread, before doInBackground
         * runs.
         */
        public TweetLoadTask(Context context) {
            this.context = context;
            this.activity = (ItemDetailActivity) context;
            // A cached item of type tweet is looked up again in its status form under this account.
            this.tweet = activity.tweet;
            this.screenName = activity.account.getDisplayScreenName();
        }

        private ItemDetailActivity activity;

        @Override
        protected void onPreExecute() {
            progress = DialogUtils.showProgress(context, context.getString(R.string.info_connecting));
        }

        @Override
        protected Boolean doInBackground(String... params) {
            String statusId = params[0];
            try {
                // An item of type tweet is fetched by a status key built from its id, and
                // tweetDataId switches to that key. Anything else, including a cache miss, is
                // fetched by the key passed in.
                if (tweet != null) {
                    if (TweetData.TweetType.tweet == tweet.getType()) {
                        tweet = StatusCache.getOrFetch(context, TweetData.buildKeyWithoutSuffix(screenName, TweetData.TweetType.status.name(), tweet.getId()));
                        tweetDataId = tweet.getKey();
                    } else {
                        tweet = StatusCache.getOrFetch(context, statusId);
                    }
                } else {
                    tweet = StatusCache.getOrFetch(context, statusId);
                }
            } catch (TwitterException e) {
                this.error = e;
                e.printStackTrace();
                return false;
            }
            // Writes the result back to the activity fields from the background thread;
            // showTweetDetail reads them after onPostExecute.
            activity.tweetDataId = tweetDataId;
            activity.tweet = tweet;
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            showTweet(result);
        }

        protected void showTweet(Boolean result) {
            if (error != null) {
                TweetHelper.showErrorDialog(context, error, null);
            }
            // The error dialog and the detail view are separate steps, and the progress dialog is
            // dismissed after both.
            if (result) {
                showTweetDetail();
            }
            hideProgress();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            hideProgress();
        }

        protected void hideProgress() {
            // Also runs on cancel, so the progress dialog does not outlive the task.
            DialogUtils.dismissDialog(progress);
        }
    }
}
