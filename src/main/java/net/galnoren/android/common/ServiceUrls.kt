package net.galnoren.android.common

import android.content.Context
import net.galnoren.android.tweecha2.edition.EditionUtils
import java.util.Locale

/**
 * サービスのURL一覧
 */
object ServiceUrls {
    /** ホスト  */
    private var host = "vendor.example"
    /** アプリのURLパス  */
    private var appsPath = "apps/"
    /** コミュニティーのURLパス  */
    private var communityPath = "community/"
    /** Tweechaのパス  */
    private val tweechaPath = "tweecha/"

    /**
     * 指定したパスのURLを構築する
     *
     * @param path パス
     * @param isJapanese 日本語ページならtrue; nullの場合は端末の言語で判定する
     * @return URL
     */
    fun buildUrl(path: String, isJapanese: Boolean?): String {
        // A null isJapanese falls back to the device language, and only "ja" selects the Japanese
        // pages.
        val isJa = isJapanese ?: ("ja" == Locale.getDefault().language)
        val langDirectory = if (isJa) "ja/" else "en/"
        return "http://${host}/${langDirectory}$path"
    }

    /**
     * アプリのURLを取得する
     *
     * @param isJapanese 日本語ページならtrue; nullの場合は端末の言語で判定する
     * @return アプリのURL
     */
    @JvmStatic
    fun appsUrl(isJapanese: Boolean?): String =
            buildUrl(appsPath, isJapanese)

    /**
     * コミュニティーのURLを取得する
     *
     * @param isJapanese 日本語ページならtrue; nullの場合は端末の言語で判定する
     * @return コミュニティーのURL
     */
    @JvmStatic
    fun communityUrl(isJapanese: Boolean?): String =
            buildUrl(communityPath, isJapanese)

    /**
     * コミュニティーを開く
     *
     * @param context コンテキスト
     */
    @JvmStatic
    fun openCommunity(context: Context) {
        // The result of EditionUtils.isPremium, not the device locale, picks the language
        // directory here.
        AppUtils.openUrl(context, communityUrl(EditionUtils.isPremium(context)))
    }
}
