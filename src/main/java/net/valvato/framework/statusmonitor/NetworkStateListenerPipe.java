/*
 * Forwards each network change to all registered listeners in registration order while holding the
 * list lock; StatusMonitor attaches it to a NetworkStateReceiver.
 */
package net.valvato.framework.statusmonitor;

import net.valvato.framework.listener.NetworkStateListener;

public class NetworkStateListenerPipe extends AbstractPipe<NetworkStateListener> implements
        NetworkStateListener {

    @Override
    public void onNetworkChanged() {
        synchronized (mListeners) {
            for (NetworkStateListener networkStateListener : mListeners) {
                networkStateListener.onNetworkChanged();
            }
        }
    }
}
