// Stand-in for the com.preqmmjk ad SDK's listener, which can't be had here.
package com.preqmmjk.ldpkonsi299563;

public interface AdListener {
	enum ErrorType {
		NO_AD
	}

	void onAdCached(AdConfig.AdType adType);
	void onAdClicked();
	void onAdClosed();
	void onAdExpanded();
	void onAdLoaded();
	void onAdLoading();
	void onError(ErrorType errorType, String message);
}
