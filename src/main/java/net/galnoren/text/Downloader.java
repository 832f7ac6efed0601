package net.galnoren.text;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Downloads text over HTTP and reads the query parameters of links.
 */
public class Downloader {

    /**
     * Adds value to the list kept under key, making the list when the key is new.
     */
    public static void addParam(Map<String, List<String>> parameters, String key, String value) {
        List<String> values = parameters.get(key);
        if (null == values) {
            values = new ArrayList<String>();
            parameters.put(key, values);
        }
        values.add(value);
    }

    /**
     * Reads the query after the first "?" up to any "#", so "https://twitter.com/#!/intent/tweet?
     * text=a%20b&via=x" gives {text=[a b], via=[x]}. A key without "=" gets "". Keys keep their
     * order.
     */
    public static Map<String, List<String>> parseParameters(String link) {
        Map<String, List<String>> parameters = new LinkedHashMap<String, List<String>>();
        int start = link.indexOf('?');
        if (start < 0) return parameters;
        String query = link.substring(start + 1);
        int end = query.indexOf('#');
        if (end >= 0) query = query.substring(0, end);
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            addParam(parameters, decode(key), decode(value));
        }
        return parameters;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    /**
     * GETs the URL and returns the body as text in the charset the response names, UTF-8 when it
     * names none. An IOException is retried until retryCount attempts have failed; the last one
     * is thrown.
     */
    public static String download(URL url, int retryCount) throws IOException {
        IOException failure = null;
        for (int attempt = 0; attempt < Math.max(1, retryCount); attempt++) {
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            try {
                connection.setConnectTimeout(20000);
                connection.setReadTimeout(20000);
                connection.setRequestMethod("GET");
                InputStream in = connection.getInputStream();
                try {
                    return new String(readAll(in), charsetOf(connection.getContentType()));
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                failure = e;
            } finally {
                connection.disconnect();
            }
        }
        throw failure;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static String charsetOf(String contentType) {
        if (null != contentType) {
            for (String part : contentType.split(";")) {
                part = part.trim();
                if (part.toLowerCase().startsWith("charset=")) {
                    return part.substring("charset=".length()).replace("\"", "");
                }
            }
        }
        return "UTF-8";
    }
}
