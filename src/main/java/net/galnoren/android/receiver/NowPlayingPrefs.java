package net.galnoren.android.receiver;

import android.content.Context;

import net.galnoren.android.common.PrefUtils;
import net.galnoren.text.TextUtils;

/**
 * 現在再生中のプリファレンスを保存・取得するクラス。
 */
public final class NowPlayingPrefs {

	// プリファレンス

	/**
	 * アーティスト名を取得する。
	 * @param context コンテキスト
	 * @return アーティスト名
	 */
	public static String getArtist(Context context) {
		// Unset values read as empty strings, which getNowPlayingText treats as missing.
		return PrefUtils.getValue(context, "artist", "");
	}

	/**
	 * アーティスト名を保存する。
	 * @param context コンテキスト
	 * @param artist アーティスト名
	 */
	public static void setArtist(Context context, String artist) {
		PrefUtils.putValue(context, "artist", artist);
	}

	/**
	 * アルバム名を取得する。
	 * @param context コンテキスト
	 * @return アルバム名
	 */
	public static String getAlbum(Context context) {
		return PrefUtils.getValue(context, "album", "");
	}

	/**
	 * アルバム名を保存する。
	 * @param context コンテキスト
	 * @param album アルバム名
	 */
	public static void setAlbum(Context context, String album) {
		PrefUtils.putValue(context, "album", album);
	}

	/**
	 * 曲名を取得する。
	 * @param context コンテキスト
	 * @return 曲名
	 */
	public static String getTrack(Context context) {
		return PrefUtils.getValue(context, "track", "");
	}

	/**
	 * 曲名を保存する。
	 * @param context コンテキスト
	 * @param track 曲名
	 */
	public static void setTrack(Context context, String track) {
		PrefUtils.putValue(context, "track", track);
	}

	/**
	 * アルバムアートパスを保存する。
	 * @param context コンテキスト
	 * @param albumArtPath アルバムアートパス
	 */
	public static void setAlbumArtPath(Context context, String albumArtPath) {
		// An empty path is stored while no album art is known.
		PrefUtils.putValue(context, "album_art_path", albumArtPath);
	}

	/**
	 * アルバムIDを保存する。
	 * @param context コンテキスト
	 * @param albumId アルバムID
	 */
	public static void setAlbumId(Context context, long albumId) {
		PrefUtils.putValue(context, "album_id", albumId);
	}

	/**
	 * アルバムIDを取得する。
	 * @param context コンテキスト
	 * @return アルバムID
	 */
	public static long getAlbumId(Context context) {
		// -1 means no album id, matching the reset done before each album lookup.
		return PrefUtils.getValue(context, "album_id", -1L);
	}

	/**
	 * 「#NowPlaying」のテキストを生成する。
	 * 例: "♬ チェリー - 椎名林檎 (無罪モラトリアム) ♪ #NowPlaying"
	 * @param context コンテキスト
	 * @return 「#NowPlaying」のテキスト
	 */
	public static String getNowPlayingText(Context context) {
		final String artist = getArtist(context);
		final String album = getAlbum(context);
		final String track = getTrack(context);
		// It is an error only when all three are empty. With partial data, the missing parts
		// become empty text.
		if (TextUtils.isEmpty(artist) && TextUtils.isEmpty(album) && TextUtils.isEmpty(track)) {
			// イリーガルステートエラー
			throw new IllegalStateException();
		}
		// For track "A", artist "B" and album "C" the result is "♬ A - B (C) ♪ #NowPlaying".
		final String text = "♬ $track - $artist ($album) ♪ #NowPlaying"
			.replace("$artist", artist)
			.replace("$album", album)
			.replace("$track", track);
		return text;
	}

}
