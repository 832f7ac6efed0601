/*
 * Hides the banner container for the prime package; otherwise it shows the container and starts an
 * ad request on the given AdView. BannerAdListener makes the AdView visible only after an ad
 * loads, and a failed load leaves its visibility as the layout set it.
 */
package net.galnoren.android.tweecha2

import android.content.Context
import android.view.View
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import net.galnoren.android.common.SinLogger
import net.galnoren.android.tweecha2.edition.EditionUtils

object AdBanner {

    @JvmStatic
    fun setupBanner(context: Context, ads_banner_container: View, adView: AdView) {
        if (EditionUtils.isPrimePackage(context)) {
            ads_banner_container.visibility = View.GONE
        } else {
            ads_banner_container.visibility = View.VISIBLE
            loadBanner(adView)
        }
    }

    fun loadBanner(adView: AdView) {
        // The listener is attached before loadAd, so the loaded callback cannot fire before it is
        // registered.
        adView.adListener = BannerAdListener(adView)

        adView.loadAd(AdRequest.Builder().build())

        SinLogger.debug("loadAd finished.")
    }

    internal class BannerAdListener(private val adView: AdView) : AdListener() {
        override fun onAdLoaded() {
            SinLogger.info("Ad finished loading.")
            adView.visibility = View.VISIBLE
        }

        override fun onAdFailedToLoad(errorCode: Int) {
            super.onAdFailedToLoad(errorCode)
        }
    }
}
