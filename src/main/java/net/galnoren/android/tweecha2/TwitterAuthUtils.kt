/*
 * Builds an OAuth Authorization header for an image URL and wraps it into image loader display
 * options. buildOptionsFromTwitterInfo pulls the four credentials from a TwitterSession and passes
 * them to buildOptionsWithHeader. That method signs only ton.twitter.com URLs, through
 * buildAuthorizationHeader, which configures twitter4j with the consumer and access credentials.
 */
package net.galnoren.android.tweecha2

import android.content.Context
import com.nostra13.universalimageloader.core.DisplayImageOptions
import net.galnoren.android.common.ImageLoaderHelper
import net.galnoren.android.model.TwitterSession
import twitter4j.auth.OAuthAuthorization
import twitter4j.conf.ConfigurationBuilder

object TwitterAuthUtils {

    @JvmStatic
    fun buildAuthorizationHeader(context: Context, url: String, consumerKey: String, consumerSecret: String, accessToken: String, accessTokenSecret: String): String {
        val builder = ConfigurationBuilder()
        TwitterSession.configureBuilder(context, builder, consumerKey, consumerSecret)
        builder.setOAuthAccessToken(accessToken)
        builder.setOAuthAccessTokenSecret(accessTokenSecret)

        val conf = builder.build()

        val oauth = OAuthAuthorization(conf)

        // The request is signed as a GET with no parameters for this exact URL, so the header
        // holds only for fetching that URL with that method.
        val httpRequest = twitter4j.HttpRequest(twitter4j.RequestMethod.GET, url, null, null, null)
        val header = oauth.getAuthorizationHeader(httpRequest)

        return header
    }

    @JvmStatic
    fun buildOptionsWithHeader(context: Context, url: String, considerExifParams: Boolean, consumerKey: String, consumerSecret: String, accessToken: String, accessTokenSecret: String): DisplayImageOptions? {
        // This is a plain substring test, so the host text may appear anywhere in the URL. Any
        // other URL yields null, and the caller must supply its own options.
        return if (url.contains("ton.twitter.com")) {
            val header = TwitterAuthUtils.buildAuthorizationHeader(context, url, consumerKey, consumerSecret, accessToken, accessTokenSecret)
            val headers = HashMap<String, String>()
            headers.put("Authorization", header)
            ImageLoaderHelper.createDisplayOptions(considerExifParams, headers)
        } else {
            null
        }
    }

    @JvmStatic
    fun buildOptionsFromTwitterInfo(context: Context, url: String, considerExifParams: Boolean, twitterInfo: TwitterSession): DisplayImageOptions? {
        val consumerKey = twitterInfo.consumerKey
        val consumerSecret = twitterInfo.consumerSecret
        val accessToken = twitterInfo.accessToken.token
        val accessTokenSecret = twitterInfo.accessToken.tokenSecret

        return TwitterAuthUtils.buildOptionsWithHeader(context, url, considerExifParams, consumerKey, consumerSecret, accessToken, accessTokenSecret)
    }
}
