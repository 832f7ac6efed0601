/*
 * Shows an alert with the caller's title and message and two actions. The positive button hands
 * off to ServiceUrls.openCommunity and the negative to AppUtils.openOwnPlayStore, both with the
 * same context, and the dialog closes after either tap.
 */
package net.galnoren.android.tweecha2

import android.content.Context
import android.support.v7.app.AlertDialog
import net.galnoren.android.common.AppUtils
import net.galnoren.android.common.ServiceUrls
import net.galnoren.android.tweecha.lite.R

object FeedbackDialog {

    @JvmStatic
    fun showFeedbackDialog(context: Context, title: String, message: String) {
        AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.submit_feedback, { dialog, which ->
                    ServiceUrls.openCommunity(context)
                })
                .setNegativeButton(R.string.support_us, { dialog, which ->
                    AppUtils.openOwnPlayStore(context)
                })
                .show()
    }
}
