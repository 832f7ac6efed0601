/*
 * Builds an uppercase hex string with two digits per byte, so a negative byte such as -119 gives
 * "89".
 */
package net.galnoren.android.common

object HexUtils {
    fun toHexString(byteArray: ByteArray): String {
        val sb = StringBuilder()
        for (b in byteArray) {
            sb.append(String.format("%02X", b))
        }
        val headerHexString = sb.toString()
        return headerHexString
    }
}
