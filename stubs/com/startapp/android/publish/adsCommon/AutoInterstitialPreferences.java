// Stand-in for the StartApp ad SDK (an ad service, not rebuilt): the settings of automatic
// interstitial ads, which the stand-in never shows.
package com.startapp.android.publish.adsCommon;

public class AutoInterstitialPreferences {
	public AutoInterstitialPreferences setSecondsBetweenAds(int seconds) {
		return this;
	}

	public AutoInterstitialPreferences setActivitiesBetweenAds(int activities) {
		return this;
	}
}
