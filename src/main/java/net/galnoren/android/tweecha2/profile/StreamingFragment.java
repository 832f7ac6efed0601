/*
 * Runs one timeline column that receives streamed tweets and lets the user start and stop the
 * stream. When the activity is created, the fragment looks up its column entry in the main
 * activity's column map, using the "itemName" argument as the key, and sets it up. setupEntry
 * passes the entry's tag list to both a UserStreamService and a TimelineAdapter. accept adds each
 * new tag to that list and refreshes the adapter. setStreaming does nothing but show a toast until
 * setupEntry has created the service.
 */
package net.galnoren.android.tweecha2.profile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Map;

import net.galnoren.android.common.AppUtils;
import net.galnoren.android.common.DialogUtils;
import net.galnoren.android.common.PrefUtils;
import net.galnoren.android.common.SinLogger;
import net.galnoren.android.model.ListPosition;
import net.galnoren.android.model.TweetData;
import net.galnoren.android.model.TwitterUtils;
import net.galnoren.android.tweecha.lite.R;
import net.galnoren.android.tweecha2.TweetViewBinder;
import net.galnoren.android.tweecha2.UserStreamService;
import net.galnoren.android.tweecha2.activity.ActivityResultCallback;
import net.galnoren.android.tweecha2.activity.ItemDetailActivity;
import net.galnoren.android.tweecha2.activity.MainActivity;
import net.galnoren.android.tweecha2.a.TimelineAdapter;
import net.galnoren.android.tweecha2.cache.StatusCache;
import net.galnoren.android.tweecha2.edition.AppPreferences;
import net.galnoren.android.tweecha2.edition.ThemeHelper;
import net.galnoren.android.tweecha2.edition.TweetContextMenu;

