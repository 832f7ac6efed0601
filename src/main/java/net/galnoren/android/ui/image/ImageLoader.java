/*
 * Wraps Universal Image Loader for blocking bitmap fetches and for a download-and-save task shown
 * behind a progress dialog. downloadWithDialog starts a BitmapDownloadTask through executeCompat.
 * The task fetches the bitmap in the background through fetchBitmap. Back on the main thread, it
 * dismisses the dialog, shows an error if the fetch threw, and saves the bitmap only when the
 * fetch reported success.
 */
package net.galnoren.android.ui.image;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;

import net.galnoren.android.common.DialogUtils;
import net.galnoren.android.common.ImageLoaderHelper;
import net.galnoren.android.media.ImageUtils;
import net.galnoren.android.task.CompatAsyncTask;
import net.galnoren.text.TextUtils;

public final class ImageLoader {

    public static void downloadWithDialog(Context context, String saveName, String urlString, String message, int saveMode) {
        new BitmapDownloadTask(context, saveName, message, saveMode).executeCompat(urlString);
    }

    public static class BitmapDownloadTask extends CompatAsyncTask<String, Void, Boolean> {
        private String message;
        private ProgressDialog progressDialog;
        private Context context;
        private String url;
        private Bitmap bitmap;
        private Exception exception;
        private String saveName;
        private int saveMode;

        public BitmapDownloadTask(Context context, String saveName, String message, int saveMode) {
            this.context = context;
            this.saveName = saveName;
            this.message = message;
            this.saveMode = saveMode;
        }

        protected void onPreExecute() {
            // Shows the dialog unconditionally, even when the message is empty.
            progressDialog = DialogUtils.showProgress(context, message);
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            return downloadBitmap(strings);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            onDownloaded(success);
        }

        /**
         * Uses only the first address. An empty address returns false without storing an
         * exception, so onDownloaded neither shows an error nor saves. A fetch that returns null
         * without throwing still counts as success.
         */
        protected Boolean downloadBitmap(String... urls) {
            url = urls[0];
            if (TextUtils.isEmpty(url)) return false;
            try {
                bitmap = ImageLoader.fetchBitmap(context, url);
            } catch (Exception e) {
                exception = e;
                e.printStackTrace();
                return false;
            }
            return true;
        }

        protected void onDownloaded(Boolean success) {
            DialogUtils.dismissDialog(progressDialog);
            if (exception != null) {
                DialogUtils.showError(context, exception, null);
            }
            if (!success) return;

            ImageUtils.saveBitmapByFormat(context, saveName, url, bitmap, saveMode);
        }
    }

    /**
     * Synchronized on the ImageLoader class, so concurrent fetches from several tasks run one at a
     * time. Each call makes sure the shared loader is initialised before loadImageSync, which
     * blocks the calling thread until loading ends.
     */
    public static synchronized Bitmap fetchBitmap(Context context, String url) {
        ImageLoaderHelper.initImageLoaderDefault(context);
        return com.nostra13.universalimageloader.core.ImageLoader.getInstance().loadImageSync(url);
    }

}
