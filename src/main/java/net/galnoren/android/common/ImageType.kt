/*
 * Recognises an image format from a file's first bytes and renames the file when its extension
 * disagrees. readFileHeader asks StreamUtils.readBytes for 8 bytes and hex-encodes them, and
 * detectType matches that hex against each constant's header prefix in declaration order.
 * ensureExtension then appends the detected extension. An empty or unreadable file yields the
 * PendingText.text sentinel, which detectType maps to UNKNOWN.
 */
package net.galnoren.android.common

import android.util.Log
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream

/**
 * Image types with their file extension and the hex signature of their header.
 */
enum class ImageType(val extension: String, val header: String) {
    JPEG("jpg", "FFD8"),
    PNG("png", "89504E470D0A1A0A"),
    GIF("gif", "474946383961"),
    TIFF1("tif", "4949"),
    TIFF2("tif", "4D4D"),
    BITMAP("bmp", "424D"),
    PIC("pic", "504943"),
    UNKNOWN("", "0000000000000000")
    ;

    companion object {

        @Throws(IOException::class)
        fun readFileHeader(file: File): String {

            if (0L == file.length()) return PendingText.text

            var fis: InputStream? = null
            val headerHexString: String
            try {
                fis = FileInputStream(file)
                val head = StreamUtils.readBytes(fis, 8)
                headerHexString = HexUtils.toHexString(head)

            } catch (ex: IOException) {
                ErrorLogger.logError(ex)
                return PendingText.text
            } finally {
                fis?.close()
            }

            return headerHexString
        }

        @Throws(IOException::class)
        fun detectType(file: File): ImageType {
            val headerHexString = readFileHeader(file)
            // The sentinel means the header could not be read, so no match is attempted.
            if (PendingText.text == headerHexString) return ImageType.UNKNOWN
            val s = headerHexString.uppercase()

            // The first constant whose header is a prefix wins. Example: "89504E470D0A1A0A" fails
            // JPEG's "FFD8" and matches PNG.
            val foundType = values().firstOrNull({ s.startsWith(it.header) })

            if (null == foundType) {
                Log.w("ImageType not found", "headerHexString: $s")
                return ImageType.UNKNOWN
            }

            return foundType
        }

        @Throws(IOException::class)
        fun ensureExtension(originalFile: File): File {
            val filePath = originalFile.absolutePath
            val orgExt = MimeTypeHelper.getFileExtension(filePath)

            val imgType = detectType(originalFile);

            // Renames only for a known type whose extension differs from the current one, ignoring
            // case, with "jpeg" accepted for JPEG. Example: photo.png holding JPEG bytes becomes
            // photo.png.jpg, because the new extension is appended.
            if (ImageType.UNKNOWN != imgType && !imgType.extension.equals(orgExt, ignoreCase = true)
                && !(ImageType.JPEG == imgType && "jpeg".equals(orgExt, ignoreCase = true))) {
                val fileName = "$filePath.${imgType.extension}"
                val newFile = File(fileName)
                // If renameTo fails, the original file is returned unchanged, so callers must use
                // the returned File.
                if (originalFile.renameTo(newFile)) return newFile
            }

            return originalFile
        }
    }
}
