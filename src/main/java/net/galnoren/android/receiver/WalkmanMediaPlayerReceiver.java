/*
 * Handles Walkman broadcasts whose data URI points at the track being played: it queries that URI
 * for title, artist, album, album art and id, and stores the first row in NowPlayingPrefs. Unlike
 * the extras-based receivers, it takes no values from the extras.
 */
package net.galnoren.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import net.galnoren.android.common.SinLogger;

/** WalkmanMediaPlayer 受信クラス。 */
public class WalkmanMediaPlayerReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		final Uri uri = intent.getData();
		try {
			final Cursor c = context.getContentResolver().query(
				uri,
				new String[] {
					"title",
					"artist",
					"album",
					"album_art",
					"_id"
				},
				null,
				null,
				null
			);
			if (c == null) {
				return;
			}
			// The inner finally closes the cursor even if a column read throws, while a
			// SecurityException from the query is logged and leaves the stored values unchanged.
			try {
				if (c.moveToFirst()) {
					NowPlayingPrefs.setArtist(context, c.getString(c.getColumnIndex("artist")));
					NowPlayingPrefs.setAlbum(context, c.getString(c.getColumnIndex("album")));
					NowPlayingPrefs.setTrack(context, c.getString(c.getColumnIndex("title")));
					NowPlayingPrefs.setAlbumArtPath(context, c.getString(c.getColumnIndex("album_art")));
					// The stored album id is the _id of the row behind the broadcast URI.
					NowPlayingPrefs.setAlbumId(context, c.getLong(c.getColumnIndex("_id")));
				}
			}
			finally {
				c.close();
			}
		}
		catch (SecurityException e) {
			// 権限エラー
			SinLogger.error("", e);
		}
	}

}
