/*
 * Works with Flickr photo identifiers. decodeShortId turns a base58 short id into the numeric
 * photo id. loadPhotoUrls asks the flickr.photos.getInfo REST method for a photo's farm, server,
 * id and secret and builds image URLs at several sizes from them. PhotoSize maps each size to the
 * suffix placed after the secret in the image file name.
 */
package net.galnoren.android.media;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public final class FlickrPhotos {

    public static enum PhotoSize {
        S_75x75("_s"),
        Q_150x150("_q"),
        T_100("_t"),
        M_240("_m"),
        N_320("_n"),
        Medium_500(""),
        Z_640("_z"),
        C_800("_c"),
        B_1024("_b"),
        O_original("_o");

        /**
         * Goes between the secret and .jpg. Medium_500 has an empty suffix, which gives the plain
         * id_secret.jpg name.
         */
        private String suffix = "";

        PhotoSize(String suffix) {
            this.suffix = suffix;
        }

        public String getSuffix() {
            return suffix;
        }
    }

    /**
     * Decodes a base58 short id into the numeric photo id.
     */
    public static String decodeShortId(String shortId) {
        int index = shortId.length();
        long ret = 0;
        long multi = 1;
        String alphabet = "123456789abcdefghijkmnopqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ";
        while (index > 0) {
            ret += (long) alphabet.indexOf(shortId.substring(index - 1, index)) * multi;
            index -= 1;
            multi *= 58;
        }
        return String.valueOf(ret);
    }

    /**
     * Fill in the following properties:<br>
     * <ul>
     * <li>photoUrls.originalUrl</li>
     * <li>photoUrls.fullUrl</li>
     * <li>photoUrls.largeUrl</li>
     * <li>photoUrls.mediumUrl</li>
     * <li>photoUrls.smallUrl</li>
     * </ul>
     */
    public static void loadPhotoUrls(MediaUrls.PhotoUrls photoUrls, String photoId, String apiKey) throws IOException, ParserConfigurationException, XPathExpressionException, SAXException {
        String restUrl = "https://www.flickr.com/services/rest?method=flickr.photos.getInfo&api_key=%1$s&photo_id=%2$s";
        String urlFormat = "http://farm%1$s.static.flickr.com/%2$s/%3$s_%4$s%5$s.jpg";

        InputStream is = null;
        try {
            String url = String.format(restUrl, apiKey, photoId);
            URL realPhotoUrl = new URL(url);
            URLConnection urlConnection = realPhotoUrl.openConnection();
            is = urlConnection.getInputStream();
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            try {
                // Rejects any DOCTYPE where the parser knows this feature. A parser without the
                // feature throws; that exception is swallowed, and parsing goes ahead with only
                // entity expansion turned off.
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException e) {
                // the parser does not support this feature
            }
            factory.setExpandEntityReferences(false);
            Document document = factory.newDocumentBuilder().parse(is);
            XPath xPath = XPathFactory.newInstance().newXPath();
            // Takes the first photo element anywhere in the response. Its attributes fill
            // urlFormat in the order farm, server, id, secret and suffix.
            Node photo = (Node) xPath.evaluate("//photo", document, XPathConstants.NODE);

            String id = (String) xPath.evaluate("@id", photo);
            String secret = (String) xPath.evaluate("@secret", photo);
            String server = (String) xPath.evaluate("@server", photo);
            String farm = (String) xPath.evaluate("@farm", photo);
            // The URLs differ only in suffix: originalUrl and fullUrl get _b, largeUrl _c,
            // mediumUrl _m and smallUrl _s.
            photoUrls.originalUrl = String.format(urlFormat, farm, server, id, secret, PhotoSize.B_1024.getSuffix());
            photoUrls.fullUrl = String.format(urlFormat, farm, server, id, secret, PhotoSize.B_1024.getSuffix());
            photoUrls.largeUrl = String.format(urlFormat, farm, server, id, secret, PhotoSize.C_800.getSuffix());
            photoUrls.mediumUrl = String.format(urlFormat, farm, server, id, secret, PhotoSize.M_240.getSuffix());
            photoUrls.smallUrl = String.format(urlFormat, farm, server, id, secret, PhotoSize.S_75x75.getSuffix());
        } finally {
            // Closes the response stream on every exit, including parse and XPath failures, which
            // propagate to the caller.
            if (is != null) {
                is.close();
            }
        }
    }
}
