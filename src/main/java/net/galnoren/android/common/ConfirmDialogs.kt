/*
 * Wraps the AppRate rating prompt. showDialog sets the install-day, launch-count, remind-interval
 * and button rules and starts monitoring, and showDialogOrNotify then tries to show the prompt.
 */
package net.galnoren.android.common

import hotchemi.android.rate.AppRate
import hotchemi.android.rate.OnClickButtonListener
import android.app.Activity
import android.content.Context

object ConfirmDialogs {
    fun showDialog(context: Context, onClickButtonListener: OnClickButtonListener) {
        AppRate.with(context)
                .setInstallDays(2)
                .setLaunchTimes(20)
                .setRemindInterval(2)
                .setShowLaterButton(true)
                .setShowNeverButton(false)
                .setOnClickButtonListener(onClickButtonListener)
                .monitor()
    }

    fun canShowDialog(activity: Activity): Boolean = AppRate.showRateDialogIfMeetsConditions(activity)

    @JvmStatic
    fun showDialogOrNotify(activity: Activity, onClickButtonListener: OnClickButtonListener) {
        showDialog(activity, onClickButtonListener)
        // showDialog runs first so the rules are set before they are checked. When the prompt is
        // not shown, the listener still gets -1, so the caller is notified either way.
        if (!canShowDialog(activity)) onClickButtonListener.onClickButton(-1)
    }
}
