// Local stand-in for Twitter's API, used by the start command and the tests. Not part of the app.
package twitterapi.stub;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.LongFunction;

/**
 * The user stream (GET or POST /1.1/user.json): a chunked response that first sends {"friends":[ids]}, then one JSON
 * object per line as the store changes, and a blank keep-alive line when nothing happened for a while.
 */
final class UserStream implements Store.EventSink {
    private static final String STOP = new String("<stop>"); // compared by identity

    private static final class Subscriber {
        final long userId;
        final boolean ownOnly; // with=user: only what concerns the user himself
        final BlockingQueue<String> queue = new LinkedBlockingQueue<>();

        Subscriber(long userId, boolean ownOnly) {
            this.userId = userId;
            this.ownOnly = ownOnly;
        }
    }

    private final Store store;
    private final long keepAliveMillis;
    private final List<Subscriber> subscribers = new CopyOnWriteArrayList<>();
    private volatile boolean stopped;

    UserStream(Store store, long keepAliveMillis) {
        this.store = store;
        this.keepAliveMillis = keepAliveMillis;
    }

    /** Called by the store, under its lock, after each change. */
    @Override
    public void emit(Map<Long, Boolean> recipients, LongFunction<Object> renderForViewer) {
        for (Subscriber s : subscribers) {
            Boolean own = recipients.get(s.userId);
            if (own == null || (s.ownOnly && !own)) continue;
            s.queue.add(Json.write(renderForViewer.apply(s.userId)));
        }
    }

    /** Serves one stream connection until the client goes away or the server stops. */
    void serve(HttpExchange ex, long userId, boolean ownOnly) throws IOException {
        Subscriber sub = new Subscriber(userId, ownOnly);
        String friends;
        synchronized (store) { // register and snapshot atomically, so no event is lost or doubled
            subscribers.add(sub);
            friends = Json.write(Json.obj("friends", new ArrayList<>(store.user(userId).following)));
        }
        try {
            ex.getResponseHeaders().set("Content-Type", "application/json");
            ex.sendResponseHeaders(200, 0); // chunked
            OutputStream out = ex.getResponseBody();
            writeLine(out, friends);
            while (!stopped) {
                String msg = sub.queue.poll(keepAliveMillis, TimeUnit.MILLISECONDS);
                if (msg == STOP) break;
                writeLine(out, msg == null ? "" : msg);
            }
        } catch (IOException | InterruptedException clientGoneOrStopping) {
            // the client hung up, or the server is stopping
        } finally {
            subscribers.remove(sub);
            ex.close();
        }
    }

    private static void writeLine(OutputStream out, String line) throws IOException {
        out.write((line + "\r\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    int connectedCount() { return subscribers.size(); }

    void stop() {
        stopped = true;
        for (Subscriber s : subscribers) s.queue.add(STOP);
    }
}
