/*
 * Opens one user stream for the signed-in account with a listener supplied by the caller, and
 * shuts it down on request. The stream field doubles as the started flag: start returns true if a
 * stream already exists or one is opened, and false when there is no session or no Twitter client.
 * stop clears the field, so start can connect again.
 */
package net.galnoren.android.tweecha2;

import android.content.Context;

import net.galnoren.android.model.TwitterSession;
import net.galnoren.android.tweecha2.edition.TweetHelper;

import twitter4j.TwitterStream;
import twitter4j.TwitterStreamFactory;
import twitter4j.UserStreamListener;
import twitter4j.conf.ConfigurationBuilder;

/**
 * ストリームAPI制御クラス。
 * Twitterとのストリーム接続を開始＆停止するだけのクラス。
 * 言葉はストリームサービスだけどOS上のサービスではない
 */
public class TweetStreamService {

	private Context context = null;

	private TwitterStream stream = null;

	private Boolean running = false;

	public TweetStreamService(Context context) {
		this.context = context;
	}

	public boolean start(UserStreamListener sl) {

		// An already open stream returns true without adding sl, so a second listener is ignored.
		if (stream != null) {
			return true;
		}

		// The access token comes from this session, while the consumer key and secret come from
		// loadTwitterInfo.
		TwitterSession todayInfo = TweetHelper.getTwitterInfo(context);
		if (todayInfo == null) {
			return false;
		}

		if (todayInfo.getTwitter() == null) {
			return false;
		}

		ConfigurationBuilder conf = new ConfigurationBuilder();
		TwitterSession.configureBuilder(context, conf, TweetHelper.loadTwitterInfo(context).getConsumerKey(), TweetHelper.loadTwitterInfo(context).getConsumerSecret());
		conf.setOAuthAccessToken(todayInfo.getAccessToken().getToken());
		conf.setOAuthAccessTokenSecret(todayInfo.getAccessToken().getTokenSecret());
		// A failed HTTP request is retried up to 3 times, 3 seconds apart.
		conf.setHttpRetryCount(3);
		conf.setHttpRetryIntervalSeconds(3);
		conf.setTweetModeExtended(true);

		stream = new TwitterStreamFactory(conf.build()).getInstance();
		stream.addListener(sl);
		// Opens the connection; events then reach sl through the stream's own threads.
		stream.user();
		running = true;

		return true;
	}

	public void stop() {
		if (stream != null) {
			stream.shutdown();
			stream = null;
			// running is reset only when a stream existed to shut down.
			running = false;
		}
	}

	public Boolean isRunning() {
		return running;
	}
}
