// Local stand-in for Twitter's API, used by the start command and the tests. Not part of the app.
package twitterapi.stub;

import java.text.SimpleDateFormat;
import java.util.*;
import java.util.function.LongFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * In-memory state of the stand-in: users, follows, statuses, favourites, lists, DMs, media and tokens.
 * Renders them as the JSON shapes twitter4j 4.0.7 parses. All public-ish methods run under the lock of
 * this object; the server calls them one at a time.
 */
final class Store {
    /** A Twitter API error: HTTP status + Twitter error code + message. */
    static final class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int http;
        final int code;

        ApiError(int http, int code, String message) {
            super(message);
            this.http = http;
            this.code = code;
        }
    }

    /** Receives events for user streams: recipients (user id → "concerns the user himself") and a renderer. */
    interface EventSink {
        void emit(Map<Long, Boolean> recipients, LongFunction<Object> renderForViewer);
    }

    static final class User {
        long id, createdAt;
        String screenName, name, description = "", location = "", url;
        boolean isProtected, verified;
        final Set<Long> following = new LinkedHashSet<>();
        final Set<Long> followRequests = new LinkedHashSet<>(); // incoming, for protected accounts
        final LinkedHashSet<Long> favorites = new LinkedHashSet<>(); // status ids, oldest first
    }

    static final class Status {
        long id, userId, createdAt, inReplyToStatusId = -1, inReplyToUserId = -1, retweetOf = -1, quotedId = -1;
        String text, source = "<a href=\"http://127.0.0.1/\" rel=\"nofollow\">stand-in</a>";
        final List<Long> mediaIds = new ArrayList<>();
    }

    static final class UserList {
        long id, ownerId, createdAt;
        String name, slug, description = "", mode = "public";
        final Set<Long> members = new LinkedHashSet<>();
        final Set<Long> subscribers = new LinkedHashSet<>();
    }

    static final class Dm {
        long id, senderId, recipientId, createdAt;
        String text;
    }

    static final class Media {
        long id;
        byte[] bytes;
        String contentType;
        int w, h;
    }

    final Map<Long, User> users = new LinkedHashMap<>();
    final TreeMap<Long, Status> statuses = new TreeMap<>();
    final TreeMap<Long, UserList> lists = new TreeMap<>();
    final TreeMap<Long, Dm> dms = new TreeMap<>();
    final Map<Long, Media> media = new HashMap<>();
    final Map<String, Long> accessTokens = new LinkedHashMap<>(); // access token -> user id, seeded ones first
    final Map<String, String> tokenSecrets = new HashMap<>();    // access token -> secret
    final Map<String, String> apps = new HashMap<>();            // registered app: consumer key -> source
    private long nextId = 10_000;
    final String baseUrl;
    EventSink events = (r, f) -> { };

    Store(String baseUrl) { this.baseUrl = baseUrl; }

    synchronized long newId() { return ++nextId; }

    // ------------------------------------------------------------------ seed

    /** Forgets all state, as before the seed was loaded. */
    synchronized void clear() {
        users.clear(); statuses.clear(); lists.clear(); dms.clear(); media.clear(); accessTokens.clear(); tokenSecrets.clear(); apps.clear();
        nextId = 10_000;
    }

    /** Loads the seed file format documented in seed.json. */
    synchronized void load(Map<String, Object> seed) {
        for (Object o : Json.list(seed.get("users"))) {
            Map<String, Object> m = Json.map(o);
            User u = new User();
            u.id = Json.num(m.get("id"), 0);
            u.screenName = Json.str(m.get("screen_name"), "user" + u.id);
            u.name = Json.str(m.get("name"), u.screenName);
            u.description = Json.str(m.get("description"), "");
            u.location = Json.str(m.get("location"), "");
            u.url = (String) m.get("url");
            u.isProtected = Boolean.TRUE.equals(m.get("protected"));
            u.verified = Boolean.TRUE.equals(m.get("verified"));
            u.createdAt = parseDate(Json.str(m.get("created_at"), "Mon Jan 04 12:00:00 +0000 2010"));
            users.put(u.id, u);
            if (m.get("access_token") != null) {
                accessTokens.put((String) m.get("access_token"), u.id);
                tokenSecrets.put((String) m.get("access_token"), Json.str(m.get("access_token_secret"), "secret"));
            }
            bump(u.id);
        }
        for (Object o : Json.list(seed.get("follows"))) {
            List<Object> pair = Json.list(o);
            user(Json.num(pair.get(0), 0)).following.add(Json.num(pair.get(1), 0));
        }
        for (Object o : Json.list(seed.get("statuses"))) {
            Map<String, Object> m = Json.map(o);
            Status s = new Status();
            s.id = Json.num(m.get("id"), 0);
            s.userId = Json.num(m.get("user_id"), 0);
            s.createdAt = parseDate((String) m.get("created_at"));
            s.retweetOf = Json.num(m.get("retweet_of"), -1);
            s.quotedId = Json.num(m.get("quoted_status_id"), -1);
            s.text = Json.str(m.get("text"), "");
            setReply(s, Json.num(m.get("in_reply_to_status_id"), -1));
            statuses.put(s.id, s);
            for (Object f : Json.list(m.get("favorited_by"))) user(Json.num(f, 0)).favorites.add(s.id);
            bump(s.id);
        }
        for (Object o : Json.list(seed.get("lists"))) {
            Map<String, Object> m = Json.map(o);
            UserList l = new UserList();
            l.id = Json.num(m.get("id"), 0);
            l.ownerId = Json.num(m.get("owner_id"), 0);
            l.name = Json.str(m.get("name"), "list");
            l.slug = slug(l.name);
            l.description = Json.str(m.get("description"), "");
            l.mode = Json.str(m.get("mode"), "public");
            l.createdAt = parseDate((String) m.get("created_at"));
            for (Object x : Json.list(m.get("members"))) l.members.add(Json.num(x, 0));
            for (Object x : Json.list(m.get("subscribers"))) l.subscribers.add(Json.num(x, 0));
            lists.put(l.id, l);
            bump(l.id);
        }
        for (Object o : Json.list(seed.get("apps"))) {
            Map<String, Object> m = Json.map(o);
            apps.put((String) m.get("consumer_key"), "<a href=\"" + Json.str(m.get("url"), "http://127.0.0.1/")
                    + "\" rel=\"nofollow\">" + m.get("name") + "</a>");
        }
        for (Object o : Json.list(seed.get("direct_messages"))) {
            Map<String, Object> m = Json.map(o);
            Dm d = new Dm();
            d.id = Json.num(m.get("id"), 0);
            d.senderId = Json.num(m.get("sender_id"), 0);
            d.recipientId = Json.num(m.get("recipient_id"), 0);
            d.text = Json.str(m.get("text"), "");
            d.createdAt = parseDate((String) m.get("created_at"));
            dms.put(d.id, d);
            bump(d.id);
        }
    }

    private void bump(long id) { nextId = Math.max(nextId, id); }

    // ------------------------------------------------------------------ dates & text helpers

    static String formatDate(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }

    static long parseDate(String s) {
        if (s == null) return System.currentTimeMillis();
        try {
            SimpleDateFormat f = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
            return f.parse(s).getTime();
        } catch (java.text.ParseException e) {
            throw new IllegalArgumentException("bad date in seed: " + s);
        }
    }

    static String slug(String name) {
        return name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_]+", "-").replaceAll("^-|-$", "");
    }

    private static final Pattern HASHTAG = Pattern.compile("(?<![\\p{L}\\p{N}_&#])#([\\p{L}\\p{N}_]*\\p{L}[\\p{L}\\p{N}_]*)");
    private static final Pattern MENTION = Pattern.compile("(?<![\\p{L}\\p{N}_@])@([A-Za-z0-9_]{1,15})");
    private static final Pattern URL = Pattern.compile("https?://[^\\s]+");
    private static final Pattern STATUS_URL = Pattern.compile("/status(?:es)?/(\\d+)");

    static List<String> hashtags(String text) {
        List<String> out = new ArrayList<>();
        Matcher m = HASHTAG.matcher(text);
        while (m.find()) out.add(m.group(1));
        return out;
    }

    private static List<Object> indices(String text, int start, int end) {
        return List.of(text.codePointCount(0, start), text.codePointCount(0, end));
    }

    // ------------------------------------------------------------------ lookups

    synchronized User user(long id) {
        User u = users.get(id);
        if (u == null) throw new ApiError(404, 50, "User not found.");
        return u;
    }

    synchronized User userByName(String screenName) {
        for (User u : users.values()) if (u.screenName.equalsIgnoreCase(screenName)) return u;
        throw new ApiError(404, 50, "User not found.");
    }

    synchronized Status status(long id) {
        Status s = statuses.get(id);
        if (s == null) throw new ApiError(404, 144, "No status found with that ID.");
        return s;
    }

    synchronized UserList list(long id) {
        UserList l = lists.get(id);
        if (l == null) throw new ApiError(404, 34, "Sorry, that page does not exist.");
        return l;
    }

    synchronized UserList listBySlug(long ownerId, String slug) {
        for (UserList l : lists.values()) if (l.ownerId == ownerId && l.slug.equalsIgnoreCase(slug)) return l;
        throw new ApiError(404, 34, "Sorry, that page does not exist.");
    }

    boolean follows(long a, long b) { User u = users.get(a); return u != null && u.following.contains(b); }

    List<Long> followers(long id) {
        List<Long> out = new ArrayList<>();
        for (User u : users.values()) if (u.following.contains(id)) out.add(u.id);
        return out;
    }

    private Set<Long> mentionedIds(String text) {
        Set<Long> out = new LinkedHashSet<>();
        Matcher m = MENTION.matcher(text);
        while (m.find()) for (User u : users.values()) if (u.screenName.equalsIgnoreCase(m.group(1))) out.add(u.id);
        return out;
    }

    /** The text as shown: a retweet reads "RT @author: original text". */
    String textOf(Status s) {
        if (s.retweetOf < 0) return s.text;
        Status orig = statuses.get(s.retweetOf);
        return orig == null ? s.text : "RT @" + user(orig.userId).screenName + ": " + orig.text;
    }

    int favoriteCount(long statusId) {
        int n = 0;
        for (User u : users.values()) if (u.favorites.contains(statusId)) n++;
        return n;
    }

    int retweetCount(long statusId) {
        int n = 0;
        for (Status s : statuses.values()) if (s.retweetOf == statusId) n++;
        return n;
    }

    Status retweetBy(long viewer, long statusId) {
        for (Status s : statuses.values()) if (s.retweetOf == statusId && s.userId == viewer) return s;
        return null;
    }

    boolean canSee(long viewer, User author) {
        return !author.isProtected || author.id == viewer || follows(viewer, author.id);
    }

    // ------------------------------------------------------------------ rendering

    synchronized Map<String, Object> userJson(User u, long viewer) {
        String avatar = baseUrl + "profile_images/" + u.id + "/avatar_normal.png";
        Map<String, Object> m = Json.obj("id", u.id, "id_str", String.valueOf(u.id), "name", u.name,
                "screen_name", u.screenName, "location", u.location, "description", u.description,
                "url", u.url, "entities", Json.obj("description", Json.obj("urls", List.of())),
                "protected", u.isProtected, "followers_count", followers(u.id).size(),
                "friends_count", u.following.size(), "listed_count", countListed(u.id),
                "created_at", formatDate(u.createdAt), "favourites_count", u.favorites.size(),
                "utc_offset", null, "time_zone", null, "geo_enabled", false, "verified", u.verified,
                "statuses_count", statuses.values().stream().filter(s -> s.userId == u.id).count(),
                "lang", "en", "contributors_enabled", false, "is_translator", false,
                "profile_background_color", "C0DEED", "profile_background_image_url", null,
                "profile_background_image_url_https", null, "profile_background_tile", false,
                "profile_image_url", avatar, "profile_image_url_https", avatar,
                "profile_link_color", "1DA1F2", "profile_sidebar_border_color", "C0DEED",
                "profile_sidebar_fill_color", "DDEEF6", "profile_text_color", "333333",
                "profile_use_background_image", true, "default_profile", true, "default_profile_image", false,
                "following", follows(viewer, u.id), "follow_request_sent", u.followRequests.contains(viewer),
                "notifications", false);
        return m;
    }

    private int countListed(long userId) {
        int n = 0;
        for (UserList l : lists.values()) if (l.members.contains(userId)) n++;
        return n;
    }

    synchronized Map<String, Object> statusJson(Status s, long viewer) {
        User author = user(s.userId);
        Status orig = s.retweetOf >= 0 ? statuses.get(s.retweetOf) : null;
        Status counted = orig != null ? orig : s;
        String text = textOf(s);
        List<Object> hashtags = new ArrayList<>(), mentions = new ArrayList<>(), urls = new ArrayList<>();
        Matcher m = HASHTAG.matcher(text);
        while (m.find()) hashtags.add(Json.obj("text", m.group(1), "indices", indices(text, m.start(), m.end())));
        m = MENTION.matcher(text);
        while (m.find()) {
            for (User u : users.values()) {
                if (!u.screenName.equalsIgnoreCase(m.group(1))) continue;
                mentions.add(Json.obj("screen_name", u.screenName, "name", u.name, "id", u.id,
                        "id_str", String.valueOf(u.id), "indices", indices(text, m.start(), m.end())));
            }
        }
        m = URL.matcher(text);
        while (m.find()) {
            String url = m.group();
            // url and expanded_url both give the link as typed, and the text keeps it. Twitter
            // puts a t.co link in url and in the text.
            urls.add(Json.obj("url", url, "expanded_url", url, "display_url", url.replaceFirst("^https?://", ""),
                    "indices", indices(text, m.start(), m.end())));
        }
        String full = text;
        List<Object> mediaJson = new ArrayList<>();
        List<Long> mediaIds = orig != null ? orig.mediaIds : s.mediaIds;
        if (!mediaIds.isEmpty()) {
            String link = "https://t.co/" + mediaCode(counted), expanded = expandedMediaUrl(counted);
            int start = full.length() + 1;
            full = full + " " + link;
            for (long id : mediaIds) {
                Media md = media.get(id);
                if (md == null) continue;
                String mediaUrl = mediaUrl(md);
                // The small, medium and large sizes all repeat the upload's own dimensions;
                // Twitter scales small and medium down.
                Map<String, Object> size = Json.obj("w", md.w, "h", md.h, "resize", "fit");
                boolean video = md.contentType.startsWith("video/");
                Map<String, Object> entity = Json.obj("id", id, "id_str", String.valueOf(id), "indices", indices(full, start, full.length()),
                        "media_url", mediaUrl.replace("https:", "http:"), "media_url_https", mediaUrl, "url", link,
                        "display_url", "pic.twitter.com/" + mediaCode(counted), "expanded_url", expanded, "type", video ? "video" : "photo",
                        "sizes", Json.obj("thumb", Json.obj("w", 150, "h", 150, "resize", "crop"), "small", size,
                                "medium", size, "large", size));
                // Aspect ratio, duration and bitrate are fixed values here, whatever the file
                // holds; Twitter reports the video's real ones.
                if (video) entity.put("video_info", Json.obj("aspect_ratio", List.of(16, 9), "duration_millis", 0,
                        "variants", List.of(Json.obj("bitrate", 0, "content_type", md.contentType, "url", videoUrl(md)))));
                mediaJson.add(entity);
            }
        }
        // symbols is always empty; Twitter lists the tweet's cashtags there.
        Map<String, Object> entities = Json.obj("hashtags", hashtags, "symbols", List.of(),
                "user_mentions", mentions, "urls", urls);
        // lang is always "en"; Twitter sets a detected language code for each tweet.
        Map<String, Object> out = Json.obj("created_at", formatDate(s.createdAt), "id", s.id,
                "id_str", String.valueOf(s.id), "full_text", full, "text", full, "truncated", false,
                "display_text_range", List.of(0, text.codePointCount(0, text.length())),
                "entities", entities, "source", s.source,
                "in_reply_to_status_id", s.inReplyToStatusId < 0 ? null : s.inReplyToStatusId,
                "in_reply_to_status_id_str", s.inReplyToStatusId < 0 ? null : String.valueOf(s.inReplyToStatusId),
                "in_reply_to_user_id", s.inReplyToUserId < 0 ? null : s.inReplyToUserId,
                "in_reply_to_user_id_str", s.inReplyToUserId < 0 ? null : String.valueOf(s.inReplyToUserId),
                "in_reply_to_screen_name", s.inReplyToUserId < 0 ? null : user(s.inReplyToUserId).screenName,
                "user", userJson(author, viewer), "geo", null, "coordinates", null, "place", null,
                "contributors", null, "is_quote_status", s.quotedId >= 0,
                "retweet_count", retweetCount(counted.id), "favorite_count", favoriteCount(counted.id),
                "favorited", users.containsKey(viewer) && user(viewer).favorites.contains(counted.id),
                "retweeted", retweetBy(viewer, counted.id) != null, "possibly_sensitive", false, "lang", "en");
        if (!mediaJson.isEmpty()) {
            entities.put("media", mediaJson);
            out.put("extended_entities", Json.obj("media", mediaJson));
        }
        if (orig != null) out.put("retweeted_status", statusJson(orig, viewer));
        if (s.quotedId >= 0) {
            out.put("quoted_status_id", s.quotedId);
            out.put("quoted_status_id_str", String.valueOf(s.quotedId));
            Status q = statuses.get(s.quotedId);
            if (q != null) out.put("quoted_status", statusJson(q, viewer));
        }
        Status mine = retweetBy(viewer, counted.id);
        if (mine != null) out.put("current_user_retweet", Json.obj("id", mine.id, "id_str", String.valueOf(mine.id)));
        return out;
    }

    /** As Twitter gives them: photos on pbs.twimg.com, a video's still under its thumb path, its file on video.twimg.com. */
    static String mediaUrl(Media md) {
        return md.contentType.startsWith("video/") ? "https://pbs.twimg.com/ext_tw_video_thumb/" + md.id + "/pu/img/" + md.id + ".jpg"
                : "https://pbs.twimg.com/media/" + md.id + extension(md.contentType);
    }

    static String videoUrl(Media md) {
        return "https://video.twimg.com/ext_tw_video/" + md.id + "/pu/vid/" + md.id + extension(md.contentType);
    }

    private static String mediaCode(Status s) { return Long.toString(s.id, 36); }

    private String expandedMediaUrl(Status s) {
        // Videos get /photo/1 too; Twitter gives a video's expanded_url the /video/1 suffix.
        return statusUrl(s) + "/photo/1";
    }

    private String statusUrl(Status s) {
        return "https://twitter.com/" + user(s.userId).screenName + "/status/" + s.id;
    }

    static String extension(String contentType) {
        if (contentType == null) return ".png";
        if (contentType.contains("jpeg") || contentType.contains("jpg")) return ".jpg";
        if (contentType.contains("gif")) return ".gif";
        if (contentType.contains("mp4")) return ".mp4";
        return ".png";
    }

    synchronized List<Object> statusesJson(List<Status> list, long viewer) {
        List<Object> out = new ArrayList<>();
        for (Status s : list) out.add(statusJson(s, viewer));
        return out;
    }

    synchronized Map<String, Object> listJson(UserList l, long viewer) {
        User owner = user(l.ownerId);
        return Json.obj("id", l.id, "id_str", String.valueOf(l.id), "name", l.name, "slug", l.slug,
                "full_name", "@" + owner.screenName + "/" + l.slug, "uri", "/" + owner.screenName + "/lists/" + l.slug,
                "description", l.description, "mode", l.mode, "member_count", l.members.size(),
                "subscriber_count", l.subscribers.size(), "following", l.subscribers.contains(viewer),
                "created_at", formatDate(l.createdAt), "user", userJson(owner, viewer));
    }

    /** Legacy (pre-2018) direct message shape; twitter4j's DirectMessageJSONImpl reads it too. */
    synchronized Map<String, Object> dmJson(Dm d, long viewer) {
        User from = user(d.senderId), to = user(d.recipientId);
        return Json.obj("id", d.id, "id_str", String.valueOf(d.id), "text", d.text,
                "sender_id", from.id, "sender_id_str", String.valueOf(from.id), "sender_screen_name", from.screenName,
                "recipient_id", to.id, "recipient_id_str", String.valueOf(to.id), "recipient_screen_name", to.screenName,
                "created_at", formatDate(d.createdAt), "sender", userJson(from, viewer), "recipient", userJson(to, viewer),
                "entities", Json.obj("hashtags", List.of(), "symbols", List.of(), "user_mentions", List.of(), "urls", List.of()));
    }

    /** Direct message event shape (direct_messages/events/*), as twitter4j 4.0.7 calls them. */
    synchronized Map<String, Object> dmEventJson(Dm d) {
        return Json.obj("type", "message_create", "id", String.valueOf(d.id), "created_timestamp", String.valueOf(d.createdAt),
                "message_create", Json.obj("target", Json.obj("recipient_id", String.valueOf(d.recipientId)),
                        "sender_id", String.valueOf(d.senderId),
                        "message_data", Json.obj("text", d.text, "entities", Json.obj("hashtags", List.of(),
                                "symbols", List.of(), "user_mentions", List.of(), "urls", List.of()))));
    }

    // ------------------------------------------------------------------ queries

    /** Newest first. */
    synchronized List<Status> select(java.util.function.Predicate<Status> p) {
        List<Status> out = new ArrayList<>();
        for (Status s : statuses.descendingMap().values()) if (p.test(s)) out.add(s);
        return out;
    }

    synchronized List<Status> homeTimeline(long viewer) {
        return select(s -> s.userId == viewer || follows(viewer, s.userId));
    }

    synchronized List<Status> mentions(long viewer) {
        return select(s -> s.retweetOf < 0 && s.userId != viewer && mentionedIds(s.text).contains(viewer));
    }

    synchronized List<Status> userTimeline(long viewer, long userId, boolean includeRts, boolean excludeReplies) {
        User u = user(userId);
        if (!canSee(viewer, u)) throw new ApiError(401, 179, "Sorry, you are not authorized to see this status.");
        return select(s -> s.userId == userId && (includeRts || s.retweetOf < 0)
                && !(excludeReplies && s.inReplyToStatusId >= 0));
    }

    synchronized List<Status> retweetsOfMe(long viewer) {
        return select(s -> s.userId == viewer && s.retweetOf < 0 && retweetCount(s.id) > 0);
    }

    synchronized List<Status> favorites(long userId) {
        List<Status> out = new ArrayList<>();
        List<Long> ids = new ArrayList<>(user(userId).favorites);
        Collections.reverse(ids);
        for (long id : ids) if (statuses.containsKey(id)) out.add(statuses.get(id));
        return out;
    }

    /**
     * Search: plain words (whole words, case-insensitive), "quoted phrases", #hashtag, @mention, from:, to:,
     * url:, filter:images|media|links|retweets|replies, a leading '-' negates a term, OR between terms,
     * ( ) groups terms. Links are the text's, the media's (pic.twitter.com, pbs.twimg.com) and a quoted status's.
     */
    synchronized List<Status> search(long viewer, String q) {
        List<String> tokens = new ArrayList<>();
        Matcher m = Pattern.compile("-?\"[^\"]*\"|[()]|[^\\s()]+").matcher(q);
        while (m.find()) tokens.add(m.group());
        java.util.function.Predicate<Status> query = group(tokens, new int[1]);
        // Every stored status is searched, however old; Twitter's standard search covers only
        // about the last seven days.
        return select(s -> canSee(viewer, user(s.userId)) && query.test(s));
    }

    /** Terms up to a ")" or the end: alternatives (split by OR) of terms that must all match. */
    private java.util.function.Predicate<Status> group(List<String> tokens, int[] pos) {
        java.util.function.Predicate<Status> any = s -> false, all = s -> true;
        while (pos[0] < tokens.size()) {
            String t = tokens.get(pos[0]++);
            if (t.equals(")")) break;
            if (t.equals("OR")) {
                any = any.or(all);
                all = s -> true;
            } else {
                all = all.and(t.equals("(") ? group(tokens, pos) : s -> matches(s, t.replace("\"", "")));
            }
        }
        return any.or(all);
    }

    private boolean matches(Status s, String term) {
        if (term.startsWith("-") && term.length() > 1) return !matches(s, term.substring(1));
        String t = term.toLowerCase(Locale.ROOT);
        String text = textOf(s).toLowerCase(Locale.ROOT);
        Status counted = s.retweetOf >= 0 && statuses.containsKey(s.retweetOf) ? statuses.get(s.retweetOf) : s;
        if (t.startsWith("from:")) return user(s.userId).screenName.equalsIgnoreCase(strip(t.substring(5)));
        if (t.startsWith("to:")) {
            String name = strip(t.substring(3));
            return (s.inReplyToUserId >= 0 && user(s.inReplyToUserId).screenName.equalsIgnoreCase(name))
                    || text.startsWith("@" + name);
        }
        if (t.startsWith("url:")) return urlsOf(s).stream().anyMatch(u -> u.toLowerCase(Locale.ROOT).contains(t.substring(4)));
        switch (t) {
            case "filter:media", "filter:twimg":
                return !counted.mediaIds.isEmpty();
            case "filter:images", "filter:native_video", "filter:videos":
                return counted.mediaIds.stream().anyMatch(id -> media.containsKey(id)
                        && media.get(id).contentType.startsWith("video/") == !t.equals("filter:images"));
            case "filter:links":
                return !counted.mediaIds.isEmpty() || !urlsOf(s).isEmpty();
            case "filter:retweets", "filter:nativeretweets":
                return s.retweetOf >= 0;
            case "filter:replies":
                return s.inReplyToStatusId >= 0;
            default:
        }
        // A $term is matched against hashtags, since no cashtags are kept; on Twitter a $ term
        // searches cashtags.
        if (t.startsWith("#") || t.startsWith("$")) {
            return hashtags(text).stream().anyMatch(h -> h.equalsIgnoreCase(t.substring(1)));
        }
        if (t.startsWith("@")) return mentionedIds(textOf(s)).stream().anyMatch(id -> users.get(id).screenName.equalsIgnoreCase(t.substring(1)));
        if (t.contains(":") && !t.startsWith("http")) return true; // unknown operators (lang:, since:, ...) don't filter
        if (t.isEmpty()) return true;
        Pattern word = Pattern.compile((Character.isLetterOrDigit(t.charAt(0)) ? "(?<![\\p{L}\\p{N}_])" : "") + Pattern.quote(t)
                + (Character.isLetterOrDigit(t.charAt(t.length() - 1)) ? "(?![\\p{L}\\p{N}_])" : ""));
        return word.matcher(text).find() || urlsOf(s).stream().anyMatch(u -> word.matcher(u.toLowerCase(Locale.ROOT)).find());
    }

    private static String strip(String name) { return name.startsWith("@") ? name.substring(1) : name; }

    private List<String> urlsOf(Status s) {
        List<String> out = new ArrayList<>();
        Matcher m = URL.matcher(textOf(s));
        while (m.find()) out.add(m.group());
        Status counted = s.retweetOf >= 0 && statuses.containsKey(s.retweetOf) ? statuses.get(s.retweetOf) : s;
        for (long id : counted.mediaIds) {
            if (!media.containsKey(id)) continue;
            out.add("https://pic.twitter.com/" + mediaCode(counted));
            out.add(expandedMediaUrl(counted));
            out.add(mediaUrl(media.get(id)));
        }
        if (s.quotedId >= 0 && statuses.containsKey(s.quotedId)) {
            out.add(statusUrl(statuses.get(s.quotedId)));
        }
        return out;
    }

    /** Hashtag counts over all stored statuses (retweets count too), most used first. */
    synchronized List<Map.Entry<String, Integer>> trends() {
        Map<String, Integer> counts = new HashMap<>();
        Map<String, String> spelling = new HashMap<>();
        for (Status s : statuses.values()) {
            for (String h : new LinkedHashSet<>(hashtags(textOf(s)))) {
                String key = h.toLowerCase(Locale.ROOT);
                counts.merge(key, 1, Integer::sum);
                spelling.putIfAbsent(key, h);
            }
        }
        List<Map.Entry<String, Integer>> out = new ArrayList<>();
        for (var e : counts.entrySet()) out.add(Map.entry("#" + spelling.get(e.getKey()), e.getValue()));
        out.sort((a, b) -> a.getValue().equals(b.getValue()) ? a.getKey().compareToIgnoreCase(b.getKey()) : b.getValue() - a.getValue());
        return out;
    }

    // ------------------------------------------------------------------ changes

    private void setReply(Status s, long inReplyTo) {
        if (inReplyTo < 0) return;
        Status parent = statuses.get(inReplyTo);
        if (parent == null) return;
        s.inReplyToStatusId = parent.id;
        s.inReplyToUserId = parent.userId;
    }

    synchronized Status post(long viewer, String text, long inReplyTo, List<Long> mediaIds, String attachmentUrl, String consumerKey) {
        if (text == null) text = "";
        if (text.isBlank() && (mediaIds == null || mediaIds.isEmpty()))
            throw new ApiError(403, 170, "Missing required parameter: status.");
        // Length here is the plain code-point count, with links at their typed length. Twitter
        // weighs the text instead, counting each link as 23 and many CJK characters as 2, so a
        // text can pass one check and fail the other.
        if (text.codePointCount(0, text.length()) > 280) throw new ApiError(403, 186, "Tweet needs to be a bit shorter.");
        for (Status s : statuses.descendingMap().values()) {
            if (s.userId == viewer && s.retweetOf < 0 && s.text.equals(text) && !text.isEmpty())
                throw new ApiError(403, 187, "Status is a duplicate.");
        }
        Status s = new Status();
        s.id = newId();
        s.userId = viewer;
        s.createdAt = System.currentTimeMillis();
        s.text = text;
        s.source = apps.getOrDefault(consumerKey, s.source);
        setReply(s, inReplyTo);
        if (mediaIds != null) {
            for (long id : mediaIds) {
                if (!media.containsKey(id)) throw new ApiError(400, 324, "Invalid media id " + id);
                s.mediaIds.add(id);
            }
        }
        Matcher q = STATUS_URL.matcher(attachmentUrl != null ? attachmentUrl : text);
        while (q.find()) if (statuses.containsKey(Long.parseLong(q.group(1)))) s.quotedId = Long.parseLong(q.group(1));
        statuses.put(s.id, s);
        emitStatus(s);
        return s;
    }

    private void emitStatus(Status s) {
        Map<Long, Boolean> to = new LinkedHashMap<>();
        to.put(s.userId, true);
        for (long f : followers(s.userId)) to.put(f, false);
        for (long id : mentionedIds(textOf(s))) if (canSee(id, user(s.userId))) to.put(id, true);
        if (s.retweetOf >= 0) to.put(statuses.get(s.retweetOf).userId, true);
        events.emit(to, v -> statusJson(s, v));
    }

    /** Deletes the viewer's status (and retweets of it); returns the status as it was. */
    synchronized Map<String, Object> destroy(long viewer, long id) {
        Status s = status(id);
        if (s.userId != viewer) throw new ApiError(403, 183, "You may not delete another user's status.");
        Map<Long, Boolean> to = new LinkedHashMap<>();
        to.put(s.userId, true);
        for (long f : followers(s.userId)) to.put(f, false);
        Map<String, Object> json = statusJson(s, viewer);
        statuses.remove(id);
        for (Status rt : select(x -> x.retweetOf == id)) statuses.remove(rt.id);
        for (User u : users.values()) u.favorites.remove(id);
        events.emit(to, v -> Json.obj("delete", Json.obj("status", Json.obj("id", s.id, "id_str", String.valueOf(s.id),
                "user_id", s.userId, "user_id_str", String.valueOf(s.userId)))));
        return json;
    }

    synchronized Status retweet(long viewer, long id) {
        Status target = status(id);
        if (target.retweetOf >= 0) target = status(target.retweetOf);
        if (!canSee(viewer, user(target.userId)) || user(target.userId).isProtected && target.userId != viewer)
            throw new ApiError(403, 328, "Retweet is not permissible for this status.");
        if (retweetBy(viewer, target.id) != null) throw new ApiError(403, 327, "You have already retweeted this Tweet.");
        Status rt = new Status();
        rt.id = newId();
        rt.userId = viewer;
        rt.createdAt = System.currentTimeMillis();
        rt.retweetOf = target.id;
        rt.text = "";
        statuses.put(rt.id, rt);
        emitStatus(rt);
        return rt;
    }

    synchronized Status unretweet(long viewer, long id) {
        Status target = status(id);
        if (target.retweetOf >= 0) target = status(target.retweetOf);
        Status mine = retweetBy(viewer, target.id);
        if (mine != null) destroy(viewer, mine.id);
        return target;
    }

    synchronized Status favorite(long viewer, long id, boolean create) {
        Status s = status(id);
        User me = user(viewer);
        if (create) {
            if (!me.favorites.add(id)) throw new ApiError(403, 139, "You have already favorited this status.");
        } else if (!me.favorites.remove(id)) {
            throw new ApiError(404, 144, "No status found with that ID.");
        }
        Map<Long, Boolean> to = new LinkedHashMap<>();
        to.put(viewer, true);
        to.put(s.userId, true);
        events.emit(to, v -> Json.obj("event", create ? "favorite" : "unfavorite", "created_at", formatDate(System.currentTimeMillis()),
                "source", userJson(me, v), "target", userJson(user(s.userId), v), "target_object", statusJson(s, v)));
        return s;
    }

    synchronized User follow(long viewer, long target, boolean create) {
        User me = user(viewer), other = user(target);
        if (create && target != viewer && !me.following.contains(target)) {
            if (other.isProtected) {
                other.followRequests.add(viewer);
            } else {
                me.following.add(target);
                Map<Long, Boolean> to = new LinkedHashMap<>();
                to.put(viewer, true);
                to.put(target, true);
                events.emit(to, v -> Json.obj("event", "follow", "created_at", formatDate(System.currentTimeMillis()),
                        "source", userJson(me, v), "target", userJson(other, v)));
            }
        } else if (!create) {
            other.followRequests.remove(viewer);
            if (me.following.remove(target)) {
                events.emit(Map.of(viewer, true), v -> Json.obj("event", "unfollow", "created_at",
                        formatDate(System.currentTimeMillis()), "source", userJson(me, v), "target", userJson(other, v)));
            }
        }
        return other;
    }

    synchronized Dm sendDm(long viewer, long recipient, String text) {
        // No follow check is made here. Twitter refuses a message to a user who neither follows
        // the sender nor accepts messages from anyone.
        if (text == null || text.isEmpty()) throw new ApiError(403, 151, "There was an error sending your message: text is empty.");
        user(recipient);
        Dm d = new Dm();
        d.id = newId();
        d.senderId = viewer;
        d.recipientId = recipient;
        d.text = text;
        d.createdAt = System.currentTimeMillis();
        dms.put(d.id, d);
        Map<Long, Boolean> to = new LinkedHashMap<>();
        to.put(viewer, true);
        to.put(recipient, true);
        events.emit(to, v -> Json.obj("direct_message", dmJson(d, v)));
        return d;
    }

    synchronized UserList saveList(long viewer, UserList existing, String name, String mode, String description) {
        UserList l = existing;
        if (l == null) {
            if (name == null || name.isBlank()) throw new ApiError(403, 38, "name parameter is missing.");
            l = new UserList();
            l.id = newId();
            l.ownerId = viewer;
            l.createdAt = System.currentTimeMillis();
            lists.put(l.id, l);
        } else if (l.ownerId != viewer) {
            throw new ApiError(403, 34, "Sorry, that page does not exist.");
        }
        if (name != null && !name.isBlank()) { l.name = name; l.slug = slug(name); }
        if (mode != null) l.mode = "private".equals(mode) ? "private" : "public";
        if (description != null) l.description = description;
        return l;
    }

    synchronized Media addMedia(byte[] bytes, String contentType) {
        Media md = new Media();
        md.id = newId();
        md.bytes = bytes;
        md.contentType = contentType == null || contentType.startsWith("application/") ? sniff(bytes) : contentType;
        try {
            java.awt.image.BufferedImage img = javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(bytes));
            if (img != null) { md.w = img.getWidth(); md.h = img.getHeight(); }
        } catch (Exception ignored) {
            // not an image the JDK can read: size stays 0x0
        }
        media.put(md.id, md);
        return md;
    }

    private static String sniff(byte[] b) {
        if (b.length > 3 && (b[0] & 0xff) == 0xFF && (b[1] & 0xff) == 0xD8) return "image/jpeg";
        if (b.length > 3 && b[0] == 'G' && b[1] == 'I' && b[2] == 'F') return "image/gif";
        return "image/png";
    }
}
