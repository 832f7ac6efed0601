package net.galnoren.android.ui;

import android.support.v4.app.y;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * Wraps either a y or a ListView. When a y was given, every accessor goes through it.
 */
public class ListViewAdapterHolder {

    private View view = null;
    private ListView listView = null;
    private y listFragment = null;
    private boolean isFragment = false;

    public ListViewAdapterHolder(y parent) {
        listFragment = parent;
        isFragment = true;
    }

    public ListViewAdapterHolder(ListView listView) {
        this.listView = listView;
    }

    /**
     * A holder built with a null ListView throws NullPointerException here and in the other
     * accessors.
     */
    public ListAdapter getAdapter() {
        return (listFragment != null) ? listFragment.b() : listView.getAdapter();
    }

    public void setAdapter(ListAdapter adapter) {
        if (listFragment != null) {
            listFragment.a(adapter);
        } else {
            listView.setAdapter(adapter);
        }
    }

    public ListView getListView() {
        return (listFragment != null) ? listFragment.a() : listView;
    }
}
