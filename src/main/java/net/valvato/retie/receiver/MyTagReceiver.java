package net.valvato.retie.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import net.valvato.retie.app.ValvatoApp;

/**
 * Tells the main screen that the followed channels or the signed-in account changed, so it reloads
 * its side lists. Registered on the ValvatoApp context; the caller unregisters it there.
 */
public class MyTagReceiver extends BroadcastReceiver {

	public static final String ACTION = "net.valvato.retie.action.MY_TAG_CHANGED";

	public interface OnTagRefreshListener {
		void refreshUI();
	}

	private OnTagRefreshListener mListener;

	public MyTagReceiver(OnTagRefreshListener listener) {
		mListener = listener;
	}

	public static MyTagReceiver registerReceiver(OnTagRefreshListener listener) {
		MyTagReceiver receiver = new MyTagReceiver(listener);
		ValvatoApp.getInstance().registerReceiver(receiver, new IntentFilter(ACTION));
		return receiver;
	}

	/**
	 * Sent after a login, a logout, a channel follow or a site subscription.
	 */
	public static void sendBroadcast() {
		ValvatoApp.getInstance().sendBroadcast(new Intent(ACTION));
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		mListener.refreshUI();
	}
}
