package net.valvato.retie.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import net.valvato.retie.app.ValvatoApp;

/**
 * Tells the main screen that a login finished from the reply bar, so the profile rebinds its QQ
 * account. Registered on the ValvatoApp context; the caller unregisters it there.
 */
public class ReplyLoginReceiver extends BroadcastReceiver {

	public static final String ACTION = "net.valvato.retie.action.REPLY_LOGIN";

	public interface OnLoginRefreshListener {
		void refreshLoginUI();
	}

	private OnLoginRefreshListener mListener;

	public ReplyLoginReceiver(OnLoginRefreshListener listener) {
		mListener = listener;
	}

	public static ReplyLoginReceiver registerReceiver(OnLoginRefreshListener listener) {
		ReplyLoginReceiver receiver = new ReplyLoginReceiver(listener);
		ValvatoApp.getInstance().registerReceiver(receiver, new IntentFilter(ACTION));
		return receiver;
	}

	public static void sendBroadcast() {
		ValvatoApp.getInstance().sendBroadcast(new Intent(ACTION));
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		mListener.refreshLoginUI();
	}
}
