package net.valvato.framework.timelooper;

import android.os.Handler;
import android.os.Looper;

/**
 * One-shot alarm on the main thread. At most one alarm is pending: each startLoop replaces it
 * and endLoop cancels it. The listener schedules the next round itself.
 */
public final class TimeLooper {

    private static final Handler mHandler = new Handler(Looper.getMainLooper());

    private static TimeLoopListener mListener;

    private static final Runnable mAlarm = new Runnable() {

        @Override
        public void run() {
            TimeLoopListener listener = mListener;
            if (listener != null) {
                listener.onAlarm();
            }
        }
    };

    private TimeLooper() {
    }

    /**
     * Replaces the previous listener. A pending alarm goes to the new one.
     */
    public static void initLooper(TimeLoopListener listener) {
        mListener = listener;
    }

    /**
     * Schedules onAlarm after the given number of seconds, replacing any pending alarm.
     */
    public static void startLoop(int seconds) {
        mHandler.removeCallbacks(mAlarm);
        mHandler.postDelayed(mAlarm, seconds * 1000L);
    }

    public static void endLoop() {
        mHandler.removeCallbacks(mAlarm);
    }
}
