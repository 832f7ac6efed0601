/*
 * Loads the first image it can from a list of addresses on a background thread and reports it on
 * the main thread. Addresses that are not profile images or banners are first resolved through
 * MediaLinkExtractor to a full image address. Afterwards, a warning or information dialog reports
 * failures, and onLoadFinished is called on every path whenever a listener is set.
 */
package net.galnoren.android.ui.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import java.util.List;

import net.galnoren.android.common.DialogUtils;
import net.galnoren.android.media.MediaLinkExtractor;
import net.galnoren.android.media.MediaType;
import net.galnoren.text.TextUtils;

public final class ImageLoadTask extends AsyncTask<String, Void, Boolean> {

    public static interface ImageLoadListener {
        void onImageLoaded(String name, Bitmap image);

        void onLoadFinished(boolean loaded);
    }

    private Exception exception;
    private String url;
    private Context context;
    private Bitmap bitmap;
    private ImageLoadListener listener;
    private int errorResId;

    public static void load(Context context, int errorMsgResId, ImageLoadListener listener, String... urls) {
        // Uses AsyncTask.execute rather than executeCompat.
        new ImageLoadTask(context, errorMsgResId, listener).execute(urls);
    }

    private ImageLoadTask(Context context, int errorMsgResId, ImageLoadListener listener) {
        this.context = context;
        this.listener = listener;
        this.errorResId = errorMsgResId;
    }

    @Override
    protected Boolean doInBackground(String... urls) {
        return loadImage(urls);
    }

    /**
     * Stops at the first address that yields a non-null bitmap. A thrown exception is stored and
     * the loop moves on, so a later success still leaves the exception set. url ends up as the
     * last address tried.
     */
    protected Boolean loadImage(String... urls) {
        for (String u : urls) {
            // url keeps the requested address; u may be resolved to the media's image address
            url = u;

            if (TextUtils.isEmpty(url)) continue;
            if (!u.contains("profile_images/") && !u.contains("twimg.com/profile_banners/")) {
                List<MediaLinkExtractor.MediaLink> images = MediaLinkExtractor.extract(new MediaType[]{MediaType.unknown},
                        new String[]{u}, new String[]{""});
                // Keeps the original address when the extractor finds nothing.
                u = images.isEmpty() ? u : images.get(0).fullUrl;
            }
            try {
                bitmap = ImageLoader.fetchBitmap(context, u);
            } catch (Exception e) {
                exception = e;
                e.printStackTrace();
                continue;
            }
            if (bitmap != null) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        deliverResult(success);
    }

    /**
     * With a stored exception, a warning is shown, and the listener still gets the image if a
     * later address succeeded. With no exception and no bitmap, the message from errorResId is
     * formatted with url as its argument and onImageLoaded is skipped. The finally block calls
     * onLoadFinished after the early returns too.
     */
    protected void deliverResult(Boolean success) {
        try {
            if (exception != null) {
                DialogUtils.showWarning(context, exception, null);
            } else if (bitmap == null) {
                DialogUtils.showInformation(context, context.getString(errorResId, url));
                return;
            }
            if (!success) return;
            if (listener == null) return;
            listener.onImageLoaded(url, bitmap);
        } finally {
            if (listener != null) {
                listener.onLoadFinished(success);
            }
        }
    }
}
