/*
 * Writes Android log lines under the fixed tag "SinLog", and puts the file, line number and method
 * of the calling code in front of each message. Each of debug, info and error reads callerInfo
 * first. callerInfo picks one frame of the current thread's stack trace at a fixed depth.
 */
package net.galnoren.android.common

import android.util.Log

/**
 * Logger
 */
object SinLogger {
    /** スタックの位置  */
    private var stackIndex = 4

    val callerInfo: Pair<String, String>
        get() {
            // The fixed index counts from the top of the stack, so it only points at the right
            // caller when this getter is reached directly from debug, info or error. A call from
            // any other depth reports a different frame.
            val stackElement = Thread.currentThread().stackTrace[stackIndex]
            val fileName = stackElement.fileName
            val methodName = stackElement.methodName
            val lineNum = stackElement.lineNumber
            return Pair("SinLog", "($fileName:$lineNum) $methodName: ")
        }

    /**
     * デバッグログを出力する
     * @param msg メッセージ
     */
    @JvmStatic
    fun debug(msg: String) {
        val pair = callerInfo
        val tag = pair.first
        val text = pair.second + " " + msg
        Log.d(tag, text)
    }

    /**
     * 情報のログを出力する
     * @param msg メッセージ
     */
    @JvmStatic
    fun info(msg: String) {
        val pair = callerInfo
        val tag = pair.first
        val text = pair.second + " " + msg
        Log.i(tag, text)
    }

    /**
     * エラーログを出力する
     * @param msg メッセージ
     * @param e 例外
     */
    @JvmStatic
    fun error(msg: String, e: Throwable) {
        val pair = callerInfo
        val tag = pair.first
        val text = pair.second + " " + msg
        Log.e(tag, text, e)
    }
}
