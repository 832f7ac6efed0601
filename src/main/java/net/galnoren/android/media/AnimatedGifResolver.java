/*
 * Fills a MediaLink for an animated GIF by downloading the page at its url and scanning the HTML
 * meta tags. The og:image content becomes every image size. The twitter:player:stream content
 * becomes the single stream URL.
 */
package net.galnoren.android.media;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.galnoren.text.TextUtils;

public class AnimatedGifResolver {

    /**
     * The lazy group stops at the first closing quote, and the attributes must appear in exactly
     * this order with double quotes, or nothing is found.
     */
    private static final Pattern ogImagePattern = Pattern.compile("property=\"og:image\" content=\"(.*?)\"");
    private static final Pattern playerStreamPattern = Pattern.compile("property=\"twitter:player:stream\" content=\"(.*?)\"");

    public static void resolve(MediaLinkExtractor.MediaLink ml) {
        // The type is set before the request, so the link is marked animated_gif even when the
        // fetch fails.
        ml.type = MediaType.animated_gif;
        try {
            HttpURLConnection conn = (HttpURLConnection)new URL(ml.url).openConnection();
            String html = TextUtils.readText(conn.getInputStream());
            Matcher imageMatcher = ogImagePattern.matcher(html);
            Matcher streamMatcher = playerStreamPattern.matcher(html);
            if (imageMatcher.find()) {
            	String imageUrl = imageMatcher.group(1);
                ml.smallUrl = imageUrl;
                ml.mediumUrl = imageUrl;
                ml.largeUrl = imageUrl;
                ml.fullUrl = imageUrl;
                ml.originalUrl = imageUrl;
            }
            // Without a stream match, streamUrls keeps whatever the link was built with.
            if (streamMatcher.find()) {
                String streamUrl = streamMatcher.group(1);
                ml.streamUrls = new String[] { streamUrl };
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
