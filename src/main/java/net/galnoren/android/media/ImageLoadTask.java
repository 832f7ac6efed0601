/*
 * Shows photo thumbnails in an ImageView and can resize the view to the screen width. display tags
 * the view with the URL and lets the Universal Image Loader fetch the image with options built
 * from the stored Twitter info. With fadeIn, it resizes the view through fitBitmapToScreen once
 * loading completes. The task path instead loads synchronously in loadBitmap on a background
 * thread and finishes in showResult on the UI thread, which compares the view's tag with the URL
 * to drop stale results. BitmapLoadTask also calls fitBitmapToScreen.
 */
package net.galnoren.android.media;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.net.URL;

import net.galnoren.android.common.AppUtils;
import net.galnoren.android.common.DialogUtils;
import net.galnoren.android.common.ImageLoaderHelper;
import net.galnoren.android.common.ViewUtils;
import net.galnoren.android.task.CompatAsyncTask;
import net.galnoren.android.tweecha.lite.R;
import net.galnoren.android.tweecha2.TweetViewBinder;
import net.galnoren.android.tweecha2.TwitterAuthUtils;
import net.galnoren.android.tweecha2.edition.TweetHelper;

public final class ImageLoadTask extends CompatAsyncTask {
    private Context context;
    private View container;
    private ImageView imageView, secondaryView;
    private Bitmap bitmap;
    private String urlString;
    private String tagUrl;
    private Boolean fadeIn;
    private ImageView spinnerView;
    private RotateAnimation spinnerAnimation;
    private boolean circular;
    private Exception error;

