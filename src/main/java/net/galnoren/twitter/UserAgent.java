/*
 * Replaces user agents matching Android 2, 3 or 4 with defaultUserAgent, and otherwise rewrites
 * the first Chrome/37 or Chrome/38 to Chrome/39.
 */
package net.galnoren.twitter;

public class UserAgent {

    public static String defaultUserAgent = "Mozilla/5.0 (Linux; Android 5.0;) Chrome/39.0.0.0 Mobile Safari/537.36";

    public static String fixUserAgent(String userAgent) {
        if (userAgent.matches(".*Android (2|3|4)(.[0-9]*)*.*"))
            return defaultUserAgent;
        return userAgent.replaceFirst("Chrome/(37|38)", "Chrome/39");
    }

}
