// Stand-in for the Xiaomi market self-update SDK. The market service is not rebuilt, so no update is
// ever offered.
package com.xiaomi.market.sdk;

import android.content.Context;

public class XiaomiUpdateAgent {
	public static void update(Context context) {
	}
}
