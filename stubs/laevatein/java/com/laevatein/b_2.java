// Stands in for the Laevatein image picker (not served): the image types a pick may return.
package com.laevatein;

import java.util.EnumSet;
import java.util.Set;

public enum b_2 {
    JPEG("image/jpeg"),
    PNG("image/png");

    public final String mimeType;

    b_2(String mimeType) {
        this.mimeType = mimeType;
    }

    /** The set of types a pick is limited to. */
    public static Set<b_2> a(b_2 first, b_2... rest) {
        return EnumSet.of(first, rest);
    }
}
