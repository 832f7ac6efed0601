/*
 * Opens a URL in a Custom Tab, except twitter.com and twimg.com links, which go through
 * AppUtils.openUrlWithChooser.
 */
package net.galnoren.android.common

import android.content.Context
import android.net.Uri
import android.support.customtabs.CustomTabsIntent

object LinkOpener {
  @JvmStatic
  fun openLink(context: Context, urlString: String) {
    when {
      // This branch must come first because status.twitter.com URLs also contain "twitter.com".
      urlString.contains("status.twitter.com") -> CustomTabsIntent.Builder().build().launchUrl(context, Uri.parse(urlString))
      urlString.contains("twitter.com") || urlString.contains("twimg.com") -> AppUtils.openUrlWithChooser(context, urlString)
      else -> CustomTabsIntent.Builder().build().launchUrl(context, Uri.parse(urlString))
    }
  }
}
