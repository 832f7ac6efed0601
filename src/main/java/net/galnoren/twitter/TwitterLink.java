/*
 * Turns a link string into a URI, its query parameters and a LinkType for twitter.com intent,
 * status, search and profile URLs. parse fills the fields in order: the URI, the parameter map,
 * then classify. classify reads that map and adds entries taken from the path, such as status_id,
 * q, text or screen_name. getParam, buildText and getInReplyToId then read the finished map,
 * treating a missing key as empty.
 */
package net.galnoren.twitter;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.galnoren.text.Downloader;
import net.galnoren.text.ListUtils;
import net.galnoren.text.TextUtils;

public class TwitterLink {

    public enum LinkType {
        unknown,
        redirect,
        search,
        tweet,
        share,
        home,
        follow,
        status,
        statuses,
    }

    // <uri>?<query>#<fragment>
    // <query>: key1=value1&key2=value2
    public enum QueryParam {
        url,
        q,
        text,
        hashtags,
        status,
        in_reply_to,
        screen_name,
        via,
        status_id,
    }

    public String source;
    public URI uri;       // <uri>
    public Map<String, List<String>> parameters;

    public LinkType type;

    /**
     * Returns null instead of throwing, and classify treats a null URI as tweet.
     */
    public static URI parseUri(String link) {
        // 例外を捨てる
        try {
            return new URI(link);
        } catch (URISyntaxException ignored) {
            ignored.printStackTrace();
        }
        return null;
    }

    public static List<String> splitPath(String path) {
        List<String> segments = new ArrayList<>(Arrays.asList(path.split("/")));
        // Iterating backwards keeps removals from shifting unchecked indexes. For example,
        // "/intent/tweet" splits into "", "intent", "tweet" and keeps the last two.
        for (int index = segments.size() - 1; 0 <= index; --index) {
            if (TextUtils.isEmpty(segments.get(index)))
                segments.remove(index);
        }
        return segments;
    }

    public static String lastSegment(List<String> segments) {
        if (ListUtils.isNotEmpty(segments))
            return segments.get(segments.size() - 1);
        return "";
    }

    /**
     * The last segment is matched against LinkType names first, before the status and
     * segment-count rules. The home, status, search and single-segment branches add entries to
     * parameters.
     */
    public static LinkType classify(final URI uri, Map<String, List<String>> parameters) {
        if (null == uri)
            return LinkType.tweet;
        else {
            final String host = uri.getHost();
            // Any host ending in twitter.com passes, and a missing host, as in a relative link,
            // gives unknown.
            if (null == host || !host.endsWith("twitter.com"))
                return LinkType.unknown;
            final String rawPath = uri.getRawPath();
            List<String> segments = splitPath(rawPath);
            final String lastSeg = lastSegment(segments);
            if (TextUtils.equalsNullSafe(LinkType.redirect.name(), lastSeg))
                return LinkType.redirect;
            if (TextUtils.equalsNullSafe(LinkType.search.name(), lastSeg))
                return LinkType.search;   // intent/search
            if (TextUtils.equalsNullSafe(LinkType.follow.name(), lastSeg))
                return LinkType.follow;   // intent/follow
            if (TextUtils.equalsNullSafe(LinkType.tweet.name(), lastSeg))
                return LinkType.tweet;   // intent/tweet
            // Share links are reported as tweet.
            if (TextUtils.equalsNullSafe(LinkType.share.name(), lastSeg))
                return LinkType.tweet;   // intent/share
            if (TextUtils.equalsNullSafe(LinkType.home.name(), lastSeg)) {
                List<String> status = parameters.get(QueryParam.status.name());
                // Only the first status value is copied into text, and "" is added when status is
                // absent.
                String rawStatus = ListUtils.isNotEmpty(status) ? status.get(0) : "";
                Downloader.addParam(parameters, QueryParam.text.name(), rawStatus);
                return LinkType.tweet;   // intent/home
            }
            if (3 <= segments.size()) {
                // For example, "/jack/status/20" gives segments jack, status, 20 and records
                // status_id 20. statuses yields status too.
                if (TextUtils.equalsNullSafe(LinkType.status.name(), segments.get(1))) {
                    Downloader.addParam(parameters, QueryParam.status_id.name(), segments.get(2));
                    return LinkType.status;   // /status/{status_id}
                }
                if (TextUtils.equalsNullSafe(LinkType.statuses.name(), segments.get(1))) {
                    Downloader.addParam(parameters, QueryParam.status_id.name(), segments.get(2));
                    return LinkType.status;   // /statuses/{status_id}
                }
            } else if (2 == segments.size()) {
                if (TextUtils.equalsNullSafe(LinkType.search.name(), segments.get(0))) {
                    // An existing q takes precedence. Otherwise the segment is URL-decoded, so
                    // "/search/%23tag" adds q "#tag".
                    if (!ListUtils.isNotEmpty(parameters.get(QueryParam.q.name()))) {
                        String raw;
                        try {
                            raw = URLDecoder.decode(segments.get(1), "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                            raw = "";
                        }
                        Downloader.addParam(parameters, QueryParam.q.name(), raw);
                    }
                    return LinkType.search;   // //twitter.com/search/{q}
                }
            } else if (1 == segments.size()) {
                // For example, "/jack" gives follow with screen_name jack.
                Downloader.addParam(parameters, QueryParam.screen_name.name(), segments.get(0));
                return LinkType.follow;     // //twitter.com/{screen_name}
            }
            // 不完全あるいは未分類のURL
        }
        return LinkType.unknown;
    }

    public static TwitterLink parse(String link) {
        TwitterLink twitterLink = new TwitterLink();
        twitterLink.source = link;
        // URI の解析ではホスト以降の /#! を取り除く
        twitterLink.uri = parseUri(link.replace("/#!", ""));
        twitterLink.parameters = Downloader.parseParameters(link);
        twitterLink.type = classify(twitterLink.uri, twitterLink.parameters);
        return twitterLink;
    }

    /**
     * Returns the first value for the key, or "" when it is absent or has no values.
     */
    public String getParam(QueryParam param) {
        List<String> list = parameters.get(param.name());
        return ListUtils.isNotEmpty(list) ? list.get(0) : "";
    }

    public String buildText(String via) {
        String screen_name = getParam(QueryParam.screen_name);
        String text = getParam(QueryParam.text);
        String url = getParam(QueryParam.url);
        String hashtags =
                TextUtils.wrapAndJoin(getParam(QueryParam.hashtags), ",", " #", null);
        StringBuilder sb = new StringBuilder();
        if (TextUtils.isNotEmpty(screen_name))
            sb.append("@" + screen_name + " ");
        if (TextUtils.isNotEmpty(text))
            sb.append(text);
        if (TextUtils.isNotEmpty(url))
            sb.append(" " + url);
        if (TextUtils.isNotEmpty(hashtags))
            sb.append(hashtags);
        if (TextUtils.isNotEmpty(via))
            sb.append(" @" + via);
        return sb.toString();
    }

    /**
     * For example, "123" gives 123, while a missing value or "abc" gives 0.
     */
    public long getInReplyToId() {
        String in_reply_to_str = getParam(QueryParam.in_reply_to);
        try {
            if (TextUtils.isEmpty(in_reply_to_str))
                return 0;
            return Long.parseLong(in_reply_to_str);
        } catch (NumberFormatException ignored) {
            // 0
        }
        return 0;
    }
}
