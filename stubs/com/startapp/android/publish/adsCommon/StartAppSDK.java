// Stand-in for the StartApp ad SDK (an ad service, not rebuilt): initialisation is accepted and
// nothing is shown.
package com.startapp.android.publish.adsCommon;

import android.content.Context;

public class StartAppSDK {
	public static void init(Context context, String appId, boolean returnAds) {
	}
}
