// Stand-in for the QQ sign-in SDK's (wtlogin) log settings; the stand-in writes no log of its own.
package oicq.wlogin_sdk.tools;

public class util {
	/** Log level the app asks the SDK for. */
	public static int LOG_LEVEL = 0;
}
