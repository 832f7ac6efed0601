package net.galnoren.android.media;

public final class MediaUrls {

    /**
     * The addresses of one photo in each size; a size the service does not offer stays null.
     */
    public static class PhotoUrls {
        public String originalUrl = null;
        public String fullUrl = null;
        public String largeUrl = null;
        public String mediumUrl = null;
        public String smallUrl = null;
    }
}
