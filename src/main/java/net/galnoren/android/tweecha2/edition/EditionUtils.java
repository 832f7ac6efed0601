/*
 * Works out which build variant and paid tier the running app is from its package name and
 * subscription state, and uses that for action bar titles, icons, store links and upgrade prompts.
 * AppVariant holds fixed per-package settings and is looked up by package name or display name,
 * while Edition is the tier shown to the user. getEdition combines a package name check with
 * BillingHelper.isSubscribed, and the name, level and Prime Plus helpers all go through it. Cipher
 * key and IV selection ask SignatureVerifier on each call, which caches its result in preferences.
 */
package net.galnoren.android.tweecha2.edition;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

import net.galnoren.android.billing.helper.IabHelper;
import net.galnoren.android.common.AppUtils;
import net.galnoren.android.common.DialogUtils;
import net.galnoren.android.tweecha.lite.R;
import net.galnoren.text.TextUtils;

public final class EditionUtils {

	public static boolean isPrimePackage(final Context context) {
		// Prefix match, so "net.galnoren.android.tweecha.prime.forjapan" also counts as a Prime
		// package.
		return context.getPackageName().startsWith(AppVariant.tweechaPrime.packageName);
	}

	public static boolean isJapanEdition(final Context context) {
		// findByPackage needs an exact package match, so the lite package or any unknown package
		// yields null, which compares unequal to both constants and gives false.
		final AppVariant variant = AppVariant.findByPackage(context);
		if (AppVariant.tweecha4jp == variant) {
			return true;
		}
		if (AppVariant.tweechaPrime4jp == variant) {
			return true;
		}
		return false;
	}

	public static boolean isPremium(final Context context) {
		if (isJapanEdition(context)) {
			return true;
		}
		// Outside the Japan packages, a Japanese device locale alone is enough to count as
		// premium.
		return AppUtils.isJapaneseLocale();
	}

	public static String getEditionName(final Context context) {
		// Goes through getEdition, so the name reflects subscription as well as package: a
		// subscribed user of the tweecha.prime package gets "tweechaPrime+".
		return getEdition(context).displayName;
	}

	public static Drawable getEditionIcon(final Context context) {
		return TweetHelper.loadDrawable(context, getEditionIconRes(context));
	}

	public static int getEditionIconRes(final Context context) {
		return AppVariant.findByPackage(context).iconRes;
	}

	public static void setActionBarTitle(final AppCompatActivity activity, final String title) {
		final ActionBar actionBar = activity.getSupportActionBar();
		if (actionBar == null) {
			return;
		}
		actionBar.setTitle(title);
	}

	public static String getActionBarTitle(final AppCompatActivity activity) {
		final ActionBar actionBar = activity.getSupportActionBar();
		if (actionBar == null) {
			// With no support action bar the title reads as an empty string rather than failing.
			return "";
		}
		return actionBar.getTitle().toString();
	}

	public static void setTitleWithPrefix(final AppCompatActivity activity, final String title, final boolean useDefaultPrefix) {
		// Removes every "tweecha:" plus any following spaces, wherever it occurs: "tweecha:  Home"
		// becomes "Home", and with the default prefix on the Prime edition the bar shows
		// "tweechaPrime: Home".
		final String strippedTitle = title.replaceAll("tweecha:[ ]*", "");
		if (useDefaultPrefix) {
			setActionBarTitle(activity, getEditionName(activity) + ": " + strippedTitle);
		} else {
			setActionBarTitle(activity, strippedTitle);
		}
	}

	public static void setTitle(final AppCompatActivity activity, final String title) {
		setTitleWithPrefix(activity, title, false);
	}

	public static void setTitleFromResource(final AppCompatActivity activity, final int titleResource) {
		// The OAuth title resource is a format string whose argument is the app version name;
		// every other resource is read without arguments.
		if (R.string.title_activity_oauth2 == titleResource) {
			setTitle(activity, activity.getResources().getString(titleResource, AppUtils.getVersionName(activity)));
		} else {
			setTitle(activity, activity.getResources().getString(titleResource));
		}
	}

