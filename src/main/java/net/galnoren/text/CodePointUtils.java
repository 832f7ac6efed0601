/*
 * Converts between strings and arrays of Unicode code points, so that a surrogate pair counts as
 * one character. It also cuts substrings by code point position and estimates display width. Every
 * method except fromCodePoints goes through toCodePoints first.
 */
package net.galnoren.text;

public class CodePointUtils {

    /**
     * The array is sized by codePointCount, and i advances by charCount of each code point read,
     * so a surrogate pair fills one slot instead of two.
     */
    public static int[] toCodePoints(String str) {
        int size = str.length();
        int[] ar = new int[str.codePointCount(0, size)];
        int j = 0;
        for (int cp, i = 0; i < size; i += Character.charCount(cp))
            ar[j++] = cp = str.codePointAt(i);
        return ar;
    }

    // 表示文字列の長さを求める
    public static int displayWidth(String str) {
        // Each code point in the listed ranges counts 1 and any other counts 2, so "aあ" gives 1 +
        // 2 = 3.
        int length = 0;
        for (int ch : toCodePoints(str)) {
            if (0 <= ch && ch <= 4351)
                ++length; //0x10FF
            else if (8192 <= ch && ch <= 8205)
                ++length; // 0x2000-0x200D
            else if (8208 <= ch && ch <= 8223)
                ++length; // 0x2010-0x201F
            else if (8242 <= ch && ch <= 8247)
                ++length; // 0x2032-0x2037
            else
                length += 2;
        }
        return length;
    }

    public static String fromCodePoints(int[] ar) {
        return new String(ar, 0, ar.length);
    }

    /**
     * count acts as an exclusive end index in code points, clamped to the code point total. For
     * example, "abcde" with start 1 and count 3 gives "bc", and an end at or before start gives
     * "".
     */
    @SuppressWarnings("WeakerAccess")
    public static String substringCodePoints(String str, int start, int count) {
        int[] ar = toCodePoints(str);
        if (ar.length < count)
            count = ar.length;
        int lenCP = count - start;
        if (lenCP <= 0)
            return "";
        int[] pr = new int[lenCP];
        int j = 0;
        for (int i = start; i < count; ++i)
            pr[j++] = ar[i];
        return fromCodePoints(pr);
    }

    /**
     * Passing the char length as the end is safe because it is clamped to the code point count, so
     * the rest of the string from start is returned.
     */
    public static String substringCodePoints(String str, int start) {
        return substringCodePoints(str, start, str.length());
    }
}
