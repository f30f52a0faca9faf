/*
 * Callback contract for being told that the network state has changed.
 */
package net.valvato.framework.listener;

/**
 * 网络状态监听类
 * 
 */
public interface NetworkStateListener {
    public void onNetworkChanged();
}
