/*
 * Refreshes a search timeline on a background thread, then updates the list on the UI thread.
 * onPreExecute starts a spinning refresh icon and hides the keyboard. fetchTweets builds and loads
 * a Timeline from the first ListPosition argument. showResult then either shows the stored error,
 * or merges the new tweets into the list adapter, restores the scroll position and shows a toast.
 * restoreUi runs from showResult's finally block and from onCancelled; it stops the spinner and
 * switches the pager to the "sys:search" column. lastError, tweets and itemCount are written on
 * the background thread and read afterwards on the UI thread.
 */
package net.galnoren.android.tweecha2.task;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;

import net.galnoren.android.tweecha.lite.R;
import net.galnoren.android.common.AppUtils;
import net.galnoren.android.common.DialogUtils;
import net.galnoren.android.log.DebugLog;
import net.galnoren.android.model.ListPosition;
import net.galnoren.android.model.TimelineSettings;
import net.galnoren.android.model.UserInfo;
import net.galnoren.android.task.CompatAsyncTask;
import net.galnoren.android.tweecha2.TweetViewBinder;
import net.galnoren.android.tweecha2.a.TimelineAdapter;
import net.galnoren.android.tweecha2.activity.MainActivity;
import net.galnoren.android.tweecha2.edition.AppPreferences;
import net.galnoren.android.tweecha2.edition.TweetHelper;
import net.galnoren.android.tweecha2.model.Timeline;

/**
 * Updates the search timeline.
 */
public class UpdateSearchTask extends CompatAsyncTask {

    private Activity activity;

    // 診断用の情報
    private Throwable lastError;

    private UserInfo source;

    private ListView listView;

    private View refreshView;

    private RotateAnimation refreshAnimation;

    private ImageView refreshImage;

    private Boolean notifyNew;

    /**
     * Used only when showResult has to create a new TimelineAdapter.
     */
    private int adapterMode;

    /**
     * Value returned by TweetHelper.loadTweets; it decides both scroll restoration and which toast
     * text is shown.
     */
    private int newTweetCount;

    /**
     * Size of the tag list recorded before the load, compared with page + 1 in showResult.
     */
    private int itemCount;

    /**
     * In showResult, -2 selects row 1, -1 and above restore scrolling and show a toast, and values
     * below -2 do neither.
     */
    private int page;

    private long sinceId;

    private ArrayList<String> tweets;

    private String query;

    private TimelineSettings searchSource;

    private PullToRefreshListView pullToRefreshList;

    @Override
    protected Object doInBackground(Object[] params) {
        // The params array must be a ListPosition[] at runtime for this cast to succeed;
        // fetchTweets reads only element 0.
        return fetchTweets((ListPosition[]) params);
    }

    @Override
    protected void onPostExecute(Object result) {
        // doInBackground returns a Timeline or null, so this cast holds; null is passed through
        // when loading failed.
        showResult((Timeline) result);
    }

