/*
 * Keeps a process-wide map from a matched media URL to its MediaLink, so extraction can reuse
 * earlier results, including ones that needed network lookups.
 */
package net.galnoren.android.media;

import java.util.HashMap;

public final class MediaLinkCache {

    private static HashMap<String, MediaLinkExtractor.MediaLink> cache = new HashMap<String, MediaLinkExtractor.MediaLink>();

    public static MediaLinkExtractor.MediaLink find(String url) {
        return cache.get(url);
    }

    public static void store(String url, MediaLinkExtractor.MediaLink ml) {
        // Storing the same url again replaces the earlier link.
        cache.put(url, ml);
    }
}
