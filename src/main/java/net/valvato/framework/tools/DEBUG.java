package net.valvato.framework.tools;

import android.util.Log;

import net.valvato.retie.BuildConfig;

/**
 * Developer log lines under one tag. Nothing is written unless BuildConfig.DEBUG is set.
 */
public final class DEBUG {

	private static final String TAG = "valvato";

	private DEBUG() {
	}

	public static void i(String msg) {
		if (BuildConfig.DEBUG) {
			Log.i(TAG, String.valueOf(msg));
		}
	}

	public static void d(String msg) {
		if (BuildConfig.DEBUG) {
			Log.d(TAG, String.valueOf(msg));
		}
	}

	/**
	 * Logs the message with the stack trace of t.
	 */
	public static void e(String msg, Throwable t) {
		if (BuildConfig.DEBUG) {
			Log.e(TAG, String.valueOf(msg), t);
		}
	}
}
