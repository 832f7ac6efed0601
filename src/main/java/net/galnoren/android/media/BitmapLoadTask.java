/*
 * Loads one image from a URL on a background task and puts the bitmap into an ImageView, with a
 * rotating spinner shown meanwhile. The constructor tags the image view with the URL and starts
 * the spinner. loadBitmap fills bitmap or error off the UI thread, and showResult then stops the
 * spinner. It updates the view only if the view's tag still holds this task's URL, so a view
 * retagged by a later load ignores stale results. When showErrorOnFail is false, load skips the
 * task and hands the URL to ImageLoaderHelper.
 */
package net.galnoren.android.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import java.util.concurrent.RejectedExecutionException;

import net.galnoren.android.common.DialogUtils;
import net.galnoren.android.common.ImageLoaderHelper;
import net.galnoren.android.task.CompatAsyncTask;
import net.galnoren.android.tweecha.lite.R;
import net.galnoren.android.ui.image.BiggerImageLoader;
import net.galnoren.text.TextUtils;

public final class BitmapLoadTask extends CompatAsyncTask {
    private Context context;
    private Bitmap bitmap;
    private String url;
    private ImageView imageView, spinnerView;
    private RotateAnimation spinnerAnimation;
    private Exception error;
    private Boolean showErrorOnFail;

    /**
     * A null url is ignored. loadBitmap runs on the task's background thread and showResult on the
     * UI thread; a RejectedExecutionException is swallowed.
     */
    public static void start(Context context, String url, ImageView imageView, Boolean showErrorOnFail, ImageView spinnerView, boolean useThreadPool) {
        if (url == null) {
            return;
        }
        final BitmapLoadTask imageLoadTask = new BitmapLoadTask(context, url, imageView, showErrorOnFail, spinnerView);
        try {
            imageLoadTask.executeCompat(new String[] { url });
        } catch (RejectedExecutionException e) {
            // Rejection means the task never runs. Recording the exception makes showResult,
            // called here on the caller's thread, stop the spinner and go on toward the not-found
            // toast instead of returning silently.
            imageLoadTask.error = e;
            imageLoadTask.showResult(false);
        }
    }

    public static void load(Context context, String url, ImageView imageView, Boolean showErrorOnFail, ImageView spinnerView) {
        // Only the error-reporting path uses this task. The other path cancels any display still
        // pending on the view before ImageLoaderHelper starts a new one.
        if (showErrorOnFail) {
            start(context, url, imageView, showErrorOnFail, spinnerView, true);
        } else {
            ImageLoaderHelper.cancelDisplay(imageView);
            ImageLoaderHelper.displayImageDefault(url, imageView);
        }
    }

    private BitmapLoadTask(Context context, String url, ImageView imageView, Boolean showErrorOnFail, ImageView spinnerView) {
        this.context = context;
        this.imageView = imageView;
        this.url = url;
        this.showErrorOnFail = showErrorOnFail;
        this.spinnerView = spinnerView;
        // Marks the view with the newest URL. A later task on the same view overwrites this, and
        // the earlier task's showResult then finds a mismatch and stops.
        this.imageView.setTag(this.url);

        if (this.spinnerView != null) {
            this.spinnerView.setImageResource(R.drawable.spinner_48_inner_holo);
            this.spinnerView.setVisibility(View.VISIBLE);
            // The pivot is given in pixels as half the layout width and height, so a 48-pixel
            // square spinner turns about (24, 24). One turn takes 800 ms and repeats until
            // showResult clears it.
            spinnerAnimation = new RotateAnimation(0f, 360f, this.spinnerView.getLayoutParams().width / 2, this.spinnerView.getLayoutParams().height / 2);
            spinnerAnimation.setDuration(800);
            spinnerAnimation.setRepeatCount(Animation.INFINITE);
            this.spinnerView.startAnimation(spinnerAnimation);
        }
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return loadBitmap((String[]) params);
    }

    @Override
    protected void onPostExecute(Object result) {
        showResult((Boolean) result);
    }

    protected Boolean loadBitmap(String... params) {
        String url = params[0];
        // An empty URL fails without setting error, which showResult treats as a silent failure.
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        try {
            this.bitmap = BiggerImageLoader.loadPreferBigger(this.context, url);
        } catch (Exception  e) {
            this.error = e;
            e.printStackTrace();
            return false;
        }
        return true;
    }

    protected void showResult(Boolean result) {
        Exception e = this.error;
        // The spinner is stopped before any early return, so it never keeps turning after the task
        // ends.
        if (spinnerAnimation != null) {
            spinnerView.clearAnimation();
            spinnerAnimation.cancel();
            spinnerAnimation = null;
        }
        // A failure with no recorded exception ends here. A failure with an exception carries on,
        // and because bitmap is still null it reaches the not-found toast.
        if (!result && e == null) {
            return;
        }

        if (!this.url.equals(imageView.getTag())) {
            // another task is running
            return;
        }

        if (spinnerView != null && imageView != spinnerView) {
            spinnerView.setVisibility(View.GONE);
            imageView.setVisibility(View.VISIBLE);
        }

        // A null bitmap after a true result means loadPreferBigger returned nothing; the toast is
        // shown only when showErrorOnFail is true.
        if (bitmap == null) {
            if (showErrorOnFail) {
                DialogUtils.showWarningToast(this.context, this.context.getString(net.galnoren.android.billing.R.string.error_file_not_found, this.url.toString()));
            }
        } else {
            // fitBitmapToScreen gets the image view as its own container and needs context to be
            // an Activity.
            if (showErrorOnFail) {
                ImageLoadTask.fitBitmapToScreen(this.context, this.imageView, imageView, null, false, bitmap);
            }

            this.imageView.setImageBitmap(bitmap);
        }
    }
}
