/*
 * Thin wrappers that hand list appending, emptiness checks and joining over to TextUtils, so
 * callers use one class for these string helpers.
 */
package net.galnoren.util;

import java.util.List;

import net.galnoren.text.TextUtils;

public final class StringUtils {

    /**
     * Adds the text unless it is empty.
     */
    public static void append(List<String> list, String str) {
        TextUtils.addIfNotEmpty(list, str);
    }

    public static boolean isNotEmpty(String str) {
        return TextUtils.isNotEmpty(str);
    }

    public static String join(List<String> list, String separator) {
        return TextUtils.joinObjects(list, separator);
    }
}
