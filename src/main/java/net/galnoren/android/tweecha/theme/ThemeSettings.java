/*
 * Stores an imported theme's identity, image file paths and text and link colors in preferences
 * through PrefUtils, and reads them back for the UI. restoreFromIntent copies all nine settings
 * out of an Intent's extras in one pass, falling back to defaults for any missing extra. Icon and
 * background images are decoded from their stored paths on first request and held in two static
 * caches shared by the whole process. The two path setters clear the matching cache so the next
 * get decodes the new file. Colors are written with putInt and read back through getLong with a
 * default, then converted with NumberUtils.toInt.
 */
package net.galnoren.android.tweecha.theme;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;

import net.galnoren.android.media.ImageUtils;
import net.galnoren.android.common.PrefUtils;
import net.galnoren.text.NumberUtils;

/**
 * テーマ設定を保持するクラス。
 */
public final class ThemeSettings {

	/**
	 * Once set, getIconDrawable returns this without reading preferences again, whatever defaultId
	 * is passed; only setIconPath clears it.
	 */
	private static Drawable cachedIcon = null;
	/**
	 * Stays null when no path is stored or the file does not decode, so each getBackgroundDrawable
	 * call tries again.
	 */
	private static Drawable cachedBackground = null;

	/**
	 * Stored as the given String; restoreFromIntent passes null here when the extra is absent.
	 */
	public static void setPrimeLicensed(Context context, String isPrimeLicensed) {
		PrefUtils.putString(context, "theme_prime_is_licensed", isPrimeLicensed);
	}

	public static void setPackageName(Context context, String packageName) {
		PrefUtils.putString(context, "theme_package_name", packageName);
	}

	public static void setTitle(Context context, String title) {
		PrefUtils.putString(context, "theme_title", title);
	}

	public static void setIconPath(Context context, String themeIconPath) {
		PrefUtils.putString(context, "theme_icon_path", themeIconPath);
		// Drops the decoded icon so the next getIconDrawable decodes from the new path instead of
		// returning the old image.
		cachedIcon = null;
	}

	public static void setBackgroundPath(Context context, String themeBackgroundPath) {
		PrefUtils.putString(context, "theme_background_path", themeBackgroundPath);
		// Same as the icon: the next getBackgroundDrawable decodes from the new path.
		cachedBackground = null;
	}

	public static void setDarkTextColor(Context context, int darkTextColor) {
		PrefUtils.putInt(context, "theme_dark_text_color", darkTextColor);
	}

	public static int getDarkTextColor(Context context) {
		// Without an imported theme the text is the dark theme's plain white.
		return NumberUtils.toInt(PrefUtils.getLong(context, "theme_dark_text_color", 0xFFFFFFFFL));
	}

	public static void setDarkLinkColor(Context context, int darkLinkColor) {
		PrefUtils.putInt(context, "theme_dark_link_color", darkLinkColor);
	}

	public static int getDarkLinkColor(Context context) {
		// Default 0 when nothing is stored, so a caller cannot tell an unset link color from a
		// stored 0.
		int color = NumberUtils.toInt(PrefUtils.getLong(context, "theme_dark_link_color", 0L));
		return color;
	}

	public static void setLightTextColor(Context context, int lightTextColor) {
		PrefUtils.putInt(context, "theme_light_text_color", lightTextColor);
	}

	public static int getLightTextColor(Context context) {
		// Without an imported theme the text is the light theme's plain black.
		return NumberUtils.toInt(PrefUtils.getLong(context, "theme_light_text_color", 0xFF000000L));
	}

	public static void setLightLinkColor(Context context, int lightLinkColor) {
		PrefUtils.putInt(context, "theme_light_link_color", lightLinkColor);
	}

	public static int getLightLinkColor(Context context) {
		// Same default of 0 as the dark link color.
		return NumberUtils.toInt(PrefUtils.getLong(context, "theme_light_link_color", 0L));
	}

	/**
	 * テーマのアイコンを取得する。
	 * @param context コンテキスト
	 * @param defaultId テーマ設定がない場合のデフォルトアイコン
	 */
	public static Drawable getIconDrawable(Context context, int defaultId) {

		// A cache hit skips both the preference read and the file decode.
		if (cachedIcon != null) {
			return cachedIcon;
		}

		String path = PrefUtils.getString(context, "theme_icon_path", null);
		if (path != null) {
			// createFromPath returns null when the file cannot be decoded; control then falls to
			// the default resource below.
			Drawable drawable = Drawable.createFromPath(path);
			if (drawable != null) {
				// The fitted copy, not the raw decode, is what gets cached and returned.
				drawable = ImageUtils.fitDrawable(context, drawable);
				cachedIcon = drawable;
			}
		}

		// Covers both no stored path and a failed decode. The default resource is cached too, so
		// if the first call passes resource A and a later call passes B, B is ignored until
		// setIconPath clears the cache.
		if (cachedIcon == null) {
			cachedIcon = ImageUtils.loadDrawable(context, defaultId);
		}

		return cachedIcon;
	}

	/**
	 * Delegates to getIconDrawable, so it shares the same cache and fallback.
	 */
	public static Drawable loadDrawable(Context context, int defaultId) {
		return getIconDrawable(context, defaultId);
	}

	/**
	 * Unlike the icon there is no fallback resource; the result is null when no background is set
	 * or it does not decode.
	 */
	public static Drawable getBackgroundDrawable(Context context) {

		if (cachedBackground != null) {
			return cachedBackground;
		}
		String path = PrefUtils.getString(context, "theme_background_path", null);
		if (path != null) {
			// A fitted drawable is cached only when the file decodes; otherwise the cache stays
			// null.
			if (Drawable.createFromPath(path) != null) {
				Drawable drawable = Drawable.createFromPath(path);
				drawable = ImageUtils.fitDrawable(context, drawable);
				cachedBackground = drawable;
			}
		}

		return cachedBackground;
	}

	public static void restoreFromIntent(Context context, Intent intent) {

		// A null intent becomes an empty one, so every getExtra call returns its default: null for
		// the strings and, for the colors, the same values the getters use when nothing is stored.
		// All nine settings are overwritten either way, and both image caches are cleared.
		if (intent == null) {
			intent = new Intent();
		}

		// isPrimeLicensed
		setPrimeLicensed(context, intent.getStringExtra("theme_prime_is_licensed"));

		// packageName
		setPackageName(context, intent.getStringExtra("theme_package_name"));

		// title
		setTitle(context, intent.getStringExtra("theme_title"));

		// iconPath
		setIconPath(context, intent.getStringExtra("theme_icon_path"));

		// backgroundPath
		setBackgroundPath(context, intent.getStringExtra("theme_background_path"));

		// darkTextColor
		ThemeSettings.setDarkTextColor(context, intent.getIntExtra("theme_dark_text_color", 0xFFFFFFFF));

		// darkLinkColor
		ThemeSettings.setDarkLinkColor(context, intent.getIntExtra("theme_dark_link_color", 0));

		// lightTextColor
		ThemeSettings.setLightTextColor(context, intent.getIntExtra("theme_light_text_color", 0xFF000000));

		// lightLinkColor
		ThemeSettings.setLightLinkColor(context, intent.getIntExtra("theme_light_link_color", 0));
	}
}
