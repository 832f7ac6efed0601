// Stands in for the Laevatein image picker (not served): opens the system's image picker and
// hands back the picked URIs.
package com.laevatein;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public final class Laevatein {
    /** Images already chosen when the picker was opened; the system picker cannot preselect them. */
    static final List<Uri> resumed = new ArrayList<Uri>();
    static int maxCount = Integer.MAX_VALUE;

    private Laevatein() {
    }

    /** Starts building a pick for the given activity. */
    public static SelectionBuilder from(Activity activity) {
        return new SelectionBuilder(activity);
    }

    /**
     * The images chosen, in order: those passed in when the picker opened, then the ones picked,
     * at most the maximum count.
     */
    public static List<Uri> obtainResult(Intent data) {
        List<Uri> uris = new ArrayList<Uri>(resumed);
        ClipData clipData = data.getClipData();
        if (clipData != null) {
            for (int i = 0; i < clipData.getItemCount(); i++) {
                uris.add(clipData.getItemAt(i).getUri());
            }
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }
        return uris.size() > maxCount ? new ArrayList<Uri>(uris.subList(0, maxCount)) : uris;
    }
}
