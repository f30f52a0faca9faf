/*
 * Callback contract for status alarms (a message, a click action, auto-close and duration), for
 * dismissing them, and for status marks that carry a SysItem.
 */
package net.valvato.framework.listener;

import android.view.View;

import net.valvato.retie.model.submodel.SysItem;

/**
 * 系统状态监听类
 */
public interface StatusListener {
    public void onReceiveStatusAlarm(String alarmMsg, View.OnClickListener alarmAction, boolean isAutoClose,
            long duration);

    public void onReceiveStatusMark(SysItem sys);

    public void onDismissStatusAlarm();
}
