// Stand-in for the Tencent MTA analytics SDK's report strategies (nothing is reported).
package com.tencent.stat;

public enum StatReportStrategy {
	INSTANT, APP_LAUNCH
}
