/*
 * Reports true for a null array or one of length zero.
 */
package net.galnoren.text;

public class ArrayUtils {

    public static <T> boolean isEmpty(T[] array) {
        if (null == array)
            return true;
        return array.length == 0;
    }
}
