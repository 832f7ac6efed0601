/*
 * Reports whether a list is non-null and holds at least one element.
 */
package net.galnoren.text;

import java.util.List;

public class ListUtils {

    public static boolean isNotEmpty(List<?> list) {
        if (null == list)
            return false;
        return list.size() > 0;
    }
}
