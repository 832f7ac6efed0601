/*
 * Returns the first non-null argument, throwing IllegalArgumentException when every item is null
 * or none is given.
 */
package net.galnoren.text;

public final class FirstNonNull {

    public static <T> T firstNonNull(T ... items){
        for (T item: items) {
            if (null != item) {
                return item;
            }
        }
        throw new IllegalArgumentException("There is no valid value.");
    }

    public static String of(String[] items) {
        return firstNonNull(items);
    }
}
