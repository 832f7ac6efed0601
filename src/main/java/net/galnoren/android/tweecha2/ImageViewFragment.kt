/*
 * Shows one image in a zoomable PhotoView, either from a drawable resource or from a remote URL
 * loaded with Universal Image Loader. For URLs, the request options come from TwitterAuthUtils,
 * built from OAuth credentials stored in the arguments. The companion factories fill the argument
 * Bundle, and onViewCreated reads it back and picks the local or remote path depending on whether
 * image_res_id is positive. On the remote path, a footer download tap goes through
 * requestDownloadPermission, then downloadImage, then saveImage. The downloading flag drops repeat
 * taps until onFailed or onSaved clears it. The setup methods use view!!, so they must run only
 * once the view exists, as onViewCreated ensures.
 */
package net.galnoren.android.tweecha2

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.assist.FailReason
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener
import uk.co.senab.photoview.PhotoView
import uk.co.senab.photoview.PhotoViewAttacher
import net.galnoren.android.common.DialogUtils
import net.galnoren.android.common.ImageLoaderHelper
import net.galnoren.android.common.PrefUtils
import net.galnoren.android.common.SinLogger
import net.galnoren.android.tweecha.lite.R
import net.galnoren.android.tweecha2.edition.AppPreferences
import net.galnoren.android.tweecha2.edition.EditionUtils

class ImageViewFragment : Fragment() {

    /**
     * Set only on the URL path and passed to saveImage; it stays null for resource instances,
     * whose download button is hidden.
     */
    private var imageUrl : String? = null
    /**
     * Called from the download listener callbacks to release the guard once a save finishes or
     * fails.
     */
    fun setDownloading(bool: Boolean) {
        downloading = bool
    }

