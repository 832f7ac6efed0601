package net.ralvidor.android.tweechaimageviewer;

import android.app.Activity;
import android.content.Intent;

public final class ImageViewerLauncher {

    /**
     * Opens TweechaImageViewerActivity on the given image URLs; the first one that loads is shown.
     */
    public static void open(Activity activity, String layout, String... urls) {
        Intent intent = new Intent(activity, TweechaImageViewerActivity.class);
        intent.putExtra(Constants.IntentKey.url.name(), urls);
        intent.putExtra(Constants.IntentKey.layout.name(), layout);
        activity.startActivity(intent);
    }
}
