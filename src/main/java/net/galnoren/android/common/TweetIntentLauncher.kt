/*
 * Sends one tweet to another installed app chosen from a list, by starting that app's activity
 * with a custom action and the tweet's fields as extras. openTweet first turns the item code back
 * into a list position and rejects a missing tweet or a position out of range. For a protected
 * tweet it shows a message instead of launching. Each extra is keyed by the name of a TweetExtra
 * constant.
 */
package net.galnoren.android.common

import android.app.Activity
import android.content.Intent
import android.content.pm.ResolveInfo
import android.widget.Toast
import net.galnoren.android.model.TweetData
import net.galnoren.android.tweecha.lite.R

/**
 * 他のアプリをIntentの機能で起動する
 */
object TweetIntentLauncher {
    /** 外部アプリを起動するのに使用するIntentアクション  */
    private val ACTION_SHOW_TWEET = "net.galnoren.android.txiicha.ACTION_SHOW_TWEET"
    /** アイテムコードからアプリの位置を求めるための基準値  */
    private val REQUEST_CODE = 41001

    /**
     * 他のアプリを起動してツイートを表示させる
     *
     * @param activity アクティビティ
     * @param apps アプリのリスト
     * @param itemCode アイテムコード
     * @param tweet ツイートデータ
     * @return 選択されたアプリが存在していたらtrue; それ以外はfalse
     */
    @JvmStatic
    fun openTweet(activity: Activity, apps: List<ResolveInfo>,
                  itemCode: Int, tweet: TweetData?): Boolean {
        if (tweet == null) {
            return false
        }
        // Item codes are offsets from REQUEST_CODE: 41001 selects apps[0] and 41003 selects
        // apps[2]. Any code below 41001 gives a negative position and returns false.
        val selectedPosition = itemCode - REQUEST_CODE
        if (selectedPosition < 0) {
            return false
        }
        // A position at or past the end of the list also returns false, so nothing is launched for
        // it.
        if (apps.size <= selectedPosition) {
            return false
        }
        val appPackageName = apps[selectedPosition].activityInfo.packageName
        val className = apps[selectedPosition].activityInfo.name
        // A protected tweet is not sent. A toast naming the user is shown, and true is still
        // returned because the chosen app exists.
        if (tweet.isProtected) {
            Toast.makeText(activity, activity.getString(R.string.error_tweets_are_protected, tweet.userName), Toast.LENGTH_LONG).show()
            return true
        }
        val originalIcon = tweet.originalIcon
        val biggerIcon = tweet.biggerIcon
        val profileIcon = tweet.profileIcon
        val miniIcon = tweet.miniIcon
        val intent = Intent(ACTION_SHOW_TWEET)
        intent.putExtra(Intent.EXTRA_TEXT, tweet.text)
        // The tweet id, creation time and user id are converted with toString, so the receiver
        // gets these extras as strings, not numbers.
        intent.putExtra(TweetExtra.id.name, tweet.id.toString())
        intent.putExtra(TweetExtra.created_at.name, tweet.createdAt.toString())
        intent.putExtra(TweetExtra.source.name, tweet.sourceApp)
        intent.putExtra(TweetExtra.in_reply_to_status_id.name, tweet.inReplyToStatusId)
        intent.putExtra(TweetExtra.user_screen_name.name, tweet.screenName)
        intent.putExtra(TweetExtra.user_name.name, tweet.userName)
        intent.putExtra(TweetExtra.user_id.name, tweet.userId.toString())
        intent.putExtra(TweetExtra.user_profile_image_url_original.name, originalIcon)
        intent.putExtra(TweetExtra.user_profile_image_url_bigger.name, biggerIcon)
        intent.putExtra(TweetExtra.user_profile_image_url_normal.name, profileIcon)
        intent.putExtra(TweetExtra.user_profile_image_url_mini.name, miniIcon)
        // Setting the package and class makes the intent explicit, so only the chosen activity
        // receives it rather than any app that handles the action.
        intent.setClassName(appPackageName, className)
        activity.startActivity(intent)
        return true
    }

    /**
     * ツイートに含まれている付加情報
     */
    enum class TweetExtra {
        /**
         * The constant names are used as the extra keys, so renaming one changes the key placed in
         * the intent.
         */
        id,
        latitude,
        longitude,
        created_at,
        source,
        in_reply_to_status_id,
        user_screen_name,
        user_name,
        user_id,
        user_profile_image_url_original,
        user_profile_image_url_bigger,
        user_profile_image_url_normal,
        user_profile_image_url_mini
    }
}
