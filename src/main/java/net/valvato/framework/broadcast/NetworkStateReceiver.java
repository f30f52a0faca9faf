package net.valvato.framework.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import net.valvato.framework.listener.NetworkStateListener;
import net.valvato.framework.tools.Tools;
import net.valvato.retie.Config;
import net.valvato.retie.app.ValvatoApp;

/**
 * Receives connectivity changes on the application context. Config.NETWORK_TYPE and the picture
 * mode are refreshed before the listener is told, so the listener can read them.
 */
public class NetworkStateReceiver extends BroadcastReceiver {

    private NetworkStateListener mListener;

    /**
     * Registered through ValvatoApp, which keeps track of it for onTerminate.
     */
    public void register() {
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        ValvatoApp.getInstance().registerReceiver(this, filter);
    }

    public void setNetworkStateListener(NetworkStateListener listener) {
        mListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Config.NETWORK_TYPE = Tools.getNet();
        Tools.setConfigIsShowPic();
        // StatusMonitor sets the listener only after register.
        if (mListener != null) {
            mListener.onNetworkChanged();
        }
    }
}
