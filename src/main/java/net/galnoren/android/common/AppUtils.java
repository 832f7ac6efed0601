/*
 * Static helpers shared by activities: a theme and locale chosen from preferences and arguments,
 * toolbar and window setup, dp-to-pixel conversion, package and version lookups, and intents that
 * open links, store pages, a browser package, a translation app, sharing and context menus.
 * Several helpers read flags from the default SharedPreferences, so their result depends on stored
 * settings. Helpers that need another app call isPackageInstalled first. When the package is
 * missing, it may open the store listing or a confirm dialog through DialogUtils, and it returns
 * false at once, before the user answers.
 */
package net.galnoren.android.common;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import net.galnoren.android.Resources2;
import net.galnoren.text.TextUtils;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public final class AppUtils {
	// ------------------------------------------------------------------------
	
	public static void applyTheme(final Context context,
			final int resId_light, final int resId_dark) {
		// The light resource is chosen only when the stored "color_theme" is exactly "Light". A
		// missing preference or any other value gives the dark one. setTheme has to run before the
		// activity inflates its views for the theme to show.
		context.setTheme(isLightTheme(context) ? resId_light : resId_dark);
	}
	
	public static Boolean isLightTheme(Context context) {
		// The literal is on the left, so a missing preference (null) gives false instead of
		// throwing.
		return "Light".equals(getColorTheme(context));
	}
	
	public static String getColorTheme(final Context context) {
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		return pref.getString("color_theme", null);
	}
	
	// ------------------------------------------------------------------------
	
	/**
	 * Enables hardware acceleration on the window when requested and the SDK level is above 10.
	 */
	public static void setSecureScreen(Activity activity, boolean secure) {
		if (!secure) {
			return;
		}
		// Returns on SDK 10 and below. The flag is set only for secure requests on SDK 11 and above.
		if (!isSdkAtLeast(Build.VERSION_CODES.HONEYCOMB)) {
			return;
		}
		Window window = activity.getWindow();
		window.setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
				WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
	}
	
	/**
	 * Passing false returns early and leaves the window flags as they were. Nothing is cleared.
	 */
	public static void setHardwareAcceleration(Activity activity, boolean enabled) {
		setSecureScreen(activity, enabled);
	}
	
	// ------------------------------------------------------------------------
	
	/**
	 * @see android.support.v7.app.AppCompatActivity#supportRequestWindowFeature(int)
	 */
	@SuppressWarnings("deprecation")
	public static void enableIndeterminateProgress(AppCompatActivity activity, boolean enabled) {
		// Both the support and the framework feature requests are made. Window features must be
		// requested before content is set, so this belongs before setContentView. Passing false
		// does nothing.
		if (enabled) {
			activity.supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
			activity.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		}
	}
	
	/**
	 * Sets up the toolbar as the action bar.
	 * @param actionBarId id of the toolbar view
	 * @param displayActionBar Actionbar visible
	 * @param overrideLogoDrawable logo to show, or null to keep the current one
	 */
	public static void setupToolbar(AppCompatActivity activity, int actionBarId,
			Boolean displayActionBar, Drawable overrideLogoDrawable) {
		// When no toolbar has this id, the method returns without installing a support action bar.
		Toolbar actionBar = (Toolbar)activity.findViewById(actionBarId);
		if (actionBar == null) {
			return;
		}
		activity.setSupportActionBar(actionBar);
		// displayActionBar is unboxed here, so it must not be null.
		if (!displayActionBar) {
			// hide
			actionBar.setVisibility(Toolbar.GONE);
		} else {
			// show
			actionBar.setVisibility(Toolbar.VISIBLE);
			if(overrideLogoDrawable == null) {
				return;
			}
			
			actionBar.setLogo(overrideLogoDrawable);
			// Only direct children of the toolbar are checked. The class test is exact, so
			// subclasses of ImageView are skipped. The logo view is found by identity with the
			// drawable just set, then sized to 30dp square with 4dp of right padding.
			for (int i=0; i<actionBar.getChildCount(); i++) {
				View v = actionBar.getChildAt(i);
				if (Boolean.valueOf(ImageView.class == v.getClass())) {
					ImageView logo = (ImageView) v;
					if(overrideLogoDrawable == logo.getDrawable()) {
						ViewGroup.LayoutParams iconLp = logo.getLayoutParams();
						iconLp.width = dpToPx(activity, 30);
						iconLp.height = dpToPx(activity, 30);
						logo.setPadding(0, 0, dpToPx(activity, 4), 0);
					}
				}
			}
		}
	}
	
	// ------------------------------------------------------------------------
	
	public static int dpToPx(Context context, double sizeInDp) {
		DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
		// Adding 0.5 before truncation rounds to the nearest pixel. At density 1.5, 30dp gives
		// 45.0 + 0.5, which is 45, and 3dp gives 4.5 + 0.5, which is 5.
		return (int)(sizeInDp * displayMetrics.density + 0.5d);
	}

	public static int dpToPx(Context context, int sizeInDp) {
		return dpToPx(context, (double)sizeInDp);
	}
	
	// ------------------------------------------------------------------------
	
	public static ListAdapter unwrapAdapter(ListView listView) {
		// A ListView with header or footer views holds a HeaderViewListAdapter. The inner adapter
		// is returned in that case; otherwise the adapter is returned as is, which may be null.
		return (ListAdapter)((listView.getAdapter() instanceof HeaderViewListAdapter) ?
				((HeaderViewListAdapter)listView.getAdapter()).getWrappedAdapter() :
				listView.getAdapter());
	}

	public static ListAdapter getAdapter(ListView listView) {
		return unwrapAdapter(listView);
	}

	/**
	 * Inflates the view when it is still a ViewStub; an inflated stub's view is returned as is.
	 */
	public static View inflateViewStub(Activity activity, View view) {
		if (view instanceof ViewStub) {
			// Inflating replaces the stub in the hierarchy, so callers should keep the returned
			// view instead of the stub.
			return ((ViewStub) view).inflate();
		}
		return view;
	}

	// ------------------------------------------------------------------------
	
	public static void openUrl(final Context context, final String url) {
		// The "use_an_external_browser" preference sends the link through the chooser path;
		// otherwise LinkOpener handles it.
		if (PrefUtils.getBoolean(context, "use_an_external_browser")) {
			openUrlWithChooser(context, url);
			
		} else {
			LinkOpener.openLink(context, url);
		}
	}
	
	public static void openUrlWithChooser(Context context, String uri) {
		// A second preference, "stop_using_the_chooser", skips the chooser and starts the VIEW
		// intent directly.
		if (PrefUtils.getBoolean(context, "stop_using_the_chooser")) {
			openUrlDirect(context, uri);
			
		} else {
			Uri viewUri = Uri.parse(uri);
			Intent intent = Intent.createChooser(new Intent(Intent.ACTION_VIEW, viewUri), null);
			context.startActivity(intent);
		}
	}

	public static void openUrlDirect(Context context, String uri) {
		Uri viewUri = Uri.parse(uri);
		Intent intent = new Intent(Intent.ACTION_VIEW, viewUri);
		context.startActivity(intent);
	}
	
	public static void openInChrome(final Activity activity, final String uri) {
		try {
			// A missing package opens its store listing, because the prompt flag is true and the
			// message is null, and then returns here without starting anything. A failure from
			// startActivity is shown as an alert with the exception message.
			if (!isPackageInstalled(activity, "com.android.chrome", true, null)) {
				return;
			}
			
			final Uri viewUri = Uri.parse(uri);
			final Intent it = new Intent(Intent.ACTION_VIEW, viewUri);
			it.setPackage("com.android.chrome");
			activity.startActivity(it);
			
		} catch (Exception e) {
			DialogUtils.showAlert(activity, "Cannot open the Chrome Browser: " + e.getMessage());
		}
	}
	
	// ------------------------------------------------------------------------
	
	public static Uri getMarketUri(String packageName) {
		// The market scheme is handled by the store app. getPlayStoreUrl gives the web form of the
		// same listing.
		return Uri.parse("market://details?id=" + packageName);
	}
	
	public static String getPlayStoreUrl(String packageName) {
		return "https://play.google.com/store/apps/details?id=" + packageName;
	}
	
	public static String getPlayStoreUrlForApp(final Context context) {
		return getPlayStoreUrl(context.getPackageName());
	}
	
	public static void openPlayStore(final Context context, final String packageName) {
		final Intent intent = new Intent(Intent.ACTION_VIEW, getMarketUri(packageName));
		context.startActivity(intent);
	}

	public static void openOwnPlayStore(final Context context) {
		openPlayStore(context, context.getPackageName());
	}
	
	public static void openMarketSearch(final Activity activity, final String text) {
		final Uri viewUri = Uri.parse("market://search?q=" + text);
		final Intent it = new Intent(Intent.ACTION_VIEW, viewUri);
		activity.startActivity(it);
	}

	public static void searchPlayStore(final Activity activity, final String text) {
		openMarketSearch(activity, text);
	}
	
	public static void showMarketPrompt(final Activity activity, final String packageName, final String message,
			final boolean finishActivity) {
		DialogUtils.showConfirm(activity, message,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The positive button opens the listing. When finishActivity is set, the
						// activity finishes after either button.
						if (DialogInterface.BUTTON_POSITIVE == which) {
							AppUtils.openPlayStore(activity, packageName);
						}
						if (finishActivity) {
							activity.finish();
						}
					}
				});
	}

	public static void showMarketPromptNoFinish(final Activity activity, final String packageName,
			final String message) {
		showMarketPrompt(activity, packageName, message, false);
	}
	
	public static boolean isPackageInstalled(final Activity activity, final String pkgName,
			boolean showPromptIfNotInstalled, String promptMessageIfNotInstalled) {
		try {
			// getPackageInfo throws NameNotFoundException when the package is absent, which is the
			// only way this method reaches false.
			activity.getPackageManager().getPackageInfo(pkgName, PackageManager.GET_META_DATA);
			return true;
			
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			
			// Without a prompt, only false is returned. A null message opens the listing directly,
			// and any other message asks first through a confirm dialog.
			if (showPromptIfNotInstalled) {
				if (null == promptMessageIfNotInstalled) {
					AppUtils.openPlayStore(activity, pkgName);
					
				} else {
					AppUtils.showMarketPromptNoFinish(activity, pkgName, promptMessageIfNotInstalled);
				}
			}
			return false;
		}
	}
	
	// ------------------------------------------------------------------------
	
	public static boolean confirmInstallApp(final Activity activity, final String packageName, String appName) {
		// The resource string is formatted with appName. The result is true when the package is
		// installed; otherwise the prompt is shown and false is returned.
		final String message = activity.getString(Resources2.StringIds.confirm_install_app, appName);
		return isPackageInstalled(activity, packageName, true, message);
	}
	
	public static void translateText(final Activity activity,
			final String promptMessageIfNotInstalled,
			final String text, final String fromLang, final String toLang) {
		if (!isPackageInstalled(activity, "com.google.android.apps.translate", true, promptMessageIfNotInstalled)) {
			return;
		}
		
		// The text goes as plain-text ACTION_SEND, limited to the translation package by
		// setPackage.
		Intent intent = new Intent();
		intent.setPackage("com.google.android.apps.translate");
		intent.setAction(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, text);
		activity.startActivity(intent);
	}
	
	public static void translateAuto(final Activity activity, final String promptMessageIfNotInstalled, final String text) {
		final String MODE_AUTO = "auto";
		// "auto" is passed as the source language and the default locale's language code as the
		// target.
		translateText(activity, promptMessageIfNotInstalled,
				text, MODE_AUTO, Locale.getDefault().getLanguage());
	}
	
	// ------------------------------------------------------------------------
	
	public static boolean isExternalStorageMounted() {
		final String state = Environment.getExternalStorageState();
		// Only MEDIA_MOUNTED counts. Storage mounted read-only gives false.
		return state.equals(Environment.MEDIA_MOUNTED);
	}
	
	public static File getExternalDir(Context context, String subDirName)
	{
		// When storage is not mounted, an alert is shown and null is returned, so callers must
		// handle null.
		if (!isExternalStorageMounted()) {
			DialogUtils.showAlert(context, "SD card is not mounted.");
			return null;
		}
		
		final File baseDir = Environment.getExternalStorageDirectory();
		File dir = new File(baseDir, subDirName);
		// mkdirs also creates missing parent folders and leaves an existing folder as it is.
		dir.mkdirs();
		
		return dir;
	}
	
	// ------------------------------------------------------------------------
	
	public static void restartActivity(final Activity activity,
			final boolean needsToastMessage, final String message) {
		// The current activity finishes and a new instance of the same class starts. The toast
		// then uses the finishing activity as its context.
		activity.finish();
		activity.startActivity(new Intent(activity, activity.getClass()));
		if (needsToastMessage) {
			DialogUtils.showToast(activity, message);
		}
	}
	
	public static void openContextMenuFor(final Activity activity, final View view) {
		// The view is registered only long enough to open its menu. Unregistering afterwards keeps
		// a later long press on the view from opening the context menu.
		activity.registerForContextMenu(view);
		activity.openContextMenu(view);
		activity.unregisterForContextMenu(view);
	}
	
	// ------------------------------------------------------------------------
	
	public static void hideStatusBar(AppCompatActivity activity) {
		Window window = activity.getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}
	
	public static void setLocale(final Context context,
			final String language, final String country) {
		// An empty language leaves the locale unchanged. A language of "-" means the system
		// language. An empty or "-" country falls back to the resolved language.
		if (TextUtils.isEmpty(language)) {
			return;
		}
		
		String lan = language;
		if ("-".equals(lan)) {
			context.getResources();
			lan = getSystemLanguage();
		}
		
		String countryCode = country;
		if (!TextUtils.isNotEmpty(countryCode)) {
			countryCode = lan;
		}
		
		if ("-".equals(countryCode)) {
			countryCode = lan;
		}
		
		// The country value is passed as the language argument of the default locale. For example,
		// setLocale(ctx, "-", "-") on a system set to "en" sets both the default locale and the
		// configuration locale to "en". setDefault changes the default for the whole process,
		// while updateConfiguration changes only this context's resources.
		Locale.setDefault(new Locale(countryCode));
		Locale locale = new Locale(lan);
		Configuration configuration = context.getResources().getConfiguration();
		configuration.locale = locale;
		context.getResources().updateConfiguration(configuration,
				context.getResources().getDisplayMetrics());
	}
	
	public static String getSystemLanguage() {
		// The system Resources are read, so a locale set on the app's own resources does not
		// change this value.
		return Resources.getSystem().getConfiguration().locale.getLanguage();
	}
	
	public static void shareText(Activity activity, String subject, String text, String chooserTitle) {
		final Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, text);
		final Intent chooser = Intent.createChooser(intent, chooserTitle);
		activity.startActivity(chooser);
	}

	public static void share(Activity activity, String subject, String text, String chooserTitle) {
		shareText(activity, subject, text, chooserTitle);
	}
	
	public static boolean handleMenuKey(Menu menu, KeyEvent event, int menuId) {
		// Every MENU key event returns true, so the key is consumed, but the menu action runs only
		// on key-up. Other keys and a null menu return false.
		if (null == menu) {
			return false;
		}
		if (KeyEvent.KEYCODE_MENU != event.getKeyCode()) {
			return false;
		}
		if ((KeyEvent.ACTION_UP != event.getAction())) {
			return true;
		}
		menu.performIdentifierAction(menuId, 0);
		return true;
	}
	
	public static String getAppInfoString(Context context, String packageName) {
		String versionName = "";
		int versionCode = 0;
		try {
			// The version always comes from this app's package. A result looks like "foo
			// 1.2(12)/Maker Model/7.0(24)". When the lookup fails, the version is "" and the code
			// is 0, and a null packageName is formatted as "null".
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			versionName = packageInfo.versionName;
			versionCode = packageInfo.versionCode;
			if (packageName == null){
				// The label defaults to this app's package name with the shared prefix removed, so
				// net.galnoren.android.foo becomes foo. A packageName passed in is only used as
				// the label; the version always comes from this app's own package.
				packageName = packageInfo.packageName.replace("net.galnoren.android.", "");
			}

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return String.format("%s %s(%s)/%s %s/%s(%s)", packageName, versionName, versionCode,
				Build.MANUFACTURER, Build.MODEL,
				Build.VERSION.RELEASE, Build.VERSION.SDK_INT);
	}
	
	public static boolean isJapaneseLocale() {
		// Only the language codes are compared, so any country variant of Japanese gives true.
		return TextUtils.equalsNullSafe(Locale.JAPANESE.getLanguage(), Locale.getDefault().getLanguage());
	}
	
	public static void setToolbarLogo(AppCompatActivity activity, int actionBarId, int drawableId) {
		Toolbar actionBar = (Toolbar)activity.findViewById(actionBarId);
		if (actionBar == null) {
			return;
		}
		actionBar.setLogo(drawableId);
	}
	
	public static String lookupArrayValue(Context context, int keys, int values, String key) {
		Resources r = context.getResources();
		// The two arrays are paired by index, so values must be at least as long as keys. For keys
		// {"a","b"} and values {"x","y"}, key "b" gives "y", and an unknown key gives "".
		List<String> keyArray = Arrays.asList(r.getStringArray(keys));
		String[] valArray = r.getStringArray(values);
		int index = keyArray.indexOf(key);
		if (index < 0) {
			return "";
		}
		return valArray[index];
	}
	
	// ------------------------------------------------------------------------
	
	/** True when the device SDK level is at most the given version. */
	public static boolean isSdkAtMost(int version) {
		// On a device at SDK 21, isSdkAtMost(23) is true and isSdkAtMost(19) is false.
		return android.os.Build.VERSION.SDK_INT <= version;
	}

	/** True when the device SDK level is at least the given version. */
	public static boolean isSdkAtLeast(int version) {
		// On a device at SDK 21, isSdkAtLeast(19) is true and isSdkAtLeast(23) is false.
		return android.os.Build.VERSION.SDK_INT >= version;
	}
	
	// ------------------------------------------------------------------------
	
	public static void showPopupMenu(Context context, View anchor, int menuId,
			PopupMenu.OnMenuItemClickListener menuItemListener) {
		PopupMenu popup = new PopupMenu(context, anchor);
		popup.getMenuInflater().inflate(menuId, popup.getMenu());
		popup.setOnMenuItemClickListener(menuItemListener);
		popup.show();
	}
	
	// ------------------------------------------------------------------------
	
	public static String getAppSignature(Context context) {
		try {
			String pkgName;
			// A null context gives "". A failed lookup gives "unknown". Otherwise the first
			// signature is returned in its character-string form.
			if (context == null) {
				return "";
			}
			pkgName = context.getPackageName();
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(pkgName, PackageManager.GET_SIGNATURES);
			return pInfo.signatures[0].toCharsString();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return "unknown";
	}
	
	// ------------------------------------------------------------------------
	
	public static void lockOrientation(Activity activity) {
		// The requested orientation is locked to the current one. Any other configuration value
		// leaves the requested orientation unchanged.
		switch (activity.getResources().getConfiguration().orientation) {
		case Configuration.ORIENTATION_PORTRAIT:
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			break;

		case Configuration.ORIENTATION_LANDSCAPE:
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			break;

		default:
			break;

		}
	}
	
	public static PackageInfo getPackageInfo2(Context context) {
		// null is returned when the lookup fails. getVersionName turns that into "".
		PackageInfo packageInfo = null;
		try {
			packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return packageInfo;
	}
	
	public static String getVersionName(Context context) {
		PackageInfo pi = getPackageInfo2(context);
		if (pi == null) {
			return "";
		}
		return pi.versionName;
	}
	// ------------------------------------------------------------------------
}
