// Stand-in for the StartApp ad SDK (an ad service, not rebuilt): an ad object that receives the
// activity's lifecycle calls and shows no ads.
package com.startapp.android.publish.adsCommon;

import android.content.Context;

public class StartAppAd {
	public StartAppAd(Context context) {
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public static void setAutoInterstitialPreferences(AutoInterstitialPreferences preferences) {
	}

	public static void enableAutoInterstitial() {
	}
}
