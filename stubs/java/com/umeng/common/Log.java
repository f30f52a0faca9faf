// Stand-in for the Umeng SDK's log switch; the Umeng stand-ins write no log.
package com.umeng.common;

public class Log {
	public static boolean LOG = false;
}
