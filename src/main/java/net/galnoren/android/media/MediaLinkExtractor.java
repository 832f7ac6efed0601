/*
 * Turns URLs into MediaLink objects that carry image-size URLs and streams. extract tries every
 * MediaService regex against each URL and looks each match up in MediaLinkCache. On a miss it
 * builds a link whose sizes come from the regex templates, from Flickr API calls via
 * fetchFlickrDetails, or from a page scrape in AnimatedGifResolver, then caches it. mediaTypes
 * runs parallel to urls by index, while videoUrls is given to every link created in one call. The
 * Flickr and Vine lookups run synchronously on the calling thread.
 */
package net.galnoren.android.media;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.galnoren.android.log.DebugLog;

/**
 * メディアへのリンクを抽出する
 */
public final class MediaLinkExtractor {

    /**
     * Results are ordered by input URL, then by MediaService declaration order, then by match
     * position. A URL matched by several service patterns yields one link per match, and a
     * repeated URL adds the same cached object again.
     */
    public static List<MediaLink> extract(MediaType[] mediaTypes, String[] urls, String[] videoUrls) {
        ArrayList<MediaLink> mediaUrlList = new ArrayList<MediaLink>();
        for (int index = 0; index < urls.length; index++) {
            String url = urls[index];

            if (url == null) {
                continue;
            }

            // These URLs are dropped before any service pattern is tried.
            if (url.contains("amp.twimg.com")) {
                continue;
            }

            for (MediaService service : MediaService.values()) {
                // The pattern is compiled afresh for every URL and service pair.
                Pattern pattern = Pattern.compile(service.pattern);
                Matcher matcher = pattern.matcher(url);
                while (matcher.find()) {
                    String originalUrl = matcher.group();
                    MediaLink ml = MediaLinkCache.find(originalUrl);
                    // A missing entry falls back to unknown; for example, with a mediaTypes length
                    // of 1, index 2 gets unknown.
                    MediaType type = mediaTypes.length > index ? mediaTypes[index] : MediaType.unknown;

                    // A cached link is reused as is, so this call's type and videoUrls do not
                    // replace the values it was created with.
                    if (ml != null) {
                        mediaUrlList.add(ml);
                        continue;
                    }

                    // Every new link in this call shares the same videoUrls array as its initial
                    // streamUrls.
                    ml = new MediaLink(type, originalUrl, videoUrls);

                    if (MediaService.FlicKr == service || MediaService.FlickrCom == service) {
                        // FlickrはAPIを利用してURLを取得する
                        ml.photoUrl = pattern.matcher(matcher.group()).replaceFirst(service.largeTemplate);
                        fetchFlickrDetails(ml, service.pattern);
                    } else if (MediaService.Vine == service) {
                        // Vine links get their images and stream from the page itself, not from
                        // templates.
                        AnimatedGifResolver.resolve(ml);
                    } else {
                        ml.fullUrl = pattern.matcher(matcher.group()).replaceFirst(service.largeTemplate);
                        ml.largeUrl = pattern.matcher(matcher.group()).replaceFirst(service.mediumTemplate);
                        ml.mediumUrl = pattern.matcher(matcher.group()).replaceFirst(service.smallTemplate);
                        ml.smallUrl = pattern.matcher(matcher.group()).replaceFirst(service.thumbTemplate);
                    }

                    // The key is the matched text, which can differ from the input URL when the
                    // pattern matches only part of it.
                    MediaLinkCache.store(ml.url, ml);
                    mediaUrlList.add(ml);
                }
            }
        }
        return mediaUrlList;
    }

