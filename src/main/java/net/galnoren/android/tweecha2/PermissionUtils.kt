/*
 * Checks a runtime permission for an activity and either reports success at once through
 * PermissionCallback or starts the system request. The callback fires only on the already-granted
 * paths here. When a request is started, the outcome goes to the activity's
 * onRequestPermissionsResult under requestType, and nothing in this object calls the callback
 * afterwards.
 */
package net.galnoren.android.tweecha2

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import android.support.v4.app.ActivityCompat

object PermissionUtils {

    /**
     * パーミッション取得処理
     *
     * @param activity アクティビティ
     * @param permission 取得権限を表す定数
     * @param requestType 権限の許可/拒否の結果を識別するリクエスト識別子
     * @param permissionUtilsCallback パーミッション取得処理のコールバック
     */
    @JvmStatic
    fun requestPermission(activity: Activity, permission: PermissionType, requestType: Int, permissionUtilsCallback: PermissionCallback) {

        if (Build.VERSION_CODES.M > Build.VERSION.SDK_INT) {
            // Android 5以下はパーミッション確認不要なのでそのままコールバックを呼ぶ
            permissionUtilsCallback.onPermissionGranted()
            return
        }

        // パーミッション取得状態を確認
        if (ActivityCompat.checkSelfPermission(activity, permission.key) == PackageManager.PERMISSION_GRANTED) {
            // 取得済み
            permissionUtilsCallback.onPermissionGranted()
            // Returning here keeps a granted permission from triggering a second system prompt.
            return
        }

        // 未取得なので権限取得処理を開始
        startPermissionRequest(activity, permission, requestType)
    }

    /**
     * パーミッション取得処理
     *
     * @param activity 権限を許可するアクティビティ
     * @param permission 許可する権限名
     * @param requestType 権限の許可/拒否の結果からアクティビティに返す識別子
     *
     * @see ActivityCompat.requestPermissions
     */
    private fun startPermissionRequest(activity: Activity, permission: PermissionType, requestType: Int) {
        // Exactly one permission is asked for per call; requestType comes back as the request
        // code, so it must differ from other request codes the activity handles.
        ActivityCompat.requestPermissions(activity, arrayOf(permission.key), requestType)
    }

    /**
     * パーミッションの許可/拒否の結果を受け取るためのcallback
     */
    interface PermissionCallback {
        /**
         * 指定した権限が許可された場合のcallback
         */
        fun onPermissionGranted()
    }

    /**
     * 取得権限を表す定数
     *
     * @see android.Manifest.permission
     */
    enum class PermissionType(val key: String) {
        // 外部ストレージ取得
        read_external_storage(Manifest.permission.READ_EXTERNAL_STORAGE),

        // 書き込みは含む
        write_external_storage(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }
}
