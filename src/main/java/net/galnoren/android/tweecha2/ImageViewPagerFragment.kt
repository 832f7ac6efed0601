/*
 * Shows a swipeable pager of images, taken either from app drawable resources or from remote URLs
 * along with the credentials needed to fetch them. A factory method packs the inputs into the
 * arguments Bundle under AppInfo.IntentExtra names, and onViewCreated reads them back and picks a
 * mode. showImages or showUrls then builds one ImageViewFragment per entry, hands the list to the
 * adapter made in onCreate, and opens the pager on the chosen entry.
 */
package net.galnoren.android.tweecha2

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import net.galnoren.android.tweecha.lite.R

class ImageViewPagerFragment : Fragment() {

    /**
     * Created in onCreate only when the fragment is attached to an activity; if it stays null, the
     * pager gets no adapter and shows nothing.
     */
    private var pagerAdapter: FragmentListPagerAdapter? = null

    companion object FragmentFactory {
        /**
         * The keys written here must match those read in onViewCreated; url may be null, and then
         * showUrls later displays nothing.
         */
        fun newUrlInstance(url: String?, urlArray: Array<String>?, considerExifParams: Boolean, consumer_key: String, consumer_secret: String, access_token: String, access_token_secret: String): ImageViewPagerFragment {

            val fragment = ImageViewPagerFragment()
            val args = Bundle()
            args.putString(AppInfo.IntentExtra.url.name, url)
            args.putStringArray(AppInfo.IntentExtra.url_array.name, urlArray)
            args.putBoolean(AppInfo.IntentExtra.consider_exif_params.name, considerExifParams)
            args.putString(AppInfo.IntentExtra.consumer_key.name, consumer_key)
            args.putString(AppInfo.IntentExtra.consumer_secret.name, consumer_secret)
            args.putString(AppInfo.IntentExtra.access_token.name, access_token)
            args.putString(AppInfo.IntentExtra.access_token_secret.name, access_token_secret)
            fragment.arguments = args

            return fragment
        }

        fun newImageInstance(imageResId: Int, imageResIdArray: IntArray): ImageViewPagerFragment {
            val fragment = ImageViewPagerFragment()
            val args = Bundle()
            args.putInt(AppInfo.IntentExtra.image_res_id.name, imageResId)
            args.putIntArray(AppInfo.IntentExtra.image_res_id_array.name, imageResIdArray)
            fragment.arguments = args

            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity?.supportFragmentManager?.let {
            pagerAdapter = FragmentListPagerAdapter(it, 99, 99)
        }

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_image_view_pager, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A missing or zero resource id falls to the URL branch; e.g. newImageInstance(0, ...)
        // stores no url, so showUrls returns at once and the pager stays empty. This throws if no
        // arguments were set, so the fragment must come from a factory method.
        if (arguments!!.getInt(AppInfo.IntentExtra.image_res_id.name, 0) > 0) {

            val imageResId = arguments!!.getInt(AppInfo.IntentExtra.image_res_id.name)
            val imageResIdArray: IntArray = arguments!!.getIntArray(AppInfo.IntentExtra.image_res_id_array.name)

            showImages(imageResId, imageResIdArray)
        } else {
            val url = arguments!!.getString(AppInfo.IntentExtra.url.name)
            val urlArray = arguments!!.getStringArray(AppInfo.IntentExtra.url_array.name)
            val considerExifParams = arguments!!.getBoolean(AppInfo.IntentExtra.consider_exif_params.name)
            val consumerKey: String = arguments!!.getString(AppInfo.IntentExtra.consumer_key.name)
            val consumerSecret: String = arguments!!.getString(AppInfo.IntentExtra.consumer_secret.name)
            val accessToken: String = arguments!!.getString(AppInfo.IntentExtra.access_token.name)
            val accessTokenSecret: String = arguments!!.getString(AppInfo.IntentExtra.access_token_secret.name)

            showUrls(url, urlArray, considerExifParams, consumerKey, consumerSecret, accessToken, accessTokenSecret)
        }
    }

    /**
     * Needs the inflated view, so call it only after onCreateView, as onViewCreated does. Titles
     * are one-based page counters, e.g. the second of three images gets "2/3".
     */
    fun showImages(imageResId: Int, imageResIdArray: IntArray) {

        val fragmentList = ArrayList<Fragment?>()
        val photoViewPager = view!!.findViewById<PhotoViewPager>(R.id.photoViewPager)
        var currentIndex = 0

        imageResIdArray.forEachIndexed { i, res ->
            val title = "${(i + 1).toString()}/${imageResIdArray.size}"
            fragmentList.add(ImageViewFragment.newResourceInstance(title, res))
            if (imageResId == res) {
                // If imageResId appears more than once, the last match wins; if it is absent, the
                // pager opens on the first page.
                currentIndex = i
            }
        }
        pagerAdapter?.setFragments(fragmentList)

        photoViewPager.offscreenPageLimit = 3
        photoViewPager.adapter = pagerAdapter
        // Set after the adapter is attached, so the index points into pages the pager already has.
        photoViewPager.currentItem = currentIndex
    }

    fun showUrls(url: String?, urlArray: Array<String>?, considerExifParams: Boolean, consumer_key: String, consumer_secret: String, access_token: String, access_token_secret: String) {

        // With no url there is nothing to select or show, so the pager is left untouched.
        if (url == null) return

        // A missing or empty list falls back to the single url, e.g. url "a" with no array gives
        // one page titled "1/1".
        val tmpUrlArray: Array<String> = if (urlArray == null || urlArray.isEmpty()) arrayOf(url) else urlArray
        val fragmentList = ArrayList<Fragment?>()
        val photoViewPager = view!!.findViewById<PhotoViewPager>(R.id.photoViewPager)
        var currentIndex = 0

        tmpUrlArray.forEachIndexed { i, tmpUrl ->
            val title = "${(i + 1).toString()}/${tmpUrlArray.size}"
            fragmentList.add(ImageViewFragment.newUrlInstance(title, tmpUrl, considerExifParams, consumer_key, consumer_secret, access_token, access_token_secret))

            // Matching is by string equality; a url not in the array leaves the pager on the first
            // page, and duplicates select the last.
            if (url == tmpUrl) {
                currentIndex = i
            }
        }
        pagerAdapter?.setFragments(fragmentList)

        photoViewPager.offscreenPageLimit = 3
        photoViewPager.adapter = pagerAdapter
        photoViewPager.currentItem = currentIndex
    }

}