    public static void display(Context context, TweetViewBinder tweetViewBinder, MediaUrls.PhotoUrls photoUrls, URL photoUrl, View container, ImageView imageView, ImageView secondaryView, Boolean fadeIn, ImageView spinnerView, DisplayMode dynamic, boolean boldBorder, boolean circular) {
        if (photoUrl == null) {
            return;
        }

        final String urlString = photoUrl.toString();

        // Cancels any load still pending for this view before the tag changes, so an older request
        // cannot fill it.
        ImageLoaderHelper.cancelDisplay(imageView);

        // The plain tag holds the URL string that showResult compares against. The keyed tag keeps
        // the PhotoUrls under R.string.tag_thumbnail_url.
        imageView.setTag(urlString);
        imageView.setTag(R.string.tag_thumbnail_url, photoUrls);
        if (fadeIn) {
            // Stretches the view to fill its parent before the image arrives; onLoadingComplete
            // then sets the height from the bitmap's aspect ratio. The other callbacks do nothing,
            // so a failed or cancelled load leaves the view stretched.
            final ViewGroup.LayoutParams params = imageView.getLayoutParams();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            ImageLoaderHelper.displayImage(urlString, imageView, TwitterAuthUtils.buildOptionsFromTwitterInfo(context, urlString, false, TweetHelper.loadTwitterInfo(context)), new com.nostra13.universalimageloader.core.listener.ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason) {
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    ImageLoadTask.fitBitmapToScreen(context, container, imageView, secondaryView, circular, loadedImage);
                }
            });
        } else {
            ImageLoaderHelper.displayImageWithOptions(urlString, imageView, TwitterAuthUtils.buildOptionsFromTwitterInfo(context, urlString, false, TweetHelper.loadTwitterInfo(context)));
        }
    }

    public static void display(Context context, TweetViewBinder tweetViewBinder, MediaUrls.PhotoUrls photoUrls, URL photoUrl, View container, ImageView imageView, ImageView secondaryView, Boolean fadeIn, ImageView spinnerView, DisplayMode dynamic) {
        // Passes true for boldBorder and circular, so fitBitmapToScreen takes 16 dp off the width
        // it uses.
        display(context, tweetViewBinder, photoUrls, photoUrl, container, imageView, secondaryView, fadeIn, spinnerView, dynamic, true, true);
    }

    // ------------------------------------------------------------------------------------------------

    @Override
    protected Object doInBackground(Object[] params) {
        return loadBitmap((URL[]) params);
    }

    @Override
    protected void onPostExecute(Object result) {
        showResult((Boolean) result);
    }

    protected Boolean loadBitmap(URL... params) {
        URL url = params[0];
        if (url == null) {
            return false;
        }
        this.urlString = url.toString();
        this.tagUrl = this.urlString;
        try {
            // Configures the shared loader before getInstance is used. loadImageSync then blocks,
            // which is why this runs in doInBackground; any exception becomes error and a false
            // result.
            ImageLoaderHelper.initImageLoaderDefault(context);
            this.bitmap = ImageLoader.getInstance().loadImageSync(urlString, TwitterAuthUtils.buildOptionsFromTwitterInfo(context, this.urlString, false, TweetHelper.loadTwitterInfo(context)));
        } catch (Exception e) {
            this.error = e;
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public static void fitBitmapToScreen(Context context,
            View container, ImageView imageView, ImageView secondaryView,
            boolean circular, Bitmap loadedImage)
    {
        // Falls back to the bitmap already in the view when none is passed. With neither, there is
        // nothing to measure and no size changes.
        Bitmap bitmap = loadedImage != null ? loadedImage : ViewUtils.getImageViewBitmap(imageView);
        if (bitmap == null) {
            return;
        }

        final int paddingDp = 16; // DP
        // context must be an Activity, or the cast throws. A content view not yet laid out has
        // width 0, and the method then leaves all sizes unchanged.
        int screenWidth = ViewUtils.getContentView((Activity) context).getWidth();
        if (screenWidth <= 0) {
            return;
        }
        if (circular) {
            screenWidth -= AppUtils.dpToPx(context, paddingDp);
        }

        // Scales the height by the same factor as the width. Take a 1000 × 500 bitmap and a
        // content width of 1080, with circular set and dpToPx turning 16 dp into 48 px. The width
        // becomes 1032, the height 500 × 1.032 = 516, and the secondary view gets min(1032, 516) /
        // 3 = 172 px square.
        int newHeight = (int) (bitmap.getHeight() * (screenWidth / (double) bitmap.getWidth()));
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.getLayoutParams().height = newHeight;

        if (secondaryView != null) {
            final int dimSecondary = Math.min(screenWidth, newHeight) / 3;
            secondaryView.getLayoutParams().width = dimSecondary;
            secondaryView.getLayoutParams().height = dimSecondary;
            secondaryView.setVisibility(View.VISIBLE);
        }

        // The container becomes visible only after sizing succeeds; every early return above
        // leaves its visibility as it was.
        container.setVisibility(View.VISIBLE);
    }

    protected void showResult(Boolean result) {
        Exception e = this.error;
        if (spinnerAnimation != null) {
            spinnerView.clearAnimation();
            spinnerAnimation.cancel();
            spinnerAnimation = null;
        }
        // Unlike BitmapLoadTask, any failure returns silently here, with or without an exception.
        if (!result) {
            return;
        }

        // loadBitmap sets tagUrl before any true result, so it is non-null once this line is
        // reached.
        if (!this.tagUrl.equals(imageView.getTag())) {
            // another task is running
            return;
        }

        if (spinnerView != null) {
            spinnerView.setVisibility(View.GONE);
        }

        // A true result with a null bitmap means the loader returned nothing. The user then gets
        // the not-found toast with the URL.
        if (bitmap == null) {
            DialogUtils.showWarningToast(this.context, context.getString(net.galnoren.android.billing.R.string.error_file_not_found, tagUrl.toString()));
        } else {
            imageView.setVisibility(View.VISIBLE);
            if (fadeIn) {
                fitBitmapToScreen(this.context, this.container, this.imageView, this.secondaryView, this.circular, this.bitmap);
            } else {
                if (secondaryView != null) {
                    secondaryView.setVisibility(View.VISIBLE);
                }
            }

            this.imageView.setImageBitmap(bitmap);
        }
    }

    public static enum DisplayMode {
        dynamic, normal, invisible
    }
}
