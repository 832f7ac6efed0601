/*
 * Holds one list or timeline entry of an account, with its display names, item ids and a read
 * offset, and renders it as a label. The full constructor fills in defaults for empty names and a
 * null tag list. When given a context, it reads the saved position stored under
 * "account:id:position" through PrefUtils and keeps the gap between that and the passed position
 * in offset. describe then shows that gap in brackets after the label.
 */
package net.galnoren.android.model;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import net.galnoren.android.common.PrefUtils;
import net.galnoren.text.TextUtils;

public class ListPosition implements Serializable {
    public String account = null;
    public String id = null;
    public String displayName = null;
    public String label = null;
    public ArrayList<String> _itemIds = null;
    public int index = 0;
    /**
     * Stays -2 when no context is given, and describe shows no count for any negative value.
     */
    public long offset = -2;
    public TwitterList parentItem = null;
    public long position = 0;

    public ListPosition(Context context, String account, String id, String displayName, int index, long offset, String label, TwitterList parentList, ArrayList<String> tags) {
        this.account = account;
        this.id = id;
        this.displayName = TextUtils.isEmpty(displayName) ? id : displayName;
        this._itemIds = (null == tags) ? new ArrayList<String>() : tags;
        this.index = index;
        this.label = TextUtils.isEmpty(label) ? this.displayName : label;
        this.parentItem = parentList;
        // The offset argument is kept as position, and the offset field is derived from it below.
        this.position = offset;

        if (null != context) {
            String key = account + ":" + id + ":position";
            // The current position is the default, so with nothing saved the offset comes out 0.
            // Example: saved 150 and position 100 give offset 50.
            long prevPos = PrefUtils.getLong(context, key, position);
            this.offset = prevPos - position;
        }
    }

    public String getAccount() {
        return account;
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public ArrayList<String> getTags() {
        return _itemIds;
    }

    public List<String> getIds() {
        return _itemIds;
    }

    public int getIndex() {
        return index;
    }

    public ListPosition(Context context, String account, String id, String displayName, int index, long offset) {
        this(context, account, id, displayName, index, offset, null, null, null);
    }

    public ListPosition(String account, String id, String displayName) {
        this(null, account, id, displayName, 0, 0);
    }

    public static String buildKey(String account, String id) {
        return account + ":" + id;
    }

    public String getKey() {
        return buildKey(account, id);
    }

    /**
     * Removes every occurrence of the prefix plus a colon anywhere in each item, so with prefix
     * "acct", "acct:123" becomes "123". A null list throws NullPointerException in the loop.
     */
    public static List<String> stripPrefix(String prefix, List<String> value) {
        List<String> items = new ArrayList<String>();
        for (String item : value) {
            items.add(item.replace(prefix + ":", ""));
        }
        return items;
    }

    public String describe(boolean decorated, boolean withPosition) {
        String label = (decorated) ? this.label : this.displayName;
        if (false == withPosition) return label;
        // -1 is turned into 0 on the object itself, so that value shows as " [0]" on this call and
        // on every later one.
        if (-1 == offset) {
            offset = 0;
        }
        if (0 > offset) return label;
        return label + " [" + String.valueOf(offset) + "]";
    }
}
