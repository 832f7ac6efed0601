/*
 * Refreshes a tweet timeline in the background and applies the result to a list reached through a
 * ListViewAdapterHolder. onPreExecute starts the refresh spinner, and fetchTweets loads a Timeline
 * from the first ListPosition. showResult creates or refreshes the TimelineAdapter, restores
 * either a saved or a computed scroll position, and captures the rate-limit status. restoreUi runs
 * from showResult's finally and from onCancelled; it stops the spinner and posts
 * showToastRunnable, which reads newTweetCount and rateLimit when it runs. newTweetCount stays -1
 * on errors and cancellation, and that is what suppresses the toast.
 */
package net.galnoren.android.tweecha2.task;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;

import net.galnoren.ObjectMap;
import net.galnoren.android.tweecha.lite.R;
import net.galnoren.android.common.DialogUtils;
import net.galnoren.android.log.DebugLog;
import net.galnoren.android.model.ListPosition;
import net.galnoren.android.model.TimelineSettings;
import net.galnoren.android.model.UserInfo;
import net.galnoren.android.task.CompatAsyncTask;
import net.galnoren.android.tweecha2.TweetViewBinder;
import net.galnoren.android.tweecha2.TweetViewHolder;
import net.galnoren.android.tweecha2.a.TimelineAdapter;
import net.galnoren.android.tweecha2.edition.AppPreferences;
import net.galnoren.android.tweecha2.edition.TweetHelper;
import net.galnoren.android.tweecha2.model.Timeline;
import net.galnoren.android.ui.ListViewAdapterHolder;

import twitter4j.RateLimitStatus;

/**
 * Updates the tweet timeline.
 */
public class UpdateTweetTask extends CompatAsyncTask {

    private Activity activity;

    /**
     * Copied from the loaded Timeline's paging in showResult's finally block; null when no
     * Timeline was returned.
     */
    private RateLimitStatus rateLimit;

    // 診断用の情報
    private Throwable lastError;

    private UserInfo source;

    /**
     * Supplies both the adapter and the ListView, so the task can work from a ListFragment or from
     * any other holder.
     */
    private ListViewAdapterHolder adapterHolder;

    private View refreshView;

    private RotateAnimation refreshAnimation;

    private ImageView refreshImage;

    private Boolean notifyNew;

    private int adapterMode;

    /**
     * -1 means no toast; 0 and above choose the toast text.
     */
    private int newTweetCount;

    private int itemCount;

    /**
     * Values below -1 skip both scroll restoration and the toast.
     */
    private int page;

    private ArrayList<String> tweets;

    private TimelineSettings searchSource;

    private TweetViewBinder.TimelineType timelineType;

    private String query;

    private PullToRefreshListView pullToRefreshList;

    /**
     * When set, its "position" and "y" entries replace the page-based scroll restoration.
     */
    private Bundle savedState;

