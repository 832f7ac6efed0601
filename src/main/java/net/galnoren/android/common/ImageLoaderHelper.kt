/*
 * Configures and drives the Universal Image Loader singleton. createDisplayOptions builds display
 * options, createLoaderConfig wraps them in a configuration whose downloader is
 * HeaderImageDownloader, and initImageLoader installs that configuration on the singleton, which
 * the library needs before displayImage or cancelDisplay can work. An optional header map travels
 * from initImageLoader through the options' extra field to the downloader. Saving an image to
 * storage is handed to an ImageSaveTask on a new thread, which reports back through
 * DownloadListener.
 */
package net.galnoren.android.common

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.widget.ImageView
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration
import com.nostra13.universalimageloader.core.assist.ImageScaleType
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener
import java.util.HashMap

object ImageLoaderHelper {

  /**
   * Callbacks from ImageSaveTask, each posted to the UI thread: onStart comes first, then either
   * onSaved with the final file name or onFailed with a message.
   */
  interface DownloadListener {
    fun onStart(url: String)
    fun onSaved(url: String, fileName: String)
    fun onFailed(url: String, fileName: String, message: String)
  }

  const val defaultLimit = 20L

  /**
   * create DisplayImageOptions
   */
  @Suppress("DEPRECATION")
  @JvmStatic
  fun createDisplayOptions(considerExifParams: Boolean = false, extra: HashMap<String, String>? = null): DisplayImageOptions {
    // Images are cached in memory and on disk, kept at their original size with
    // ImageScaleType.NONE, and decoded at 4 bytes per pixel. extra becomes the downloader's extra
    // object, which HeaderImageDownloader turns into request headers.
    val ob = DisplayImageOptions.Builder()
        .cacheInMemory(true)
        .cacheOnDisk(true)
        .imageScaleType(ImageScaleType.NONE)
        .bitmapConfig(Bitmap.Config.ARGB_8888)
        .extraForDownloader(extra)

    // considerExifParams=true only adds the ob.considerExifParams(true) step. With false, the
    // builder is left as configured above.
    if (considerExifParams) ob.considerExifParams(true)

    return ob.build()
  }

  @JvmStatic
  fun createDefaultOptions(onWiFi: Boolean): DisplayImageOptions {
    // onWiFi is passed as the considerExifParams flag, and extra stays null.
    return createDisplayOptions(onWiFi)
  }

  @JvmStatic
  fun createLoaderConfig(context: Context, defaultOptions: DisplayImageOptions): ImageLoaderConfiguration {
    // The disk cache is limited to 300 files and 1024 * 1024 * 100 = 104,857,600 bytes (100 MiB).
    // HeaderImageDownloader replaces the default downloader so that the extra map reaches the
    // requests as headers.
    return ImageLoaderConfiguration.Builder(context)
        .defaultDisplayImageOptions(defaultOptions)
        .diskCacheFileCount(300)
        .diskCacheSize(1024 * 1024 * 100)
        .imageDownloader(HeaderImageDownloader(context))
        .build()
  }

  @JvmStatic
  fun initImageLoader(context: Context, extra: HashMap<String, String>? = null) {
    // The extra map travels inside the default display options. EXIF parameters stay off here.
    val config = createLoaderConfig(context, createDisplayOptions(false, extra))
    ImageLoader.getInstance().init(config)
  }

  @Suppress("unused")
  @JvmStatic
  fun initImageLoaderDefault(context: Context) {
    // No extra map is passed, so requests carry no added headers.
    initImageLoader(context)
  }

  @JvmStatic
  fun displayImage(url: String?, imageView: ImageView, options: DisplayImageOptions? = null, imageLoadingListener: ImageLoadingListener? = null) {
    // Logs the URL, or "null" when it is absent. Null options make the library fall back to the
    // configured default options.
    SinLogger.debug(url.toString())
    ImageLoader.getInstance().displayImage(url, imageView, options, imageLoadingListener)
  }

  @Suppress("unused")
  @JvmStatic
  fun displayImageWithOptions(url: String?, imageView: ImageView, options: DisplayImageOptions) {
    displayImage(url, imageView, options)
  }

  @Suppress("unused")
  @JvmStatic
  fun displayImageDefault(url: String?, imageView: ImageView) {
    displayImage(url, imageView)
  }

  @JvmStatic
  fun cancelDisplay(imageView: ImageView) {
    ImageLoader.getInstance().cancelDisplayTask(imageView)
  }

  /**
   * Returns silently for a null url. Otherwise the save runs on a fresh Thread and this call
   * returns at once, with results reaching listener through activity.runOnUiThread.
   */
  fun downloadImage(activity: Activity, url: String?, imageDirPath: String, options: DisplayImageOptions?, listener: DownloadListener) {
    if (null == url) return
    val runnable = ImageSaveTask(url, activity, listener, options, imageDirPath)
    val thread = Thread(runnable)
    thread.start()
  }
}
