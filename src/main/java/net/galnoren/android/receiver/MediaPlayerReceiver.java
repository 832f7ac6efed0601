/*
 * Handles music-player broadcasts by reading artist, album and track from the intent extras, using
 * each player's own key names, and storing them in NowPlayingPrefs. It then searches the
 * MediaStore album table for a matching album and stores its art path and id. onReceive uses the
 * default keys, and other receivers call handleIntent with their own PlayerSource.
 */
package net.galnoren.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;

import net.galnoren.android.common.SinLogger;

/**
 * 音楽アプリ受信クラス。
 * @see BroadcastReceiver
 */
public class MediaPlayerReceiver extends BroadcastReceiver {

	/** プレイヤーごとのエクストラのキー */
	public enum PlayerSource {
		/**
		 * Each constant holds the extra keys one player uses for artist, album and track: the Sony
		 * Ericsson names are uppercase, and the Walkman keys use "title" for the track.
		 */
		MediaPlayer(
			"artist",
			"album",
			"track"
		),
		SonyEricssonMediaPlayer(
			"ARTIST_NAME",
			"ALBUM_NAME",
			"TRACK_NAME"
		),
		WalkmanMediaPlayer(
			"artist",
			"album",
			"title"
		);

		public final String artistExtra;
		public final String albumExtra;
		public final String trackExtra;

		PlayerSource(String artistExtra, String albumExtra, String trackExtra) {
			this.artistExtra = artistExtra;
			this.albumExtra = albumExtra;
			this.trackExtra = trackExtra;
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		handleIntent(context, intent, PlayerSource.MediaPlayer);
	}

	/**
	 * Without extras nothing is stored and the previous now-playing values remain; a missing key
	 * yields null, which is passed on to NowPlayingPrefs unchanged.
	 */
	public static void handleIntent(Context context, Intent intent, PlayerSource source) {
		final Bundle bundle = intent.getExtras();
		if (bundle == null) {
			return;
		}
		Log.d("onReceive ", intent.getAction() + " / " + intent.getStringExtra("command"));
		final String artist = bundle.getString(source.artistExtra);
		final String album = bundle.getString(source.albumExtra);
		final String track = bundle.getString(source.trackExtra);

		NowPlayingPrefs.setArtist(context, artist);
		NowPlayingPrefs.setAlbum(context, album);
		NowPlayingPrefs.setTrack(context, track);
		updateAlbumArt(context, artist, album);
	}

	public static void updateAlbumArt(Context context, String artist, String album) {
		// アルバムアート更新
		NowPlayingPrefs.setAlbumArtPath(context, "");
		// Art path and id are reset before any lookup, so a failed or skipped lookup leaves no art
		// from the previous track; -1 matches getAlbumId's default.
		NowPlayingPrefs.setAlbumId(context, -1);
		if (artist == null || album == null) {
			return;
		}
		Cursor albumCursor = null;
		try {
			// Needs an exact match on both artist and album, and only the first matching row is
			// read.
			albumCursor = context.getContentResolver().query(
				MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
				null,
				"artist = ? and album = ?",
				new String[] { artist, album },
				null
			);
			if (albumCursor == null) {
				return;
			}
			if (albumCursor.moveToFirst()) {
				final String albumArtPath = albumCursor.getString(albumCursor.getColumnIndex("album_art"));
				Log.d("MediaPlayerReceiver", "albumArtPath:" + albumArtPath);
				NowPlayingPrefs.setAlbumArtPath(context, albumArtPath);
				// Only the id read is guarded: if it throws, the art path stays stored and the id
				// stays -1.
				try {
					final long albumId = albumCursor.getLong(albumCursor.getColumnIndex("_id"));
					Log.d("MediaPlayerReceiver", "albumId:" + albumId);
					NowPlayingPrefs.setAlbumId(context, albumId);
				}
				catch (IllegalStateException ignore) {
					// カラム不明
				}
			}
		}
		catch (SecurityException e) {
			// パーミッションエラー
			SinLogger.error("", e);
		}
		finally {
			// The finally block closes the cursor on every exit, including a SecurityException
			// from the query, which leaves the reset values in place.
			if (albumCursor != null) {
				albumCursor.close();
			}
		}
	}

}
