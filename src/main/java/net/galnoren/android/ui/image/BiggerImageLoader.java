/*
 * Fetches an image, first trying the _bigger variant of an address that contains "_normal.". It
 * falls back to the given address only if that attempt throws. A null result from the bigger fetch
 * is returned as is.
 */
package net.galnoren.android.ui.image;

import android.content.Context;
import android.graphics.Bitmap;

import java.net.URI;
import java.net.URISyntaxException;

import net.galnoren.android.log.DebugLog;

public class BiggerImageLoader {

    public static Bitmap loadPreferBigger(Context context, String url) throws URISyntaxException {
        // new URI throws URISyntaxException for a malformed address. Example: ".../a_normal.png"
        // is first tried as ".../a_bigger.png". replace rewrites every occurrence of the marker.
        String safeUrl = new URI(url).toASCIIString();

        if (safeUrl.contains("_normal.")) {
            try {
                return ImageLoader.fetchBitmap(context, safeUrl.replace("_normal.", "_bigger."));
            } catch (Exception e) {
                DebugLog.warn("net.galnoren.android", "no bigger image");
            }
        }

        return ImageLoader.fetchBitmap(context, safeUrl);
    }
}
