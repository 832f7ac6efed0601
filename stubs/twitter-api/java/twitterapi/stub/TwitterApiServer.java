// Local stand-in for Twitter's API, used by the start command and the tests. Not part of the app.
package twitterapi.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadLocalRandom;

import twitterapi.stub.Store.ApiError;
import twitterapi.stub.Store.Dm;
import twitterapi.stub.Store.Status;
import twitterapi.stub.Store.User;
import twitterapi.stub.Store.UserList;

/**
 * A small local stand-in for Twitter's REST API 1.1, OAuth 1.0a and user stream, as twitter4j 4.0.7 calls them.
 * Everything is kept in memory, seeded from a JSON file. OAuth signatures are not checked: the caller is
 * identified by the oauth_token of its Authorization header.
 */
public final class TwitterApiServer {
    /**
     * Every route gets the same 900 calls per 15-minute window in this stub, while Twitter sets
     * the limit per endpoint, and some endpoints, such as statuses/home_timeline, allow only 15.
     */
    static final int RATE_LIMIT = 900;
    static final long RATE_WINDOW_MILLIS = 15 * 60 * 1000L;

    private final HttpServer http;
    private final int port;
    private final ExecutorService pool;
    private final Store store;
    private final Map<String, Object> seed;
    private final UserStream stream;
    private final Map<String, RequestToken> requestTokens = new HashMap<>();
    private final Map<String, long[]> rateLimits = new HashMap<>(); // "token resource" -> {remaining, resetEpochSeconds}
    private final SecureRandom random = new SecureRandom();

    private static final class RequestToken {
        String token, secret, pin, callback;
        long userId; // the seeded user who signs in: the first one, or the one picked on the authorize page
    }

    private TwitterApiServer(HttpServer http, ExecutorService pool, Map<String, Object> seed) {
        this.http = http;
        this.port = http.getAddress().getPort();
        this.pool = pool;
        this.store = new Store(baseUrl());
        this.seed = seed;
        this.store.load(seed);
        this.stream = new UserStream(store, 10_000);
        this.store.events = stream;
    }

    /** Goes back to the state of the seed file (each test starts from it). */
    public void reset() {
        synchronized (store) {
            store.clear();
            store.load(seed);
            rateLimits.clear();
            requestTokens.clear();
        }
    }

