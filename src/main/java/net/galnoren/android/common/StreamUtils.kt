/*
 * Reads up to a given number of bytes from a stream into a new array in a single read call, and
 * closes the stream afterwards.
 */
package net.galnoren.android.common

import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream

/**
 * ストリームの処理に関するユーティリティ
 */
object StreamUtils {
    /** デフォルトのバッファのサイズ  */
    private const val DEFAULT_BUFFER_SIZE = 1024 * 8

    /**
     * ストリームからバイト配列を読み取る
     *
     * @param input 入力ストリーム
     * @param readSize 読み取るサイズ
     * @return バイト配列
     * @throws IOException 入出力例外
     */
    @Throws(IOException::class)
    fun readBytes(input: InputStream, readSize: Int): ByteArray {
        val bos = ByteArrayOutputStream(readSize)
        val buffer = ByteArray(readSize)
        val bis = BufferedInputStream(input, readSize)
        try {
            // Only one read is made, so the result can be shorter than readSize even when more
            // data follows. A stream already at its end returns -1, which gives an empty array.
            val n = bis.read(buffer, 0, readSize)
            if (n > 0) {
                bos.write(buffer, 0, n)
            }
            return bos.toByteArray()
        } finally {
            bos.reset()
            // Closing the buffered wrapper also closes the passed-in input stream, so callers
            // cannot read from it afterwards.
            bis.close()
        }
    }
}
