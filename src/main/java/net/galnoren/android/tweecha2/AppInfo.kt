/*
 * Holds app-wide constants: the app name, the names of intent extras, and the request codes used
 * to match permission and activity results.
 */
package net.galnoren.android.tweecha2

object AppInfo {
    var appName: String = "tweecha"
        private set

    enum class IntentExtra {
        id,
        owner_id,
        user_id,
        column_id,
        arg_id,
        arg_str,
        refreshes,
        url,
        url_array,
        title,
        icon,
        text,
        size,
        target_user_id,
        index,
        text_fragment_type,
        column_data_key,
        consider_exif_params,
        image_res_id,
        image_res_id_array,
        setting_name,
        scrolls_to_top,
        consumer_key,
        consumer_secret,
        access_token,
        access_token_secret
    }

    /**
     * Each code must stay distinct. ImageViewPagerActivity matches download_permission by this
     * value, so a repeated number would make two requests indistinguishable.
     */
    enum class RequestCode private constructor(@JvmField val code: Int) {
        laevatein(1),
        camera_permission(2),
        download_permission(3),
        in_app_billing(4),
        image_viewer(5),
        theme_permission(6),
        post_tweet_permission(7)
    }

    /**
     * Assigns the same value as the initializer. Since the setter is private, appName can only
     * change from inside this object.
     */
    init {
        appName = "tweecha"
    }

}
