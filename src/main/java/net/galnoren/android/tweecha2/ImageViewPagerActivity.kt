/*
 * Hosts a single ImageViewPagerFragment that shows either bundled image resources or URLs taken
 * from the launching intent, together with a banner ad outside the prime edition. onCreate calls
 * TweetHelper.initActivity before super.onCreate, then sets the layout and runs initViews: the
 * secure-screen setting, the fragment, then the ad banner. The ad view is paused and resumed along
 * with the activity, behind the same prime check. A storage permission result for downloads is
 * passed on to the visible page when it is an ImageViewFragment.
 */
package net.galnoren.android.tweecha2

import android.content.pm.PackageManager
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.RelativeLayout
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import net.galnoren.android.common.AppUtils
import net.galnoren.android.common.DialogUtils
import net.galnoren.android.common.SinLogger
import net.galnoren.android.util.media.MediaLauncher
import net.galnoren.android.tweecha.lite.R
import net.galnoren.android.tweecha2.edition.AppPreferences
import net.galnoren.android.tweecha2.edition.EditionUtils
import net.galnoren.android.tweecha2.edition.TweetHelper
import java.util.Random

class ImageViewPagerActivity : AppCompatActivity() {
    /**
     * Drawn randomly once per activity instance, so it can differ after the activity is recreated.
     */
    val isShuffled = Random().nextBoolean()

    override fun onCreate(savedInstanceState: Bundle?) {

        TweetHelper.initActivity(this)

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image_view_pager)

        initViews()
    }

    fun initViews() {
        AppUtils.setSecureScreen(this, AppPreferences.isForceGpuRendering(this))

        showImageFragment()

        updateAdBanner()
    }

    /**
     * The listener makes the AdView visible once an ad arrives. On failure, the view keeps the
     * visibility the layout gave it.
     */
    fun loadAdBanner(adView: AdView) {
        adView.adListener = BannerAdListener(adView)

        adView.loadAd(AdRequest.Builder().build())

        SinLogger.debug("loadAd finished.")
    }

    internal class BannerAdListener(private val adView: AdView) : AdListener() {
        override fun onAdLoaded() {
            SinLogger.debug("Ad finished loading.")
            adView.visibility = View.VISIBLE
        }

        override fun onAdFailedToLoad(errorCode: Int) {
            super.onAdFailedToLoad(errorCode)
        }
    }

    /**
     * In the prime edition the whole container is hidden and the AdView is never requested.
     * onResume and onPause repeat this check, so they only touch the AdView when an ad was
     * requested.
     */
    fun updateAdBanner() {
        if (EditionUtils.isPrimePackage(this)) {
            val adsBannerContainer = findViewById<RelativeLayout>(R.id.ads_banner_container)
            adsBannerContainer.visibility = View.GONE
        } else {
            val adsBannerContainer = findViewById<RelativeLayout>(R.id.ads_banner_container)
            adsBannerContainer.visibility = View.VISIBLE

            val adView = findViewById(R.id.admob_banner_ad_view) as AdView
            loadAdBanner(adView)
        }
    }

    fun showImageFragment() {
        val fragmentManager = supportFragmentManager
        // When the container already holds a fragment, nothing is added, so a recreated activity
        // does not stack a second pager. This covers the case where the fragment manager has
        // restored the fragment.
        if (fragmentManager.findFragmentById(R.id.mainRelativeLayout) != null) return
        val fragmentTransaction = fragmentManager.beginTransaction()

        // A positive resource id selects bundled-image mode. The default of 0, used when the extra
        // is absent, selects URL mode, with the intent data as the URL and the array, exif flag,
        // key and token extras passed along; each of these is null or false when missing.
        val imageResId = intent.getIntExtra(MediaLauncher.MediaExtra.image_res_id.name, 0)
        if (0 < imageResId) {
            fragmentTransaction.add(R.id.mainRelativeLayout, ImageViewPagerFragment.newImageInstance(
                    imageResId, intent.getIntArrayExtra(MediaLauncher.MediaExtra.image_res_id_array.name)))
        } else {
            fragmentTransaction.add(R.id.mainRelativeLayout, ImageViewPagerFragment.newUrlInstance(
                    intent.data?.toString(),
                    intent.getStringArrayExtra(MediaLauncher.MediaExtra.url_array.name),
                    intent.getBooleanExtra(MediaLauncher.MediaExtra.consider_exif_params.name, false),
                    intent.getStringExtra(MediaLauncher.MediaExtra.consumer_key.name),
                    intent.getStringExtra(MediaLauncher.MediaExtra.consumer_secret.name),
                    intent.getStringExtra(MediaLauncher.MediaExtra.access_token.name),
                    intent.getStringExtra(MediaLauncher.MediaExtra.access_token_secret.name)))
        }

        fragmentTransaction.commit()
    }

    /**
     * Only the download permission code is handled. A grant calls downloadImage on the visible
     * page when it is an ImageViewFragment. An empty result array, which Android delivers when the
     * request is cancelled, is treated as a denial.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (AppInfo.RequestCode.download_permission.code == requestCode) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                val currentFragment = getCurrentFragment()
                if (currentFragment is ImageViewFragment) {
                    currentFragment.downloadImage()
                }
            } else {
                // Permission Denied
                DialogUtils.showToast(this, getString(R.string.grant_permission_required_for_read_external_storage))
            }
        }
    }


    /**
     * Returns the pager's visible page, or null when it has none; the caller checks the type.
     */
    fun getCurrentFragment(): android.support.v4.app.Fragment? {
        val fragmentManager = supportFragmentManager
        // Picks the first fragment whose id is the pager's and whose userVisibleHint is true.
        // FragmentStatePagerAdapter sets that hint to true only on the current page.
        return fragmentManager.fragments.firstOrNull { it.id == R.id.photoViewPager && it.userVisibleHint }
    }

    /**
     * Uses the same prime check as updateAdBanner, so the AdView is resumed only when an ad was
     * requested.
     */
    override fun onResume() {
        super.onResume()

        if (!EditionUtils.isPrimePackage(this)) {
            val adView = findViewById(R.id.admob_banner_ad_view) as AdView
            adView.resume()
        }
    }

    override fun onPause() {
        super.onPause()

        if (!EditionUtils.isPrimePackage(this)) {
            val adView = findViewById(R.id.admob_banner_ad_view) as AdView
            adView.pause()
        }
    }
}
