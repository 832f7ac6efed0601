/*
 * Copies a string to the system clipboard as one plain-text clip, logging the text at debug level
 * first.
 */
package net.galnoren.android.common

import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context

object ClipboardHelper {
  @JvmStatic
  fun copyToClipboard(context: Context, text: String) {
    SinLogger.debug("coping text: $text")

    val item = ClipData.Item(text)
    val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    // The clip has one item labelled "text_data" with the plain-text MIME type, and assigning
    // primaryClip replaces whatever the clipboard held.
    val cd = ClipData(ClipDescription("text_data", arrayOf(ClipDescription.MIMETYPE_TEXT_PLAIN)), item)
    cm.primaryClip = cd
  }
}
