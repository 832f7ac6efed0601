/*
 * Starts the app's media screens: a video player for one URL, and an image viewer that can take a
 * list of URLs. showMediaOptions runs before the player. An animated GIF plays at once; other
 * videos get a dialog listing each URL by its resolution, widest first, and the picked entry goes
 * to playVideo. Every intent keys its extras by MediaExtra names. The image viewer also receives
 * the Twitter credentials loaded by TweetHelper.
 */
package net.galnoren.android.util.media

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.support.v7.app.AlertDialog
import net.galnoren.android.common.SinLogger
import net.galnoren.android.tweecha.activity.VideoPlayerActivity
import net.galnoren.android.tweecha.lite.R
import net.galnoren.android.tweecha2.ImageViewPagerActivity
import net.galnoren.android.tweecha2.edition.EditionUtils
import net.galnoren.android.tweecha2.edition.TweetHelper

/**
 * メディアを起動する
 */
object MediaLauncher {

    /**
     * ビデオを再生する
     *
     * @param activity アクティビティ
     * @param videoUrl ビデオのURL
     * @param mediaType メディアタイプ
     * @param previewImageUrl プレビュー画像のURL (null許容)
     */
    @JvmStatic
    fun playVideo(activity: Activity, videoUrl: String, mediaType: String,
                  previewImageUrl: String? = null) {
        val videoIntent = Intent(activity, VideoPlayerActivity::class.java)
        videoIntent.data = Uri.parse(videoUrl)
        videoIntent.putExtra(MediaExtra.type.name, mediaType)
        // previewImageUrl may be null, and the extra is put anyway, so the player gets a null
        // value under that key.
        videoIntent.putExtra(MediaExtra.preview_image_url.name, previewImageUrl)
        activity.startActivity(videoIntent)
        SinLogger.debug(videoUrl)
    }

    /**
     * 動画を再生するためのオプションを表示する
     *
     * @param activity アクティビティ
     * @param urlArray URL配列
     * @param mediaType メディアタイプ
     * @param previewImageUrl プレビュー画像のURL
     */
    @JvmStatic
    fun showMediaOptions(activity: Activity, urlArray: Array<String>, mediaType: String, previewImageUrl: String) {
        // GIFの場合は選択せずに先頭のURLを再生する
        if (MediaType.animated_gif.name == mediaType) {
            // For a GIF only the first URL is used and no preview image is passed on, so urlArray
            // must hold at least one entry.
            playVideo(activity, urlArray[0], mediaType)
            return
        }
        // 再生する動画をどれにするか選べるようにする
        val chooseVideoBuilder = AlertDialog.Builder(activity)
        // 動画の幅、ラベル、URLのリスト
        val videoSpinnerList = mutableListOf<Triple<Int, String, String>>()
        urlArray.forEach {
            // Looks for a path segment such as /1280x720/. For .../vid/1280x720/a.mp4, group 1 is
            // 1280x720 and group 2 is 1280.
            val urlMatcher = "/(([0-9]+)x[0-9]+)/".toRegex().find(it)
            // A URL without such a segment gets width 0, so it sorts below every sized entry.
            val width = urlMatcher?.groupValues?.get(2)?.toInt() ?: 0
            // Without a size segment, the label falls back to the unspecified-playable string
            // instead of a resolution.
            val sizeLabel = urlMatcher?.groupValues?.get(1) ?: activity.getString(R.string.unspecified_playable)
            val label = activity.getString(R.string.size) + ": " + sizeLabel
            videoSpinnerList.add(Triple(width, label, it))
        }
        // 幅の大きい順に並べる
        if (videoSpinnerList.size > 1) {
            // The comparator compares o2 with o1, which gives descending width, for example 1280,
            // 640, 0. The sort is stable, so equal widths keep their input order.
            videoSpinnerList.sortWith (Comparator<Triple<Int, String, String>> { o1, o2 -> o2.first.compareTo(o1.first) } )
        }
        val videoSpinnerTexts = videoSpinnerList.map { it.second }
        // ダイアログを表示する
        chooseVideoBuilder
                .setTitle(R.string.play_video)
                .setItems(videoSpinnerTexts.toTypedArray()) { _, pos ->
                    if (99999 == videoSpinnerList[pos].first) {
                        // 幅が 99999 の場合はストアのページを開く
                        EditionUtils.openStoreListing(activity)
                    } else {
                        // pos indexes the sorted list, which is also the order of the labels
                        // shown, so the picked label and its URL stay paired.
                        playVideo(activity, videoSpinnerList[pos].third, mediaType, previewImageUrl)
                    }
                }
                .setNegativeButton(net.galnoren.android.billing.R.string.label_cancel, null)
                .show()
    }

    /**
     * 画像ビューアを開く
     *
     * @param activity アクティビティ
     * @param url URL
     * @param urlArray URLの配列
     * @param considerExif EXIF情報を使用
     */
    @JvmStatic
    fun openImageViewer(activity: Activity, url: String, urlArray: Array<String>?, considerExif: Boolean) {
        val intent = Intent(activity, ImageViewPagerActivity::class.java)
        intent.data = Uri.parse(url)
        if (urlArray != null) {
            intent.putExtra(MediaExtra.url_array.name, urlArray)
        }
        // The consumer key and secret and the access token pair returned by loadTwitterInfo are
        // copied into four separate extras.
        val twitter = TweetHelper.loadTwitterInfo(activity)
        intent.putExtra(MediaExtra.consider_exif_params.name, considerExif)
        intent.putExtra(MediaExtra.consumer_key.name, twitter.consumerKey)
        intent.putExtra(MediaExtra.consumer_secret.name, twitter.consumerSecret)
        intent.putExtra(MediaExtra.access_token.name, twitter.accessToken.token)
        intent.putExtra(MediaExtra.access_token_secret.name, twitter.accessToken.tokenSecret)
        activity.startActivity(intent)
    }

    /**
     * Another name for openImageViewer that takes the same arguments.
     */
    @JvmStatic
    fun open(activity: Activity, url: String, urlArray: Array<String>?, considerExif: Boolean) = openImageViewer(activity, url, urlArray, considerExif)

    /**
     * Compared by name with the mediaType string. Only animated_gif changes the flow in
     * showMediaOptions.
     */
    enum class MediaType {
        photo,
        video,
        animated_gif
    }

    /**
     * The constant names are used as intent extra keys, so renaming one changes the key written
     * into the intent.
     */
    enum class MediaExtra {
        type,
        url,
        url_array,
        size,
        consider_exif_params,
        image_res_id,
        image_res_id_array,
        preview_image_url,
        consumer_key,
        consumer_secret,
        access_token,
        access_token_secret
    }
}