	public static Edition getEdition(final Context context) {
		// Substring test, so "forjapan" anywhere in the package selects the Japan editions,
		// including both the free and Prime Japan packages.
		if (context.getPackageName().contains("forjapan")) {
			// Subscription is checked before the package, so a subscriber gets Prime Plus
			// whichever package of the region is installed; e.g. tweecha.prime.forjapan without a
			// subscription gives Prime4jp.
			if (BillingHelper.isSubscribed(context)) {
				return Edition.PrimePlus4jp;
			}
			if (isPrimePackage(context)) {
				return Edition.Prime4jp;
			}
			return Edition.Normal4jp;
		}

		if (BillingHelper.isSubscribed(context)) {
			return Edition.PrimePlus;
		}
		if (isPrimePackage(context)) {
			return Edition.Prime;
		}
		return Edition.Normal;
	}

	public static int getEditionLevel(final Context context) {
		return getEdition(context).tierLevel;
	}

	public static int getPrimePlusLevel(final Context context) {
		// Gives the Prime Plus level for the user's region, not the current edition's level; both
		// Prime Plus entries below carry 5.
		if (isJapanEdition(context)) {
			return Edition.PrimePlus4jp.tierLevel;
		}
		return Edition.PrimePlus.tierLevel;
	}

	public static AppVariant getAppVariant(final Context context) {
		// Always a Prime variant, never a free one, so openStoreListing leads to the paid listing
		// for the region.
		if (isJapanEdition(context)) {
			return AppVariant.tweechaPrime4jp;
		}
		return AppVariant.tweechaPrime;
	}

	public static String getVariantPackageName(final Context context) {
		return getAppVariant(context).packageName;
	}

	public static boolean isPrimePlus(final Context context) {
		if (Edition.PrimePlus == getEdition(context)) {
			return true;
		}
		if (Edition.PrimePlus4jp == getEdition(context)) {
			return true;
		}
		return false;
	}