public class StreamingFragment extends Fragment implements View.OnClickListener,
        AbsListView.OnScrollListener, TweetContextMenu.OnRefreshListener, UserStreamService.StatusCallback {

    /**
     * Created only in setupEntry, so it stays null until the column entry is found; setStreaming
     * and onDestroy check for this.
     */
    private UserStreamService userStream = null;
    /**
     * The list returned by the entry's getTags. The same reference goes to the service and the
     * adapter, so changes made in accept show in the list view after notifyDataSetChanged.
     */
    private ArrayList<String> tweets = null;

    /**
     * Set in onAttach to the host activity, so onScroll can use it without a null check.
     */
    public ActivityResultCallback scrollListener = null;

    /**
     * Holds the last value passed to setStreaming; onDestroy resets it to false.
     */
    public boolean streaming = false;

    public MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }

    /**
     * Requires the fragment to have been created with an arguments bundle; otherwise getArguments
     * returns null.
     */
    public int getIndex() {
        return getArguments().getInt("index");
    }

    public String getItemName() {
        return getArguments().getString("itemName");
    }

    public ListView getListView() {
        return (ListView) getView().findViewById(R.id.streamingListView);
    }

    public ListAdapter createAdapter(ListView listView) {
        return AppUtils.unwrapAdapter(getListView());
    }

    public ListAdapter getListAdapter() {
        return createAdapter(getListView());
    }

    /**
     * Returns null when the activity is detached, the column map is not built yet, or the map has
     * no entry for this name; loadEntry treats null as "not ready yet".
     */
    public ListPosition findStreamingEntry() {
        MainActivity activity = getMainActivity();
        if (activity == null) {
            return null;
        }
        Map<String, ListPosition> columnMap = activity.getColumnMap();
        if (columnMap == null) {
            return null;
        }
        ListPosition entry = columnMap.get(getItemName());
        if (entry == null) {
            return null;
        }
        return entry;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // set event listener
        getView().findViewById(R.id.streamingButton).setOnClickListener(this);

        // entry
        loadEntry();
    }

    /**
     * The entry may not exist yet when the activity is created. If so, a background thread polls
     * for it up to 250 times at 20 ms, about 5 seconds in all. If the entry never appears, the
     * userStream stays null.
     */
    private void loadEntry() {
        // find entry
        ListPosition entry = findStreamingEntry();
        if (entry != null) {
            setupEntry(entry);
        } else {
            // poll until the entry becomes available
            final StreamingFragment fragment = this;
            (new Thread(new Runnable() {
                @Override
                public void run() {
                    for (int i = 0; i < 250; i++) {
                        try {
                            SinLogger.debug("sleeping...");
                            Thread.sleep(20L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        MainActivity activity = (MainActivity) getActivity();
                        final ListPosition e2 = findStreamingEntry();

                        // A null activity means the fragment has been detached, so polling ends
                        // without setting anything up.
                        if (activity == null) {
                            break;
                        } else if (e2 != null) {
                            // setupEntry touches views, so the found entry is handed back to the
                            // UI thread.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    fragment.setupEntry(e2);
                                }
                            });
                            break;
                        }
                    }
                }
            })).start();
        }
    }

    private void setupEntry(ListPosition entry) {
        SinLogger.debug("init begin");

        // init
        this.tweets = entry.getTags();
        // An empty list gets a spacer tag for the current user's screen name, so the adapter
        // always starts with at least one row.
        if (tweets.size() == 0) {
            tweets.add(StatusCache.createSpacer(getMainActivity().getCurrentUser().getScreenName()));
        }

        // create user stream
        if (userStream == null) {
            // The guard keeps an existing service, with its running state, if setupEntry runs
            // again.
            userStream = new UserStreamService(getActivity(), getMainActivity().getCurrentUser().getScreenName(), tweets);
        }

        // set status
        updateStatusViews(getView(), streaming);

        // set listener for list view
        ListView listView = getListView();
        listView.setOnScrollListener(this);
        // Fast scroll stays off unless the "show_fast_scroll" preference is set.
        listView.setFastScrollEnabled(PrefUtils.getBoolean(getActivity(), "show_fast_scroll", false));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Adapter items are tag strings. Rows whose tag has no cached TweetData are
                // ignored.
                String tag = (String) ((ListView) parent).getAdapter().getItem(position);
                TweetData data = StatusCache.getSafe(getActivity(), tag);
                if (data == null) {
                    return;
                }
                // Only plain status rows open anything. A tag containing ":read_more:", or a row
                // of any other type, does nothing on click.
                if (!tag.contains(":" + TweetData.TweetType.read_more.name() + ":")
                        && TweetData.TweetType.status == data.getType()) {
                    // The preference decides between the official Twitter app and
                    // ItemDetailActivity, which receives the tag as "tweet_data".
                    if (AppPreferences.PostClient.twitter_app == AppPreferences.getShowTweetDetailOn(getActivity())) {
                        TwitterUtils.openOfficialTweet(getActivity(), data.getScreenName(), data.getId());
                    } else {
                        Intent intent = new Intent(getActivity(), ItemDetailActivity.class);
                        intent.putExtra("tweet_data", tag);
                        startActivity(intent);
                    }
                }
            }
        });

        // set adapter
        if (listView.getAdapter() == null) {
            // The adapter is set only once. Later updates rely on notifyDataSetChanged over the
            // same tweets list.
            listView.setAdapter(new TimelineAdapter(getActivity(), getMainActivity().getAccount(), R.layout.rowset_timeline, TweetViewBinder.ViewMode.Timeline, tweets, TweetViewBinder.TimelineType.Timeline));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_streaming, container, false);
        ThemeHelper.applyDefaultThemeToViewIds(getActivity(), true, true, rootView, new int[0]);
        return rootView;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // dummy
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Called on every scroll step and on layout. It reports this column's index and its first
        // visible row.
        scrollListener.onResult(getIndex(), firstVisibleItem);
    }

    /**
     * Shows red text while streaming and the theme's primary text colour when stopped. The button
     * label names the action the next click will perform.
     */
    private void updateStatusViews(View rootView, Boolean status) {
        int colorId;
        if (status) {
            colorId = R.color.red;
        } else if (AppUtils.isLightTheme(getActivity())) {
            colorId = android.R.color.primary_text_light;
        } else {
            colorId = android.R.color.primary_text_dark;
        }

        // set view status
        ((TextView) rootView.findViewById(R.id.streamingTextView)).setTextColor(getResources().getColor(colorId));
        ((TextView) rootView.findViewById(R.id.streamingTextView)).setText(status ? R.string.label_streaming_now : R.string.label_stopped);
        ((Button) rootView.findViewById(R.id.streamingButton)).setText(status ? R.string.label_stop : R.string.label_start);
    }

    /**
     * Without a service it only shows a toast, and the streaming flag stays unchanged.
     */
    public void setStreaming(Boolean switcher) {
        if (userStream == null) {
            DialogUtils.showWarningToast(getActivity(), "Streaming is not ready yet.");
            return;
        }

        streaming = switcher;

        // change service status
        if (switcher) {
            // The listener is registered before start so that tags arriving right away reach
            // accept.
            userStream.setListener(this);
            userStream.start();

            // keep screen on
            if (PrefUtils.getBoolean(getActivity(), "keep_screen_on_while_streaming", true)) {
                // Defaults to on when the preference is unset.
                getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        } else {
            userStream.stop();

            // release keep screen on
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // set streaming status
        updateStatusViews(getView(), switcher);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.streamingButton) {
            // With no userStream this asks for a start, which ends in the "not ready" toast.
            setStreaming(userStream == null || !userStream.isRunning());
        } else {
            DialogUtils.showNotImplemented(getActivity());
        }
    }

    /**
     * Records the first visible position and its pixel offset before the list changes, so the view
     * can be put back after the insert.
     */
    @Override
    public void accept(String tag) {
        ListView listView = getListView();
        int index = listView.getFirstVisiblePosition();
        View firstChild = listView.getChildAt(0);
        int top = firstChild != null ? firstChild.getTop() : 0;

        // change tweet list, trimming it once it grows too long
        tweets.add(0, tag);
        // Once the list reaches 300 tags, removing from the end down to index 200 leaves the
        // newest 200. For example, at a size of 300, indexes 299 to 200 go, which is 100 removals.
        // Removing from the tail keeps the lower indexes valid during the loop.
        if (300 <= tweets.size()) {
            for (int i = (tweets.size() - 1); i >= 200; i--) {
                tweets.remove(i);
            }
        }

        // reload
        ((TimelineAdapter) listView.getAdapter()).notifyDataSetChanged();

        // scroll to restore index
        if (0 != index || 0 != top) {
            listView.setSelectionFromTop(index + 1, top);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        TweetContextMenu.buildContextMenu(getMainActivity(), menu, getListView(), getItemName(), v, menuInfo);
    }

    @Override
    public void onRefresh() {
        // Empties the column entry's tag list and redraws the list.
        findStreamingEntry().getTags().clear();
        ((TimelineAdapter) getListAdapter()).notifyDataSetChanged();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Context menu selections are offered to every fragment. Returning false while this page
        // is hidden lets the visible page handle the item.
        if (!getUserVisibleHint()) {
            return false;
        }
        if (!getUserVisibleHint()) {
            return false;
        }
        return TweetContextMenu.onContextItemSelected(getMainActivity(), getListView(), getListAdapter(), getItemName(), findStreamingEntry(), this, item);
    }

    @Override
    public void onDestroy() {
        // Stopping also releases keep-screen-on, which setStreaming may have set.
        if (userStream != null && userStream.isRunning()) {
            userStream.stop();
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        streaming = false;
        super.onDestroy();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Fails fast at attach time, because onScroll needs the activity as its
        // ActivityResultCallback.
        if (!(activity instanceof ActivityResultCallback)) {
            throw new ClassCastException("activity is not implemented OnSectionsPagerAdapterScrollListener.");
        }
        scrollListener = (ActivityResultCallback) activity;
    }
}
