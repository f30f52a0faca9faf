// Stand-in for the Umeng feedback SDK. Its feedback screen and service are not rebuilt, so opening it
// does nothing.
package com.umeng.fb;

import android.content.Context;

public class UMFeedbackService {
	public static void setGoBackButtonVisible() {
	}

	public static void openUmengFeedbackSDK(Context context) {
	}
}
