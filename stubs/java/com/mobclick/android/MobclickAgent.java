// Stand-in for the old Umeng analytics agent (com.mobclick.android). The analytics service is not
// rebuilt, so nothing is recorded or sent.
package com.mobclick.android;

import android.content.Context;

public class MobclickAgent {
	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

	public static void setDebugMode(boolean debug) {
	}

	public static void setSessionContinueMillis(long millis) {
	}

	/** Would report uncaught errors to Umeng; none are reported. */
	public static void onError(Context context) {
	}
}
