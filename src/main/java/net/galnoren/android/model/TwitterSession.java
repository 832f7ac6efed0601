/*
 * Holds one account's consumer key, its encrypted consumer secret, its access token and a ready
 * twitter4j client built from them. The constructor stores the consumer pair first, then
 * authenticate builds the token and client. If either token string is empty, both stay null and
 * getTwitter returns null. The consumer secret is decrypted only when a client configuration is
 * built.
 */
package net.galnoren.android.model;

import android.content.Context;

import java.io.Serializable;

import net.galnoren.android.common.AppUtils;
import net.galnoren.crypto.AesCipher;
import net.galnoren.text.TextUtils;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Twitterセッション（アカウント）単位のコンテキストを保持するクラス
 *
 */
public class TwitterSession implements Serializable {
	private String consumerKey;
	private String consumerSecret;
	private AccessToken accessToken;
	private Twitter twitter;

	public String getConsumerKey() {
		return this.consumerKey;
	}

	public String getConsumerSecret() {
		return this.consumerSecret;
	}

	public AccessToken getAccessToken() {
		return this.accessToken;
	}

	public Twitter getTwitter() {
		return this.twitter;
	}

	/**
	 * consumerSecret is the encrypted form; configureBuilder decrypts it.
	 */
	public TwitterSession(Context context, String consumerKey, String consumerSecret, String accessToken, String accessTokenSecret) {
		this.consumerKey = consumerKey;
		this.consumerSecret = consumerSecret;
		authenticate(context, accessToken, accessTokenSecret);
	}

	public void authenticate(Context context, String accessToken, String accessTokenSecret) {
		// Returns without changes when either token string is empty, so a session made without
		// tokens has a null accessToken and a null twitter until this method is called with both.
		if(TextUtils.isEmpty(accessToken) || TextUtils.isEmpty(accessTokenSecret))
			return;
		this.accessToken = new AccessToken(accessToken, accessTokenSecret);
		// Reads the consumer fields, so they must be set before this call, as the constructor
		// does.
		this.twitter = createTwitter(context, this.consumerKey, this.consumerSecret, this.accessToken);
	}

	/**
	 * コンシューマキーと復号したシークレットキーをビルダーに設定する
	 * @param context
	 * @param builder
	 * @param key
	 * @param secret
	 */
	public static void configureBuilder(Context context, ConfigurationBuilder builder, String key, String secret){
		String pass = AppUtils.getAppSignature(context);
		// The secret is decrypted with the app signature string as the pass, the same way
		// TwitterAuth decrypts it.
		String decryptedSecret = AesCipher.decryptText(pass, secret);
		builder.setOAuthConsumerKey(key);
		builder.setOAuthConsumerSecret(decryptedSecret);
	}

	/**
	 * Twitterアクセスクライアントを初期化する
	 * @param context
	 * @param consumerKey
	 * @param consumerSecret
	 * @param token
	 * @return
	 */
	public static Twitter createTwitter(Context context, String consumerKey, String consumerSecret, AccessToken token) {
		// A null token gives a null client rather than one without access credentials.
		if(token == null)
			return null;
		ConfigurationBuilder confbuilder = new ConfigurationBuilder();
		configureBuilder(context, confbuilder, consumerKey, consumerSecret);
		confbuilder.setOAuthAccessToken(token.getToken());
		confbuilder.setOAuthAccessTokenSecret(token.getTokenSecret());
		// The 20000 ms value sets a 20-second HTTP connection timeout.
		confbuilder.setHttpConnectionTimeout(20000);
		// Extended tweet mode makes twitter4j request the full, untruncated text of each status.
		confbuilder.setTweetModeExtended(true);
		return new TwitterFactory(confbuilder.build()).getInstance();
	}
}
