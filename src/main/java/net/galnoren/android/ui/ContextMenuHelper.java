/*
 * Opens a fragment's context menu for one view, keeping the view registered only around the open
 * call.
 */
package net.galnoren.android.ui;

import android.support.v4.app.Fragment;
import android.view.View;

public class ContextMenuHelper {

    public static void openContextMenu2(Fragment fragment, View view) {
        fragment.registerForContextMenu(view);
        fragment.getActivity().openContextMenu(view);
        fragment.unregisterForContextMenu(view);
    }
}
