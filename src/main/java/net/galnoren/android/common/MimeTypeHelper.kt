/*
 * Maps a path to its extension and MIME type via MimeTypeMap, returning an empty string when
 * either is unknown.
 */
package net.galnoren.android.common

import android.webkit.MimeTypeMap

object MimeTypeHelper {
  fun getFileExtension(url: String) = MimeTypeMap.getFileExtensionFromUrl(url) ?: ""

  fun getMimeType(url: String): String {
    val ext = getFileExtension(url)
    val mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext)
    return mime ?: ""
  }
}