    /** Starts a stand-in on 127.0.0.1 and a free port, with the state of the given seed file. */
    public static TwitterApiServer start(Path seedFile) throws IOException {
        Map<String, Object> seed = Json.map(Json.parse(Files.readString(seedFile, StandardCharsets.UTF_8)));
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        ExecutorService pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "twitter-api-stand-in");
            t.setDaemon(true);
            return t;
        });
        TwitterApiServer server = new TwitterApiServer(http, pool, seed);
        http.setExecutor(pool);
        http.createContext("/", server::handle);
        http.start();
        return server;
    }

    public int port() { return port; }

    public String baseUrl() { return "http://127.0.0.1:" + port() + "/"; }

    /** Closes the user streams, the listening socket and the worker threads. */
    public void stop() {
        stream.stop();
        http.stop(0);
        pool.shutdownNow();
        UploadRouting.unroute(port());
    }

    /** The system properties twitter4j 4.0.7 reads (PropertyConfiguration, prefix "twitter4j."). */
    public Map<String, String> twitter4jSettings() {
        String api = baseUrl() + "1.1/";
        Map<String, String> p = new LinkedHashMap<>();
        p.put("twitter4j.restBaseURL", api);
        p.put("twitter4j.streamBaseURL", api);
        p.put("twitter4j.userStreamBaseURL", api);
        p.put("twitter4j.siteStreamBaseURL", api);
        p.put("twitter4j.oauth.requestTokenURL", baseUrl() + "oauth/request_token");
        p.put("twitter4j.oauth.authorizationURL", baseUrl() + "oauth/authorize");
        p.put("twitter4j.oauth.authenticationURL", baseUrl() + "oauth/authenticate");
        p.put("twitter4j.oauth.accessTokenURL", baseUrl() + "oauth/access_token");
        return p;
    }

    /**
     * Sets {@link #twitter4jSettings()} as system properties. A twitter4j ConfigurationBuilder created afterwards
     * picks them up; the no-argument TwitterFactory reads them once per JVM, so set them before its first use.
     */
    public void applyTwitter4jSettings() {
        twitter4jSettings().forEach(System::setProperty);
    }

    /**
     * Makes https://upload.twitter.com/... (twitter4j's fixed upload base URL) and Twitter's media hosts
     * (pbs.twimg.com, video.twimg.com) reach the stand-in on this port, by a URLStreamHandlerFactory installed
     * once per JVM. Port 0 turns the routing off. For tests and the start launcher only.
     */
    public static void routeHosts(int port) { UploadRouting.route(port); }

    /** Same as {@code routeHosts(port())}. */
    public void routeHostsHere() { UploadRouting.route(port()); }

    /** Access token of a seeded user, for tests that skip the PIN flow (null if the seed gives none). */
    public String accessTokenOf(String screenName) {
        synchronized (store) {
            long id = store.userByName(screenName).id;
            return store.accessTokens.entrySet().stream().filter(e -> e.getValue() == id)
                    .map(Map.Entry::getKey).findFirst().orElse(null);
        }
    }

    public String accessTokenSecretOf(String screenName) {
        synchronized (store) { return store.tokenSecrets.get(accessTokenOf(screenName)); }
    }

    /** Number of open user-stream connections (tests can wait for a stream to be connected). */
    public int userStreamConnections() { return stream.connectedCount(); }

    public static void main(String[] args) throws Exception {
        Path seed = Path.of(args.length > 0 ? args[0] : "stubs/twitter-api/seed.json");
        TwitterApiServer server = start(seed);
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println(server.baseUrl());
        server.twitter4jSettings().forEach((k, v) -> System.out.println("  -D" + k + "=" + v));
        Thread.currentThread().join();
    }

    // ================================================================== HTTP plumbing

    /** One parsed request. */
    private static final class Req {
        String method, route;
        final Map<String, String> params = new LinkedHashMap<>();
        final Map<String, String> oauth = new HashMap<>();
        final Map<String, Part> files = new HashMap<>();
        byte[] body = new byte[0];
        long viewer = -1;
        String token;

        String get(String name) { return params.get(name); }

        long num(String name, long dflt) {
            String v = params.get(name);
            try {
                return v == null || v.isEmpty() ? dflt : Long.parseLong(v.trim());
            } catch (NumberFormatException e) {
                throw new ApiError(400, 44, name + " parameter is invalid.");
            }
        }

        boolean flag(String name, boolean dflt) {
            String v = params.get(name);
            return v == null ? dflt : v.equals("true") || v.equals("1") || v.equals("t");
        }

        String required(String name) {
            String v = params.get(name);
            if (v == null || v.isEmpty()) throw new ApiError(400, 38, name + " parameter is missing.");
            return v;
        }
    }

    private record Part(String filename, String contentType, byte[] bytes) { }

    private record Response(int status, String contentType, byte[] body) {
        static Response json(Object o) {
            return new Response(200, "application/json;charset=utf-8", Json.write(o).getBytes(StandardCharsets.UTF_8));
        }

        static Response text(int status, String type, String body) {
            return new Response(status, type, body.getBytes(StandardCharsets.UTF_8));
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        Map<String, String> extraHeaders = new LinkedHashMap<>();
        Response resp;
        try {
            Req r = parse(ex);
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/1.1/")) {
                authenticate(r);
                // The user stream is still served here, while Twitter no longer offers user
                // streams to clients.
                if (r.route.equals("user")) {
                    stream.serve(ex, r.viewer, "user".equals(r.get("with")));
                    return;
                }
                rateLimit(r, extraHeaders);
                Object result = rest(r);
                resp = result == NO_CONTENT ? new Response(204, "text/plain", new byte[0]) : Response.json(result);
            } else {
                resp = other(r, path);
            }
        } catch (ApiError e) {
            resp = new Response(e.http, "application/json;charset=utf-8", Json.write(Json.obj("errors",
                    List.of(Json.obj("code", e.code, "message", e.getMessage())))).getBytes(StandardCharsets.UTF_8));
        } catch (IllegalArgumentException e) { // unparsable numbers or JSON in the request
            resp = new Response(400, "application/json;charset=utf-8", Json.write(Json.obj("errors",
                    List.of(Json.obj("code", 44, "message", "A parameter is invalid: " + e.getMessage())))).getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            e.printStackTrace();
            resp = new Response(500, "application/json;charset=utf-8", Json.write(Json.obj("errors",
                    List.of(Json.obj("code", 131, "message", "Internal error")))).getBytes(StandardCharsets.UTF_8));
        }
        ex.getResponseHeaders().set("Content-Type", resp.contentType());
        extraHeaders.forEach((k, v) -> ex.getResponseHeaders().set(k, v));
        if (resp.status() == 204) {
            ex.sendResponseHeaders(204, -1);
        } else {
            ex.sendResponseHeaders(resp.status(), resp.body().length == 0 ? -1 : resp.body().length);
            try (OutputStream out = ex.getResponseBody()) { out.write(resp.body()); }
        }
        ex.close();
    }

    private Req parse(HttpExchange ex) throws IOException {
        Req r = new Req();
        r.method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        String route = path.startsWith("/1.1/") ? path.substring(5) : path.substring(1);
        if (route.endsWith(".json")) route = route.substring(0, route.length() - 5);
        String[] segs = route.split("/");
        if (segs.length > 1 && segs[segs.length - 1].matches("\\d+")) {
            r.params.put("id", segs[segs.length - 1]);
            route = route.substring(0, route.lastIndexOf('/')) + "/:id";
        }
        r.route = route;
        formDecode(ex.getRequestURI().getRawQuery(), r.params);
        r.body = ex.getRequestBody().readAllBytes();
        String type = Objects.toString(ex.getRequestHeaders().getFirst("Content-Type"), "");
        if (type.startsWith("multipart/form-data")) {
            multipart(r, type);
        } else if (!type.startsWith("application/json") && r.body.length > 0) {
            formDecode(new String(r.body, StandardCharsets.UTF_8), r.params);
        }
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth != null && auth.startsWith("OAuth ")) {
            for (String item : auth.substring(6).split(",")) {
                int eq = item.indexOf('=');
                if (eq < 0) continue;
                String v = item.substring(eq + 1).trim();
                if (v.startsWith("\"") && v.endsWith("\"") && v.length() >= 2) v = v.substring(1, v.length() - 1);
                r.oauth.put(item.substring(0, eq).trim(), URLDecoder.decode(v, StandardCharsets.UTF_8));
            }
        }
        return r;
    }

    private static void formDecode(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    /** multipart/form-data: text parts become params, parts with a filename (or binary "media") become files. */
    private static void multipart(Req r, String contentType) {
        String boundary = contentType.replaceFirst(".*boundary=", "").replace("\"", "").trim();
        String body = new String(r.body, StandardCharsets.ISO_8859_1); // 1 char per byte, so offsets match bytes
        String delim = "--" + boundary;
        int pos = body.indexOf(delim);
        while (pos >= 0) {
            int headStart = pos + delim.length();
            if (body.startsWith("--", headStart)) break;
            int headEnd = body.indexOf("\r\n\r\n", headStart);
            int next = body.indexOf("\r\n" + delim, headEnd);
            if (headEnd < 0 || next < 0) break;
            String head = body.substring(headStart, headEnd);
            String name = field(head, "name"), filename = field(head, "filename");
            String ptype = head.replaceFirst("(?is).*content-type:\\s*([^\\r\\n;]+).*", "$1");
            if (ptype.equals(head)) ptype = null;
            byte[] bytes = Arrays.copyOfRange(r.body, headEnd + 4, next);
            if (name != null && (filename != null || (ptype != null && !ptype.startsWith("text/")))) {
                r.files.put(name, new Part(filename, ptype, bytes));
            } else if (name != null) {
                r.params.put(name, new String(bytes, StandardCharsets.UTF_8));
            }
            pos = next + 2;
        }
    }

    private static String field(String head, String key) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?i)[; ]" + key + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    private void authenticate(Req r) {
        r.token = r.oauth.get("oauth_token");
        if (r.token == null) throw new ApiError(400, 215, "Bad Authentication data.");
        synchronized (store) {
            Long id = store.accessTokens.get(r.token);
            if (id == null) throw new ApiError(401, 89, "Invalid or expired token.");
            r.viewer = id;
        }
    }

    private synchronized void rateLimit(Req r, Map<String, String> headers) {
        long now = System.currentTimeMillis() / 1000;
        long[] state = rateLimits.computeIfAbsent(r.token + " /" + r.route,
                k -> new long[]{RATE_LIMIT, now + RATE_WINDOW_MILLIS / 1000});
        if (now >= state[1]) { state[0] = RATE_LIMIT; state[1] = now + RATE_WINDOW_MILLIS / 1000; }
        headers.put("x-rate-limit-limit", String.valueOf(RATE_LIMIT));
        headers.put("x-rate-limit-remaining", String.valueOf(Math.max(0, state[0] - 1)));
        headers.put("x-rate-limit-reset", String.valueOf(state[1]));
        headers.put("x-access-level", "read-write-directmessages");
        if (state[0] <= 0) throw new ApiError(429, 88, "Rate limit exceeded");
        state[0]--;
    }

    // ================================================================== OAuth, media files, avatars

    private Response other(Req r, String path) throws IOException {
        switch (r.route) {
            case "oauth/request_token" -> {
                if (r.oauth.get("oauth_consumer_key") == null) throw new ApiError(400, 215, "Bad Authentication data.");
                RequestToken t = new RequestToken();
                t.token = randomToken(32);
                t.secret = randomToken(32);
                t.pin = String.valueOf(1_000_000 + ThreadLocalRandom.current().nextInt(9_000_000));
                t.callback = r.oauth.getOrDefault("oauth_callback", "oob");
                synchronized (store) { t.userId = store.users.values().iterator().next().id; }
                synchronized (requestTokens) { requestTokens.put(t.token, t); }
                return Response.text(200, "text/html;charset=utf-8", "oauth_token=" + t.token
                        + "&oauth_token_secret=" + t.secret + "&oauth_callback_confirmed=true");
            }
            // Twitter shows a sign-in and approval form before it gives a PIN. This stub approves
            // at once, as the first seeded user or as the user picked by screen_name, and it
            // accepts both paths alike.
            case "oauth/authorize", "oauth/authenticate" -> {
                RequestToken t;
                synchronized (requestTokens) { t = requestTokens.get(r.get("oauth_token")); }
                if (t == null) {
                    return Response.text(403, "text/html;charset=utf-8", "<!DOCTYPE html><html><body>"
                            + "<p id=\"error\">This page is no longer valid. The request token is unknown or used.</p></body></html>");
                }
                User u;
                StringBuilder pick = new StringBuilder("<p>Sign in as:");
                synchronized (store) {
                    if (r.get("screen_name") != null) { // a pick: a new PIN, for that user
                        t.userId = store.userByName(r.get("screen_name")).id;
                        t.pin = String.valueOf(1_000_000 + ThreadLocalRandom.current().nextInt(9_000_000));
                    }
                    u = store.user(t.userId);
                    for (User o : store.users.values()) {
                        pick.append(" <a id=\"user_").append(html(o.screenName)).append("\" href=\"").append(html(baseUrl()
                                + r.route + "?oauth_token=" + t.token + "&screen_name=" + o.screenName)).append("\">@")
                                .append(html(o.screenName)).append("</a>");
                    }
                }
                String back = "oob".equals(t.callback) ? "" : "<p><a id=\"callback\" href=\"" + html(t.callback
                        + (t.callback.contains("?") ? "&" : "?") + "oauth_token=" + t.token + "&oauth_verifier=" + t.pin)
                        + "\">Return to the application</a></p>";
                return Response.text(200, "text/html;charset=utf-8", "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\">"
                        + "<title>Authorize application</title></head><body>\n<h1>Application authorized</h1>\n"
                        + "<p>Signed in as <b id=\"screen_name\">@" + html(u.screenName) + "</b> (" + html(u.name) + ").</p>\n"
                        + "<p>Enter this PIN in the application to complete the authorization:</p>\n"
                        + "<p><code id=\"oauth_pin\">" + t.pin + "</code></p>\n" + back + pick + "</p>\n</body></html>\n");
            }
            case "oauth/access_token" -> {
                String verifier = r.oauth.getOrDefault("oauth_verifier", r.get("oauth_verifier"));
                RequestToken t;
                synchronized (requestTokens) {
                    t = requestTokens.get(r.oauth.getOrDefault("oauth_token", r.get("oauth_token")));
                    if (t == null || verifier == null || !verifier.equals(t.pin)) {
                        return Response.text(401, "text/plain;charset=utf-8",
                                "Error processing your OAuth request: Invalid oauth_verifier parameter");
                    }
                    requestTokens.remove(t.token);
                }
                synchronized (store) {
                    User u = store.user(t.userId);
                    String token = u.id + "-" + randomToken(40), secret = randomToken(45);
                    store.accessTokens.put(token, u.id);
                    store.tokenSecrets.put(token, secret);
                    return Response.text(200, "text/html;charset=utf-8", "oauth_token=" + token + "&oauth_token_secret="
                            + secret + "&user_id=" + u.id + "&screen_name=" + u.screenName);
                }
            }
            default -> { }
        }
        if (path.startsWith("/media/") || path.startsWith("/ext_tw_video/")) { // pbs.twimg.com, video.twimg.com
            long id = Long.parseLong("0" + path.replaceFirst("^/[a-z_]+/", "").replaceAll("\\D.*", ""));
            synchronized (store) {
                Store.Media m = store.media.get(id);
                if (m == null) throw new ApiError(404, 34, "Sorry, that page does not exist.");
                return new Response(200, m.contentType, m.bytes);
            }
        }
        if (path.startsWith("/profile_images/")) return avatar(path);
        throw new ApiError(404, 34, "Sorry, that page does not exist.");
    }

    private String randomToken(int length) {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) sb.append(chars.charAt(random.nextInt(chars.length())));
        return sb.toString();
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** /profile_images/{userId}/avatar{_normal,_bigger,_mini,_400x400,}.png: a plain coloured square per user. */
    private Response avatar(String path) throws IOException {
        // A profile image URL gives a generated single-colour PNG whose hue comes from the user
        // id, not a picture the user chose as on Twitter's image host.
        long id = Long.parseLong("0" + path.substring(16).replaceAll("\\D.*", ""));
        int size = path.contains("_mini") ? 24 : path.contains("_normal") ? 48 : path.contains("_bigger") ? 73 : 400;
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(size, size, java.awt.image.BufferedImage.TYPE_INT_RGB);
        int rgb = java.awt.Color.HSBtoRGB((id * 0.37f) % 1f, 0.5f, 0.85f);
        for (int y = 0; y < size; y++) for (int x = 0; x < size; x++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(img, "png", out);
        return new Response(200, "image/png", out.toByteArray());
    }

    // ================================================================== REST 1.1

    private User userParam(Req r, String idKey, String nameKey, boolean defaultViewer) {
        if (r.get(idKey) != null) return store.user(r.num(idKey, -1));
        if (r.get(nameKey) != null) return store.userByName(r.get(nameKey));
        if (defaultViewer) return store.user(r.viewer);
        throw new ApiError(400, 38, idKey + " or " + nameKey + " parameter is missing.");
    }

    private UserList listParam(Req r) {
        UserList l;
        if (r.get("list_id") != null) l = store.list(r.num("list_id", -1));
        else if (r.get("slug") != null) l = store.listBySlug(userParam(r, "owner_id", "owner_screen_name", false).id, r.get("slug"));
        else throw new ApiError(400, 112, "You must specify either a list ID or a slug and owner.");
        if (!"public".equals(l.mode) && l.ownerId != r.viewer) throw new ApiError(404, 34, "Sorry, that page does not exist.");
        return l;
    }

    private void requirePost(Req r) {
        if (!r.method.equals("POST")) throw new ApiError(404, 34, "Sorry, that page does not exist.");
    }

    /** Timeline paging: since_id (exclusive), max_id (inclusive), count, page. Input and output newest first. */
    private static List<Status> page(List<Status> all, Req r, int dfltCount, int maxCount) {
        long since = r.num("since_id", -1), max = r.num("max_id", Long.MAX_VALUE);
        int count = (int) Math.max(1, Math.min(maxCount, r.num("count", dfltCount)));
        int page = (int) Math.max(1, r.num("page", 1));
        return all.stream().filter(s -> s.id > since && s.id <= max).skip((long) (page - 1) * count).limit(count).toList();
    }

    /** Cursored collections: cursor -1 is the first page; a cursor c > 0 starts at offset c - 1. */
    private static Map<String, Object> cursored(List<?> items, Req r, String key, int dfltCount) {
        long cursor = r.num("cursor", -1);
        int offset = (int) Math.min(items.size(), cursor > 0 ? cursor - 1 : 0);
        int count = (int) Math.max(1, r.num("count", dfltCount));
        int end = Math.min(items.size(), offset + count);
        long next = end < items.size() ? end + 1 : 0, prev = offset > 0 ? Math.max(0, offset - count) + 1 : 0;
        return Json.obj(key, new ArrayList<>(items.subList(offset, end)), "next_cursor", next,
                "next_cursor_str", String.valueOf(next), "previous_cursor", prev, "previous_cursor_str", String.valueOf(prev));
    }

    private List<Object> users(Collection<Long> ids, long viewer) {
        List<Object> out = new ArrayList<>();
        for (long id : ids) if (store.users.containsKey(id)) out.add(store.userJson(store.users.get(id), viewer));
        return out;
    }

    private static List<Long> idList(String csv) {
        List<Long> out = new ArrayList<>();
        if (csv != null) for (String s : csv.split(",")) if (!s.isBlank()) out.add(Long.parseLong(s.trim()));
        return out;
    }

    private static final Object NO_CONTENT = new Object();

    private Object rest(Req r) {
        synchronized (store) {
            long v = r.viewer;
            switch (r.route) {
                // ---- users
                case "account/verify_credentials", "users/show" -> {
                    return store.userJson(userParam(r, "user_id", "screen_name", r.route.startsWith("account")), v);
                }
                case "account/update_profile" -> {
                    requirePost(r);
                    User u = store.users.get(v);
                    if (r.get("name") != null) u.name = r.get("name");
                    if (r.get("url") != null) u.url = r.get("url");
                    if (r.get("location") != null) u.location = r.get("location");
                    if (r.get("description") != null) u.description = r.get("description");
                    return store.userJson(u, v);
                }
                case "users/lookup" -> {
                    // No cap is put on the number of ids or screen names here, unlike Twitter,
                    // which takes at most 100 per users/lookup request.
                    List<Object> out = users(idList(r.get("user_id")), v);
                    if (r.get("screen_name") != null) {
                        for (String n : r.get("screen_name").split(",")) {
                            store.users.values().stream().filter(u -> u.screenName.equalsIgnoreCase(n.trim()))
                                    .forEach(u -> out.add(store.userJson(u, v)));
                        }
                    }
                    if (out.isEmpty()) throw new ApiError(404, 17, "No user matches for specified terms.");
                    return out;
                }
                case "users/search" -> {
                    // every word must match; people search applies no tweet operators (e.g. exclude:nativeretweets)
                    List<String> words = Arrays.stream(r.required("q").toLowerCase(Locale.ROOT).split("\\s+"))
                            .map(w -> w.replaceFirst("^@", "")).filter(w -> !w.isEmpty() && !w.contains(":")).toList();
                    int count = (int) Math.min(20, r.num("count", r.num("per_page", 20))), page = (int) Math.max(1, r.num("page", 1));
                    return store.users.values().stream().filter(u -> words.stream().allMatch((u.screenName + " " + u.name + " "
                                    + u.description).toLowerCase(Locale.ROOT)::contains))
                            .skip((long) (page - 1) * count).limit(count).map(u -> (Object) store.userJson(u, v)).toList();
                }
                // ---- timelines
                case "statuses/home_timeline" -> { return store.statusesJson(page(store.homeTimeline(v), r, 20, 200), v); }
                case "statuses/mentions_timeline" -> { return store.statusesJson(page(store.mentions(v), r, 20, 200), v); }
                case "statuses/user_timeline" -> {
                    User u = userParam(r, "user_id", "screen_name", true);
                    return store.statusesJson(page(store.userTimeline(v, u.id, r.flag("include_rts", true),
                            r.flag("exclude_replies", false)), r, 20, 200), v);
                }
                case "statuses/retweets_of_me" -> { return store.statusesJson(page(store.retweetsOfMe(v), r, 20, 100), v); }
                case "favorites/list" -> {
                    return store.statusesJson(page(store.favorites(userParam(r, "user_id", "screen_name", true).id), r, 20, 200), v);
                }
                case "lists/statuses" -> {
                    UserList l = listParam(r);
                    boolean rts = r.flag("include_rts", true);
                    return store.statusesJson(page(store.select(s -> l.members.contains(s.userId) && (rts || s.retweetOf < 0)
                            && store.canSee(v, store.user(s.userId))), r, 20, 200), v);
                }
                // ---- statuses
                case "statuses/show/:id", "statuses/show" -> {
                    Status s = store.status(r.num("id", -1));
                    if (!store.canSee(v, store.user(s.userId))) throw new ApiError(403, 179, "Sorry, you are not authorized to see this status.");
                    return store.statusJson(s, v);
                }
                case "statuses/lookup" -> {
                    // Any number of ids is accepted here, while Twitter takes at most 100 per
                    // statuses/lookup request.
                    List<Object> out = new ArrayList<>();
                    for (long id : idList(r.get("id"))) {
                        Status s = store.statuses.get(id);
                        if (s != null && store.canSee(v, store.user(s.userId))) out.add(store.statusJson(s, v));
                    }
                    return out;
                }
                case "statuses/retweets/:id" -> {
                    long id = store.status(r.num("id", -1)).id;
                    return store.statusesJson(store.select(s -> s.retweetOf == id).stream()
                            .limit(Math.max(1, Math.min(100, r.num("count", 100)))).toList(), v);
                }
                case "statuses/update" -> {
                    requirePost(r);
                    return store.statusJson(store.post(v, r.get("status"), r.num("in_reply_to_status_id", -1),
                            idList(r.get("media_ids")), r.get("attachment_url"), r.oauth.get("oauth_consumer_key")), v);
                }
                case "statuses/update_with_media" -> {
                    requirePost(r);
                    Part p = r.files.getOrDefault("media[]", r.files.get("media"));
                    if (p == null) throw new ApiError(400, 38, "media parameter is missing.");
                    long mediaId = store.addMedia(p.bytes(), p.contentType()).id;
                    return store.statusJson(store.post(v, r.get("status"), r.num("in_reply_to_status_id", -1),
                            List.of(mediaId), r.get("attachment_url"), r.oauth.get("oauth_consumer_key")), v);
                }
                case "statuses/destroy/:id" -> { requirePost(r); return store.destroy(v, r.num("id", -1)); }
                case "statuses/retweet/:id" -> { requirePost(r); return store.statusJson(store.retweet(v, r.num("id", -1)), v); }
                case "statuses/unretweet/:id" -> { requirePost(r); return store.statusJson(store.unretweet(v, r.num("id", -1)), v); }
                case "favorites/create", "favorites/destroy" -> {
                    requirePost(r);
                    return store.statusJson(store.favorite(v, Long.parseLong(r.required("id")), r.route.endsWith("create")), v);
                }
                case "search/tweets" -> { return search(r, v); }
                // ---- direct messages (legacy endpoints and the events endpoints twitter4j 4.0.7 uses)
                case "direct_messages", "direct_messages/sent" -> {
                    // The legacy direct_messages endpoints still answer in this stub, though
                    // Twitter serves direct messages only through the events endpoints below.
                    boolean sent = r.route.endsWith("sent");
                    List<Dm> all = new ArrayList<>(store.dms.descendingMap().values());
                    long since = r.num("since_id", -1), max = r.num("max_id", Long.MAX_VALUE);
                    int count = (int) Math.max(1, Math.min(200, r.num("count", 20))), page = (int) Math.max(1, r.num("page", 1));
                    return all.stream().filter(d -> (sent ? d.senderId : d.recipientId) == v && d.id > since && d.id <= max)
                            .skip((long) (page - 1) * count).limit(count).map(d -> (Object) store.dmJson(d, v)).toList();
                }
                case "direct_messages/show", "direct_messages/events/show" -> {
                    Dm d = store.dms.get(Long.parseLong(r.required("id")));
                    if (d == null || (d.senderId != v && d.recipientId != v)) throw new ApiError(404, 34, "Sorry, that page does not exist.");
                    return r.route.contains("events") ? Json.obj("event", store.dmEventJson(d)) : store.dmJson(d, v);
                }
                case "direct_messages/new" -> {
                    requirePost(r);
                    return store.dmJson(store.sendDm(v, userParam(r, "user_id", "screen_name", false).id, r.get("text")), v);
                }
                case "direct_messages/events/new" -> {
                    requirePost(r);
                    Map<String, Object> mc = Json.map(Json.map(Json.map(Json.parse(new String(r.body, StandardCharsets.UTF_8)))
                            .get("event")).get("message_create"));
                    long to = Json.num(Json.map(mc.get("target")).get("recipient_id"), -1);
                    return Json.obj("event", store.dmEventJson(store.sendDm(v, store.user(to).id,
                            (String) Json.map(mc.get("message_data")).get("text"))));
                }
                case "direct_messages/events/list" -> {
                    List<Object> events = new ArrayList<>();
                    for (Dm d : store.dms.descendingMap().values()) {
                        if (d.senderId == v || d.recipientId == v) events.add(store.dmEventJson(d));
                    }
                    // The count has no upper bound here, while Twitter caps events/list at 50 per
                    // page. Only next_cursor is dropped on the last page; the previous_cursor keys
                    // stay, which Twitter does not send for events.
                    Map<String, Object> page = cursored(events, r, "events", 20);
                    if (Json.num(page.get("next_cursor"), 0) == 0) page.remove("next_cursor");
                    return page;
                }
                case "direct_messages/destroy", "direct_messages/events/destroy" -> {
                    Dm d = store.dms.get(Long.parseLong(r.required("id")));
                    if (d == null || (d.senderId != v && d.recipientId != v)) throw new ApiError(404, 34, "Sorry, that page does not exist.");
                    Object json = store.dmJson(d, v);
                    store.dms.remove(d.id);
                    return r.route.contains("events") ? NO_CONTENT : json;
                }
                // ---- friends & followers
                case "friends/ids", "followers/ids", "friends/list", "followers/list" -> {
                    User u = userParam(r, "user_id", "screen_name", true);
                    List<Long> ids = new ArrayList<>(r.route.startsWith("friends") ? u.following : store.followers(u.id));
                    Collections.reverse(ids); // most recent first
                    if (r.route.endsWith("ids")) return cursored(ids, r, "ids", 5000);
                    return cursored(users(ids, v), r, "users", 20);
                }
                case "friendships/show" -> {
                    User a = userParam(r, "source_id", "source_screen_name", true), b = userParam(r, "target_id", "target_screen_name", false);
                    // notifications_enabled, blocking, blocked_by, muting, all_replies and
                    // marked_spam are fixed at false and want_retweets at true, because the store
                    // keeps no such state; Twitter reports the real relationship.
                    return Json.obj("relationship", Json.obj(
                            "source", Json.obj("id", a.id, "id_str", String.valueOf(a.id), "screen_name", a.screenName,
                                    "following", store.follows(a.id, b.id), "followed_by", store.follows(b.id, a.id),
                                    "following_received", a.followRequests.contains(b.id), "following_requested", b.followRequests.contains(a.id),
                                    "notifications_enabled", false, "can_dm", store.follows(b.id, a.id), "blocking", false,
                                    "blocked_by", false, "muting", false, "want_retweets", true, "all_replies", false, "marked_spam", false),
                            "target", Json.obj("id", b.id, "id_str", String.valueOf(b.id), "screen_name", b.screenName,
                                    "following", store.follows(b.id, a.id), "followed_by", store.follows(a.id, b.id),
                                    "following_received", b.followRequests.contains(a.id), "following_requested", a.followRequests.contains(b.id))));
                }
                case "friendships/incoming" -> {
                    List<Long> ids = new ArrayList<>(store.user(v).followRequests);
                    Collections.reverse(ids);
                    return cursored(ids, r, "ids", 5000);
                }
                case "friendships/outgoing" -> {
                    return cursored(store.users.values().stream().filter(u -> u.followRequests.contains(v)).map(u -> u.id).toList(), r, "ids", 5000);
                }
                case "friendships/create", "friendships/destroy" -> {
                    requirePost(r);
                    return store.userJson(store.follow(v, userParam(r, "user_id", "screen_name", false).id, r.route.endsWith("create")), v);
                }
                // ---- lists
                case "lists/list", "lists/ownerships", "lists/subscriptions", "lists/memberships" -> {
                    long u = userParam(r, "user_id", "screen_name", true).id;
                    List<Object> out = new ArrayList<>();
                    for (UserList l : store.lists.values()) {
                        boolean owned = l.ownerId == u, subscribed = l.subscribers.contains(u);
                        if (!"public".equals(l.mode) && l.ownerId != v) continue;
                        boolean take = switch (r.route) {
                            case "lists/ownerships" -> owned;
                            case "lists/subscriptions" -> subscribed;
                            case "lists/memberships" -> l.members.contains(u);
                            default -> owned || subscribed;
                        };
                        if (take) out.add(store.listJson(l, v));
                    }
                    return r.route.equals("lists/list") ? out : cursored(out, r, "lists", 20);
                }
                case "lists/show" -> { return store.listJson(listParam(r), v); }
                case "lists/members" -> { return cursored(users(listParam(r).members, v), r, "users", 20); }
                case "lists/create" -> {
                    requirePost(r);
                    return store.listJson(store.saveList(v, null, r.required("name"), r.get("mode"), r.get("description")), v);
                }
                case "lists/update" -> {
                    requirePost(r);
                    return store.listJson(store.saveList(v, listParam(r), r.get("name"), r.get("mode"), r.get("description")), v);
                }
                case "lists/destroy" -> {
                    requirePost(r);
                    UserList l = listParam(r);
                    if (l.ownerId != v) throw new ApiError(403, 34, "Sorry, that page does not exist.");
                    Object json = store.listJson(l, v);
                    store.lists.remove(l.id);
                    return json;
                }
                case "lists/members/create", "lists/members/destroy" -> {
                    requirePost(r);
                    UserList l = listParam(r);
                    if (l.ownerId != v) throw new ApiError(403, 34, "Sorry, that page does not exist.");
                    long u = userParam(r, "user_id", "screen_name", false).id;
                    if (r.route.endsWith("create")) l.members.add(u); else l.members.remove(u);
                    return store.listJson(l, v);
                }
                // ---- trends, limits, media
                case "trends/available", "trends/closest" -> {
                    // Only the Worldwide location (woeid 1) is offered in this stub, and
                    // trends/closest ignores the lat and long it is given, whereas Twitter lists
                    // many locations and picks the nearest ones.
                    return List.of(Json.obj("name", "Worldwide", "woeid", 1, "country", "", "countryCode", null, "parentid", 0,
                            "url", store.baseUrl + "trends/1", "placeType", Json.obj("code", 19, "name", "Supername")));
                }
                case "trends/place" -> {
                    // Any woeid other than 1 gives 404 in this stub, while Twitter has trends for
                    // every location that trends/available lists.
                    if (r.num("id", -1) != 1) throw new ApiError(404, 34, "Sorry, that page does not exist.");
                    List<Object> trends = new ArrayList<>();
                    for (var e : store.trends()) {
                        String q = URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8);
                        trends.add(Json.obj("name", e.getKey(), "url", store.baseUrl + "search?q=" + q,
                                "promoted_content", null, "query", q, "tweet_volume", e.getValue()));
                    }
                    String now = java.time.Instant.now().truncatedTo(java.time.temporal.ChronoUnit.SECONDS).toString();
                    return List.of(Json.obj("trends", trends.subList(0, Math.min(50, trends.size())), "as_of", now,
                            "created_at", now, "locations", List.of(Json.obj("name", "Worldwide", "woeid", 1))));
                }
                case "application/rate_limit_status" -> { return rateLimitStatus(r); }
                case "media/upload" -> { requirePost(r); return upload(r); }
                default -> throw new ApiError(404, 34, "Sorry, that page does not exist.");
            }
        }
    }

    private Object search(Req r, long v) {
        String q = r.required("q");
        int count = (int) Math.max(1, Math.min(100, r.num("count", 15)));
        Map<String, String> p = new HashMap<>(r.params);
        p.put("count", String.valueOf(count + 1)); // one more, to know whether there is a next page
        Req probe = new Req();
        probe.params.putAll(p);
        List<Status> found = page(store.search(v, q), probe, count + 1, count + 1);
        boolean more = found.size() > count;
        if (more) found = found.subList(0, count);
        String eq = URLEncoder.encode(q, StandardCharsets.UTF_8);
        long maxId = found.isEmpty() ? 0 : found.get(0).id;
        Map<String, Object> meta = Json.obj("completed_in", 0.001, "max_id", maxId, "max_id_str", String.valueOf(maxId),
                "query", eq, "refresh_url", "?since_id=" + maxId + "&q=" + eq + "&include_entities=1",
                "count", count, "since_id", r.num("since_id", 0), "since_id_str", String.valueOf(r.num("since_id", 0)));
        if (more) {
            meta.put("next_results", "?max_id=" + (found.get(found.size() - 1).id - 1) + "&q=" + eq + "&count=" + count
                    + "&include_entities=1");
        }
        return Json.obj("statuses", store.statusesJson(found, v), "search_metadata", meta);
    }

    private Object upload(Req r) {
        String command = r.get("command");
        if (command == null) {
            Part p = r.files.get("media");
            byte[] bytes = p != null ? p.bytes() : r.get("media_data") != null
                    ? Base64.getMimeDecoder().decode(r.get("media_data")) : null;
            if (bytes == null) throw new ApiError(400, 38, "media parameter is missing.");
            return uploadedJson(store.addMedia(bytes, p != null ? p.contentType() : null));
        }
        switch (command) { // chunked upload, as used for videos
            case "INIT" -> {
                Store.Media m = store.addMedia(new byte[0], r.get("media_type"));
                return Json.obj("media_id", m.id, "media_id_string", String.valueOf(m.id), "expires_after_secs", 86400);
            }
            case "APPEND" -> {
                Store.Media m = store.media.get(Long.parseLong(r.required("media_id")));
                if (m == null) throw new ApiError(400, 324, "Invalid media id");
                Part p = r.files.get("media");
                byte[] chunk = p != null ? p.bytes() : Base64.getMimeDecoder().decode(r.required("media_data"));
                byte[] joined = Arrays.copyOf(m.bytes, m.bytes.length + chunk.length);
                System.arraycopy(chunk, 0, joined, m.bytes.length, chunk.length);
                m.bytes = joined;
                return Json.obj();
            }
            // Processing always reports succeeded at once here. Twitter processes video
            // asynchronously, answering with pending or in_progress and check_after_secs so that
            // the client polls STATUS.
            case "FINALIZE", "STATUS" -> {
                Store.Media m = store.media.get(Long.parseLong(r.required("media_id")));
                if (m == null) throw new ApiError(400, 324, "Invalid media id");
                Map<String, Object> out = uploadedJson(m);
                out.put("processing_info", Json.obj("state", "succeeded", "progress_percent", 100));
                return out;
            }
            default -> throw new ApiError(400, 38, "command parameter is invalid.");
        }
    }

    private static Map<String, Object> uploadedJson(Store.Media m) {
        return Json.obj("media_id", m.id, "media_id_string", String.valueOf(m.id), "size", m.bytes.length,
                "expires_after_secs", 86400, "image", Json.obj("image_type", m.contentType, "w", m.w, "h", m.h));
    }

    /**
     * rate_limit_status reports only this fixed set of resources, each with the single 900 limit,
     * while Twitter lists every endpoint with its own limit.
     */
    private static final List<String> RESOURCES = List.of("/account/verify_credentials", "/users/show/:id",
            "/users/lookup", "/users/search", "/statuses/home_timeline", "/statuses/mentions_timeline",
            "/statuses/user_timeline", "/statuses/retweets_of_me", "/statuses/retweets/:id", "/statuses/show/:id",
            "/statuses/lookup", "/favorites/list", "/search/tweets", "/direct_messages", "/direct_messages/sent",
            "/direct_messages/show", "/direct_messages/events/list", "/friends/ids", "/followers/ids",
            "/friendships/show", "/friendships/incoming", "/lists/ownerships", "/lists/subscriptions",
            "/lists/statuses", "/lists/members", "/trends/available", "/trends/place",
            "/application/rate_limit_status");

    private synchronized Object rateLimitStatus(Req r) {
        Set<String> wanted = r.get("resources") == null ? null : new HashSet<>(Arrays.asList(r.get("resources").split(",")));
        long now = System.currentTimeMillis() / 1000;
        Map<String, Object> families = new TreeMap<>();
        for (String res : RESOURCES) {
            String family = res.split("/")[1];
            if (wanted != null && !wanted.contains(family)) continue;
            long[] st = rateLimits.get(r.token + " " + res.replace("users/show/:id", "users/show"));
            boolean live = st != null && now < st[1];
            @SuppressWarnings("unchecked")
            Map<String, Object> fam = (Map<String, Object>) families.computeIfAbsent(family, k -> new TreeMap<>());
            fam.put(res, Json.obj("limit", RATE_LIMIT, "remaining", live ? st[0] : RATE_LIMIT,
                    "reset", live ? st[1] : now + RATE_WINDOW_MILLIS / 1000));
        }
        return Json.obj("rate_limit_context", Json.obj("access_token", r.token), "resources", families);
    }
}
