/*
 * Central registry that routes status events to listeners grouped by status code. Each code maps
 * to one pipe, which is built on the first registerListener for that code and dropped when its
 * last listener unregisters; building a pipe also connects it to its event source. Alarm and mark
 * events go through the ALARM_STATE pipe and are ignored while that pipe has no listeners.
 */
package net.valvato.framework.statusmonitor;

import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.view.View;

import net.valvato.framework.broadcast.NetworkStateReceiver;
import net.valvato.framework.http.HttpClient;
import net.valvato.retie.model.submodel.SysItem;

public class StatusMonitor {

	public static final int NETWORK_STATE = 1;
	public static final int CONNECTION_STATE = 2;
	public static final int DOWNLOAD_STATE = 3;
	public static final int ALARM_STATE = 4;

	private static StatusMonitor mInstance;

	private final SparseArray<AbstractPipe<? extends Object>> mPipes;
	
	/**
	 * Bound to the main looper, so delayed alarms are delivered on the UI thread.
	 */
	private Handler mHandler;
	
	private StatusMonitor() {
		mPipes = new SparseArray<AbstractPipe<? extends Object>>();
		mHandler = new Handler(Looper.getMainLooper());
	}

	public static StatusMonitor getInstance() {
		if (mInstance == null) {
			mInstance = new StatusMonitor();
		}
		return mInstance;
	}

	/**
	 * Connects a new pipe to its source: the network pipe becomes the listener of a freshly
	 * registered NetworkStateReceiver, and the connection pipe replaces HttpClient's listener; the
	 * alarm pipe has no source and is fed by sendAlarm, dismissAlarm and sendMark.
	 */
	private void createPipe(int statusCode) {
		AbstractPipe<? extends Object> pipe = null;
		switch (statusCode) {
		case NETWORK_STATE:
			final NetworkStateListenerPipe ntPipe = new NetworkStateListenerPipe();
			NetworkStateReceiver receiver = new NetworkStateReceiver();
			receiver.register();
			receiver.setNetworkStateListener(ntPipe);
			pipe = ntPipe;
			break;
		case CONNECTION_STATE:
			HttpConnStateListenerPipe httpPipe = new HttpConnStateListenerPipe();
			HttpClient.getInstance().setHttpConnStateListener(httpPipe);
			pipe = httpPipe;
			break;
		case DOWNLOAD_STATE:
			break;
		case ALARM_STATE:
			pipe = new StatusListenerPipe();
			break;
		}
		mPipes.append(statusCode, pipe);
	}

	@SuppressWarnings("unchecked")
	public <T> void registerListener(int statusCode, T listener) {
		if (listener != null) {
			synchronized (mPipes) {
				// A missing pipe is built here inside the mPipes lock, so concurrent registrations
				// cannot create two pipes for the same code.
				if (mPipes.indexOfKey(statusCode) < 0) {
					createPipe(statusCode);
				}
				// The unchecked cast relies on the caller passing a listener type that matches the
				// code, such as a NetworkStateListener for NETWORK_STATE.
				AbstractPipe<T> pipe = (AbstractPipe<T>) mPipes.get(statusCode);
				pipe.registerListener(listener);
			}
		}
	}

	@SuppressWarnings("unchecked")
	public <T> void unRegisterListener(int statusCode, T listener) {
		if (listener != null) {
			synchronized (mPipes) {
				if(mPipes.indexOfKey(statusCode) > -1) {
					AbstractPipe<T> pipe = (AbstractPipe<T>) mPipes
							.get(statusCode);
					pipe.unregisterListener(listener);
					// Once a pipe is empty it is removed from the map, so the next registration
					// for that code builds and connects a new pipe.
					if (pipe.size() == 0) {
						mPipes.remove(statusCode);
					}
				}
			}
		}
	}

	public void sendAlarm(final String alarmMsg,
			final View.OnClickListener alarmAction, final boolean isAutoClose,
			final long duration, long delay) {
		// With no ALARM_STATE listener the alarm is dropped, not queued.
		if (mPipes.indexOfKey(ALARM_STATE) > -1) {
			final StatusListenerPipe alarmPipe = (StatusListenerPipe) mPipes
					.get(ALARM_STATE);
			// When delay > 0, the pipe looked up now is notified on the main thread after delay
			// milliseconds; otherwise the listeners run immediately on the caller's thread.
			if (delay > 0) {
				mHandler.postDelayed(new Runnable() {

					@Override
					public void run() {
						alarmPipe.onReceiveStatusAlarm(alarmMsg, alarmAction,
								isAutoClose, duration);
					}
				}, delay);
			} else {
				alarmPipe.onReceiveStatusAlarm(alarmMsg, alarmAction, isAutoClose,
						duration);
			}
		}
	}

	public void dismissAlarm() {
		if (mPipes.indexOfKey(ALARM_STATE) > -1) {
			StatusListenerPipe alarmPipe = (StatusListenerPipe) mPipes
					.get(ALARM_STATE);
			alarmPipe.onDismissStatusAlarm();
		}
	}

	public void sendMark(SysItem sys) {
		if (mPipes.indexOfKey(ALARM_STATE) > -1) {
			StatusListenerPipe alarmPipe = (StatusListenerPipe) mPipes
					.get(ALARM_STATE);
			alarmPipe.onReceiveStatusMark(sys);
		}
	}
}
