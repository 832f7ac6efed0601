/*
 * Shows one timeline column as a pull-to-refresh list. The list is backed by a ListPosition of row
 * tags that MainActivity's column map holds under this fragment's "itemName" argument. Once the
 * activity reports fragmentsReady, the column loads: cached rows get a TimelineAdapter and a
 * restored scroll position, and an empty column starts an UpdateTweetTask fetch. Pull-to-refresh,
 * "read more" rows and the context menu's refresh each rebuild twitterSession through
 * TweetHelper.createPagingRange before starting a task. Scroll position is saved to the instance
 * bundle and, in main mode, to preferences keyed by item name.
 */
package net.galnoren.android.tweecha2.profile;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.HashMap;
import java.util.Map;

import net.galnoren.android.common.AppUtils;
import net.galnoren.android.common.DialogUtils;
import net.galnoren.android.common.PrefUtils;
import net.galnoren.android.common.SinLogger;
import net.galnoren.android.common.ViewUtils;
import net.galnoren.android.log.DebugLog;
import net.galnoren.android.model.ListPosition;
import net.galnoren.android.model.TimelineSettings;
import net.galnoren.android.model.TweetData;
import net.galnoren.android.model.TwitterUtils;
import net.galnoren.android.model.UserInfo;
import net.galnoren.android.tweecha.lite.R;
import net.galnoren.android.tweecha2.TweetViewBinder;
import net.galnoren.android.tweecha2.activity.ActivityResultCallback;
import net.galnoren.android.tweecha2.activity.ItemDetailActivity;
import net.galnoren.android.tweecha2.activity.MainActivity;
import net.galnoren.android.tweecha2.activity.SubActivity;
import net.galnoren.android.tweecha2.a.TimelineAdapter;
import net.galnoren.android.tweecha2.cache.StatusCache;
import net.galnoren.android.tweecha2.edition.AccountHelper;
import net.galnoren.android.tweecha2.edition.AppPreferences;
import net.galnoren.android.tweecha2.edition.TweetContextMenu;
import net.galnoren.android.tweecha2.edition.TweetHelper;
import net.galnoren.android.tweecha2.task.UpdateTweetTask;

