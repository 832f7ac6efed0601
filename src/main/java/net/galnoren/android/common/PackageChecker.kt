/*
 * Checks whether an app package is installed and, if it is not, leads the user to its store
 * listing. checkInstalledOrPrompt returns true only when the package is found. Otherwise it shows
 * a dialog whose OK button opens the market page through InstallPromptListener, or opens the
 * market page directly when the message is null or empty, and it returns false either way.
 */
package net.galnoren.android.common

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.pm.PackageManager
import net.galnoren.android.billing.R

object PackageChecker {
  private const val userAgentFormat = "%s %s(%s)/%s %s/%s(%s)"

  fun isInstalled(context: Context, packageName: String): Boolean {
    try {
      // getPackageInfo throws NameNotFoundException for a missing package. That exception is
      // logged at info level and treated as not installed.
      context.packageManager.getPackageInfo(packageName, PackageManager.GET_META_DATA)
      return true
    } catch (e: PackageManager.NameNotFoundException) {
      SinLogger.info(e.message.toString())
    }
    return false
  }

  fun checkInstalledOrPrompt(context: Context, packageName: String, message: String?): Boolean {
    val installed = isInstalled(context, packageName)
    if (installed) return true
    if (!message.isNullOrEmpty()) {
      AlertDialog.Builder(context)
          .setMessage(message)
          .setNegativeButton(R.string.label_cancel,
              null)
          .setPositiveButton(R.string.label_ok,
              InstallPromptListener(context, packageName))
          .show()
    } else {
      PlayStore.openMarket(context, packageName)
    }
    return false
  }

  /**
   * Ignores which dialog and button fired it, since it is attached only to the positive button.
   */
  class InstallPromptListener(private val context: Context, private val packageName: String) : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) {
      PlayStore.openMarket(context, packageName)
    }
  }
}
