/*
 * Browses trending topics by place, using a location tree held on MainActivity as trendTree.
 * loadTrends stores the chosen key on that tree and hands the tree to loader 2 in a Bundle. On
 * first use, TrendsLoader fills the tree with the available places, falls back to the root key
 * when the chosen key is unknown, and fetches the node's trends unless they are already cached.
 * onLoadFinished puts the returned tree back on the activity, saves the selected key as a
 * preference, and fills two lists: child locations and trend keywords. Clicking a location drills
 * down, back moves to the parent, refresh drops the cached trends, and clicking a keyword starts a
 * search.
 */
package net.galnoren.android.tweecha2.profile;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.galnoren.android.common.AppUtils;
import net.galnoren.android.common.DialogUtils;
import net.galnoren.android.model.TrendLocations.LocationNode;
import net.galnoren.android.model.TrendLocations.LocationTree;
import net.galnoren.android.tweecha.lite.R;
import net.galnoren.android.tweecha2.activity.MainActivity;
import net.galnoren.android.tweecha2.edition.AccountHelper;
import net.galnoren.android.tweecha2.edition.AppPreferences;
import net.galnoren.android.tweecha2.edition.ThemeHelper;
import net.galnoren.android.tweecha2.edition.TweetHelper;
import net.galnoren.android.tweecha2.model.Result;
import net.galnoren.text.DateUtils;

import twitter4j.Location;
import twitter4j.ResponseList;
import twitter4j.Trend;
import twitter4j.Trends;
import twitter4j.TwitterException;

