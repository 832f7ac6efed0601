package net.galnoren.android.common

import android.content.Context
import com.nostra13.universalimageloader.core.download.BaseImageDownloader
import java.io.IOException
import java.net.HttpURLConnection

/**
 * A subclass of [BaseImageDownloader] which copies the entries of the extra map
 * into the request headers of ton.twitter.com requests.
 */
class HeaderImageDownloader(context: Context) : BaseImageDownloader(context) {

  @Throws(IOException::class)
  override fun createConnection(imageUri: String?, extra: Any?): HttpURLConnection {
    val connection = super.createConnection(imageUri, extra)
    (extra as? Map<*, *>)?.apply {
      // Headers are added only for URLs containing "ton.twitter.com", so other hosts never receive
      // these map entries.
      if (imageUri != null && imageUri.contains("ton.twitter.com")) {
        this.entries.forEach {
          // Every key and value must be a String. Any other type throws ClassCastException.
          connection.setRequestProperty(it.key as String, it.value as String)
        }
      }
    }
    return connection
  }
}
