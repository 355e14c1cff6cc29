// Stand-in for the com.preqmmjk ad SDK, which can't be had here: every load finds no ad.
package com.preqmmjk.ldpkonsi299563;

import android.app.Activity;

public class Main {
	private AdListener listener;

	public Main(Activity activity, AdListener listener) {
		this.listener = listener;
	}

	public void start360BannerAd(Activity activity) {
		listener.onError(AdListener.ErrorType.NO_AD, "No ad");
	}
}
