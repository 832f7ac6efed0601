/*
 * Turns the user's chosen color set from AppPreferences into concrete colors and drawables and
 * applies them to buttons, tab strips, action bars, backgrounds and windows. ThemeColor pairs a
 * dark and a light ThemeStyle, and currentThemeStyle picks one of the two by
 * AppUtils.isLightTheme. isMain chooses between the main and the sub color set; several methods
 * derive it from whether the activity is a SubActivity. Each apply method returns false without
 * touching views when its ambient preference is off or the resolved style or color is undefined,
 * and returns true after applying. applyWindowTheme may still hide the status bar first.
 */
package net.galnoren.android.tweecha2.edition;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.PagerTabStrip;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.galnoren.android.common.AppUtils;
import net.galnoren.android.common.ViewUtils;
import net.galnoren.android.tweecha.lite.R;
import net.galnoren.android.tweecha.theme.ThemeSettings;
import net.galnoren.android.tweecha2.activity.SubActivity;

public class ThemeHelper {

	public static enum ThemeColor {

		/**
		 * The undefined entry has null styles, so callers compare against undefined before calling
		 * styleFor or reading lightStyle or darkStyle.
		 */
		undefined (null, null),

		turquoise (ThemeStyle.turquoise_dark, ThemeStyle.turquoise_light),
		blue (ThemeStyle.blue_dark, ThemeStyle.blue_light),
		purple (ThemeStyle.purple_dark, ThemeStyle.purple_light),
		pink (ThemeStyle.pink_dark, ThemeStyle.pink_light),
		red (ThemeStyle.red_dark, ThemeStyle.red_light),
		orange (ThemeStyle.orange_dark, ThemeStyle.orange_light),
		orange_yellow (ThemeStyle.orange_yellow_dark, ThemeStyle.orange_yellow_light),
		yellow (ThemeStyle.yellow_dark, ThemeStyle.yellow_light),
		green (ThemeStyle.green_dark, ThemeStyle.green_light),

		;

		private ThemeColor(ThemeStyle dark, ThemeStyle light) {
			darkStyle = dark;
			lightStyle = light;
		}

		public final ThemeStyle darkStyle;
		public final ThemeStyle lightStyle;

		/**
		 * true selects the light style and false the dark one.
		 */
		public ThemeStyle styleFor(boolean isLightColor) {
			return isLightColor ? lightStyle : darkStyle;
		}

		/**
		 * Unlike RetweetMode.parse, an unknown or null name maps to undefined rather than null, so
		 * callers can compare without a null check.
		 */
		public static ThemeColor parse(String s) {
			try {
				return ThemeColor.valueOf(s);
			} catch (Exception e) {
				return ThemeColor.undefined;
			}
		}
	}

	/**
	 * Holds ARGB colors and drawable resource ids for each color and brightness pair. In every
	 * pair the action-bar color has the tab-strip color's RGB at lower alpha: 0x55 for dark and
	 * 0x33 for light. For example, turquoise_dark pairs 0x55004F47 with 0xFF004F47.
	 */
	public static enum ThemeStyle {
		undefined (0, 0, 0, 0, 0),

		turquoise_dark (0x55004F47, 0xFF004F47, 0xFF59FBEA, R.drawable.button_ingress_turquoise_dark, R.drawable.button_ingress_turquoise_gradient_dark),
		turquoise_light (0x33B0FFF7, 0xFFB0FFF7, 0xFF00A696, R.drawable.button_ingress_turquoise_light, R.drawable.button_ingress_turquoise_gradient_light),

		blue_dark (0x5500004F, 0xFF00004F, 0xFF5A59FB, R.drawable.button_ingress_blue_dark, R.drawable.button_ingress_blue_gradient_dark),
		blue_light (0x33B0B0FF, 0xFFB0B0FF, 0xFF0100A6, R.drawable.button_ingress_blue_light, R.drawable.button_ingress_blue_gradient_light),

