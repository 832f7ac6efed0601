/*
 * Runs the app's settings screen: it fills preference summaries from stored values and wires
 * clicks to store, web, mail and in-app billing actions. On creation it loads the preference XML
 * and replays every stored key through onSharedPreferenceChanged with loadingPreferences set, so
 * summaries and baseline values are filled without counting as user changes. While resumed it
 * listens for edits, flagging settingsChanged when a restart key changes and tracking the current
 * notification values against their first-seen baselines. Pressing Back reports in the result
 * intent whether a restart, a notification reset or a pro-state change is needed. Billing results
 * go to the IabHelper when one exists.
 */
package net.galnoren.android.tweecha2.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.RingtonePreference;
import android.view.KeyEvent;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.galnoren.android.billing.helper.IabHelper;
import net.galnoren.android.common.AppUtils;
import net.galnoren.android.common.DialogUtils;
import net.galnoren.android.common.PrefUtils;
import net.galnoren.android.tweecha.lite.R;
import net.galnoren.android.tweecha2.edition.AppPreferences;
import net.galnoren.android.tweecha2.edition.BillingHelper;
import net.galnoren.android.tweecha2.edition.EditionUtils;
import net.galnoren.text.TextUtils;

public class TweechaPreferenceActivity extends PreferenceActivity implements
		OnSharedPreferenceChangeListener, OnPreferenceChangeListener,
		OnPreferenceClickListener {
	/**
	 * True only while applyAllPreferences replays stored keys, so the replay fills summaries and
	 * baselines without flagging a restart.
	 */
	private boolean loadingPreferences = false;
	/**
	 * Set on the first later edit of a key in restartKeys and never cleared here; returned to the
	 * caller as need_reboot.
	 */
	private boolean settingsChanged = false;
	// Keys whose change requires the caller to restart
	public static final Set<String> restartKeys = new HashSet<String>();
	static {
		restartKeys.add("color_theme");
		restartKeys.add("enable_accelaration");
		restartKeys.add("disable_the_mute");
		restartKeys.add("disable_color_label");
		restartKeys.add("hide_loading_animation");
		restartKeys.add("simple_tweet");
		restartKeys.add("hide_absolute_time");
		restartKeys.add("hide_client_name");
		// The key is taken from the enum constant's name, so it always matches the name
		// AppPreferences uses.
		restartKeys.add(AppPreferences.FeatureFlag.show_thumbnail_image.name());
	}
	/**
	 * Holds the first title_background_color value seen; it is filled only while still empty.
	 */
	private String initialThemeColor = "";
	private String themeColor = "";

	/**
	 * Pro state read at the end of onCreate; Back compares it with the live value to set the
	 * prime_plus extra.
	 */
	private Boolean primePlusOnCreate = null;
	private Boolean primePlusBaseline = null;

	/**
	 * Each initial value is the first value seen for its key; each current value follows every
	 * later change. A difference makes reset_notify true.
	 */
	private Boolean initialNotification = null;
	private Boolean currentNotification = null;
	private String initialNotificationInterval = null;
	private String currentNotificationInterval = null;

	/**
	 * Created only for the prime package and otherwise left null, so purchase and activity-result
	 * paths must cope with null.
	 */
	private IabHelper iabHelper = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The hierarchy must be loaded before applyAllPreferences and the findPreference calls
		// below, since they look keys up in it.
		addPreferencesFromResource(R.xml.activity_preference);
		setTitle(R.string.title_activity_tweecha_preference);

		if (EditionUtils.isPrimePackage(this)) {
			iabHelper = BillingHelper.createDefaultHelper(this, null);
		}

		// Runs before onResume registers the change listener, so this replay is where the
		// baselines are first filled.
		applyAllPreferences();

		try {
			// If the lookup of the app's own package fails, the catch shows an error and none of
			// the listeners set up below it are attached.
			PackageInfo packageInfo = getPackageManager().getPackageInfo(
					getPackageName(), PackageManager.GET_META_DATA);
			findPreference("mute_definitions").setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					Intent intent = new Intent(TweechaPreferenceActivity.this, MuteSettingsActivity.class);
					startActivity(intent);
					return true;
				}
			});
			findPreference("application_name").setSummary(
					EditionUtils.getEditionName(this));
			findPreference("version_name").setSummary(packageInfo.versionName);
			findPreference("version_code").setSummary(
					Integer.toString(packageInfo.versionCode));

			// These keys share this activity's onPreferenceClick, which dispatches on the
			// preference key.
			findPreference("application_name").setOnPreferenceClickListener(
					this);
			findPreference("developer").setOnPreferenceClickListener(this);
			findPreference("e_mail").setOnPreferenceClickListener(this);
			findPreference("get_prime_plus_extensions")
					.setOnPreferenceClickListener(this);
			findPreference("select_theme")
					.setOnPreferenceClickListener(this);
			findPreference("get_the_prime").setOnPreferenceClickListener(
					new OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference preference) {
							EditionUtils.openStoreListing(TweechaPreferenceActivity.this);
							return true;
						}
					});
			findPreference("funny_pichan").setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					AppUtils.openUrlWithChooser(TweechaPreferenceActivity.this, "http://line.me/S/sticker/1211498");
					return true;
				}
			});
			findPreference("pichan_osaka_no_ossan").setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					AppUtils.openUrlWithChooser(TweechaPreferenceActivity.this, "http://line.me/S/sticker/1171239");
					return true;
				}
			});
			findPreference("pichan_osaka_no_ossan_2").setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					AppUtils.openUrlWithChooser(TweechaPreferenceActivity.this, "http://line.me/S/sticker/1182104");
					return true;
				}
			});
			findPreference("taco_neco_toco_san").setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					AppUtils.openUrlWithChooser(TweechaPreferenceActivity.this, "http://line.me/S/sticker/1194633");
					return true;
				}
			});
			findPreference("taco_neco_toco_san_2").setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					AppUtils.openUrlWithChooser(TweechaPreferenceActivity.this, "http://line.me/S/sticker/1238017");
					return true;
				}
			});

			findPreference("early_access_to_txiicha").setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					AppUtils.openUrlWithChooser(TweechaPreferenceActivity.this, "http://developer.example/txiicha1/");
					return true;
				}
			});

			// Prime status and pro subscription are applied separately: the prime category follows
			// the package, the pro items follow the stored subscription flag.
			final boolean isPrime = EditionUtils.isPrimePackage(this);
			if (isPrime) {
				findPreference("get_the_prime")
						.setTitle(R.string.tweecha_prime_purchased);
			}
			setPrimeExtensionsEnabled(isPrime);
			setProExtensionsEnabled(BillingHelper.isSubscribed(this));

			findPreference("i_want_to_donate_more").setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					AppUtils.openUrl(getBaseContext(), "http://kampa.me/t/kck");
					return true;
				}
			});
		} catch (NameNotFoundException e) {
			e.printStackTrace();
			DialogUtils.showErrorAlert(this, e, null);
		}

		// Read after setup; the baseline starts equal to the creation value.
		primePlusOnCreate = AppPreferences.isPro(this);
		primePlusBaseline = primePlusOnCreate;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only the key-down of Back builds the result; the event still goes to super, so normal
		// Back handling follows.
		if (event.getAction() == KeyEvent.ACTION_DOWN
				&& event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent();
			intent.putExtra("need_reboot", settingsChanged);
			// For example, notification checked at load, then unchecked and rechecked gives equal
			// values, so no reset; an interval moving from one value to another gives true.
			intent.putExtra("reset_notify",
					!initialNotification.equals(currentNotification)
							|| !initialNotificationInterval
									.equals(currentNotificationInterval));
			intent.putExtra("prime_plus",
					!primePlusOnCreate.equals(AppPreferences.isPro(this)));
			setResult(RESULT_OK, intent);
			finish();
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registered here and removed in onPause so only edits made while this screen is in front
		// are tracked.
		PreferenceManager.getDefaultSharedPreferences(this)
				.registerOnSharedPreferenceChangeListener(this);
		// Lets a newly picked ringtone update its summary through onPreferenceChange.
		RingtonePreference rPref = (RingtonePreference) findPreference("notification_ringtone");
		rPref.setOnPreferenceChangeListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		PreferenceManager.getDefaultSharedPreferences(this)
				.unregisterOnSharedPreferenceChangeListener(this);
	}

	public void setPrimeExtensionsEnabled(boolean enabled) {
		for (String key : new String[] { "prime_extension_settings_category" }) {
			findPreference(key).setEnabled(enabled);
		}
	}

	public void setProExtensionsEnabled(boolean enabled) {
		for (String key : new String[] {
		"pro_extension_settings",
				"pro_tweets",
				"pro_tweet_layout",
				"pro_tweet_sub_action_category",
				"pro_search_settings",
				"alternately_display_button_settings",
				"pro_volume_buttons",
				"pro_view_settings",
				"pro_color_label",
				"pro_columns",
				"latest_info",
		}) {
			// Every listed key must exist in the loaded XML, because the result of findPreference
			// is used directly.
			findPreference(key).setEnabled(enabled);
		}
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		// Returns true for the keys handled below; false for any other key leaves the click to
		// default handling.
		String key = preference.getKey();
		if ("application_name".equals(key)) {
			AppUtils.openPlayStore(this, this.getPackageName());
			return true;
		} else if ("developer".equals(key)) {
			AppUtils.openUrl(this, "http://developer.example");
			return true;
		} else if ("e_mail".equals(key)) {
			Intent intent = new Intent(Intent.ACTION_SENDTO, Uri
					.parse("mailto:info@developer.example"));
			startActivity(intent);
			return true;
		} else if ("tweecha_prime_donation".equals(key)) {
			// The edition decides which store package is opened.
			AppUtils.openPlayStore(this, EditionUtils.isJapanEdition(this) ? "net.galnoren.android.tweecha.prime.forjapan" : "net.galnoren.android.tweecha.prime");
			return true;
		} else if ("get_prime_plus_extensions".equals(key)) {
			// The callback enables pro items only for the prime_plus item id, and stores the
			// subscription so the next onCreate enables them as well.
			EditionUtils.requirePrime(this, iabHelper,
					new BillingHelper.OnPurchasedListener() {
						@Override
						public void onPurchased(String itemId) {
							if (TextUtils.equalsNullSafe("prime_plus", itemId)) {
								BillingHelper.setSubscribed(
										TweechaPreferenceActivity.this, true);
								setProExtensionsEnabled(true);
							}
						}
					});
			return true;
		} else if ("donate_500_jpy".equals(key) || "donate_1000_jpy".equals(key)
				|| "donate_2000_jpy".equals(key)
				|| "donate_3000_jpy".equals(key)
				|| "donate_5000_jpy".equals(key)
				|| "donate_10000_jpy".equals(key)
				|| "donate_20000_jpy".equals(key)) {
			// The preference key is passed as the purchase item id.
			BillingHelper.launchPurchase(iabHelper, this, key, null);
			return true;
		} else if ("select_theme".equals(key)) {
			AppUtils.searchPlayStore(this, "tweecha theme");
			return true;
		}

		return false;
	}

	public void applyAllPreferences() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		// getAll holds only keys with stored values, so a never-saved key is not replayed and its
		// summary and baseline stay unset until it changes.
		Map<String, ?> map = prefs.getAll();
		loadingPreferences = true;
		for (String key : map.keySet()) {
			onSharedPreferenceChanged(prefs, key);
		}
		loadingPreferences = false;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// A key not shown on this screen gives null; instanceof is false for null, so the summary
		// steps are skipped.
		final Preference pref = findPreference(key);
		if (pref instanceof ListPreference) {
			// getEntry gives the display label for the current value rather than the stored value.
			pref.setSummary(((ListPreference) pref).getEntry());
		}
		if (pref instanceof RingtonePreference) {
			// Used as the value when nothing is stored for the ringtone key.
			String defNotificationSound = "content://settings/system/notification_sound";
			String value = PrefUtils.getString(this, key, defNotificationSound);
			onPreferenceChange(pref, value);
		}
		// During the replay loadingPreferences blocks this, so only a later edit of, say,
		// color_theme sets the flag; once set it stays set.
		if (!loadingPreferences && !settingsChanged
				&& restartKeys.contains(key)) {
			settingsChanged = true;
		}

		if ("title_background_color".equals(key)) {
			themeColor = ((ListPreference) pref).getValue();
			// isEmpty keeps the first value as the baseline; later changes update only themeColor.
			if (TextUtils.isEmpty(initialThemeColor)) {
				initialThemeColor = themeColor;
			}
		} else if ("notification".equals(key)) {
			currentNotification = ((CheckBoxPreference) pref).isChecked();
			// A null check, not isEmpty, because the baseline is a Boolean; the first call for
			// this key fixes it.
			if (initialNotification == null) {
				initialNotification = currentNotification;
			}
		} else if ("notification_interval".equals(key)) {
			currentNotificationInterval = ((ListPreference) pref).getValue();
			if (TextUtils.isEmpty(initialNotificationInterval)) {
				initialNotificationInterval = currentNotificationInterval;
			}
		} else if ("size_name".equals(key)) {
		}
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// Registered only on the ringtone preference and called from its branch above, so the cast
		// holds; returning true accepts the new value.
		updateRingtoneSummary((RingtonePreference) preference,
				Uri.parse((String) newValue));
		return true;
	}

	private void updateRingtoneSummary(RingtonePreference pref, Uri uri) {
		Ringtone ringtone = RingtoneManager.getRingtone(this, uri);
		// A URI with an empty path shows the silent label; otherwise the ringtone's title is shown
		// when one resolves, and the summary is left unchanged when none does.
		if (TextUtils.isEmpty(uri.getPath())) {
			pref.setSummary(getString(R.string.label_silent));
		} else if (ringtone != null) {
			pref.setSummary(ringtone.getTitle(this));
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (iabHelper != null) {
			try {
				// A false return means the request was not a billing one; it and any exception
				// both fall back to the default handling.
				if (!iabHelper.handleActivityResult(requestCode, resultCode, data)) {
					super.onActivityResult(requestCode, resultCode, data);
				}
			} catch (Exception e) {
				super.onActivityResult(requestCode, resultCode, data);
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
}
