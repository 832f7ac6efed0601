package net.galnoren.android.common

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri

object PlayStore {

  private var marketPrefix = "market://details?id="

  private const val playStoreUrlPrefix = "https://play.google.com/store/apps/details?id="
  private const val betaTestingUrl = "https://play.google.com/apps/testing/"

  fun createViewIntent(url: String): Intent {
    return Intent(Intent.ACTION_VIEW, Uri.parse(url))
  }

  fun launchApp(activity: Activity, packageName: String, requestCode: Int = -1) {
    // The method does nothing when the package has no launch intent, for example when it is not
    // installed.
    val intent = activity.packageManager.getLaunchIntentForPackage(packageName) ?: return
    activity.startActivityForResult(intent, requestCode)
  }

  fun openUrl(context: Context, url: String) {
    // startActivity throws ActivityNotFoundException when no app handles the URL.
    context.startActivity(createViewIntent(url))
  }

  fun getMarketUrl(packageName: String): String {
    return marketPrefix + packageName
  }

  fun openMarket(context: Context, packageName: String) {
    openUrl(context, getMarketUrl(packageName))
  }
}