	public static void requirePrime(final Activity activity, final IabHelper billingHelper, final BillingHelper.OnPurchasedListener onPurchaseListener) {
		// On a Prime package the upgrade is an in-app purchase through BillingHelper rather than a
		// store visit.
		if (isPrimePackage(activity)) {
			BillingHelper.launchCurrentPurchase(billingHelper, activity, onPurchaseListener);
			return;
		}

		// Only tweecha4jp maps to the Japan Prime listing; tweecha, the lite package and unknown
		// packages map to tweechaPrime. It is computed before the dialog so the click listener can
		// capture it.
		final AppVariant variant = AppVariant.tweecha4jp == AppVariant.findByPackage(activity) ? AppVariant.tweechaPrime4jp : AppVariant.tweechaPrime;
		DialogUtils.showConfirm(activity, activity.getString(R.string.to_prime_to_use_these_features), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				// Any result that DialogUtils does not treat as OK closes the dialog without
				// opening the store.
				if (DialogUtils.isResultOk(which) == false) {
					return;
				}
				AppUtils.openPlayStore(activity, variant.packageName);
			}
		});
	}

	public static void openStoreListing(Activity activity) {
		AppUtils.openPlayStore(activity, getVariantPackageName(activity));
	}

	public static void showPrimeDialog(final Activity activity, final int requireLevel, final Object... args) {
		// requireLevel is used as a string resource id formatted with args, not as a tier number.
		DialogUtils.showConfirmYesNo(activity, activity.getString(requireLevel, args), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Only the Yes button opens the store; No or dismissal does nothing.
				if (DialogInterface.BUTTON_POSITIVE != which) {
					return;
				}
				EditionUtils.openStoreListing(activity);
			}
		});
	}

	/**
	 * paid is false only for Normal and Normal4jp; every entry allows 6 feeds and the paid ones
	 * share level 5.
	 */
	public static enum Edition {
		Normal(false, "tweecha", 3, 6),
		Prime(true, "tweechaPrime", 5, 6),
		PrimePlus(true, "tweechaPrime+", 5, 6),
		Normal4jp(false, "tweecha4jp", 3, 6),
		Prime4jp(true, "tweechaPrime4jp", 5, 6),
		PrimePlus4jp(true, "tweechaPrime4jp+", 5, 6);

		public final boolean paid;
		public final String displayName;
		public final int maxFeeds;
		public final int tierLevel;

		/**
		 * Takes tierLevel before maxFeeds, unlike the field order, so Normal(false, "tweecha", 3,
		 * 6) has tierLevel 3 and maxFeeds 6.
		 */
		private Edition(final boolean paid, final String displayName, final int tierLevel, final int maxFeeds) {
			this.paid = paid;
			this.displayName = displayName;
			this.tierLevel = tierLevel;
			this.maxFeeds = maxFeeds;
		}
	}

	/**
	 * Fixed settings per installable package, with packageName as the lookup key. The free
	 * variants have no license key and price 0.
	 */
	public static enum AppVariant {
		tweecha("net.galnoren.android.tweecha", null, "tweecha for android", R.drawable.icon_tweecha, 1, 0, "YOUR_ADMOB_UNIT_ID_1", "YOUR_ADMOB_UNIT_ID_2", "YOUR_SDK_APP_ID_1", "YOUR_SDK_VENDOR_ID_1", "YOUR_STORE_KEY_A_1", "YOUR_STORE_KEY_B_1", "YOUR_STORE_KEY_C_1"),
		tweecha2_lite("net.galnoren.android.tweecha.lite", null, "Tweecha Lite", R.drawable.icon_tweecha, 1, 0, "YOUR_ADMOB_UNIT_ID_3", "---", "YOUR_SDK_APP_ID_1", "YOUR_SDK_VENDOR_ID_1", "YOUR_STORE_KEY_A_1", "YOUR_STORE_KEY_B_1", "YOUR_STORE_KEY_C_1"),
		tweechaPrime("net.galnoren.android.tweecha.prime", "YOUR_LICENSE_PUBLIC_KEY_1", "tweechaPrime", R.drawable.icon_tweecha_prime, 2, 150, "YOUR_ADMOB_UNIT_ID_4", "YOUR_ADMOB_UNIT_ID_5", "YOUR_SDK_APP_ID_2", "YOUR_SDK_VENDOR_ID_2", "YOUR_STORE_KEY_A_2", "YOUR_STORE_KEY_B_2", "YOUR_STORE_KEY_C_2"),

		tweecha4jp("net.galnoren.android.tweecha.forjapan", null, "tweecha4jp", R.drawable.icon_tweecha_4jp, 1, 0, "YOUR_ADMOB_UNIT_ID_6", "YOUR_ADMOB_UNIT_ID_7", "YOUR_SDK_APP_ID_3", "YOUR_SDK_VENDOR_ID_3", "YOUR_STORE_KEY_A_3", "YOUR_STORE_KEY_B_3", "YOUR_STORE_KEY_C_3"),
		tweechaPrime4jp("net.galnoren.android.tweecha.prime.forjapan", "YOUR_LICENSE_PUBLIC_KEY_2", "tweechaPrime4jp", R.drawable.icon_tweecha_prime_4jp, 2, 200, "YOUR_ADMOB_UNIT_ID_8", "YOUR_ADMOB_UNIT_ID_9", "YOUR_SDK_APP_ID_4", "YOUR_SDK_VENDOR_ID_4", "YOUR_STORE_KEY_A_4", "YOUR_STORE_KEY_B_4", "YOUR_STORE_KEY_C_4");

		/**
		 * Arguments are read in the order of the fields declared below; licenseKey may be null.
		 */
		private AppVariant(final String packageName, final String licenseKey, final String displayName, final int iconRes, final int tier, final int price, final String adUnitBanner, final String adUnitInterstitial, final String sdkAppId, final String sdkVendorId, final String storeKeyA, final String storeKeyB, final String storeKeyC) {
			this.packageName = packageName;
			this.licenseKey = licenseKey;
			this.displayName = displayName;
			this.iconRes = iconRes;
			this.tier = tier;
			this.price = price;
			this.adUnitBanner = adUnitBanner;
			this.adUnitInterstitial = adUnitInterstitial;
			this.sdkAppId = sdkAppId;
			this.sdkVendorId = sdkVendorId;
			this.storeKeyA = storeKeyA;
			this.storeKeyB = storeKeyB;
			this.storeKeyC = storeKeyC;
		}

		public final String packageName;
		public final String licenseKey;
		public final String displayName;
		public final int iconRes;
		public final int tier;
		public final int price;
		public final String adUnitBanner;
		public final String adUnitInterstitial;
		public final String sdkAppId;
		public final String sdkVendorId;
		public final String storeKeyA;
		public final String storeKeyB;
		public final String storeKeyC;

		public static AppVariant findByPackage(final Context context) {
			final String packageName = context.getPackageName();
			// Returns the first variant whose package equals the context package exactly, or null
			// when none does.
			for (final AppVariant variant : AppVariant.values()) {
				if (TextUtils.equalsNullSafe(variant.packageName, packageName)) {
					return variant;
				}
			}
			return null;
		}

		public static AppVariant findByDisplayName(final String displayName) {
			// displayName must not be null. Non-greedy tag removal plus dropping " NEW" turns
			// "<b>tweechaPrime</b> NEW" into "tweechaPrime", which matches the tweechaPrime
			// variant.
			final String name = displayName.replaceAll("<.*?>", "").replace(" NEW", "");
			for (final AppVariant variant : AppVariant.values()) {
				if (TextUtils.equalsNullSafe(variant.displayName, name)) {
					return variant;
				}
			}
			return null;
		}

		// The key set depends on whether the app signature is recognised.
		public String getCipherKey(final Context context) {
			// The signature check runs on every call, so the returned key can change once
			// SignatureVerifier has cached a signature. The default branches are reached only by a
			// constant without a case.
			if (SignatureVerifier.isSignatureValid(context)) {
				switch (this) {
					case tweecha: {
						return "YOUR_KEY_5";
					}
					case tweecha2_lite: {
						return "YOUR_KEY_6";
					}
					case tweechaPrime: {
						return "YOUR_KEY_7";
					}
					case tweecha4jp: {
						return "YOUR_KEY_8";
					}
					case tweechaPrime4jp: {
						return "YOUR_KEY_9";
					}
					default: {
						throw new IllegalStateException("unknow: " + name());
					}
				}
			}

			// Fallback set: tweecha and tweecha2_lite share one value here.
			switch (this) {
				case tweecha: {
					return "YOUR_KEY_1";
				}
				case tweecha2_lite: {
					return "YOUR_KEY_1";
				}
				case tweechaPrime: {
					return "YOUR_KEY_2";
				}
				case tweecha4jp: {
					return "YOUR_KEY_3";
				}
				case tweechaPrime4jp: {
					return "YOUR_KEY_4";
				}
				default: {
					throw new IllegalStateException("unknow: " + name());
				}
			}
		}

		public String getCipherIv(final Context context) {
			// Same structure as getCipherKey: the same signature check picks between two
			// per-variant tables, and tweecha and tweecha2_lite again share the fallback value.
			if (SignatureVerifier.isSignatureValid(context)) {
				switch (this) {
					case tweecha: {
						return "bCcaquDxGUBWXvJhmdAQOQxnpUh6r5dmdkkoMSVsrchze3oCW/S5tbQexKXNRqXbEadTyD4MrFicsK65aaQrqA==";
					}
					case tweecha2_lite: {
						return "ZNLoAEEKCIlzZm5HSY2Jc8YZdM6iuKWPWokDAPNQo0lBkh3H3h9Nw4cKlcSn2UyANrr1WCYfrjfFDr9KzmJRvQ==";
					}
					case tweechaPrime: {
						return "68dvkPk+wwRo52L+nFXmZhPI3bZbAVzb9enwjf7PiZyBiaKqfEAnJI3aHmX4HToEvKmvMzfpg2PkTVghv3YzWQ==";
					}
					case tweecha4jp: {
						return "HCaaQfl9+GHz7SJBxcBmDKJyGgNUL/Pm8NzSNfQ8jUxiIqCnhCJ4Y7dkfunm9uHDYCv6/sqkNS7hPczNCvsngQ==";
					}
					case tweechaPrime4jp: {
						return "/cJYYyNkQA4SXnDQZRaWyK836A9wBFPWruNkhOyzGYV2Pm0VHmj0wx+GeS0BABsnVqfCKU/RpR9BS44FyjRdHw==";
					}
					default: {
						throw new IllegalStateException("unknow: " + name());
					}
				}
			}

			switch (this) {
				case tweecha: {
					return "YOUR_SECRET_1";
				}
				case tweecha2_lite: {
					return "YOUR_SECRET_1";
				}
				case tweechaPrime: {
					return "YOUR_SECRET_2";
				}
				case tweecha4jp: {
					return "YOUR_SECRET_3";
				}
				case tweechaPrime4jp: {
					return "YOUR_SECRET_4";
				}
				default: {
					throw new IllegalStateException("unknow: " + name());
				}
			}
		}
	}
}
