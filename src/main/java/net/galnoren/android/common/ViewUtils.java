/*
 * Static helpers for Android views: finding the root of an activity's layout, reading an
 * ImageView's bitmap, mapping a spinner position to a string-array entry, recolouring views,
 * collecting buttons, building replaced EditText text and moving a list scrollbar.
 * setColorsForViews ties three of them together: it gathers buttons through findButtons plus views
 * looked up by id, then hands them all to setViewsColors. setViewsColors recurses into groups,
 * colouring text at every depth but setting the background only on the views passed in directly.
 */
package net.galnoren.android.common;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.view.PagerTabStrip;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.galnoren.android.media.ImageUtils;

/**
 * ビュー関連のユーティリティクラス。
 */
public final class ViewUtils {

	/**
	 * コンテンツビューを取得する。
	 * @param activity アクティビティ
	 * @return コンテントビュー
	 */
	public static View getContentView(Activity activity) {
		// The android.R.id.content frame holds whatever setContentView installed, so its first
		// child is the root of the activity's own layout; if nothing has been set yet,
		// getChildAt(0) gives null.
		final ViewGroup decorView = (ViewGroup) activity.findViewById(android.R.id.content);
		return decorView.getChildAt(0);
	}

	/**
	 * イメージビューからビットマップを取得する。
	 * @param imageView イメージビュー
	 * @return ビットマップ
	 */
	public static Bitmap getImageViewBitmap(ImageView imageView) {
		final Drawable wallpaperDrawable = imageView.getDrawable();
		// An ImageView with no drawable yields null; otherwise the drawable is turned into a
		// bitmap by ImageUtils.toBitmap.
		if (wallpaperDrawable == null) {
			return null;
		}
		return ImageUtils.toBitmap(wallpaperDrawable);
	}

	/**
	 * スピナーで選択されたテキストを取得する。
	 * @param context コンテキスト
	 * @param spinner スピナー
	 * @param stringArrayId テキストのリソースID
	 * @return スピナーで選択されたテキスト
	 */
	public static String getSpinnerText(Context context, Spinner spinner, int stringArrayId) {
		// The position indexes the resource array directly, so the spinner's items must follow the
		// array's order; with no selection the position is -1 and the array access throws
		// ArrayIndexOutOfBoundsException.
		final int selectedItemPosition = spinner.getSelectedItemPosition();
		final String[] strings = context.getResources().getStringArray(stringArrayId);
		return strings[selectedItemPosition];
	}

	/**
	 * 背景とテキスト色をセットする。
	 * @param background 背景のリソースID
	 * @param textColor テキスト色
	 * @param setBackground 背景をセットする場合はtrue
	 * @param views 対象ビューリスト
	 */
	public static void setViewsColors(int background, int textColor, boolean setBackground, View... views) {
		// Null entries are skipped, which matters because setColorsForViews passes findViewById
		// results that are null for ids not in the layout.
		for (View view : views) {
			if (view == null) {
				continue;
			}
			// Only the views passed in get the background: the recursive call below passes false,
			// so nested children keep their own backgrounds.
			if (setBackground) {
				view.setBackgroundResource(background);
			}
			// Buttons and EditTexts are TextView subclasses, so they take the text colour here and
			// are never descended into; only non-text groups are recursed.
			if (view instanceof TextView) {
				final TextView tv = (TextView) view;
				tv.setTextColor(textColor);
			}
			else if (view instanceof ViewGroup) {
				final ViewGroup viewGroup = (ViewGroup) view;
				for (int j = 0, jn = viewGroup.getChildCount(); j < jn; j++) {
					// Example: a LinearLayout holding a TextView and an ImageView gets the
					// background if asked, the TextView gets the text colour and the ImageView is
					// left unchanged.
					setViewsColors(background, textColor, false, viewGroup.getChildAt(j));
				}
			}
		}
	}