public class TrendsFragment extends Fragment implements LoaderManager.LoaderCallbacks<Result<Void>>,
        View.OnClickListener,
        AdapterView.OnItemClickListener {

    /**
     * Bound in onCreateView; all later methods assume they are non-null.
     */
    public TextView trendNameView = null;
    public ImageButton backButton = null;
    public ImageView refreshView = null;
    public TextView updatedAtView = null;

    public ListView locationListView = null;
    public ListView keywordListView = null;

    public MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }

    /**
     * The key is stored before it is checked; the loader replaces an unknown or null key with the
     * root. restartLoader drops any load already running under id 2 and starts a new one with
     * these args.
     */
    private void loadTrends(String woeid) {
        Bundle b = new Bundle();
        getMainActivity().trendTree.selectedKey = woeid;
        b.putSerializable("twitter_trends", getMainActivity().trendTree);
        getLoaderManager().restartLoader(2, b, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_trends, container, false);
        ThemeHelper.applyDefaultThemeToViewIds(getActivity(), true, true, rootView, new int[0]);

        trendNameView = (TextView) rootView.findViewById(R.id.trendNameTextView);
        backButton = (ImageButton) rootView.findViewById(R.id.backImageButton);
        refreshView = (ImageView) rootView.findViewById(R.id.refreshImageView);
        updatedAtView = (TextView) rootView.findViewById(R.id.updatedAtTextView);

        locationListView = (ListView) rootView.findViewById(R.id.trendLocationListView);
        keywordListView = (ListView) rootView.findViewById(R.id.trendKeywordLostView);

        backButton.setOnClickListener(this);
        refreshView.setOnClickListener(this);

        locationListView.setOnItemClickListener(this);
        keywordListView.setOnItemClickListener(this);

        // Stays blank until the first load reports a node's time.
        updatedAtView.setText(null);
        // The saved location may be null, in which case the loader picks the root.
        loadTrends(AppPreferences.getTrendsLocation(getActivity()));

        return rootView;
    }

    /**
     * fetchTrends returns early while node.trends is set, so clearing it forces a new
     * getPlaceTrends call.
     */
    public void refreshTrends() {
        LocationNode leaf = getMainActivity().trendTree.getSelected();
        if (null == leaf) {
            return;
        }
        leaf.trends = null;
        loadTrends(getMainActivity().trendTree.selectedKey);
    }

    public void showParentLocation() {
        LocationNode leaf = getMainActivity().trendTree.getSelected();
        if (null == leaf) {
            return;
        }
        // Back does nothing when the selected node has no parent key.
        if (null == leaf.parentKey) {
            return;
        }
        loadTrends(leaf.parentKey);
    }

    @Override
    public void onClick(View view) {
        MainActivity activity = (MainActivity) getActivity();
        int id = view.getId();
        if (id == R.id.backImageButton) {
            showParentLocation();
        } else if (id == R.id.refreshImageView) {
            refreshTrends();
        } else {
            DialogUtils.showNotImplemented(activity);
        }
    }

    /**
     * Builds the tree in three passes over the available-trends list. The location with woeid 1
     * becomes the root; locations with place code 12 go under the root, then those with code 7 go
     * through addCountryPlace.
     */
    public static void collectPlaceTrends(Context context, LocationTree tree) throws TwitterException {
        ResponseList<Location> locations = AccountHelper.getAccountSettings(context).getTwitter().getAvailableTrends();
        // resolve root
        for (Location location : locations) {
            if (1 == location.getWoeid()) {
                tree.addRoot(location);
                // The loop breaks right after the removal, so the iterator is never advanced over
                // the changed list.
                locations.remove(location);
                break;
            }
        }

        // resolve levels
        for (Location location : locations) {
            if (12 == location.getPlaceCode()) {
                tree.addUnderRoot(location);
            }
        }
        for (Location location : locations) {
            if (7 == location.getPlaceCode()) {
                tree.addCountryPlace(location);
            }
        }
    }

    public void startRotation(View view, int centerX, int centerY) {
        // The pivot is half of each given value. onCreateLoader passes the pixel size of 24dp for
        // both, so the pivot sits at 12dp on each axis.
        RotateAnimation animation = new RotateAnimation(0.0F, 360.0F, centerX / 2, centerY / 2);
        animation.setDuration(800L);
        // One turn takes 800 ms and repeats until stopRotation.
        animation.setRepeatCount(Animation.INFINITE);
        view.startAnimation(animation);
    }

    public void stopRotation(View view) {
        Animation animation = view.getAnimation();
        if (animation != null) {
            animation.cancel();
        }
        refreshView.clearAnimation();
    }

    @Override
    public Loader<Result<Void>> onCreateLoader(int id, Bundle args) {
        // loadTrends uses only id 2. The spinner started here is stopped in onLoadFinished.
        if (id != 2) {
            return null;
        }
        int l = AppUtils.dpToPx(getActivity(), 24);
        startRotation(refreshView, l, l);

        TrendsLoader loader = new TrendsLoader(getActivity(), args);
        // forceLoad starts the background work; without it the loader would not run.
        loader.forceLoad();
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Result<Void>> objectLoader, Result<Void> result) {
        stopRotation(refreshView);

        // On error the dialog is shown and both lists keep their previous content.
        if (result.hasError()) {
            TweetHelper.showErrorDialog(getActivity(), result.error, null);
            return;
        }
        if ("get_trends".equals(result.key)) {
            LocationTree tree = (LocationTree) result.extras.getSerializable("twitter_trends");
            getMainActivity().trendTree = tree;
            // The title shows the selected key itself, and onItemClick later reads this text to
            // build child keys.
            trendNameView.setText(tree.selectedKey);

            AppPreferences.setTrendsLocation(getActivity(), tree.selectedKey);

            LocationNode node = tree.getSelected();

            List<String> locations = new ArrayList<>();
            List<String> keywords = new ArrayList<>();

            if (node != null) {
                updatedAtView.setText(DateUtils.format(getActivity().getString(R.string.format_datetime), node.updatedAt));

                // Child entries are keys; TrendAdapter shows only their last "/" segment.
                String[] children = node.children.toArray(new String[0]);
                for (String location : children) {
                    locations.add(location);
                }

                Trend[] trends = node.trends;
                for (Trend trend : trends) {
                    keywords.add(trend.getName());
                }
            }

            // Fresh adapters are built on each load, replacing the previous lists.
            TrendAdapter adapterA = new TrendAdapter(getActivity(), R.layout.row_trends, locations);
            TrendAdapter adapterB = new TrendAdapter(getActivity(), R.layout.row_trends, keywords);

            locationListView.setAdapter(adapterA);
            keywordListView.setAdapter(adapterB);
        }
    }

    @Override
    public void onLoaderReset(Loader<Result<Void>> objectLoader) {

    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        int viewId = adapterView.getId();
        if (viewId == R.id.trendLocationListView) {
            String name = trendNameView.getText().toString();
            String woeid = (String) adapterView.getAdapter().getItem(position);
            // Below the root, the child is prefixed with the current key. For example, title "A"
            // and item "B" load "A/B"; when the title equals the root key, plain "B" is loaded.
            if (!getMainActivity().trendTree.rootKey.equals(name)) {
                woeid = name + "/" + woeid;
            }
            loadTrends(woeid);
        } else if (viewId == R.id.trendKeywordLostView) {
            String keyword = (String) adapterView.getAdapter().getItem(position);
            // A keyword containing a space is wrapped in quotes before the search, so foo bar
            // becomes "foo bar".
            if (keyword.contains(" ")) {
                keyword = "\"" + keyword + "\"";
            }
            getMainActivity().searchFor(keyword);
        } else {
            DialogUtils.showNotImplemented(getActivity());
        }
    }

    public static class TrendAdapter extends ArrayAdapter<String> {

        private LayoutInflater inflater;
        private int layoutRes;
        private List<String> items;

        public TrendAdapter(Context context, int resource, List<String> objects) {
            super(context, resource, objects);
            layoutRes = resource;
            items = objects;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Each call inflates a fresh row.
            View itemView = inflater.inflate(layoutRes, null);

            // Only the last path segment is shown: "A/B/C" displays "C", and a key without "/"
            // displays whole.
            String[] array = items.get(position).split("/");

            String name = array[array.length - 1];
            ((TextView) itemView.findViewById(R.id.trendsTextView)).setText(name);

            return itemView;
        }
    }

    public static class TrendsLoader extends AsyncTaskLoader<Result<Void>> {

        /**
         * Holds the tree under "twitter_trends"; the same bundle is returned as the result's
         * extras.
         */
        private final Bundle args;

        public TrendsLoader(Context context, Bundle args) {
            super(context);
            this.args = args;
        }

        @Override
        public Result<Void> loadInBackground() {
            return fetchTrends();
        }

        public Result<Void> fetchTrends() {
            // The "get_trends" key is what onLoadFinished checks before reading the tree back from
            // extras.
            Result<Void> result = new Result<>("get_trends", null);
            result.extras = args;

            try {
                LocationTree tree = (LocationTree) args.getSerializable("twitter_trends");

                // The place list is fetched only while the tree has no nodes, so later loads reuse
                // it.
                if (tree.nodesByKey.isEmpty()) {
                    collectPlaceTrends(getContext(), tree);
                }

                if (tree.selectedKey == null) {
                    tree.selectedKey = tree.rootKey;
                }

                LocationNode node = (LocationNode) tree.nodesByKey.get(tree.selectedKey);

                // An unknown key falls back to the root. If the root is missing too, the result
                // returns with no error and onLoadFinished shows empty lists.
                if (null == node) {
                    tree.selectedKey = tree.rootKey;
                    node = tree.nodesByKey.get(tree.selectedKey);
                    if (null == node) {
                        return result;
                    }
                }

                if (node.trends != null) {
                    // cached trends
                    return result;
                }

                Trends list = AccountHelper.getAccountSettings(getContext()).getTwitter()
                        .getPlaceTrends(node.woeid);

                // The fetch time and the trends are stored on the node, so the tree carries them
                // back and a later load returns them without a call.
                node.updatedAt = list.getAsOf();
                node.trends = list.getTrends();

            } catch (Exception e) {
                // Any failure, including a TwitterException, becomes result.error, which
                // onLoadFinished shows in a dialog.
                result.error = e;
            }

            return result;
        }
    }
}
