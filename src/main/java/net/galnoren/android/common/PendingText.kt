/*
 * Keeps one shared text value, readable anywhere but replaceable only inside this object.
 */
package net.galnoren.android.common

/**
 * 未送信のテキスト
 */
object PendingText {
    /** テキスト  */
    var text = ""
        private set
    /** セパレーター  */
    private const val SEPARATOR = " "
}
