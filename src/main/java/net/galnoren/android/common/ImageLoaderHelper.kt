package net.galnoren.android.common

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.widget.ImageView
import com.c.a.b.a.d
import com.c.a.b.c_2
import com.c.a.b.d_2
import com.c.a.b.e_2
import java.util.HashMap

object ImageLoaderHelper {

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
  fun createDisplayOptions(memoryCache: Boolean = false, extra: HashMap<String, String>? = null): c_2 {
    val ob = c_2.a_2()
        .a(true)
        .b(true)
        .a(d.NONE)
        .a(Bitmap.Config.ARGB_8888)
        .a(extra)

    // memoryCache=true only adds the ob.c(true) step. With false, the builder is left as
    // configured above.
    if (memoryCache) ob.c(true)

    return ob.a()
  }

  @JvmStatic
  fun createDefaultOptions(onWiFi: Boolean): c_2 {
    // onWiFi is passed as the memoryCache flag, and extra stays null.
    return createDisplayOptions(onWiFi)
  }

  @JvmStatic
  fun createLoaderConfig(context: Context, defaultOptions: c_2): e_2 {
    return e_2.a_2(context)
        .a(defaultOptions)
        .b(300)
        .a(1024 * 1024 * 100)
        .a(HeaderImageDownloader(context))
        .a()
  }

  @JvmStatic
  fun initImageLoader(context: Context, extra: HashMap<String, String>? = null) {
    // The extra map travels inside the default display options. Memory caching stays off here.
    val config = createLoaderConfig(context, createDisplayOptions(false, extra))
    d_2.a().a(config)
  }

  @Suppress("unused")
  @JvmStatic
  fun initImageLoaderDefault(context: Context) {
    initImageLoader(context)
  }

  @JvmStatic
  fun displayImage(url: String?, imageView: ImageView, options: c_2? = null, imageLoadingListener: com.c.a.b.f.a_2? = null) {
    SinLogger.debug(url)
    d_2.a().a(url, imageView, options, imageLoadingListener)
  }

  @Suppress("unused")
  @JvmStatic
  fun displayImageWithOptions(url: String?, imageView: ImageView, options: c_2) {
    displayImage(url, imageView, options)
  }

  @Suppress("unused")
  @JvmStatic
  fun displayImageDefault(url: String?, imageView: ImageView) {
    displayImage(url, imageView)
  }

  @JvmStatic
  fun cancelDisplay(imageView: ImageView) {
    d_2.a().a(imageView)
  }

  fun downloadImage(activity: Activity, url: String?, imageDirPath: String, options: c_2?, listener: DownloadListener) {
    // A null url returns silently, and the listener is never called.
    if (null == url) return
    val runnable = ImageSaveTask(url, activity, listener, options, imageDirPath)
    // Each download gets its own thread. The listener is reached only through ImageSaveTask.
    val thread = Thread(runnable)
    thread.start()
  }
}