    /**
     * True while a save is in progress; saveImage returns at once while this is set.
     */
    private var downloading = false


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView( inflater: LayoutInflater,  container: ViewGroup?, savedInstanceState: Bundle?) : View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_image_view, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Null for fragments built by newResourceInstance, because that factory never stores a
        // url.
        val url = arguments!!.getString(AppInfo.IntentExtra.url.name)
        // The default 0 selects the URL branch. For example, newResourceInstance with a drawable
        // ID stores a positive value, so the footer is set up without a url and the download
        // button is hidden.
        val imageResId = arguments!!.getInt(AppInfo.IntentExtra.image_res_id.name, 0)
        setupHeader()
        if (imageResId > 0) {
            setupFooter()
            showLocalImage(imageResId)
        } else {
            imageUrl = url
            setupFooter(url)
            loadImage(url)
        }
    }


    fun setupHeaderBackButton() {
        // The back arrow finishes the host activity, which closes the whole viewer rather than
        // just this page.
        view!!.findViewById<ImageView>(Resources2.ViewIds.headerLeftImageView).setImageResource(R.mipmap.less_than_filled_100)
        view!!.findViewById<ImageView>(Resources2.ViewIds.headerLeftImageView).setOnClickListener {
            activity?.finish()
        }
    }

    fun setupHeader() {
        setupHeaderBackButton()
        // The header parts sit inside the included header layout, so each is looked up through
        // headerInclude; the title comes from the title argument.
        view!!.findViewById<View>(Resources2.ViewIds.headerInclude).findViewById<TextView>(Resources2.ViewIds.headerTitleTextView).text = arguments!!.getString(AppInfo.IntentExtra.title.name)
        view!!.findViewById<View>(Resources2.ViewIds.headerInclude).findViewById<ImageView>(Resources2.ViewIds.headerIconImageView).setImageResource(R.mipmap.stack_of_photos_filled_100)
        // Clears any icon the shared header layout may show on the right.
        view!!.findViewById<View>(Resources2.ViewIds.headerInclude).findViewById<ImageView>(Resources2.ViewIds.headerRightImageView).setImageDrawable(null)
    }

    fun requestDownloadPermission() {
        // Returns without requesting anything if the fragment is no longer attached.
        val activity : Activity = activity ?: return

        // The download continues only through onPermissionGranted; no other outcome is handled in
        // this callback.
        PermissionUtils.requestPermission(
            activity,
            PermissionUtils.PermissionType.write_external_storage,
            AppInfo.RequestCode.download_permission.code,
            object : PermissionUtils.PermissionCallback {
                override fun onPermissionGranted() {
                    downloadImage()
                }
            }
        )
    }

    fun downloadImage() {
        // Requires the host to be an ImageViewPagerActivity; the cast throws for any other
        // activity.
        val activity = activity as ImageViewPagerActivity
        val isShuffle : Boolean = activity.isShuffled

        // Both branches save the image
        if (EditionUtils.isPrimePackage(activity) || isShuffle) {
            saveImage()
        } else {
            saveImage()
        }
    }

    fun setupFooter(url : String? = null) {
        // A feature flag picks which of the two close buttons is visible and hides the other; both
        // finish the activity. For example, flag true hides close_image_view and shows
        // close_image_view2.
        val flipImageViewerButtons : Boolean =
            PrefUtils.getBoolean(context, AppPreferences.FeatureFlag.flip_image_viewer_buttons.name, false)
        if (flipImageViewerButtons) {
            view!!.findViewById<LinearLayout>(Resources2.ViewIds.footer_buttons_layout).findViewById<ImageView>(
                Resources2.ViewIds.close_image_view).visibility = View.GONE
            val shownCloseButton = view!!.findViewById<LinearLayout>(Resources2.ViewIds.footer_buttons_layout).findViewById<ImageView>(
                Resources2.ViewIds.close_image_view2)
            shownCloseButton.visibility = View.VISIBLE
            shownCloseButton.setOnClickListener { activity?.finish() }
        } else {
            view!!.findViewById<LinearLayout>(Resources2.ViewIds.footer_buttons_layout).findViewById<ImageView>(
                Resources2.ViewIds.close_image_view2).visibility = View.GONE
            val shownCloseButton = view!!.findViewById<LinearLayout>(Resources2.ViewIds.footer_buttons_layout).findViewById<ImageView>(
                Resources2.ViewIds.close_image_view)
            shownCloseButton.visibility = View.VISIBLE
            shownCloseButton.setOnClickListener { activity?.finish() }
        }
        // INVISIBLE hides the download button but keeps its space, so the footer layout does not
        // shift for resource images.
        if (url != null) {
            view!!.findViewById<RelativeLayout>(Resources2.ViewIds.footer_layout).findViewById<ImageView>(
                Resources2.ViewIds.download_image_view).setOnClickListener {
                requestDownloadPermission()
            }
        } else {
            view!!.findViewById<RelativeLayout>(Resources2.ViewIds.footer_layout).findViewById<ImageView>(
                Resources2.ViewIds.download_image_view).visibility = View.INVISIBLE
        }
    }

    fun saveImage() {
        // ignore requests while a download is running
        if (downloading) {
            return
        }
        // Set before the download starts, so a second tap while one is running returns at the
        // check above.
        downloading = true

        val fragmentActivity: FragmentActivity = getActivity() ?: return

        // The options can be null when createImageLoader finds no context.
        ImageLoaderHelper.downloadImage(
            fragmentActivity,
            imageUrl,
            AppInfo.appName,
            createImageLoader(),
            object : ImageLoaderHelper.DownloadListener {

                override fun onStart(imageUrl: String) {
                    DialogUtils.showToast(activity, activity?.getString(R.string.downloading))
                }

                override fun onFailed(imageUrl: String, fileName: String, message: String) {
                    DialogUtils.showToast(activity, message)
                    SinLogger.debug("Image save failed. imageUrl: " + imageUrl + ", fileName: " + fileName + ", message: " + message)
                    // Cleared on failure too, so the user can tap download again to retry.
                    setDownloading(false)
                }

                override fun onSaved(imageUrl: String, fileName: String) {
                    DialogUtils.showToast(activity, activity?.getString(R.string.saved, fileName))
                    SinLogger.debug("Image save complete. imageUrl: " + imageUrl + ", fileName: " + fileName)
                    // Releases the guard so the same image can be saved again.
                    setDownloading(false)
                }
            }
        )
    }

    /**
     * Returns null when the fragment has no context. The credential locals are declared as
     * non-null String, so reading them fails at runtime if a key is missing; this method is
     * therefore valid only for fragments created by newUrlInstance.
     */
    fun createImageLoader(): DisplayImageOptions? {
        val context : Context = context ?: return null
        // Reads the URL again from the arguments and passes it to buildOptionsWithHeader along
        // with the four credential strings.
        val url : String = arguments!!.getString(AppInfo.IntentExtra.url.name)
        val considerExifParams = arguments!!.getBoolean(AppInfo.IntentExtra.consider_exif_params.name)
        val consumerKey : String = arguments!!.getString(AppInfo.IntentExtra.consumer_key.name)
        val consumerSecret : String = arguments!!.getString(AppInfo.IntentExtra.consumer_secret.name)
        val accessToken : String = arguments!!.getString(AppInfo.IntentExtra.access_token.name)
        val accessTokenSecret : String = arguments!!.getString(AppInfo.IntentExtra.access_token_secret.name)
        return TwitterAuthUtils.buildOptionsWithHeader(
            context,
            url,
            considerExifParams,
            consumerKey,
            consumerSecret,
            accessToken,
            accessTokenSecret
        )
    }

    /**
     * The same options object used for display is rebuilt in saveImage, so both requests carry the
     * same authorization header setup.
     */
    fun loadImage(url: String?) {

        ImageLoaderHelper.displayImage(
            url,
            view!!.findViewById<PhotoView>(Resources2.ViewIds.imageView)!!,
            createImageLoader(),
            object : ImageLoadingListener {
                override fun onLoadingStarted(imageUri: String?, view: View?) {
                    // Load callbacks can arrive after the view is destroyed. getView()!! would
                    // throw then, so each callback returns early.
                    if (this@ImageViewFragment.view == null) return
                    getView()!!.findViewById<ProgressBar>(Resources2.ViewIds.progressBar).visibility =
                        View.VISIBLE
                    getView()!!.findViewById<TextView>(Resources2.ViewIds.progressTextView).text =
                        getString(R.string.loading)
                }

                override fun onLoadingFailed(imageUri: String?, view: View?, failReason: FailReason?) {
                    if (this@ImageViewFragment.view == null) return
                    getView()!!.findViewById<ProgressBar>(Resources2.ViewIds.progressBar).visibility =
                        View.GONE
                    // Shows the underlying exception's message, which may be null and leave the
                    // text empty.
                    getView()!!.findViewById<TextView>(Resources2.ViewIds.progressTextView).text =
                        failReason?.cause?.message
                    // Only the URI is logged here; the failure text goes to the on-screen label
                    // above.
                    SinLogger.debug("imageUri: " + imageUri)
                }

                override fun onLoadingCancelled(imageUri: String?, view: View?) {
                    if (this@ImageViewFragment.view == null) return
                    getView()!!.findViewById<ProgressBar>(Resources2.ViewIds.progressBar).visibility =
                        View.GONE
                    getView()!!.findViewById<TextView>(Resources2.ViewIds.progressTextView).text =
                        "Canceled."
                    SinLogger.debug("imageUri: " + imageUri)
                }

                override fun onLoadingComplete(imageUri: String?, view: View?, loadedImage: Bitmap?) {
                    if (this@ImageViewFragment.view == null) return
                    // Hides the whole progress container, both the bar and its text, rather than
                    // only the ProgressBar as the failure paths do.
                    getView()!!.findViewById<RelativeLayout>(Resources2.ViewIds.progressRelativeLayout).visibility = View.GONE
                    // Attaches a PhotoViewAttacher to the image view and calls update, so
                    // pinch-zoom and pan work on the bitmap that was just set.
                    PhotoViewAttacher(getView()!!.findViewById<PhotoView>(Resources2.ViewIds.imageView)).update()
                    SinLogger.debug("imageUri: " + imageUri)
                }

            }
        )
    }

    fun showLocalImage(imageResId: Int) {
        // The image is set directly, with no loader or callbacks, so the progress container is
        // hidden right away below.
        view!!.findViewById<PhotoView>(Resources2.ViewIds.imageView).setImageResource(imageResId)
        // Makes the PhotoView visible explicitly on this local path.
        view!!.findViewById<PhotoView>(Resources2.ViewIds.imageView).visibility = View.VISIBLE
        view!!.findViewById<RelativeLayout>(Resources2.ViewIds.progressRelativeLayout).visibility = View.GONE
    }



    //------------------------------
    //
    //
    //  Lifecycle
    //
    //
    //------------------------------

    override fun onDestroyView() {
        // Nothing else is released here; the load callbacks protect themselves by checking for a
        // null view.
        super.onDestroyView()
    }

    companion object Factory {

        /**
         * Keys are the IntentExtra names that onViewCreated and createImageLoader read. Storing
         * the values in arguments rather than fields lets them survive fragment recreation.
         */
        fun newUrlInstance(
            title: String,
            urlStr: String,
            considerExifParams: Boolean,
            consumer_key: String,
            consumer_secret: String,
            access_token: String,
            access_token_secret: String
        ): ImageViewFragment {
            // The local is named textViewFragment but holds this image fragment.
            val textViewFragment = ImageViewFragment()
            val args = Bundle()
            args.putString(AppInfo.IntentExtra.title.name, title)
            args.putString(AppInfo.IntentExtra.url.name, urlStr)
            args.putBoolean(AppInfo.IntentExtra.consider_exif_params.name, considerExifParams)
            args.putString(AppInfo.IntentExtra.consumer_key.name, consumer_key)
            args.putString(AppInfo.IntentExtra.consumer_secret.name, consumer_secret)
            args.putString(AppInfo.IntentExtra.access_token.name, access_token)
            args.putString(AppInfo.IntentExtra.access_token_secret.name, access_token_secret)
            // Arguments must be set before the fragment is attached, which these factories do
            // right after construction.
            textViewFragment.arguments = args
            return textViewFragment
        }

        /**
         * Stores only the title and the drawable ID, with no url or credentials, so onViewCreated
         * takes the local-image branch.
         */
        fun newResourceInstance(
            title: String,
            imageResId: Int
        ): ImageViewFragment {
            val textViewFragment = ImageViewFragment()
            val args = Bundle()
            args.putString(AppInfo.IntentExtra.title.name, title)
            // A positive ID here is what sends onViewCreated to showLocalImage and hides the
            // download button.
            args.putInt(AppInfo.IntentExtra.image_res_id.name, imageResId)
            textViewFragment.arguments = args
            return textViewFragment
        }

    }
}
