/*
 * Relays status alarms, alarm dismissals and status marks to every registered StatusListener, in
 * registration order and while holding the list lock. StatusMonitor keeps one instance under
 * ALARM_STATE and drives it from sendAlarm, dismissAlarm and sendMark. Calls run on the invoking
 * thread, which for a delayed alarm is the main thread.
 */
package net.valvato.framework.statusmonitor;

import android.view.View;

import net.valvato.framework.listener.StatusListener;
import net.valvato.retie.model.submodel.SysItem;

public class StatusListenerPipe extends AbstractPipe<StatusListener> implements StatusListener {

    @Override
    public void onReceiveStatusAlarm(String alarmMsg, View.OnClickListener alarmAction,
            boolean isAutoClose, long duration) {
        synchronized (mListeners) {
            for (StatusListener statusListener : mListeners) {
                statusListener.onReceiveStatusAlarm(alarmMsg, alarmAction, isAutoClose, duration);
            }
        }
    }

    @Override
    public void onReceiveStatusMark(SysItem sys) {
        synchronized (mListeners) {
            for (StatusListener statusListener : mListeners) {
                statusListener.onReceiveStatusMark(sys);
            }
        }
    }

    @Override
    public void onDismissStatusAlarm() {
        synchronized (mListeners) {
            for (StatusListener statusListener : mListeners) {
                statusListener.onDismissStatusAlarm();
            }
        }
    }
}