		purple_dark (0x553D004F, 0xFF3D004F, 0xFFD759FB, R.drawable.button_ingress_purple_dark, R.drawable.button_ingress_purple_gradient_dark),
		purple_light (0x33EDB0FF, 0xFFEDB0FF, 0xFF8100A6, R.drawable.button_ingress_purple_light, R.drawable.button_ingress_purple_gradient_light),

		pink_dark (0x554F0028, 0xFF4F0028, 0xFFFB59AC, R.drawable.button_ingress_pink_dark, R.drawable.button_ingress_pink_gradient_dark),
		pink_light (0x33FFB0D8, 0xFFFFB0D8, 0xFFA60055, R.drawable.button_ingress_pink_light, R.drawable.button_ingress_pink_gradient_light),

		red_dark (0x554F0000, 0xFF4F0000, 0xFFFB5959, R.drawable.button_ingress_red_dark, R.drawable.button_ingress_red_gradient_dark),
		red_light (0x33FFB0B0, 0xFFFFB0B0, 0xFFA60000, R.drawable.button_ingress_red_light, R.drawable.button_ingress_red_gradient_light),

		orange_dark ( 0x554F2100, 0xFF4F2100, 0xFFFB9D59, R.drawable.button_ingress_orange_dark, R.drawable.button_ingress_orange_gradient_dark),
		orange_light ( 0x33FFD1B0, 0xFFFFD1B0, 0xFFA64600, R.drawable.button_ingress_orange_light, R.drawable.button_ingress_orange_gradient_light),

		orange_yellow_dark ( 0x554F3500, 0xFF4F3500, 0xFFFBC759, R.drawable.button_ingress_orange_yellow_dark, R.drawable.button_ingress_orange_yellow_gradient_dark),
		orange_yellow_light ( 0x33FFE5B0, 0xFFFFE5B0, 0xFFA67000, R.drawable.button_ingress_orange_yellow_light, R.drawable.button_ingress_orange_yellow_gradient_light),

		yellow_dark ( 0x554F4D00, 0xFF4F4D00, 0xFFFBF859, R.drawable.button_ingress_yellow_dark, R.drawable.button_ingress_yellow_gradient_dark),
		yellow_light ( 0x33FFFDB0, 0xFFFFFDB0, 0xFFA6A300, R.drawable.button_ingress_yellow_light, R.drawable.button_ingress_yellow_gradient_light),

		green_dark ( 0x55064F00, 0xFF064F00, 0xFF65FB59, R.drawable.button_ingress_green_dark, R.drawable.button_ingress_green_gradient_dark),
		green_light ( 0x33B6FFB0, 0xFFB6FFB0, 0xFF0CA600, R.drawable.button_ingress_green_light, R.drawable.button_ingress_green_gradient_light),
		;

		/**
		 * Parameter order is action-bar color, tab-strip color, accent color, button drawable,
		 * button gradient drawable; abcolor maps to actionBarColor, accentcolor to tabStripColor
		 * and accentcolor2 to accentColor.
		 */
		private ThemeStyle (int abcolor, int accentcolor, int accentcolor2, int btn, int btn2) {
			actionBarColor = abcolor;
			tabStripColor = accentcolor;
			accentColor = accentcolor2;
			buttonResource = btn;
			buttonBackgroundResource = btn2;
		}

		public final int actionBarColor;
		public final int tabStripColor;
		public final int accentColor;
		public final int buttonResource;
		public final int buttonBackgroundResource;
	}

	/**
	 * isMain true reads the main color set and false reads the sub color set.
	 */
	public static ThemeColor currentThemeColor(Context context, boolean isMain) {
		return isMain ?
				AppPreferences.getMainColorSet(context) :
				AppPreferences.getSubColorSet(context);
	}

	public static ThemeStyle currentThemeStyle(Context context, boolean isMain) {

		ThemeColor colors = currentThemeColor(context, isMain);
		// Returning early keeps styleFor from being called on undefined, which would yield null.
		if (ThemeColor.undefined == colors) return ThemeStyle.undefined;
		return colors.styleFor(AppUtils.isLightTheme(context));
	}

