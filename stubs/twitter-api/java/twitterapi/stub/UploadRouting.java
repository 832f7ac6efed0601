// Local stand-in for Twitter's API, used by the start command and the tests. Not part of the app.
package twitterapi.stub;

import java.io.IOException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Set;

/**
 * twitter4j has no setting for its upload base URL (https://upload.twitter.com/1.1/), and media come from
 * Twitter's media hosts (https://pbs.twimg.com/media/..., https://video.twimg.com/...). They are opened with
 * new URL(..).openConnection(), so a URLStreamHandlerFactory whose "https" handler sends these hosts to
 * http://127.0.0.1:PORT/ reaches the stand-in. Every other https URL goes to the JDK's own handler.
 */
final class UploadRouting {
    private UploadRouting() {}

    static final Set<String> HOSTS = Set.of("upload.twitter.com", "pbs.twimg.com", "video.twimg.com");
    // The factory is JVM-wide, while this class may be loaded again (each test sandbox of Robolectric
    // has its own class loader): the port lives in a system property that every copy reads.
    private static final String PORT = "twitterapi.stub.uploadPort";
    private static URL jdkHttps; // made before installing, so it carries the JDK's https handler

    private static int port() { return Integer.getInteger(PORT, 0); }

    static synchronized void route(int newPort) {
        if (System.getProperty(PORT) == null && newPort > 0) {
            try {
                jdkHttps = new URL("https://upload.twitter.com/");
                URL.setURLStreamHandlerFactory(p -> "https".equals(p) ? new Handler() : null);
            } catch (IOException | Error e) {
                throw new IllegalStateException("cannot install a URLStreamHandlerFactory in this JVM", e);
            }
        }
        System.setProperty(PORT, String.valueOf(newPort));
    }

    static synchronized void unroute(int oldPort) {
        if (port() == oldPort) System.setProperty(PORT, "0");
    }

    private static final class Handler extends URLStreamHandler {
        @Override
        protected URLConnection openConnection(URL u) throws IOException {
            return target(u).openConnection();
        }

        @Override
        protected URLConnection openConnection(URL u, Proxy proxy) throws IOException {
            return routed(u) ? target(u).openConnection() : target(u).openConnection(proxy);
        }

        @Override
        protected int getDefaultPort() { return 443; }

        private static boolean routed(URL u) { return port() > 0 && HOSTS.contains(u.getHost().toLowerCase(java.util.Locale.ROOT)); }

        private static URL target(URL u) throws IOException {
            if (routed(u)) return new URL("http", "127.0.0.1", port(), u.getFile());
            return new URL(jdkHttps, u.toExternalForm()); // same protocol as the context: its handler is used
        }
    }
}