    /**
     * p is the service's regex source, so the check looks for the escaped text flic\.kr to tell
     * FlicKr from FlickrCom. A short id is passed through FlickrPhotos.decodeShortId before the
     * photo URLs are loaded.
     */
    public static void fetchFlickrDetails(MediaLink ml, String p) {
        String photoUrl = ml.photoUrl;

        if (p.indexOf("flic\\.kr") >= 0) {
            photoUrl = FlickrPhotos.decodeShortId(ml.photoUrl);
        }

        try {
            FlickrPhotos.loadPhotoUrls(ml, photoUrl, "YOUR_FLICKR_API_KEY");
        } catch (Exception e) {
            DebugLog.error("net.galnoren.android", "flickr" + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Each constant pairs a URL regex with five replacement templates, ordered from original down
     * to thumb. The templates refer to the regex's capture groups as $1 to $n.
     */
    public static enum MediaService {
        Twitter(
                "pic.twitter.com",
                "https?://pic\\.twitter\\.com/([\\w\\-]+)",
                "https://pic.twitter.com/$1:orig",
                "https://pic.twitter.com/$1:large",
                "https://pic.twitter.com/$1:medium",
                "https://pic.twitter.com/$1:small",
                "https://pic.twitter.com/$1:thumb"),
        TwitterTon(
                "ton.twitter.com",
                "https?://ton\\.twitter\\.com/([\\w\\-\\./]+)",
                "https://ton.twitter.com/$1:orig",
                "https://ton.twitter.com/$1:large",
                "https://ton.twitter.com/$1:medium",
                "https://ton.twitter.com/$1:small",
                "https://ton.twitter.com/$1:thumb"),
        InstagramCom(
                "instagr.am",
                "https?://(?:www.)?instagram\\.com/p/([\\w\\-\\_]+)/",
                "https://instagram.com/p/$1/media/?size=l",
                "https://instagram.com/p/$1/media/?size=l",
                "https://instagram.com/p/$1/media/?size=m",
                "https://instagram.com/p/$1/media/?size=m",
                "https://instagram.com/p/$1/media/?size=t"),
        InstagrAm(
                "instagram.com",
                "https?://(?:www.)?instagr\\.am/p/([\\w\\-\\_]+)/",
                "https://instagram.com/p/$1/media/?size=l",
                "https://instagram.com/p/$1/media/?size=l",
                "https://instagram.com/p/$1/media/?size=m",
                "https://instagram.com/p/$1/media/?size=m",
                "https://instagram.com/p/$1/media/?size=t"),
        /**
         * Two groups are captured, the subdomain and the path, and both are rebuilt into each
         * size.
         */
        Twimg(
                "twimg.com",
                "https?://([\\w\\-]+)\\.twimg\\.com/([\\w\\-\\./]+)",
                "https://$1.twimg.com/$2:orig",
                "https://$1.twimg.com/$2:large",
                "https://$1.twimg.com/$2:medium",
                "https://$1.twimg.com/$2:small",
                "https://$1.twimg.com/$2:thumb"),
        Twitpic(
                "twitpic.com",
                "https?://twitpic\\.com/([\\w\\-]+)",
                "http://twitpic.com/show/full/$1",
                "http://twitpic.com/show/large/$1",
                "http://twitpic.com/show/large/$1",
                "http://twitpic.com/show/thumb/$1",
                "http://twitpic.com/show/thumb/$1"),
        /**
         * Each template yields only the numeric photo id, which the Flickr lookup then resolves.
         */
        FlickrCom(
                "flickr.com",
                "https?:\\/\\/www\\.flickr\\.com\\/photos\\/[\\w-_@]+\\/(\\d+)",
                "$1",
                "$1",
                "$1",
                "$1",
                "$1"),
        FlicKr(
                "flic.kr",
                "https?:\\/\\/flic\\.kr\\/p\\/(\\w+)",
                "$1",
                "$1",
                "$1",
                "$1",
                "$1"),
        Mobypicture(
                "moby.to",
                "https?://moby\\.to/([\\w\\-]+)",
                "http://moby.to/$1:full",
                "http://moby.to/$1:view",
                "http://moby.to/$1:view",
                "http://moby.to/$1:small",
                "http://moby.to/$1:small"),
        Yfrog(
                "yfrog.com",
                "https?://yfrog\\.com/([\\w\\-]+)",
                "http://yfrog.com/$1:medium",
                "http://yfrog.com/$1:medium",
                "http://yfrog.com/$1:medium",
                "http://yfrog.com/$1:iphone",
                "http://yfrog.com/$1:iphone"),
        Movapic(
                "movapic.com",
                "https?://movapic\\.com/pic/([\\w\\-]+)",
                "http://image.movapic.com/pic/m_$1.jpeg",
                "http://image.movapic.com/pic/m_$1.jpeg",
                "http://image.movapic.com/pic/m_$1.jpeg",
                "http://image.movapic.com/pic/s_$1.jpeg",
                "http://image.movapic.com/pic/s_$1.jpeg"),
        HatenaPhotoLife(
                "f.hatena.ne.jp",
                "https?://f\\.hatena\\.ne\\.jp/(([\\w\\-])[\\w\\-]+)/((\\d{8})\\d+)",
                "http://img.f.hatena.ne.jp/images/fotolife/$2/$1/$4/$3.jpg",
                "http://img.f.hatena.ne.jp/images/fotolife/$2/$1/$4/$3.jpg",
                "http://img.f.hatena.ne.jp/images/fotolife/$2/$1/$4/$3.jpg",
                "http://img.f.hatena.ne.jp/images/fotolife/$2/$1/$4/$3_m.jpg",
                "http://img.f.hatena.ne.jp/images/fotolife/$2/$1/$4/$3_m.jpg"),
        ImgLy(
                "img.ly",
                "https?://img\\.ly/([\\w\\-]+)",
                "http://img.ly/show/full/$1",
                "http://img.ly/show/large/$1",
                "http://img.ly/show/large/$1",
                "http://img.ly/show/thumb/$1",
                "http://img.ly/show/thumb/$1"),
        Twitgoo(
                "twitgoo.com",
                "https?://twitgoo\\.com/([\\w\\-]+)",
                "http://twitgoo.com/$1/img",
                "http://twitgoo.com/$1/img",
                "http://twitgoo.com/$1/img",
                "http://twitgoo.com/$1/mini",
                "http://twitgoo.com/$1/mini"),
        /**
         * ImgurGallery is declared before Imgur, so its links come first in the results. Imgur
         * matches only direct .jpg URLs.
         */
        ImgurGallery(
                "imgur.com/gallery",
                "https?://imgur\\.com/gallery/([\\w\\-]+)",
                "http://i.imgur.com/$1.jpg",
                "http://i.imgur.com/$1l.jpg",
                "http://i.imgur.com/$1l.jpg",
                "http://i.imgur.com/$1m.jpg",
                "http://i.imgur.com/$1m.jpg"),
        Imgur(
                "imgur.com",
                "https?://(?:i.)?imgur\\.com/([\\w\\-]+)\\.jpg",
                "http://i.imgur.com/$1.jpg",
                "http://i.imgur.com/$1l.jpg",
                "http://i.imgur.com/$1l.jpg",
                "http://i.imgur.com/$1m.jpg",
                "http://i.imgur.com/$1s.jpg"),
        YouTube(
                "yotube.com",
                "https?://(?:www\\.youtube\\.com/watch(?:\\?|#!)v=|youtu\\.be/)([\\w\\-]+)(?:[-_.!~*'()a-zA-Z0-9;/?:@&=+$,%#]*)",
                "https://i.ytimg.com/vi/$1/hqdefault.jpg",
                "https://i.ytimg.com/vi/$1/hqdefault.jpg",
                "https://i.ytimg.com/vi/$1/mqdefault.jpg",
                "https://i.ytimg.com/vi/$1/mqdefault.jpg",
                "https://i.ytimg.com/vi/$1/default.jpg"),
        /**
         * The empty alternative makes the ln.is/ prefix optional.
         */
        OwLy(
                "ln.is/ow.ly",
                "https?://(?:ln.is/|)ow\\.ly/i/([\\w\\-]+)",
                "http://static.ow.ly/photos/original/$1.jpg",
                "http://static.ow.ly/photos/normal/$1.jpg",
                "http://static.ow.ly/photos/normal/$1.jpg",
                "http://static.ow.ly/photos/thumb/$1.jpg",
                "http://static.ow.ly/photos/thumb/$1.jpg"),
        /**
         * Only the second numeric path segment is captured as the photo id.
         */
        Photozou(
                "photozou.jp",
                "https?://photozou\\.jp/photo/show/\\d+/([\\d]+)",
                "http://kura3.photozou.jp/bin/photo/$1/org.bin?size=",
                "http://kura3.photozou.jp/bin/photo/$1/org.bin?size=800",
                "http://kura3.photozou.jp/bin/photo/$1/org.bin?size=800",
                "http://kura3.photozou.jp/bin/photo/$1",
                "http://kura3.photozou.jp/bin/photo/$1"),
        /**
         * Anchored at both ends, this matches only when the whole input URL is exactly a page URL.
         */
        Twipple(
                "p.twipple.jp",
                "^https?://p\\.twipple\\.jp/([\\w\\-]+)$",
                "http://p.twpl.jp/show/orig/$1",
                "http://p.twipple.jp/show/large/$1",
                "http://p.twipple.jp/show/large/$1",
                "http://p.twipple.jp/show/large/$1",
                "http://p.twipple.jp/show/thumb/$1"),
        /**
         * The pattern runs to the end of the URL, and its templates are not used, because extract
         * sends Vine links to AnimatedGifResolver instead.
         */
        Vine(
                "vine.co",
                "https?://vine.co/v/.*",
                "",
                "",
                "",
                "",
                ""),
        GifAnimation(
                "twitter.com",
                "https?://twitter.com/.*/photo/",
                "",
                "",
                "",
                "",
                "");

        public final String host;
        public final String pattern;
        /**
         * These are replacement strings for Matcher.replaceFirst, so $n refers to the n-th capture
         * group of pattern.
         */
        public final String originalTemplate;
        public final String largeTemplate;
        public final String mediumTemplate;
        public final String smallTemplate;
        public final String thumbTemplate;

        MediaService(String host, String pattern, String originalTemplate, String largeTemplate, String mediumTemplate, String smallTemplate, String thumbTemplate) {
            this.host = host;
            this.pattern = pattern;
            this.originalTemplate = originalTemplate;
            this.largeTemplate = largeTemplate;
            this.mediumTemplate = mediumTemplate;
            this.smallTemplate = smallTemplate;
            this.thumbTemplate = thumbTemplate;
        }
    }

    /**
     * The size URL fields come from MediaUrls.PhotoUrls. url is the matched text and the cache
     * key. photoUrl is set only for Flickr links. streamUrls starts as the array passed in, and
     * AnimatedGifResolver may replace it with a one-element array.
     */
    public static class MediaLink extends MediaUrls.PhotoUrls {
        public final String url;
        public MediaType type = null;
        public String photoUrl = null;
        public String[] streamUrls;

        public MediaLink(MediaType type, String url, String[] streamUrls) {
            this.type = type;
            this.url = url;
            this.streamUrls = streamUrls;
        }
    }
}
