// Stands in for the Laevatein image picker (not served): the settings of one pick, started with
// the system's picker (ACTION_GET_CONTENT for openable images).
package com.laevatein;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public final class SelectionBuilder {
    private final Activity activity;
    private Set<MimeType> types;
    private int maxCount = Integer.MAX_VALUE;
    private List<Uri> resumed = new ArrayList<Uri>();

    SelectionBuilder(Activity activity) {
        this.activity = activity;
    }

    /** Limits the pick to these image types. */
    public SelectionBuilder choose(Set<MimeType> types) {
        this.types = types;
        return this;
    }

    /** The least and most images the pick may end with. */
    public SelectionBuilder count(int min, int max) {
        this.maxCount = max;
        return this;
    }

    /** Images already chosen; the result starts with them. */
    public SelectionBuilder resume(List<Uri> uris) {
        this.resumed = new ArrayList<Uri>(uris);
        return this;
    }

    /** Camera capture in the picker; the system picker offers what its providers offer. */
    public SelectionBuilder capture(boolean capture) {
        return this;
    }

    /** Opens the picker; the result comes to onActivityResult with this request code. */
    public void forResult(int requestCode) {
        Laevatein.resumed.clear();
        Laevatein.resumed.addAll(resumed);
        Laevatein.maxCount = maxCount;

        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        if (types != null) {
            String[] mimeTypes = new String[types.size()];
            int i = 0;
            for (MimeType type : types) {
                mimeTypes[i++] = type.mimeType;
            }
            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        }
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, maxCount - resumed.size() > 1);
        activity.startActivityForResult(intent, requestCode);
    }
}
