/*
 * Runs the OAuth request-token flow for one consumer and keeps the consumer secret encrypted until
 * it is needed. requestAuthorizationUrl must be called first: it creates the OAuthAuthorization,
 * sets the consumer key and the decrypted secret on it, and keeps the request token.
 * fetchAccessToken then uses that authorization and request token, with the PIN, to obtain the
 * access token. The secret is decrypted again on each applyConsumer call.
 */
package net.galnoren.android.model;

import android.content.Context;

import net.galnoren.android.common.AppUtils;
import net.galnoren.crypto.AesCipher;

import twitter4j.TwitterException;
import twitter4j.auth.AccessToken;
import twitter4j.auth.OAuthAuthorization;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationContext;

/**
 * Twitterの認証情報を保持するクラス
 *
 */
public class TwitterAuth {
	private String consumerKey;
	private String consumerSecret;
	public OAuthAuthorization authorization;
	public RequestToken requestToken;
	public AccessToken accessToken;

    public AccessToken getAccessToken() {
        return this.accessToken;
    }

    public TwitterAuth(String key, String secret) {
    	this.consumerKey = key;
    	this.consumerSecret = secret;
    }

	/**
	 * コンシューマーのシークレットキーを復号する
	 * @param context
	 * @param cipher
	 * @return
	 */
	public static String decryptConsumerSecret(Context context, String cipher) {
		// The app signature string from AppUtils is used as the pass for AesCipher.decryptText.
		String pass = AppUtils.getAppSignature(context);
		return AesCipher.decryptText(pass, cipher);
	}

    /**
     * コンシューマキーと復号したシークレットキーを設定する
     * @param context
     */
	public void applyConsumer(Context context) {
		String key = this.consumerKey;
		String secret = decryptConsumerSecret(context, this.consumerSecret);
		// authorization must already be set; requestAuthorizationUrl creates it just before
		// calling this method.
		this.authorization.setOAuthConsumer(key, secret);
	}

	/**
	 * 認証URLを取得する
	 * @param context
	 * @param callbackUrl 認証後にリダイレクトしたいURL
	 * @return
	 * @throws TwitterException
	 */
	public String requestAuthorizationUrl(Context context, String callbackUrl) throws TwitterException {
		Configuration conf = ConfigurationContext.getInstance();
        // A new authorization on each call replaces any earlier one, together with its request
        // token.
        this.authorization = new OAuthAuthorization(conf);
        applyConsumer(context);
		// The request token is kept for fetchAccessToken, which needs the same token that produced
		// this URL.
		this.requestToken = authorization.getOAuthRequestToken(callbackUrl);
		return this.requestToken.getAuthorizationURL();
	}

	public String requestAuthorizationUrl(Context context) throws TwitterException {
		return requestAuthorizationUrl(context, null);
	}

	/**
	 * アクセストークンを取得する
	 * @param oauthPin
	 * @throws TwitterException
	 */
	public void fetchAccessToken(String oauthPin) throws TwitterException {
		// Stores the result in accessToken, which getAccessToken returns; this throws
		// NullPointerException if requestAuthorizationUrl has not run.
		this.accessToken = this.authorization.getOAuthAccessToken(this.requestToken, oauthPin);
	}
}