	/**
	 * メイン画面やポップアップなどシステムの広域テーマに即したスタイルを取得する
	 */
	public static ThemeStyle defaultThemeStyle(Context context) {
		return currentThemeStyle(context, true);
	}

	/**
	 * テーマを使用したボタンにする
	 */
	public static boolean applyThemeToViewIds(Context context, boolean isMain,
			boolean isFlat, boolean isFlatLight, View contentView, int... viewIds) {

		ThemeStyle style = currentThemeStyle(context, isMain);
		if (ThemeStyle.undefined == style) {
			return false;
		}

		// Applies the style's button drawable and accent color to the views found by id under
		// contentView.
		ViewUtils.setColorsForViews(
				style.buttonResource,
				style.accentColor,
				isFlat, isFlatLight,
				contentView, viewIds);
		return true;
	}

	/**
	 * Same as applyThemeToViewIds, always with the main color set.
	 */
	public static boolean applyDefaultThemeToViewIds(Context context,
			boolean isFlat, boolean isFlatLight, View contentView, int... viewIds) {

		return applyThemeToViewIds(context, true, isFlat, isFlatLight, contentView, viewIds);
	}

	/**
	 * テーマを使用したボタンにする
	 */
	public static boolean applyThemeToActivityIds(Context context,
			boolean isFlat, boolean isFlatLight, Activity activity, int... ids) {

		// Uses the main color set even when the activity is a SubActivity.
		return applyThemeToViewIds(context, true, isFlat, isFlatLight, ViewUtils.getContentView(activity), ids);
	}

	public static boolean applyThemeToTabStrip(Context context, PagerTabStrip strip, boolean isMain) {

		// Gated on the column-title preference, unlike the button methods above, which need no
		// preference.
		if (!AppPreferences.isAmbientColumnTitleColor(context)) return false;

		ThemeStyle style = currentThemeStyle(context, isMain);
		if (ThemeStyle.undefined == style) return false;

		ViewUtils.setPagerTabStripColors(strip, style.tabStripColor, style.accentColor);
		return true;
	}

	/**
	 * スタイルが未指定の場合のデフォルトカラーを取得する
	 */
	public static int fallbackColor(Context context, boolean isMainColor) {

		// Always reads the main color set. isMainColor chooses light over dark: with turquoise and
		// isMainColor true the result is turquoise_light's accent, 0xFF00A696. With no color set,
		// it falls back to the ThemeSettings light or dark link color.
		ThemeColor colorSet = currentThemeColor(context, true);
		if (ThemeColor.undefined == colorSet) {
			return isMainColor ? ThemeSettings.getLightLinkColor(context) : ThemeSettings.getDarkLinkColor(context);
		} else {
			return isMainColor ? colorSet.lightStyle.accentColor : colorSet.darkStyle.accentColor;
		}
	}

	/**
	 * ビューの色を統一し、ボタンをフラットにする
	 */
	public static boolean applyThemeToViews(Context context, boolean isMain, boolean isFlatButton, View... views) {

		ThemeStyle style = currentThemeStyle(context, isMain);
		if (ThemeStyle.undefined == style) return false;

		// isFlatButton is passed through to ViewUtils together with the style's button drawable
		// and accent color.
		ViewUtils.setViewsColors(style.buttonResource, style.accentColor, isFlatButton, views);
		return true;
	}

	public static boolean applyThemeToActionBar(AppCompatActivity activity, View actionButtonView) {

		if (!AppPreferences.isAmbientBackgroundColor(activity)) return false;

		// A SubActivity uses the sub color set and any other activity uses the main set.
		ThemeStyle style = currentThemeStyle(activity, !(activity instanceof SubActivity));
		if (ThemeStyle.undefined == style) return false;

		ActionBar bar = activity.getSupportActionBar();
		if (bar != null){
			bar.setBackgroundDrawable(new ColorDrawable(style.actionBarColor));
		}
		// actionButtonView is colored even when the activity has no support action bar.
		actionButtonView.setBackgroundColor(style.actionBarColor);

		return true;
	}

