package net.galnoren.android.common

import a.a.a.a_2
import a.a.a.e
import android.app.Activity
import android.content.Context

object ConfirmDialogs {
    fun showDialog(context: Context, onClickButtonListener: e) {
        a_2.a(context)
                .b(2)
                .a(20)
                .c(2)
                .a(true)
                .b(false)
                .a(onClickButtonListener)
                .a()
    }

    fun canShowDialog(activity: Activity): Boolean = a_2.a(activity)

    @JvmStatic
    fun showDialogOrNotify(activity: Activity, onClickButtonListener: e) {
        showDialog(activity, onClickButtonListener)
        // The listener receives -1 when canShowDialog is false, after showDialog has already been
        // attempted.
        if (!canShowDialog(activity)) onClickButtonListener.a(-1)
    }
}