public class TimelineFragment extends com.handmark.pulltorefresh.extras.listfragment.PullToRefreshListFragment implements
        AbsListView.OnScrollListener,
        AdapterView.OnItemLongClickListener,
        TweetContextMenu.OnRefreshListener {
    /**
     * The column's tag list, taken from MainActivity's column map by loadTimeline and null until
     * then. The adapter wraps the same list, so removals here change what the list shows.
     */
    private ListPosition itemList = null;
    /**
     * Paging range replaced on every fetch. Each new range is built from the previous range's
     * account ids.
     */
    private TimelineSettings twitterSession = new TimelineSettings();
    public boolean isLoaded = false;
    public PullToRefreshListView pullRefreshList = null;
    public Map<Integer, View> viewCache = new HashMap<Integer, View>();
    /**
     * Set in onAttach and fed the page index and top row on every scroll.
     */
    public ActivityResultCallback sectionsScrollListener = null;

    /**
     * Cast of the host activity, which onAttach has already checked implements
     * ActivityResultCallback; after detach getActivity() gives null.
     */
    public MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }

    public UserInfo getAccount() {
        return getMainActivity().getCurrentUser();
    }

    /**
     * Needs the fragment to have been created with an arguments bundle holding "index"; the same
     * holds for "itemName" below.
     */
    public int getIndex() {
        return getArguments().getInt("index");
    }

    public String getItemName() {
        return getArguments().getString("itemName");
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only main mode persists position, because setPosition reads these preference keys only
        // when its loadViewMode flag is true.
        if (getMainActivity().isMainMode()) {
            try {
                if (getListView().getCount() > 0) {
                    String item_name = getItemName();
                    // The keys "<itemName>:position" and "<itemName>:y" are the ones setPosition
                    // reads back. The catch keeps a list that is no longer available from failing
                    // the pause.
                    PrefUtils.putInt(getActivity(), item_name + ":position", getListView().getFirstVisiblePosition());
                    // The first child's top is the pixel offset of the partly scrolled top row, so
                    // it is zero or negative.
                    PrefUtils.putInt(getActivity(), item_name + ":y", getListView().getChildAt(0).getTop());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        try {
            // Bundle values take priority over the preference values in setPosition, so a
            // recreated fragment returns to exactly this row.
            if (getListView() != null && getListView().getCount() > 0) {
                outState.putInt("position", getListView().getFirstVisiblePosition());
                outState.putInt("y", getListView().getChildAt(0).getTop());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onViewCreated(View view, final Bundle savedInstanceState) {
        DebugLog.instance.begin(true);
        super.onViewCreated(view, savedInstanceState);
        DebugLog.instance.log("super called");
        ListView lv = getListView();
        lv.setScrollBarStyle(ListView.SCROLLBARS_OUTSIDE_INSET);
        // Fast scroll is off unless the "show_fast_scroll" preference enables it.
        lv.setFastScrollEnabled(PrefUtils.getBoolean(getActivity(), "show_fast_scroll", false));
        if (AppPreferences.isScrollBarLeftSide(getActivity()) && AppUtils.isSdkAtLeast(Build.VERSION_CODES.HONEYCOMB)) {
            ViewUtils.setScrollbarLeft(lv);
        }

        // Registering here makes every scroll reach onScroll, which forwards it to the activity.
        lv.setOnScrollListener(this);
        ((PullToRefreshListView) getPullToRefreshListView()).setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // A pull passes position -1 and doPullToRefresh true, so the range is not tied to
                // a row and the pull view is handed to the task.
                fetchTimeline(getListView(), null, -1, -1, true);
            }
        });
        SinLogger.debug("onRefhresh set");
        registerForContextMenu(lv);
        SinLogger.debug("settings set");
        // Loading needs the activity's column map, so it waits until the activity says its
        // fragments are ready.
        if (((MainActivity) getActivity()).fragmentsReady) {
            loadTimeline(savedInstanceState);
        } else {
            final TimelineFragment fragment = this;
            // poll until the activity reports its fragments are ready
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Polls at most 250 times, 20 ms apart, which is about five seconds. If the
                    // activity is still not ready after that, nothing loads; if the fragment
                    // detaches, the poll stops.
                    for (int i = 0; i < 250; i++) {
                        MainActivity activity = (MainActivity) fragment.getActivity();
                        if (activity == null) {
                            return;
                        }
                        if (activity.fragmentsReady) {
                            // loadTimeline builds adapters and touches views, so it is posted back
                            // to the UI thread.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    fragment.loadTimeline(savedInstanceState);
                                }
                            });
                            return;
                        }
                        try {
                            SinLogger.debug("sleeping...");
                            Thread.sleep(20);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }).start();
        }
    }

    private void loadTimeline(Bundle savedInstanceState) {
        itemList = getMainActivity().getColumnMap().get(getItemName());
        SinLogger.debug(getItemName() + ": itemSize: " + String.valueOf(itemList.getTags().size()));
        if (itemList.getTags() == null) {
            DialogUtils.showAlert(getActivity(), "_itemIds is null." + getItemName());
            return;
        }

        // remove ids that are no longer cached
        for (int i = itemList.getTags().size() - 1; i >= 0; i--) {
            try {
                if (StatusCache.get(getActivity(), itemList.getTags().get(i)) == null) {
                    itemList.getTags().remove(i);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        TweetViewBinder.TimelineType timelineCategory = TweetViewBinder.parseTimelineType(getItemName());
        SinLogger.debug("timelineCategory got");
        // With no cached rows left, the column is fetched from scratch. This needs a current user,
        // an activity and account settings; if any is missing, an alert is shown and nothing
        // loads.
        if (itemList.getTags().size() == 0) {
            if (getMainActivity().getCurrentUser() == null) {
                DialogUtils.showAlert(getMainActivity(), "The account is not initialized. Please contact support@app.example");
                return;
            }
            if (getActivity() == null) {
                DialogUtils.showAlert(getMainActivity(), "The activity is initialized. Please contact support@app.example");
                return;
            }
            if (AccountHelper.getAccountSettings(getActivity()) == null) {
                DialogUtils.showAlert(getMainActivity(), "The twitterInfo is initialized. Please contact support@app.example");
                return;
            }
            try {
                // A null list view and position -1 ask for a range not anchored to any row.
                twitterSession = TweetHelper.createPagingRange(getActivity(), null, -1, twitterSession.getAccountIds());
            } catch (Exception e) {
                TweetHelper.showErrorDialog(getActivity(), e, null);
                e.printStackTrace();
                return;
            }
            // This initial load passes -2 where fetchTimeline passes the clicked row's position,
            // and gives the task the saved state.
            new UpdateTweetTask(getMainActivity().isMainMode(), getActivity(), getMainActivity().getAccount(), this, null, R.layout.rowset_timeline,
                    getAccount().getScreenName(), -2, twitterSession, null, timelineCategory, savedInstanceState)
                    .executeCompat(new ListPosition[]{itemList});

        } else {
            // The adapter reads the tag list directly, so later changes to itemList show up after
            // the adapter is notified.
            TimelineAdapter adapter = new TimelineAdapter(getActivity(), getMainActivity().getAccount(), R.layout.rowset_timeline,
                    TweetViewBinder.ViewMode.Timeline, itemList.getTags(), timelineCategory);
            setListAdapter(adapter);
            setPosition(1, adapter, savedInstanceState, getMainActivity().isMainMode(), getItemName());
            // If the activity marked a pending column whose name is contained in this item name,
            // the mark is cleared and the list is reloaded with forceLoadPending.
            if (getMainActivity().pendingColumn != null &&
                    getItemName().contains(getMainActivity().pendingColumn)) {
                getMainActivity().pendingColumn = null;
                reloadList(true, false);
            }
        }
        DebugLog.instance.log("adapter set");
    }

    /**
     * Restores the scroll position from the bundle, or else from preferences when loadViewMode is
     * set; otherwise it keeps initSize with offset 0. It only scrolls when the stored position is
     * past initSize, and it clamps the position to the last row. For example, with initSize 1, a
     * stored position of 40 and 25 adapter rows, it calls setSelectionFromTop(24, y). A stored 0
     * or 1 leaves the list where it is.
     */
    public void setPosition(int initSize, TimelineAdapter adapter, Bundle savedInstanceState, boolean loadViewMode, String itemName) {
        // force set position
        int restoredSize = adapter.getCount();
        if (restoredSize < 0) {
            return;
        }
        long position = initSize;
        long y = 0;
        DebugLog.debug("tweecha", "setPosition");
        if (savedInstanceState != null) {
            DebugLog.debug("tweecha", "setPosition:fromSavedInstanceState");
            position = (long) savedInstanceState.getInt("position", (int) position);
            y = (long) savedInstanceState.getInt("y", 0);
        } else if (loadViewMode) {
            DebugLog.debug("tweecha", "setPosition:fromPreference");
            // The preferences are read as longs, with the current position and y as defaults when
            // a key is absent.
            position = PrefUtils.getLong(getActivity(), itemName + ":position", position);
            y = PrefUtils.getLong(getActivity(), itemName + ":y", y);
        }

        if (initSize < position) {
            // safe
            if (restoredSize <= position) {
                position = restoredSize - 1;
            }

            try {
                getListView().setSelectionFromTop((int) position, (int) y);
            } catch (IllegalStateException e) {
                if (getActivity() != null) {
                    DialogUtils.showError(getActivity(), e, null);
                }
            }

            SinLogger.debug("!!setPosition:" + itemName + ":" + String.valueOf(position) + ":" + String.valueOf(y));
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Click positions are one ahead of adapter indices, the same shift onScroll applies, so a
        // click on the first list position gives -1 and is ignored.
        position-=1;
        if (position < 0) {
            return;
        }
        String row_tag = (String) getListAdapter().getItem(position);
        TweetData tweetData = StatusCache.getSafe(getActivity(), row_tag);
        // "Read more" rows are recognised by the ":read_more:" part of their tag. When
        // setViewFlag(v, true) returns false, the tap counts as a load already under way and is
        // dropped.
        if (row_tag.contains(":" + TweetData.TweetType.read_more.name() + ":")) {
            boolean onLoading = !UpdateTweetTask.setViewFlag(v, true);
            if (onLoading) {
                return;
            }
            fetchTimeline(l, v, position, id, false);
            return;
        } else if (tweetData == null) {
            return;
        }
        if (TweetData.TweetType.status == tweetData.getType() || TweetData.TweetType.message == tweetData.getType()) {
            // Statuses and messages either open through TwitterUtils, when the detail preference
            // selects twitter_app, or open ItemDetailActivity. ItemDetailActivity uses request
            // code 3, which onActivityResult handles.
            if (AppPreferences.PostClient.twitter_app == AppPreferences.getShowTweetDetailOn(getActivity())) {
                TwitterUtils.openFavstarStatus(getActivity(), tweetData.getScreenName(), tweetData.getId());
            } else {
                Intent intent = new Intent(getActivity(), ItemDetailActivity.class);
                intent.putExtra("tweet_data", row_tag);
                startActivityForResult(intent, 3);
            }
        } else if (TweetData.TweetType.user == tweetData.getType() || TweetData.TweetType.notification == tweetData.getType()) {
            // Users and notifications open a profile, except when the row is the signed-in account
            // itself.
            if (!getMainActivity().getAccount().getScreenName().equals(tweetData.getScreenName())) {
                Intent intent = new Intent(getActivity(), SubActivity.class);
                intent.putExtra("screen_name", tweetData.getScreenName());
                intent.putExtra("item_name", "sys:tweets");
                startActivity(intent);
            }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view,
                                   int position, long id) {
        // Shows the raw position as a toast and returns true, which consumes the long press.
        DialogUtils.showToast(getActivity(), Integer.toString(position));
        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        TweetContextMenu.buildContextMenu(getMainActivity(), menu, getListView(), getItemName(), v, menuInfo);
    }

    @Override
    public void onRefresh() {
        itemList.getTags().clear();
        setListAdapter((ListAdapter) null);
        setListShown(false);
        try {
            twitterSession = TweetHelper.createPagingRange(getActivity(), null, -1, twitterSession.getAccountIds());
        } catch (Exception e) {
            DialogUtils.showErrorAlert(getActivity(), e, null);
            e.printStackTrace();
            return;
        }
        new UpdateTweetTask(getMainActivity().isMainMode(), getActivity(), getMainActivity().getAccount(), this, null, R.layout.rowset_timeline,
                getAccount().getScreenName(), -2, twitterSession, null,
                TweetViewBinder.parseTimelineType(getItemName()), null)
                .executeCompat(new ListPosition[]{itemList});
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Returning false for a page that is not visible lets the selection go to the visible
        // page's fragment instead.
        if (!getUserVisibleHint()) {
            return false;
        }
        return TweetContextMenu.onContextItemSelected(getMainActivity(), getListView(),
                getListAdapter(), getItemName(), itemList, this, item);
    }

    /**
     * Builds a paging range from the list and the clicked row, then starts a task with the row
     * view v and, only for pulls, the pull-to-refresh view. A null doPullToRefresh would fail on
     * unboxing.
     */
    public void fetchTimeline(ListView l, View v, int position, long id, Boolean doPullToRefresh) {
        PullToRefreshListView pullToRefresh = null;
        if (doPullToRefresh) {
            pullToRefresh = (PullToRefreshListView) getPullToRefreshListView();
        }
        try {
            // If building the paging range fails, the pull-to-refresh view gets its onRefreshComplete() call
            // before the error dialog, and no task is started.
            twitterSession = TweetHelper.createPagingRange(getActivity(), getListView(), position, twitterSession.getAccountIds());
        } catch (Exception e) {
            if (pullToRefresh != null) {
                // The pull view must be told the refresh has ended, because no task will end it on
                // this path.
                pullToRefresh.onRefreshComplete();
            }
            TweetHelper.showErrorDialog(getActivity(), e, null);
            e.printStackTrace();
            return;
        }

        new UpdateTweetTask(getMainActivity().isMainMode(), getActivity(), getMainActivity().getAccount(), this, v, R.layout.rowset_timeline,
                getAccount().getScreenName(), position, twitterSession, pullToRefresh,

                TweetViewBinder.parseTimelineType(getItemName()), null).executeCompat(new ListPosition[]{getMainActivity().getColumnMap().get(getItemName())});
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Request code 3 comes from the detail screen started in onListItemClick. On RESULT_OK
            // it removes the tag that the screen returned.
            case 3:
                if (Activity.RESULT_OK == resultCode) {
                    String tweetDataKey = "";
                    if (data != null) {
                        tweetDataKey = data.getStringExtra("tweet_data_key");
                    }

                    itemList.getTags().remove(tweetDataKey);
                }
                // All views are refreshed whatever the result code is.
                getMainActivity().refreshAllViews();
                break;
        }
    }

    public boolean reloadList(boolean forceLoadPending, boolean ignoreLastLoaded) {
        // getListView throws before the content view exists; the call probes for that case so the
        // method returns false early.
        try {
            getListView();
            getMainActivity().pendingColumn = null;
        } catch (Exception e) {
            return false;
        }

        // Returns MainActivity.refreshListView's result unchanged.
        boolean focused = MainActivity.refreshListView(getActivity(), forceLoadPending, ignoreLastLoaded, getListView(), (PullToRefreshListView) getPullToRefreshListView());
        return focused;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Checking the host here makes a wrong activity fail at attach time rather than on the
        // first scroll.
        if (!(activity instanceof ActivityResultCallback)) {
            throw new ClassCastException("activity is not implemented OnSectionsPagerAdapterScrollListener.");
        }
        sectionsScrollListener = (ActivityResultCallback) activity;

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Reports the page index and the top row shifted down by one, matching the click shift; at
        // the very top this is -1.
        sectionsScrollListener.onResult(getIndex(), firstVisibleItem - 1);
    }
}
