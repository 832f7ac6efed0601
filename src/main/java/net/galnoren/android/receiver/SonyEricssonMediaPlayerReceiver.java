/*
 * Forwards Sony Ericsson player broadcasts to the shared MediaPlayerReceiver handler, which reads
 * the extras under that player's uppercase key names.
 */
package net.galnoren.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Sony Ericsson の音楽アプリ受信クラス。
 */
public class SonyEricssonMediaPlayerReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		MediaPlayerReceiver.handleIntent(context, intent, MediaPlayerReceiver.PlayerSource.SonyEricssonMediaPlayer);
	}

}
