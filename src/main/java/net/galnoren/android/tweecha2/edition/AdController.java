package net.galnoren.android.tweecha2.edition;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import net.galnoren.text.TextUtils;

public class AdController {

	protected final Activity activity;

	public AdController(Activity activity) {
		this.activity = activity;
	}

	protected ImageView placeholderView = null;
	protected AdView adView = null;

	public void loadBanner(String unitId, int onSetId) {

		ViewGroup viewGroup = (ViewGroup) activity.findViewById(onSetId);

		// Create a banner ad. The ad size and ad unit ID must be set before calling loadAd.
		adView = new AdView(activity);
		adView.setAdUnitId(unitId);
		adView.setAdSize(AdSize.SMART_BANNER);
		adView.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				super.onAdLoaded();
				if (placeholderView != null) {
					placeholderView.setVisibility(View.GONE);
				}
			}
		});
		viewGroup.addView(adView);

		// Create an ad request.
		AdRequest adRequest = new AdRequest.Builder()
			.build();

		adView.loadAd(adRequest);

		viewGroup.setVisibility(View.VISIBLE);
		adView.setVisibility(View.VISIBLE);
	}

	public void removeBanner(int onRemoveId) {

		ViewGroup viewGroup = (ViewGroup) activity.findViewById(onRemoveId);

		// Destroy the AdView.
		if (adView == null) return;
		adView.destroy();
		viewGroup.removeView(adView);
	}

	/** The interstitial ad. */
	protected InterstitialAd interstitialAd = null;

	public void loadInterstitial(String unitId, AdListener listener) {

		if (TextUtils.isEmpty(unitId)) return;

		// Create the interstitial.
		interstitialAd = new InterstitialAd(activity);
		interstitialAd.setAdUnitId(unitId);

		// Create ad request.
		AdRequest adRequest = new AdRequest.Builder()
			.build();

		// Begin loading your interstitial.
		interstitialAd.loadAd(adRequest);

		if (listener != null) {
			interstitialAd.setAdListener(listener);
		}
	}

	/**
	 * Shows the interstitial when it has finished loading.
	 * If the ad is not loaded, this function does nothing.
	 * @return false if the ad is not ready.
	 */
	public boolean showInterstitial() {
		if (interstitialAd == null || !interstitialAd.isLoaded()) return false;
		interstitialAd.show();
		return true;
	}

	public void pauseBanner() {
		if (adView == null) return;
		adView.pause();
	}

	public void resumeBanner() {
		if (adView == null) return;
		adView.resume();
	}

	public void destroyBanner() {
		if (adView == null) return;
		adView.destroy();
	}
}
