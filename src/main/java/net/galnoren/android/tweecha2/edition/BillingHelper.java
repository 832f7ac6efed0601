/*
 * Keeps track of whether the current app variant is subscribed and builds the in-app billing
 * callbacks that update that state. SubscriptionPlan maps an AppVariant to its SKU names, request
 * code and donation SKUs, and the current plan is looked up from a Context through
 * AppVariant.findByPackage. createHelper starts setup with an inventory listener; on a successful
 * query it stores whether plan.sku is owned under the preference key skuBase and consumes one
 * owned donation. The purchase flows attach a listener that sets the same flag when plan.sku is
 * bought, or consumes a donation purchase.
 */
package net.galnoren.android.tweecha2.edition;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import net.galnoren.android.billing.BillingUtils;
import net.galnoren.android.billing.helper.IabHelper;
import net.galnoren.android.billing.helper.IabResult;
import net.galnoren.android.billing.helper.Inventory;
import net.galnoren.android.billing.helper.Purchase;
import net.galnoren.android.common.DialogUtils;
import net.galnoren.android.common.PrefUtils;
import net.galnoren.android.tweecha.lite.R;
import net.galnoren.android.tweecha2.edition.EditionUtils.AppVariant;

public final class BillingHelper {

	public static enum SubscriptionPlan {
		/**
		 * Both plans share one SKU for skuBase, sku and fallback, and the request code 10000 + 1 =
		 * 10001; the boxed Integer is unboxed into the int parameter.
		 */
		tweechaPrime (AppVariant.tweechaPrime,
			"prime_plus", "prime_plus", "prime_plus", Integer.valueOf(10000 + 1), BillingHelper.donationSkus),
		tweechaPrime4jp (AppVariant.tweechaPrime4jp,
			"prime_plus", "prime_plus", "prime_plus", Integer.valueOf(10000 + 1), BillingHelper.donationSkus),
			;

		private SubscriptionPlan (AppVariant productId, String skuBase, String sku, String fallback, int requestCode, String[] donationSkus) {
			this.productId = productId;
			this.skuBase = skuBase;
			this.sku = sku;
			this.skuFallback = fallback;
			this.requestCode = requestCode;
			this.donationSkus = donationSkus;
		}

		public final AppVariant productId;
		public final String skuBase;
		public final String sku;
		public final String skuFallback;
		public final int requestCode;
		public final String[] donationSkus;

		/**
		 * Linear scan over the constants that returns the first plan whose productId matches, or
		 * null when the variant has no plan.
		 */
		public static SubscriptionPlan fromProductId(AppVariant product) {
			for (SubscriptionPlan plan : SubscriptionPlan.values()) {
				if (plan.productId == product) return plan;
			}
			return null;
		}

		public static SubscriptionPlan fromContext(Context context) {
			return fromProductId(AppVariant.findByPackage(context));
		}
	}

	/**
	 * Reads the boolean preference keyed by skuBase (here "prime_plus") with a default of false; a
	 * package without a plan counts as not subscribed.
	 */
	public static boolean isSubscribed(Context context) {
		SubscriptionPlan plan = SubscriptionPlan.fromContext(context);
		if (plan == null) return false;
		return PrefUtils.getBoolean(context, plan.skuBase, Boolean.valueOf(false));
	}

	/**
	 * Writes the same preference key that isSubscribed reads; the inventory and purchase listeners
	 * below are the writers shown here.
	 */
	public static void setSubscribed(Context context, final boolean isSubscribed) {
		SubscriptionPlan plan = SubscriptionPlan.fromContext(context);
		PrefUtils.putBoolean(context, plan.skuBase, isSubscribed);
	}

	/**
	 * Shared by both plans; the enum constants read it through BillingHelper, which the language
	 * initializes before handing out the array.
	 */
	public static final String[] donationSkus = new String[] {
			"donate_500_jpy",
			"donate_1000_jpy",
			"donate_2000_jpy",
			"donate_3000_jpy",
			"donate_5000_jpy",
			"donate_10000_jpy",
			"donate_20000_jpy",
	};

	/**
	 * Consumes at most one purchase per call: the first SKU in array order that the inventory
	 * owns. For example, if donate_500_jpy and donate_2000_jpy are both owned, only donate_500_jpy
	 * is consumed on this pass.
	 */
	public static void consumePurchases(String[] skus, IabHelper helper, Inventory inventory) {
		for (String sku : skus) {
			// Consume the first owned item of the given SKUs.
			if (inventory.getPurchase(sku) != null) {
				Log.d("billing", "We have gas. Consuming it.");
				// A null listener means no callback arrives when consumption completes.
				helper.consumeAsync(inventory.getPurchase(sku), null);
				return;
			}
		}
	}

	public static interface OnFinishedListener {
		public void onFinished();
	}

