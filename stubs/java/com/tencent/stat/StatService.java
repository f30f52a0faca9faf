// Stand-in for the Tencent MTA analytics SDK's page tracking; the analytics service is not rebuilt, so
// nothing is recorded or sent.
package com.tencent.stat;

import android.content.Context;

public class StatService {
	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