    /**
     * {@inheritDoc}
     */
    @Override
    protected Object doInBackground(Object[] params) {
        return fetchTweets((ListPosition[]) params);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onPostExecute(Object result) {
        showResult((Timeline) result);
    }

    /***
     * ListFragment を指定し、変更があった場合は部分変更を行う UpdateTweetTask を生成します。
     *
     * @param activity 呼び出し元のアクティビティを指定します。
     * @param source アカウント情報を指定します。
     * @param listFragment リストフラグメントを指定します。
     * @param refreshView 更新状態表示要のビューを指定します。見つからない場合は状態表示を行いません。
     * @param page  指定一覧の何番目に対する動作かを指定します。断片的に取得の際には必要となります。
     */
    public UpdateTweetTask(
            Boolean notifyNew,
            Activity activity,
            UserInfo source,
            ListFragment listFragment,
            View refreshView,
            int adapterMode,
            String query,
            int page,
            TimelineSettings searchSource,
            PullToRefreshListView pullToRefreshList,
            TweetViewBinder.TimelineType timelineType,
            Bundle savedState
            ) {

        // Wraps the fragment in a ListViewAdapterHolder and delegates to the holder constructor.
        this(notifyNew, activity, source, new ListViewAdapterHolder(listFragment), refreshView, adapterMode, query, page,
                searchSource, pullToRefreshList, timelineType, savedState);
    }

    /**
     * ListViewAdapterHolder を指定し、変更があった場合は部分変更を行う UpdateTweetTask を生成します。
     *
     * @param activity 呼び出し元のアクティビティを指定します。
     * @param source アカウント情報を指定します。
     * @param listViewAdapter  ListViewAdapterHolder を指定します。
     * @param refreshView 更新状態表示要のビューを指定します。見つからない場合は状態表示を行いません。
     * @param page  指定一覧の何番目に対する動作かを指定します。断片的に取得の際には必要となります。
     */
    public UpdateTweetTask(
            Boolean notifyNew,
            Activity activity,
            UserInfo source,
            ListViewAdapterHolder listViewAdapter,
            View refreshView,
            int adapterMode,
            String query,
            int page,
            TimelineSettings searchSource,
            PullToRefreshListView pullToRefreshList,
            TweetViewBinder.TimelineType timelineType,
            Bundle savedState) {

        this.notifyNew = notifyNew;
        this.activity = activity;
        this.source = source;
        this.adapterHolder = listViewAdapter;
        this.refreshView = refreshView;

        this.adapterMode = adapterMode;
        this.query = query;
        this.page = page;
        this.searchSource = searchSource;

        this.pullToRefreshList = pullToRefreshList;

        this.timelineType = timelineType;

        this.savedState = savedState;
    }

    /**
     * ビューのタグが保持する選択状態を設定します
     *
     * @param view 設定するタグを保持しているビューを指定します
     * @param value 設定する状態を指定します
     * @return 状態が変更されたかどうかを返します
     */
    public static boolean setViewFlag(View view, boolean value) {
        // The view's tag must be a TweetViewHolder or the cast throws. The method returns false
        // for a null view, a missing tag or an unchanged value; e.g. selected already false with
        // value false returns false without writing.
        if (view == null) {
            return false;
        }
        final TweetViewHolder holder = (TweetViewHolder)view.getTag();
        if (holder == null) {
            return false;
        }
        if (holder.selected == value) {
            return false;
        }
        holder.selected = value;
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onPreExecute() {
        // 状態表示を切り替える
        if (refreshView == null) {
            return;
        }
        // refreshView must contain an ImageView with id refreshImageView. The spinner pivots on
        // its centre and turns once per 800 ms until restoreUi cancels it.
        refreshImage = (ImageView) refreshView.findViewById(R.id.refreshImageView);
        refreshAnimation = new RotateAnimation(0.0f, 360.0f,
                refreshImage.getWidth() / 2,
                refreshImage.getHeight() / 2);
        refreshAnimation.setDuration(800);
        refreshAnimation.setRepeatCount(RotateAnimation.INFINITE);
        refreshImage.startAnimation(refreshAnimation);

        // キーボードを隠す
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(refreshView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * source.getId() fills the slot TweetDataLoader uses for sinceId, and 0L fills the maxId slot.
     * A null source throws here and is recorded in lastError like any load failure.
     */
    public Timeline fetchTweets(ListPosition... args) {
        Timeline result = null;
        try {
            tweets = args[0].getTags();
            itemCount = tweets.size();
            // タイムラインを取得
            result = new Timeline(activity, notifyNew, query, args[0], page, searchSource, source.getId(), 0L);
            result.load();
        } catch (Exception e) {
            lastError = e;
            e.printStackTrace();
        } catch (OutOfMemoryError me) {
            lastError = me;
        }

        return result;
    }

    protected void showResult(Timeline result) {
        // Reset first, so the error return leaves -1 and restoreUi skips the toast.
        newTweetCount = -1;
        try {
            // エラーがある場合は内容を表示して描画を終了させる
            if (lastError != null) {
                ObjectMap params = new ObjectMap();
                // The query is passed to the error dialog under the key "screen_name".
                params.put("screen_name", (Object) query);
                TweetHelper.showErrorDialog(activity, lastError, params);
                DebugLog.warn("tweecha", "ERR-UpdateTweetTask-001: " + lastError.toString());
                return;
            }

            // コンテンツを取得
            newTweetCount = TweetHelper.loadTweets(result);

            // 以下、 ListView 関係に関する処理

            // Adapter を確認して、無ければ生成する
            TimelineAdapter adapter = (TimelineAdapter)adapterHolder.getAdapter();
            // An adapter already in the holder is reused. Otherwise one is created from the tweets
            // list and the timeline type given at construction.
            if (adapter == null) {
                 adapter = new TimelineAdapter(activity, source, adapterMode, TweetViewBinder.ViewMode.Timeline, tweets, timelineType);
                 adapterHolder.setAdapter(adapter);
            }

            // ListView 自体読み込みできているか
            ListView listView = null;
            try {
                // If getting the ListView throws, the list is treated as absent: scroll handling
                // is skipped, but the adapter is still notified.
                listView = adapterHolder.getListView();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // 描画位置のオフセット
            int first = 0;
            int offset = 0;
            if (listView != null) {
                // 描画位置を保存
                first = listView.getFirstVisiblePosition();
                View item = null;
                if (listView.getCount() > 0 && listView.getChildAt(0) != null) {
                    item = listView.getChildAt(0);
                    offset = (item == null ? 0 : item.getTop());
                }
            }

            // 失敗した場合は間隔をおいて再試行する
            for (int i = 0; i < 8; i++) {
                // Up to eight attempts. After each of the first seven IllegalStateExceptions the
                // UI thread sleeps 250 ms, so waiting totals at most 1750 ms. The eighth failure
                // shows a warning toast, and the loop ends without success.
                try {
                    Log.d("Notify", "notifyDataSetChanged Begin " + i);
                    adapter.notifyDataSetChanged();
                    Log.d("Notify", "notifyDataSetChanged End " + i);
                    break; // 成功で即座に抜ける
                } catch (IllegalStateException ise) {
                    if (i < 7) {
                        // リトライ
                        Thread.sleep(250);
                    } else {
                        DialogUtils.showWarningToast(activity, ise.getMessage());
                        Log.e("error", ise.toString());
                    }
                }
            }

            if (pullToRefreshList != null) {
                pullToRefreshList.onRefreshComplete();
            }

            // A saved state takes priority: row "position" (default 1) is placed "y" pixels
            // (default 0) from the top, and the page logic below is skipped.
            if (this.savedState != null) {
                if (listView != null) {
                    listView.setSelectionFromTop(this.savedState.getInt("position", 1), this.savedState.getInt("y", 0));
                }
                return;
            }

            // Example: page -1 with an empty list gives itemCount 0 == 0, so scrolling is left
            // unchanged.
            if (-1 > page) {
                return;
            } else {
                if (itemCount == (page + 1)) {
                    // Do nothing.
                } else {
                    if (newTweetCount > 0 && listView != null) {
                        // Passes the recorded first and offset with page + 1 and the new tweet
                        // count, from which TweetHelper works out the restored position.
                        TweetHelper.restoreScrollPosition(activity, listView, first, offset, page + 1, newTweetCount);
                    }
                }
            }

        } catch (Exception ex) {
            // An InterruptedException from the retry sleep also ends up here.
            TweetHelper.showErrorDialog(activity, ex, null);
        } finally {
            if (pullToRefreshList != null) {
                pullToRefreshList.onRefreshComplete();
            }
            // Captured before restoreUi, so the runnable it posts can read the rate-limit status.
            rateLimit = (result == null) ? null : result.paging;
            this.restoreUi();
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();

        // Keeps the posted toast from showing after a cancellation.
        newTweetCount = -1;
        if (pullToRefreshList != null) {
            pullToRefreshList.onRefreshComplete();
        }
        this.restoreUi();
    }

    protected void restoreUi() {
        UpdateTweetTask.setViewFlag(refreshView, false);

        if (refreshAnimation != null) {
            // refreshImage is non-null whenever refreshAnimation is, because onPreExecute assigns
            // both together.
            refreshImage.clearAnimation();
            refreshAnimation.cancel();
            refreshAnimation = null;
        }
        // Matches showResult: pages below -1 get no toast.
        if (-1 > page) {
            return;
        }

        // 通知表示
        if (newTweetCount < 0) {
            return;
        }
        // new Handler() binds to the calling thread's looper, the UI thread here, and the 10 ms
        // delay defers the toast until after the current list update.
        new Handler().postDelayed(showToastRunnable, 10);
    }

    /**
     * Reads the task's fields when it runs. A count of 0 gives the "no new tweets" text and a
     * positive count gives the plural text. Rate-limit text is appended only if rateLimit was
     * captured and the preference is on.
     */
    private final Runnable showToastRunnable = new Runnable() {
        public void run() {
            String rateLimit = "";
            if (UpdateTweetTask.this.rateLimit != null && AppPreferences.isShowRateLimit(UpdateTweetTask.this.activity)) {
                rateLimit = " " + UpdateTweetTask.this.activity.getString(R.string.rate_limit_num_times_per_num_seconds, UpdateTweetTask.this.rateLimit.getRemaining(), UpdateTweetTask.this.rateLimit.getSecondsUntilReset());
            }
            if (UpdateTweetTask.this.newTweetCount > 0) {
                DialogUtils.showToast(UpdateTweetTask.this.activity,
                        UpdateTweetTask.this.activity.getResources().getQuantityString(R.plurals.twitter_new_tweets,
                                UpdateTweetTask.this.newTweetCount, UpdateTweetTask.this.newTweetCount) + rateLimit);
            } else if (UpdateTweetTask.this.newTweetCount == 0) {
                DialogUtils.showToast(UpdateTweetTask.this.activity, UpdateTweetTask.this.activity.getString(R.string.info_no_new_tweets) + rateLimit);
            }
        }
    };
}
