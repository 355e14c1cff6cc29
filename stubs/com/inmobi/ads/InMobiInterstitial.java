// Stand-in for the InMobi ad SDK's interstitial, which can't be had here: every load finds no ad.
package com.inmobi.ads;

import android.content.Context;

import java.util.Map;

public class InMobiInterstitial {
	private InterstitialAdListener listener;

	public InMobiInterstitial(Context context, long placementId, InterstitialAdListener listener) {
		this.listener = listener;
	}

	public void load() {
		// Always reports NO_FILL at once inside load(), whereas the InMobi SDK requests an ad and
		// calls back asynchronously.
		listener.onAdLoadFailed(this, new InMobiAdRequestStatus(InMobiAdRequestStatus.NO_FILL, "No ad"));
	}

	public void show() {
	}

	public interface InterstitialAdListener {
		void onAdRewardActionCompleted(InMobiInterstitial ad, Map rewards);
		void onAdDisplayed(InMobiInterstitial ad);
		void onAdDismissed(InMobiInterstitial ad);
		void onAdInteraction(InMobiInterstitial ad, Map params);
		void onAdLoadSucceeded(InMobiInterstitial ad);
		void onAdLoadFailed(InMobiInterstitial ad, InMobiAdRequestStatus requestStatus);
		void onUserLeftApplication(InMobiInterstitial ad);
	}
}
