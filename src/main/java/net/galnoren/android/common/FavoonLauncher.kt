/*
 * Opens the app whose package is held in favoonPackage, either by launching it or by sending it a
 * tweet URL as plain text. Both paths first check that it is installed, and if it is not, they
 * prompt for installation and stop.
 */
package net.galnoren.android.common

import android.app.Activity
import android.content.Context
import android.content.Intent
import net.galnoren.android.tweecha.lite.R

object FavoonLauncher {
  private var favoonPackage = "info.kitproject.favoon.android"

  fun isFavoonInstalled(context: Context): Boolean {
    return PackageChecker.checkInstalledOrPrompt(context, favoonPackage, context.getString(R.string.weve_implemented_categorizable_bookmarks))
  }

  @JvmStatic
  fun openFavoon(activity: Activity) {
    if (!isFavoonInstalled(activity)) return
    PlayStore.launchApp(activity, favoonPackage)
  }

  @JvmStatic
  fun shareUrl(activity: Activity, tweetUrl: String) {
    if (!isFavoonInstalled(activity)) return

    val intent = Intent()
    intent.`package` = favoonPackage
    intent.action = Intent.ACTION_SEND
    intent.type = "text/plain"
    intent.putExtra(Intent.EXTRA_TEXT, tweetUrl)
    // A negative request code means no result is delivered back, so this behaves like a plain
    // startActivity aimed only at that package.
    activity.startActivityForResult(intent, -1)
  }
}
