/*
 * Sends any throwable to SinLogger's error output with an empty message.
 */
package net.galnoren.android.common

object ErrorLogger {
  fun logError(e: Throwable) {
    SinLogger.error("", e)
  }
}
