package net.galnoren.android.common

import android.content.Context
import com.c.a.b.d.a_2
import java.io.IOException
import java.net.HttpURLConnection

/**
 * A subclass of [a_2] which copies the entries of the extra map
 * into the request headers of ton.twitter.com requests.
 */
class HeaderImageDownloader(context: Context) : a_2(context) {

  @Throws(IOException::class)
  override fun c(imageUri: String?, extra: Any?): HttpURLConnection {
    val connection = super.c(imageUri, extra)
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
