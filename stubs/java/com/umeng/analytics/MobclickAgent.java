// Stand-in for the Umeng analytics agent (com.umeng.analytics). The served jar cannot load under
// Robolectric and the analytics service is not rebuilt, so nothing is recorded or sent.
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {
	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

	public static void onKillProcess(Context context) {
	}

	public static void onEvent(Context context, String eventId) {
	}
}
