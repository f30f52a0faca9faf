// Stand-in for the Tencent (SOSO) location SDK. verifyRegCode is the SDK's registration check; the app
// carries a placeholder key, so the check always refuses and no fix is ever delivered.
package com.tencent.map.lbsapi.api;

import android.content.Context;

public class SOSOMapLBSApi {
	private static final SOSOMapLBSApi sInstance = new SOSOMapLBSApi();

	public static SOSOMapLBSApi getInstance() {
		return sInstance;
	}

	/** The registration is refused: no key is registered with the stand-in. */
	public boolean verifyRegCode(String appName, String regCode) {
		return false;
	}

	/** Without a verified registration no fix is delivered. */
	public boolean requestLocationUpdate(Context context, SOSOMapLBSApiListener listener) {
		return false;
	}

	public void setGPSUpdateInterval(long millis) {
	}

	public void removeLocationUpdate() {
	}
}
