/*
 * Shows the settings screen. The activity puts a PreferenceFragment in its layout, and the
 * fragment inflates the preference XML, fills in summaries, wires up click handlers and enables
 * feature groups based on edition and subscription. While the fragment is being built,
 * refreshSummaries replays every stored key through onSharedPreferenceChanged with the
 * initializing flag set. This records baseline values without asking for a restart. Later edits to
 * keys in settingKeys set needReboot, and edits to the notification settings update the current
 * values. On Back, the activity compares the current state with the baselines and returns flags in
 * the result intent.
 */
package net.galnoren.android.tweecha2.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.RingtonePreference;
import android.support.v7.app.AppCompatActivity;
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
import net.galnoren.android.tweecha2.edition.TweetHelper;
import net.galnoren.text.TextUtils;

@SuppressWarnings("deprecation")
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class TweechaPreferenceActivity_api_v11 extends AppCompatActivity {
    
    /**
     * Holds the preference UI and writes its observations into fields of the hosting activity, so
     * it only works inside TweechaPreferenceActivity_api_v11.
     */
    public static class SettingsFragment extends PreferenceFragment implements 
            SharedPreferences.OnSharedPreferenceChangeListener,
            OnPreferenceChangeListener, OnPreferenceClickListener {

        /**
         * Set in onCreate; refreshSummaries, onSharedPreferenceChanged and the click handlers all
         * dereference it, so they need onCreate to have run first.
         */
        TweechaPreferenceActivity_api_v11 activity = null;

        public SettingsFragment() {
        }
        
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            
            // This must be assigned before refreshSummaries below, because that call writes
            // through activity.
            this.activity = (TweechaPreferenceActivity_api_v11) getActivity();
            
            addPreferencesFromResource(R.xml.activity_preference);

            // The billing helper is created only for the prime package; otherwise it stays null,
            // and onActivityResult checks for that.
            if (EditionUtils.isPrimePackage(activity)) {
                activity.billingHelper = BillingHelper.createDefaultHelper(activity, null);
            }
            
            // This replays the stored values before any listener is registered (registration
            // happens in onResume), so the baselines come from the saved state and needReboot
            // stays false.
            refreshSummaries();

            try {
                // Looks up this app's own package to read its version name and code. If the lookup
                // throws, none of the listeners below are attached and an error dialog is shown
                // instead.
                PackageInfo pinfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
                findPreference("mute_definitions").setOnPreferenceClickListener(new OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        Intent intent = new Intent(getActivity(), MuteSettingsActivity.class);
                        startActivity(intent);
                        return true;
                    }
                });
                findPreference("application_name").setSummary(EditionUtils.getEditionName(activity));
                findPreference("version_name").setSummary(pinfo.versionName);
                // versionCode is an int, so it is concatenated with an empty string to make it a
                // summary string.
                findPreference("version_code").setSummary("" + pinfo.versionCode);
                // These keys share the fragment's onPreferenceClick, which dispatches on the
                // preference key.
                findPreference("application_name").setOnPreferenceClickListener(this);
                findPreference("developer").setOnPreferenceClickListener(this);
                findPreference("e_mail").setOnPreferenceClickListener(this);
                findPreference("get_prime_plus_extensions").setOnPreferenceClickListener(this);
                findPreference("select_theme").setOnPreferenceClickListener(this);
                findPreference("get_the_prime").setOnPreferenceClickListener(new OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        EditionUtils.openStoreListing(getActivity());
                        return true;
                    }
                });
                findPreference("funny_pichan").setOnPreferenceClickListener(new OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        AppUtils.openUrlWithChooser(getActivity(), "http://line.me/S/sticker/1211498");
                        return true;
                    }
                });
                findPreference("pichan_osaka_no_ossan_2").setOnPreferenceClickListener(new OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        AppUtils.openUrlWithChooser(getActivity(), "http://line.me/S/sticker/1182104");
                        return true;
                    }
                });
                findPreference("pichan_osaka_no_ossan").setOnPreferenceClickListener(new OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        AppUtils.openUrlWithChooser(getActivity(), "http://line.me/S/sticker/1171239");
                        return true;
                    }
                });
                findPreference("taco_neco_toco_san").setOnPreferenceClickListener(new OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        AppUtils.openUrlWithChooser(getActivity(), "http://line.me/S/sticker/1194633");
                        return true;
                    }
                });
                findPreference("taco_neco_toco_san_2").setOnPreferenceClickListener(new OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        AppUtils.openUrlWithChooser(getActivity(), "http://line.me/S/sticker/1238017");
                        return true;
                    }
                });
                findPreference("early_access_to_txiicha").setOnPreferenceClickListener(new OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        AppUtils.openUrlWithChooser(getActivity(), "http://developer.example/txiicha1/");
                        return true;
                    }
                });
                
                // A prime package retitles the purchase entry as already purchased and enables the
                // prime category; any other package leaves that category disabled.
                boolean isPrimePackage = EditionUtils.isPrimePackage(getActivity()) ? true : false;
                if (isPrimePackage) {
                    findPreference("get_the_prime").setTitle(R.string.tweecha_prime_purchased);
                }
                setPrimeSettingsEnabled(isPrimePackage);
                
                // The stored subscription state decides whether the whole pro group can be used.
                boolean isSubscribed = BillingHelper.isSubscribed(getActivity());
                setProSettingsEnabled(isSubscribed);
                
                findPreference("i_want_to_donate_more").setOnPreferenceClickListener(new OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        AppUtils.openUrl(getActivity(), "http://kampa.me/t/example");
                        return true;
                    }
                });
            } catch (NameNotFoundException e) {
                e.printStackTrace();
                DialogUtils.showErrorAlert(activity, e, null);
            }
            // Records the pro state at the moment the screen was built; the Back handler compares
            // it with the live value to report a change.
            activity.initialPrimePlus = AppPreferences.isPro(activity);
            activity.savedPrimePlus = activity.initialPrimePlus;
            
        }
        
        @Override
        public void onResume() {
            super.onResume();
            // Registering in onResume and unregistering in onPause means preference edits are only
            // observed while the screen is in the foreground.
            SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
            prefs.registerOnSharedPreferenceChangeListener(this);
            // The ringtone preference routes its changes through onPreferenceChange. That method
            // casts to RingtonePreference, so it is only attached here.
            RingtonePreference tone = (RingtonePreference) findPreference("notification_ringtone");
            tone.setOnPreferenceChangeListener(this);
        }

        @Override
        public void onPause() {
            super.onPause();
            SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
            prefs.unregisterOnSharedPreferenceChangeListener(this);
        }
        
        /**
         * Each listed key must exist in the inflated XML, because findPreference's result is used
         * without a null check.
         */
        public void setPrimeSettingsEnabled(boolean isEnabled) {
            for (String key : new String[] {
                    "prime_extension_settings_category",
            }) {
                findPreference(key).setEnabled(isEnabled);
            }
        }
        
        /**
         * Enables or disables every pro-only entry together. It is called at startup with the
         * stored subscription state, and with true right after a prime_plus purchase.
         */
        public void setProSettingsEnabled(boolean isEnabled) {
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
                findPreference(key).setEnabled(isEnabled);
            }
        }
        
        @Override
        public boolean onPreferenceClick(Preference preference) {
            Activity act = getActivity(); 
            String key = preference.getKey();
            if ("application_name".equals(key)) {
                AppUtils.openOwnPlayStore(act);
                return true;
            }
            if ("developer".equals(key)) {
                AppUtils.openUrl(act, "http://developer.example");
                return true;
            }
            if ("e_mail".equals(key)) {
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:info@developer.example"));
                startActivity(intent);
                return true;
            }
            // Chooses the store package by edition: the Japan edition opens the forjapan variant,
            // and any other edition opens the base prime package.
            if ("tweecha_prime_donation".equals(key)) {
                String packageId;
                if (EditionUtils.isJapanEdition(act)) {
                    packageId = "net.galnoren.android.tweecha.prime.forjapan";
                } else {
                    packageId = "net.galnoren.android.tweecha.prime";
                }
                AppUtils.openPlayStore(act, packageId);
                return true;
            }
            if ("get_prime_plus_extensions".equals(key)) {
                // The listener runs after a purchase. Only the product id "prime_plus" marks the
                // user as subscribed and unlocks the pro entries at once, without leaving the
                // screen.
                EditionUtils.requirePrime(this.activity, activity.billingHelper, new BillingHelper.OnPurchasedListener() {
                    @Override
                    public void onPurchased(String productId) {
                        if (TextUtils.equalsNullSafe("prime_plus", productId)) {
                            BillingHelper.setSubscribed(getActivity(), true);
                            setProSettingsEnabled(true);
                        }
                    }
                });
                return true;
            }
            // For donations, the preference key is passed unchanged as the product id, so these
            // keys must match the billing product ids.
            if ("donate_500_jpy".equals(key)
                    || "donate_1000_jpy".equals(key)
                    || "donate_2000_jpy".equals(key)
                    || "donate_3000_jpy".equals(key)
                    || "donate_5000_jpy".equals(key)
                    || "donate_10000_jpy".equals(key)
                    || "donate_20000_jpy".equals(key)) {
                BillingHelper.launchPurchase(activity.billingHelper, act, key, null);
                return true;
            }
            if ("select_theme".equals(key)) {
                AppUtils.openMarketSearch(act, "tweecha theme");
                return true;
            }

            return false;
        }
        
        /**
         * Walks every key in the default shared preferences, including keys with no entry on this
         * screen. The initializing flag keeps these replayed calls from setting needReboot.
         */
        public void refreshSummaries() {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            Map<String, ?> all = prefs.getAll();
            activity.initializing = true;
            for (String key : all.keySet()) {
                onSharedPreferenceChanged(prefs, key);
            }
            activity.initializing = false;
        }
        
        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            // findPreference may return null for stored keys that are not on this screen; the
            // instanceof checks are false for null, so those keys skip the summary updates.
            Preference preference = findPreference(key);
            if (preference instanceof ListPreference) {
                // A list summary shows the human-readable entry rather than the stored value.
                preference.setSummary(((ListPreference) preference).getEntry());
            }
            if (preference instanceof RingtonePreference) {
                // Falls back to the default notification sound URI when nothing is stored, so the
                // summary still names a ringtone.
                String value = PrefUtils.getString(getActivity(), key, "content://settings/system/notification_sound");
                onPreferenceChange(preference, value);
            }
            // needReboot is sticky. Once a listed key changes after initialization, it stays true
            // until the activity ends, even if the value is changed back.
            if (!activity.initializing && !activity.needReboot) {
                if (settingKeys.contains(key)) {
                    activity.needReboot = true;
                }
            }
            if ("title_background_color".equals(key)) {
                activity.titleBackgroundColor = ((ListPreference) preference).getValue();
                // The first value seen becomes the baseline. An empty initialTitleColor means no
                // baseline has been recorded yet.
                if (TextUtils.isEmpty(activity.initialTitleColor)) {
                    activity.initialTitleColor = activity.titleBackgroundColor;
                }
            } else if ("notification".equals(key)) {
                activity.notification = ((CheckBoxPreference) preference).isChecked();
                // null marks a missing baseline here, so the first value seen, whether true or
                // false, is kept as the initial state.
                if (activity.initialNotification == null) {
                    activity.initialNotification = activity.notification;
                }
            } else if ("notification_interval".equals(key)) {
                activity.notificationInterval = ((ListPreference) preference).getValue();
                // The same first-value rule applies, using empty or null as the unset marker.
                if (TextUtils.isEmpty(activity.initialNotificationInterval)) {
                    activity.initialNotificationInterval = activity.notificationInterval;
                }
            } else if ("size_name".equals(key)) {
                
            }
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            updateRingtoneSummary((RingtonePreference) preference, Uri.parse((String) value));
            return true;
        }
        
        /**
         * Shows the silent label for a URI with no path, and otherwise the resolved ringtone
         * title. If the ringtone cannot be resolved, the existing summary is left unchanged.
         */
        private void updateRingtoneSummary(RingtonePreference preference, Uri uri) {
            
            Ringtone ringtone = RingtoneManager.getRingtone(getActivity(), uri); 
            if (TextUtils.isEmpty(uri.getPath())) {
                preference.setSummary(getString(R.string.label_silent));
            } else {
                if(ringtone != null){   
                    preference.setSummary(ringtone.getTitle(getActivity()));    
                }
            }         
        }
        
    }
    
    private boolean initializing = false;        //初期化中かどうか
    private boolean needReboot = false;        //画面遷移（再起動）が必要かどうか
    /**
     * An empty string means the baseline has not been captured yet; see onSharedPreferenceChanged.
     */
    private String initialTitleColor = "";        //タイトルの色の初期値
    private String titleBackgroundColor = "";    //変更後のタイトルの色
    private Boolean initialPrimePlus = null;                //初期状態
    private Boolean savedPrimePlus = null;                //保存された設定
    private Boolean initialNotification = null;            //初期状態
    private Boolean notification = null;                //保存された設定
    private String initialNotificationInterval = null;            //初期状態
    private String notificationInterval = null;                //保存された設定
    /**
     * Read by onSharedPreferenceChanged. It is filled once in the static block below and is shared
     * by all instances.
     */
    public static final Set<String> settingKeys = new HashSet<String>();    //画面遷移（再起動）が必要な設定のキー
    static {
        settingKeys.add("color_theme");
        settingKeys.add("enable_accelaration");
        settingKeys.add("disable_the_mute");
        settingKeys.add("disable_color_label");
        settingKeys.add("hide_loading_animation");
        settingKeys.add("simple_tweet");
        settingKeys.add("hide_absolute_time");
        settingKeys.add("hide_client_name");
        // The feature flag's enum constant name serves as the preference key.
        settingKeys.add(AppPreferences.FeatureFlag.show_thumbnail_image.name());
    }
    /**
     * Non-null only for the prime package, and used both for purchases and for routing activity
     * results.
     */
    private IabHelper billingHelper = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // TweetHelper.initActivity runs before super.onCreate, while setupActivity runs after it
        // and supplies the layout that contains fragmentFrameLayout for the transaction below.
        TweetHelper.initActivity(this);
        super.onCreate(savedInstanceState);
        TweetHelper.setupActivity(this, R.layout.activity_settings, R.string.title_activity_tweecha_preference);

        // replace rather than add keeps a single settings fragment in the frame.
        getFragmentManager().beginTransaction()
                .replace(R.id.fragmentFrameLayout, new SettingsFragment())
                .commit();
        
    }
    
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // Back is handled on the key-down event: the result intent is built and the activity
            // finishes before the event is passed on to the superclass.
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                Intent intent = new Intent();
                intent.putExtra("need_reboot", needReboot);    //再起動が必要ならtrue
                // Set to true when either the notification on/off state or the interval differs
                // from its baseline. For example, changing the interval from 15 to 30 while
                // leaving notification on gives true.
                intent.putExtra("reset_notify",
                        !initialNotification.equals(notification) || !initialNotificationInterval
                        .equals(notificationInterval));    //通知のONOFF、ISNTERVALに変更があった場合はtrue
                // Reports a change in pro status since the screen was built, such as after a
                // prime_plus purchase made here.
                intent.putExtra("prime_plus", !initialPrimePlus.equals(AppPreferences.isPro(this)));
                setResult(RESULT_OK, intent);
                finish();
            }
        }
        return super.dispatchKeyEvent(event);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The billing helper gets the first chance at each result. If it does not claim the
        // result, or if it throws, the result goes to the default handling instead.
        if (billingHelper != null) {
            try {
                if (!billingHelper.handleActivityResult(requestCode, resultCode, data)) {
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
