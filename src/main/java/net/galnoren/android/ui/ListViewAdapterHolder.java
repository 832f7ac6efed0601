/*
 * Lets list code read or replace the adapter and reach the ListView without knowing which of the
 * two it was built with.
 */
package net.galnoren.android.ui;

import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * Wraps either a ListFragment or a ListView. When a ListFragment was given, every accessor goes
 * through it.
 */
public class ListViewAdapterHolder {

    private View view = null;
    private ListView listView = null;
    private ListFragment listFragment = null;
    /**
     * Set only by the fragment constructor. The accessors decide by testing listFragment for null
     * instead.
     */
    private boolean isFragment = false;

    public ListViewAdapterHolder(ListFragment parent) {
        listFragment = parent;
        isFragment = true;
    }

    public ListViewAdapterHolder(ListView listView) {
        this.listView = listView;
    }

    public ListAdapter getAdapter() {
        return (listFragment != null) ? listFragment.getListAdapter() : listView.getAdapter();
    }

    public void setAdapter(ListAdapter adapter) {
        if (listFragment != null) {
            listFragment.setListAdapter(adapter);
        } else {
            listView.setAdapter(adapter);
        }
    }

    public ListView getListView() {
        // For a fragment, the ListView is fetched from it on every call rather than cached here.
        return (listFragment != null) ? listFragment.getListView() : listView;
    }
}