	public static IabHelper.QueryInventoryFinishedListener createInventoryListener(final Context context, final IabHelper helper, final OnFinishedListener listener) {

		return new IabHelper.QueryInventoryFinishedListener() {
			@Override
			public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

				// The plan is resolved again on every callback, from the Context captured when the
				// listener was created.
				SubscriptionPlan plan = SubscriptionPlan.fromContext(context);
				Log.d("billing", "Query inventory finished.");

				// Response -1005 shows the cancelled toast and returns before onFinished. A
				// failure only logs and warns, then falls through, so the caller is still
				// notified.
				if (-1005 == result.getResponse()) {
					DialogUtils.showToast(context, context.getString(R.string.info_cancelled));
					return;
				} else if (result.isFailure()) {
					Log.d("PURCHASE","IabHelper.QueryInventoryFinishedListener: " + result);
					DialogUtils.showWarningToast(context, "IabHelper.QueryInventoryFinishedListener: " + result);
				} else {
					Log.d("billing", "Query inventory was successful.");

					// Do we have the premium upgrade?
					boolean isSubscribed = inventory.hasPurchase(plan.sku);
					setSubscribed(context, isSubscribed);

					// 寄付アイテムを消費する
					consumePurchases(plan.donationSkus, helper, inventory);
				}

				if (listener != null) {
					listener.onFinished();
				}
			}
		};
	}

	public static interface OnPurchasedListener {
		public void onPurchased(String sku);
	}

	public static IabHelper.OnIabPurchaseFinishedListener createPurchaseListener(final Context context, final IabHelper helper, final OnPurchasedListener listener) {

		return new IabHelper.OnIabPurchaseFinishedListener() {
			@Override
			public void onIabPurchaseFinished(IabResult result, Purchase purchase) {

				SubscriptionPlan plan = SubscriptionPlan.fromContext(context);
				Log.d("billing", "Purchase finished: " + result + ", purchase: " + purchase);

				// Response -1005 and failures both return, so the caller's listener fires only
				// after a successful purchase of plan.sku.
				if (-1005 == result.getResponse()) {
					DialogUtils.showToast(context, context.getString(R.string.info_cancelled));
					return;
				} else if (result.isFailure()) {
					Log.d("PURCHASE","IabHelper.OnIabPurchaseFinishedListener: " + result);
					DialogUtils.showAlertWithVersion(context, "IabHelper.OnIabPurchaseFinishedListener: " + result);
					return;
				} else {
					Log.d("billing", "Purchase successful.");
				}

				// Only the plan's SKU sets the flag and notifies the listener. Donation SKUs are
				// consumed, and any other SKU leaves no trace beyond the log.
				if (purchase.getSku().equals(plan.sku)) {
					// bought the premium upgrade!
					Log.d("billing", "Purchase is new subscribing. Congratulating.");
					setSubscribed(context, true);
					if (listener != null) {
						listener.onPurchased(plan.sku);
					}
				} else {

					// Linear membership test of the purchased SKU against the plan's donation
					// list.
					boolean isDonation = false;
					// 購入されたのがdonationかどうかを判定
					for (String str : plan.donationSkus) {
						if (purchase.getSku().equals(str)) {
							isDonation = true;
							break;
						}
					}
					if (isDonation) {
						helper.consumeAsync(purchase, null);
					}
				}
			}
		};
	}

	/**
	 * The license string goes to BillingUtils.createHelper as the key for checking signatures. The
	 * inventory listener, which wraps the caller's OnFinishedListener, is handed to startSetup.
	 * The returned helper is the one the launch methods below expect.
	 */
	public static IabHelper createHelper(final Context context, final String license, final OnFinishedListener listener) {

		// Create the helper, passing it our context and the public key to verify signatures with
		IabHelper helper = BillingUtils.createHelper(context, license, false);
		BillingUtils.startSetup(context, helper, createInventoryListener(context, helper, listener));
		return helper;
	}

	public static IabHelper createDefaultHelper(final Context context, final OnFinishedListener listener) {
		// The license key comes from the AppVariant that matches the running package.
		return createHelper(context, EditionUtils.AppVariant.findByPackage(context).licenseKey, listener);
	}

	/**
	 * 決済フローを開始する。
	 */
	public static void launchPurchase(IabHelper helper, Activity activity, String skuId, OnPurchasedListener listener) {

		IabHelper.OnIabPurchaseFinishedListener purchaseListener = createPurchaseListener(activity, helper, listener);
		// The request code comes from the current plan, so purchases and subscriptions launched
		// here use the same code, 10001.
		helper.launchPurchaseFlow(activity, skuId, SubscriptionPlan.fromContext(activity).requestCode, purchaseListener);
	}

	/**
	 * 定期購入フローを開始する。
	 */
	public static void launchSubscription(IabHelper helper, Activity activity, String skuId, OnPurchasedListener listener) {

		// When subscriptions are not supported, no flow starts and the listener is never called.
		if (helper.isSubscriptionsSupported()) {
			IabHelper.OnIabPurchaseFinishedListener purchaseListener = createPurchaseListener(activity, helper, listener);
			helper.launchSubscriptionPurchaseFlow(activity, skuId, SubscriptionPlan.fromContext(activity).requestCode, purchaseListener);
		}
	}

	public static void launchCurrentPurchase(IabHelper helper, Activity activity, OnPurchasedListener listener) {

		// Always subscribes to the current plan's sku rather than to a caller-chosen SKU.
		launchSubscription(helper, activity, SubscriptionPlan.fromContext(activity).sku, listener);
	}
}
