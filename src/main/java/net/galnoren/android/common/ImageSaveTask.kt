/*
 * Saves one image URL into a folder under external storage, off the UI thread. It derives a file
 * name from the URL, then reads the image from the loader's disk cache or downloads it. It copies
 * the image to the target folder, corrects the extension from the file's header bytes and
 * registers the file with the media scanner. The listener hears onStart first, then onSaved or
 * onFailed, always on the UI thread.
 */
package net.galnoren.android.common

import android.app.Activity
import android.media.MediaScannerConnection
import android.os.Environment
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.utils.IoUtils
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream

class ImageSaveTask(private val url: String,
                    private val activity: Activity,
                    private val listener: ImageLoaderHelper.DownloadListener,
                    private val options: DisplayImageOptions?,
                    private val imageDirPath: String) : Runnable {

  override fun run() {
    val fileName: String = url.replace("https?://".toRegex(), "")
        .replace("[/;\\*\"<>\\|\\\\]".toRegex(), "_")
        .replace("[:?&].*".toRegex(), "")

    val cacheManager = ImageLoader.getInstance()
    // The cached file for url may be null or already deleted, which the exists() check below
    // covers.
    val inputFile = cacheManager.diskCache.get(url)

    activity.runOnUiThread { listener.onStart(url) }

    // An existing file found for url is read directly. Otherwise the file is fetched with
    // HeaderImageDownloader, passing options?.extraForDownloader, or null when there are no options.
    val contentStream: InputStream? = try {
      if (inputFile != null && inputFile.exists()) inputFile.inputStream() else {
        val loader = HeaderImageDownloader(activity)
        loader.getStream(url, options?.extraForDownloader)
      }
    } catch (e: Exception) {
      ErrorLogger.logError(e)
      null
    }

    if (contentStream == null) {
      activity.runOnUiThread {
        listener.onFailed(url, fileName, "No input stream.")
      }
      return
    }

    try {
      // mkdirs creates every missing parent. If creation fails, the FileOutputStream below throws
      // and the outer catch reports onFailed.
      val dirPath = "${Environment.getExternalStorageDirectory().absolutePath}/$imageDirPath"
      val dstDir = File(dirPath)
      if (dstDir.exists().not()) dstDir.mkdirs()

      // An existing file with the same name is truncated and overwritten.
      val dstFile = File(dirPath, fileName)
      val outputStream = FileOutputStream(dstFile)

      // A failed copy removes the partial file and is rethrown. The output stream is still closed and onSaved is skipped.
      var success = false
      try {
        IoUtils.copyStream(contentStream, outputStream, null)
        success = true
      } finally {
        outputStream.close()
        if (!success) dstFile.delete()
      }

      if (success) {
        // ensure extension
        val realImageFile = ImageType.ensureExtension(File(dstFile.absolutePath))
        // ensureExtension may rename the file, so the path, MIME type and name given to onSaved
        // all come from the returned file.
        val path = realImageFile.absolutePath
        val mimeType = MimeTypeHelper.getMimeType(path)
        // The MIME type is looked up from the final extension and is an empty string when it is
        // unknown.
        MediaScannerConnection.scanFile(activity, arrayOf(path), arrayOf(mimeType), null)
        activity.runOnUiThread { listener.onSaved(url, realImageFile.name) }
      }
    } catch (e: Exception) {
      ErrorLogger.logError(e)
      activity.runOnUiThread { listener.onFailed(url, fileName, e.message ?: "") }
    } finally {
      // Runs on every path past the null check, including failures, so the source stream is always
      // closed.
      contentStream.close()
    }
  }
}
