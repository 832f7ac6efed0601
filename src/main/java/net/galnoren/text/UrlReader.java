/*
 * Downloads the body behind a URL as text. The charset is taken from the response Content-Type,
 * and the body is read line by line.
 */
package net.galnoren.text;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

public class UrlReader {

    /**
     * Each line gets "\n" appended, so CRLF endings become LF and a last line without a terminator
     * gains one. An IOException is printed and the text read so far is returned. Closing the
     * reader also closes the stream; the stream is closed directly only when the reader was never
     * created.
     */
    private static String readStream(InputStream inputStream, String charset) {
        StringBuilder sb = new StringBuilder();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(inputStream, charset));
            for (String text; (text = reader.readLine()) != null; )
                sb.append(text + "\n");
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (null != reader)
                    reader.close();
                else
                    inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

    public static String readUrl(String url) throws IOException {
        URLConnection con = (new URL(url)).openConnection();
        InputStream inputStream = con.getInputStream();
        // The charset parameter of the Content-Type header is used, with UTF-8 when it is absent.
        String charset = null;
        String contentType = con.getContentType();
        if (null != contentType)
            for (String param : contentType.split(";")) {
                param = param.trim();
                // The match ignores case and the last charset parameter wins, so "text/html;
                // Charset=\"ISO-8859-1\"" yields ISO-8859-1 once quotes are removed.
                if (param.regionMatches(true, 0, "charset=", 0, 8))
                    charset = param.substring(8).replace("\"", "").trim();
            }
        if (null == charset || charset.isEmpty())
            charset = "UTF-8";
        return readStream(inputStream, charset);
    }
}