	public static boolean applyThemeBackground(Context context, boolean isMain, View view) {

		ThemeStyle style = currentThemeStyle(context, isMain);
		if (ThemeStyle.undefined == style) return false;

		view.setBackgroundColor(style.accentColor);
		return true;
	}

	/**
	 * 文字カラーをデフォルトテーマに設定する。
	 */
	public static boolean applyThemeTextColor(Context context, TextView view) {

		ThemeStyle style = defaultThemeStyle(context);
		if (ThemeStyle.undefined == style) return false;

		view.setTextColor(style.accentColor);
		return true;
	}

	/**
	 * ビューグループ内のボタンのアクセントカラーを統一する。
	 */
	public static boolean applyThemeToButtons(Context context, boolean isMain, ViewGroup viewGroup) {

		// Shares the bottom-gradient preference with applyButtonsBackground.
		if (!AppPreferences.isAmbientBottomGradient(context)) return false;

		ThemeStyle style = currentThemeStyle(context, isMain);
		if (ThemeStyle.undefined == style) return false;

		// Only direct children are visited, so buttons nested inside child layouts keep their
		// background.
		for (int i = 0; i < viewGroup.getChildCount(); i++) {

			final View view = viewGroup.getChildAt(i);
			// Button and ImageButton get the same gradient drawable; other child views are
			// skipped.
			if (view instanceof Button) {
				view.setBackgroundResource(style.buttonBackgroundResource);
			} else if (view instanceof ImageButton) {
				view.setBackgroundResource(style.buttonBackgroundResource);
			}
		}

		return true;
	}

	/**
	 * ボタン領域の背景をテーマのグラデーションにする。
	 */
	public static boolean applyButtonsBackground(Activity activity, boolean darkTheme, LinearLayout buttonsView) {

		if (!AppPreferences.isAmbientBottomGradient(activity)) return false;

		ThemeColor colors = currentThemeColor(activity, !(activity instanceof SubActivity));
		if (ThemeColor.undefined == colors) return false;

		// Brightness comes from the caller's darkTheme flag rather than AppUtils.isLightTheme, so
		// it can differ from currentThemeStyle's choice.
		buttonsView.setBackgroundResource(colors.styleFor(!darkTheme).buttonBackgroundResource);
		return true;
	}

	/**
	 * 背景画像がないときにテーマの色を重ねる。
	 */
	public static boolean applyAmbientOverlay(Activity activity, ImageView overlayView) {

		if (!AppPreferences.isAmbientBackgroundColor(activity)) return false;

		ThemeStyle style = currentThemeStyle(activity, !(activity instanceof SubActivity));
		if (ThemeStyle.undefined == style) return false;

		// The overlay uses the translucent action-bar color, not the opaque tab-strip color.
		overlayView.setImageDrawable(new ColorDrawable(style.actionBarColor));
		return true;
	}

	/**
	 * ウィンドウにテーマを適用する（全画面とアクションバーの色）。
	 */
	public static boolean applyWindowTheme(Context context, boolean isMain, boolean hasActualFullScreen, AppCompatActivity activity) {

		// The status bar is hidden before the ambient-color checks, so it can happen even when the
		// method returns false.
		if (hasActualFullScreen && AppPreferences.isFullScreen(context)) {
			AppUtils.hideStatusBar(activity);
		}

		if (!AppPreferences.isAmbientBackgroundColor(context)) return false;

		ThemeStyle style = currentThemeStyle(context, isMain);
		if (ThemeStyle.undefined == style) return false;

		ActionBar bar = activity.getSupportActionBar();
		if (bar != null){
			bar.setBackgroundDrawable(new ColorDrawable(style.actionBarColor));
		}
		return true;
	}
}
