/*
 * A ViewPager whose swiping can be switched off with setLocked. While it is locked, both the
 * intercept and the touch handler return false, so the pager neither takes gestures from its
 * children nor pages itself. An IllegalArgumentException thrown by the superclass's intercept is
 * logged and treated as not intercepting.
 */
package net.galnoren.android.tweecha2

import android.content.Context
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.MotionEvent
import net.galnoren.android.common.ErrorLogger

class PhotoViewPager : ViewPager {
    private var locked = false

    constructor(context: Context) : super(context) {}
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {}

    fun setLocked(locked: Boolean) {
        this.locked = locked
    }

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        try {
            return !locked && super.onInterceptTouchEvent(event)
        } catch (e: IllegalArgumentException) {
            ErrorLogger.logError(e)
            return false
        }

    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // The && short-circuits, so while locked the superclass never sees the event and tracks no
        // drag.
        return !locked && super.onTouchEvent(event)
    }
}
