// Stand-in for Android-PullToRefresh's extras PullToRefreshListFragment (the library's "extras" module,
// which is not served): a support-library ListFragment whose list is a PullToRefreshListView.
// Only the members the app calls. Not part of the app's own code.
package com.handmark.pulltorefresh.extras.listfragment;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

public class PullToRefreshListFragment extends ListFragment {

    private PullToRefreshListView mPullToRefreshListView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = super.onCreateView(inflater, container, savedInstanceState);

        // Put a PullToRefreshListView where ListFragment put its ListView. Its inner ListView carries
        // android.R.id.list, so ListFragment finds that one as its list.
        ListView lv = (ListView) layout.findViewById(android.R.id.list);
        ViewGroup parent = (ViewGroup) lv.getParent();
        int lvIndex = parent.indexOfChild(lv);
        parent.removeViewAt(lvIndex);
        mPullToRefreshListView = onCreatePullToRefreshListView(inflater, savedInstanceState);
        parent.addView(mPullToRefreshListView, lvIndex, lv.getLayoutParams());
        return layout;
    }

    /** The PullToRefreshListView that holds this fragment's list. */
    public final PullToRefreshListView getPullToRefreshListView() {
        return mPullToRefreshListView;
    }

    protected PullToRefreshListView onCreatePullToRefreshListView(LayoutInflater inflater, Bundle savedInstanceState) {
        return new PullToRefreshListView(getActivity());
    }
}
