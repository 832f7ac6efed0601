/*
 * Opens a user stream, caches each incoming status and passes its cache id to a callback on the
 * thread that built the service. When no callback takes the id, it goes to the front of a list
 * supplied by the caller. start and stop behave like TweetStreamService, but take every credential
 * from loadTwitterInfo and use a fixed internal listener.
 */
package net.galnoren.android.tweecha2;

import android.content.Context;
import android.os.Handler;

import java.util.List;

import net.galnoren.android.model.TwitterSession;
import net.galnoren.android.tweecha2.cache.StatusCache;
import net.galnoren.android.tweecha2.edition.TweetHelper;

import twitter4j.TwitterStream;
import twitter4j.TwitterStreamFactory;
import twitter4j.Status;
import twitter4j.UserStreamAdapter;
import twitter4j.conf.ConfigurationBuilder;

public class UserStreamService {

	public interface StatusCallback {
		void accept(String id);
	}

	private Context context = null;

	private Handler handler = null;

	private StatusCallback listener = null;

	private TwitterStream stream = null;

	private Boolean running = false;

	private String accountName = "";

	/**
	 * Shared with the caller and changed in place, newest first; it may be null.
	 */
	private List<String> statusList = null;

	public UserStreamService(Context context, String accountName, List<String> statusList) {
		this.context = context;
		// Binds to the constructing thread's Looper, so that thread needs one; posted status work
		// runs there, which keeps listener calls and list changes on that one thread.
		this.handler = new Handler();
		this.accountName = accountName;
		this.statusList = statusList;
	}

	public void setListener(StatusCallback listener) {
		this.listener = listener;
	}

	public void start() {

		// With no client, the method returns without a stream and running stays false.
		if (TweetHelper.loadTwitterInfo(context).getTwitter() == null) {
			return;
		}

		// A second start while connected does nothing.
		if (stream != null) {
			return;
		}

		ConfigurationBuilder conf = new ConfigurationBuilder();
		TwitterSession.configureBuilder(context, conf, TweetHelper.loadTwitterInfo(context).getConsumerKey(), TweetHelper.loadTwitterInfo(context).getConsumerSecret());
		conf.setOAuthAccessToken(TweetHelper.loadTwitterInfo(context).getAccessToken().getToken());
		conf.setOAuthAccessTokenSecret(TweetHelper.loadTwitterInfo(context).getAccessToken().getTokenSecret());
		conf.setHttpRetryCount(3);
		conf.setHttpRetryIntervalSeconds(3);
		conf.setTweetModeExtended(true);
		stream = new TwitterStreamFactory(conf.build()).getInstance();
		stream.addListener(new StatusHandler());
		stream.user();
		running = true;
	}

	public void stop() {
		if (stream != null) {
			stream.shutdown();
			stream = null;
			running = false;
		}
	}

	public Boolean isRunning() {
		return running;
	}

	private class StatusHandler extends UserStreamAdapter {

		@Override
		public void onStatus(final Status status) {
			super.onStatus(status);
			// Stream callbacks arrive on the library's thread; posting moves caching and delivery
			// onto the handler's thread.
			handler.post(new Runnable() {
				@Override
				public void run() {

					// Caching happens first, so the callback and the list receive the same id.
					String cid = StatusCache.putByTweet(TweetHelper.createTweetData(context, accountName, status));
					Boolean isHandled = false;
					if (listener != null) {
						try {
							listener.accept(cid);
							// Set only when accept returns normally. If it throws, the id goes to
							// the list instead: with no listener and list [a, b], the list becomes
							// [cid, a, b].
							isHandled = true;
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					// 受け手がいない場合はリストの先頭に溜めておく
					if (!isHandled && statusList != null) {
						statusList.add(0, cid);
					}
				}
			});
		}
 	}
}