	/**
	 * ボタンビューを検索する。
	 * @param parentView 親ビュー
	 * @return ボタンビューのリスト
	 */
	public static List<View> findButtons(View parentView) {
		// Searches depth-first in child order and never includes parentView itself; a parent that
		// is not a ViewGroup gives an empty list.
		final List<View> newViews = new ArrayList<View>();
		if (parentView instanceof ViewGroup) {
			final ViewGroup viewGroup = (ViewGroup) parentView;
			for (int i = 0, n = viewGroup.getChildCount(); i < n; i++) {
				final View view = viewGroup.getChildAt(i);
				// CheckBox extends Button, so it has to be ruled out before the Button test or
				// checkboxes would be collected too.
				if (view instanceof CheckBox) {
					continue;
				}
				else if (view instanceof ViewGroup) {
					final List<View> innerViews = findButtons(view);
					newViews.addAll(innerViews);
				}
				else if (view instanceof Button) {
					newViews.add(view);
				}
				else if (view instanceof ImageButton) {
					newViews.add(view);
				}
			}
		}
		return newViews;
	}

	/**
	 * ボタンビューにテーマ色を設定する。
	 * @param background 背景のリソースID
	 * @param textColor テキスト色
	 * @param setBackground 背景も設定する場合はtrue
	 * @param setColor 親ビュー内のボタンも対象にする場合はtrue
	 * @param parentView 親ビュー
	 * @param viewIds ビューID…
	 */
	public static void setColorsForViews(int background, int textColor, boolean setBackground, boolean setColor, View parentView, int... viewIds) {
		// With setColor false only the listed ids are coloured; a view that is both found as a
		// button and listed by id is coloured twice with the same values.
		List<View> buttons = new ArrayList<View>();
		if (setColor) {
			buttons = findButtons(parentView);
		}
		for (int viewId : viewIds) {
			buttons.add(parentView.findViewById(viewId));
		}
		// Every collected view is passed in as a top-level view, so setBackground applies to each
		// of them, not only to parentView's direct children.
		setViewsColors(background, textColor, setBackground, buttons.toArray(new View[0]));
	}

	/**
	 * ViewPagerTabの背景色とテキスト色を設定する。
	 * @param pagerTabStrip ViewPagerTab
	 * @param backgroundColor 背景色
	 * @param textColor テキスト色
	 */
	public static void setPagerTabStripColors(PagerTabStrip pagerTabStrip, int backgroundColor, int textColor) {
		pagerTabStrip.setBackgroundColor(backgroundColor);
		pagerTabStrip.setTextColor(textColor);
		// The tab indicator reuses the text colour, so it always matches the titles.
		pagerTabStrip.setTabIndicatorColor(textColor);
	}

	/**
	 * 選択範囲を置換したテキストを取得する。
	 * @param editText エディットテキスト
	 * @param replacement 置換テキスト
	 * @return 変更後のテキスト
	 */
	public static String replaceSelection(EditText editText, String replacement) {
		final String oldText = editText.getText().toString();
		final int selStart = editText.getSelectionStart();
		final int selEnd = editText.getSelectionEnd();
		// A backward selection puts start after end, so min and max put them in order; clamping to
		// 0 covers the -1 returned with no selection. Example: "abcdef" with selection 4 to 1
		// gives "a" + replacement + "ef", and -1 to -1 prepends the replacement. The EditText
		// itself is not changed.
		final int start = Math.max(Math.min(selStart, selEnd), 0);
		final int end = Math.max(Math.max(selStart, selEnd), 0);
		return oldText.substring(0, start) + replacement + oldText.substring(end);
	}

	/**
	 * スクロールバーを左端に移動する (Android 3.0+)。
	 * @param listView リストビュー
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static void setScrollbarLeft(ListView listView) {
		// @TargetApi only silences the lint check; setVerticalScrollbarPosition exists from API
		// 11, so callers must check the SDK version themselves.
		listView.setVerticalScrollbarPosition(View.SCROLLBAR_POSITION_LEFT);
	}

}