    /***
     * ListView を指定し、変更があった場合は部分変更を行う UpdateSearchTask を生成します。
     *
     * @param activity 呼び出し元のアクティビティを指定します。
     * @param source アカウント情報を指定します。
     * @param listView リストビューを指定します。
     * @param refreshView 更新状態表示要のビューを指定します。見つからない場合は状態表示を行いません。
     * @param page  指定一覧の何番目に対する動作かを指定します。断片的に取得の際には必要となります。
     */
    public UpdateSearchTask(
            Boolean notifyNew,
            Activity activity,
            UserInfo source,
            View activityView,
            ListView listView,
            View refreshView,
            int adapterMode,
            String query,
            int page,
            long sinceId,
            TimelineSettings searchSource,
            PullToRefreshListView pullToRefreshList) {

        this.notifyNew = notifyNew;
        this.activity = activity;
        this.source = source;
        this.listView = listView;
        this.refreshView = refreshView;

        this.adapterMode = adapterMode;
        this.query = query;
        this.page = page;
        this.sinceId = sinceId;
        this.searchSource = searchSource;

        this.pullToRefreshList = pullToRefreshList;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onPreExecute() {
        DebugLog.debug("UpdateSearchTask#onPreExecute", ">> begin");

        // Called with true here and with false in restoreUi, so the two calls bracket the refresh.
        TweetHelper.doNothing(activity, true);

        // 状態表示を切り替える
        if (refreshView == null) {
            // Without a refresh view there is no spinner to start, and the keyboard is left alone.
            return;
        }
        refreshImage = (ImageView) refreshView.findViewById(R.id.refreshImageView);
        if (refreshImage != null) {
            // The pivot is the image centre in pixels, so the icon turns in place: one turn per
            // 800 ms, repeating until restoreUi cancels it.
            refreshAnimation = new RotateAnimation(0.0f, 360.0f,
                    refreshImage.getWidth() / 2,
                    refreshImage.getHeight() / 2);
            refreshAnimation.setDuration(800);
            refreshAnimation.setRepeatCount(RotateAnimation.INFINITE);
            refreshImage.startAnimation(refreshAnimation);
        }

        // キーボードを隠す
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(refreshView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        DebugLog.debug("UpdateSearchTask#onPreExecute", "<< end");
    }

    /**
     * Only args[0] is used. Its tag list becomes the data for a new adapter, and its size is
     * recorded before Timeline.load runs. Any failure is caught into lastError, and null is
     * returned.
     */
    public Timeline fetchTweets(ListPosition... args) {
        DebugLog.debug("UpdateSearchTask#doInBackbround", ">> begin");

        Timeline result = null;
        try {
            tweets = args[0].getTags();
            itemCount = tweets.size();

            // タイムラインを取得
            result = new Timeline(activity, notifyNew, query, args[0], page, searchSource);
            result.load();
        } catch (Exception e) {
            lastError = e;
            e.printStackTrace();
        } catch (OutOfMemoryError me) {
            // OutOfMemoryError is kept as well, so showResult reports it through the same error
            // dialog.
            lastError = me;
        }
        DebugLog.debug("UpdateSearchTask#doInBackbround", "<< end");

        return result;
    }

    /**
     * Runs on the UI thread. The early return on error still passes through finally, so restoreUi
     * runs on every path, but that return skips the super.onPostExecute call at the end.
     */
    protected void showResult(Timeline result) {
        DebugLog.debug("UpdateSearchTask#doPostExecute", ">> begin");
        try {
            DebugLog.debug("UpdateSearchTask#doPosExecute", "begin");

            // エラーがある場合は内容を表示して描画を終了させる
            if (lastError != null) {
                TweetHelper.showErrorDialog(activity, lastError, null);
                DebugLog.warn("tweecha", "ERR-UpdateSearchTask-001: " + lastError.toString());
                return;
            }

            // コンテンツを取得
            newTweetCount = TweetHelper.loadTweets(result);

            // Adapter を確認して、無ければ生成する
            TimelineAdapter adapter = (TimelineAdapter)AppUtils.unwrapAdapter(listView);

            // 描画位置のオフセット
            int first = 0;
            // first is the adapter position of the top visible row, and offset is the pixel top of
            // its view (0, or negative when partly scrolled off).
            int offset = 0;

            // A new adapter is created and set without any scroll bookkeeping. For an existing
            // adapter the position is recorded first, because notifyDataSetChanged can change
            // which rows are visible.
            if (adapter == null) {
                // リスト自体をセットする
                adapter = new TimelineAdapter(activity, source, adapterMode, TweetViewBinder.ViewMode.Timeline, tweets, TweetViewBinder.TimelineType.Search);
                listView.setAdapter(adapter);
            } else {
                // ListView が null では無い場合処理する
                if (listView != null) {
                    // 描画位置を保存
                    first = listView.getFirstVisiblePosition();
                    View item = null;
                    if (listView.getCount() > 0 && listView.getChildAt(0) != null) {
                        item = listView.getChildAt(0);
                        offset = (item == null ? 0 : item.getTop());
                    }
                }

                // リストを更新する
                adapter.notifyDataSetChanged();
            }

            // Ends the pull indicator on the success path; finally repeats this for the error and
            // exception paths.
            if (pullToRefreshList != null) {
                pullToRefreshList.onRefreshComplete();
            }

            // Example: page -2 selects row 1 and shows no toast.
            if (-2 == page) {
                listView.setSelection(1);
            } else if (-1 <= page) {
                if (itemCount == (page + 1)) {
                    // Do nothing.
                } else {
                    if (newTweetCount > 0) {
                        TweetHelper.restoreScrollPosition(activity, listView, first, offset, page + 1, newTweetCount);
                    }
                }
                // 通知表示
                String rateLimit = "";
                if (AppPreferences.isShowRateLimit(activity)) {
                    // result is non-null here because lastError was null; its paging supplies the
                    // remaining calls and the seconds until reset.
                    rateLimit = " " + activity.getString(R.string.rate_limit_num_times_per_num_seconds, result.paging.getRemaining(), result.paging.getSecondsUntilReset());
                }
                if (newTweetCount > 0) {
                    // The plural form follows the count, and the count is also the format
                    // argument, e.g. 3 picks the form for 3 and inserts 3.
                    DialogUtils.showToast(activity,
                            activity.getResources().getQuantityString(R.plurals.twitter_new_tweets,
                                    newTweetCount, newTweetCount) + rateLimit);
                } else {
                    DialogUtils.showToast(activity, activity.getString(R.string.info_no_new_tweets) + rateLimit);
                }
            }
            DebugLog.debug("UpdateSearchTask#doPosExecute", "end");
        } catch (Exception ex) {
            TweetHelper.showErrorDialog(activity, ex, null);
            DebugLog.error("tweecha", "ERR-UpdateSearchTask-002: " + ex.getMessage());
        } finally {
            // Runs on every path, including the early return after an error.
            if (this.pullToRefreshList != null) {
                this.pullToRefreshList.onRefreshComplete();
            }
            this.restoreUi();
        }
        DebugLog.debug("UpdateSearchTask#doPostExecute", "<< end");

        // AsyncTask に結果を戻す
        super.onPostExecute(result);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();

        // onCancelled runs instead of onPostExecute, so showResult never runs; this ends the pull
        // indicator and spinner itself.
        if (this.pullToRefreshList != null) {
            this.pullToRefreshList.onRefreshComplete();
        }
        this.restoreUi();
    }

    /**
     * Shared cleanup after completion or cancellation. It clears the selected flag on the refresh
     * view's tag through UpdateTweetTask.setViewFlag, stops the spinner, hides the keyboard and
     * jumps the pager to the search column.
     */
    protected void restoreUi() {
        DebugLog.debug("UpdateSearchTask#postExecute2", ">> begin");
        // ビューのフラグを解除する
        UpdateTweetTask.setViewFlag(refreshView, false);

        // refreshAnimation is set only when onPreExecute found the image. It is nulled afterwards,
        // so a second call skips this block.
        if (refreshAnimation != null) {
            if (refreshImage != null) {
                refreshImage.clearAnimation();
                refreshAnimation.cancel();
                refreshAnimation = null;
            }
        }
        try {
            TweetHelper.doNothing(activity, false);

            // キーボードを隠す
            if (refreshView != null) {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(refreshView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }

            // 検索カラムを表示する
            MainActivity mainActivity = (MainActivity)activity;
            // The activity must be a MainActivity. A failed cast or pager call is caught below and
            // shown as an error dialog.
            int index = mainActivity.getColumnNameList().indexOf("sys:search");
            mainActivity.getPager().setCurrentItem(index, false);
        } catch (Exception ex) {
            TweetHelper.showErrorDialog(activity, ex, null);
            DebugLog.error("tweecha", "ERR-UpdateSearchTask-002: " + ex.getMessage());
        }
        DebugLog.debug("UpdateSearchTask#postExecute2", "<< end");
    }

}
