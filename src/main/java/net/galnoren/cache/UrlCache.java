/*
 * Keeps two process-wide in-memory maps keyed by URL. The first holds downloaded page text, filled
 * by fetchAndStore and read by get and getOrFetch. The second holds link targets, filled by
 * expandUrl. Entries are never removed.
 */
package net.galnoren.cache;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import net.galnoren.text.Downloader;
import net.galnoren.text.TextUtils;

public final class UrlCache {
    private static HashMap<String, String> cache = new HashMap<String, String>();
    private static HashMap<String, String> expandedUrls = new HashMap<String, String>();

    public static String get(String url) {
        return cache.get(url);
    }

    public static String getOrFetch(String url) throws IOException {
        String cached = get(url);
        // A missing key and a key stored with null both count as absent and trigger a new
        // download.
        if (cached == null) {
            return fetchAndStore(url);
        }
        return cached;
    }

    public static String fetchAndStore(String url) throws IOException {
        // Overwrites any earlier entry. If fetch throws, nothing is stored and the exception
        // reaches the caller.
        put(url, fetch(url));
        return get(url);
    }

    public static String fetch(String url) throws IOException {
        return TextUtils.toStringOrEmpty(Downloader.download(new URL(url), 3));
    }

    public static void put(String url, String content) {
        cache.put(url, content);
    }

    /**
     * Gives where a short link redirects to, read from the Location header of one HEAD request;
     * a link that does not redirect gives itself. Results are kept apart from page contents.
     */
    public static String expandUrl(String url) throws IOException {
        String cached = expandedUrls.get(url);
        if (cached != null) {
            return cached;
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Redirects are not followed, so the first response's Location header can be read. A
            // relative Location is resolved against the requested URL.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod("HEAD");
            connection.connect();
            String location = connection.getHeaderField("Location");
            String expanded = (location == null) ? url : new URL(new URL(url), location).toString();
            // Failures throw before this put, so only completed lookups are cached.
            expandedUrls.put(url, expanded);
            return expanded;
        } finally {
            connection.disconnect();
        }
    }
}
