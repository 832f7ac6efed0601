/*
 * Plays the video named by the launching intent's data URI in a full-screen activity. On Jelly
 * Bean and later it uses ExoPlayer, and on older devices it uses a VideoView driven by a
 * customised MediaController. onCreate reads the URI, the media type and an optional preview image
 * URL, starts loading the preview as the player artwork, and hands off to one of the two play
 * methods. An animated_gif media type makes either path loop. The ExoPlayer instance and a failure
 * flag live in fields so that onDestroy can release the player and decide whether to show an
 * interstitial ad.
 */
package net.galnoren.android.tweecha.activity

import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.MediaController
import android.widget.VideoView
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.TrackSelectionArray
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.gms.ads.InterstitialAd
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.assist.FailReason
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener
import net.galnoren.android.common.AppUtils
import net.galnoren.android.common.DialogUtils
import net.galnoren.android.common.PrefUtils
import net.galnoren.android.common.SinLogger
import net.galnoren.android.util.media.MediaLauncher
import net.galnoren.android.tweecha.lite.R
import net.galnoren.android.tweecha2.edition.AppPreferences

class VideoPlayerActivity : AppCompatActivity() {

    /**
     * Read only in onDestroy, where it is shown if it is non-null, has loaded, and playback did
     * not fail.
     */
    private var interstitialAd: InterstitialAd? = null
    /**
     * Set by playWithExoPlayer and released in onDestroy. It stays null on the VideoView path, so
     * the ?. call skips release there.
     */
    private var player: SimpleExoPlayer? = null
    /**
     * Set by the ExoPlayer error callback and checked in onDestroy to suppress the interstitial
     * ad.
     */
    private var playbackFailed = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_video_player)

        // フルスクリーン
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)

        AppUtils.setSecureScreen(this, AppPreferences.isForceGpuRendering(this))

        // 自動回転に従うか設定する
        val autoRotate = PrefUtils.getBoolean(this, AppPreferences.FeatureFlag.auto_rotate_video.name, true)
        // The flag defaults to true when it has never been stored, so rotation follows the full
        // sensor unless the user turned it off. When it is false, requestedOrientation is left
        // unchanged.
        if (autoRotate) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
        }

        // 再生する動画URL取得
        val mediaUri = intent.data
        val mediaType = intent.getStringExtra(MediaLauncher.MediaExtra.type.name)

        val previewImageUrl = intent.getStringExtra(MediaLauncher.MediaExtra.preview_image_url.name)

        // mediaUri may still be null here. Kotlin's toString on a nullable value yields "null", so
        // logging happens before the check without throwing.
        SinLogger.debug("Video Player: type: " + mediaType + ", url: " + mediaUri.toString())

        // Both a URI and a non-empty media type are required. Otherwise only an information dialog
        // is shown and no player is built, so onDestroy has nothing to release.
        if (mediaUri != null && mediaType != null && "" != mediaType) {

            // The preview loads asynchronously while player setup continues. Only a completed load
            // has an effect, and a failed or cancelled load leaves the view without artwork.
            // previewImageUrl is null when the extra is absent.
            ImageLoader.getInstance().loadImage(previewImageUrl, object : ImageLoadingListener {
                override fun onLoadingStarted(s: String?, view: View?) {

                }

                override fun onLoadingFailed(s: String?, view: View?, failReason: FailReason?) {

                }

                // Sets the loaded bitmap as the PlayerView's default artwork. On the VideoView
                // path the PlayerView is hidden, so the artwork is not seen.
                override fun onLoadingComplete(s: String?, view: View?, bitmap: Bitmap?) {
                    val playerView = this@VideoPlayerActivity.findViewById<PlayerView>(R.id.simple_exo_player_view)
                    playerView.setDefaultArtwork(BitmapDrawable(resources, bitmap))
                }

                override fun onLoadingCancelled(s: String?, view: View?) {

                }
            })

            // ExoPlayer is used from API 16 on. Older devices fall back to the platform VideoView.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                playWithExoPlayer(mediaUri.toString(), mediaType)
            } else {
                playWithVideoView(mediaUri, mediaType)
            }
        } else {
            DialogUtils.showInformation(this, "Url is null.")
        }
    }

    /**
     * Builds an ExoPlayer with adaptive track selection and a bandwidth meter, then feeds it a
     * progressive media source for the URL and attaches it to the PlayerView. playWhenReady is set
     * before prepare, so playback starts as soon as enough data is buffered.
     */
    fun playWithExoPlayer(url: String, mediaType: String) {

        val bandwidthMeter = DefaultBandwidthMeter()
        val videoTrackSelectionFactory = AdaptiveTrackSelection.Factory()
        val trackSelector = DefaultTrackSelector(videoTrackSelectionFactory)
        val player = SimpleExoPlayer.Builder(this).setTrackSelector(trackSelector).setBandwidthMeter(bandwidthMeter).build()
        // The second argument is the user agent string sent with the HTTP requests for the media.
        val dataSourceFactory = DefaultDataSourceFactory(this, "ExampleSoft video player")
        val extractorsFactory = DefaultExtractorsFactory()

        // A progressive source with the default extractors reads single container files such as
        // MP4 directly from the URL.
        val videoSource = ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory)
                .createMediaSource(Uri.parse(url))

        player.addListener(object : Player.EventListener {
            override fun onTimelineChanged(timeline: Timeline, reason: Int) {

            }

            override fun onTracksChanged(trackGroups: TrackGroupArray, trackSelections: TrackSelectionArray) {

            }

            override fun onLoadingChanged(isLoading: Boolean) {

            }

            // Keeps the screen on once buffering starts and clears the flag when playback ends.
            // READY and IDLE leave the flag as it is, so the screen stays on throughout playback
            // after the first buffering.
            override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                when (playbackState) {
                    Player.STATE_BUFFERING -> this@VideoPlayerActivity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                    Player.STATE_ENDED -> this@VideoPlayerActivity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                }
            }

            override fun onRepeatModeChanged(repeatMode: Int) {

            }

            // Shows a not-available dialog and logs the error. It also marks the failure so that
            // onDestroy does not show the ad.
            override fun onPlayerError(error: ExoPlaybackException) {
                val message = getString(R.string.this_video_is_not_available_on_your_device)
                DialogUtils.showInformation(this@VideoPlayerActivity, message)

                SinLogger.error(message, error)

                playbackFailed = true
            }

            override fun onPositionDiscontinuity(reason: Int) {

            }

            override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters) {

            }

        })

        player.playWhenReady = true

        // GIF-type media loops forever; other media plays once and stops at STATE_ENDED.
        if (MediaLauncher.MediaType.animated_gif.name == mediaType) {
            player.repeatMode = Player.REPEAT_MODE_ALL
        }

        this@VideoPlayerActivity.player = player

        val playerView = this@VideoPlayerActivity.findViewById<PlayerView>(R.id.simple_exo_player_view)
        playerView.player = player
        val playerView2 = this@VideoPlayerActivity.findViewById<PlayerView>(R.id.simple_exo_player_view)
        // A timeout of 0 keeps the controls visible until the user hides them, instead of hiding
        // them automatically.
        playerView2.setControllerShowTimeoutMs(0)
        // prepare comes last, after the listener, repeat mode and view are attached, so state
        // changes and errors from loading reach the listener.
        player.prepare(videoSource)
    }

    /**
     * Fallback path that hides the PlayerView, shows the VideoView and drives it with
     * PlayerController, whose controls stay up until toggled. The keep-screen-on flag is never
     * cleared on this path, so it lasts for the whole activity. Playback itself starts in
     * PreparedListener once the URI has been prepared.
     */
    fun playWithVideoView(mediaUri: Uri, mediaType: String) {
        val playerView = this@VideoPlayerActivity.findViewById<PlayerView>(R.id.simple_exo_player_view)
        playerView.visibility = View.GONE
        val videoView = this@VideoPlayerActivity.findViewById<VideoView>(R.id.video_view)
        videoView.visibility = View.VISIBLE

        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // MediaController作成
        val mediaController = PlayerController(this, this)

        // タッチリスナーをセット
        val touchListener = TouchListener(mediaController)
        // Each finger lift on the video toggles the controls; see TouchListener.
        this@VideoPlayerActivity.findViewById<VideoView>(R.id.video_view).setOnTouchListener(touchListener)

        if (MediaLauncher.MediaType.animated_gif.name == mediaType) {
            // On completion, the video seeks back to the start and plays again, which gives the
            // loop. A video of any other type simply stops at its end.
            this@VideoPlayerActivity.findViewById<VideoView>(R.id.video_view).setOnCompletionListener { _ ->
                this@VideoPlayerActivity.findViewById<VideoView>(R.id.video_view).seekTo(0)
                this@VideoPlayerActivity.findViewById<VideoView>(R.id.video_view).start()
                SinLogger.debug("Video Player: Video looped.")
            }

            SinLogger.debug("Video Player: This is a looping video.")
        } else {
            SinLogger.debug("Video Player: This is a not looping video.")
        }

        // Exceptions thrown while configuring the view are reported in a warning dialog instead of
        // ending the activity. Errors from the later asynchronous preparation are not caught here.
        try {
            // フォーカス取得
            this@VideoPlayerActivity.findViewById<VideoView>(R.id.video_view).requestFocus()
            // VideoViewの再生コントローラを設定
            this@VideoPlayerActivity.findViewById<VideoView>(R.id.video_view).setMediaController(mediaController)
            // 再生する動画のURIを設定
            this@VideoPlayerActivity.findViewById<VideoView>(R.id.video_view).setVideoURI(mediaUri)
            // Prepare完了時のリスナをセット
            val listener = PreparedListener(mediaController)
            this@VideoPlayerActivity.findViewById<VideoView>(R.id.video_view).setOnPreparedListener(listener)
        } catch (e: Exception) {
            DialogUtils.showWarningAlert(this as Context, e, this.getString(R.string.cant_play_this_video))
        }

    }

    /**
     * Toggles the controller on each ACTION_UP. Returning true consumes every event, so the
     * VideoView's own touch handling never runs.
     */
    private class TouchListener(private val controller: PlayerController) : View.OnTouchListener {

        override fun onTouch(view: View?, event: MotionEvent): Boolean {
            if (MotionEvent.ACTION_UP == event.action) {
                controller.toggleControls()
            }
            return true
        }
    }


    // VideoViewのPrepare完了時のリスナ
    private class PreparedListener(private val controller: PlayerController) : MediaPlayer.OnPreparedListener {

        /**
         * Starts playback as soon as the media is prepared and shows the controller. Because of
         * PlayerController's show override, the controller then stays up until toggled.
         */
        override fun onPrepared(mp: MediaPlayer) {
            mp.start()
            controller.show()
        }
    }

    // カスタマイズ用コントローラ
    private class PlayerController(private val activity: VideoPlayerActivity,
                                   context: Context) : MediaController(context) {

        // コントローラを表示
        override fun show() {
            // A timeout of 0 makes MediaController stay visible until hide is called, rather than
            // using its default timeout.
            super.show(0)
        }

        /**
         * Because this is empty, the only way the controller gets hidden is toggleControls calling
         * super.hide().
         */
        override fun hide() {
            // 一定時間後に親クラスのhideメソッドを実行しないようにオーバーライド
        }


        /**
         * The context is the one passed to the MediaController constructor, which is this
         * activity, so the cast to Activity holds. Keys other than back get MediaController's
         * default handling.
         */
        override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
            // バックキーが押された場合はアクティビティを終了
            if (event != null && KeyEvent.KEYCODE_BACK == event.keyCode) {
                val context = context as Activity
                context.finish()
                return true
            }

            return super.dispatchKeyEvent(event)
        }

        // コントローラの表示・非表示を切り替え
        fun toggleControls() {
            // Hiding must go through super.hide because this class's own hide does nothing.
            if (isShown) {
                super.hide() // 親クラスのhideメソッドを実行
            } else {
                show()
            }
        }
    }

    /**
     * Releases the ExoPlayer if one was built. It then shows the interstitial ad only when
     * playback did not fail and the ad has finished loading.
     */
    override fun onDestroy() {
        super.onDestroy()

        player?.release()

        // 広告表示
        if (!playbackFailed) {
            if (interstitialAd != null) {
                if (interstitialAd!!.isLoaded) {
                    interstitialAd!!.show()
                }
            }
        }
    }
}
